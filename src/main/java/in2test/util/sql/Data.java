/*
 * Concrete JDBC implementation of the base class's abstract query, execute and DBMS-type hooks,
 * run through Statements on the shared DataConnection. Public calls in the base class first run
 * checkDatabase, which opens that connection on first use, and then reach these overrides.
 * Database metadata is fetched once and cached. close() drops the cache together with the
 * connection, so the next use reopens both.
 */
package in2test.util.sql;

import in2test.sql.query.params.DataParameters;
import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.dbms.DbmsType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Clase para encapsular utilidades de acceso simple a BBDD
 */
public class Data extends DataBase
{
  /**
   * Connection type passed by the constructors that don't take one.
   */
  public static final int DEFAULT_CONNECTION_TYPE = 0;

  /**
   * This is filled on the first getMetaData call and reused after that, until close() clears it.
   */
  DatabaseMetaData metaDataCache= null; // Cache

  /**
   * Crea una conexión a la base de datos indicada
   * @param db Nombre de database
   * @param serverAndPort Servidor y puerto separados por ":"
   * @param user Database user
   * @param password Database password
   * @param connectionType Tipo
   */
  public Data(String db, String serverAndPort, String user, String password, int connectionType)
  {
    super(db, serverAndPort, user, password,connectionType);
  }

  public Data(String db, String serverAndPort, String user, String password)
  {
     this(db, serverAndPort, user, password, DEFAULT_CONNECTION_TYPE);
  }

  public Data(String db)
  {
    this(db, "", "", "");
  }

  /**
   * conn is set here, so checkDatabase never opens its own connection. Connection type is -1 and
   * the credentials are empty.
   */
  public Data(String db, DataConnection conn)
  {
    super(db,"","","",-1);
    this.conn= conn;
  }

  /**
   * Chains to Data(""): empty database, server, user and password, with DEFAULT_CONNECTION_TYPE.
   */
  public Data()
  {
    this("");
  }

  public void close()
  {
    // Cleared before the connection closes, so the next getMetaData reads from whichever
    // connection checkDatabase opens next.
    metaDataCache= null;
    super.close();
  }

  public Connection getJdbcConnection()
  {
    // Opens nothing itself; conn is only set after checkDatabase or the DataConnection
    // constructor.
    return conn.getJdbcConnection();
  }

  protected ResultSet query(DataConnection openConnection, String sql, DataParameters params, int maxRows, int timeout, int fetchSize) throws Exception
  {
    Statement stmt= null;
    ResultSet rs= null;
    try
    {
      stmt= getStatement(openConnection);
      // With closeOnCompletion, closing the returned ResultSet also closes this Statement, so the
      // caller only has to close the ResultSet.
      stmt.closeOnCompletion();
      // Zero or negative values leave the Statement and driver defaults unchanged.
      if (maxRows>0) stmt.setMaxRows(maxRows);
      if (timeout>0) stmt.setQueryTimeout(timeout);
      if (fetchSize>0) stmt.setFetchSize(fetchSize);
      // The parameters return the SQL text that is actually executed.
      if (params!=null) sql= params.apply(sql);
      // The statement stays open with the returned ResultSet, and closing the ResultSet closes it too.
      rs= stmt.executeQuery(sql);
      return rs;
    }
    catch(Exception ex)
    {
      // rs is still null here if executeQuery threw, and closeResultSet accepts null.
      closeResultSet(rs);
      closeStatement(stmt);
      throw ex;
    }

  }

  private Statement getStatement(DataConnection openConnection)
  {
    try {
      return openConnection.createStatement();
    }
    catch (SQLException e) {
      throw new In2testException("Data.getStatement","Exception creating Statement",e);
    }
  }

  /**
   * This static method hides DataBase.closeResultSet. It closes the owning Statement and then the
   * ResultSet, and logs any error instead of throwing it.
   */
  public static void closeResultSet(ResultSet rs)
  {
    try
    {
      if (rs!=null)
      {
        closeStatement(rs.getStatement());
        rs.close();
      }
    }
    catch( Exception e)
    {
      Log.write("DataBase.closeResultSet: Exception closing ResultSet", e);
    }
  }

