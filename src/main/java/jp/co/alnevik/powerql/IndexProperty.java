/*
 * Plain serializable holder of index metadata: schema, table, index and column names, catalog, a
 * uniqueness flag and a type code with its name. CatalogTest reads columnName and indexName from
 * the array returned by finsSysIndexBySchemaTable.
 */
package jp.co.alnevik.powerql;

import java.io.Serializable;

/**
 * インデックス情報
 */
public class IndexProperty implements Serializable {

	private String schema;

	private String tableName;

	private String indexName;

	private String catalog;

	private String columnName;

	/**
	 * nonUnique is a String, not a boolean, so checks on it must compare text.
	 */
	private String nonUnique;

	private short type;

	private String typeName;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getNonUnique() {
		return nonUnique;
	}

	public void setNonUnique(String nonUnique) {
		this.nonUnique = nonUnique;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
