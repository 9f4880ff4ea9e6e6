package in2test.util.schema.ids;

/**
 * Identificador de columna de base de datos: [ [ [ [database.] schema.] table.] t_column]
 * Incluye:
 *   tabId: Identificador de tabla de base de datos
 *   column: Nombre de columna
 */
public class SchemaColumnIdentifier extends SchemaSimpleIdentifier
{

  private SchemaTableIdentifier tabId = null;
  private String col = "";

  /**
   * Crea identificador de columna a partir de string tipo: [ [ [ [database.] schema.] table.] t_column]
   * @param defCat catálogo por defecto
   * @param defSch esquema por defecto
   * @param name string a parsear
   * @param processQuotes si true: procesa quotes, qitándolos
   */
  public SchemaColumnIdentifier(String defCat, String defSch, String name, boolean processQuotes)
  {
    // The column comes from the last of four parts and the table from the one before it. Any
    // catalog and schema parts are passed on to the table identifier.
    String[] comp= StrQuoted.splitQuotedRight(name, '"', '"', '.', 4);
    col   = processIdentifier(comp[3], processQuotes);
    // If the table part is empty, tabId stays null and isQualifiedByTable returns false.
    if (!comp[2].equals("")) tabId = new SchemaTableIdentifier(defCat, defSch, comp[0], comp[1], comp[2], processQuotes);
  }

  public String getCol()
  {
    return col;
  }

  public SchemaTableIdentifier getTabId()
  {
    return tabId;
  }

  public boolean isQualifiedByTable()
  {
    return tabId!=null;
  }

  /**
   * Devuelve el nombre de columna calificado con tabla, esquema y catálogo, si los hay, pero aplicando defaults
   * @param defCat catálogo por defecto
   * @param defSch esquema por defecto
   *
   */
  public String getDefaultQualifiedColumnName(String defCat, String defSch)
  {
    String qTable= "";
    // Only a table-qualified column gets a prefix and dot. For example, an unqualified "c" comes
    // back as "c".
    if (tabId!=null) qTable= tabId.getDefaultQualifiedTableName(defCat, defSch)+".";
    return qTable + col;
  }

}
