/*
 * Supplies Oracle-specific SQL text and column metadata, running its queries on the statement
 * field inherited from DBDependQLStatementSupport. getColumnPropertyList reads the user_*
 * dictionary views and turns each row into a ColumnProperty. It resolves each column's Java class
 * through getJavaTypeFromDBType, which first tries an exact name in typeMap and then scans
 * typeArray's regular expressions in order. createTable works the other way: getJava2DBType turns
 * each ColumnProperty's Java class into an Oracle column definition through java2dbTypeMap. The
 * static tables are filled once when the class loads and are shared by every instance; the
 * remaining methods return SQL fragments or refuse unsupported catalog queries.
 */
package jp.co.alnevik.powerql.vendor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.Iterator;

import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.POQLUtil;
import jp.co.alnevik.powerql.exceptions.POQLException;

import org.apache.oro.text.perl.Perl5Util;

/**
 * ORACLE用のDB依存DAO。 <br>
 * <br>
 * vendor package下のDBDependQLStatementのファクトリクラスが初期化時に、 指定された DB JDBC DRIVER
 * NAME に 該当する、このクラスを発見すると、Vendor DAOとして使用される。
 * 
 */
public class DBDependQLStatementOracle extends DBDependQLStatementSupport {

	/**
	 * IO[ DB種別定数 ]
	 */
	private final static String DB_TYPE = "Oracle";

	/**
	 * Column type to Java class map, built from db2javaMap below. Keys are the type names and
	 * patterns as written there.
	 */
	private static Hashtable db2javaTypeMap;

	/**
	 * Pairs a column type name or regular expression with a Java class, and the first static block
	 * copies these pairs into db2javaTypeMap. It must stay above that block because static
	 * initializers run in text order.
	 */
	private static Object[][] db2javaMap = new Object[][] { { "TINYINT", Short.class },
			{ "TINYINT\\([0-9]+\\)", Short.class }, { "SMALLINT", Integer.class }, { "SMALLINT\\([0-9]+\\)", Integer.class },
			{ "MEDIUMINT", Integer.class }, { "MEDIUMINT\\([0-9]+\\)", Integer.class }, { "INT", Integer.class },
			{ "INT\\([0-9]+\\)", Integer.class }, { "INTEGER", Integer.class }, { "INTEGER\\([0-9]+\\)", Integer.class },
			{ "BIGINT", Long.class }, { "BIGINT\\([0-9]+\\)", Long.class }, { "NUMERIC\\([0-9]+,[0-9]+\\)", Double.class },
			{ "DECIMAL\\([0-9]+,[0-9]+\\)", Double.class }, { "REAL\\([0-9]+,[0-9]+\\)", Float.class },
			{ "DOUBLE PRECISION\\([0-9]+,[0-9]+\\)", Double.class }, { "DATE", Timestamp.class }, { "DATETIME", Timestamp.class },
			{ "TIMESTAMP", Timestamp.class }, { "TIMESTAMP\\([0-9]+\\)", Timestamp.class }, { "TIME", Timestamp.class },
			{ "TINYBLOB", String.class }, { "TINYTEXT", String.class }, { "BLOB", String.class }, { "TEXT", String.class },
			{ "MEDIUMBLOB", String.class }, { "MEDIUMTEXT", String.class }, { "LONGBLOB", String.class },
			{ "LONGTEXT", String.class }, { "CHAR", String.class }, { "VARCHAR", String.class },
			{ "CHAR\\([0-9]+\\)", String.class }, { "VARCHAR\\([0-9]+\\)", String.class }, };

	/**
	 * Maps a Java class to the column type used when creating tables. A class not listed here,
	 * such as Float or byte[], makes getJava2DBType throw. Long becomes NUMBER(19), which has
	 * enough digits for any long value.
	 */
	private static Object[][] java2dbMap = new Object[][] { { Byte.class, "SMALLINT" }, { Short.class, "SMALLINT" },
			{ Character.class, "SMALLINT" }, { Integer.class, "INT" }, { Long.class, "NUMBER(19)" }, { Double.class, "DOUBLE PRECISION" },
			{ String.class, "VARCHAR" }, { Timestamp.class, "DATE" }, };

	private static Hashtable java2dbTypeMap;

