/*
 * Picks the DB-specific statement class from the manager's vendor type, gives it the connection
 * and manager, and attaches a new Statement from that connection.
 */
package jp.co.alnevik.powerql.vendor;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * マネージャのベンダー種別に対応したDB依存クラスを生成するファクトリ
 */
public class DBDependQLStatementFactory {

	public static DBDependQLStatement create(Connection con, POQLManager mgr) throws POQLException {
		int vendor = mgr.getVendorType();
		DBDependQLStatement dqs;
		if (vendor == POQLManager.VENDOR_ORACLE) {
			dqs = new DBDependQLStatementOracle();
		} else if (vendor == POQLManager.VENDOR_DB2) {
			dqs = new DBDependQLStatementDB2();
		} else if (vendor == POQLManager.VENDOR_POSTGRESQL) {
			dqs = new DBDependQLStatementPGSQL();
		} else if (vendor == POQLManager.VENDOR_HSQL) {
			dqs = new DBDependQLStatementHSQL();
		} else {
			// Unsupported vendors fail before any statement is created.
			throw new POQLException("not support vendor type:" + vendor);
		}
		dqs.setConnection(con);
		dqs.setManager(mgr);
		try {
			// Each call creates a new Statement, and a SQLException is wrapped as POQLException.
			dqs.setStatement(con.createStatement());
		} catch (SQLException e) {
			throw new POQLException(e);
		}
		return dqs;
	}
}
