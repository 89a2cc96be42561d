/*
 * Builds SELECT * FROM join plus an optional condition and runs it through CoreDAO's view methods.
 */
package jp.co.alnevik.powerql.dao;

import java.util.Collection;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * {@link POQLAutoJoinDAO} の標準実装。
 * 
 * join は POQLManager#createAutoJoinDAO が作る「テーブル A0 , テーブル A1 ... WHERE 結合条件」です。
 * 結合条件はない場合もあります。
 */
public class POQLStanderdAutoJoinDAO extends CoreDAO implements POQLAutoJoinDAO {

	/**
	 * Set once at construction and reused for every query.
	 */
	private String join;

	public POQLStanderdAutoJoinDAO(POQLManager manager, Class bean_class, Class[] table_beans, String join) {
		super(manager, bean_class);
		this.join = join;
	}

	protected POQLTransaction getPowerQLTransaction() throws POQLException {
		return getManager().getPowerQLTransaction();
	}

	public Collection findByAll() {
		return findBy(null);
	}

	public Collection findBy(String where) {
		return selectView(getBeanClass(), createSql(where));
	}

	public Object find1By(String where) {
		return selectViewOne(getBeanClass(), createSql(where));
	}

	/**
	 * join から検索するSQL。結合条件があれば AND、なければ WHERE で条件をつなぎます。
	 */
	private String createSql(String where) {
		boolean has_where = where != null && where.trim().length() > 0;
		String from = join;
		String and = " AND ";
		// Example: for ITEM A0 , SHOP A1 WHERE the trailing WHERE is cut, so where A0.X=1 gives
		// SELECT * FROM ITEM A0 , SHOP A1  WHERE A0.X=1. The cut also happens when there is no
		// condition, and the match is case-sensitive.
		if (from.trim().endsWith("WHERE")) {
			// 結合条件なし
			from = from.substring(0, from.lastIndexOf("WHERE"));
			and = " WHERE ";
		}
		return "SELECT * FROM " + from + (has_where ? and + where : "");
	}
}
