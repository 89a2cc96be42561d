/*
 * Binds a bean class to a table and runs select, insert, update, delete, count and sequence
 * operations on it through one JDBC Statement. The constructor derives the table name from the
 * class and builds the property mapping bpList, which every SQL builder walks to separate
 * primary-key columns from the others. Reads turn rows into beans with getBeanByResultSet. Writes
 * build SQL text with values rendered by formatVal, except insert, which goes through a prepared
 * statement from the owning transaction. getNextSequence reconciles a sequence table with the
 * table's largest key and commits the result.
 */
package jp.co.alnevik.powerql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLExclusiveException;
import jp.co.alnevik.powerql.exceptions.POQLResultEmptyException;
import jp.co.alnevik.powerql.exceptions.POQLResultMultiException;
import jp.co.alnevik.powerql.exceptions.POQLTableNotFoundException;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

public class POQLStatement extends POQLStatementSupport{
	
	private Statement statement;
	private String lastSQL;
	private Object lastBindValues[];

	/**
	 * This constructor is package-private, so only code in this package creates instances. A
	 * SQLException from building the column mapping is wrapped as POQLException, and the rtrim
	 * setting is copied from the transaction.
	 */
	POQLStatement(Class bean_class, Statement statement, POQLTransaction super_tr) throws POQLException, POQLTableNotFoundException{
		this.bean = bean_class;
		this.statement = statement;
		this.super_tr = super_tr;
		this.lastSQL = "";
		tableName = POQLUtil.className2TableName(bean);
		try{
			this.createSQLMapping();
		}catch(SQLException e){
			throw new POQLException(e);
		}
		this.setRtrim(super_tr.isRtrim());
	}
	
	/**
	 * テーブル全件を取得する。
	 */
	public Collection selectAll() throws POQLException, SQLException {
		// An empty order_by means no ORDER BY clause is added.
		return selectAll("");
	}

	/**
	 * テーブル全件を取得する。
	 */
	public Collection selectAll(String order_by) throws SQLException , POQLException{
		StringBuffer sql = new StringBuffer("SELECT * FROM " + getTableName());
		// A null or empty order_by leaves the clause out. For example, "id DESC" gives "SELECT *
		// FROM <table> ORDER BY id DESC".
		if(order_by != null && order_by.length() > 0){
			sql.append(" ORDER BY " + order_by);
		}
		ArrayList result_list = new ArrayList();
		// Unlike selectBySQL, this path does not update lastSQL.
		ResultSet result = statement.executeQuery(sql.toString());
		while(result.next()){
			result_list.add(getBeanByResultSet(result));
		}
		result.close();
		return result_list;
	}
	
	/**
	 * 条件式に合致する行を取得する。
	 */
	public Collection select(String where) throws SQLException , POQLException{
		return select(where, "", "");
	}
	
	/**
	 * 条件式と GROUP BY を指定して取得する。
	 */
	public Collection select(String where, String groupby) throws SQLException , POQLException{
		return select(where, groupby, "");
	}
	
	/**
	 * 条件式、GROUP BY、ORDER BY を指定して取得する。<br>
	 * SQL は DB 依存の実装で組み立てる。
	 */
	public Collection select(String where, String groupby, String orderby) throws SQLException , POQLException{
		// A database-specific builder is created on every call from the connection and the
		// manager, so clause syntax can vary by database. The text it returns runs through
		// selectBySQL, which records it in lastSQL.
		DBDependQLStatement dqs = DBDependQLStatementFactory.create(statement.getConnection(), super_tr.mgr);
		String sql = dqs.getSelectSQL(getTableName(), bpList, where, groupby, orderby);
		return selectBySQL(sql);
	}
	
	/**
	 * 挿入
	 */
	public int insert(Object o) throws POQLException, SQLException{
		return insert(o, true);
	}

