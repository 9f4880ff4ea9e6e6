package in2test.util.sql;

import in2test.sql.query.params.DataParameters;
import in2test.util.schema.SchemaReaderJdbc;

import java.sql.ResultSet;

/**SchemaReaderJdbc to read a SQL database ussing the Data connection object of JDBC*/
public class SchemaReaderJdbcData extends SchemaReaderJdbc {

	/**Constructor. Given a <code>Data</code> object, initialize the database connection*/
	public SchemaReaderJdbcData( Data dataObject ) {
		// The Data object is checked before its JDBC connection is taken, and that connection is
		// stored before the metadata is initialized.
		dataObject.checkDatabase();
		this.conn = dataObject.getJdbcConnection();
		initializeMetaData();
	}	

	/**Constructor
	 * Given a <code>Data</code> object, initialize the database connection 
	 * and the catalog and schema of the tables to read. 
	 * Provided in case the Data connection has more than one schema or catalog.
	 * */
	public SchemaReaderJdbcData( Data dataObject, String catalog, String schema ) {
		this( dataObject );
		// The catalog and schema are set after the one-argument constructor has already
		// initialized the metadata.
		initializeCatalogSchema( catalog, schema );
	}

	/**Overload of the query method that applies the database parameters
	 * (if any) to the sql before running it
	 */
	public ResultSet query( String sql, DataParameters params ) {
		// With null params the sql runs unchanged.
		if( params != null ) sql = params.apply( sql );
		return query( sql );
	}


}
