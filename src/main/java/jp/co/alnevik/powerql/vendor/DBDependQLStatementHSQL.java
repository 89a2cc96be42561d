/*
 * Supplies the HSQLDB dialect: it reads columns from INFORMATION_SCHEMA.SYSTEM_COLUMNS, joined to
 * SYSTEM_PRIMARYKEYS, into ColumnProperty lists. It maps type names to Java classes through an
 * exact lookup followed by a regex scan, and it builds CREATE TABLE text with a named primary-key
 * constraint and optional IDENTITY columns. The statement held by the instance supplies the
 * connection for every query and executes the DDL, so it must be set first. Unlike the DB2
 * dialect, this one also returns SQL for listing tables and schemas. SELECT text always uses "*",
 * and the current-time expression is NOW whatever the column type.
 */
package jp.co.alnevik.powerql.vendor;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.Iterator;

import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.POQLUtil;
import jp.co.alnevik.powerql.exceptions.POQLException;

import org.apache.oro.text.perl.Perl5Util;

public class DBDependQLStatementHSQL extends DBDependQLStatementSupport {


	private static final String DB_TYPE = "HSQL";

	/**
	 * Filters by table name alone and keeps the first row seen for each column name, in
	 * ORDINAL_POSITION order.
	 */
	public ArrayList getColumnPropertyList(String table, String schema)
			throws SQLException, POQLException {

		ArrayList list = new ArrayList();

		// The left join leaves PK_NAME null for columns outside the primary key, so one query
		// gives both the column data and the key flag.
		StringBuffer sql = new StringBuffer()
			.append("select ")
			.append("COLUMN_NAME AS column_name, ")
			.append("       TYPE_NAME, ")
			.append("       COLUMN_SIZE AS data_length, ")
			.append("       IS_NULLABLE, ")
			.append("       COLUMN_DEF AS data_default, ")
			.append("       PK.PK_NAME, IS_AUTOINCREMENT ")
			.append("from INFORMATION_SCHEMA.SYSTEM_COLUMNS SC LEFT OUTER JOIN ")
			.append("INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS PK ")
			.append(" ON SC.TABLE_NAME = PK.TABLE_NAME AND ")
			.append(" SC.COLUMN_NAME = PK.COLUMN_NAME ")
			.append("where SC.TABLE_NAME = ? ")
			.append("order by ORDINAL_POSITION ")
			;

		PreparedStatement ps = statement.getConnection().prepareStatement(sql.toString());
		// Upper-cased in Java and compared by plain equality, so "users" finds USERS; a table
		// stored in mixed case would not match.
		ps.setString(1, table.toUpperCase());
		ResultSet result = ps.executeQuery();
		LinkedHashMap colMap = new LinkedHashMap();
		while (result.next()) {

			ColumnProperty cp = new ColumnProperty();
			cp.setName(result.getString("column_name"));
			// A repeated column name, as when the join yields several rows, keeps only its first
			// row.
			if (! colMap.containsKey(cp.getName())) {
				cp.setTypeAsDB(result.getString("TYPE_NAME"));
				// Only the value "YES" counts as nullable.
				cp.setNullable(result.getString("IS_NULLABLE").equals("YES"));
				cp.setDefaultValue(result.getObject("data_default"));
				String pkey_name = result.getString("PK_NAME");
				// A non-empty constraint name from the join means the column belongs to the
				// primary key.
				cp.setPrimaryKey( pkey_name != null && pkey_name.length() > 0);

				// An unknown type name throws POQLException and ends the whole call.
				cp.setType(getJavaTypeFromDBType(cp.getTypeAsDB()));
				// Only identity columns are flagged as a forced auto value.
				cp.setForceAutoValue("YES".equals(result.getString("IS_AUTOINCREMENT")));
				colMap.put(cp.getName(), cp);
			}
		}
		result.close();
		ps.close();
		// The map keeps insertion order, so the list follows ORDINAL_POSITION.
		for (Iterator it = colMap.values().iterator(); it.hasNext();) {
			list.add(it.next());
		}

		return list;
	}