	/**
	 * BeanからDB登録用のSQL文を作成する。
	 * コンパイル済みStatementを使う
	 */
	public int insert(Object o, boolean autonum) throws POQLException, SQLException{
		validateBean(o);

		// The work goes to the transaction's insert prepared statement for this bean class, and
		// its row count is returned.
		POQLPreparedStatement prepared_statement = super_tr.createPreparedStatement_forInsert(bean);
		return prepared_statement.insert(o);
	}

	/**
	 * 指定されたbeanのObjectを削除する。
	 */
	public int delete(Object o) throws POQLException, SQLException{
		validateBean(o);
		//DELETE FROM table_name WHERE column = val
		StringBuffer sql = new StringBuffer("DELETE FROM " + this.getTableName() + " WHERE ");
		// where stays null until a key column is found, and that null drives the exception below.
		String where = null;
		//主キーを使用して編集
		for(Iterator bpit = bpList.iterator(); bpit.hasNext();){
			BeanProperty bp = (BeanProperty)bpit.next();
			// Each primary-key property adds "name = value", joined with AND. For example, keys
			// a=1 and b=2 give "WHERE a = 1 AND b = 2", with the values as formatVal renders them.
			if(bp.getColumnProp().isPrimaryKey()){
				Object val = getValueByType(o, bp);
				where = (where == null ? "" : where + " AND ") + bp.getName() + " = " + formatVal(val);
			}
		}
		// A table with no primary-key property fails here, before any SQL runs.
		if(where == null) throw new POQLException("cannot get Primary Key Column of :" + tableName);
		sql.append(where);
		return statement.executeUpdate(sql.toString());
	}
	
	/**
	 * 条件式に合致する行を削除する。
	 */
	public int delete(String where) throws POQLException, SQLException{
		StringBuffer sql = new StringBuffer("DELETE FROM " + getTableName());
		// A null or blank where adds no WHERE clause, so every row of the table is deleted.
		if(where != null && where.trim().length() > 0){
			sql.append(" WHERE " + where);
		}
		return statement.executeUpdate(sql.toString());
	}

	/**
	 * この Beanを使って Updateする。
	 */
	public int update(Object o) throws POQLException, SQLException{
		// An empty where means the update matches on the primary key alone.
		return update(o, "");
	}
	
	/**
	 * この Beanの主キーを使って Updateする。追加で where文も使える。迷ったら POQLStatement#updateExclusive を使うのが良い。
	 */
	public int update(Object o, String where) throws POQLException, SQLException{
		validateBean(o);
		StringBuffer sql = new StringBuffer("UPDATE " + getTableName() + " SET ");
		// c counts the SET assignments. Zero means every property is a key, so there is nothing to
		// update.
		int c = 0;
		for(Iterator bpit = bpList.iterator(); bpit.hasNext();){
			BeanProperty bp = (BeanProperty)bpit.next();
			if(bp.getColumnProp().isPrimaryKey()) continue; //主キーは更新しない。
			Object val = getValueByType(o, bp);
			if(c > 0) sql.append(",");
			sql.append(bp.getName() + "=" + formatVal(val));
			c++;
		}
		if(c == 0) throw new POQLException("don't get Column");
		sql.append(" WHERE ");
		//Primary Key のみで編集する。
		int pc = 0;
		// This second pass builds the WHERE clause from key columns only; pc controls the AND
		// separators.
		for(Iterator bpit = bpList.iterator(); bpit.hasNext();){
			BeanProperty bp = (BeanProperty)bpit.next();
			if(bp.getColumnProp().isPrimaryKey() == false) continue;
			if(pc > 0) sql.append(" AND ");
			Object val = getValueByType(o, bp);
			sql.append(bp.getName() + " = " + formatVal(val));
			pc++;
		}
		// The extra condition is joined with AND after the key match. For example, "ver = 3" gives
		// "... WHERE id = 5 AND ver = 3".
		if(where != null && where.trim().length() > 0){
			sql.append(" AND " + where.trim());
		}
		return statement.executeUpdate(sql.toString());
	}
	
