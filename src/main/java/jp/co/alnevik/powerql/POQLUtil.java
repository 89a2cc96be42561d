package jp.co.alnevik.powerql;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * O/R マッピングライブラリ (jp.co.alnevik.powerql) のユーティリティ
 */
public class POQLUtil {

	/**
	 * クラス名(パッケージなし)を大文字にしてテーブル名とします。
	 * 例: jp.x.Item → ITEM
	 */
	public static String className2TableName(Class c) {
		return c.getSimpleName().toUpperCase();
	}

	/**
	 * yyyy-MM-dd 形式
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * HH:mm:ss 形式
	 */
	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 形式 (Oracle の 'YYYY-MM-DD HH24:MI:SS' と対応)
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
