/*
 * Wraps the cause when a ResultSet read fails.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * ResultSetから値を取得できない場合の例外
 */
public class POQLNotExistResultException extends POQLException {

	public POQLNotExistResultException(Throwable cause) {
		super(cause);
	}
}
