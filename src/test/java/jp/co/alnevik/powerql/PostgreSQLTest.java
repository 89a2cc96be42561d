/*
 * Runs POQLManager against a live PostgreSQL server named by the pg.url, pg.user and pg.password
 * system properties. The tests cover startup, CRUD on a SERIAL key, automatic table creation,
 * numbering through the POQLSEQ sequence table, a two-table join view, and dropping a table.
 * Before each test the tables are dropped and recreated, the PGSEQITEM row in POQLSEQ is deleted,
 * and each table's CPCache entry is removed, so ids and sequence numbers start again at 1.
 * Exceptions the library reports go to the Errors listener, and several tests assert that it
 * received none.
 */
package jp.co.alnevik.powerql;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

import jp.co.alnevik.powerql.dao.POQLDAO;
import jp.co.alnevik.powerql.dao.POQLDynaViewDAO;

/**
 * PostgreSQL サーバーでの起動・CRUD・シーケンステーブル採番・JOINビュー・ドロップ
 */
public class PostgreSQLTest {

	/**
	 * Bean mapped to PGITEM; toString gives id:name:price, the format the CRUD assertions compare.
	 */
	public static class PgItem {
		private int pgItemId, price;
		private String name;
		private Timestamp stamp;

		public int getPgItemId() { return pgItemId; }
		public void setPgItemId(int pgItemId) { this.pgItemId = pgItemId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getPrice() { return price; }
		public void setPrice(int price) { this.price = price; }
		public Timestamp getStamp() { return stamp; }
		public void setStamp(Timestamp stamp) { this.stamp = stamp; }
		public String toString() { return pgItemId + ":" + name + ":" + price; }
	}

	public static class PgSeqItem {
		private int pgSeqItemId;
		private String name;

