/*
 * Binds a bean's values to an INSERT or UPDATE that POQLTransaction prepared, then executes it.
 * insert and updateExclusive walk bpList in order, keep the columns that pass isBindColumn and
 * turn each into a value through getBindValue. updateExclusive then appends primary-key values for
 * the ? in whereSql and can lock and compare the stored row in checkExclusive. executeUpdate binds
 * the list by position and runs the statement. The list order must match the ? order of the
 * prepared SQL, so this column filter and the one used to build that SQL have to agree.
 */
package jp.co.alnevik.powerql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLExclusiveException;
import jp.co.alnevik.powerql.exceptions.POQLResultEmptyException;
import jp.co.alnevik.powerql.exceptions.POQLResultMultiException;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * POQLTransaction が作成した INSERT/UPDATE 文の ? に、Beanの値をバインドして実行します。
 * <p>
 * バインド順と対象列の条件は POQLTransaction#createPreparedStatement_for* と同じです。
 */
public class POQLPreparedStatement extends POQLStatementSupport {

	private PreparedStatement statement;
	/** UPDATE文のWHERE句 (主キー条件の場合は ? を含む) */
	private String whereSql;
	/**
	 * Copied from the transaction at construction, so it is the SQL prepared then; later
	 * executions do not change it.
	 */
	private String lastSQL;
	/**
	 * Replaced on each executeUpdate with the values just bound; empty until the first execution.
	 */
	private Object lastBindValues[];

	public POQLPreparedStatement(Class bean_class, PreparedStatement statement, POQLTransaction super_tr) throws POQLException {
		this(bean_class, statement, null, super_tr);
	}

	public POQLPreparedStatement(Class bean_class, PreparedStatement statement, String where_sql, POQLTransaction super_tr) throws POQLException {
		this.bean = bean_class;
		this.statement = statement;
		this.whereSql = where_sql;
		this.super_tr = super_tr;
		this.lastSQL = super_tr.getLastSQL();
		this.lastBindValues = new Object[0];
		tableName = POQLUtil.className2TableName(bean);
		try {
			this.createSQLMapping();
		} catch (SQLException e) {
			throw new POQLException(e);
		}
		this.setRtrim(super_tr.isRtrim());
	}

	/**
	 * 全項目(自動採番列を除く)を挿入します。
	 */
	public int insert(Object o) throws POQLException, SQLException {
		return insert(o, null);
	}

