/*
 * Reads, counts, inserts, updates and deletes rows for the single bean class given to the
 * constructor, through PowerQL transaction and statement objects. Every database method has the
 * same shape: get the transaction, create a statement bound to the bean class, run one call,
 * commit if it writes, and roll back on failure. In finally it copies the statement's last SQL and
 * bind values into inherited fields, then closes. Errors go to onException rather than being
 * thrown here, so unless onException rethrows, a failed read gives the same fallback as an empty
 * result and a failed write returns 0. The write methods accept an array or a Collection and
 * recurse per element, adding up the row counts.
 */
package jp.co.alnevik.powerql.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jp.co.alnevik.powerql.BeanProperty;
import jp.co.alnevik.powerql.CPCache;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLPreparedStatement;
import jp.co.alnevik.powerql.POQLStatement;
import jp.co.alnevik.powerql.POQLStatementIF;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.POQLUtil;
import jp.co.alnevik.powerql.exceptions.POQLPKNotFoundException;

/**
 * <P><b>概要：</b></P>
 * <P>標準的なDAO実装のサンプルです。</P>
 * <P>このクラスは一通りの主要な操作を網羅しています。</P>
 * <P>このクラスを拡張するのが、PowerQLを使う際の最も簡易な方法になります。</P>
 *
 */

public class POQLStandardDAO extends POQLBaseDAO  {
	
	/**
	 * コンストラクタ
	 * @param manager {@link POQLManager}
	 * @param bean_class このDAOの担当となる{@link CBean}クラス
	 */
	public POQLStandardDAO(POQLManager manager, Class bean_class) {
		super(manager, bean_class);
	}

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#findByPrimaryKey(int)
	 */
	public Object findByPrimaryKey(int id){
		// Boxes the int so that the Object overload handles it as a single-column key value.
		return findByPrimaryKey(new Integer(id));
	}

