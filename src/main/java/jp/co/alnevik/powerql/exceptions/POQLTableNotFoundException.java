/*
 * A POQLException subtype that carries only a message, for a missing target table.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * 対象テーブルが存在しない場合の例外
 */
public class POQLTableNotFoundException extends POQLException {

	public POQLTableNotFoundException(String message) {
		super(message);
	}
}
