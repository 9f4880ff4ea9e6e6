package in2test.util.sql;

import in2test.sql.query.params.DataParameters;
import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.dbms.DbmsType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Clase para encapsular utilidades de acceso simple a BBDD
 */
public abstract class DataBase
{
  /**
   * This text is used as the SQL NULL literal and for null cells in the HTML and CSV output.
   */
  public static final String DBNULL= "NULL";

  /** Conexión a la base de datos */
  DataConnection conn= null;

  /**
   * Nombre de servidor
   */
  String server= "";

  /**
   * Usuario
   */
  String userName= "";

  /**
   * Credential ("password")
   */
  String credential= "";

  /**
   * Nombre de BBDD
   */
  String nomDB= "";

  /**
   * Applies only to connections created after it is set; an open conn is not changed.
   */
  Integer timeout=0;

  /**
   * Tipo de conexion configurada para usar.
   */
  int connType =-1;

  /**
   * Crea una conexión a la base de datos indicada
   * @param db Nombre de database
   * @param server Servidor y puerto separados por ":"
   * @param user Database user
   * @param password Database password
   * @param connectionType Tipo
   */
  protected DataBase(String db, String server, String user, String password, int connectionType)
  {
    this.server= server;
    this.userName= user;
    this.credential=password;
    this.connType =connectionType;
    this.nomDB= db;
  }

  protected DataBase()
  {
  }

  public void close()
  {
      if (conn!=null) {
        conn.close();
        conn=null;
      }
  }

  protected void checkDatabase()
  {
    // Opens lazily on first use. Later calls reuse conn until close() sets it back to null.
    if (conn==null) {
      conn= getNewConnection();
      conn.open(nomDB, server, userName, credential, connType);
    }
  }


  /**
   * Establece el timeout para las conexiones hechas a partir de ahora.
   * @param tmo Timeout en segundos
   */
  public void setTimeout(int tmo)
  {
    timeout=tmo;
  }

  protected DataConnection getNewConnection()
  {
    DataConnection dc = new DataConnection();
    // Zero or a negative value keeps the DataConnection default.
    if (timeout>0)
    {
      dc.setTimeout(timeout);
    }
    return dc;
  }

  public int getCurrentConnectionType()
  {
    return connType;
  }

  public static void closeResultSet(ResultSet rs)
  {
    try
    {
      if (rs!=null)
        rs.close();
    }
    catch( Exception e)
    {
        Log.exceptionAlways("DataBase.closeResultSet: Exception closing ResultSet", e);
    }
  }

  protected abstract ResultSet query(DataConnection openConnection, String sql, DataParameters params, int maxRows, int timeOut, int fetchSize) throws Exception;

  /**
   * Devuelve ResulSet de la consulta indicada; es responsabilidad del llamador cerrar el ResultSet.
   * @param params parámetros de consulta parametrizada (puede ser null)
   * @param maxRows número máximo de filas por respuesta (0 = no establecido, se coge el valor por defecto de Statement)
   * @param timeout en segundos (0 = no establecido)
   * @param fetchSize tamaño de fetch (0 = no establecido, se coge el default del driver JDBC)
   * Cerrar con DataBase.closeResultSet (acepta null)
   */
  public ResultSet query(String sql, DataParameters params, int maxRows, int timeout, int fetchSize)
  {
    try
    {
      // Any failure, including opening the connection, is wrapped as DataException code 2.
      checkDatabase();
      return query(conn, sql, params, maxRows, timeout,fetchSize);
    }
    catch (Exception ex)
    {
      throw new DataException(DataException.CodeType.READ_EXCEPTION, ExceptionWrapper.wrap(ex));
    }
  }

  /**
   * Devuelve ResulSet de la consulta indicada; es responsabilidad del llamador cerrar el ResultSet.
   * Consulta simple sin parámetros, número de filas límite, timeout ni fetchSize
   * Cerrar con DataBase.closeResultSet (acepta null)
   */
  public ResultSet query(String sql)
  {
    return query(sql, null,0,0,0);
  }

  public void query(String sql, ResultSet[] ds, String[] msg)
  {
    // msg[0] is reset first, so an empty message means success. On error ds[0] is left untouched.
    // Both arrays need at least one slot.
    msg[0] ="";
    try
    {
      ds[0] =query(sql);
    }
    catch (DataException ex)
    {
      msg[0] =ex.getMessage();
    }
  }

  /**
   * Devuelve html de la consulta indicada
   * @param sql Consulta
   * @param formatNewLine True: separa lineas con nueva línea
   */
  public String queryHtml(String sql, boolean formatNewLine)
  {
    ResultSet rs= null;
    try
    {
      rs= query(sql);
      StringBuilder sHtml= new StringBuilder("<table>");
      int colCount=getColumnCount(rs);
      while (rs.next()) {
        if (formatNewLine) sHtml.append( "\n");
        sHtml.append("<tr>");
        for (int i=0; i<colCount; i++) {
          // Null cells are written as NULL. For example, the row (1, null) gives
          // <tr><td>1</td><td>NULL</td></tr>.
          sHtml.append("<td>"+Str.coalesce(rs.getString(i+1), DBNULL)+"</td>");
        }
        sHtml.append( "</tr>");
      }
      // The result set is closed here and again in finally. JDBC allows closing twice.
      rs.close();
      if (formatNewLine) sHtml.append( "\n");
      sHtml.append( "</table>");
      return sHtml.toString();
    }
    catch (SQLException e)
    {
      throw new DataException(DataException.CodeType.READ_EXCEPTION, ExceptionWrapper.wrap(e));
    }
    finally
    {
      // This binds to DataBase.closeResultSet even on a Data instance, because static calls do not
      // dispatch.
      closeResultSet(rs);
    }
  }

