/*
 * Holds one bean property's class, name, reflective getter and setter, plus an optionally linked
 * ColumnProperty and a separately stored escaped column name. Every field is set through the
 * public constructor or a setter and is returned unchanged by its getter.
 */
package jp.co.alnevik.powerql;

import java.io.Serializable;
import java.lang.reflect.Method;

public class BeanProperty 
implements Serializable
{
    Class type;
    String name;
    Method m_get;
    Method m_set;

    /**
     * Kept apart from columnProp and not derived from it; it stays null until
     * setColumnPropEscapedName is called.
     */
    private String column_property_escaped_name;
    
    /**
     * No-argument constructor usable only inside this class, so outside code must supply all four
     * values.
     */
    private BeanProperty() {
    }
    
    public BeanProperty(Class type, String name, Method m_get, Method m_set) {
        this.type = type;
        this.name = name;
        this.m_get = m_get;
        this.m_set = m_set;
    }

    public Method getM_get() {
        return m_get;
    }

    public Method getM_set() {
        return m_set;
    }
    
    public String getName() {
        return name;
    }
    
    public Class getType() {
        return this.type;
    }

    public void setM_get(Method m_get) {
        this.m_get = m_get;
    }

    public void setM_set(Method m_set) {
        this.m_set = m_set;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public ColumnProperty getColumnProp() {
        return columnProp;
    }

    public void setColumnProp(ColumnProperty columnProp) {
        this.columnProp = columnProp;
    }

    /**
     * Package-visible and null until setColumnProp links a column description to this property.
     */
    ColumnProperty columnProp;

	public void setColumnPropEscapedName(String escapedName) {
        column_property_escaped_name = escapedName;
    }

	public String getColumnPropEscapedName() {
        return column_property_escaped_name;
    }

}
