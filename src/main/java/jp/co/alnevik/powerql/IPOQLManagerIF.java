/*
 * Contract for a manager that holds connection settings and exposes transactions, DAO factories,
 * schema lookups and error-handling switches. Transactions come either from the manager's own
 * settings or from a Connection the caller supplies. The DAO factories differ by the classes and
 * SQL text passed in. The schema lookups return arrays of table, schema, column and index
 * descriptions.
 */
package jp.co.alnevik.powerql;

import java.sql.Connection;

import jp.co.alnevik.powerql.dao.POQLAutoJoinDAO;
import jp.co.alnevik.powerql.dao.POQLDAO;
import jp.co.alnevik.powerql.dao.POQLDynaViewDAO;
import jp.co.alnevik.powerql.dao.POQLRawSqlDAO;
import jp.co.alnevik.powerql.dao.POQLViewDAO;
import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLExceptionListener;

public interface IPOQLManagerIF
{
	/**
	 * Checks whether the named table exists and reports failure as a POQLException.
	 */
	public abstract boolean isExistTable(
			String table) throws POQLException;

	public abstract String getDriverName();

	public abstract String getPassword();

	public abstract String getUrl();

	public abstract String getUser();

	public abstract POQLTransaction getPowerQLTransaction() throws POQLException;
	
	public POQLTransaction getPowerQLTransaction(Connection con) throws POQLException;

	public abstract int getVendorType();

	public abstract String getSequenceTable();

	public POQLDAO createDAO(Class entityClass);

	/**
	 * This overload takes the view class, the classes it draws on and an SQL string.
	 */
	public POQLDynaViewDAO createViewDAO(
			Class viewClass,
			Class objects[],
			String sql);

	public POQLAutoJoinDAO createAutoJoinDAO(Class entityClass, Class[] joinClasses);

	public POQLViewDAO createViewDAO(Class viewClass);
	
	public POQLDynaViewDAO createViewDAO(Class viewClass, String joinSql);

	public  POQLRawSqlDAO createRawSqlDAO();
	
	public POQLExceptionListener getExceptionListener();

	public void setExceptionListener(POQLExceptionListener exceptionListener);

	public boolean isAutoCreateTable();

	public void setAutoCreateTable(boolean autoCreate);

	/**
	 * Prepares the table for the given entity class and can fail with a POQLException.
	 */
	public void initTable(Class entityClass) throws POQLException;

	public TableProperty[] findSysTableAll();

	public TableProperty[] findSysTableBySchema(String schema);

	public SchemaProperty[] findSysSchemaAll();

	public ColumnProperty[] findSysColumnBySchemaTable(String schema, String table);

	/**
	 * Index counterpart of findSysColumnBySchemaTable, keyed by the same schema and table pair.
	 */
	public IndexProperty[] finsSysIndexBySchemaTable(String schema, String table);
	
	/**
	 * Paired with setThrowException and with the exception listener accessors.
	 */
	public boolean isThrowException();

	public void setThrowException(boolean bThrowException);

}
