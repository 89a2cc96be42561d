/*
 * Thrown by checkExclusive when the stored value differs from the bean's.
 */
package jp.co.alnevik.powerql.exceptions;

/**
 * 排他チェック項目の値がDBと異なる場合の例外
 */
public class POQLExclusiveException extends POQLException {

	public POQLExclusiveException(String message) {
		super(message);
	}
}
