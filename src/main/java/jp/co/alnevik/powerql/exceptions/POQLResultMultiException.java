/*
 * Thrown by selectOne and checkExclusive when more than one row comes back.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * 1件を期待した検索で複数件が返った場合の例外
 */
public class POQLResultMultiException extends POQLException {

	public POQLResultMultiException(String message) {
		super(message);
	}
}
