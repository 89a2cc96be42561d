/*
 * Tests catalog lookups through POQLManager on HSQLDB and on PostgreSQL, each time against a
 * freshly recreated three-column ITEM table. Each parameter row gives the schema and table name in
 * the case that database reports them. The exception listener errors records what the manager
 * reports, so tests can assert on failures as well as results.
 */
package jp.co.alnevik.powerql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * カタログ参照とテーブル存在チェック (HSQLDB と PostgreSQL)
 */
@RunWith(Parameterized.class)
public class CatalogTest {

	@Parameters(name = "{0}")
	public static Collection databases() {
		// HSQLDB reports unquoted names in upper case and PostgreSQL in lower case.
		return Arrays.asList(new Object[][] { { "HSQLDB", "PUBLIC", "ITEM" }, { "PostgreSQL", "public", "item" } });
	}

	private final boolean pg;
	private final String schema, table;
	private POQLManager mgr;
	private TestDb.Errors errors = new TestDb.Errors();

	public CatalogTest(String db, String schema, String table) {
		this.pg = db.equals("PostgreSQL");
		this.schema = schema;
		this.table = table;
	}

	@Before
	public void setUp() throws Exception {
		mgr = pg ? TestDb.newPg() : TestDb.newHsql();
		mgr.setExceptionListener(errors);
		// Dropping and recreating the table keeps each test independent of rows and columns left
		// by earlier tests.
		TestDb.exec(mgr, new String[] { "DROP TABLE IF EXISTS ITEM",
				"CREATE TABLE ITEM (ITEMID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, PRICE INT)" });
	}

	@Test
	public void existTable() throws Exception {
		// Lower-case item is found on both databases.
		assertTrue(mgr.isExistTable("item"));
		assertFalse(mgr.isExistTable("NOSUCH"));
	}

	@Test
	public void tableAll() {
		TableProperty[] tables = mgr.findSysTableAll();
		if (!pg) {
			assertTrue(names(tables).contains("ITEM"));
			return;
		}
		// PostgreSQL の方言は未対応
		assertEquals(0, tables.length);
		// On PostgreSQL the first call returns an empty array and leaves a RuntimeException as the
		// listener's latest entry; nothing is thrown yet.
		assertTrue(errors.last() instanceof RuntimeException);
		// With throwing on, the second call notifies the listener again, making two entries, and
		// then throws.
		mgr.setThrowException(true);
		try {
			mgr.findSysTableAll();
			fail();
		} catch (RuntimeException e) {
			assertEquals(2, errors.list.size());
		}
	}

	private static String names(TableProperty[] tables) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < tables.length; i++) {
			// The trailing space keeps PUBLIC.ITEM from matching a longer name such as
			// PUBLIC.ITEMS.
			buf.append(tables[i].getSchema() + "." + tables[i].getTableName() + " ");
		}
		return buf.toString();
	}

	@Test
	public void tablesAndSchemas() throws Exception {
		assertTrue(names(mgr.findSysTableBySchema(schema)).contains(schema + "." + table + " "));
		if (!pg) {
			// HSQL の方言のスキーマ別一覧SQLは、? のスキーマで絞る
			Connection con = mgr.getPowerQLTransaction().getConnection();
			// The HSQL schema query has one ? for the schema: an unknown schema returns no rows
			// and the real one returns at least one.
			PreparedStatement ps = con.prepareStatement(DBDependQLStatementFactory.create(con, mgr).getSysSelectTableBySchemaSql(schema));
			ps.setString(1, "NOSUCH");
			assertFalse(ps.executeQuery().next());
			ps.setString(1, schema);
			assertTrue(ps.executeQuery().next());
			// The test took this connection from a transaction itself, so it closes it itself.
			con.close();
		}
		SchemaProperty[] schemas = mgr.findSysSchemaAll();
		boolean found = false;
		for (int i = 0; i < schemas.length; i++) {
			found |= schemas[i].getSchemaName().equals(schema);
		}
		assertTrue(found);
	}

	@Test
	public void columns() {
		ColumnProperty[] cps = mgr.findSysColumnBySchemaTable(schema, table);
		// The test expects columns in definition order: ITEMID, NAME, PRICE.
		assertEquals(3, cps.length);
		assertEquals("ITEMID", cps[0].getName().toUpperCase());
		assertTrue(cps[0].isPrimaryKey());
		assertNotNull(cps[0].getPrimaryKeyName());
		assertEquals("NAME", cps[1].getName().toUpperCase());
		assertFalse(cps[1].isNullable());
		assertEquals("NOT NULL", cps[1].getNotNull());
		assertEquals(20, cps[1].getSize());
		assertEquals("VARCHAR", cps[1].getTypeAsDB().toUpperCase());
		assertFalse(cps[2].isPrimaryKey());
		assertTrue(cps[2].isNullable());
		// The DB type name is vendor-specific: int4 on PostgreSQL and INTEGER on HSQLDB.
		assertEquals(pg ? "int4" : "INTEGER", cps[2].getTypeAsDB());
	}

	@Test
	public void primaryKeyIndex() {
		IndexProperty[] indexes = mgr.finsSysIndexBySchemaTable(schema, table);
		boolean found = false;
		for (int i = 0; i < indexes.length; i++) {
			// Any named index row on ITEMID counts, since the primary key creates such an index.
			found |= "ITEMID".equalsIgnoreCase(indexes[i].getColumnName()) && indexes[i].getIndexName() != null;
		}
		assertTrue(found);
	}

	@Test
	public void missingTable() {
		assertEquals(0, mgr.findSysColumnBySchemaTable(schema, "nosuch").length);
		assertEquals(0, mgr.finsSysIndexBySchemaTable(schema, "nosuch").length);
		// A missing table yields empty arrays without notifying the listener.
		assertTrue(errors.list.isEmpty());
	}
}
