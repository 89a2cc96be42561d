/*
 * Wraps one JDBC Connection together with the manager settings it was opened under, and produces
 * statement objects bound to both. Plain, view and prepared statements are created from a bean
 * class or a class name. The insert and update builders read the cached bean-to-column list from
 * POQLStatementSupport, write INSERT or UPDATE text with ? placeholders in that list's order, and
 * prepare it. Each prepared-statement path records its SQL text in lastSQL for getLastSQL, and
 * commit and rollback act only when auto-commit is off.
 */
package jp.co.alnevik.powerql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLTableNotFoundException;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * トランザクション単位のクラスです。
 * 要するに現在はJDBCのConnectionクラスを代理して行ってます。
 */
public class POQLTransaction {

	/** Connection */
	private Connection connection;
	/**
	 * Package-visible so statements and the mapping code can read vendor and auto-create settings;
	 * it is not checked for null here.
	 */
	POQLManager mgr;
	/** リザルトのカラム文字列のrtrimするかどうか */
	private boolean rtrim;
	/** 最後に指定されたSQL文 */
	private String	lastSQL;
	/** 自動登録日付Timestamp列名指定 */
	private String[] autoTimestampColName;
	/**
	 * コンストラクタ
	 * @param con
	 * @param mgr
	 * @throws POQLException
	 */
	POQLTransaction(Connection con,POQLManager mgr) throws POQLException {
		// A null connection is refused at construction, so later methods use connection without a
		// null check; setConnection itself accepts null.
		if(con == null){
			throw new POQLException("Connection is null.");
		}
		setConnection(con);
		this.mgr = mgr;
	}

	/**
	 * このクラスのConnectionをセットする
	 * @param con
	 */
	void setConnection(Connection con){
		this.connection = con;
	}

