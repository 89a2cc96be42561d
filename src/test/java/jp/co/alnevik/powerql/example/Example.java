/*
 * Starts a manager on an in-memory HSQLDB and lets it create the BOOK table from the Book bean. It
 * then inserts two books and prints them in id order.
 */
package jp.co.alnevik.powerql.example;

import java.util.Iterator;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.dao.POQLDAO;

/**
 * README の例: インメモリHSQLDBでマネージャを起動し、DAOでBeanを2件登録して表示します。
 */
public class Example {

	public static class Book {
		private int bookId;
		private String title;

		public int getBookId() { return bookId; }
		public void setBookId(int bookId) { this.bookId = bookId; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	public static void main(String[] args) throws Exception {
		POQLManager mgr = new POQLManager("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:example", "SA", "", "POQLSEQ");
		mgr.setAutoCreateTable(true); // テーブル BOOK を Book から作る
		POQLDAO dao = mgr.createDAO(Book.class);
		String[] titles = { "Kokoro", "Botchan" };
		for (int i = 0; i < titles.length; i++) {
			Book book = new Book();
			book.setTitle(titles[i]);
			// Only the title is set; the id printed below is the one read back from the stored
			// row.
			dao.create(book);
		}
		// findByAll orders by the BOOKID column, so the books print in ascending id order.
		for (Iterator it = dao.findByAll("BOOKID").iterator(); it.hasNext();) {
			Book book = (Book) it.next();
			System.out.println(book.getBookId() + ": " + book.getTitle());
		}
	}
}
