/*
 * Exercises the view DAOs against an in-memory HSQLDB. It covers a join of Item and Maker on a
 * given condition, a view defined by a whole SQL statement, a view over one table, an auto-join
 * given only the bean classes, and raw SQL mapped onto beans. setUp creates and fills four tables
 * for each test and clears their CPCache entries, so every DAO reads the current columns. The last
 * test checks that failures reach the exception listener while the call returns null or an empty
 * result.
 */
package jp.co.alnevik.powerql.dao;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import jp.co.alnevik.powerql.CPCache;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.TestDb;
import jp.co.alnevik.powerql.exceptions.POQLResultMultiException;

/**
 * ビューDAO: JOIN・SQL・テーブル・自動JOIN・生SQL (HSQLDB)
 */
public class ViewDAOTest {

	/**
	 * Bean for ITEM; toString gives id:name:price:makerId, the format the table and raw SQL
	 * assertions compare.
	 */
	public static class Item {
		private int itemId, price, makerId;
		private String name;

		public int getItemId() { return itemId; }
		public void setItemId(int itemId) { this.itemId = itemId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getPrice() { return price; }
		public void setPrice(int price) { this.price = price; }
		public int getMakerId() { return makerId; }
		public void setMakerId(int makerId) { this.makerId = makerId; }
		public String toString() { return itemId + ":" + name + ":" + price + ":" + makerId; }
	}

	public static class Maker {
		private int makerId;
		private String makerName;

		public int getMakerId() { return makerId; }
		public void setMakerId(int makerId) { this.makerId = makerId; }
		public String getMakerName() { return makerName; }
		public void setMakerName(String makerName) { this.makerName = makerName; }
	}

	/**
	 * Holds columns from both tables: makerName from MAKER, the rest from ITEM.
	 */
	public static class ItemView {
		private int itemId, price;
		private String name, makerName;

		public int getItemId() { return itemId; }
		public void setItemId(int itemId) { this.itemId = itemId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getPrice() { return price; }
		public void setPrice(int price) { this.price = price; }
		public String getMakerName() { return makerName; }
		public void setMakerName(String makerName) { this.makerName = makerName; }
		public String toString() { return itemId + ":" + name + ":" + price + ":" + makerName; }
	}

	/**
	 * Its customer column is ORDERCUSTOMERID rather than CUSTOMERID, yet the auto-join test
	 * expects each order paired with the right customer.
	 */
	public static class Orders {
		private int ordersId, orderCustomerId, amount;

		public int getOrdersId() { return ordersId; }
		public void setOrdersId(int ordersId) { this.ordersId = ordersId; }
		public int getOrderCustomerId() { return orderCustomerId; }
		public void setOrderCustomerId(int orderCustomerId) { this.orderCustomerId = orderCustomerId; }
		public int getAmount() { return amount; }
		public void setAmount(int amount) { this.amount = amount; }
	}

	public static class Customer {
		private int customerId;
		private String customerName;

		public int getCustomerId() { return customerId; }
		public void setCustomerId(int customerId) { this.customerId = customerId; }
		public String getCustomerName() { return customerName; }
		public void setCustomerName(String customerName) { this.customerName = customerName; }
	}

	public static class OrderView {
		private int ordersId, amount;
		private String customerName;

		public int getOrdersId() { return ordersId; }
		public void setOrdersId(int ordersId) { this.ordersId = ordersId; }
		public int getAmount() { return amount; }
		public void setAmount(int amount) { this.amount = amount; }
		public String getCustomerName() { return customerName; }
		public void setCustomerName(String customerName) { this.customerName = customerName; }
		public String toString() { return ordersId + ":" + amount + ":" + customerName; }
	}

	private POQLManager mgr;
	private TestDb.Errors errors = new TestDb.Errors();

	@Before
	public void setUp() throws Exception {
		mgr = TestDb.newHsql();
		mgr.setExceptionListener(errors);
		// The ORDERS rows point at customers 2, 1 and 2, which produces the pairs the auto-join
		// test expects.
		TestDb.exec(mgr, new String[] {
				"CREATE TABLE MAKER (MAKERID INT PRIMARY KEY, MAKERNAME VARCHAR(20))",
				"CREATE TABLE ITEM (ITEMID INT PRIMARY KEY, NAME VARCHAR(20), PRICE INT, MAKERID INT)",
				"INSERT INTO MAKER VALUES (1, 'acme'), (2, 'globex')",
				"INSERT INTO ITEM VALUES (1, 'pen', 100, 1), (2, 'book', 1500, 2), (3, 'desk', 20000, 1)",
				"CREATE TABLE ORDERS (ORDERSID INT PRIMARY KEY, ORDERCUSTOMERID INT, AMOUNT INT)",
				"CREATE TABLE CUSTOMER (CUSTOMERID INT PRIMARY KEY, CUSTOMERNAME VARCHAR(20))",
				"INSERT INTO CUSTOMER VALUES (1, 'sato'), (2, 'suzuki')",
				"INSERT INTO ORDERS VALUES (10, 2, 5), (11, 1, 50), (12, 2, 500)" });
		// Drops cached entries so DAOs read the tables as created above.
		String[] tables = { "MAKER", "ITEM", "ORDERS", "CUSTOMER" };
		for (int i = 0; i < tables.length; i++) {
			CPCache.remove(tables[i]);
		}
	}

