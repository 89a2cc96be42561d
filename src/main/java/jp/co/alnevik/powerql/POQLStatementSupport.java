/*
 * Maps JavaBean classes to database tables and turns Java values into SQL literal text, as a
 * shared base for statement classes. getBeanPropertyList joins the table's column metadata from
 * CPCache with the bean's introspected properties. When the manager allows automatic creation, it
 * first creates a missing table. It caches the joined list per class name in the static beanMap.
 * Subclasses must set bean and super_tr before createSQLMapping fills bpList, which the primary
 * key lookup, the ResultSet-to-bean copy and field comparison then walk.
 */
package jp.co.alnevik.powerql;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLNotExistResultException;
import jp.co.alnevik.powerql.exceptions.POQLTableNotFoundException;
import jp.co.alnevik.powerql.util.StringUtl;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

import org.apache.oro.text.perl.Perl5Util;

/**
 * 基底クラス。
 * <p>
 */
public abstract class POQLStatementSupport implements POQLStatementIF {
	/**
	 * Static and shared by all instances; used here only for the backslash-doubling substitution
	 * in formatVal.
	 */
	private static Perl5Util perl = new Perl5Util();
	/**
	 * Perl substitution that doubles every backslash. It runs before single quotes are doubled, so
	 * a value a'b\c becomes 'a''b\\c'.
	 */
	private static final String EN_FORMT = "s!\\\\!\\\\\\\\!g";
	/**
	 * When true, getValueByType(ResultSet, ...) passes non-null String column values through
	 * StringUtl.rtrim3.
	 */
	private boolean rtrim=false;

	/** テーブル名 */
	protected String tableName;
	/** マッピング対象Beanクラス */
	protected Class bean;
	/** Beanのプロパティリスト(テーブルの列に対応する) */
	protected ArrayList bpList;

	/**
	 * Transaction whose connection and manager are used for metadata lookup, table auto-creation
	 * and the vendor check on dates.
	 */
	protected POQLTransaction super_tr;

	/**
	 * オブジェクトの値をSQL内での値として変換します。
	 */
	public static String formatVal(Object o) {
		// Null becomes the unquoted SQL NULL keyword.
		if (o == null) {
			return "NULL";
		}
		// Strings and byte arrays get backslashes doubled, then single quotes doubled, then are
		// wrapped in quotes. Byte arrays are first decoded with the platform default charset.
		if (o instanceof String) {
			return "'" + perl.substitute(EN_FORMT,o.toString()).replace("'", "''") + "'";
		} else if(Date.class.isInstance(o)){
			// Date and Calendar both go through POQLUtil.formatDate inside quotes, with no column
			// type involved.
			return "'"+POQLUtil.formatDate((Date)o)+"'";
		} else if(Calendar.class.isInstance(o)){
			return "'"+POQLUtil.formatDate(((Calendar)o).getTime())+"'";
		} else if(o instanceof byte[]){
			return "'" + perl.substitute(EN_FORMT,new String((byte[])o)).replace("'", "''") + "'";
		} 

		// Numbers, Booleans and every other type fall through to toString without quotes.
		return o.toString();
	}

	/**
	 * オブジェクトの値をSQL内での値として変換します。
	 * Timestamp型項目へのNULL値はNOW()値に変換してます
	 */
	public static String formatVal(Object o,String column_type,DBDependQLStatement dep) {
		// Same conversion as the one-argument form, except that null and dates depend on
		// column_type and the vendor statement dep; column_type must be non-null when o is null.
		if (o == null) {
			// TIMESTAMP列へのNULLは現在時刻とする
			if(column_type.equalsIgnoreCase("TIMESTAMP")){
				// The vendor supplies its current-time expression, so a null written to a
				// TIMESTAMP column receives the database time instead of NULL.
				return dep.getSQL_NOW("TIMESTAMP");
			}
			return "NULL";
		}
		if (o instanceof String) {
			return "'" + perl.substitute(EN_FORMT,o.toString()).replace("'", "''") + "'";
		} else if(Date.class.isInstance(o)){
			// The vendor statement chooses the date literal form from column_type; Calendar values
			// are reduced to a Date first.
			return dep.formatDateVal((Date)o,column_type);
		} else if(Calendar.class.isInstance(o)){
			Date date = ((Calendar)o).getTime();
			return dep.formatDateVal(date,column_type);
		} else if(o instanceof byte[]){
			return "'" + perl.substitute(EN_FORMT,new String((byte[])o)).replace("'", "''") + "'";
		} 

		return o.toString();
	}

