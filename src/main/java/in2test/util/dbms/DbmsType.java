package in2test.util.dbms;

/**
 * Tipo de DBMS (SQL Server, Oracle, H2 o desconocido), obtenido del nombre de producto que da el
 * driver JDBC, y lo que cambia de uno a otro: limitacion de filas y errores conocidos.
 */
public class DbmsType
{
  private static final DbmsType UNKNOWN = new DbmsType("");
  private static final DbmsType SQLSERVER = new DbmsType("SQLSERVER");
  private static final DbmsType ORACLE = new DbmsType("ORACLE");
  private static final DbmsType H2 = new DbmsType("H2");

  /**
   * Errores de H2 que puede dar una regla, por el codigo que H2 pone al final del mensaje
   * (p.e. "[42122-232]"), y su mensaje corto
   */
  private static final String[][] H2_ERRORS = {
    { "[57014-", "Timeout" },
    { "[42122-", "Unknown column" },
    { "[42102-", "Unknown table" },
    { "[42103-", "Unknown table" },
    { "[42104-", "Unknown table" } };

  private final String name;

  private DbmsType(String name)
  {
    this.name = name;
  }

  /**
   * DBMS desconocido, el que se tiene antes de leer el nombre del producto de la conexion
   */
  public static DbmsType get()
  {
    return UNKNOWN;
  }

  /**
   * DBMS a partir del nombre de producto (DatabaseMetaData.getDatabaseProductName, p.e.
   * "Microsoft SQL Server", "Oracle", "H2") o del que devuelve toString.
   * Cualquier otro nombre da el desconocido.
   */
  public static DbmsType get(String productName)
  {
    String name = productName.replace(" ", "").toUpperCase();
    if (name.contains("SQLSERVER"))
      return SQLSERVER;
    if (name.startsWith("ORACLE"))
      return ORACLE;
    if (name.equals("H2"))
      return H2;
    return UNKNOWN;
  }

  public boolean isUnknown()
  {
    return this == UNKNOWN;
  }

  public boolean isSQLServer()
  {
    return this == SQLSERVER;
  }

  public boolean isOracle()
  {
    return this == ORACLE;
  }

  /**
   * Nombre del DBMS ("" si es desconocido); get(toString()) devuelve el mismo tipo
   */
  public String toString()
  {
    return name;
  }

  /**
   * Mensaje corto de un error conocido del DBMS contenido en el mensaje dado (tiempo agotado,
   * columna o tabla desconocida), o "unknown" si no es ninguno de ellos
   */
  public String getKnownError(String msg)
  {
    if (this == H2)
      for (int i = 0; i < H2_ERRORS.length; i++)
        if (msg.contains(H2_ERRORS[i][0]))
          return H2_ERRORS[i][1];
    return "unknown";
  }

  /**
   * Clausula que limita las filas, a poner tras SELECT (SQL Server), o "" si no la hay
   */
  public String getMaxRowSelectClause(long maxRows)
  {
    return this == SQLSERVER ? "TOP " + maxRows : "";
  }

  /**
   * Condicion que limita las filas, en el WHERE de una consulta exterior (Oracle), o "" si no la hay
   */
  public String getMaxRowCondition(long maxRows)
  {
    return this == ORACLE ? "ROWNUM <= " + maxRows : "";
  }

  /**
   * Clausula que limita las filas, a poner al final de la consulta (H2), o "" si no la hay
   */
  public String getMaxRowsLimitClause(long maxRows)
  {
    return this == H2 ? "FETCH FIRST " + maxRows + " ROWS ONLY" : "";
  }

  /**
   * SQL que devuelve como mucho maxRows filas de la consulta dada (la misma si el DBMS es desconocido)
   */
  public String getSqlLimitRows(String sql, long maxRows)
  {
    if (this == SQLSERVER)
      return "SELECT " + getMaxRowSelectClause(maxRows) + " * FROM (" + sql + ") AS limitrows";
    if (this == ORACLE)
      return "SELECT * FROM (" + sql + ") WHERE " + getMaxRowCondition(maxRows);
    if (this == H2)
      return sql + " " + getMaxRowsLimitClause(maxRows);
    return sql;
  }
}
