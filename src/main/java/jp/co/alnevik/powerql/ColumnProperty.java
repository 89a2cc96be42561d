/*
 * Describes one database column as a mutable serializable value: its name, database type text,
 * nullability, default value, Java class, primary-key data, size, auto-value flag and comment. It
 * only stores and returns values and does no checking or conversion. Strings that start empty and
 * flags that start false come back as those defaults until their setters run.
 */
package jp.co.alnevik.powerql;

import java.io.Serializable;

public class ColumnProperty implements Serializable {
    private static final long serialVersionUID = -4044559189008656519L;

	/**
	 * Name and typeAsDB start as empty strings, not null, so callers can use them before any
	 * setter runs.
	 */
	private String name = "";
    
    private String typeAsDB = "";
    
    /**
     * The nullable flag and the notNull text are separate fields, and neither setter updates the
     * other.
     */
    private boolean nullable = false;
    
	private String notNull = "";
    
    /**
     * Default value, Java type, primary-key name and comment start null; size starts at 0.
     */
    private Object defaultValue;
    
    private Class type;

    private boolean primaryKey;
    
    private String primaryKeyName;
    
    private int size;

    private boolean forceAutoValue = false;
        
    private String comment;
    
    public ColumnProperty() {
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Class getType() {
        return type;
    }

    public String getTypeAsDB() {
        return typeAsDB;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public void setTypeAsDB(String typeAsDB) {
        this.typeAsDB = typeAsDB;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
    
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isForceAutoValue() {
        return forceAutoValue;
    }

    public void setForceAutoValue(boolean forceAutoValue) {
        this.forceAutoValue = forceAutoValue;
    }

	/**
	 * Returns the same flag as isForceAutoValue, so setForceAutoValue(true) also makes this true.
	 */
	public boolean isNotUseInsertSql() {
		return forceAutoValue;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNotNull() {
		return notNull;
	}

	public void setNotNull(String notNull) {
		this.notNull = notNull;
	}

}
