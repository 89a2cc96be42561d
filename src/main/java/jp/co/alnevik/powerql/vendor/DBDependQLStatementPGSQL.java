/*
 * Supplies PostgreSQL-specific SQL text and column metadata, running its queries on the statement
 * field inherited from DBDependQLStatementSupport. getColumnPropertyList joins pg_attribute,
 * pg_type, pg_constraint and pg_class to build one ColumnProperty per column. It resolves Java
 * classes through getJavaTypeFromDBType, which tries typeMap by exact name and then scans
 * typeArray's regular expressions in order with the shared Perl5Util. createTable maps each
 * ColumnProperty back to a column definition through getJava2DBType and java2dbTypeMap. All lookup
 * tables are static and are filled once when the class loads, before any instance method runs.
 */
package jp.co.alnevik.powerql.vendor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.Log;
import jp.co.alnevik.powerql.exceptions.POQLException;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;

/**
 * PostgreSQL用のDB依存DAO。 <br>
 * <br>
 * vendor package下のDBDependQLStatementのファクトリクラスが初期化時に、 指定された DB JDBC DRIVER NAME に
 * 該当する、このクラスを発見すると、Vendor DAOとして使用される。
 * 
 */
public class DBDependQLStatementPGSQL extends DBDependQLStatementSupport {

	/**
	 * IO[ DB種別定数 ]
	 */
	private final static String DB_TYPE = "PostgreSQL";

	/**
	 * A single matcher shared by every call to the fallback scan in getJavaTypeFromDBType.
	 */
	private static Perl5Util perl;

	static {
		perl = new Perl5Util();
	}

	/** DB-JAVA TYPE マップ */
	private static Hashtable db2javaTypeMap;

	/** JAVA-DB TYPE マップ */
	private static Hashtable java2dbTypeMap;

	/**
	 * Pairs a type name or regular expression with a Java class, copied into db2javaTypeMap by the
	 * static block below. It must stay above that block, which reads it.
	 */
	private static Object[][] db2javaMap = new Object[][] {
			// MYSQL
			{ "TINYINT", Short.class }, { "TINYINT\\([0-9]+\\)", Short.class },
			{ "SMALLINT", Integer.class }, { "SMALLINT\\([0-9]+\\)", Integer.class },
			{ "MEDIUMINT", Integer.class }, { "MEDIUMINT\\([0-9]+\\)", Integer.class },
			{ "INT", Integer.class }, { "INT\\([0-9]+\\)", Integer.class },
			{ "INTEGER", Integer.class }, { "INTEGER\\([0-9]+\\)", Integer.class },
			{ "BIGINT", Long.class }, { "BIGINT\\([0-9]+\\)", Long.class },
			{ "NUMERIC\\([0-9]+,[0-9]+\\)", Double.class },
			{ "DECIMAL\\([0-9]+,[0-9]+\\)", Double.class },
			{ "REAL\\([0-9]+,[0-9]+\\)", Float.class },
			{ "DOUBLE PRECISION\\([0-9]+,[0-9]+\\)", Double.class },
			{ "DATE", Timestamp.class }, { "DATETIME", Timestamp.class },
			{ "TIMESTAMP", Timestamp.class },
			{ "TIMESTAMP\\([0-9]+\\)", Timestamp.class }, { "TIME", Timestamp.class },
			{ "TINYBLOB", String.class }, { "TINYTEXT", String.class },
			{ "BLOB", String.class }, { "TEXT", String.class },
			{ "MEDIUMBLOB", String.class }, { "MEDIUMTEXT", String.class },
			{ "LONGBLOB", String.class }, { "LONGTEXT", String.class },
			{ "CHAR", String.class }, { "VARCHAR", String.class },
			{ "CHAR\\([0-9]+\\)", String.class },
			{ "VARCHAR\\([0-9]+\\)", String.class }, };

