/*
 * Adds nothing of its own: the bean-class-only constructor fixes the table, and the finders come
 * from POQLStandardDynaViewDAO.
 */
package jp.co.alnevik.powerql.dao;

import jp.co.alnevik.powerql.POQLManager;

/**
 * {@link POQLViewDAO} の標準実装。Beanクラス名のテーブルの行を返します。
 */
public class POQLStandardViewDAO extends POQLStandardDynaViewDAO implements POQLViewDAO {

	public POQLStandardViewDAO(POQLManager manager, Class bean_class) {
		super(manager, bean_class);
	}
}
