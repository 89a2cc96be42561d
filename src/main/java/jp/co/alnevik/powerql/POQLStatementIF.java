package jp.co.alnevik.powerql;

import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * O/R マッピングライブラリ (jp.co.alnevik.powerql) の Statement 共通インターフェース
 */
public interface POQLStatementIF {

	/**
	 * Statement をクローズします。
	 */
	public void close() throws POQLException;

	/**
	 * 最後に実行したSQL文
	 */
	public String getLastSQL();

	/**
	 * 最後にバインドした値
	 */
	public Object[] getLastBindValues();
}
