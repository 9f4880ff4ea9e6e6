package in2test.util.sql;

import in2test.util.ExceptionWrapper;

import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;

/**
 * Clase para manejar conexiones con bases de datos Oracle y el objeto CachedRowSet
 * específico de Oracle.
 *
 */
public class DataOracleCachedRowSet extends Data
{
  /**
   * Constructor que recibe los parámetros completos para un JDBC URL Oracle.
   */
    public DataOracleCachedRowSet(String db, boolean conectado, String serverAndPort, String user, String password, int connectionType)
    {
        super(db, serverAndPort, user, password, connectionType);
    }
    /**
   * Constructor que recibe una conexión ya existente.
   */
    public DataOracleCachedRowSet(String db, DataConnection conn)
    {
        super(db, conn);
    }

    /**
     * Loaded by name on first use and then cached, so the Oracle JDBC classes are needed only at
     * run time, not to compile this class.
     */
    private static Class rowSetClass = null; //oracle.jdbc.rowset.OracleCachedRowSet
    
    protected CachedRowSet getNewCachedRowSet() throws SQLException
    {
      try
      {
        if (rowSetClass == null)
          rowSetClass = Class.forName("oracle.jdbc.rowset.OracleCachedRowSet");
      }
      catch (ClassNotFoundException e)
      {
        throw new DataException(DataException.CodeType.READ_EXCEPTION,
          "Error initializing classs oracle.jdbc.rowset.OracleCachedRowSet", 
          new ExceptionWrapper(e));
      }
      
      try
      {
        // Each call returns a new row set; a class that loads but cannot be created or accessed is
        // also reported as DataException code 2.
        return (CachedRowSet)rowSetClass.newInstance();
      }
      catch (InstantiationException ei)
      {
        throw new DataException(DataException.CodeType.READ_EXCEPTION,
          "Error instanciating oracle.jdbc.rowset.OracleCachedRowSet", 
          new ExceptionWrapper(ei));
      }
      catch (IllegalAccessException iae)
      {
        throw new DataException(DataException.CodeType.READ_EXCEPTION,
          "Error accesing initialized instance of oracle.jdbc.rowset.OracleCachedRowSet", 
          new ExceptionWrapper(iae));  
      }
    }
}
