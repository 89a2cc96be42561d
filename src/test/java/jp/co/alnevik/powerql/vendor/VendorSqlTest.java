/*
 * Checks the Oracle and DB2 SQL dialects without either server. A POQLManager subclass connected
 * to in-memory HSQLDB reports whatever vendor the test sets, and DBDependQLStatementFactory picks
 * the dialect from it. Statements are replaced by java.lang.reflect.Proxy objects that record each
 * SQL string and bound string into executed and return prepared ResultSets from results in turn.
 * The tests then compare the generated DDL and SELECT text and feed catalog rows to the column
 * readers.
 */
package jp.co.alnevik.powerql.vendor;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jp.co.alnevik.powerql.BeanProperty;
import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.TestDb;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * Oracle・DB2 の方言 (サーバーなし): ファクトリと、組み立てるSQL文
 */
public class VendorSqlTest {

	/** ベンダー種別だけを差し替えたマネージャ (接続は HSQLDB) */
	static class VendorManager extends POQLManager {
		/**
		 * The vendor code that getVendorType returns; dialect sets it before each factory call.
		 */
		int vendor;

		VendorManager() throws POQLException {
			// Unlike the other test managers, this one is built without a sequence table name.
			super(TestDb.HSQL_DRIVER, TestDb.newHsqlUrl(), "SA", "");
		}

		public int getVendorType() {
			return vendor;
		}
	}

	private VendorManager mgr;
	private Connection con;
	/**
	 * Records SQL text and bound values in call order; the tests read entries back by index.
	 */
	private List executed = new ArrayList();
	/** カタログ照会に順に返す行 */
	private List results = new ArrayList();

	@Before
	public void setUp() throws Exception {
		mgr = new VendorManager();
		// Every dialect in a test shares this one connection, which factoryPicksDialectByVendor
		// checks.
		con = mgr.getPowerQLTransaction().getConnection();
	}

	private DBDependQLStatement dialect(int vendor) throws Exception {
		mgr.vendor = vendor;
		// The factory reads the vendor through the overridden getVendorType, so setting the field
		// first selects the dialect.
		return DBDependQLStatementFactory.create(con, mgr);
	}

