/*
 * Holds one table's name and schema; CatalogTest prints these as schema.table from findSysTableAll
 * and findSysTableBySchema.
 */
package jp.co.alnevik.powerql;

import java.io.Serializable;

/**
 * テーブル情報
 */
public class TableProperty implements Serializable {

	private String tableName;

	private String schema;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