	static {
		db2javaTypeMap = new Hashtable();
		for (int i = 0; i < db2javaMap.length; i++) {
			db2javaTypeMap.put(db2javaMap[i][0], db2javaMap[i][1]);
		}

		java2dbTypeMap = new Hashtable();
		for (int i = 0; i < java2dbMap.length; i++) {
			java2dbTypeMap.put(java2dbMap[i][0], java2dbMap[i][1]);
		}
	}

	/**
	 * A single matcher shared by every call to getJavaTypeFromDBType's fallback scan.
	 */
	private static Perl5Util perl;

	/**
	 * Exact-name lookup filled from typeArray. Entries written as patterns are stored under their
	 * raw regex text, so only plain names such as NUMBER or CLOB are found here directly.
	 */
	private static Hashtable typeMap;

	/**
	 * Tried in order when the exact lookup fails. Matches are unanchored, so the first hit wins:
	 * NUMBER(10,2) fails NUMBER\([0-9]+\) because a comma follows the digits, and the next entry
	 * maps it to Double.
	 */
	private static Object[][] typeArray;

	static {
		perl = new Perl5Util();
		typeMap = new Hashtable();
		typeArray = new Object[][] { { "NUMBER\\([0-9]+\\)", Integer.class }, { "NUMBER\\([0-9]+,[0-9]+\\)", Double.class },
				{ "CHAR\\([0-9]+\\)", String.class }, { "VARCHAR2\\([0-9]+\\)", String.class }, { "NUMBER", Integer.class },
				{ "DATE", Timestamp.class }, { "TIMESTAMP", Timestamp.class }, { "FLOAT", Double.class },
				{ "CHAR", String.class }, { "NVARCHAR2", String.class }, { "LONG", Long.class },
				{ "RAW", byte[].class }, { "ROWID", String.class }, { "UROWID", String.class }, { "NCHAR", String.class },
				{ "UROWID", String.class }, { "CLOB", String.class }, { "NCLOB", String.class }, { "BLOB", byte[].class },
				{ "VARCHAR2", String.class }, };
		for (int i = 0; i < typeArray.length; i++) {
			typeMap.put(typeArray[i][0], typeArray[i][1]);
		}

	}