	/** BeanクラスをキーとしてBeanProperty List情報をキャッシュなどで持つ */
	protected static Map beanMap = Collections.synchronizedMap(new HashMap());

	/**
	 * bpListにテーブル・クラス相互のマッピング情報を作成します。
	 * @throws POQLTableNotFoundException 
	 */
	protected void createSQLMapping() throws POQLException,SQLException,POQLTableNotFoundException {
		// Goes through the per-class cache, so only the first statement for a bean class pays the
		// metadata and introspection cost.
		bpList = getBeanPropertyList(bean,super_tr);
	}

	/**
	* 指定Beanに対しての情報をキャッシュから削除します
	**/
	public void removeBeamMap(Class bean_class){
		// Keys are class names, matching the keys getBeanPropertyList writes; removing one forces
		// the next lookup to rebuild the list from CPCache.
		beanMap.remove(bean_class.getName());
	}

	/**
	 * bpListにテーブル・クラス相互のマッピング情報を作成します。
	 */
	final static ArrayList getBeanPropertyList(Class bean,POQLTransaction super_tr) throws SQLException,POQLException {

		// A cache hit returns the same list object to every caller, so a change made to it is seen
		// by every statement of that bean class.
		if(beanMap.containsKey(bean.getName())){
			return (ArrayList)beanMap.get(bean.getName());
		}
		try {
			//Beanクラスに対応するテーブル名
			String table = POQLUtil.className2TableName(bean);
			Connection con = super_tr.getConnection();

			//過去に作られたキャッシュから構造を取得
			ArrayList cp_list = CPCache.getColumnPropertyList(con, super_tr.mgr, table);
			DBDependQLStatement dbst = DBDependQLStatementFactory.create(con,super_tr.mgr);

			//テーブルがなく、自動作成モードだったら
			if(cp_list.size()==0 && super_tr.mgr.isAutoCreateTable()){
				DBDependQLStatement dqs = DBDependQLStatementFactory.create(con,super_tr.mgr);
				Log.println("CREATE TABLE(auto):"+table);
				ColumnProperty[] cps = createColumnPropertyByBean(bean);
				dqs.createTable(table,cps);
				CPCache.remove(table);//キャッシュ削除
				cp_list = CPCache.getColumnPropertyList(con, super_tr.mgr, table);
			}

			// Still empty after the optional create step means no usable table exists for this
			// bean.
			if(cp_list.size()==0){
				throw new POQLTableNotFoundException("cannot get table("+table+" for bean:"+bean.getName());
			}

			ArrayList bp_list = new ArrayList(cp_list.size());

			BeanInfo info = Introspector.getBeanInfo(bean);
			PropertyDescriptor[] properties = info.getPropertyDescriptors();
			//BeanのField名(大文字)をキーとした名称マップの作成
			HashMap prop_map = new HashMap(properties.length);
			// Upper-casing property names lets columns match regardless of case; e.g. column
			// UserName matches property userName, but USER_NAME does not.
			for (int i = 0; i < properties.length; i++) {
				prop_map.put(properties[i].getName().toUpperCase(), properties[i]);
			}
			// Walks columns, not properties, so bp_list follows the table's column order and
			// leaves out columns with no matching property and properties with no column.
			for(Iterator cit = cp_list.iterator();cit.hasNext();){
				ColumnProperty cp = (ColumnProperty)cit.next();
				if(!prop_map.containsKey(cp.getName().toUpperCase())){
					continue;
				}
				PropertyDescriptor p = (PropertyDescriptor)prop_map.get(cp.getName().toUpperCase());

				Class type = p.getPropertyType();
				String name = p.getName();
				Method m_get = p.getReadMethod();
				Method m_set = p.getWriteMethod();
				BeanProperty bp = new BeanProperty(type, name, m_get, m_set);
				bp.setColumnProp(cp);
				// The escaped name is computed once here so the SQL builders can reuse it through
				// getColumnPropEscapedName.
				bp.setColumnPropEscapedName(dbst.escape(cp.getName()));
				bp_list.add(bp);
			}
			// Stored only after a full build, so an exception leaves no partial entry in the
			// cache.
			beanMap.put(bean.getName(), bp_list);
			prop_map = null;
			return bp_list;
		} catch (IntrospectionException e) {
			throw new POQLException(e);
		}
	}
	

