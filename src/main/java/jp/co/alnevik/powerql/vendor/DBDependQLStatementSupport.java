/*
 * Base class for database-specific statement helpers, holding the connection, statement and
 * manager that callers inject through the setters before use. It supplies shared defaults: a blob
 * class lookup by name, an escape that subclasses can override, quoted date literals chosen by
 * column type, and a comma-separated select column list built from bean properties.
 */
package jp.co.alnevik.powerql.vendor;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.alnevik.powerql.BeanProperty;
import jp.co.alnevik.powerql.Log;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLUtil;

public abstract class DBDependQLStatementSupport implements DBDependQLStatement {

	
	/** connection  */
	protected Connection connection;
	
	/** statement */
	protected Statement statement;
	
	/** manager */
	protected POQLManager manager;
			
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setManager(POQLManager manager) {
		this.manager = manager;
	}


	public void setStatement(Statement st) {
		this.statement = st;
	}


	/**
	 * Loads the class by name. A class that is not a Blob subtype is only logged and still
	 * returned; null is returned only when the class cannot be found.
	 */
	public Class getBlobClass(String blobClassName) {
		Class cls;
		try {
			cls = Class.forName(blobClassName);
			if(!Blob.class.isAssignableFrom(cls)) {
				Log.println("can't assignable from PoqlBlob Class:"+blobClassName);
			}
		} catch (ClassNotFoundException e) {
			Log.println("can't find PoqlBlob Class:"+blobClassName);
			cls =  null;
		}
		return cls;
		
	}	
	
	
	/**
	 * Returns the SQL unchanged.
	 */
	public String escape(String sql) {
		// オーバーライド用なのでnop	
		return sql;
	}


	/**
	 * 日付データを文字列出力
	 * @param value
	 * @param columnType
	 * @return
	 */
	protected String formatDateVal_std(Date value, String columnType) {

		
		// Column type is matched ignoring case; any unrecognized type falls back to the datetime
		// format, and every result is wrapped in single quotes.
		String ret;
		// varchar型の対応型 TIME
		if(columnType.equalsIgnoreCase("TIME")) {
			ret = "'" + POQLUtil.formatTime(value) + "'";
		}
		// varchar型の対応型 DATETIME
		else if(columnType.equalsIgnoreCase("DATETIME")) {
			ret = "'" + POQLUtil.formatDateTime(value) + "'";
			
		}
		// varchar型の対応型 DATE
		else if(columnType.equalsIgnoreCase("DATE")) {
			ret = "'" + POQLUtil.formatDate(value) + "'";			
		}
		// varchar型以外 とりあえずdatetime型で対応
		else {
			ret = "'" + POQLUtil.formatDateTime(value) + "'";			
		}
		return ret;	
	}		
	
	/**
	 * BeanPropertyのListから select clase の部分文字列を編集する。
	 * @param bpList BeanPropertyのList
	 * @return select clause の部分文字列
	 */
	protected String getSelectFields(List bpList) {
		/* 1. 文字列バッファを準備して */
		StringBuffer retVal = new StringBuffer();
		Iterator it = bpList.iterator();

		// ct puts a comma before every name but the first: properties id and name give "id,name",
		// and an empty list gives "".
		int ct = 0;
		while (it.hasNext()) {
			BeanProperty bp = (BeanProperty) it.next();
			if (ct > 0) {
				retVal.append(",");
			}
			retVal.append(bp.getName());
			ct++;
		}

		return retVal.toString();

	}


}