	/** SQL文字列リテラルに埋め込む値の単一引用符をエスケープする */
	private static String escapeLiteral(String value) {
		// Doubling each quote keeps the value inside the SQL literal, so O'HARA becomes O''HARA. A
		// null value passes through, and StringBuilder.append then writes the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * IMPL[ @Overrides:DBDependQLStatementSupport ] <br>
	 */
	public ArrayList getColumnPropertyList(String table, String schema) throws SQLException, POQLException {
		ArrayList list = new ArrayList();
		StringBuilder sql;
		String pkey_name;

		// Outer-joins every column of the table to subquery C, which lists the columns of the
		// table's primary-key constraint (type P). PKEY_NAME therefore holds the constraint name
		// for key columns and null for the rest. The table name is matched case-insensitively, and
		// rows come back in column_id order.
		sql = new StringBuilder(
		"SELECT ").append(" user_tab_columns.column_name,").append(
		"  data_type,").append("  data_length,").append("  nullable,").append(
		"  data_default,").append("  C.PKEY_NAME").append("  FROM").append(
		"      user_tab_columns,").append("   (SELECT").append(
		"    user_constraints.CONSTRAINT_NAME AS PKEY_NAME,")
		.append("    user_constraints.CONSTRAINT_TYPE,").append(
		"    user_cons_columns.CONSTRAINT_NAME,")
		.append("    user_cons_columns.COLUMN_NAME").append("    FROM").append(
		"    user_constraints,").append("    user_cons_columns")
		.append("    WHERE").append("    user_constraints.table_name      = user_cons_columns.table_name(+)")
		.append("  AND").append("    user_constraints.constraint_name = user_cons_columns.constraint_name(+)")
		.append("  AND").append("    upper(user_constraints.table_name) = upper('")
		.append(escapeLiteral(table)).append("') AND CONSTRAINT_TYPE = 'P' ) C ")
		.append(" WHERE ").append("     upper(table_name) = upper('").append(escapeLiteral(table)).append("') AND ").append(
		" user_tab_columns.column_name = C.COLUMN_NAME(+) ").append(
		" ORDER BY ").append("     column_id");

		ResultSet result = statement.executeQuery(sql.toString());
		// Keyed by column name and kept in insertion order, so the column_id order from the query
		// survives and a repeated name keeps only its first row.
		LinkedHashMap colMap = new LinkedHashMap();

		while (result.next()) {
			ColumnProperty cp = new ColumnProperty();

			cp.setName(result.getString("column_name"));
			if (colMap.containsKey(cp.getName())) {
				continue;
			}
			cp.setTypeAsDB(result.getString("data_type"));
			// Oracle reports nullable as Y or N, and any value other than Y counts as not
			// nullable.
			cp.setNullable(result.getString("nullable").equals("Y"));
			cp.setDefaultValue(result.getObject("data_default"));

			// Any non-empty constraint name marks the column as part of the primary key.
			pkey_name = result.getString("PKEY_NAME");
			cp.setPrimaryKey(pkey_name != null && pkey_name.length() > 0);
			// Throws POQLException for a data type that neither lookup recognizes, which ends the
			// whole listing.
			cp.setType(getJavaTypeFromDBType(cp.getTypeAsDB()));

			colMap.put(cp.getName(), cp);
		}

		result.close();
		/* LIST化 */
		Iterator it = colMap.values().iterator();
		// Copies the columns into the returned list in map order.
		while (it.hasNext()) {
			list.add(it.next());
		}

		return list;
	}

	/**
	 * Uppercasing first lets lowercase names match; for example, timestamp(6) misses the exact map
	 * and the scan stops at TIMESTAMP, giving Timestamp. A null type throws on toUpperCase before
	 * any lookup.
	 */
	private Class getJavaTypeFromDBType(String type_as_DB) throws POQLException {
		String upper = type_as_DB.toUpperCase();
		if (typeMap.containsKey(upper)) {
			return (Class) typeMap.get(upper);
		} else {
			for (int i = 0; i < typeArray.length; i++) {
				if (perl.match("/" + typeArray[i][0] + "/", upper)) {
					return (Class) typeArray[i][1];
				}
			}
		}
		// Reached only when no pattern matches, for example XMLTYPE.
		throw new POQLException("not recoganize db TYPE(" + DB_TYPE + ") " + type_as_DB);
	}

	public boolean isExistTable(String table_name) throws SQLException {
		// The query already filters by name case-insensitively, and the loop below checks the name
		// again in Java. A null table_name puts the literal 'null' into the SQL but can never pass
		// the Java check, so the result is false.
		StringBuilder sql = new StringBuilder("SELECT table_name FROM user_tables WHERE UPPER(TABLE_NAME) = UPPER('").append(escapeLiteral(table_name))
		.append("')");

		ResultSet result = statement.executeQuery(sql.toString());

		boolean is_exist = false;
		int c;
		while (result.next()) {
			c = 1;
			String table = result.getString(c++);
			if (table != null && table_name != null && table.toUpperCase().equals(table_name.toUpperCase())) {
				is_exist = true;
				break;
			}
		}
		result.close();

		return is_exist;
	}

	public void createTable(String table_name, ColumnProperty[] cp) throws POQLException, SQLException {
		// cp must hold at least one column. The entry flagged as primary key (else the first one)
		// becomes the primary key, under a constraint named pk_<table_name>.
		if (cp == null || cp.length == 0) {
			throw new POQLException("ColumnProperty value is invalid:" + cp);
		}
		StringBuffer sql = new StringBuffer("CREATE TABLE " + table_name + "(");
		// The first column is the default key, and the loop replaces it with each flagged column,
		// so when several are flagged the last one becomes the key.
		ColumnProperty pk_cp = cp[0];
		for (int i = 0; i < cp.length; i++) {
			// Each definition is followed by a comma because the constraint clause always comes
			// last. For example: CREATE TABLE T(ID NUMBER(19) not null , constraint pk_T primary
			// key (ID)  ).
			sql.append(getJava2DBType(cp[i])).append(", ");
			if (cp[i].isPrimaryKey()) pk_cp = cp[i];
		}

		/* making PRIMARY KEY ============================= */
		sql.append("constraint pk_" + table_name + " primary key (" + pk_cp.getName() + ") ");
		sql.append(" )");
		statement.executeUpdate(sql.toString());
	}

	/**
	 * Builds one column definition. For example, name ID, type Long, size 0 and not nullable gives
	 * "ID NUMBER(19) not null ". DEFAULT comes before not null, following Oracle's column syntax.
	 */
	private String getJava2DBType(ColumnProperty cp) throws POQLException {
		StringBuffer sql = new StringBuffer(cp.getName());

		/* TYPE ========================================= */
		if (java2dbTypeMap.containsKey(cp.getType())) {
			sql.append(" " + java2dbTypeMap.get(cp.getType()));
		} else {
			// Raised for any class missing from java2dbMap.
			throw new POQLException("cannot get type:" + cp.getType() + "(java 2 db) [" + DB_TYPE + "]");
		}
		/* SIZE ========================================= */
		if (cp.getSize() > 0) {
			// The size goes directly after the mapped type, so a String of size 20 gives
			// VARCHAR(20).
			sql.append("(" + cp.getSize() + ")");
		}

		/* 初期値 ======================================= */
		if (cp.getDefaultValue() != null && cp.getDefaultValue().toString().length() > 0) {
			// The default is inserted as its toString text without quotes, so a character default
			// must already carry its own quotes.
			sql.append(" DEFAULT " + cp.getDefaultValue());
		}

		/* NOT NULL ===================================== */
		if (!cp.isNullable()) {
			sql.append(" not null");
		}

		/* PRIMARY もしくは auto increment はOracleはサポート外 */

		sql.append(" ");
		return sql.toString();
	}

	/**
	 * Pastes the caller's where, groupby and orderby text in verbatim. A non-blank groupby
	 * replaces * as the select list and is repeated in GROUP BY: table EMP, where A=1 and groupby
	 * DEPT give SELECT DEPT FROM EMP WHERE A=1 GROUP BY DEPT.
	 */
	public String getSelectSQL(String tableName, ArrayList bpList, String where, String groupby, String orderby) {
		StringBuffer sql = null;

		if (groupby != null && groupby.trim().length() > 0) {
			sql = new StringBuffer("SELECT ").append(groupby).append(" FROM ").append(tableName);
		} else {
			sql = new StringBuffer("SELECT * FROM ").append(tableName);
		}

		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(where.trim());
		}

		if (groupby != null && groupby.trim().length() > 0) {
			sql.append(" GROUP BY ").append(groupby.trim());
		}


		if (orderby != null && orderby.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderby.trim());
		}

