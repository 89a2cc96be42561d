/*
 * Checks that a POQLManager starts both from JDBC driver settings and from a DataSource, reports
 * HSQLDB as the vendor, and leaves the named sequence table in place. Each test takes a fresh
 * in-memory database URL, so no test sees another's tables.
 */
package jp.co.alnevik.powerql;

import static org.junit.Assert.*;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * マネージャの起動 (ドライバ設定・DataSource)
 */
public class ManagerTest {

	@Test
	public void startWithDriverSettings() throws Exception {
		String url = TestDb.newHsqlUrl();
		POQLManager mgr = new POQLManager(TestDb.HSQL_DRIVER, url, "SA", "", "POQLSEQ");
		assertEquals(POQLManager.VENDOR_HSQL, mgr.getVendorType());
		assertTrue(mgr.isExistTable("POQLSEQ"));
		// 2つ目のマネージャはシーケンステーブルを作り直さない
		POQLManager second = new POQLManager(TestDb.HSQL_DRIVER, url, "SA", "", "POQLSEQ");
		assertTrue(second.isExistTable("POQLSEQ"));
		try {
			// A driver class name that cannot be loaded must come back as a POQLException whose
			// cause is the ClassNotFoundException.
			new POQLManager("no.such.Driver", url, "SA", "", "POQLSEQ");
			fail();
		} catch (POQLException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void startWithDataSource() throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setURL(TestDb.newHsqlUrl());
		ds.setUser("SA");
		ds.setPassword("");
		POQLManager mgr = new POQLDataSourceManagerImpl(ds, "POQLSEQ");
		assertEquals(POQLManager.VENDOR_HSQL, mgr.getVendorType());
		assertTrue(mgr.isExistTable("POQLSEQ"));
	}
}