	/**
	 * Beanから情報を収集し、ColumnProperty配列を生成する。
	 * @param bean_class
	 */
	private static ColumnProperty[] createColumnPropertyByBean(Class bean_class)throws IntrospectionException{
		// Builds column definitions for automatic table creation from every property that has a
		// getter, except class. Properties without a setter are included too.
		List list = new ArrayList();

		BeanInfo info = Introspector.getBeanInfo(bean_class);
		PropertyDescriptor[] properties = info.getPropertyDescriptors();
		String table_name = POQLUtil.className2TableName(bean_class);

		for (int i = 0; i < properties.length; i++) {
			Class type = properties[i].getPropertyType();
			String name = properties[i].getName();
			Method m_get = properties[i].getReadMethod();
			//書き込み用メソッドがなくとも追加する。（読み取り専用）
			if(m_get!=null && !"class".equals(name)){
				ColumnProperty cp = new ColumnProperty();
				cp.setName(name);
				cp.setType(type);
				cp.setDefaultValue("");
				cp.setSize(getDefaultSize(type));
				// The key is the property whose upper-cased name equals the table name plus ID.
				// E.g. table USER and property userId both give USERID, so that column becomes
				// non-null and auto-valued while all others are nullable.
				boolean ispk = name.toUpperCase().equals(table_name.toUpperCase()+"ID");
				if(ispk){
					cp.setNullable(false);
					cp.setForceAutoValue(true);
				}else{
					cp.setNullable(true);
					cp.setForceAutoValue(false);
				}
				cp.setPrimaryKey(ispk);
				list.add(cp);
			}

		}
		return (ColumnProperty[])list.toArray(new ColumnProperty[]{});
	}

	/**
	 * Only String gets a size (255); every other type gets 0, meaning no length in the generated
	 * column type.
	 */
	private static int getDefaultSize(Class type){
		if(type==String.class){
			return 255;
		}else if(type==Integer.class){
			return 0; //数値型には長さを付けない (INT(4) などは CREATE TABLE の構文エラー)
		}else if(type==Double.class){
			return 0;
		}
		return 0;
	}

	/**
	 * プライマリーキーとなる項目のBeanProperty配列
	 */
	public BeanProperty[] getPrimaryKeyBeanProperty(){
		// Collects each mapped property whose column is flagged primary key, in bpList order; it
		// returns an empty array when there is none, and requires createSQLMapping to have run.
		ArrayList list = new ArrayList(1);
		
		for(Iterator it = bpList.iterator();it.hasNext();){
			BeanProperty bp = (BeanProperty)it.next();
			if(bp.getColumnProp().isPrimaryKey()){
				list.add(bp);
			}
		}
		return (BeanProperty[])list.toArray(new BeanProperty[]{});
	}

	/**
	 * テーブル名
	 */
	protected String getTableName() {
		return tableName;
	}

	/**
	 * Parameter signature of the ResultSet getters looked up by name, each taking a column label
	 * String.
	 */
	protected static final Class[] RS_METHOD_PARAM = { String.class };

	protected Object getValueByType(ResultSet result, BeanProperty bp)
		throws POQLException, POQLNotExistResultException {

		// TypeMappings maps the property type's class name to a ResultSet getter name. Enums fall
		// back to the String getter, and types with no entry are logged and yield null.
		String get_method =
			(String) TypeMappings.java2ResultsetGetter.get(bp.getType().getName());
		if (get_method == null) {
			if (bp.getType().isEnum()) {
				get_method = (String) TypeMappings.java2ResultsetGetter.get("java.lang.String");
			}
			
			if (get_method == null) {
				Log.println("getValueByType not support type:" + bp.getType().getName());
				return null;
			}
		}
		try {
			Method method = null;
			// DATE型はOracleの場合のみTimestampとして取得する
			if(bp.getType() == Date.class){
				String type_as_db = bp.getColumnProp().getTypeAsDB().toUpperCase();
				if(type_as_db.startsWith("TIMESTAMP") || 
					type_as_db.startsWith("DATETIME") || 
					(type_as_db.startsWith("DATE") && super_tr.mgr.getVendorType() == POQLManager.VENDOR_ORACLE)){
					get_method = "getTimestamp";
				} else if(type_as_db.startsWith("TIME")){
					get_method = "getTime";
				} else if(type_as_db.equals("DATE")){
					get_method = "getDate";
				}
			}
			method = ResultSet.class.getDeclaredMethod(get_method, RS_METHOD_PARAM);
			// Reads the column whose label is the bean property name.
			Object val = method.invoke(result, new String[] {bp.getName()});

			if(rtrim && bp.getType()==String.class && val!=null){
				val = StringUtl.rtrim3(val.toString());
			}

			return val;
		} catch (InvocationTargetException e) {
			throw new POQLNotExistResultException(e);
		} catch (Exception e) {
			throw new POQLException(e);
		}
	}