	/**
	 * Builds the explicit join shared by several tests; each call builds a new view DAO.
	 */
	private POQLDynaViewDAO joinView() {
		return mgr.createViewDAO(ItemView.class, new Class[] { Item.class, Maker.class }, "ITEM.MAKERID = MAKER.MAKERID");
	}

	@Test
	public void joinView_findsAndCounts() {
		POQLDynaViewDAO dao = joinView();
		assertEquals("[1:pen:100:acme, 2:book:1500:globex, 3:desk:20000:acme]", TestDb.sorted(dao.findByAll()));
		assertEquals("[2:book:1500:globex, 3:desk:20000:acme]", TestDb.sorted(dao.findBy("PRICE > 100")));
		// find1By returns the single matching row as one bean.
		assertEquals("2:book:1500:globex", dao.find1By("ITEM.ITEMID = 2").toString());
		assertEquals(3, dao.countByAll());
		// countBy applies the same kind of condition as findBy: two items are priced over 100.
		assertEquals(2, dao.countBy("PRICE > 100"));
		assertTrue(errors.list.isEmpty());
	}

	@Test
	public void sqlView_mapsEveryRow() {
		// The given statement is the whole view; countBy still accepts an extra condition on top
		// of it and counts 2.
		POQLDynaViewDAO dao = mgr.createViewDAO(ItemView.class,
				"SELECT ITEM.ITEMID, NAME, PRICE, MAKERNAME FROM ITEM, MAKER WHERE ITEM.MAKERID = MAKER.MAKERID");
		assertEquals("[1:pen:100:acme, 2:book:1500:globex, 3:desk:20000:acme]", TestDb.sorted(dao.findByAll()));
		assertEquals(3, dao.countByAll());
		assertEquals(2, dao.countBy("PRICE > 100"));
	}

	@Test
	public void tableView_readsTheTable() {
		// With one class, the view reads the table of the same name. The cast that reaches countBy
		// shows the returned object is a POQLDynaViewDAO.
		POQLViewDAO dao = mgr.createViewDAO(Item.class);
		assertEquals("[1:pen:100:1, 2:book:1500:2, 3:desk:20000:1]", TestDb.sorted(dao.findByAll()));
		assertEquals("[2:book:1500:2, 3:desk:20000:1]", TestDb.sorted(dao.findBy("PRICE > 100")));
		assertEquals(2, ((POQLDynaViewDAO) dao).countBy("PRICE > 100"));
	}

	@Test
	public void autoJoin_joinsOnIdProperties() {
		// No join condition is given. The expected pairs match orders 10 and 12 to customer 2 and
		// order 11 to customer 1.
		POQLAutoJoinDAO dao = mgr.createAutoJoinDAO(OrderView.class, new Class[] { Orders.class, Customer.class });
		assertEquals("[10:5:suzuki, 11:50:sato, 12:500:suzuki]", TestDb.sorted(dao.findByAll()));
		// AMOUNT > 10 drops order 10, whose amount is 5.
		assertEquals("[11:50:sato, 12:500:suzuki]", TestDb.sorted(dao.findBy("AMOUNT > 10")));
	}

	@Test
	public void rawSql_mapsRowsToBeans() {
		POQLRawSqlDAO dao = mgr.createRawSqlDAO();
		// The raw DAO runs the statement as written and maps each row's columns onto Item's
		// properties.
		assertEquals("[2:book:1500:2, 3:desk:20000:1]", TestDb.sorted(dao.findBy(Item.class, "SELECT * FROM ITEM WHERE PRICE > 100")));
		assertEquals("1:pen:100:1", dao.find1By(Item.class, "SELECT * FROM ITEM WHERE ITEMID = 1").toString());
	}

	@Test
	public void errors_reachListener() throws Exception {
		POQLDynaViewDAO dao = joinView();
		// Two items match, so find1By passes a POQLResultMultiException to the listener and
		// returns null.
		assertNull(dao.find1By("PRICE > 100"));
		assertTrue(errors.last() instanceof POQLResultMultiException);
		// An unknown column makes the query fail; the result is empty and the listener now holds
		// two exceptions.
		assertTrue(dao.findBy("NOSUCHCOLUMN = 1").isEmpty());
		assertEquals(2, errors.list.size());
		// SQLを組み立てられなかったビュー (CLOB は型の表にない)
		TestDb.exec(mgr, new String[] { "ALTER TABLE MAKER ADD COLUMN NOTE CLOB" });
		// Removing the cache entry makes the next view read the new CLOB column. Building the view
		// fails, and the listener's message names the type.
		CPCache.remove("MAKER");
		joinView();
		assertTrue(errors.last().getMessage().contains("CLOB"));
	}
}