	/**
	 * Tries an exact lookup first, then an unanchored regex scan in array order. For example,
	 * "NUMERIC(10,2)" misses the map and fails the "NUMERIC\([0-9]+\)" pattern because of the
	 * comma, then matches the bare "NUMERIC" entry and gives BigDecimal.
	 */
	private Class getJavaTypeFromDBType(String type_as_DB) throws POQLException {
		// 大文字に
		String upper = type_as_DB.toUpperCase();

		if (typeMap.containsKey(upper)) {
			return (Class) typeMap.get(upper);
		}
		for (int i = 0; i < typeArray.length; i++) {
			if (perl.match("/" + typeArray[i][0] + "/", upper)) {
				return (Class) typeArray[i][1];
			}
		}

		throw new POQLException("not recoganize db TYPE(HSQL) " + type_as_DB);
	}

	/**
	 * The SQL already matches names case-insensitively; the loop checks each returned name again
	 * and stops at the first match. No rows gives false, and an SQLException is not caught here.
	 */
	public boolean isExistTable(String table_name) throws SQLException {

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT table_name FROM INFORMATION_SCHEMA.SYSTEM_TABLES ")
			.append("WHERE UPPER(TABLE_NAME) = ")
			.append("UPPER(CAST(? AS VARCHAR(128)))");
		PreparedStatement ps = statement.getConnection().prepareStatement(sql.toString());
		ps.setString(1, table_name);
		ResultSet result = ps.executeQuery();
		boolean is_exist = false;
		while (result.next()) {
			int c = 1;
			String table = result.getString(c++);

			// Null names on either side are skipped rather than compared.
			if (table == null || table_name == null) {
				continue;
			}

			if (table.toUpperCase().equals(table_name.toUpperCase())) {
				is_exist = true;
				break;
			}
		}

		result.close();
		ps.close();

		return is_exist;
	}

	/**
	 * For table users with ID (Integer, primary key) this ends in "constraint pk_users primary key
	 * (ID)  )". Only one column becomes the key: the last one flagged, or else the first column.
	 */
	public void createTable(String table_name, ColumnProperty[] cp)
			throws POQLException, SQLException {

		if (cp == null || cp.length == 0) {
			throw new POQLException("ColumnProperty value is invalid:" + cp);
		}

		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(table_name).append("(");

		ColumnProperty pk_cp = cp[0];
		for (int i = 0; i < cp.length; i++) {
			sql.append(getJava2DBType(cp[i])).append(", ");

			if (cp[i].isPrimaryKey())
				pk_cp = cp[i];
		}

		// The constraint name is "pk_" followed by the table name as given.
		sql.append("constraint pk_").append(table_name)
			.append(" primary key (").append(pk_cp.getName()).append(") ");
		sql.append(" )");
		statement.executeUpdate(sql.toString());

	}

	/**
	 * The parts come in this order: name, type, optional size, DEFAULT, IDENTITY, "not null". For
	 * example, an enum STATUS of size 20 gives "STATUS VARCHAR (20) not null ".
	 */
	private String getJava2DBType(ColumnProperty cp) throws POQLException {
		StringBuffer sql = new StringBuffer(cp.getName());

		// Any enum becomes VARCHAR without consulting the map, so enum classes need no entry
		// there.
		if (cp.getType().isEnum()) {
			sql.append(" VARCHAR ");
		} else {
			if (! java2dbTypeMap.containsKey(cp.getType())) {
				throw new POQLException("cannot get type:" + cp.getType()
						+ "(java 2 db) [" + DBDependQLStatementHSQL.DB_TYPE
						+ "]");
			}
			sql.append(" ")
				.append(java2dbTypeMap.get(cp.getType()));
		}

		// A size of 0 or less adds nothing.
		if (cp.getSize() > 0) {
			sql.append("(").append(cp.getSize()).append(")");
		}

		// Appended unquoted via toString(); an empty string adds nothing.
		if (cp.getDefaultValue() != null
			 && cp.getDefaultValue().toString().length() > 0) {
				sql.append(" DEFAULT ").append(cp.getDefaultValue());
		}

		// Numbering starts at 1, and GENERATED BY DEFAULT still accepts explicitly inserted
		// values.
		if (cp.isForceAutoValue()) {
			// ForceAutoGenerate Valueの場合
			sql.append(" GENERATED BY DEFAULT AS IDENTITY (START WITH 1) ");
		}

		if (! cp.isNullable()) {
			sql.append(" not null");
		}


		sql.append(" ");

		return sql.toString();
	}

