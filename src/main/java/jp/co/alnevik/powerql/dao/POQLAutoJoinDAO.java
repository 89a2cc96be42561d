package jp.co.alnevik.powerql.dao;

import java.util.Collection;

/**
 * *Id プロパティで自動的にJOINするビューDAO
 */
public interface POQLAutoJoinDAO {

	/**
	 * すべてのデータをCollectionとして返します。
	 */
	public Collection findByAll();

	/**
	 * 条件を元に複数データをCollectionとして返します。
	 */
	public Collection findBy(String where);

	/**
	 * 条件を元に1データを返します。
	 */
	public Object find1By(String where);
}