	/**
	 * 指定カラム項目だけを挿入します。colset が null の場合は全項目。
	 */
	public int insert(Object o, Set colset) throws POQLException, SQLException {
		validateBean(o);
		ArrayList vals = new ArrayList();
		for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
			BeanProperty bp = (BeanProperty) bpit.next();
			// Example: with colset {NAME} only NAME is bound, so the statement must have been
			// prepared for that same column set.
			if (isBindColumn(bp, colset)) {
				vals.add(getBindValue(o, bp));
			}
		}
		return executeUpdate(vals);
	}

	/**
	 * 主キー(または指定されたwhere)で更新します。
	 */
	public int updateExclusive(Object o, String exclusive_field) throws POQLException, SQLException {
		return updateExclusive(o, exclusive_field, null);
	}

	/**
	 * 指定カラム項目だけを更新します。colset が null の場合は全項目。<br>
	 * exclusive_field を指定した場合は FOR UPDATE で DB の行を取得し、<br>
	 * bean と DB のその項目の値が異なれば POQLExclusiveException とする。<br>
	 * 排他チェック項目は現在時刻で更新する。
	 */
	public int updateExclusive(Object o, String exclusive_field, Set colset) throws POQLException, SQLException {
		validateBean(o);
		ArrayList vals = new ArrayList();
		for (Iterator bpit = bpList.iterator(); bpit.hasNext();) {
			BeanProperty bp = (BeanProperty) bpit.next();
			if (!isBindColumn(bp, colset)) {
				continue;
			}
			// The exclusive column gets the current time instead of the bean's value, so each
			// successful update changes it and an older copy fails the next check.
			if (bp.getColumnProp().getName().equalsIgnoreCase(exclusive_field)) {
				vals.add(new Timestamp(System.currentTimeMillis()));
			} else {
				vals.add(getBindValue(o, bp));
			}
		}
		// 主キー条件の ? には主キーの値
		ArrayList where_vals = new ArrayList();
		// Only a WHERE that contains ? takes the primary-key values, appended after the SET values
		// in getPrimaryKeyBeanProperty order.
		if (whereSql != null && whereSql.indexOf('?') >= 0) {
			BeanProperty[] pk_bps = getPrimaryKeyBeanProperty();
			for (int i = 0; i < pk_bps.length; i++) {
				where_vals.add(getBindValue(o, pk_bps[i]));
			}
		}
		// The check runs before the update, so a mismatch throws and nothing is written.
		if (exclusive_field != null && exclusive_field.length() > 0) {
			checkExclusive(o, exclusive_field, where_vals);
		}
		vals.addAll(where_vals);
		return executeUpdate(vals);
	}

	/**
	 * whereSql で DB の行を FOR UPDATE で取得し、排他チェック項目の値を比較します。
	 */
	private void checkExclusive(Object o, String exclusive_field, List where_vals) throws POQLException, SQLException {
		DBDependQLStatement dqs = DBDependQLStatementFactory.create(super_tr.getConnection(), super_tr.mgr);
		// Reuses whereSql with FOR UPDATE, so the row is read and locked with the same bind values
		// the UPDATE will use.
		String sql = dqs.getSelectSQL(getTableName(), bpList, whereSql + " FOR UPDATE", null, null);
		PreparedStatement ps = super_tr.getConnection().prepareStatement(sql);
		try {
			bind(ps, where_vals);
			ArrayList rows = new ArrayList();
			ResultSet result = ps.executeQuery();
			while (result.next()) {
				rows.add(getBeanByResultSet(result));
			}
			result.close();
			// Exactly one row must match; no row or several rows throw instead of skipping the
			// check.
			if (rows.isEmpty()) throw new POQLResultEmptyException("検索結果 0件");
			if (rows.size() > 1) throw new POQLResultMultiException("検索結果 " + rows.size() + "件");
			// Compares exclusive_field between the freshly read row and the caller's bean.
			if (this.equalFieldVal(rows.get(0), o, exclusive_field) == false) {
				throw new POQLExclusiveException(this.getTableName() + "." + exclusive_field + " is not match in bean.");
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * INSERT/UPDATEの対象列かどうか (POQLTransaction と同じ条件)
	 */
	private boolean isBindColumn(BeanProperty bp, Set colset) {
		// colset entries must be upper-case, because only the upper-cased column name is looked
		// up. Columns marked not-for-insert are skipped in UPDATE too.
		if (colset != null && !colset.contains(bp.getColumnProp().getName().toUpperCase())) {
			return false;
		}
		return !bp.getColumnProp().isNotUseInsertSql();
	}

	/**
	 * バインドする値。自動タイムスタンプ列は現在時刻、enumは名前とします。
	 */
	private Object getBindValue(Object o, BeanProperty bp) throws POQLException {
		String[] auto_cols = super_tr.getAutoTimestampColName();
		// Auto-timestamp columns get the current time whatever the bean holds.
		for (int i = 0; auto_cols != null && i < auto_cols.length; i++) {
			if (bp.getColumnProp().getName().equalsIgnoreCase(auto_cols[i])) {
				return new Timestamp(System.currentTimeMillis());
			}
		}
		Object val = getValueByType(o, bp);
		if (val instanceof Enum) {
			return ((Enum) val).name();
		}
		// This is an exact class check: only plain java.util.Date becomes a Timestamp, and
		// subclasses such as java.sql.Date pass through unchanged.
		if (val != null && val.getClass() == Date.class) {
			return new Timestamp(((Date) val).getTime());
		}
		return val;
	}

	private static void bind(PreparedStatement ps, List vals) throws SQLException {
		for (int i = 0; i < vals.size(); i++) {
			if (vals.get(i) == null) {
				// JDBC parameters are 1-based, hence i + 1; null values go through setNull with
				// Types.NULL.
				ps.setNull(i + 1, Types.NULL);
			} else {
				ps.setObject(i + 1, vals.get(i));
			}
		}
	}

	private int executeUpdate(List vals) throws SQLException {
		bind(statement, vals);
		// Recorded before executing, so getLastBindValues shows the attempted values even if
		// executeUpdate throws.
		lastBindValues = vals.toArray();
		return statement.executeUpdate();
	}

	public void close() throws POQLException {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	public String getLastSQL() {
		return lastSQL;
	}

	public Object[] getLastBindValues() {
		return lastBindValues;
	}
}