	/**
	 * Ignores bpList: without a groupby the select list is always "*". For example, table T with
	 * orderby "ID" gives "SELECT * FROM T ORDER BY ID".
	 */
	public String getSelectSQL(String tableName, ArrayList bpList, String where,
			String groupby, String orderby) {
		StringBuffer sql = null;

		if (groupby != null && groupby.trim().length() > 0) {
			sql = new StringBuffer("SELECT ").append(groupby)
			.append(" FROM ").append(tableName);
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
	 * Padded with spaces on both sides so it can be concatenated directly.
	 */
	public String getSQL_NOW() {
		return " NOW ";
	}

	/**
	 * カラムの型によらず、getSQL_NOW() と同じDBの現在時刻を意味するSQLを出力する。
	 */
	public String getSQL_NOW(String column_type) {
		return getSQL_NOW();
	}

	/**
	 * DBにあうDate表記を返す。
	 * @param date
	 * @param column_type
	 */
	public String formatDateVal(java.util.Date date, String column_type) {
		// Ignores column_type and wraps POQLUtil.formatDateTime's output in single quotes.
		return new StringBuilder("'")
				.append(POQLUtil.formatDateTime(date))
				.append("'").toString();
	}

	private static Perl5Util perl = new Perl5Util();

	private static Hashtable db2javaTypeMap = new Hashtable();

	private static Hashtable java2dbTypeMap = new Hashtable();

	private static Object[][] db2javaMap = {
			{"INTEGER",						Integer.class }
			, {"INT",							Integer.class }
			, {"DOUBLE",						Double.class }
			, {"DOUBLE PRECISION",				Double.class }
			, {"FLOAT",							Double.class }
			, {"VARCHAR",						String.class }
			, {"VARCHAR_IGNORECASE",			String.class }
			, {"CHAR",							String.class }
			, {"CHARACTER",						String.class }
			, {"LONGVARCHAR",					String.class }
			, {"DATE",							 Date.class  }
			, {"TIME",							Time.class }
			, {"TIMESTAMP",						Timestamp.class }
			, {"DATETIME",						 Timestamp.class  }
			, {"DECIMAL",						BigDecimal.class }
			, {"NUMERIC",						BigDecimal.class }
			, {"BOOLEAN",						Boolean.class }
			, {"BIT",							Boolean.class }
			, {"TINYINT",						Byte.class }
			, {"SMALLINT",						Short.class }
			, {"BIGINT",						Long.class }
			, {"REAL",							Double.class }
			, {"BINARY",						byte[].class }
			, {"LONGVARBINARY",					byte[].class }
			, {"OTHER",							Object.class }
			, {"OBJECT",						Object.class }
		};

	/**
	 * Used by getJava2DBType. It covers the primitives int, double and boolean; both java.sql.Date
	 * and java.util.Date become DATE, and Character becomes TINYINT.
	 */
	private static Object[][] java2dbMap = {
			 { Byte.class, "TINYINT" }
			 , {Short.class, "SMALLINT" }
			 , {Character.class, "TINYINT" }
			 , {Integer.class, "INT" }
			 , {int.class, "INT" }
			 , {Long.class, "BIGINT" }
			 , {Double.class, "DOUBLE PRECISION" }
			 , {double.class, "DOUBLE PRECISION" }
			 , {String.class, "VARCHAR" }
			 , {Timestamp.class, "TIMESTAMP" }
			 , {Date.class, "DATE" }
			 , {java.util.Date.class, "DATE" }
			 , {boolean.class, "BOOLEAN" }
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

	private static Hashtable typeMap;
	private static Object[][] typeArray;
	static {
		typeMap = new Hashtable();
		// The sized patterns come first, so the scan reaches them before the bare names;
		// "DECIMAL(10,2)" matches the DECIMAL pattern and gives BigDecimal.
		typeArray = new Object[][] {
		// サイズ指定付きの型 (正規表現で照合)
		{"CHAR\\([0-9]+\\)",	String.class }
		, {"VARCHAR\\([0-9]+\\)",String.class }
		, {"DOUBLE\\([0-9]+\\)",	Double.class }
		, {"NUMERIC\\([0-9]+\\)",BigDecimal.class }
		, {"DECIMAL\\([0-9]+,[0-9]+\\)",BigDecimal.class }
		, {"TIMESTAMP\\([0-9]+\\)",Timestamp.class }

		// 基本として、db to java マップを登録。
		, {"INTEGER",					Integer.class }
		, {"INT",						Integer.class }
		, {"DOUBLE",					Double.class }
		, {"DOUBLE PRECISION",			Double.class }
		, {"FLOAT",						Double.class }
		, {"VARCHAR",					String.class }
		, {"VARCHAR_IGNORECASE",		String.class }
		, {"CHAR",						String.class }
		, {"CHARACTER",					String.class }
		, {"LONGVARCHAR",				String.class }
		, {"DATE",						 Date.class  }
		, {"TIME",						Time.class }
		, {"TIMESTAMP",					Timestamp.class }
		, {"DATETIME",					 Timestamp.class  }
		, {"DECIMAL",					BigDecimal.class }
		, {"NUMERIC",					BigDecimal.class }
		, {"BOOLEAN",					Boolean.class }
		, {"BIT",						Boolean.class }
		, {"TINYINT",					Byte.class }
		, {"SMALLINT",					Short.class }
		, {"BIGINT",					Long.class }
		, {"REAL",						Double.class }
		, {"BINARY",					byte[].class }
		, {"LONGVARBINARY",				byte[].class }
		, {"OTHER",						Object.class }
		, {"OBJECT",					Object.class }
		};

		for (int i = 0; i < typeArray.length; i++) {
			typeMap.put(typeArray[i][0], typeArray[i][1]);
		}
	}

	public String getSysSelectTableAllSql() {
		// Lists every row of SYSTEM_TABLES, of any table type, sorted by the alias tableName.
		return "SELECT table_name tableName FROM INFORMATION_SCHEMA.SYSTEM_TABLES ORDER BY tableName";
	}

	/**
	 * Lists base tables only (TABLE_TYPE 'TABLE'), with columns aliased tableName and schema.
	 */
	public String getSysSelectTableBySchemaSql(String schema) {
		// The schema is bound by the caller as parameter 1.
		return "SELECT TABLE_NAME tableName, TABLE_SCHEM schema FROM INFORMATION_SCHEMA.SYSTEM_TABLES "
			+"WHERE TABLE_TYPE='TABLE' AND TABLE_SCHEM = ?";
	}

	/**
	 * Returns two statements joined by ";": a SET SCHEMA, then the schema-name query sorted by
	 * schemaName.
	 */
	public String getSysSelectSchemaAllSql() {
		return "SET SCHEMA INFORMATION_SCHEMA;"
			+"SELECT TABLE_SCHEM schemaName FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS ORDER BY schemaName";
	}


}
