/*
 * Declares the DAO contract for the bean's table. It covers key, full and conditional finders,
 * create and update with optional column lists, removes and counts. It also covers commit,
 * rollback and close, and settings for single-call mode, JTA use, exclusive checking and rtrim.
 */
package jp.co.alnevik.powerql.dao;

import java.util.Collection;

/**
 * 標準DAOのインターフェース (Beanクラス名のテーブルに対する登録・検索・更新・削除)
 */
public interface POQLDAO {

	/**
	 * The int overload takes a numeric key directly; the Object overload takes any key value.
	 */
	public Object findByPrimaryKey(int id);

	public Object findByPrimaryKey(Object obj);

	public Collection findByAll();

	public Collection findByAll(String order_by);

	public Object find1By(String where);

	public Collection findBy(String where);

	public Collection findBy(String where, String order_by);

	public int update(Object bean);

	public int update(Object bean, String[] columns);

	public int create(Object bean);

	public int create(Object bean, String[] columns);

	public int createByPowerQLSeq(Object bean);

	public int removeByAll();

	public int removeBy(String where);

	public int removeByPrimaryKey(int key);

	public int removeByPrimaryKey(Object key);

	public int remove(Object bean);

	public int countByAll();

	public int countBy(String where);

	public void setAutoTimestampColName(String[] auto_timestamp_colname);

	public void dropTable(Class bean_class);

	public String getExclusiveCheckField();

	public void setExclusiveCheckField(String exclusiveCheckField);

	public void commit();

	public void rollback();

	public void close();

	public void commitAndClose();

	public void setSingleCallMethod(boolean singleCallMethod);

	public boolean isSingleCallMethod();

	public boolean isUseJTATransaction();

	public void setUseJTATransaction(boolean useJTATransaction);

	/**
	 * Same signatures as in POQLStatementIF, so the last execution can be inspected through the
	 * DAO.
	 */
	public String getLastSQL();

	public Object[] getLastBindValues();

	public boolean isRtrim();

	public void setRtrim(boolean rtrim);
}
