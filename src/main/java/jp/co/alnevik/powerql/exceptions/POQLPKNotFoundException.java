/*
 * Takes no arguments and always uses the same fixed message.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * 主キーが定義されていない場合の例外
 */
public class POQLPKNotFoundException extends POQLException {

	public POQLPKNotFoundException() {
		super("primary key not found.");
	}
}