		return sql.toString();
	}

	/**
	 * CL[ @Overrides : DBDependQL#getSQL_NOW() ]<br>
	 */
	public String getSQL_NOW() {
		// The spaces on both sides let callers concatenate the keyword without adding their own.
		return " SYSDATE ";
	}

	/**
	 * CL[ @Overrides : DBDependQL#getSQL_NOW(String) ]<br>
	 *
	 *
	 */
	public String getSQL_NOW(String column_type) {
		// The column type does not change the expression.
		return getSQL_NOW();
	}

	/**
	 * CL[ @Overrides : DBDependQL#formatDateVal(Date, String) ]<br>
	 *
	 */
	public String formatDateVal(Date date, String column_type) {
		// The comparison ignores case, and a null column_type throws NullPointerException. DATE
		// columns get TO_DATE, whose mask must fit the text POQLUtil.formatDateTime produces.
		// Every other type gets a plain quoted string, which the database converts.
		if (column_type.equalsIgnoreCase("DATE")) {
			return "TO_DATE('" + POQLUtil.formatDateTime(date) + "','YYYY-MM-DD HH24:MI:SS')";
		}
		return "'" + POQLUtil.formatDateTime(date) + "'";
	}

	public String getSysSelectTableAllSql() {
		// Every call throws RuntimeException.
		throw new RuntimeException("not support getSysSelectTableAllSql()");		
	}

	public String getSysSelectSchemaAllSql() {
		// Every call throws RuntimeException.
		throw new RuntimeException("not support getSysSelectSchemaAllSql()");
	}

	public String getSysSelectTableBySchemaSql(String schema) {
		// Every call throws RuntimeException, whatever the schema argument.
		throw new RuntimeException("not support getSysSelectSchemaAllSql()");
	}

}
