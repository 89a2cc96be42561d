package jp.co.alnevik.powerql;

import java.io.Serializable;

/**
 * テーブル初期化を設定するクラス
 *
 */
public interface POQLInitBean extends Serializable
{
	
	/**
	 * テーブルの初期データを返します
	 */
	public abstract Object[] initialData();
	
	/**
	 * テーブル初期化時に強制的にtruncateするかを判定します。
	 */
	public abstract boolean initialTruncate();

}
