/*
 * Declares a view DAO over generated SQL. getDviewSql gives the base SELECT, and
 * POQLStandardDynaViewDAO uses a non-blank getJoinSql to add conditions with AND.
 */
package jp.co.alnevik.powerql.dao;

import java.util.Collection;

/**
 * 複数テーブルのJOIN、またはSQL文によるビューDAO
 */
public interface POQLDynaViewDAO {

	/**
	 * ViewSQLを取得する.
	 */
	public String getDviewSql();

	public String getJoinSql();

	public Class[] getTableBeans();

	public int countByAll();

	public int countBy(String where);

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