	/**
	 * sequence テーブルを使って次の連番を取得する。
	 */
	public int getNextSequence() throws POQLException{
		// The sequence table name comes from the manager, and without one no SQL is attempted.
		String sequence_table = super_tr.mgr.getSequenceTable();
		if(sequence_table == null) throw new POQLException("sequence_table is null.");
		Boolean is_auto_commit = null;
		try{
			// bean is a Class object, so bean.getClass() is Class.class. Every call in the JVM,
			// for every table, therefore waits on this one lock.
			synchronized(bean.getClass()){ 
				StringBuffer sql_select = new StringBuffer(" SELECT sequence " + " FROM " + sequence_table + " WHERE tableName = '" + getTableName() + "'");
				
				////////////////////////////////////////////////////////////////
				//主キーを取得
				ArrayList cp_list = CPCache.getColumnPropertyList(super_tr.getConnection(), super_tr.mgr, getTableName());
				
				ColumnProperty cp = null;
				// Only the first primary-key column found is used for the MAX query below.
				for(Iterator it = cp_list.iterator(); it.hasNext();){ //PK を取得
					ColumnProperty cpw = (ColumnProperty)it.next();
					if(cpw.isPrimaryKey()){
						cp = cpw;
						break;
					}
				}
				if(cp == null) throw new POQLException("finding seq PK. but PK not found");
				
				////////////////////////////////////////////////////////////////
				//テーブルの主キー最大値を取得。sequenceテーブルに行がない場合や、sequence より大きい場合はこちらを使う。
				StringBuffer sql_select_max = new StringBuffer(" SELECT MAX(" + cp.getName() + ")" + " FROM " + getTableName());
				
				// check_c becomes 1 if the sequence table already has a row for this table, and
				// stays 0 otherwise.
				int check_c = 0;
				int now_seq = 0;
				int table_max_seq = 0;
				ResultSet result_c = statement.executeQuery(sql_select.toString());
				if(result_c.next()) {
					check_c++;
					now_seq = result_c.getInt(1);
				}
				result_c.close();
				
				ResultSet result = statement.executeQuery(sql_select_max.toString());
				// getInt returns 0 for SQL NULL, so an empty table gives table_max_seq = 0.
				if( result.next() ) table_max_seq = result.getInt(1);
				result.close();
				
				// With no sequence row, the table's current maximum key becomes the starting value
				// and is inserted as a new row.
				if(check_c == 0) {
					now_seq = table_max_seq;
					if(check_c == 0){ //存在しない場合は、「新しく作る」
						StringBuffer sql_insert = new StringBuffer("INSERT INTO " + sequence_table + " VALUES('" + getTableName() + "'," + now_seq + ")");
						statement.executeUpdate(sql_insert.toString());
					}
				}else{
					// With an existing row, the larger value wins. For example, a stored value of
					// 10 and a table max of 15 give now_seq = 15, the update writes 16, and 16 is
					// returned.
					now_seq = (now_seq > table_max_seq ? now_seq : table_max_seq);
				}
				
				// The current auto-commit mode is saved before it is turned off, so the update and
				// the read-back below are committed together.
				is_auto_commit = Boolean.valueOf(super_tr.getConnection().getAutoCommit());
				super_tr.setAutoCommit(false);

				// This writes now_seq + 1. For an empty table with no sequence row, 0 is inserted,
				// 1 is written here, and 1 is returned.
				StringBuffer sql_update = new StringBuffer(" UPDATE " + sequence_table + " SET sequence = " + (now_seq + 1) + " WHERE tableName = '" + getTableName() + "'");
				int c = statement.executeUpdate(sql_update.toString());
				if(c == 0){
					throw new POQLException("cannot update sequence");
				}

				// The value is read back from the sequence table, so the result is what that table
				// holds after the update.
				ResultSet result1 = statement.executeQuery(sql_select.toString());
				int sequence_val = 0;
				if(result1.next()) sequence_val = result1.getInt(1);
				result1.close();
				
				super_tr.commit();

				// The saved Boolean is unboxed to restore the caller's auto-commit mode.
				super_tr.setAutoCommit(is_auto_commit);
				return sequence_val;
			}
		}catch(SQLException e){
			// Only a SQLException reaches this handler. Auto-commit is restored only if it was
			// saved before the failure.
			super_tr.rollback();
			if(is_auto_commit != null) super_tr.setAutoCommit(is_auto_commit.booleanValue());
			e.printStackTrace();
			throw new POQLException(e);
		}
	}

