/*
 * Shared helpers for the tests. They build managers for a fresh in-memory HSQLDB or for a
 * PostgreSQL server chosen by system properties. They also run raw SQL through a manager's
 * transaction connection and turn collections into sorted strings. The static counter gives each
 * newHsqlUrl call a different database name, so managers made this way never share tables.
 */
package jp.co.alnevik.powerql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import jp.co.alnevik.powerql.exceptions.POQLExceptionListener;

/**
 * テスト用の接続設定と補助メソッド
 */
public class TestDb {

	public static final String HSQL_DRIVER = "org.hsqldb.jdbc.JDBCDriver";

	private static int seq = 0;

	/** テストごとに新しいインメモリDBのURL */
	public static String newHsqlUrl() {
		return "jdbc:hsqldb:mem:powerql" + (seq++);
	}

	public static POQLManager newHsql() throws Exception {
		return new POQLManager(HSQL_DRIVER, newHsqlUrl(), "SA", "", "POQLSEQ");
	}

	public static String pgUrl() {
		// The system properties override the defaults, so another server can be used without
		// editing the code.
		return System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/test");
	}

	public static POQLManager newPg() throws Exception {
		return new POQLManager("org.postgresql.Driver", pgUrl(),
				System.getProperty("pg.user", "postgres"), System.getProperty("pg.password", ""), "POQLSEQ");
	}

	/** SQLを順に実行する */
	public static void exec(POQLManager mgr, String[] sqls) throws Exception {
		POQLTransaction tr = mgr.getPowerQLTransaction();
		try {
			Statement st = tr.getConnection().createStatement();
			for (int i = 0; i < sqls.length; i++) {
				st.executeUpdate(sqls[i]);
			}
		} finally {
			// Closing in finally releases the transaction even when one statement fails; any
			// statements after the failing one are not run.
			tr.close();
		}
	}

	/** 最初の行の最初の列 */
	public static Object query(POQLManager mgr, String sql) throws Exception {
		POQLTransaction tr = mgr.getPowerQLTransaction();
		try {
			ResultSet rs = tr.getConnection().createStatement().executeQuery(sql);
			// Returns null when the query yields no rows.
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			tr.close();
		}
	}

	/** 順序によらない比較のため、toString() を並べ替えて返す */
	public static String sorted(Collection col) {
		// A TreeSet orders the strings and also collapses equal ones, so rows with the same
		// toString appear once.
		TreeSet set = new TreeSet();
		for (Iterator it = col.iterator(); it.hasNext();) {
			set.add(it.next().toString());
		}
		return set.toString();
	}

	/** 受け取った例外を溜めるリスナー */
	public static class Errors implements POQLExceptionListener {
		public List list = new ArrayList();

		public void onException(Throwable e) {
			list.add(e);
		}

		public Throwable last() {
			return list.isEmpty() ? null : (Throwable) list.get(list.size() - 1);
		}
	}
}
