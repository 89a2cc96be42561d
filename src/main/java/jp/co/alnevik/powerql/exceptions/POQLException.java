/*
 * Checked root exception of the library. Its other exceptions extend it, and SQLException causes
 * are wrapped in it.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * O/R マッピングライブラリ (jp.co.alnevik.powerql) の基本例外クラス
 */
public class POQLException extends Exception {

	public POQLException(String message) {
		super(message);
	}

	public POQLException(Throwable cause) {
		super(cause);
	}

	public POQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
