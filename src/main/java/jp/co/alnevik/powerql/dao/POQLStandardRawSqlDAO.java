/*
 * Runs caller-written SQL through CoreDAO's view path, with a fresh manager transaction for each
 * call.
 */
package jp.co.alnevik.powerql.dao;

import java.util.Collection;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * {@link POQLRawSqlDAO} の標準実装。呼び出し側のSQLの結果を列名でBeanに設定します。
 */
public class POQLStandardRawSqlDAO extends CoreDAO implements POQLRawSqlDAO {

	public POQLStandardRawSqlDAO(POQLManager manager) {
		// There is no bean class, so createSafeBean always returns null and find1By yields null
		// for no row, several rows or a failure.
		super(manager, null);
	}

	protected POQLTransaction getPowerQLTransaction() throws POQLException {
		return getManager().getPowerQLTransaction();
	}

	public Collection findBy(Class bean_class, String sql) {
		return selectView(bean_class, sql);
	}

	public Object find1By(Class bean_class, String sql) {
		return selectViewOne(bean_class, sql);
	}
}
