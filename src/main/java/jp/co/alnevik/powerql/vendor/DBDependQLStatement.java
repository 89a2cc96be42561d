package jp.co.alnevik.powerql.vendor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * Vendor-specific SQL text and catalog lookups. Each database supplies its own implementation.
 */
public interface DBDependQLStatement {

	/**
	 * Returns one ColumnProperty per column of the table. The HSQL implementation ignores schema,
	 * while DB2 filters on it.
	 */
	ArrayList getColumnPropertyList(String table, String schema) throws SQLException, POQLException;

	void setConnection(Connection conn);

	void setManager(POQLManager mgr);

	void setStatement(Statement statement);

	/**
	 * 指定したテーブルがDB上に存在するかを返す
	 *
	 * @param table_name
	 * @return trueの場合、テーブルが存在する。
	 */
	boolean isExistTable(String table_name) throws SQLException;

	void createTable(String table_name, ColumnProperty[] cp)
			throws POQLException, SQLException;

	/**
	 * In every dialect here, a non-empty groupby replaces the select list, and bpList is
	 * then not used.
	 */
	String getSelectSQL(String tableName, ArrayList bpList, String where, String groupby, String orderby);

	/**
	 * DBの現在時刻を意味するSQLを出力する。
	 */
	String getSQL_NOW();

	/**
	 * カラムの型をもとに、DBの現在時刻を意味するSQLを出力する。
	 * date型であれば、日付のみ。
	 * time型であれば時刻のみを返す。
	 */
	String getSQL_NOW(String column_type);

	/**
	 * DBにあうDate表記を返す。
	 * @param date
	 * @param column_type
	 */
	String formatDateVal(Date date, String column_type);

	/**
	 * 自分自身のDBに存在するすべてのテーブル名を取得できるsqlを返すメソッド。
	 */
	String getSysSelectTableAllSql();
	/**
	 * 指定したスキーマのテーブル名を取得できるsqlを返します
	 * @param schema
	 */
	String getSysSelectTableBySchemaSql(String schema);
	/**
	 * 自分自身のDBに存在するすべてのスキーマ名を取得できるsqlを返します
	 */
	String getSysSelectSchemaAllSql();

	/**
	 * 文字列をSQL用にエスケープして返す。
	 * @param value
	 */
	String escape(String value);

}