		public int getPgSeqItemId() { return pgSeqItemId; }
		public void setPgSeqItemId(int pgSeqItemId) { this.pgSeqItemId = pgSeqItemId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	public static class PgMaker {
		private int makerId;
		private String makerName;

		public int getMakerId() { return makerId; }
		public void setMakerId(int makerId) { this.makerId = makerId; }
		public String getMakerName() { return makerName; }
		public void setMakerName(String makerName) { this.makerName = makerName; }
	}

	/**
	 * Join result bean: makerName comes from PGMAKER and the other properties from PGITEM.
	 */
	public static class PgItemView {
		private int pgItemId, price;
		private String name, makerName;

		public int getPgItemId() { return pgItemId; }
		public void setPgItemId(int pgItemId) { this.pgItemId = pgItemId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getPrice() { return price; }
		public void setPrice(int price) { this.price = price; }
		public String getMakerName() { return makerName; }
		public void setMakerName(String makerName) { this.makerName = makerName; }
		public String toString() { return pgItemId + ":" + name + ":" + makerName; }
	}

	/** 自動作成するテーブル。主キーはプロパティ名の順で先頭ではない */
	public static class PgGauge {
		private Integer pgGaugeId;
		private Short level;
		private Timestamp stamp;

		public Integer getPgGaugeId() { return pgGaugeId; }
		public void setPgGaugeId(Integer pgGaugeId) { this.pgGaugeId = pgGaugeId; }
		public Short getLevel() { return level; }
		public void setLevel(Short level) { this.level = level; }
		public Timestamp getStamp() { return stamp; }
		public void setStamp(Timestamp stamp) { this.stamp = stamp; }
	}

	private POQLManager mgr;
	/**
	 * Receives the exceptions the manager passes to its listener; tests check that it is empty
	 * after operations that must succeed.
	 */
	private TestDb.Errors errors = new TestDb.Errors();

	@Before
	public void setUp() throws Exception {
		mgr = TestDb.newPg();
		mgr.setExceptionListener(errors);
		// Recreating PGITEM with SERIAL restarts its ids at 1, and deleting the PGSEQITEM row
		// restarts sequence numbering, so the fixed id assertions hold on every run.
		TestDb.exec(mgr, new String[] { "DROP TABLE IF EXISTS PGITEM", "DROP TABLE IF EXISTS PGSEQITEM", "DROP TABLE IF EXISTS PGMAKER",
				"DROP TABLE IF EXISTS PGGAUGE",
				"CREATE TABLE PGITEM (PGITEMID SERIAL PRIMARY KEY, NAME VARCHAR(20), PRICE INT, STAMP TIMESTAMP)",
				"CREATE TABLE PGSEQITEM (PGSEQITEMID INT PRIMARY KEY, NAME VARCHAR(20))",
				"DELETE FROM POQLSEQ WHERE tableName = 'PGSEQITEM'" });
		// Drops cached entries for these tables, because the DDL above may have changed their
		// columns.
		String[] tables = { "PGITEM", "PGSEQITEM", "PGMAKER", "PGGAUGE" };
		for (int i = 0; i < tables.length; i++) {
			CPCache.remove(tables[i]);
		}
	}

	private static PgItem item(String name, int price) {
		PgItem item = new PgItem();
		item.setName(name);
		item.setPrice(price);
		return item;
	}

	@Test
	public void start() throws Exception {
		// Dropping POQLSEQ first forces the new manager to create it again at startup, and the
		// assertion checks that it did.
		TestDb.exec(mgr, new String[] { "DROP TABLE POQLSEQ" });
		POQLManager started = TestDb.newPg();
		assertEquals(POQLManager.VENDOR_POSTGRESQL, started.getVendorType());
		assertTrue(started.isExistTable("POQLSEQ"));
	}

	@Test
	public void crudOnSerialKey() {
		POQLDAO dao = mgr.createDAO(PgItem.class);
		// Creating from an array returns the number of rows inserted: three beans give 3. The ids
		// 1 to 3 come from the SERIAL column.
		assertEquals(3, dao.create(new PgItem[] { item("pen", 100), item("book", 1500), item("desk", 20000) }));
		// The argument to findByAll is the ORDER BY column, so the list follows the ids.
		assertEquals("[1:pen:100, 2:book:1500, 3:desk:20000]", dao.findByAll("PGITEMID").toString());
		// The condition is a raw SQL fragment. Only rows priced over 100 remain: ids 2 and 3.
		assertEquals("[2:book:1500, 3:desk:20000]", dao.findBy("PRICE > 100", "PGITEMID").toString());

		PgItem book = (PgItem) dao.findByPrimaryKey(2);
		Timestamp stamp = Timestamp.valueOf("2026-12-17 10:20:30");
		book.setStamp(stamp);
		book.setPrice(1400);
		// update writes the bean back by its primary key and reports one changed row; the
		// read-back then checks that the timestamp and the new price survived.
		assertEquals(1, dao.update(book));
		PgItem read = (PgItem) dao.findByPrimaryKey(2);
		assertEquals(stamp, read.getStamp());
		assertEquals(1400, read.getPrice());

		// Removing id 1 leaves two of the three rows.
		assertEquals(1, dao.removeByPrimaryKey(1));
		assertEquals(2, dao.countByAll());
		assertTrue(errors.list.isEmpty());
	}

	@Test
	public void autoCreateKeepsTypesAndKey() {
		// With automatic creation on, createDAO builds PGGAUGE from the bean, since setUp dropped
		// it. The key property is not first in name order, so this also checks that the right
		// column becomes the key.
		mgr.setAutoCreateTable(true);
		POQLDAO dao = mgr.createDAO(PgGauge.class);
		Timestamp stamp = Timestamp.valueOf("2026-12-17 10:20:30");
		for (int i = 1; i <= 2; i++) {
			PgGauge gauge = new PgGauge();
			gauge.setPgGaugeId(Integer.valueOf(i));
			// 1000 fits a SMALLINT; reading it back through a Short property checks the column
			// type was kept.
			gauge.setLevel(Short.valueOf((short) 1000));
			gauge.setStamp(stamp);
			assertEquals(1, dao.create(gauge));
		}
		PgGauge read = (PgGauge) dao.findByPrimaryKey(2);
		assertEquals(1000, read.getLevel().intValue());
		assertEquals(stamp, read.getStamp());
		assertTrue(errors.list.isEmpty());
	}

	@Test
	public void sequenceTableNumbering() throws Exception {
		POQLDAO dao = mgr.createDAO(PgSeqItem.class);
		for (int i = 1; i <= 3; i++) {
			PgSeqItem bean = new PgSeqItem();
			// Each call takes the next number from POQLSEQ and writes it into the bean's key, so
			// the ids run 1, 2, 3 and the stored sequence ends at 3.
			assertEquals(1, dao.createByPowerQLSeq(bean));
			assertEquals(i, bean.getPgSeqItemId());
		}
		assertEquals(3, dao.countBy("PGSEQITEMID <= 3"));
		assertEquals(Integer.valueOf(3), TestDb.query(mgr, "SELECT sequence FROM POQLSEQ WHERE tableName = 'PGSEQITEM'"));

		// テーブルの最大値がシーケンスより大きい場合はその次
		TestDb.exec(mgr, new String[] { "INSERT INTO PGSEQITEM VALUES (10, 'ten')" });
		// Row 10 was inserted without going through POQLSEQ. Numbering continues from the table's
		// maximum, giving 10 + 1 = 11 instead of 4.
		PgSeqItem bean = new PgSeqItem();
		dao.createByPowerQLSeq(bean);
		assertEquals(11, bean.getPgSeqItemId());
	}

	@Test
	public void joinView() throws Exception {
		// The join column and PGMAKER are added here only, so every other test works with the
		// plain PGITEM from setUp.
		TestDb.exec(mgr, new String[] { "ALTER TABLE PGITEM ADD COLUMN MAKERID INT",
				"CREATE TABLE PGMAKER (MAKERID INT PRIMARY KEY, MAKERNAME VARCHAR(20))",
				"INSERT INTO PGMAKER VALUES (1, 'acme'), (2, 'globex')",
				"INSERT INTO PGITEM (NAME, PRICE, MAKERID) VALUES ('pen', 100, 1), ('book', 1500, 2), ('desk', 20000, 1)" });
		// The view DAO joins the listed tables on the given condition and fills PgItemView from
		// the combined columns.
		POQLDynaViewDAO dao = mgr.createViewDAO(PgItemView.class, new Class[] { PgItem.class, PgMaker.class },
				"PGITEM.MAKERID = PGMAKER.MAKERID");
		// Comparing sorted strings keeps the assertion independent of row order, which the join
		// does not fix.
		assertEquals("[1:pen:acme, 2:book:globex, 3:desk:acme]", TestDb.sorted(dao.findByAll()));
		assertEquals("[2:book:globex, 3:desk:acme]", TestDb.sorted(dao.findBy("PRICE > 100")));
		assertEquals(2, dao.countBy("PRICE > 100"));
	}

	@Test
	public void dropTable() throws Exception {
		POQLDAO dao = mgr.createDAO(PgItem.class);
		dao.dropTable(PgItem.class);
		assertFalse(mgr.isExistTable("PGITEM"));
		assertTrue(errors.list.isEmpty());
		// 列が変わっても、新しいDAOは作り直したテーブルで動く
		TestDb.exec(mgr, new String[] { "CREATE TABLE PGITEM (PGITEMID SERIAL PRIMARY KEY, NAME VARCHAR(20))" });
		assertEquals(1, mgr.createDAO(PgItem.class).create(item("pen", 5)));
		Iterator it = mgr.createDAO(PgItem.class).findByAll().iterator();
		// The recreated PGITEM has no PRICE or STAMP column, and a fresh DAO must follow the new
		// columns. The unmapped price therefore reads back as the int default 0.
		assertEquals("1:pen:0", it.next().toString());
	}
}
