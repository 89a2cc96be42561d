/*
 * Thrown by selectOne and checkExclusive when no row is found.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * 検索結果が0件の場合の例外
 */
public class POQLResultEmptyException extends POQLException {

	public POQLResultEmptyException(String message) {
		super(message);
	}
}
