package in2test.util.schema.ids;

import in2test.portable.JavaCs;

/**
 * Identificador de schema SQL (= database)
 * [ catalog.] schema
 *   cat: Nombre de catálogo
 *   sch: Nombre de esquema
 */
public class SchemaIdentifier extends SchemaSimpleIdentifier {

//******
//Atributos

  private String cat = "";
  private String sch = "";
  private boolean processQuotes = true;

//******
//Métodos

  /**
   * Constructor
   * @param catalog catálogo
   * @param schema esquema
   */
  public SchemaIdentifier(String catalog,String schema) {
    fill(catalog,schema);
  }

  /**
   * Constructor a partir de identificador de base de datos, tipo: [ catalog.]schema
   * @param database nombre de database
   */
  public SchemaIdentifier(String database) {
    // There are at most two parts: comp[0] is taken as the catalog and comp[1] as the schema.
    String[] comp = StrQuoted.splitQuotedRight(database,'"','"','.',2);
    fill(comp[0],comp[1]);
  }

  private void fill(String catalog,String schema)
  {
    // A null argument leaves the field at its empty default, so cat and sch are not null after
    // construction.
    if (catalog!=null) this.cat = catalog.trim();
    if (schema!=null) this.sch = schema.trim();
  }

  public String getSch()
  {
    return sch;
  }

  public String getCat()
  {
    return cat;
  }

  public void setSch(String schName)
  {
    // The value is stored as given, without the trimming that fill applies.
    this.sch=schName;
  }

  public void setCat(String catName)
  {
    this.cat=catName;
  }

  public String toString()
  {
    // The catalog prefix is added only when the catalog is set. For example, cat "c" and sch "s"
    // give "c.s", and an empty cat gives just "s".
    String nom = cat.equals("") ? "" : processIdentifier(cat,processQuotes) + ".";
    nom += processIdentifier(sch,processQuotes);
    return nom;
  }

  /**
   * Devuelve true si id coincide completamente con el actual
   * (sin distinguir mayúsculas y minúsculas)
   */
  public boolean equals(SchemaIdentifier id)
  {
    // This overloads Object.equals rather than overriding it, so equals(Object) and hash-based
    // collections do not use it.
    if (id==null) throw new RuntimeException("SchemaIdentifier.equal: Identifier to compare can't be null");
    if (!JavaCs.equalsIgnoreCase(this.cat,id.cat)) return false;
    if (!JavaCs.equalsIgnoreCase(this.sch,id.sch)) return false;
    return true;
  }

  /**
   * Devuelve true si tiene componentes "similares"
   * Es decir, cada componente está informada en ambos identificadores o en ninguno
   */
  public boolean similarComponents(SchemaIdentifier id)
  {
    // Only whether each part is present is compared, not the values. "a.b" and "c.d" are similar,
    // but "b" and "a.b" are not.
    if ( !("".equals(this.cat)) && "".equals(id.cat) ) return false;
    if ( "".equals(this.cat) && !("".equals(id.cat)) ) return false;
    if ( !("".equals(this.sch)) && "".equals(id.sch) ) return false;
    if ( "".equals(this.sch) && !("".equals(id.sch)) ) return false;
    return true;
  }

}