	/**
	 * ResultSetから指定Beanを生成します
	 */
	protected Object getBeanByResultSet(ResultSet result) throws POQLException {
		try {
			// The bean class needs an accessible no-argument constructor, or the whole read fails
			// as POQLException.
			Object o = Class.forName(bean.getName()).newInstance();
			for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
				BeanProperty bp = (BeanProperty) bpit.next();
				// Each property is copied independently. Any failure, including a missing setter
				// or an unmatched enum name, is swallowed and leaves that property at its
				// constructor value.
				try {
					Object val = getValueByType(result, bp);
					//BLOB列のbyte[]値はPoqlBlobに変換する
					if(val != null && val instanceof byte[] && "BLOB".equals(bp.getColumnProp().getTypeAsDB())){
						val = new PoqlBlob((byte[])val);
					}
					// enumに対応
					else if(bp.getType().isEnum())
					{
						// Enum columns are read as strings and converted by constant name; a null
						// value throws here and is swallowed, leaving the property unset.
						val = Enum.valueOf(bp.getType(), (String)val);
					}
					bp.getM_set().invoke(o, new Object[] { val });
				} catch (Exception e) {
					//無視
				}
			}
			return o;
		} catch (Exception e) {
			throw new POQLException(e);
		}
	}

	/**
	 * o1,o2両オブジェクトがあるフィールドfieldの値に関して同じかどうか。
	 */
	protected boolean equalFieldVal(Object o1,Object o2,String field) throws POQLException {
		// Uses the first mapped column whose name matches field ignoring case and compares the
		// getter values of both beans. Two nulls count as equal, one null as unequal, and
		// otherwise equals decides; an unknown field yields false.
		for (Iterator it = bpList.iterator(); it.hasNext();) {
			BeanProperty bp = (BeanProperty) it.next();
			if(bp.columnProp.getName().equalsIgnoreCase(field)){
				Object v1 = getValueByType(o1,bp);
				Object v2 = getValueByType(o2,bp);
				if(v1 == null || v2 == null) {
					if(v1 == null && v2 == null) {
						return true;
					} else {
						return false;
					}
				} else {
					return v1.equals(v2);
				}
			}
		}
		return false;
	}
	
	/**
	 * 指定オブジェクトのBeanProperty項目に対応した値を取得し返します。
	 * @param o
	 * @param bp
	 * @throws POQLException
	 */
	protected Object getValueByType(Object o, BeanProperty bp)
		throws POQLException {

		// A property without a getter cannot be read, so this throws rather than returning null.
		Method method = bp.getM_get();
		if (method == null) {
			throw new POQLException("not implement type:" + bp.getName());
		}

		try{
			return method.invoke(o,
										null);
		}catch(Exception e){
			throw new POQLException(e.getMessage(),e);
		}
	}

	/**
	 * BeanがNullでなく、対象クラスのインスタンスかどうか検証します。
	 */
	protected void validateBean(Object o) throws POQLException {
		// Rejects null and objects that are not instances of the mapped class; subclass instances
		// pass.
		if (o == null) {
			throw new POQLException("object is null.");
		}

		if (!bean.isInstance(o)) {
			throw new POQLException("object is not instanceof " + bean);
		}
	}
	
	public boolean isRtrim() {
		return rtrim;
	}
	public void setRtrim(boolean rtrim) {
		this.rtrim = rtrim;
	}
}
