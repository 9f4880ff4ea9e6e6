package in2test.util.sql;

import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.TimeCounter;
import in2test.util.dbms.DbmsType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**The DataConnection class represents the connection with the Data.*/
public class DataConnection {

	/**Log control*/
	public static final boolean LOG = false;
	
	/**The driver name*/
	private String driverName = "";
	/**The DBMS (SQL Server, Oracle)*/
	private DbmsType currentDBMS = DbmsType.get();
	/**Indicates if a database transaction is in course*/
	private boolean trans = false;
	/**The JDBC connection object, if the connection is open, null otherwise*/
	private Connection conn = null;
	/**The connection string with the type of connection, the server and the database*/
	private String strConn = "";
	
	/**Constructor that takes no parameters, to be used with conn.open(...)*/
	public DataConnection() {
	}
	
	/**Constructor. Given an open JDBC Connection*/
	public DataConnection( Connection conn ) {
		// The DBMS type keeps its default from DbmsType.get(), and the driver name and connection
		// string stay empty, because configureConnectionString is not run on this path.
		this.conn = conn;
	}

	/**
	 * Constructor. Open a JDBC Connection. 
	 * @param driver full class name of the JDBC driver
	 * @param url the connection string
	 * @param user user name
	 * @param password password
	 * @throws DataException 
	 */
	public DataConnection( String driver, String url, String user, String password  ) {
		// The driver class is loaded first so that it can register with DriverManager before
		// getConnection looks up a driver for the url.
		JdbcDriver.loadDriverClass( driver );
		try {
			conn = DriverManager.getConnection( url, user, password );
			
		} catch( SQLException e ) {
			// The url is added to the message so the failing target shows; the user and password
			// are not included.
			throw new DataException( DataException.CodeType.CONNECT_EXCEPTION, url, ExceptionWrapper.wrap( e ) );
		}
	}
	
	/**Return the JDBC connection (null if not open) */
	public Connection getJdbcConnection() {
		return conn;
	}
	/**Return the current DBMS, as set from the connection type or by setDBMSType*/
	public DbmsType getDBMSType() {
		return currentDBMS;
	}

	/** Set the current DBMS*/
	public void setDBMSType( DbmsType dbms ) {
		currentDBMS = dbms;
	}
	
	/**Configure the connection.<br>This method does not open the connection.*/
	public void configureConnectionString( String nomDB, String serverAndPort, String user, String password, int connType ) {

		// Supported connection types are 0 (ODBC), 2 (SQL Server), and 6 or 7 (Oracle); any other
		// value throws UNSUPPORTED_CONNECTION_TYPE. For type 0 the user and password do not go
		// into the string.
		if( connType==0 ) {
			currentDBMS = DbmsType.get("SQL Server");
			driverName = "sun.jdbc.odbc.JdbcOdbcDriver";
			strConn = "jdbc:odbc:"+nomDB;
			
		//================================================
		} else if( connType==2 ) {
			currentDBMS = DbmsType.get("SQL Server");
			driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			strConn = "jdbc:sqlserver://" +
				("".equals(serverAndPort) ? "localhost:1433" : serverAndPort)
				+ ";DatabaseName=" + nomDB
				+ (!"".equals(user) ? ";user="+user : "")
				+ (!"".equals(password) ? ";password="+password : "");

		//================================================
		} else if( connType==6
		        || connType==7 ) {
			// For Oracle, nomDB is not used. A given serverAndPort replaces the whole
			// "localhost:1521:sid" part, so it must carry its own SID. For example, type 7 with an
			// empty server gives "jdbc:oracle:thin:@localhost:1521:XE".
			String sid = connType==6 ?
					"ORCL" : "XE"; 
			
			currentDBMS = DbmsType.get("Oracle");
			driverName = "oracle.jdbc.driver.OracleDriver";
			strConn = "jdbc:oracle:thin:@" +      
					("".equals(serverAndPort) ? "localhost:1521:"+sid : serverAndPort);
			
		//================================================
		} else 
			throw new DataException( DataException.CodeType.UNSUPPORTED_CONNECTION_TYPE );
	}

	/**Get the underlying JDBC connection*/
	public Connection getConnection() { return conn; }

	/**Get the underlying JDBC connection string*/
	public String getConnectionString() { return strConn; }
	
	/**Get the underlying JDBC driver name*/
	public String getDriverName() { return driverName; }
	