	/**
	 * 条件式に合致する 1 行を取得する。0 件、または複数件の場合は例外。
	 */
	public Object selectOne(String where) throws SQLException , POQLException, POQLResultEmptyException, POQLResultMultiException {
		return selectOne(where, "");
	}
	
	/**
	 * 条件式と ORDER BY を指定して 1 行を取得する。0 件、または複数件の場合は例外。
	 */
	public Object selectOne(String where, String order_by) throws SQLException , POQLException, POQLResultEmptyException, POQLResultMultiException {
		// No GROUP BY is used, and the size checks below give at most one result.
		Collection col = this.select(where, "", order_by);
		if(col.isEmpty()) throw new POQLResultEmptyException("検索結果 0件");
		if(col.size() > 1) throw new POQLResultMultiException("検索結果 " + col.size() + "件");
		Object o = null;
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
	 * This accepts any POQLStatementIF. A null is ignored, and a close failure is printed instead
	 * of thrown.
	 */
	public static void closeSafe(POQLStatementIF st){
		try{
			if(st != null) st.close();
		}catch(POQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 主キーと where で Update する。排他チェック項目は指定しない。
	 */
	public int updateExclusive(Object o, String where) throws  SQLException, POQLException, POQLResultEmptyException, POQLResultMultiException, POQLExclusiveException{
		// An empty check field skips the FOR UPDATE read and the comparison.
		return updateExclusive(o, where, "");
	}

	/**
	 * update for exclusive<br>
	 * 主キーと where で Update する。<br>
	 * exclusive_check_field を指定した場合は FOR UPDATE で DB の行を取得し、<br>
	 * bean と DB のその項目の値が異なれば POQLExclusiveException とする。<br>
	 */
	public int updateExclusive(Object o, String where, String exclusive_check_field) throws  SQLException, POQLException, POQLResultEmptyException, POQLResultMultiException, POQLExclusiveException{
		//主キーで編集
		validateBean(o);
		int pc = 0;
		StringBuffer where_sql = new StringBuffer();
		// where_sql is built once from the key columns plus the optional condition, and is used by
		// both the locking read and the final UPDATE.
		for(Iterator bpit = bpList.iterator(); bpit.hasNext();){
			BeanProperty bp = (BeanProperty)bpit.next();
			if(bp.getColumnProp().isPrimaryKey() == false) continue;
			if(pc > 0) where_sql.append(" AND ");
			Object val = getValueByType(o, bp);
			where_sql.append(bp.getName() + " = " + formatVal(val));
			pc++;
		}
		if(where != null && where.trim().length() > 0){
			where_sql.append(" AND " + where.trim());
		}

		//double チェック
		if(exclusive_check_field != null && exclusive_check_field.length() > 0){
			//主キーで編集
			Object db_bean = this.selectOne(where_sql.toString() + " FOR UPDATE");
			// selectOne has already thrown if the row is missing or matched more than once. Here
			// the check field of the locked row is compared with the bean's value.
			if(this.equalFieldVal(db_bean, o, exclusive_check_field) == false){
				throw new POQLExclusiveException(this.getTableName() + "." + exclusive_check_field + " is not match in bean.");
			}
		}
		
		StringBuffer sql = new StringBuffer("UPDATE " + getTableName() + " SET ");
		int c = 0;
		// The database-specific builder supplies the current-time expression and type-aware value
		// formatting.
		DBDependQLStatement dep = DBDependQLStatementFactory.create(super_tr.getConnection(), super_tr.mgr);
		for(Iterator bpit = bpList.iterator(); bpit.hasNext();){
			BeanProperty bp = (BeanProperty)bpit.next();
			if(bp.getColumnProp().isPrimaryKey()) continue;
			Object val = getValueByType(o, bp);
			if(c > 0) sql.append(",");
			// 排他チェック項目は現在時刻で更新する
			if(bp.columnProp.getName().equalsIgnoreCase(exclusive_check_field)){
				// After this update, a bean read before it no longer matches on its next exclusive
				// call.
				sql.append(bp.getName() + "=" + dep.getSQL_NOW());
			}else{
				// Values are formatted with the column's database type, unlike update(Object,
				// String), which uses plain formatVal.
				sql.append(bp.getName() + "=" + formatVal(val, bp.columnProp.getTypeAsDB(), dep));
			}
			c++;
		}
		if(c == 0) throw new POQLException("don't get Column");
		//主キーで編集
		sql.append(" WHERE " + where_sql.toString()); 
		return statement.executeUpdate(sql.toString());
	}
	
	public int deleteExclusive(Object o, String where, String exclusive_check_field) throws POQLExclusiveException, SQLException, POQLException, POQLResultEmptyException, POQLResultMultiException{
		//主キーで編集
		validateBean(o);
		int pc = 0;
		StringBuffer where_sql = new StringBuffer();
		// Conditions here use the column names of the primary-key properties and the static
		// POQLPreparedStatement.formatVal.
		BeanProperty[] pk_bps = getPrimaryKeyBeanProperty();
		for(int i = 0; i < pk_bps.length; i++){
			if(i>0)where_sql.append(" AND ");
			where_sql.append(pk_bps[i].getColumnProp().getName() + " = " + POQLPreparedStatement.formatVal(getValueByType(o, pk_bps[i])));
		}
		
		if(where != null && where.trim().length() > 0){
			where_sql.append(" AND " + where.trim());
		}
		//double チェック
		if(exclusive_check_field != null && exclusive_check_field.length() > 0){
			//主キーで編集
			Object db_bean = this.selectOne(where_sql.toString() + " FOR UPDATE");
			if(this.equalFieldVal(db_bean, o, exclusive_check_field) == false){
				throw new POQLExclusiveException(this.getTableName() + "." + exclusive_check_field + " is not match in bean.");
			}
		}
		// The DELETE reuses where_sql, so it removes only rows with the bean's keys that also
		// satisfy where.
		StringBuffer sql = new StringBuffer("DELETE FROM " + getTableName() + " ");
		sql.append(" WHERE " + where_sql.toString()); 
		return statement.executeUpdate(sql.toString());
	}

	public int count() throws SQLException {
		return count(null);
	}
	
	public int count(String where) throws SQLException {
		// The count is aliased NUM so that it can be read by name below.
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS NUM FROM " + getTableName());
		if(where != null && where.trim().length() > 0){
			sql.append(" WHERE " + where);
		}
		// lastSQL is set before execution, so it still holds this text if the query fails.
		lastSQL = sql.toString();
		ResultSet result = statement.executeQuery(sql.toString());
		int num = 0;
		// If no row is returned, the count stays 0.
		if(result.next()) num = result.getInt("NUM");
		result.close();
		return num;
	}

	public String getLastSQL() {
		return lastSQL;
	}
	
	public Object[] getLastBindValues(){
		return lastBindValues;
	}

	public Collection selectBySQL(String sql) throws SQLException, POQLException {
		// lastSQL is recorded first, so a failing query leaves its text available to getLastSQL.
		this.lastSQL = sql;
		ArrayList result_list = new ArrayList();
		ResultSet result = statement.executeQuery(sql);
		while(result.next()){
			result_list.add(getBeanByResultSet(result));
		}
		result.close();
		return result_list;
	}	
	
}