	/**
	 * オートコミットモードを設定する。
	 */
	public void setAutoCommit(boolean b) throws POQLException {
		try {
			connection.setAutoCommit(b);
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}
	/**
	 * このクラスのConnectionをクローズする
	 * @throws POQLException
	 */
	public void close() throws POQLException {
		try {
			// Closing twice is harmless: an already closed connection is skipped, and only the
			// first close logs.
			if(connection != null && !connection.isClosed()){
				connection.close();
				Log.println("closed.");
			}
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * 基本的なPOQLStatementを生成します。
	 * 
	 * @param bean_class
	 * @throws POQLException
	 */
	public POQLStatement createStatement(Class bean_class) throws POQLException,POQLTableNotFoundException {
		try {
			// Each call opens a new JDBC Statement; the POQLStatement also receives this
			// transaction for metadata and vendor settings.
			return new POQLStatement(bean_class,connection.createStatement(),this);
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * 基本的なPOQLStatementを生成します。
	 */
	public POQLStatement createStatement(String bean_class_name) throws POQLException,POQLTableNotFoundException {

		Class bean_class = null;
		try {
			// A class name that cannot be loaded is printed and rethrown wrapped in POQLException.
			bean_class = Class.forName(bean_class_name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new POQLException("cannot create class :"+bean_class_name,e);
		}

		return createStatement(bean_class);
	}

	/**
	 * コミットします。
	 * @throws POQLException
	 */
	public void commit() throws POQLException {
		try{
			// In auto-commit mode each statement is already committed, so commit is skipped;
			// rollback below skips for the same reason, having nothing to undo.
			if(!connection.getAutoCommit()){
				connection.commit();
			}
		}catch(SQLException e){
			throw new POQLException(e);
		}
	}
	
	/**
	 * ロールバックします。
	 * @throws POQLException
	 */
	public void rollback() throws POQLException {
		try{
			if(!connection.getAutoCommit()){
				connection.rollback();
			}
		}catch(SQLException e){
			throw new POQLException(e);
		}

	}

	/**
	 * ベースのConnectionを返します。
	 */
	public Connection getConnection(){
		return connection;
	}

	/**
	 * シンプルビュー用のStatementを生成します。
	 */
	public POQLSimpleViewStatement createSimpleViewStatement(Class bean_class)throws POQLException{
		try {
			return new POQLSimpleViewStatement(bean_class,connection.createStatement(),this);
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}
	
	/**
	 * byBeanクラスのPreparedStatementを生成します。
	 */
	public POQLPreparedStatement createPreparedStatement(Class bean_class, String sql) throws POQLTableNotFoundException,POQLException{
		// Recorded before preparing, so getLastSQL shows the text even when prepareStatement
		// fails.
		this.lastSQL = sql;
		try {
			return new POQLPreparedStatement(bean_class,connection.prepareStatement(sql),this);
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * byBeanクラスのPreparedStatementを生成します。
	 */
	public POQLPreparedStatement createPreparedStatement(String bean_class_name, String sql)
		throws POQLTableNotFoundException,POQLException {
		this.lastSQL = sql;
		Class bean_class = null;
		try {
			bean_class = Class.forName(bean_class_name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new POQLException("cannot create class :"+bean_class_name,e);
		}

		return createPreparedStatement(bean_class,sql);
	}

	/**
	 * ViewByBean用のPreparedStatementを生成します。
	 */
	public POQLViewPreparedStatement createViewPreparedStatement(Class bean_class, String sql)
		throws POQLException {
		this.lastSQL = sql;
		try {
			POQLViewPreparedStatement st = new POQLViewPreparedStatement(bean_class,connection.prepareStatement(sql),sql);
			// The view statement receives a copy of this transaction's rtrim flag at creation, so
			// later setRtrim calls do not reach it.
			st.setRtrim(this.rtrim);
			return st;
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * ViewByBean用のPreparedStatementを生成します。
	 */
	public POQLViewPreparedStatement createViewPreparedStatement(String bean_class_name, String sql)
		throws POQLException {
		this.lastSQL = sql;
		Class bean_class = null;
		try {
			bean_class = Class.forName(bean_class_name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new POQLException("cannot create class :"+bean_class_name,e);
		}

		return createViewPreparedStatement(bean_class,sql);
	}

	/**
	 * byBeanクラスのinsert用のPreparedStatementを生成します。
	 */
	public POQLPreparedStatement createPreparedStatement_forInsert(Class bean_class)throws POQLTableNotFoundException,POQLException{

		StringBuffer sql = new StringBuffer();

		DBDependQLStatement dqs = DBDependQLStatementFactory.create(connection,mgr);

		try {

			// Placeholder order is the bpList order minus excluded columns. E.g. columns ID, NAME
			// and AGE with ID flagged give a column list of NAME and AGE and VALUES (?,?).
			ArrayList bpList = POQLStatementSupport.getBeanPropertyList(bean_class,this);

			sql.append("INSERT INTO "+dqs.escape(POQLUtil.className2TableName(bean_class))+" ( ");
			int c=0;
			for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
				BeanProperty bp = (BeanProperty)bpit.next();
				//オプションによりINSERT対象から除外
				if(bp.getColumnProp().isNotUseInsertSql()){
					continue;
				}
				// c counts the columns written, then sets how many placeholders follow.
				if(c++>0)sql.append(",");
				sql.append(bp.getColumnPropEscapedName());

			}
			sql.append(") VALUES (");
			for(int i=0;i<c;i++){
				if(i>0)sql.append(",");
				sql.append("?");
			}
			sql.append(")");

			this.lastSQL = sql.toString();
			return createPreparedStatement(bean_class,sql.toString());

		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * byBeanクラスのupdate用のPreparedStatementを生成します。
	 * primary_key項目をキーとして条件を作ります。
	 */
	public POQLPreparedStatement createPreparedStatement_forUpdate(Class bean_class) throws POQLException{
		// A null where makes the other overload build its condition from the primary key columns.
		return createPreparedStatement_forUpdate(bean_class,null);
	}

	/**
	 * byBeanクラスのupdate用のPreparedStatementを生成します。
	 * 条件は指定された文字列をもとに作ります。
	 */
	public POQLPreparedStatement createPreparedStatement_forUpdate(Class bean_class,String where) throws POQLException{

		StringBuffer sql = new StringBuffer();

		DBDependQLStatement dqs = DBDependQLStatementFactory.create(connection,mgr);

		try {

			ArrayList bpList = POQLStatementSupport.getBeanPropertyList(bean_class,this);

			sql.append("UPDATE "+dqs.escape(POQLUtil.className2TableName(bean_class))+" SET ");
			int c=0;
			for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
				BeanProperty bp = (BeanProperty)bpit.next();
				// The insert exclusion flag also keeps a column out of SET; primary key columns
				// stay in SET unless so flagged.
				if(bp.getColumnProp().isNotUseInsertSql()){
					continue;
				}
				if(c++>0)sql.append(",");
				sql.append(bp.getColumnPropEscapedName());
				sql.append("=?");
			}
			String where_sql = "";
			// A null or blank where builds a primary-key condition. E.g. keys ID and SEQ give
			// WHERE ID=? AND SEQ=?, whose placeholders come after every SET placeholder.
			if(where == null || where.trim().length()<= 0){
				sql.append(" WHERE ");
				StringBuffer where_sqlw = new StringBuffer();
				c=0;
				for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
					BeanProperty bp = (BeanProperty)bpit.next();
					if(bp.columnProp.isPrimaryKey()){
						if(c++>0)where_sqlw.append(" AND ");
						where_sqlw.append(dqs.escape(bp.columnProp.getName())+"=?");
					}
				}
				where_sql = where_sqlw.toString();
				sql.append(where_sql);
			}else{
				// Caller-supplied where text is appended as is, so its content and any
				// placeholders are the caller's; it is also handed on as where_sql.
				sql.append(" WHERE "+where);
				where_sql = where;
			}			
			this.lastSQL = sql.toString();
			return createPreparedStatement(bean_class,sql.toString(),where_sql);

		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * byBeanクラスのupdate用のPreparedStatementを生成します。
	 * 条件は指定された文字列をもとに作ります。
	 */
	public POQLPreparedStatement createPreparedStatement(Class bean_class,String sql,String where_sql) throws POQLException{
		// The update builders end here; where_sql is passed to the POQLPreparedStatement
		// constructor alongside the full SQL.
		this.lastSQL = sql;
		try {
			return new POQLPreparedStatement(bean_class,connection.prepareStatement(sql),where_sql,this);
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * リザルトのカラム文字列のrtrimするかどうか設定
	 */
	public void setRtrim(boolean rtrim) {
		this.rtrim = rtrim;
	}

	public boolean isRtrim() {
		return rtrim;
	}
	
	public String getLastSQL() {
		return lastSQL;
	}
	
	/**
	 * 自動登録日付Timestamp列名設定
	 * 
	 * @param auto_timestamp_colname
	 * @see #getAutoTimestampColName()
	 */
	public void setAutoTimestampColName(String[] auto_timestamp_colname) {
		// The array is stored as given, so later changes to it by the caller show through
		// getAutoTimestampColName.
		this.autoTimestampColName = auto_timestamp_colname;
	}
	
	/**
	 * 自動登録日付Timestamp列名取得
	 * 
	 * @see #setAutoTimestampColName(String[])
	 */
	public String[] getAutoTimestampColName() {
		return autoTimestampColName;
	}	


	/**
	 * 指定カラム項目だけのinsert文用のPreparedStatementを生成します。
	 * @param bean_class
	 * @param colset カラム項目セット(Set(String))
	 */
	public POQLPreparedStatement createPreparedStatement_forInsert(Class bean_class,Set colset)throws POQLException{

		StringBuffer sql = new StringBuffer();

		try {

			ArrayList bpList = POQLStatementSupport.getBeanPropertyList(bean_class,this);

			sql.append("INSERT INTO "+POQLUtil.className2TableName(bean_class)+" ( ");
			int c=0;
			for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
				BeanProperty bp = (BeanProperty)bpit.next();
				//指定されたものがきちんと含まれているかのチェック
				if(!colset.contains(bp.getColumnProp().getName().toUpperCase())){
					continue;
				}
				if(bp.getColumnProp().isNotUseInsertSql()){
					continue;
				}
				if(c++>0)sql.append(",");
				sql.append(bp.getColumnProp().getName());

			}
			sql.append(") VALUES (");
			for(int i=0;i<c;i++){
				if(i>0)sql.append(",");
				sql.append("?");
			}
			sql.append(")");

			this.lastSQL = sql.toString();
			return createPreparedStatement(bean_class,sql.toString());

		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	/**
	 * 指定カラム項目セットに対応したUPDATE文を作成します。
	 * primary_key項目をキーとして条件を作ります。
	 * @param bean_class
	 * @param colset カラム項目セット(Set(String))
	 */
	public POQLPreparedStatement createPreparedStatement_forUpdateWithColumns(Class bean_class,Set colset) throws POQLException{
		// Delegates with a null where, so the condition is built from the primary key columns.
		return createPreparedStatement_forUpdateWithColumns(bean_class,null,colset);
	}

	/**
	 * 指定カラム項目セットに対応したUPDATE文を作成します。
	 * whereのSQLは指定されたものを用います。
	 * @param bean_class
	 * @param where
	 * @param colset カラム項目セット(Set(String))
	 */
	public POQLPreparedStatement createPreparedStatement_forUpdateWithColumns(Class bean_class,String where,Set colset) throws POQLException{

		StringBuffer sql = new StringBuffer();

		try {

			ArrayList bpList = POQLStatementSupport.getBeanPropertyList(bean_class,this);

			sql.append("UPDATE "+POQLUtil.className2TableName(bean_class)+" SET ");
			int c=0;
			for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
				BeanProperty bp = (BeanProperty)bpit.next();
				//指定されたものがきちんと含まれているかのチェック
				if(!colset.contains(bp.getColumnProp().getName().toUpperCase())){
					continue;
				}
				if(bp.getColumnProp().isNotUseInsertSql()){
					continue;
				}
				if(c++>0)sql.append(",");
				sql.append(bp.getColumnProp().getName());
				sql.append("=?");
			}
			String where_sql = "";
			if(where == null || where.trim().length()<= 0){
				sql.append(" WHERE ");
				StringBuffer where_sqlw = new StringBuffer();
				c=0;
				for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
					BeanProperty bp = (BeanProperty)bpit.next();
					if(bp.columnProp.isPrimaryKey()){
						if(c++>0)where_sqlw.append(" AND ");
						where_sqlw.append(bp.columnProp.getName()+"=?");
					}
				}
				where_sql = where_sqlw.toString();
				sql.append(where_sql);
			}else{
				sql.append(" WHERE "+where);
				where_sql = where;
			}			
			this.lastSQL = sql.toString();
			return createPreparedStatement(bean_class,sql.toString(),where_sql);

		} catch (SQLException e) {
			throw new POQLException(e);
		}

	}
	
}
