/*
 * Holds one schema name, as returned by findSysSchemaAll in CatalogTest.
 */
package jp.co.alnevik.powerql;

import java.io.Serializable;

/**
 * スキーマ情報
 */
public class SchemaProperty implements Serializable {

	private String schemaName;

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
}