	/**To create a Data, first we need to load de Driver and to do some configuration*/
	public void open( String nomDB, String serverAndPort, String userName, String password, int connType ) {
		try {
			// Only the Oracle types go through the retry loop; the others get a single attempt.
			if( connType==6 ||
				connType==7 )
				openPatchWithRetries( nomDB, serverAndPort, userName, password, connType );
			else
				openImpl( nomDB, serverAndPort, userName, password, connType );
		} catch( SQLException e ) {
			throw new DataException( DataException.CodeType.CONNECT_EXCEPTION, ExceptionWrapper.wrap(e) );
		}
	}

	/**Open the connection*/
	private void openImpl( String nomDB, String serverAndPort, String userName, String password, int connType ) throws SQLException {
		// This must come before the driver is loaded, because it is what sets driverName and
		// strConn.
		configureConnectionString( nomDB, serverAndPort, userName, password, connType );
		JdbcDriver.loadDriverClass( driverName );
		conn = DriverManager.getConnection( strConn, userName, password );
	}
	
	private static final int APPLY_CONNECTION_BUSY_PATCH_RETRIES = 3;
	private static final int APPLY_CONNECTION_BUSY_PATCH_TIMEOUT = 1000;
	/**Open the connection, retrying when Oracle reports error 12516*/
	private void openPatchWithRetries( String nomDB, String serverAndPort, String userName, String password, int connType ) throws SQLException {
		// Up to 3 attempts are made. A success breaks out of the loop, and any error other than
		// 12516 is rethrown at once.
		for( int i = 0; i < APPLY_CONNECTION_BUSY_PATCH_RETRIES; i++ ) {
			try {
				openImpl( nomDB, serverAndPort, userName, password, connType );
				break;
			} catch( SQLException e ) {
				// ERROR de Oracle por que ya se esta usando la conexion: considero un patch para intentar la conexion de nuevo
				if( e.getErrorCode()==12516 && i+1 < APPLY_CONNECTION_BUSY_PATCH_RETRIES )
					TimeCounter.sleep( APPLY_CONNECTION_BUSY_PATCH_TIMEOUT );
				else
					throw e;
			}
		}
	}
	
	 
	/**Create a JDBC statement using the current connection*/
	public Statement createStatement() throws SQLException {
		// Requires a connection that has been opened or passed in; conn must not be null here.
		if ( conn.isClosed() ) 
			throw new In2testException( "DataConnection.createStatement", "Connection is closed" );
		return conn.createStatement(); 
	}
	
	/**Close the current connection*/
	public void close() {
		// Calling close again, or before anything was opened, does nothing. If conn.close()
		// throws, conn keeps its reference.
		if( conn != null ) {
			try {
				conn.close();
			} catch( SQLException e ) {
				throw new DataException( DataException.CodeType.DISCONNECT_EXCEPTION, ExceptionWrapper.wrap(e) );
			}
			conn = null;
		}
	}
	
	public void setTimeout( Integer tmo ) {
	}
	 
	/**Method to start a database transaction*/
	public void beginTransaction() {
		try {
			// The isolation level is set before auto-commit is turned off, and trans becomes true
			// only if both calls succeed. SERIALIZABLE remains in effect after commit or rollback.
			conn.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
			conn.setAutoCommit( false );
			trans = true;
		} catch( SQLException e ) {
			throw new DataException( DataException.CodeType.TRANSACTION_EXCEPTION, ExceptionWrapper.wrap(e) );
		}
	}
	
	/**Method to ccommit a database transaction*/
	public void commitTransaction() {
		try {
			// Without a prior beginTransaction this is a no-op; auto-commit is turned back on only
			// after the commit succeeds.
			if( trans ) {
				conn.commit();
				conn.setAutoCommit( true );
				trans = false;
			}
		} catch( SQLException e ) {
			throw new DataException( DataException.CodeType.TRANSACTION_EXCEPTION, ExceptionWrapper.wrap(e) );
		}
	}
	
	/**Method to rollback a database transaction*/
	public void rollbackTransaction() {
		try {
			if( trans ) {
				// Without a prior beginTransaction this is a no-op; auto-commit is turned back on
				// only after the rollback succeeds.
				conn.rollback();
				conn.setAutoCommit( true );
				trans = false;
			}
		} catch( SQLException e ) {
			throw new DataException( DataException.CodeType.TRANSACTION_EXCEPTION, ExceptionWrapper.wrap(e) );
		}
	}

	

	
}
