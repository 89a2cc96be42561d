/*
 * Runs query strings supplied by the caller on a single JDBC Statement and turns each row into an
 * object of the bean class, using the inherited getBeanByResultSet. selectOne builds on select and
 * requires exactly one row. The last-SQL accessors record nothing and return fixed empty values.
 * close and closeSafe release the Statement.
 */
package jp.co.alnevik.powerql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLResultEmptyException;
import jp.co.alnevik.powerql.exceptions.POQLResultMultiException;

public class POQLSimpleViewStatement extends POQLViewStatementSupport{
	private Statement statement;
	
	/**
	 * super_tr is accepted but not kept, and bean is assigned before the inherited field-map setup
	 * runs.
	 */
	public POQLSimpleViewStatement(Class bean_class, Statement statement, POQLTransaction super_tr) throws POQLException{
		this.bean = bean_class;
		this.statement = statement;
		this.createBeanFieldListMap();
	}

	public Collection select(String sql) throws POQLException, SQLException {
		ArrayList result_list = new ArrayList();
		// sql is passed to the driver as is; a null sql fails here with a NullPointerException
		// before any query runs.
		ResultSet result = statement.executeQuery(sql.toString());
		while(result.next()){
			// Rows are mapped in cursor order, so the list keeps the database's row order.
			result_list.add(getBeanByResultSet(result));
		}
		result.close();
		return result_list;
	}
	
	public Object selectOne(String sql) throws SQLException , POQLException, POQLResultEmptyException, POQLResultMultiException {
		Collection col = this.select(sql);
		// The size checks come before the loop, so the loop below runs exactly once.
		if(col.isEmpty()) throw new POQLResultEmptyException("検索結果 0件");
		if(col.size() > 1) throw new POQLResultMultiException("検索結果 " + col.size() + "件");
		Object o = null;
		// The loop leaves o holding the last element, which is the only element at this point.
		for(Iterator it = col.iterator(); it.hasNext();){
			o = it.next();
		}
		return o;
	}
	
	public void close() throws POQLException{
		if(this.statement != null){
			try{
				statement.close();
			}catch(SQLException e){
				throw new POQLException(e);
			}
		}
	}
	
	/**
	 * A null argument is ignored, and a close failure is printed rather than thrown, so this can
	 * be called in cleanup code without its own try block.
	 */
	public static void closeSafe(POQLSimpleViewStatement st){
		try{
			if(st != null) st.close();
		}catch(POQLException e){
			e.printStackTrace();
		}
	}
	public String getLastSQL() {
		return "";
	}
	
	public Object[] getLastBindValues(){
		return new Object[0];
	}
}