	/**
	 * 主キーを元に1レコードを選択し、{@link CBean}として返します。
	 *@param obj 対象の主キー値
	 *@return 対象となる{@link CBean}, または、見つからなかった場合はcreateSafeBean()の戻り値
	 */	
	public Object findByPrimaryKey(Object obj)  {
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		Object bean = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			
			// The primary-key properties set both how many key values are expected and which
			// column names appear in the generated WHERE text.
			BeanProperty[] bps = st.getPrimaryKeyBeanProperty();
			// Bean自体が渡された場合は、その主キーの値で検索する
			if (getBeanClass().isInstance(obj)) {
				// A bean of the managed class is turned into its key by calling each key getter. A
				// one-column key collapses to that one value, e.g. Integer 7, and two columns give
				// Object[] {a, b}, which takes the composite branch below.
				Object[] keys = new Object[bps.length];
				for (int i = 0; i < bps.length; i++) {keys[i] = bps[i].getM_get().invoke(obj, (Object[]) null);}
				obj = (keys.length == 1) ? keys[0] : keys;
			}
			if (bps.length != 1) {
				// No primary key at all is reported as POQLPKNotFoundException, which goes through
				// the catch to onException.
				if (bps.length <= 0) {
					throw new POQLPKNotFoundException();
				}
				
				// A composite key must arrive as an Object[]; a scalar cannot be matched to
				// several columns.
				if (!(obj instanceof Object[])) {
					throw new IllegalArgumentException(getBeanClass() + " pk is " + bps.length + " items. bud parameter is 1 item.");
				}
				int len = java.lang.reflect.Array.getLength(obj);
				if (len != bps.length) {
					throw new IllegalArgumentException(getBeanClass() + " pk is " + bps.length + " items. bud parameter is " + len + " item.");
				}
				
				// Builds the conditions in primary-key order, joined by AND. For columns A, B and
				// key {5, null} this gives "A = " plus formatVal(5), then " AND B IS NULL". Nulls
				// need IS NULL because "= NULL" matches nothing in SQL.
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < len; i++) {
					if (i > 0) {buf.append(" AND ");}
					String col_name = bps[i].getColumnProp().getName();
					if (java.lang.reflect.Array.get(obj, i) == null) {
						buf.append(col_name  + " IS NULL");
					} else {
						buf.append(col_name  + " = " + POQLPreparedStatement.formatVal(java.lang.reflect.Array.get(obj, i)));
					}
				}
				bean = st.selectOne(buf.toString());
			} else {
				// Single-column key: the value is formatted up front, but it is only used when obj
				// is not null.
				Object val = POQLPreparedStatement.formatVal(obj);
				String col_name = bps[0].getColumnProp().getName();
				if (obj == null) {
					bean = st.selectOne(col_name  + " IS NULL");
				} else {
					bean = st.selectOne(col_name  + " = " + val);
				}
			}
		} catch (Exception e) {
			// Any failure, including reflection errors from the getters, goes to onException, and
			// bean stays null unless onException rethrows.
			onException(e);
		} finally {
			// The last SQL is recorded before closing, so it can still be read after a failure; st
			// is null if the transaction or statement could not be created.
			setLastSqlSafe(st);
			closeSafe();
		}
		
		// A missing row and a swallowed failure both end here, so the caller gets createSafeBean()
		// instead of null.
		if (bean == null) {
			bean = createSafeBean();
		}
		return bean;
	}

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#findByAll()
	 */
	public Collection findByAll() {
		// An empty ORDER BY string is passed through unchanged to selectAll.
		return findByAll("");
	}

	/**
	 * すべてのデータをCollectionとして返します。
	 * @param order_by ORDER BY句
	 * @return 対象となる{@link CBean}の{@link Collection}, なんにもない場合は長さ0の{@link Collection}。
	 */
	public Collection findByAll(String order_by)  {
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		Collection col = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			col = st.selectAll(order_by);
		} catch (Exception e) {
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		// A null result, from the statement or after a failure, becomes an empty ArrayList, so
		// callers can always iterate.
		if (col == null) {col = new ArrayList();}
		return col;
	}

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#find1By(java.lang.String)
	 */
	public Object find1By(String where) {
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		Object bean = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			// The WHERE text is passed to selectOne exactly as the caller wrote it.
			bean = st.selectOne(where);
		} catch (Exception e) {
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		if (bean == null) {
			bean = createSafeBean();
		}
		return bean;
	}

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#findBy(java.lang.String)
	 */
	public Collection findBy(String where)  {
		// A null order_by is handed on to select as is.
		return findBy(where, null);
	}

	/**
	 * 条件を元に複数データをCollectionとして返します。
	 * @param where WHERE句
	 * @param order_by ORDER BY句
	 * @return 該当{@link Collection}, なんにもない場合は長さ0の{@link Collection} 。
	 */
	public Collection findBy(String where, String order_by)  {
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		Collection col = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			// The middle argument of select is passed as null here.
			col = st.select(where, null, order_by);
		} catch (Exception e) {
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		
		if (col == null) {col = new ArrayList();}
		return col;
	}

	/**
	 * 主キーを元にしてデータを更新します。
	 * このメソッドはExclusive Controllを行います。
	 * Exclusive Controllは、更新フィールドの指定によって行われます。
	 * 更新フィールドは{@link #setExclusiveCheckField(String)}によって設定します。
	 * 引数{@link java.util.Collection}の場合は引数内の要素を個別に実行します。
	 * 配列の場合も同様です。
	 * @param bean 更新対象となる{@link CBean} or {@link java.util.Collection}
	 * @return 更新件数
	 */
	public int update(Object bean)  {
		// A null argument returns 0 before any transaction is opened.
		if (bean == null) {return 0;}
		// Arrays and Collections are flattened by recursion and the counts added up. An array of
		// three beans that each update one row returns 3, and nested arrays or collections are
		// unwrapped the same way.
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += update(objs[i]);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += update(it.next());
			}
			return c;
		}
		
		int num = 0;
		POQLTransaction bqlTrn = null;
		POQLPreparedStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			// Auto-commit is switched off after the update statement is prepared. The
			// exclusive-check update then takes effect only through commitSafe, or is undone by
			// onRollback.
			st = bqlTrn.createPreparedStatement_forUpdate(this.getBeanClass());
			bqlTrn.setAutoCommit(false);
			
			// The configured exclusive-check field is passed along with the bean, and the number
			// of rows updated becomes the return value.
			num = st.updateExclusive(bean, this.getExclusiveCheckField());
			
			commitSafe();
			
		} catch (Exception e) {
			// Rollback runs before onException, so it still happens if onException rethrows.
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		
		return num;
	}

	/**
	 * 新規登録を行います。
	 * 単一インサートです。
	 * パフォーマンスが必要な場合は、{@link #create(Object, String[])}を参照してください。
	 * 引数{@link java.util.Collection}の場合は引数内の要素を個別に実行します。
	 * 配列の場合も同様です。
	 * @param bean {@link CBean} or {@link java.util.Collection}
	 * @return 新規登録件数
	 */
	public int create(Object bean)  {
		
		if (bean == null) {return 0;}
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += create(objs[i]);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
						c += create(it.next());
			}
			return c;
		}
		
		int num = 0;
		POQLTransaction bqlTrn = null;
		POQLPreparedStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createPreparedStatement_forInsert(this.getBeanClass());
			// Inserts every mapped column of the bean; the returned count is what the method
			// reports.
			num = st.insert(bean);
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return num;
	}
	/**
	 * <b>概要</b>
	 * <p>Rollbackを行います。</p>
	 */
	private void onRollback() {
		// When JTA transactions are in use, no local rollback is issued here.
		if (isUseJTATransaction()) {return;}
		
			rollback();
	}
	
	
	/**
	 * powerqlsequenceを使ってnextvalueを取得し<br>
	 * 引数のcolumn名の最初項目(配列で複数キーの場合)に自動的に設定して insertを実行します。
	 * @param bean bean
	 * @return 作成件数
	 */
	public int createByPowerQLSeq(Object bean)  {
		if (bean == null) {return 0;}
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += createByPowerQLSeq(objs[i]);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += createByPowerQLSeq(it.next());
			}
			return c;
		}
		
		int num = 0;
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());

			// Only the first primary-key property is filled. An int or Integer gets the next
			// sequence value as Integer, a long or Long gets it as Long, and any other type is
			// left as the bean already holds it.
			BeanProperty[] pkbps = st.getPrimaryKeyBeanProperty();
			if (pkbps.length > 0) {
				BeanProperty bp = pkbps[0];
				if (bp.getType() == int.class || bp.getType() == Integer.class) {
					// The single-element array is the argument list for the setter call.
					bp.getM_set().invoke(bean, new Integer[]{new Integer(st.getNextSequence())});
				} else 	if (bp.getType() == long.class || bp.getType() == Long.class) {
					bp.getM_set().invoke(bean, new Long[]{new Long(st.getNextSequence())});
				}
			}
			num = st.insert(bean, false);
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		
		return num;
	}
	
	
	
	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#removeByAll()
	 */
	public int removeByAll()  {
		// Delegates with an empty WHERE string, so every condition comes from removeBy.
		return removeBy("");
	}
	
	
	/**
	 * 条件を元に削除を行います。
	 * @param where WHERE句文字列
	 * @return 削除数
	 */
	public int removeBy(String where)  {
		
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		
		int num = 0;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			// The caller's WHERE text goes to delete unchanged, and the returned count becomes the
			// result.
			num = st.delete(where);
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return num;
	}
	

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#removeByPrimaryKey(int)
	 */
	public int removeByPrimaryKey(int key)  {
		return removeByPrimaryKey(new Integer(key));
	}
	
	/**
	 * 主キーを元に削除を行います。
	 * 複数列の主キーの場合は、1件分の主キー値を列の順の配列で渡します(複数件は Collection で)。
	 * @param key Key
	 * @return 削除数
	 */
	public int removeByPrimaryKey(Object key)  {
		// A null key deletes nothing and opens no transaction.
		if (key == null) {return 0;}
		// An Object[] means a list of keys, unless the table has a composite key. Then it is one
		// key: for a two-column key, {1, "A"} deletes one row, while for a one-column key, {1, 2}
		// deletes two rows, one call each.
		if (key.getClass().isArray() && !isCompositeKeyValue(key)) {
			int c = 0;
			Object[] objs = (Object[]) key;
			for (int i = 0; i < objs.length; i++) {
				c += removeByPrimaryKey(objs[i]);
			}
			return c;
		} else if (key instanceof Collection) {
			Collection col = (Collection) key;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += removeByPrimaryKey(it.next());
			}
			return c;
		}
		
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		int num = 0;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			BeanProperty[] pk_bps = st.getPrimaryKeyBeanProperty();
			if (pk_bps.length <= 0) {
				throw new POQLPKNotFoundException();
			}
			// A scalar key is wrapped so that single-column and composite keys go through the same
			// loop.
			Object[] keys = (key instanceof Object[]) ? (Object[]) key : new Object[] {key};
			// The number of key values must match the number of key columns. Two values for a
			// one-column key are rejected here before any SQL runs.
			if (keys.length != pk_bps.length) {
				throw new IllegalArgumentException(getBeanClass() + " pk is " + pk_bps.length + " items. bud parameter is " + keys.length + " item.");
			}
			// Builds "COL = value" for each key column in primary-key order, joined by AND, with
			// each value rendered by formatVal.
			StringBuffer where = new StringBuffer();
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) {where.append(" AND ");}
				where.append(pk_bps[i].getColumnProp().getName() + " = " + POQLPreparedStatement.formatVal(keys[i]));
			}
			num = st.delete(where.toString());
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return num;
	}
	

	/**
	 * 配列が、複数列の主キーを持つテーブルの1件分の主キー値かどうか
	 */
	private boolean isCompositeKeyValue(Object key) {
		// Only an Object[] can be a composite key value, so other types return false without
		// touching the database.
		if (!(key instanceof Object[])) {return false;}
		try {
			// A statement is created only to count the primary-key properties, and more than one
			// counts as composite. closeSafe in finally runs on both outcomes.
			return getPowerQLTransaction().createStatement(this.getBeanClass()).getPrimaryKeyBeanProperty().length > 1;
		} catch (Exception e) {
			onException(e);
			// After a failure the array is treated as a list of separate keys.
			return false;
		} finally {
			closeSafe();
		}
	}

	/**
	 * LockをかけてからBeanの削除を行います。
	 * 主キーの指定は不要です。
	 * 引数{@link java.util.Collection}の場合は引数内の要素を個別に実行します。
	 * 配列の場合も同様です。
	 * @param bean 削除対象のBean
	 * @return 削除数
	 */
	public int remove(Object bean) {
		if (bean == null) {return 0;}
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += remove(objs[i]);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += remove(it.next());
			}
			return c;
		}
		
		
		POQLTransaction bqlTrn = null;
		int num = 0;
		POQLStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			st.getPrimaryKeyBeanProperty();
			// An empty extra WHERE string is passed together with the exclusive-check field, and
			// the rows deleted become the result.
			num = st.deleteExclusive(bean, "", this.getExclusiveCheckField());
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return num;
	}
	
	

	/* (非 Javadoc)
	 * @see jp.co.alnevik.powerql.dao.POQLBaseDAO#countByAll()
	 */
	public int countByAll() {
		// A null WHERE is passed to count through countBy.
		return countBy(null);
	}
	

	/**
	 * 条件を元にCount(*)を行います。
	 * @param where WHERE句文字列
	 * @return 件数
	 */
	
	public int countBy(String where) {
		POQLTransaction bqlTrn = null;
		int count = 0;
		POQLStatement st = null;
		try {
			bqlTrn = getPowerQLTransaction(); 
			st = bqlTrn.createStatement(this.getBeanClass());
			// The count stays 0 if the statement throws and onException does not rethrow.
			count = st.count(where);
		} catch (Exception e) {
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return count;
	}
	
	/**
	 * Exception時に終了できるようにするためのセット
	 * @param st POQLStatementIF
	 */
	private void setLastSqlSafe(POQLStatementIF st) {
		// st is null when the failure came before the statement existed. The fields then keep the
		// values from the previous call.
		if (st != null) {
			lastSQL = st.getLastSQL();
			lastBindValues = st.getLastBindValues();
		}
	}
	
	/**
	 * 自動更新時間カラムを設定します。
	 * @param auto_timestamp_colname 自動更新時刻カラム名(beanのproperty名ではない)
	 */
	
	public void setAutoTimestampColName(String[] auto_timestamp_colname) {
		// Stores the caller's array reference in the inherited field.
		autoTimestampColName = auto_timestamp_colname;
	}

	
	/**
	 * 引数で指定したカラムを更新します。
	 * 配列で指定します。
	 * PKがcolumnに含まれている場合はUpdate条件のPKに対する更新は反映されませんのでご注意ください。
	 * Exist()による自動判定ではなく、明示的に行います。
	 * 引数{@link java.util.Collection}の場合は引数内の要素を個別に実行します。
	 * 配列の場合も同様です。
	 * @param bean 更新対象となる{@link CBean} or {@link java.util.Collection}。CのStructCBeanも可能です。
	 * @param columns column names
	 * @return 処理件数
	 */
	public int update(Object bean, String[] columns)  {
		if (bean == null) {return 0;}
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += update(objs[i], columns);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += update(it.next(), columns);
			}
			return c;
		}
		
		POQLTransaction bqlTrn = null;
		POQLPreparedStatement st = null;
		int num = 0;
		try {
			bqlTrn = getPowerQLTransaction(); 
			//createColSet
			Set colset = createColSet(columns);
			
			// The same column set shapes the prepared UPDATE and limits which bean values
			// updateExclusive writes.
			st = bqlTrn.createPreparedStatement_forUpdateWithColumns(this.getBeanClass(), colset);
			bqlTrn.setAutoCommit(false);
			
			// The exclusive check still uses the configured field, independent of which columns
			// are listed.
			num = st.updateExclusive(bean, this.getExclusiveCheckField(), colset);
			
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		
		return num;
	}

	/**
	 * 単一インサートです。
	 * カラム指定が可能です。
	 * PKを含めない場合は自動取得されません。
	 * 自動でPKを取りたい場合は、色々な方法があります。
	 * 引数{@link java.util.Collection}の場合は引数内の要素を個別に実行します。
	 * 配列の場合も同様です。
	 * @param bean 登録対象
	 * @param columns 登録カラム
	 * @return 処理件数
	 */
	public int create(Object bean, String[] columns)  {
		if (bean == null) {return 0;}
		if (bean.getClass().isArray()) {
			int c = 0;
			Object[] objs = (Object[]) bean;
			for (int i = 0; i < objs.length; i++) {
				c += create(objs[i], columns);
			}
			return c;
		} else if (bean instanceof Collection) {
			Collection col = (Collection) bean;
			int c = 0;
			Iterator it = col.iterator();
			while (it.hasNext()) {
				c += create(it.next(), columns);
			}
			return c;
		}
		
		
		POQLTransaction bqlTrn = null;
		POQLPreparedStatement st = null;
		int num = 0;
		try {
			bqlTrn = getPowerQLTransaction(); 
			//createColSet
			Set colset = createColSet(columns);
			// The prepared INSERT and the insert call both use colset, so only the listed columns
			// are written.
			st = bqlTrn.createPreparedStatement_forInsert(this.getBeanClass(), colset);
			
			num = st.insert(bean, colset);
			commitSafe();
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		return num;
	}
	
	/**
	 * <b>概要</b>
	 * <p>Setを作成します。</P>
	 * @param columns カラム文字列
	 * @return Set
	 */
	private Set createColSet(String[] columns) {
		// A null array gives an empty set. Null and empty names are skipped, and names are
		// upper-cased so duplicates merge: {"name", "NAME", ""} becomes {"NAME"}.
		if (columns == null) {return new HashSet();}
		Set set = new HashSet(columns.length);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] != null && columns[i].length() > 0) {
				set.add(columns[i].toUpperCase());
			}
		}
		return set;
	}
	
	/**
	 * <b>概要</b>
	 * <P>対象Beanのテーブルをドロップします。</P>
	 * <p>
	 * テーブル名はPOQLで定義された名前になります。</P>
	 * @param bean_class 対象クラス
	 */
	public void dropTable(Class bean_class)  {
		
		POQLTransaction bqlTrn = null;
		POQLStatement st = null;
		// The table name is derived from the class before any transaction is opened.
		String table = POQLUtil.className2TableName(bean_class);
		try {
			bqlTrn = getPowerQLTransaction(); 
			
			//1. drop table execute
			st = bqlTrn.createStatement(bean_class);
			// The DROP runs through a plain JDBC statement on the transaction's connection; st is
			// kept for the bean-map removal after it.
			bqlTrn.getConnection().createStatement().executeUpdate("DROP TABLE " + table);

			// The CPCache entry and the bean map are removed only after the DROP and the commit
			// succeed; if either throws, both stay in place.
			commitSafe();
			
			//2. CPCache remove
			CPCache.remove(table);
			
			//3. removeBeanMap
			st.removeBeamMap(bean_class);
			
		} catch (Exception e) {
			onRollback();
			onException(e);
		} finally {
			setLastSqlSafe(st);
			closeSafe();
		}
		
	}


	

}
