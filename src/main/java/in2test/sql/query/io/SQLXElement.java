package in2test.sql.query.io;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL text of each element of the parsed XML: get(tag) is the text written before the children of
 * the element, get("/" + tag) the text written after them.
 * <p>
 * An unknown tag gives "": SQLWriter then writes the tag name itself (this is how data types such
 * as varchar print). Elements that only give structure have a blank text, so that they write
 * nothing.
 */
public class SQLXElement {
  private static final Map<String, String> sql = new HashMap<String, String>();

  static {
    // tag, text before, text after
    add("sql", " ", "");
    add("select", "SELECT", "");
    add("selectdistinct", "SELECT DISTINCT", "");
    add("selectall", "SELECT ALL", "");
    add("from", "FROM", "");
    add("where", "WHERE", "");
    add("groupby", "GROUP BY", "");
    add("having", "HAVING", "");
    add("orderby", "ORDER BY", "");
    add("limit", "LIMIT", "");
    add("createview", "CREATE VIEW", "AS");
    add("unionblock", " ", "");
    add("union", "UNION", "");
    add("unionall", "UNION ALL", "");
    add("intersect", "INTERSECT", "");
    add("except", "EXCEPT", "");
    add("asc", "ASC", "");
    add("desc", "DESC", "");
    // select list, aliases, joins
    add("coma", ",", "");
    add("alias", "AS", "");
    add("aliasnoas", " ", "");
    add("asterisk", "*", "");
    add("innerjoin", "INNER JOIN", "");
    add("leftjoin", "LEFT OUTER JOIN", "");
    add("rightjoin", "RIGHT OUTER JOIN", "");
    add("outerjoin", "FULL OUTER JOIN", "");
    add("crossjoin", "CROSS JOIN", "");
    add("on", "ON", "");
    add("mutaon", "MUTAON", "");
    add("using", "USING (", ")");
    add("derivedtable", "(", ")");
    add("derivedcolumnlist", "(", ")");
    // conditions and predicates
    add("and", "AND", "");
    add("or", "OR", "");
    add("hpar", " ", "");
    add("par", "(", ")");
    add("not", "NOT (", ")");
    add("eq", "=", "");
    add("ne", "<>", "");
    add("gt", ">", "");
    add("lt", "<", "");
    add("ge", ">=", "");
    add("le", "<=", "");
    add("like", "LIKE", "");
    add("notlike", "NOT LIKE", "");
    add("escape", "ESCAPE", "");
    add("between", "BETWEEN", "");
    add("notbetween", "NOT BETWEEN", "");
    add("in", "IN (", ")");
    add("notin", "NOT IN (", ")");
    add("isnull", " ", "IS NULL");
    add("isnotnull", " ", "IS NOT NULL");
    add("exists", "EXISTS (", ")");
    add("notexists", "NOT EXISTS (", ")");
    add("all", "ALL (", ")");
    add("any", "ANY (", ")");
    add("some", "SOME (", ")");
    add("subq", "(", ")");
    add("oracle86left", " ", "(+)");
    add("oracle86right", " ", "(+)");
    add("sqlserver86left", " ", "*");
    add("sqlserver86right", "*", "");
    add("true", "TRUE", "");
    add("null", "NULL", "");
    // expressions and functions
    add("a", " ", "");
    add("plus", "+", "");
    add("minus", "-", "");
    add("times", "*", "");
    add("div", "/", "");
    add("mod", "%", "");
    add("strconcat", "||", "");
    add("uplus", "+", "");
    add("uminus", "-", "");
    add("count", "COUNT(", ")");
    add("countdistinct", "COUNT(DISTINCT", ")");
    add("countx", "COUNT(*)", "");
    add("sum", "SUM(", ")");
    add("sumdistinct", "SUM(DISTINCT", ")");
    add("avg", "AVG(", ")");
    add("avgdistinct", "AVG(DISTINCT", ")");
    add("max", "MAX(", ")");
    add("min", "MIN(", ")");
    add("over", "OVER (", ")");
    add("partitionby", "PARTITION BY", "");
    add("overorderby", "ORDER BY", "");
    add("coalesce", "COALESCE(", ")");
    add("ifnull", "IFNULL(", ")");
    add("nvl", "NVL(", ")");
    add("nullif", "NULLIF(", ")");
    add("abs", "ABS(", ")");
    add("round", "ROUND(", ")");
    add("cast", "CAST(", ")");
    add("castas", "AS", "");
    add("convert", "CONVERT(", ")");
    add("extract", "EXTRACT(", ")");
    add("extractfrom", "FROM", "");
    add("substring", "SUBSTRING(", ")");
    add("substr", "SUBSTR(", ")");
    add("substringfrom", "FROM", "");
    add("substringfor", "FOR", "");
    add("collatekey", "COLLATE", "");
    add("function", " ", "");
    add("fargs", "(", ")");
    add("case", "CASE", "END");
    add("when", "WHEN", "");
    add("then", "THEN", "");
    add("else", "ELSE", "");
    add("date", "DATE", "");
    add("time", "TIME", "");
    add("timestamp", "TIMESTAMP", "");
    add("datetime", "DATETIME", "");
    add("interval", "INTERVAL", "");
    add("year", "YEAR", "");
    add("month", "MONTH", "");
    add("day", "DAY", "");
    add("hour", "HOUR", "");
    add("minute", "MINUTE", "");
    add("second", "SECOND", "");
    add("to", "TO", "");
  }

  private static void add(String tag, String begin, String end) {
    sql.put(tag, begin);
    sql.put("/" + tag, end);
  }

  /** Text of a tag, or of its end if the tag starts with "/"; "" if the tag has none */
  public static String get(String tag) {
    String text = sql.get(tag);
    return text == null ? "" : text;
  }
}
