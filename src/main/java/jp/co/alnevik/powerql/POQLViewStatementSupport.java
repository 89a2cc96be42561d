/*
 * Maps result-set rows onto new beans by property name. createBeanFieldListMap indexes the
 * writable properties by upper-case name. getBeanByResultSet looks each column label up there,
 * reads the value with the getter named in TypeMappings, converts it and calls the setter.
 */
package jp.co.alnevik.powerql;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.util.StringUtl;

/**
 * ビュー用Statementの基底クラス。
 * <p>
 * 検索結果の列名と同じ名前(大文字小文字を区別しない)のプロパティに値を設定します。
 */
public abstract class POQLViewStatementSupport implements POQLStatementIF {

	/** マッピング対象Beanクラス */
	protected Class bean;

	/** Beanのプロパティ(大文字の名前をキー) */
	private HashMap beanFieldMap;

	private boolean rtrim = false;

	/**
	 * Beanのプロパティを大文字の名前をキーとしたマップにします。
	 */
	protected void createBeanFieldListMap() throws POQLException {
		try {
			BeanInfo info = Introspector.getBeanInfo(bean);
			PropertyDescriptor[] properties = info.getPropertyDescriptors();
			beanFieldMap = new HashMap(properties.length);
			for (int i = 0; i < properties.length; i++) {
				// Properties without a setter, such as the class property from getClass, are left
				// out, so columns with those names are ignored.
				if (properties[i].getWriteMethod() != null) {
					beanFieldMap.put(properties[i].getName().toUpperCase(), properties[i]);
				}
			}
		} catch (Exception e) {
			throw new POQLException(e);
		}
	}

	/**
	 * ResultSetの現在行から新しいBeanを生成します。
	 */
	protected Object getBeanByResultSet(ResultSet result) throws POQLException {
		try {
			Object o = bean.newInstance();
			ResultSetMetaData meta = result.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Only case is ignored: label ItemId becomes ITEMID and matches property itemId,
				// but item_id becomes ITEM_ID and matches nothing.
				PropertyDescriptor p = (PropertyDescriptor) beanFieldMap.get(meta.getColumnLabel(i).toUpperCase());
				if (p == null) {
					continue;
				}
				Class type = p.getPropertyType();
				// enumは文字列で取得する
				String get_method = (String) TypeMappings.java2ResultsetGetter.get(
						type.isEnum() ? "java.lang.String" : type.getName());
				if (get_method == null) {
					Log.println("getBeanByResultSet not support type:" + type.getName());
					continue;
				}
				Method method = ResultSet.class.getMethod(get_method, new Class[] { int.class });
				// After a SQL NULL, wasNull makes the loop skip the setter, so the property keeps
				// its default value, for example 0 for an int.
				Object val = method.invoke(result, new Object[] { Integer.valueOf(i) });
				// NULLの列は設定しない
				if (result.wasNull()) {
					continue;
				}
				if (rtrim && type == String.class) {
					val = StringUtl.rtrim3(val.toString());
				} else if (type.isEnum()) {
					// A stored name with no matching constant throws, and the catch below turns
					// that into a POQLException.
					val = Enum.valueOf(type, (String) val);
				} else if (Blob.class.isAssignableFrom(type)) {
					val = new PoqlBlob((byte[]) val);
				}
				p.getWriteMethod().invoke(o, new Object[] { val });
			}
			return o;
		} catch (Exception e) {
			// Any reflection, JDBC or conversion failure is wrapped and aborts the whole row.
			throw new POQLException(e);
		}
	}

	public void setRtrim(boolean rtrim) {
		this.rtrim = rtrim;
	}
}
