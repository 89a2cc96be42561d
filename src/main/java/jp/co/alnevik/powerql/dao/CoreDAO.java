/*
 * Base class for the DAOs. It holds the manager and bean class, runs view queries, and reports
 * every failure instead of throwing a checked exception. select gets a fresh transaction from the
 * subclass, applies rtrim, runs the SQL through a view statement and closes both in finally. On
 * failure it calls onException and returns null, which selectView turns into an empty list and
 * selectViewOne into createSafeBean().
 */
package jp.co.alnevik.powerql.dao;

import java.util.ArrayList;
import java.util.Collection;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLStatement;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.POQLViewPreparedStatement;
import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLExceptionListener;

/**
 * すべてのDAOの基底クラス。
 * 
 * マネージャ・対象Beanクラスの保持、例外通知、トランザクションのクローズなどを提供します。
 */
public abstract class CoreDAO {

	private POQLManager manager;

	private Class beanClass;

	/** 見つからなかった場合に null を返すか (false の場合は新しいBean) */
	private boolean returnNull = true;

	/** リザルトのカラム文字列のrtrimするかどうか */
	private boolean rtrim = false;

	/**
	 * @param manager POQLManager instance
	 * @param bean_class be instance class.
	 */
	public CoreDAO(POQLManager manager, Class bean_class) {
		this.manager = manager;
		this.beanClass = bean_class;
	}

	public POQLManager getManager() {
		return manager;
	}

	public Class getBeanClass() {
		return beanClass;
	}

	public void setReturnNull(boolean returnNull) {
		this.returnNull = returnNull;
	}

	/**
	 * 見つからなかった場合の戻り値。returnNull の場合は null、それ以外は新しいBean。
	 */
	protected Object createSafeBean() {
		// A null bean class, as in the raw-SQL DAO, always gives null whatever returnNull says.
		if (returnNull || beanClass == null) {
			return null;
		}
		try {
			return beanClass.newInstance();
		} catch (Exception e) {
			onException(e);
			return null;
		}
	}

	public boolean isRtrim() {
		return rtrim;
	}

	public void setRtrim(boolean rtrim) {
		this.rtrim = rtrim;
	}

	/**
	 * Returns POQLTransaction from POQLManager.
	 */
	protected abstract POQLTransaction getPowerQLTransaction() throws POQLException;

	/**
	 * トランザクションをクローズします。null の場合は何もしません。
	 */
	protected void close(POQLTransaction bqlTrn) {
		if (bqlTrn == null) {
			return;
		}
		try {
			bqlTrn.close();
		} catch (POQLException e) {
			onException(e);
		}
	}

	/**
	 * マネージャの例外リスナーに通知し、マネージャが isThrowException の場合は RuntimeException を投げます。
	 */
	protected void onException(Throwable e) {
		// The listener is told first, so it sees the error even when the manager then makes this
		// method throw.
		POQLExceptionListener listener = manager.getExceptionListener();
		if (listener != null) {
			listener.onException(e);
		}
		if (manager.isThrowException()) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * SQLを実行し、各行を bean_class のBeanにして返します。なんにもない場合は長さ0の{@link Collection}。
	 */
	protected Collection selectView(Class bean_class, String sql) {
		Collection col = (Collection) select(bean_class, sql, false);
		return (col == null) ? new ArrayList() : col;
	}

	/**
	 * SQLを実行し、1行を bean_class のBeanにして返します。0件・複数件の場合は createSafeBean() の戻り値。
	 */
	protected Object selectViewOne(Class bean_class, String sql) {
		Object bean = select(bean_class, sql, true);
		// No row or several rows also end here, because selectOne throws and select reports it and
		// returns null.
		return (bean == null) ? createSafeBean() : bean;
	}

	/**
	 * ビュー用PreparedStatementでSQLを実行します。失敗した場合は onException の後 null。
	 */
	private Object select(Class bean_class, String sql, boolean one) {
		POQLTransaction bqlTrn = null;
		POQLViewPreparedStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction();
			bqlTrn.setRtrim(isRtrim());
			st = bqlTrn.createViewPreparedStatement(bean_class, sql);
			return one ? st.selectOne() : st.select();
		} catch (Exception e) {
			// When the manager is set to throw, the RuntimeException leaves from here, but finally
			// still closes the statement and the transaction.
			onException(e);
			return null;
		} finally {
			// The statement is closed before the transaction, the reverse of the order they were
			// created in.
			POQLStatement.closeSafe(st);
			close(bqlTrn);
		}
	}
}
