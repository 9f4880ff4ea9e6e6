package in2test.sql.schema;

import in2test.portable.JavaCs;
import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLWriter;
import in2test.util.Chars;
import in2test.util.In2testException;
import in2test.util.Msg;
import in2test.util.Str;
import in2test.util.schema.SchemaWriter;
import in2test.util.schema.ids.SchemaSimpleIdentifier;
import in2test.util.xml.XNode;

import java.io.StringWriter;

/**
* SQL schema column.
*/
public class SQLColumn extends SQLSchemaElement {
    
    /**
     * Kind of SQL term this object stands for. Only C_COLUMN entries are compared by data type,
     * key and table in equals, and only they get a table qualifier in fullName.
     */
    private enum ColumnType { C_COLUMN, C_PARAMETER, C_CONSTANT, C_EXPRESSION, C_UNKNOWN_FUNCTION, C_UNDEFINED };

    private XNode coXml = null;
    private ColumnType coType = ColumnType.C_UNDEFINED;

    // Data types: 0 text, 1 integer, 2 decimal, 3 real, 4 boolean, 5 date, 6 time, 7 timestamp, 8 interval
    private int dType = SQLKeyword.DT_UNKNOWN;
    /**
     * Size text given to the first constructor, either "precision" or "precision,scale"; "10,2"
     * gives precision 10 and scale 2.
     */
    private String dSize = "";
    private int precision = 0;
    private int scale = 0;
    private String fk = "";
    private String ddlType = "";
    private boolean isNotNull = true;
    private boolean isKey = false;

    private String checkIn = "";
    private String checkInEnglish = "";
    private String checkInDesc = "";
    private String checkInEnglishDesc = "";
    private String checkMin = "";
    private String checkMax = "";

