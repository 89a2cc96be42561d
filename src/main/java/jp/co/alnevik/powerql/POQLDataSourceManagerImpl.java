/*
 * Creates a manager from a DataSource and sequence table name, passing both unchanged to
 * POQLManager's constructor.
 */
package jp.co.alnevik.powerql;

import javax.sql.DataSource;

import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * 
 * PowerQL データソースマネージャ
 *
 */
public class POQLDataSourceManagerImpl extends POQLManager implements IPOQLManagerIF
{
	public POQLDataSourceManagerImpl(final DataSource dataSource, String sequenceTable) throws POQLException {
		
		super(dataSource, sequenceTable);

    }

}