  /**
   * Devuelve html de la consulta indicada
   * @param sql Consulta
   */
  public String queryHtml(String sql)
  {
      return queryHtml(sql, false);
  }

  /**
   * Devuelve CSV de la consulta indicada
   * @param sql Consulta
   * @param separator Separator
   */
  public String queryCsv(String sql, String separator)
  {
    ResultSet rs= null;
    try {
      rs=query(sql);
      StringBuilder s= new StringBuilder();
      int colCount=getColumnCount(rs);
      while ( rs.next() ) {
        // A newline goes before every row but the first. For example, rows (a,b) and (c,null) with
        // ";" give "a;b\nc;NULL".
        if (s.length()!=0) s.append( "\n");
        for (int i=0; i<colCount; i++) {
          s.append( (i==0?"":separator)+Str.coalesce(rs.getString(i+1), DBNULL));
        }
      }
      rs.close();
      return s.toString();
    }
    catch (SQLException e)
    {
      throw new DataException(DataException.CodeType.READ_EXCEPTION, ExceptionWrapper.wrap(e));
    }
    finally
    {
      closeResultSet(rs);
    }
  }

  /**
   * Devuelve valor de la columna indicada para la primera fila devuelta
   * @param colName nombre de columna
   * @param sql Consulta de base de datos
   * ERROR si no existen filas
   */
  public String queryColumnAtFirstRow(String colName, String sql)
  {
    boolean nextRow= true;
    ResultSet rs= null;
    try
    {
      rs=query(sql);
      nextRow= rs.next();
      // No rows is an error, and the catch below wraps it again as an In2testException.
      if (!nextRow) throw new In2testException("Data.queryColumnAtFirstRow","No rows");
      // The value is read by column label, as with JDBC getString(String).
      return rs.getString(colName);
    }
    catch (Exception e)
    {
      throw new In2testException("Data.queryColumnAtFirstRow",e);
    }
    finally
    {
      closeResultSet(rs);
    }
  }

  public abstract DbmsType getDbmsType();

  /**
   * Devuelve número de columnas en el resultset
   */
  public int getColumnCount(ResultSet rs) throws SQLException
  {
    return rs.getMetaData().getColumnCount();
  }

  protected abstract void execute(DataConnection openConnection, String sql,boolean captureTableNotExistException);

  public void execute(String sql,boolean captureTableNotExistException)
  {
    checkDatabase();
    execute(conn, sql,captureTableNotExistException);
  }

  public void execute(String sql)
  {
    execute(sql,false);
  }


  /** Ejecutar lista de sentencias SQL */
  public void execute(List sqls)
  {
    // Stops at the first failing statement, and earlier statements are not undone here. Each
    // element must be a String.
    for (int i=0; i<sqls.size(); i++)
    {
      String sql= (String) sqls.get(i);
      execute(sql);
    }
  }

  /** Ejecuta consula y devuelve mensaje de error en msg[0] */
  public void execute(String sql, String[]msg,boolean captureTableNotExistException)
  {
    try
    {
      // Only DataException becomes a message; other runtime exceptions still propagate.
      execute(sql,captureTableNotExistException);
      msg[0] ="";
    }
    catch (DataException ex)
    {
      msg[0] =ex.getMessage();
      Log.write("Data.Execute: Excepcion capturada en: " + sql);
      Log.write("Data.Execute: Descripcion excepcion: " + ex.toString(), ex);
    }
  }

  public void execute(String sql, String[]msg)
  {
    execute(sql,msg,false);
  }

  public void beginTransaction()
  {
    checkDatabase();
    conn.beginTransaction();
  }

  public void commitTransaction()
  {
    // Commit and rollback do nothing if no connection was ever opened.
    if (conn!=null) conn.commitTransaction();
  }

  public void rollbackTransaction()
  {
    if (conn!=null) conn.rollbackTransaction();
  }

  public static String sql2db(String sql)
  {
    // Doubles each single quote. For example, O'Hara becomes O''Hara.
    return Str.replace(sql,"'","''");
  }

  public static String sqlString(String s, int sLen)
  {
    // null gives the unquoted literal NULL, and an empty string gives ''.
    if (s==null) return DBNULL;
    if ("".equals(s)) return "''";
    String ss= s;
    // With sLen above 0, the string is cut with Str.mid before escaping, so doubled quotes are
    // never split.
    if (sLen>0) ss= Str.mid(ss,1,sLen);
    return "'" + sql2db(ss) + "'";
  }

  public static String sqlString(String s)
  {
    return sqlString(s,0);
  }

}