	/**
	 * Maps a Java class to the PostgreSQL column type used by createTable. Classes that are not
	 * listed, such as BigDecimal or byte[], make getJava2DBType throw, even though
	 * getColumnPropertyList produces them for NUMERIC and BYTEA columns.
	 */
	private static Object[][] java2dbMap = new Object[][] {
			{ Byte.class, "SMALLINT" }, { Short.class, "SMALLINT" },
			{ Character.class, "SMALLINT" }, { Integer.class, "INT" },
			{ Long.class, "BIGINT" }, { Double.class, "DOUBLE PRECISION" },
			{ String.class, "VARCHAR" }, { Timestamp.class, "TIMESTAMP" }, };

	static { /* MAP初期化 */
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
	 * Exact-name lookup built from typeArray. Entries written as patterns are stored under their
	 * raw regex text and only match through the scan.
	 */
	private static Hashtable typeMap;

	/**
	 * Scanned in order when no exact key matches. The patterns are unanchored, so a name such as
	 * _INT4 passes every earlier entry and stops at INT4, giving Integer. A repeated key simply
	 * stores the same class again.
	 */
	private static Object[][] typeArray;

	static {
		typeMap = new Hashtable();
		typeArray = new Object[][] {
				// Standard
				{ "NUMBER\\([0-9]+\\)", Integer.class },
				{ "NUMBER\\([0-9]+,[0-9]+\\)", Double.class },
				{ "CHAR\\([0-9]+\\)", String.class },
				{ "VARCHAR2\\([0-9]+\\)", String.class },
				{ "NUMBER", Integer.class }, { "DATE", Timestamp.class },
				{ "CHAR", String.class }, { "VARCHAR2", String.class },
				{ "VARCHAR", String.class }, { "VARCHAR2\\([0-9]+\\)", String.class },
				// PostgreSQL独自
				{ "CHARACTER", String.class }, { "TIMESTAMP", Timestamp.class },{ "SMALLINT", Short.class },
			      { "INTEGER", Integer.class },{ "BPCHAR", String.class },{ "INT2", Short.class },
      			{ "INT4", Integer.class }, { "INT8",  Long.class }, {"NUMERIC",  BigDecimal.class},
			      { "FLOAT4",  Float.class}, {"FLOAT8",  Double.class}, { "TEXT",  String.class }, { "BYTEA",  byte[].class},
			      {"TIMESTAMPTZ",  Timestamp.class}, {"INTERVAL",  Integer.class},{"TIME",  Time.class}, {"TIMETZ",  Time.class},
			      {"BOOL",  Byte.class}, { "POINT", String.class },{"LINE", String.class },{"LSEG",  String.class}, {"BOX",  String.class},
			      {"PATH", String.class}, {"POLYGON", String.class},{"CIRCLE", String.class},
			      {"CIDR", String.class}, { "INET", String.class},
			      { "MACADDR", String.class} };
		for (int i = 0; i < typeArray.length; i++) {
			typeMap.put(typeArray[i][0], typeArray[i][1]);
		}
	}

	/** SQL文字列リテラルに埋め込む値の単一引用符をエスケープする */
	private static String escapeLiteral(String value) {
		// Doubles single quotes so a name like O'HARA stays inside the quoted literal; null is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * IMPL[ @Overrides:DBDependQLStatementSupport ] <br>
	 * 
	 * @throws POQLException
	 * @throws SQLException
	 */
	public ArrayList getColumnPropertyList(String table, String schema)
			throws SQLException, POQLException {
		ArrayList list = new ArrayList(10);
		table.toUpperCase();

		HashMap colMap = new HashMap(10);

		// For each column, the query joins its type, the primary-key column numbers of the table
		// (contype p, tested with ANY on conkey) and any sequence named table_column_SEQ in any
		// letter case. For example, table item with column id looks for item_id_seq. The condition
		// attnum > 0 leaves out system columns, and rows come back in column order.
		StringBuilder sql = new StringBuilder("")
				.append("select ")
				.append(" c.relname as TABNAME, ")
				.append(" a.attname AS column_name, ")
				.append(" t.typname as data_type, ")
				.append(" a.attlen as data_length, ")
				.append(" a.attnotnull as notnull, ")
				.append(" a.atthasdef as default_exist, ")
				.append(" pk.conkey as pk, seq.relname as seq ")

				.append(" from pg_attribute as a ")
				.append("      left join ")
				.append(" ( ")
				.append(" \t\tselect conrelid,contype,conkey ")
				.append(" \t\tfrom pg_constraint pk, pg_class c ")
				.append(" \t\twhere  ").append(" \t\tupper(c.relname)=upper('")
				.append(escapeLiteral(table)).append("') ").append(" \t\tand pk.contype='p' ")
				.append(" \t\tand pk.conrelid = c.oid ").append(" ) as pk ")
				.append("on a.attnum = ANY (pk.conkey) ").append(" left join ( ")
				.append(" select  ").append("      relname ")
				.append("      from pg_class s ")
				.append("where s.relkind = 'S' ").append(" ) as seq ")

				// シーケンス名は <テーブル名>_<列名>_SEQ の形式
				.append("on upper(seq.relname)=upper('")
				.append(escapeLiteral(table))
				.append("') || '_' || upper(a.attname) || '_")
				.append("SEQ' ,")

				.append(" pg_class as c, pg_type as t ")
				.append(" where a.attrelid = c.oid ")
				.append(" and a.atttypid = t.oid ")
				.append(" and upper(c.relname)=upper('").append(escapeLiteral(table)).append("') ")
				.append(" and a.attnum > 0 ").append(" order by a.attnum");

		ResultSet result = statement.executeQuery(sql.toString());

		ColumnProperty cp;
		while (result.next()) {
			cp = new ColumnProperty();

			cp.setName(result.getString("column_name"));
			cp.setTypeAsDB(result.getString("data_type"));
			// attnotnull is true when the column rejects nulls, hence the negation.
			cp.setNullable(!result.getBoolean("notnull"));
			cp.setType(getJavaTypeFromDBType(cp.getTypeAsDB()));

			// Two calls set the auto-value flag, and the later one, based on the sequence join,
			// decides the stored value.
			cp.setForceAutoValue(cp.getTypeAsDB().startsWith("serial"));
			// pk holds the key's column array only on rows that the primary-key join matched.
			cp.setPrimaryKey(result.getString("pk") != null);
			cp.setForceAutoValue(result.getString("seq") != null);

			colMap.put(cp.getName().toUpperCase(), cp);
			// Each result row becomes one list entry in query order, with no check on the name.
			list.add(cp);
			Log.debug("add CPList " + cp.getName() + " type:" + cp.getTypeAsDB());
		}
		result.close();

		return list;
	}

	/**
	 * Uppercases the name, tries an exact key, then runs the ordered regex scan. For example, int4
	 * hits INT4 directly, timestamptz hits TIMESTAMPTZ, and UUID matches nothing and throws.
	 */
	private Class getJavaTypeFromDBType(String type_as_DB) throws POQLException {
		String upper = type_as_DB.toUpperCase();
		if (typeMap.containsKey(upper)) {
			return (Class) typeMap.get(upper);
		} else {
			for (int i = 0; i < typeArray.length; i++) {
				try {
					if (perl.match("/" + typeArray[i][0] + "/", upper)) {
						return (Class) typeArray[i][1];
					}
				} catch (MalformedPerl5PatternException e) {
					// A pattern that Perl5Util cannot compile is reported as an unsupported column
					// type instead of escaping as a runtime exception.
					throw new POQLException("not correspond column type("
							+ upper + ") ");
				}
			}
		}
		throw new POQLException("not recoganize db TYPE(" + DB_TYPE + ") "
				+ type_as_DB);
	}

	public boolean isExistTable(String table_name) throws SQLException {
		// Counts matching tables only in the public schema, comparing names case-insensitively, so
		// a table of the same name in another schema gives false.
		StringBuilder sql = new StringBuilder("")
				.append("select count(*) as num ")
				.append("from pg_tables ").append("where schemaname='public' ")
				.append("AND  upper(tablename)=upper('").append(escapeLiteral(table_name))
				.append("')");

		ResultSet result = statement.executeQuery(sql.toString());

		boolean is_exist = false;
		if (result.next()) {
			// count(*) always yields one row, and zero means the table is absent.
			is_exist = result.getInt("num") > 0;
		}
		result.close();

		return is_exist;
	}

	public void createTable(String table_name, ColumnProperty[] cp)
			throws POQLException, SQLException {
		// cp must hold at least one column. The entry flagged as primary key (else the first one)
		// becomes the primary key, with no constraint name given.
		if (cp == null || cp.length == 0) {
			throw new POQLException("ColumnProperty value is invalid:" + cp);
		}
		StringBuffer sql = new StringBuffer("CREATE TABLE " + table_name + "(");
		// The first column is the default key, and each flagged column replaces it, so the last
		// flagged one wins.
		ColumnProperty pk_cp = cp[0];
		for (int i = 0; i < cp.length; i++) {
			sql.append(getJava2DBType(cp[i])).append(", ");
			if (cp[i].isPrimaryKey()) pk_cp = cp[i];
		}

		/* making PRIMARY KEY ============================= */
		sql.append(" primary key (" + pk_cp.getName() + ") )");
		statement.executeUpdate(sql.toString());
	}

	private String getJava2DBType(ColumnProperty cp) throws POQLException {
		StringBuffer sql = new StringBuffer(cp.getName());

		/* TYPE ========================================= */
		if (java2dbTypeMap.containsKey(cp.getType())) {
			sql.append(" " + java2dbTypeMap.get(cp.getType()));
		} else {
			// Raised for any class absent from java2dbMap, such as Float.
			throw new POQLException("cannot get type:" + cp.getType()
					+ "(java 2 db) [" + DB_TYPE + "]");
		}
		/* SIZE ========================================= */
		if (cp.getSize() > 0) {
			// The size goes directly after the mapped type, so a String of size 20 gives
			// VARCHAR(20).
			sql.append("(" + cp.getSize() + ")");
		}
		/* NOT NULL ===================================== */
		if (!cp.isNullable()) {
			sql.append(" not null");
		}
		/* 初期値 ======================================= */
		if (cp.getDefaultValue() != null
				&& cp.getDefaultValue().toString().length() > 0) {
			// The default goes in unquoted via toString, after not null. For example: ID BIGINT
			// not null DEFAULT 0.
			sql.append(" DEFAULT " + cp.getDefaultValue());
		}

		sql.append(" ");
		return sql.toString();
	}

	/**
	 * Pastes where, groupby and orderby in verbatim. A non-blank groupby becomes the select list
	 * and the GROUP BY clause: table EMP with groupby DEPT gives SELECT DEPT FROM EMP GROUP BY
	 * DEPT.
	 */
	public String getSelectSQL(String tableName, ArrayList bpList, String where,
			String groupby, String orderby) {
		StringBuffer sql = null;

		if (groupby != null && groupby.trim().length() > 0) {
			sql = new StringBuffer("SELECT ").append(groupby).append(" FROM ")
					.append(tableName);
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
		// The leading space lets callers append the expression straight after a keyword or
		// operator.
		return " NOW()";
	}

	/**
	 * CL[ @Overrides : DBDependQL#getSQL_NOW(String) ]<br>
	 * 
	 * 
	 */
	public String getSQL_NOW(String column_type) {
		// The column type is ignored.
		return getSQL_NOW();
	}

	/**
	 * CL[ @Overrides : DBDependQL#formatDateVal(Date, String) ]<br>
	 * 
	 */
	public String formatDateVal(Date date, String column_type) {
		// Delegates to the helper inherited from the support class.
		return formatDateVal_std(date, column_type);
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
