/*
 * POQLViewStatementSupport uses this to trim String columns when rtrim is on.
 */
package jp.co.alnevik.powerql.util;

/**
 * 文字列ユーティリティ
 */
public class StringUtl {

	/**
	 * 末尾の空白(全角空白を含む)を取り除いた文字列を返します。
	 */
	public static String rtrim3(String str) {
		if (str == null) {
			return null;
		}
		int len = str.length();
		// Character.isWhitespace covers the full-width space; an all-blank string shrinks to
		// length 0.
		while (len > 0 && Character.isWhitespace(str.charAt(len - 1))) {
			len--;
		}
		return str.substring(0, len);
	}
}