  private static void closeStatement(Statement stmt)
  {
    try
    {
      if (stmt!=null) stmt.close();
    }
    catch( Exception e)
    {
      Log.write("Data.query: Exception closing Statement", e);
    }
  }

  protected void execute(DataConnection openConnection, String sql, boolean captureTableNotExistException)
  {
    Statement stmt= null;
    try
    {
      stmt= getStatement(openConnection);
      stmt.executeUpdate(sql);
    }
    catch(SQLException ex)
    {
      if (captureTableNotExistException)
      {
        // With the flag set, a missing-object error is logged and ignored, and any other SQL error
        // is raised as WRITE_EXCEPTION_TABLE_NOT_EXISTS with its SQLSTATE. Without the flag, every
        // error becomes WRITE_EXCEPTION.
        if (isNotExistsException(ex, connType))
        {
          Log.write("  Data.Execute (" + nomDB + "): Excepcion 42S02, tabla no existe, capturada, no se genera error");
          return;
        }
        else
        {// Se eleva esta excepcion ya que no encaja si estamos capturando la excepcion de tabla que no existe
          throw new DataException(DataException.CodeType.WRITE_EXCEPTION_TABLE_NOT_EXISTS, "Se esperaba capturar excepcion de tabla que no existe para connType: "+ connType + " pero se ha obtenido un sqlstate: "+getOdbcError(ex)+" con una excepcion: "+ex.getMessage());
        }

      }
      throw new DataException(DataException.CodeType.WRITE_EXCEPTION, ExceptionWrapper.wrap(ex));
    }
    catch(Exception ex)
    {
      throw new DataException(DataException.CodeType.WRITE_EXCEPTION, ExceptionWrapper.wrap(ex));
    }
    finally
    {
      // Also runs on the early return for an ignored missing table.
      closeStatement(stmt);
    }
  }

  /** Devuelve true si la excepción indica que la tabla (o esquema o vista) no existe */
  private static boolean isNotExistsException(SQLException ex, int connType) {
    // Checks in order: SQLite message text, then SQLSTATE S0002, 34000 or S0005, then wording such
    // as "ERROR: view v1 does not exist", then vendor code 942 for connection types 6 or 7.
    if ( ex.getMessage().contains("[SQLITE_ERROR] SQL error or missing database (no such table"))
       return true;
    if ( getOdbcError(ex).equals("S0002") || getOdbcError(ex).equals("34000") || getOdbcError(ex).equals("S0005") )
      return true;
    if ( (ex.getMessage().contains("ERROR: table") || ex.getMessage().contains("ERROR: schema") || ex.getMessage().contains("ERROR: view")) && ex.getMessage().contains("does not exist") )
      return true;
    else
        if ( (connType == 6 || connType == 7) && ex.getErrorCode() == 942 )
              return true;
      return false;
  }

  private static String getOdbcError(SQLException ex)
  {
    return ex.getSQLState();
  }

  public DatabaseMetaData getMetaData()
  {
    // Once cached, the metadata is returned without touching the connection.
    if (metaDataCache!=null)
      return metaDataCache;
    try
    {
      // Opens the connection if none exists yet.
      checkDatabase();
      metaDataCache= conn.getConnection().getMetaData();
      return metaDataCache;
    }
    catch (SQLException e)
    {
      throw new In2testException("Data.getMetaData",e);
    }
  }

  public DbmsType getDbmsType()
  {
    // Opens the connection when none exists yet.
    if (conn==null)
      checkDatabase();
    // The type is resolved from the product name only while it is unknown and is then stored on
    // the connection. On failure the error is logged and the type stays unknown.
    if (conn.getDBMSType().isUnknown())
    {
      try
      {
        DatabaseMetaData md= conn.getConnection().getMetaData();
        DbmsType dbms= DbmsType.get(md.getDatabaseProductName());
        conn.setDBMSType(dbms);
      }
      catch (Exception e)
      {
        Log.exceptionAlways("Data.getCurrentDBMS: Can't read from SchemaReaderJdbc to get current dbms type", e);
      }
    }
    return conn.getDBMSType();
  }

}
