package jp.co.alnevik.powerql.dao;

import java.util.Collection;

/**
 * 呼び出し側のSQLをそのまま実行し、結果をBeanにするDAO
 */
public interface POQLRawSqlDAO {

	/**
	 * SQLの結果の各行を bean_class のBeanにして返します。
	 */
	public Collection findBy(Class bean_class, String sql);

	/**
	 * SQLの結果の1行を bean_class のBeanにして返します。
	 */
	public Object find1By(Class bean_class, String sql);
}
