package in2test.util.schema.ids;

import in2test.portable.JavaCs;

/**
 * Identificador de schema SQL
 * Nombre de base de datos simple, sin punto (no incluye parte de catalog, esquema ni tabla)
 * Incluye:
 *   name: Nombre de database si informada
 *   Quotes de identificación externa, etc
 */
public class SchemaSimpleIdentifier {

  protected SchemaSimpleIdentifier() {
  }

  /**
   * procesa identificador, eliminando quotes (se vuelven a poner si contiene espacios)
   */
  public static String processIdentifier(String sid,boolean processQuotes)
  {
    // The name is trimmed first, so surrounding blanks never count as part of it. A null sid
    // throws.
    String id = sid.trim();
    if (processQuotes) {
      boolean quotedWithBrackets = false;
      if ( isQuoted(id) )
      {
        if (id.charAt(0) == '"')
          id = StrQuoted.trimChar(id, '"');
        else if (id.charAt(0) == '[') {
          // The opening and closing brackets differ, so each end is stripped separately.
          id = StrQuoted.trimChar(id, '[', true, false);
          id = StrQuoted.trimChar(id, ']', false, true);
          quotedWithBrackets = true;
        }
        id = id.trim();
      }
      // A name with spaces is quoted again, keeping brackets if it had them. "[my col]" stays
      // bracketed, while an unquoted my col becomes "my col" in double quotes.
      if ( id.contains(" ") && quotedWithBrackets )
        id= getQuotedName(id, "[");
      else if ( id.contains(" ") )
        id= getQuotedName(id, "\"");
    }
    return id;
  }

  public static boolean isQuoted(String name) {
    return ( StrQuoted.isQuoted(name) || StrQuoted.isQuoted(name, '[', ']') );
  }

  /**
   * Devuelve quote que tiene el identificador ("[" o "\"")
   * Sin quotes, devuelve ""
   *
   */
  public static String getQuote(String name) {
    // A double quote anywhere in the name wins over a bracket, not only at the ends.
    if (name.contains("\""))
      return "\"";
    else if (name.contains("["))
      return "[";
    else
      return "";
  }

  public static String getQuotedName(String name, String quoteValue) {
    name = name.trim();
    if (!isQuoted(name))
      return quoteValue + name + ("[".equals(quoteValue)?"]":quoteValue);
    else
      return name;
  }

  /** devuelve la última componente del identificador SQL, ya que el nombre puede ser compuesto */
  public static String getLastComponent(String name)
  {
    if (name.contains("."))
    {
      String[] components= JavaCs.splitByDot(name);
      // For example, "s.t.c" gives "c".
      return components[components.length-1].trim();
    }
    else
      return name.trim();
  }

}
