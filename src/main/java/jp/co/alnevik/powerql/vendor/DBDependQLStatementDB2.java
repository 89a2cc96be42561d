/*
 * Supplies the DB2 dialect: it reads column metadata from the SYSCAT catalog views into
 * ColumnProperty lists and builds CREATE TABLE and SELECT text. It maps catalog type names to Java
 * classes and Java classes back to column types, and it gives CURRENT DATE, TIME and TIMESTAMP
 * expressions. Every catalog query and DDL call goes through the statement held by the instance,
 * so that statement must be set before any of them run. The static type tables are filled once, in
 * static initializers, when the class loads. The three catalog-listing methods always throw.
 */
package jp.co.alnevik.powerql.vendor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.Log;
import jp.co.alnevik.powerql.exceptions.POQLException;

import org.apache.oro.text.perl.Perl5Util;

public class DBDependQLStatementDB2 extends DBDependQLStatementSupport {

	/**
	 * Appears only in the error message of getJava2DBType.
	 */
	private static final String DB_TYPE = "DB2";

	private static Perl5Util perl = new Perl5Util();

	private static Hashtable db2javaTypeMap = new Hashtable();

	private static Hashtable java2dbTypeMap = new Hashtable();

	/**
	 * Pairs of a regex pattern text and a Java class, copied into db2javaTypeMap by the static
	 * block below.
	 */
	private static Object[][] db2javaMap = {
			{"TINYINT",						Short.class }
			, {"TINYINT\\([0-9]+\\)",			Short.class }
			, {"SMALLINT", 						Short.class }
			, {"SMALLINT\\([0-9]+\\)", 			Short.class }
			, {"MEDIUMINT",						Integer.class }
			, {"MEDIUMINT\\([0-9]+\\)",			Integer.class }
			, {"INT",							Integer.class }
			, {"INT\\([0-9]+\\)",				Integer.class }
			, {"INTEGER",						Integer.class }
			, {"INTEGER\\([0-9]+\\)",			Integer.class }
			, {"BIGINT",						Long.class }
			, {"BIGINT\\([0-9]+\\)",			Long.class }
			, {"NUMERIC\\([0-9]+,[0-9]+\\)",	Double.class }
			, {"DECIMAL\\([0-9]+,[0-9]+\\)",	Double.class }
			, {"REAL\\([0-9]+,[0-9]+\\)",		Double.class }
			, {"DOUBLE PRECISION\\([0-9]+,[0-9]+\\)", Double.class }
			, {"DATE",							 java.sql.Timestamp.class  }
			, {"DATETIME",						 java.sql.Timestamp.class  }
			, {"TIMESTAMP",						java.sql.Timestamp.class }
			, {"TIMESTAMP\\([0-9]+\\)",			java.sql.Timestamp.class }
			, {"TIME",							java.sql.Timestamp.class }

			// string
			, {"TINYBLOB",						String.class }
			, {"TINYTEXT",						String.class }
			, {"BLOB",							String.class }
			, {"TEXT",							String.class }
			, {"MEDIUMBLOB",					String.class }
			, {"MEDIUMTEXT",					String.class }
			, {"LONGBLOB",						String.class }
			, {"LONGTEXT",						String.class }
			, {"CHAR",							String.class }
			, {"VARCHAR",						String.class }
			, {"CHAR\\([0-9]+\\)",				String.class }
			, {"VARCHAR\\([0-9]+\\)",			String.class }

		};

	/**
	 * Used only when creating tables. A Java type missing here makes getJava2DBType throw. Byte,
	 * Short and Character all become SMALLINT, and Timestamp becomes TIMESTAMP.
	 */
	private static Object[][] java2dbMap = {
			{ Byte.class, "SMALLINT" }
			 , {Short.class, "SMALLINT" }
			 , {Character.class, "SMALLINT" }
			 , {Integer.class, "INT" }
			 , {Long.class, "BIGINT" }
			 , {Double.class, "DOUBLE PRECISION" }
			 , {String.class,	"VARCHAR" }
			 , {Timestamp.class, "TIMESTAMP" }
	};

