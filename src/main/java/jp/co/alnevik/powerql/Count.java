package jp.co.alnevik.powerql;

import java.io.Serializable;

/**
 * SELECT COUNT(*) AS NUM の結果を受け取るBean
 */
public class Count implements Serializable {

	private int num;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