    private SQLTable table = null;
    private String colAlias = "";
    public String colQuote = "";


public SQLColumn(
  final String colName,
  final int dType,
  final String ddlType,
  final boolean isNotNull,
  final boolean isKey,
  final String dataSize,
  final String fk
) {
    setName(colName);
    this.coType = ColumnType.C_COLUMN;
    this.dType = dType;
    this.ddlType = ddlType;
    this.isNotNull = isNotNull;
    this.isKey = isKey;
    this.dSize = dataSize;
    if (dSize!=null && dSize.length()>0) {
        String[] ps = Str.split(dSize,",");
        this.precision = Integer.parseInt(ps[0]);
        // Goes through setScale so that an integer type with a nonzero scale becomes decimal;
        // "8,3" with dType 1 ends as dType 2.
        if (ps.length>1) setScale(Integer.parseInt(ps[1]));
    }
    this.fk = fk;

    // Validate and adjust data type; a decimal without scale is converted to integer
    if (this.dType==SQLKeyword.DT_EXACT_NUMERIC && this.scale==0) this.dType = SQLKeyword.DT_INTEGER;
}



/**
* Creates a column.
* @param colName Column name as typed in SQL
* @param xmNode Node with column definition
*/
@SuppressWarnings("unchecked")
public SQLColumn(final String colName, final XNode xmNode) {
    setName(colName);
    coXml = xmNode;
    // The kind and data type come from the first one or two characters of the name, so the name
    // must not be empty.
    configureColumnType(colName, xmNode);
}



public boolean isNotNull() { return isNotNull; }
public boolean isKey() { return isKey; }
public String getCheckIn() { return checkIn; }
public String getCheckInEnglish() { return checkInEnglish; }
public String getCheckInDesc() { return checkInDesc; }
public String getCheckInEnglishDesc() { return checkInEnglishDesc; }
public String getCheckMin() { return checkMin; }
public String getCheckMax() { return checkMax; }
public void setCheckMax(final String checkMax) { this.checkMax = checkMax; }
public void setCheckMin(final String checkMin) { this.checkMin = checkMin; }
public void setCheckIn(final String checkIn) { this.checkIn = checkIn; }
public void setCheckInEnglish(final String checkInEnglish) { this.checkInEnglish = checkInEnglish; }
public void setCheckInDesc(final String checkInDesc) { this.checkInDesc = checkInDesc; }
public void setCheckInEnglishDesc(final String checkInEnglishDesc) { this.checkInEnglishDesc = checkInEnglishDesc; }

public boolean isSQLTable() { return false; }
public boolean isSQLColumn() { return true; }

/**
 * A null argument throws instead of returning false. Two C_COLUMN entries match only when type,
 * nullability, key flag, name and table name agree, ignoring case, and both have a table. Any
 * other pair is compared by name only.
 */
public final boolean equals(final SQLColumn other) {

    boolean same = false;

    // Nulo no se compara
    if (other==null) throw new In2testException("SQLColumn.equals", "Column to compare can't be null");

    // Si ambos son columnas...
    if (coType==other.coType && coType==ColumnType.C_COLUMN) {
        // Si tienen los atributos mas importantes de mismo signo y de misma tabla
       if (dType == other.dType &&
           isNotNull == other.isNotNull &&
           isKey == other.isKey &&
           name().equalsIgnoreCase(other.name()) &&
           table != null && other.table != null &&
           table.name().equalsIgnoreCase(other.table.name())
       ) same = true;
    } else {
        // Si alguna no es tipo columna solo comprobar el nombre
        if (name().equalsIgnoreCase(other.name())) same = true;
    }
    return same;

}


/**
 * Only columns may be passed here; a table fails the cast.
 */
public boolean equals(final SQLSchemaElement other) { return this.equals((SQLColumn)other); }


public void addToIndex(SQLCollectionIndex index) { index.add(name(), this); }


public final String getAlias() { return colAlias; }


public final SQLTable getTable() { return table; }


public final void setTable(SQLTable tab) { table = tab; }


public final void setAlias(String colAlias) { this.colAlias = colAlias; }


/**
* Returns true if this column corresponds to parameter table.
* @param tab Target table
* @return boolean True if in table
*/
public final boolean isIn(SQLTable tab) { return table.equals(tab); }


/**
* Returns true if this column is one of the columns or belongs to one of the tables in the collection.
* @param coll Target tables or columns.
* @return boolean True if in the collection.
*/
public final boolean isIn(final SQLCollection coll) {

    if (coll == null) return false;

    for (int i=0; i<coll.count(); i++) {
        SQLSchemaElement item = coll.getItem(i);
        if (item.isSQLColumn()) {
            if (equals((SQLColumn)item)) return true;
        } else if (item.isSQLTable()) {
            // A constant, parameter or expression returns false at the first table in the
            // collection, even if a later column item would match.
            if (coType != ColumnType.C_COLUMN) return false;
            if (isIn((SQLTable)item)) return true;
        } else {
            throw new In2testException("SQLSchema.isIn", "Collection item is not SQLTable or SQLColumn");
        }
    }
    return false;

}

public String name() {
    // Date or time constants and expressions are named by their SQL text rebuilt from the XML
    // node, not by the stored name.
    if ((coType == ColumnType.C_CONSTANT && isDateOrTime()) || coType == ColumnType.C_EXPRESSION) return SQLWriter.getSQL(coXml);
    if ("".equals(colQuote)) return super.name();
    return SchemaSimpleIdentifier.getQuotedName(super.name(), colQuote);
}


public String fullName() {
    if (getTable() == null) return name();
    // Columns of generated derived tables, whose names start with "$DERIVED$TABLE$", are left
    // unqualified.
    if (getTable().getTableType() == SQLTable.SQLTableType.T_DERIVED &&
        Str.substring(table.name(), 0, "$DERIVED$TABLE$".length()).equals("$DERIVED$TABLE$")) return name();
    // Only real columns of non-pseudo tables are qualified, e.g. "t.c".
    if (coType == ColumnType.C_COLUMN && getTable().getTableType() != SQLTable.SQLTableType.T_PSEUDO) return table.name() + "." + name();
    else return name();
}


/**
 * The data type is set before the scale, so the final integer or decimal choice follows the new
 * scale. setDataType alone only sees the old scale.
 */
public final void setDataScaleNullable(int dataType, int precision, int scale, boolean nullable) {
    setDataType(dataType);
    setPrecision(precision);
    setScale(scale);
    setNullable(nullable);
}

public final void setNullable(boolean nullable) { isNotNull = !nullable; }


/**
 * With the current scale at 2, setDataType(1) stores 2. With scale 0, setDataType(2) stores 1.
 */
public final void setDataType(int t) {
    dType = t;
    // Validate and adjust data type; switch between integer and decimal depending on the scale
    if (t==SQLKeyword.DT_EXACT_NUMERIC && scale==0) dType = SQLKeyword.DT_INTEGER;
    if (t==SQLKeyword.DT_INTEGER && scale!=0) dType = SQLKeyword.DT_EXACT_NUMERIC;
}


public final void setDataType(int t, String ddl) {
    setDataType(t);
    ddlType = ddl;
}


public final int getDataType() { return dType; }


public final String getDataSize() { return dSize; }


public final void setScale(int s) {
    scale = s;
    // Validate and adjust data type; switch between integer and decimal depending on the scale
    if (dType==SQLKeyword.DT_EXACT_NUMERIC && s==0) dType = SQLKeyword.DT_INTEGER;
    if (dType==SQLKeyword.DT_INTEGER && s!=0) dType = SQLKeyword.DT_EXACT_NUMERIC;
}


public final int getScale() { return scale; }


public final void setPrecision(int p) { precision = p; }


public final int getPrecision() { return precision; }


public final XNode getXml() { return coXml; }


public final boolean isText() {
    return (dType == SQLKeyword.DT_CHARACTER);
}


public final boolean isNumber() {
    return (dType == SQLKeyword.DT_INTEGER || dType == SQLKeyword.DT_EXACT_NUMERIC || dType == SQLKeyword.DT_APPROXIMATE_NUMERIC);
}


public final boolean isInt() {
    return (dType == SQLKeyword.DT_INTEGER);
}


public final boolean isFloatOrDecimal() {
    return (dType == SQLKeyword.DT_EXACT_NUMERIC || dType == SQLKeyword.DT_APPROXIMATE_NUMERIC);
}


public final boolean isBoolean() {
    return (dType == SQLKeyword.DT_LOGICAL);
}


public final boolean isDateTime() {
    return (dType == SQLKeyword.DT_DATE || dType == SQLKeyword.DT_TIME || dType == SQLKeyword.DT_DATETIME);
}

public final boolean isInterval() {
    return (dType == SQLKeyword.DT_INTERVAL);
}

/**
 * Unlike isDateTime, this also accepts interval (8).
 */
public final boolean isDateOrTime() {
    return (dType == SQLKeyword.DT_DATE || dType == SQLKeyword.DT_TIME || dType == SQLKeyword.DT_DATETIME || dType == SQLKeyword.DT_INTERVAL);
}

/**
 * True only when both columns have the same date, time, timestamp or interval type. Date against
 * timestamp gives false.
 */
public final boolean isDateTimeCompatibleWith(SQLColumn col) {
    if (dType == col.dType) {
        if (dType == SQLKeyword.DT_DATE) return true;
        if (dType == SQLKeyword.DT_TIME) return true;
        if (dType == SQLKeyword.DT_DATETIME) return true;
        if (dType == SQLKeyword.DT_INTERVAL) return true;
    }
    return false;
}

/**
* Returns an array of the available SQL DDL type names
* @return Array of available SQL DDL type names
*/
public static String[] getAllDDLTypes() {
    return SQLKeyword.getAllDataTypes();
}


public final String getDDLType() {
    return ddlType.toUpperCase();
}


public final String getDDLSize() { return dSize; }


public final String getDDLNull() {
  if (isNotNull) return "NOT NULL"; else return "";
}


public final String[] getCheckInValues(final String lang) {
    return getCheckInValues(lang, checkIn, checkInEnglish, true);
}


private String[] getCheckInValues(
  final String lang,
  final String checkEs,
  final String checkEn,
  final boolean trimQuote
) {
    // Any language other than "es" or "en" yields an empty array.
    if (lang.equals("es")) return parseCheckInValues(checkEs, trimQuote);
    else if (lang.equals("en")) return parseCheckInValues(checkEn, trimQuote);
    else return new String[0];
}


/**
 * Values are comma-separated and trimmed. With trimQuote, one leading and one trailing quote are
 * removed, so " 'A', 'B' " gives ["A","B"]. The split is by character only, so a comma inside
 * quotes also splits.
 */
private String[] parseCheckInValues(String check, final boolean trimQuote) {
   check = check.trim();
   if (check.equals("")) return new String[0];
   String[] vals = JavaCs.splitByChar(check, ',');
   for (int i=0; i<vals.length; i++) {
      vals[i] = vals[i].trim();
      if (trimQuote && vals[i].startsWith("'"))
         vals[i] = vals[i].substring(1, vals[i].length());
      if (trimQuote && vals[i].endsWith("'"))
         vals[i] = vals[i].substring(0, vals[i].length()-1);
   }
   return vals;
}


public String getCheckInWithDesc(
   final String pairSeparator,
   final String allSeparator
) {
   return getCheckInWithDescKeyValues(checkIn, checkInDesc, pairSeparator, allSeparator);
}


public String getCheckInEnglishWithDesc(
   final String pairSeparator,
   final String allSeparator
) {
   return getCheckInWithDescKeyValues(checkInEnglish, checkInEnglishDesc, pairSeparator, allSeparator);
}


private String getCheckInWithDescKeyValues(
   final String keys,
   final String values,
   final String pairSeparator,
   final String allSeparator
) {
   // Quotes are kept here. Descriptions pair with keys by position: keys "A,B", descriptions "x",
   // pair "=", all ";" gives "A=(x);B".
   String[] allCheck = parseCheckInValues(keys, false);
   String[] allDesc = parseCheckInValues(values, false);
   StringWriter sw = new StringWriter();
   for (int i=0; i<allCheck.length; i++) {
       sw.write((i==0)?"":allSeparator);
       sw.write(allCheck[i]);
       if (allDesc.length > i)
          sw.write(pairSeparator + "(" + allDesc[i] + ")");
   }
   return sw.toString();
}


/**
* Returns true when the column is of undefined type.
*/
public final boolean isUndefined() { return (coType == ColumnType.C_UNDEFINED); }


/**
* Returns true when the column is of column type, not constant or a parameter
*/
public final boolean isColumn() { return (coType == ColumnType.C_COLUMN); }


/**
* Returns true when the column is nullable
*/
public final boolean isNullable() { return (!isNotNull); }


/**
* Returns true when the column is of constant type
*/
public final boolean isConstant() { return (coType == ColumnType.C_CONSTANT); }

/**
* Returns true when the column is of parameter type
*/
public final boolean isParameter() { return (coType == ColumnType.C_PARAMETER); }


/**
* Returns true when the column is an expression type
*/
public final boolean isExpression() { return (coType == ColumnType.C_EXPRESSION); }


/**
* Returns true when the column has no indication about its data type (text or numeric)
*/
public final boolean hasUndefinedType() { return (dType == SQLKeyword.DT_UNKNOWN); }


/**
* Returns true when the column is a generic UDF
*/
public final boolean isGenericFunction() { return (coType == ColumnType.C_UNKNOWN_FUNCTION); }


/**
* Returns true when the column allows nulls
*/
public final boolean nullsAllowed() { return isNullable(); }


/**
 * Constants start with a quote, a digit, or a sign followed by a digit. Parameters start with "?",
 * ":" or "@". ODBC escapes start with "<". Anything else must be an identifier.
 */
private void configureColumnType(
  String col,
  final XNode xmNode
) {
    if (col==null)
        throw new In2testException("SQLColumn.configureColumnType", "Column "+col+" is null");

    col = col.trim();
    String c = col.substring(0, 1).toLowerCase();
    // c2 defaults to a space, so a lone "+" or "-" is not taken as a number and is rejected as an
    // identifier.
    String c2 = " "; if ((col==null?0:col.length())>1) c2 = col.substring(1, 2).toLowerCase();

    if (c.equals("'")) {
        // Is a text value
        coType = ColumnType.C_CONSTANT;
        dType = SQLKeyword.DT_CHARACTER;
    } else if ((Chars.asc(c) >= Chars.asc("0") && Chars.asc(c) <= Chars.asc("9")) ||
        ((c.equals("+") || c.equals("-")) && (Chars.asc(c2) >= Chars.asc("0") && Chars.asc(c2) <= Chars.asc("9")))) {
        // Is a number
        coType = ColumnType.C_CONSTANT;
        dType = SQLKeyword.DT_INTEGER;
        // Buscar si tiene un punto decimal. Si lo hay, cambia el tipo a decimal
        int posDecimal = col.indexOf('.') + 1;
        if (posDecimal>=1) { // es numero con punto
            dType = SQLKeyword.DT_EXACT_NUMERIC;
            // The scale is the count of characters after the dot: "12.345" gives 3.
            int sc = col.substring(posDecimal, col.length()).length();
            if (sc <= 0) sc = 1; // Constantes con el punto al final les considera que tienen un decimal
            setScale(sc);
        }
    } else if (c.equals("?")) {
        // Is a parameter
        coType = ColumnType.C_PARAMETER;
        dType = SQLKeyword.DT_UNKNOWN;
        // Typed parameters carry a type letter before a trailing "?", taken from the last two
        // characters. Names shorter than 4 characters keep dType -1.
        if (col.length()>=4) {
            String last = col.substring(col.length()-2, col.length());
            if (last.equals("c?")) dType = SQLKeyword.DT_CHARACTER;
            if (last.equals("i?")) dType = SQLKeyword.DT_INTEGER;
            if (last.equals("d?")) dType = SQLKeyword.DT_EXACT_NUMERIC;
            if (last.equals("r?")) dType = SQLKeyword.DT_APPROXIMATE_NUMERIC;
            if (last.equals("b?")) dType = SQLKeyword.DT_LOGICAL;
            if (last.equals("t?")) dType = SQLKeyword.DT_TIME;
            if (last.equals("u?")) dType = SQLKeyword.DT_DATE;
            if (last.equals("v?")) dType = SQLKeyword.DT_DATETIME;
            if (last.equals("n?")) dType = SQLKeyword.DT_INTERVAL;
            // is a decimal but scale is to be set
            if (dType == SQLKeyword.DT_EXACT_NUMERIC) scale = 1;
        }
    } else if (c.equals(":") || c.equals("@")) {
        // Is a host variable
        coType = ColumnType.C_PARAMETER;
        dType = SQLKeyword.DT_UNKNOWN;
    } else if (c.equals("<")) {
        // Is an ODBC scoped constant
        coType = ColumnType.C_EXPRESSION;
        dType = SQLKeyword.DT_UNKNOWN;
        if (xmNode != null) {
            SQLKeyword dKey = SQLKeyword.key(xmNode);
            // An ODBC escape stays an expression unless its keyword is a date, time, timestamp or
            // interval with child nodes.
            if (dKey.isDateOrTime() && xmNode.hasChildNodes()) {
                coType = ColumnType.C_CONSTANT;
                if (dKey.isDate()) dType = SQLKeyword.DT_DATE;
                else if (dKey.isTime()) dType = SQLKeyword.DT_TIME;
                else if (dKey.isDateTime()) dType = SQLKeyword.DT_DATETIME;
                else if (dKey.isInterval()) dType = SQLKeyword.DT_INTERVAL;
            }
        }
    } else {
        // Is an ANSI identifier
        if ((Chars.asc(c)<Chars.asc("a") || Chars.asc(c)>Chars.asc("z")) &&
            !c.equals("\"") && !c.equals("[")) {
            // After lowercasing, identifiers must start with a letter a-z, a double quote or "[";
            // anything else, an underscore for instance, throws.
            throw new In2testException("SQLSchema.getColumnType", Msg.get(
              "Illegal character in identifier start {0}",
              "Caracter ilegal en el comienzo del identificador {0}", col
            ));
        }
        // An identifier whose XML parent is a generic function is treated as an unknown function.
        if (findGenericFunction(xmNode)) coType = ColumnType.C_UNKNOWN_FUNCTION;
        else coType = ColumnType.C_UNDEFINED;
        dType = SQLKeyword.DT_UNKNOWN;
    }
}


/**
* Busca si el xml apunta a un elemento descendiente de una funcion generica
*/
@SuppressWarnings("unchecked")
public final boolean findGenericFunction(XNode xmNode) {
    XNode xn = xmNode;
    if (xn==null) return false;
    // The parent node is checked, not the node itself.
    xn = xn.parentNode();
    if (xn==null) return false;
    SQLKeyword dKey = SQLKeyword.key(xn);
    return dKey.isGenericFunction();
}


public final String getFk() { return fk; }


public final boolean hasFk() { return !(getFk().trim().equals("")); }


public final boolean references(final SQLColumn toCol) {
    String myFk = fk.toLowerCase();
    if (myFk==null || myFk.length()==0) return false;
    boolean ref = false;
    // If the referenced table is an alias, its prefix is replaced by the aliased table name before
    // comparing with fk, ignoring case. Alias "e" of "emp" turns "e.id" into "emp.id".
    if (toCol.table.getAliasOf().equals("")) {
        if (toCol.fullName().equalsIgnoreCase(myFk)) ref = true;
    } else {
        String toColNoAlias = Str.replace(toCol.fullName(), toCol.table.name()+".", toCol.table.getAliasOf()+".");
        if (toColNoAlias.equalsIgnoreCase(myFk)) ref = true;
    }
    return ref;
}



public String toString() {

    String s = "";
    if (table!=null) s = table.name()+".";
    s += name();
    if (!colAlias.equals("")) s += " AS " + colAlias;
    // Debug form, e.g. "t.c AS x[C_COLUMN 1 Key NotNull FK(o.id)]".
    s += "[" + coType.toString() + " " + dType ;
    if (isKey) s += " Key";
    if (isNotNull) s += " NotNull";
    if (!fk.equals("")) s += " FK(" + fk + ")";
    return s + "]";
}


public void write(SchemaWriter s) {
    // The kind is written only for non-columns. The English name is left empty when it equals the
    // default name.
    String cot = coType != ColumnType.C_COLUMN ? coType.toString() : "";
    String enName = name().equals(name("en")) ? "" : name("en");
    s.writeColumn(name(), enName, cot, getDDLType(), "", precision, scale, isKey, isNotNull, fk, "", checkIn, checkInEnglish, checkInDesc, checkInEnglishDesc, checkMin, checkMax, "");
}


}
