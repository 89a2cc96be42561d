/*
 * Caches column metadata per table. A hit returns the stored list. A miss asks the vendor
 * statement from DBDependQLStatementFactory and stores the result only if it is non-empty. remove
 * drops one entry.
 */
package jp.co.alnevik.powerql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * テーブル名をキーとしたColumnPropertyリストのキャッシュ
 */
public class CPCache {

	private static Hashtable cache = new Hashtable();

	/**
	 * テーブルの列情報をDB依存クラスから取得します。取得済みの場合はキャッシュを返します。
	 * 列がない(テーブルがない)場合はキャッシュしません。
	 */
	public static ArrayList getColumnPropertyList(Connection con, POQLManager mgr, String table)
			throws SQLException, POQLException {
		// Keys are the table string exactly as passed, so ITEM and item are separate entries.
		ArrayList list = (ArrayList) cache.get(table);
		if (list != null) {
			return list;
		}
		// スキーマは接続ユーザ名 (DB2 はスキーマで絞り込む)
		String schema = con.getMetaData().getUserName();
		list = DBDependQLStatementFactory.create(con, mgr).getColumnPropertyList(table, schema);
		// Empty results are not stored, so a missing table is queried again on every call.
		if (list.size() > 0) {
			cache.put(table, list);
		}
		return list;
	}

	/**
	 * 指定テーブルのキャッシュを削除します。
	 */
	public static void remove(String table) {
		cache.remove(table);
	}
}
