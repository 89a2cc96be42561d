package jp.co.alnevik.powerql.exceptions;

/**
 * DAO・マネージャで発生した例外を受け取るリスナー
 */
public interface POQLExceptionListener {

	/**
	 * 例外発生時に呼ばれます。
	 */
	public void onException(Throwable e);
}
