/*
 * Runs a caller-supplied SELECT through a prepared statement and maps each row to a bean by the
 * column-name matching of POQLViewStatementSupport. Nothing is ever bound, so the SQL must be
 * complete as given.
 */
package jp.co.alnevik.powerql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLResultEmptyException;
import jp.co.alnevik.powerql.exceptions.POQLResultMultiException;

/**
 * ビュー(任意のSELECT文)用のPreparedStatement
 */
public class POQLViewPreparedStatement extends POQLViewStatementSupport {

	private PreparedStatement statement;

	private String sql;

	public POQLViewPreparedStatement(Class bean_class, PreparedStatement statement, String sql) throws POQLException {
		this.bean = bean_class;
		this.statement = statement;
		this.sql = sql;
		// Builds the upper-case property map once; every row reuses it.
		this.createBeanFieldListMap();
	}

	/**
	 * SQLを実行し、各行をBeanにして返します。
	 */
	public Collection select() throws POQLException, SQLException {
		ArrayList result_list = new ArrayList();
		// Each call executes the statement again; an empty result gives an empty list.
		ResultSet result = statement.executeQuery();
		while (result.next()) {
			result_list.add(getBeanByResultSet(result));
		}
		result.close();
		return result_list;
	}

	/**
	 * SQLを実行し、1行をBeanにして返します。0 件、または複数件の場合は例外。
	 */
	public Object selectOne() throws SQLException, POQLException, POQLResultEmptyException, POQLResultMultiException {
		// All rows are read and mapped before counting, so a large result is fully built even when
		// it ends in POQLResultMultiException.
		Collection col = this.select();
		if (col.isEmpty()) throw new POQLResultEmptyException("検索結果 0件");
		if (col.size() > 1) throw new POQLResultMultiException("検索結果 " + col.size() + "件");
		return col.iterator().next();
	}

	public void close() throws POQLException {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new POQLException(e);
		}
	}

	public String getLastSQL() {
		return sql;
	}

	public Object[] getLastBindValues() {
		// Always empty because this class binds no values.
		return new Object[0];
	}
}