	static {
		// Runs once at class load; a repeated key would overwrite the earlier pair.
		for (int i = 0; i < db2javaMap.length; i++) {
			db2javaTypeMap.put(db2javaMap[i][0], db2javaMap[i][1]);
		}
		for (int i = 0; i < java2dbMap.length; i++) {
			java2dbTypeMap.put(java2dbMap[i][0], java2dbMap[i][1]);
		}
	}

	/**
	 * Builds the list in two passes: one column query in COLNO order, then a primary-key query
	 * that flags the matching entries already in the list. The statement's connection must be
	 * open.
	 */
	public ArrayList getColumnPropertyList(String table, String schema)
			throws SQLException, POQLException {

		ArrayList list = new ArrayList(10);

		HashMap colMap = new HashMap(10);

		// The aliases let the loop below read columns by the names column_name, data_type,
		// nullable and data_default.
		StringBuffer sql = new StringBuffer()
			.append("SELECT ")
			.append(" TABNAME, ")
			.append(" COLNAME column_name, ")
			.append(" TYPENAME data_type, ")
			.append(" LENGTH data_length, ")
			.append(" NULLS nullable, ")
			.append(" DEFAULT data_default, ")
			.append(" GENERATED ")
			.append("FROM ")
			.append(" SYSCAT.COLUMNS ")
			.append(" WHERE ")
			.append(" TABSCHEMA = UPPER(CAST(? AS VARCHAR(128))) AND ")
			.append(" TABNAME = UPPER(CAST(? AS VARCHAR(128))) ")
			.append(" ORDER BY COLNO FOR READ ONLY")
			;

		PreparedStatement ps = statement.getConnection().prepareStatement(sql.toString());
		// Both names are upper-cased inside the SQL, so a schema "app" and a table "orders" find
		// APP.ORDERS.
		ps.setString(1, schema);
		ps.setString(2, table);
		ResultSet result = ps.executeQuery();
		while (result.next()) {

			ColumnProperty cp = new ColumnProperty();
			cp.setName(result.getString("column_name"));
			cp.setTypeAsDB(result.getString("data_type"));
			// Only the catalog value "Y" counts as nullable.
			cp.setNullable(result.getString("nullable").equals("Y"));
			cp.setDefaultValue(result.getObject("data_default"));
			// An unrecognised type name throws POQLException here, and no list is returned.
			cp.setType(getJavaTypeFromDBType(cp.getTypeAsDB()));
			// GENERATED "A" (ALWAYS) marks a column whose value the database always supplies.
			cp.setForceAutoValue(result.getString("GENERATED").equals("A"));
			// Keyed by the upper-cased name so the key query's colname can find the same object.
			colMap.put(cp.getName().toUpperCase(), cp);
			list.add(cp);
			Log.debug("add CPList " + cp.getName());
		}
		result.close();
		ps.close();

		{
			// 主キーのカラムに印をつける
			PreparedStatement pkPs = statement.getConnection().prepareStatement("select k.constname, k.tabname, k.colname, k.colseq from syscat.keycoluse k, syscat.tabconst c WHERE c.TYPE = 'P' AND c.CONSTNAME = k.CONSTNAME AND c.TABSCHEMA = k.TABSCHEMA AND c.TABNAME = k.TABNAME AND k.TABSCHEMA = UPPER(CAST(? AS VARCHAR(128))) AND k.TABNAME = UPPER(CAST(? AS VARCHAR(128)))");
			// Only the primary key constraint of the table in this schema. Key columns not found in
			// colMap are skipped.
			pkPs.setString(1, schema);
			pkPs.setString(2, table);
			result = pkPs.executeQuery();
			while (result.next()) {
				// Upper-cased to match the colMap keys; the object it finds is also in the list.
				String colname = result.getString("colname").toUpperCase();
				if (colMap.containsKey(colname)) {
					ColumnProperty cp = (ColumnProperty) colMap.get(colname);
					cp.setPrimaryKey(true);
				}
			}
			result.close();
			pkPs.close();
		}
		return list;
	}