	/** 受け取ったSQLを記録するだけのStatement */
	private Statement recorder() {
		// Every call, whatever the method, records its first argument and returns 0, which matches
		// executeUpdate(sql).
		return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Statement.class },
				(proxy, method, args) -> {
					executed.add(args[0]);
					return Integer.valueOf(0);
				});
	}

	/** SQLと setString の値を記録し、results を順に返す Statement・Connection・PreparedStatement */
	private Object catalog(Class type) {
		// getConnection and prepareStatement return further proxies of this kind, so a dialect can
		// go from Statement to Connection to PreparedStatement. The prepared SQL and each
		// setString value, its second argument, are appended to executed in call order. Each
		// executeQuery takes the next ResultSet from results, and every other call returns null.
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getConnection")) return catalog(Connection.class);
			if (name.equals("prepareStatement")) {
				executed.add(args[0]);
				return catalog(PreparedStatement.class);
			}
			if (name.equals("setString")) executed.add(args[1]);
			if (name.equals("executeQuery")) return results.remove(0);
			return null;
		});
	}

	/** 列名 (大文字) で値を返す ResultSet */
	private static ResultSet rows(String[] cols, Object[][] data) {
		// A one-element array holds the cursor so the lambda can change it. It starts at -1 so the
		// first next() moves to row 0; with two rows, next returns true, true, then false.
		int[] row = { -1 };
		return (ResultSet) Proxy.newProxyInstance(VendorSqlTest.class.getClassLoader(), new Class[] { ResultSet.class },
				(proxy, method, args) -> {
					if (method.getName().equals("next")) return Boolean.valueOf(++row[0] < data.length);
					// Getter arguments are treated as column labels and upper-cased before the
					// lookup, so a dialect may ask for data_type or DATA_TYPE.
					if (method.getName().startsWith("get")) return data[row[0]][Arrays.asList(cols).indexOf(((String) args[0]).toUpperCase())];
					return null;
				});
	}

	/**
	 * Turns each column into name:type:isPrimaryKey, separated by spaces, the form the catalog
	 * tests compare.
	 */
	private static String describe(List cps) {
		StringBuffer buf = new StringBuffer();
		for (Iterator it = cps.iterator(); it.hasNext();) {
			ColumnProperty cp = (ColumnProperty) it.next();
			buf.append(cp.getName() + ":" + cp.getType().getSimpleName() + ":" + cp.isPrimaryKey() + " ");
		}
		return buf.toString().trim();
	}

	private static ArrayList beanProperties() {
		ArrayList list = new ArrayList();
		list.add(new BeanProperty(int.class, "itemId", null, null));
		list.add(new BeanProperty(String.class, "name", null, null));
		return list;
	}

	private static ColumnProperty[] columns() {
		// ID is a key without a nullable flag; NAME is nullable and has a size and a quoted
		// default, so each DDL clause appears once.
		ColumnProperty id = new ColumnProperty();
		id.setName("ID");
		id.setType(Integer.class);
		id.setPrimaryKey(true);
		ColumnProperty name = new ColumnProperty();
		name.setName("NAME");
		name.setType(String.class);
		name.setSize(20);
		name.setNullable(true);
		name.setDefaultValue("'x'");
		return new ColumnProperty[] { id, name };
	}

	@Test
	public void factoryPicksDialectByVendor() throws Exception {
		DBDependQLStatementSupport oracle = (DBDependQLStatementSupport) dialect(POQLManager.VENDOR_ORACLE);
		assertTrue(oracle instanceof DBDependQLStatementOracle);
		// The dialect keeps the connection and manager it was given, and its statement was created
		// from that same connection.
		assertSame(con, oracle.connection);
		assertSame(mgr, oracle.manager);
		assertSame(con, oracle.statement.getConnection());
		assertTrue(dialect(POQLManager.VENDOR_DB2) instanceof DBDependQLStatementDB2);
		try {
			dialect(POQLManager.VENDOR_MYSQL);
			fail();
		} catch (POQLException e) {
			// An unsupported vendor fails with a message that ends in ":" and the vendor code.
			assertTrue(e.getMessage().endsWith(":" + POQLManager.VENDOR_MYSQL));
		}
	}

	@Test
	public void selectSql() throws Exception {
		// With a null GROUP BY, DB2 lists the bean property names, and the spaces around the
		// condition are trimmed.
		assertEquals("SELECT itemId,name FROM ITEM WHERE PRICE > 1 ORDER BY NAME",
				dialect(POQLManager.VENDOR_DB2).getSelectSQL("ITEM", beanProperties(), " PRICE > 1 ", null, "NAME"));
		// An empty GROUP BY string makes Oracle select * instead of the property list.
		assertEquals("SELECT * FROM ITEM WHERE PRICE > 1 ORDER BY NAME",
				dialect(POQLManager.VENDOR_ORACLE).getSelectSQL("ITEM", beanProperties(), " PRICE > 1 ", "", "NAME"));
		// A GROUP BY value replaces the column list and adds GROUP BY, and the null ORDER BY adds
		// nothing.
		assertEquals("SELECT NAME FROM ITEM WHERE PRICE > 1 GROUP BY NAME",
				dialect(POQLManager.VENDOR_ORACLE).getSelectSQL("ITEM", beanProperties(), "PRICE > 1", "NAME", null));
	}

	@Test
	public void createTableDdl() throws Exception {
		DBDependQLStatement oracle = dialect(POQLManager.VENDOR_ORACLE);
		oracle.setStatement(recorder());
		oracle.createTable("T", columns());
		DBDependQLStatement db2 = dialect(POQLManager.VENDOR_DB2);
		db2.setStatement(recorder());
		db2.createTable("T", columns());
		// The recorders append in call order: Oracle's DDL first, then DB2's. Both write not null
		// for ID and DEFAULT for NAME and declare the key last. Oracle names the constraint pk_
		// plus the table name, while DB2 leaves it unnamed.
		assertEquals("CREATE TABLE T(ID INT not null , NAME VARCHAR(20) DEFAULT 'x' , constraint pk_T primary key (ID)  )",
				executed.get(0));
		assertEquals("CREATE TABLE T(ID INT not null , NAME VARCHAR(20) DEFAULT 'x' ,  primary key (ID) )", executed.get(1));
	}

	@Test
	public void createTableTypesAndKey() throws Exception {
		ColumnProperty[] cps = new ColumnProperty[4];
		Class[] types = { Long.class, Short.class, Timestamp.class, Integer.class };
		for (int i = 0; i < cps.length; i++) {
			cps[i] = new ColumnProperty();
			cps[i].setName("C" + i);
			cps[i].setType(types[i]);
			cps[i].setNullable(true);
		}
		cps[3].setPrimaryKey(true);
		DBDependQLStatement oracle = dialect(POQLManager.VENDOR_ORACLE);
		oracle.setStatement(recorder());
		oracle.createTable("T", cps);
		DBDependQLStatement db2 = dialect(POQLManager.VENDOR_DB2);
		db2.setStatement(recorder());
		db2.createTable("T", cps);
		// Long becomes NUMBER(19) on Oracle and BIGINT on DB2, and Timestamp becomes DATE and
		// TIMESTAMP. The key is declared even though its column comes last.
		assertEquals("CREATE TABLE T(C0 NUMBER(19) , C1 SMALLINT , C2 DATE , C3 INT , constraint pk_T primary key (C3)  )", executed.get(0));
		assertEquals("CREATE TABLE T(C0 BIGINT , C1 SMALLINT , C2 TIMESTAMP , C3 INT ,  primary key (C3) )", executed.get(1));
	}

	@Test
	public void oracleColumns() throws Exception {
		DBDependQLStatement oracle = dialect(POQLManager.VENDOR_ORACLE);
		oracle.setStatement((Statement) catalog(Statement.class));
		String[] cols = { "COLUMN_NAME", "DATA_TYPE", "NULLABLE", "DATA_DEFAULT", "PKEY_NAME" };
		// Only the row with a PKEY_NAME becomes the key. Plain NUMBER maps to Integer,
		// NUMBER(10,2) and FLOAT map to Double, TIMESTAMP(6) maps to Timestamp, and VARCHAR2 maps
		// to String.
		results.add(rows(cols, new Object[][] { { "ID", "NUMBER", "N", null, "PK_T" }, { "AMOUNT", "NUMBER(10,2)", "Y", null, null },
				{ "STAMP", "TIMESTAMP(6)", "Y", null, null }, { "RATE", "FLOAT", "Y", null, null }, { "NAME", "VARCHAR2", "Y", null, null } }));
		assertEquals("ID:Integer:true AMOUNT:Double:false STAMP:Timestamp:false RATE:Double:false NAME:String:false",
				describe(oracle.getColumnPropertyList("T", "SCOTT")));
	}

	@Test
	public void db2Columns() throws Exception {
		DBDependQLStatement db2 = dialect(POQLManager.VENDOR_DB2);
		db2.setStatement((Statement) catalog(Statement.class));
		String[] cols = { "COLUMN_NAME", "DATA_TYPE", "NULLABLE", "DATA_DEFAULT", "GENERATED" };
		// DB2 is fed two results: first the column rows, then the key column names. Only ID
		// appears in the second, so only ID is marked as the key.
		results.add(rows(cols, new Object[][] { { "ID", "INTEGER", "N", null, "A" }, { "CODE", "VARCHAR", "Y", null, " " } }));
		results.add(rows(new String[] { "COLNAME" }, new Object[][] { { "ID" } }));
		assertEquals("ID:Integer:true CODE:String:false", describe(db2.getColumnPropertyList("t", "inst1")));
		// 主キーは、このスキーマの表の主キー制約 (TYPE 'P') の列だけ
		assertTrue(((String) executed.get(3)).contains("c.TYPE = 'P'"));
		assertEquals(Arrays.asList(new Object[] { "inst1", "t" }), executed.subList(4, 6));
	}

	@Test
	public void nowAndDates() throws Exception {
		DBDependQLStatement db2 = dialect(POQLManager.VENDOR_DB2);
		// The keyword is accepted in all upper or all lower case; mixed case throws
		// IllegalArgumentException.
		assertEquals(" CURRENT DATE ", db2.getSQL_NOW("DATE"));
		assertEquals(" CURRENT TIME ", db2.getSQL_NOW("time"));
		try {
			db2.getSQL_NOW("Date");
			fail();
		} catch (IllegalArgumentException e) {
		}
		Timestamp t = Timestamp.valueOf("2026-12-17 10:20:30");
		DBDependQLStatement oracle = dialect(POQLManager.VENDOR_ORACLE);
		// For a DATE column, whose type name is matched here in lower case, Oracle wraps the value
		// in TO_DATE with a 24-hour pattern. Other types get a quoted literal, and DB2's DATE
		// keeps only the date part.
		assertEquals("TO_DATE('2026-12-17 10:20:30','YYYY-MM-DD HH24:MI:SS')", oracle.formatDateVal(t, "date"));
		assertEquals("'2026-12-17 10:20:30'", oracle.formatDateVal(t, "VARCHAR2"));
		assertEquals("'2026-12-17'", db2.formatDateVal(t, "DATE"));
	}
}
