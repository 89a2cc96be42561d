/*
 * Runs view queries by adding an optional condition to getDviewSql() and passing the SQL to
 * CoreDAO's selectView or selectViewOne.
 */
package jp.co.alnevik.powerql.dao;

import java.util.Collection;

import jp.co.alnevik.powerql.POQLManager;

/**
 * {@link POQLDynaViewDAO} の標準実装。
 * 
 * POQLDynaViewBaseDAO が組み立てたSQL(getDviewSql())で検索します。
 * 条件は countBy と同じく、JOIN条件があれば AND、なければ WHERE でつなぎます。
 */
public class POQLStandardDynaViewDAO extends POQLDynaViewBaseDAO {

	/**
	 * 複数テーブルをJOINする場合のコンストラクタ
	 */
	public POQLStandardDynaViewDAO(POQLManager manager, Class bean_class, Class[] table_beans, String join_sql) {
		super(manager, bean_class, table_beans, join_sql);
	}

	/**
	 * SQL文を指定する場合のコンストラクタ
	 */
	public POQLStandardDynaViewDAO(POQLManager manager, Class bean_class, String sql) {
		super(manager, bean_class, sql);
	}

	/**
	 * Beanクラス名のテーブルを参照する場合のコンストラクタ
	 */
	protected POQLStandardDynaViewDAO(POQLManager manager, Class bean_class) {
		super(manager, bean_class);
	}

	public Collection findByAll() {
		// null means no condition, so the base SQL runs unchanged.
		return findBy(null);
	}

	public Collection findBy(String where) {
		return selectView(getBeanClass(), createSql(where));
	}

	public Object find1By(String where) {
		return selectViewOne(getBeanClass(), createSql(where));
	}

	/**
	 * getDviewSql() に条件をつなげたSQL
	 */
	private String createSql(String where) {
		StringBuffer sql = new StringBuffer(getDviewSql());
		// A blank or whitespace-only condition is ignored. Example: with a non-blank getJoinSql(),
		// where A.X=1 gives getDviewSql() + " AND A.X=1"; without one it gives getDviewSql() + "
		// WHERE A.X=1".
		if (where != null && where.trim().length() > 0) {
			if (getJoinSql() != null && getJoinSql().trim().length() > 0) {
				sql.append(" AND " + where);
			} else {
				sql.append(" WHERE " + where);
			}
		}
		return sql.toString();
	}
}