	/**
	 * Tries an exact lookup first, then an unanchored regex scan in array order, and the first hit
	 * wins. For example, "TIMESTAMP(6)" misses typeMap, and the scan reaches the "TIME" pattern,
	 * giving Timestamp.
	 */
	private Class getJavaTypeFromDBType(String type_as_DB) throws POQLException {
		// 大文字に
		String upper = type_as_DB.toUpperCase();

		// The keys are the pattern texts, so only plain names such as "INTEGER" or "DECIMAL" hit
		// here.
		if (typeMap.containsKey(upper)) {
			return (Class) typeMap.get(upper);
		}
		for (int i = 0; i < typeArray.length; i++) {
			if (perl.match("/" + typeArray[i][0] + "/", upper)) {
				return (Class) typeArray[i][1];
			}
		}

		throw new POQLException("not recoganize db TYPE(DB2) " + type_as_DB);
	}

	/**
	 * Counts SYSCAT.TABLES rows with this name in any schema, comparing case-insensitively. Any
	 * SQLException during the query is turned into false.
	 */
	public boolean isExistTable(String table_name) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) num from SYSCAT.TABLES where UPPER(TABNAME) = UPPER(CAST(? AS VARCHAR(128))) ")
			.append(" FOR READ ONLY");
		ResultSet result = null;
		PreparedStatement ps = null;
		try {
			ps = statement.getConnection().prepareStatement(sql.toString());
			ps.setString(1, table_name);
			result = ps.executeQuery();
			// No row, or a count of 0, gives false.
			return result.next() && result.getInt("num") > 0;
		} catch (SQLException e) {
			return false;
		} finally {
			if (result != null) {
				result.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * For columns ID (Integer, primary key) and NAME (String, size 40, not nullable) this runs
	 * "CREATE TABLE T(ID INT , NAME VARCHAR(40) not null ,  primary key (ID) )".
	 */
	public void createTable(String table_name, ColumnProperty[] cp)
			throws POQLException, SQLException {

		if (cp == null || cp.length == 0) {
			throw new POQLException("ColumnProperty value is invalid:" + cp);
		}

		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(table_name).append("(");

		// Starts as the first column; the loop overwrites it, so the last column flagged as
		// primary key wins.
		ColumnProperty pk_cp = cp[0];
		for (int i = 0; i < cp.length; i++) {
			sql.append(getJava2DBType(cp[i])).append(", ");
			if (cp[i].isPrimaryKey()) pk_cp = cp[i];
		}
		// The column flagged as primary key, else the first column, is the primary key.
		sql.append(" primary key (").append(pk_cp.getName()).append(") )");
		statement.executeUpdate(sql.toString());

	}

	/**
	 * Emits name, type, optional size, "not null", then DEFAULT. For example, AMOUNT (Long, size
	 * 0, not nullable, default 0) gives "AMOUNT BIGINT not null DEFAULT 0 ".
	 */
	private String getJava2DBType(ColumnProperty cp) throws POQLException {
		StringBuffer sql = new StringBuffer(cp.getName());

		if (! java2dbTypeMap.containsKey(cp.getType())) {
			throw new POQLException("cannot get type:" + cp.getType()
					+ "(java 2 db) [" + DBDependQLStatementDB2.DB_TYPE
					+ "]");
		}
		sql.append(" ")
			.append(java2dbTypeMap.get(cp.getType()));

		// A size of 0 or less adds nothing, so for example an INT column gets no length.
		if (cp.getSize() > 0) {
			sql.append("(").append(cp.getSize()).append(")");
		}

		if (! cp.isNullable()) {
			sql.append(" not null");
		}

		// The default is appended as its toString() without quoting, so a string default must
		// carry its own quotes; an empty string adds nothing.
		if (cp.getDefaultValue() != null
		 && cp.getDefaultValue().toString().length() > 0) {
			sql.append(" DEFAULT ").append(cp.getDefaultValue());
		}
		sql.append(" ");

		return sql.toString();
	}

	/**
	 * For table T, a blank groupby, where " x=1 " and orderby "ID", the result is "SELECT
	 * <getSelectFields(bpList)> FROM T WHERE x=1 ORDER BY ID".
	 */
	public String getSelectSQL(String tableName, ArrayList bpList, String where,
			String groupby, String orderby) {
		StringBuffer sql = null;

		if (groupby != null && groupby.trim().length() > 0) {
			// The groupby text goes into the select list untrimmed, but it is trimmed for the
			// GROUP BY clause.
			sql = new StringBuffer("SELECT ").append(groupby)
			.append(" FROM ").append(tableName);
		} else {
			sql = new StringBuffer("SELECT ")
			.append(getSelectFields(bpList))
			.append(" FROM ").append(tableName);
		}
		// A null or all-blank clause is left out entirely.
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
	 * Carries a leading space and no trailing one.
	 */
	public String getSQL_NOW() {
		return " CURRENT TIMESTAMP";
	}

	/**
	 * カラムの型をもとに、DBの現在時刻を意味するSQLを出力する。
	 * date型であれば、日付のみ。
	 * time型であれば時刻のみを返す。
	 */
	public String getSQL_NOW(String column_type) {
		// Only the all-upper or all-lower keys exist, so "Date" or "datetime" throws
		// IllegalArgumentException.
		if (nowColtype.containsKey(column_type)) {
			return (String)nowColtype.get(column_type);
		}
		throw new IllegalArgumentException("time column type:" + column_type + " not support.");
	}
	/** カラム型をもとにした、now時刻取得SQLのマップ */
	private static HashMap nowColtype = new HashMap();
	static {
		nowColtype.put("DATE", " CURRENT DATE ");
		nowColtype.put("date", " CURRENT DATE ");
		nowColtype.put("TIME", " CURRENT TIME ");
		nowColtype.put("time", " CURRENT TIME ");
		nowColtype.put("TIMESTAMP", " CURRENT TIMESTAMP ");
		nowColtype.put("timestamp", " CURRENT TIMESTAMP ");
	}

	/**
	 * DBにあうDate表記を返す。
	 * @param date
	 * @param column_type
	 */
	public String formatDateVal(Date date, String column_type) {
		// Passes both arguments unchanged to the inherited formatDateVal_std.
		return formatDateVal_std(date, column_type);
	}

	/**
	 * These, not db2javaTypeMap, are the tables getJavaTypeFromDBType consults.
	 */
	private static Hashtable typeMap;
	private static Object[][] typeArray;
	static {
		typeMap = new Hashtable();
		// The order matters for the regex scan, because the first matching pattern decides the
		// class.
		typeArray = new Object[][] {
		// シノニムの定義
		{"NUMBER\\([0-9]+\\)",			Integer.class }
		, {"NUMBER\\([0-9]+,[0-9]+\\)",	Double.class }
		, {"CHAR\\([0-9]+\\)",			String.class }
		, {"VARCHAR2\\([0-9]+\\)",		String.class }
		, {"NUMBER",					Integer.class }
		, {"DATE",						 java.sql.Timestamp.class  }
		, {"CHAR",						String.class }
		, {"VARCHAR2",					String.class }
		, {"VARCHAR",					String.class }
		, {"VARCHAR2\\([0-9]+\\)",		String.class }
		, {"CHARACTER",					String.class }
		, {"TIME",						java.sql.Timestamp.class }
		, {"TIMESTAMP",					java.sql.Timestamp.class }

		, {"SMALLINT",					Short.class }
		, {"INTEGER",					Integer.class }
		, {"BIGINT",					Long.class }
		, {"DOUBLE",					Double.class }
		, {"REAL",						Float.class }
		, {"DECIMAL",					BigDecimal.class }
		, {"LONG VARCHAR",				String.class }

		, {"BLOB",						String.class }
		, {"CLOB",						String.class }

		// その他
		, {"DBCLOB",					String.class }
		, {"GRAPHIC",					String.class }
		, {"VARGRAPHIC",				String.class }
		, {"LONG VARGRAPHIC",			String.class }
		, {"DATALINK",					String.class }
		};

		// Keys are the pattern texts, so the exact lookup only succeeds for plain names.
		for (int i = 0; i < typeArray.length; i++) {
			typeMap.put(typeArray[i][0], typeArray[i][1]);
		}
	}

	/**
	 * Catalog listing is not provided for this dialect; this method and the two below throw
	 * RuntimeException.
	 */
	public String getSysSelectTableAllSql() {
		throw new RuntimeException("not support getSysSelectTableAllSql()");
	}

	public String getSysSelectSchemaAllSql() {
		throw new RuntimeException("not support getSysSelectSchemaAllSql()");
	}

	public String getSysSelectTableBySchemaSql(String schema) {
		throw new RuntimeException("not support getSysSelectSchemaAllSql()");
	}


}
