package in2test.util.schema.ids;

/**
 * Identificador de tabla de base de datos: [ [catalog.] schema.] table
 * Incluye:
 *   cat, sch: catálogo y esquema (los de por defecto si no se indican)
 *   tab: Nombre de tabla
 */
public class SchemaTableIdentifier extends SchemaSimpleIdentifier
{

  private String cat = "";
  private String sch = "";
  private String tab = "";

  /**
   * Crea identificador de tabla a partir de string tipo: [ [catalog.] schema.] table
   */
  public SchemaTableIdentifier(String defCat, String defSch, String name, boolean processQuotes)
  {
    String[] comp = StrQuoted.splitQuotedRight(name, '"', '"', '.', 3);
    fill(defCat, defSch, comp[0], comp[1], comp[2], processQuotes);
  }

  /**
   * Crea identificador de tabla a partir de sus componentes ya separadas
   */
  public SchemaTableIdentifier(String defCat, String defSch, String cat, String sch, String tab, boolean processQuotes)
  {
    fill(defCat, defSch, cat, sch, tab, processQuotes);
  }

  private void fill(String defCat, String defSch, String cat, String sch, String tab, boolean processQuotes)
  {
    this.cat = cat.trim().equals("") ? defCat : processIdentifier(cat, processQuotes);
    this.sch = sch.trim().equals("") ? defSch : processIdentifier(sch, processQuotes);
    this.tab = processIdentifier(tab, processQuotes);
  }

  public String getCat()
  {
    return cat;
  }

  public String getSch()
  {
    return sch;
  }

  public String getTab()
  {
    return tab;
  }

  /**
   * Devuelve el nombre de tabla calificado con esquema y catálogo, omitiendo los que coinciden
   * con los de por defecto (sin distinguir mayúsculas y minúsculas)
   */
  public String getDefaultQualifiedTableName(String defCat, String defSch)
  {
    boolean defaultCat = cat.equals("") || cat.equalsIgnoreCase(defCat);
    boolean defaultSch = sch.equals("") || sch.equalsIgnoreCase(defSch);
    if (defaultCat && defaultSch)
      return tab;
    else if (defaultCat)
      return sch + "." + tab;
    else
      return cat + "." + sch + "." + tab;
  }

}
