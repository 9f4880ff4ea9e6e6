package in2test.util.schema;

import in2test.util.Log;
import in2test.util.dbms.DbmsType;
import in2test.util.xml.XEncoding;

import java.io.StringWriter;

/**
 * Write a database schema as XML to a String.
 * <p>
 * The XML written by this class looks like:
 * <pre>
 * &lt;schema dbms=&quot;...&quot; catalog=&quot;...&quot; schema=&quot;...&quot;&gt;
 * &lt;table name=&quot;CUSTOMER&quot;&gt;
 * &lt;column name=&quot;CUSTOMER_ID&quot; type=&quot;INTEGER&quot; ... /&gt;
 * &lt;column name=&quot;EMAIL_ADDRESS&quot; type=&quot;CHAR&quot; size=&quot;40&quot; ... /&gt;
 * &lt;/table&gt;
 * &lt;table name=&quot;ORDER&quot;&gt;
 *   ...
 * &lt;/table&gt;
 * &lt;/schema&gt;
 * </pre>
 */

public class SchemaWriter
  {
  /**
   * Element text accumulates here between calls; toXml wraps it in the schema element, and
   * subclasses write their own elements into it directly.
   */
  protected StringWriter swXml = new StringWriter();
  /**
   * Starts false, so the write methods log nothing unless this field is set.
   */
  boolean logEnabled = false;
  
  // Catalog, schema, and dbms type written as attributes of the schema element.

  private String catalog = "";
  private String schema = "";
  /**
   * Used when no DBMS is given; toXml calls toString on it, so it must not be null.
   */
  private DbmsType dbms = DbmsType.get();


  //---------------------------------------------------------------------------
  /**
   * Do nothing.  Writes an empty schema.
   */
  public SchemaWriter()
  {
  }


  //---------------------------------------------------------------------------
  /**
   * Copy catalog, schema, and dbms information from the SchemaReader.
   */
  public SchemaWriter(SchemaReader sr)
  {
    this.catalog = sr.getCatalog();
    this.schema = sr.getSchema();
    this.dbms = sr.dbms;
  }


  //---------------------------------------------------------------------------
  /**
   * Use the given catalog, schema, and target DBMS type.
   */
  public SchemaWriter(String catalog, String schema, DbmsType dbms)
  {
    this.catalog = catalog;
    this.schema = schema;
    this.dbms = dbms;
  }


  //---------------------------------------------------------------------------
  /**
   * Use the given catalog, schema, and target DBMS (given as a string)
   */
  public SchemaWriter(String catalog, String schema, String dbmsName)
  {
    this.catalog = catalog;
    this.schema = schema;
    // The name is resolved through DbmsType.get rather than stored as text.
    this.dbms = DbmsType.get(dbmsName);
  }


  //---------------------------------------------------------------------------
  /**
   * Write the start of a table, marking it as a view if requested.
   */
  public void beginWriteTable (String tabName, boolean isView)
  {
    String sXml = "";
    sXml += "<table name=\"" + XEncoding.encodeHtmlAttribute(tabName) + "\"";
    if (isView) sXml += " type=\"view\"";
    sXml += ">\n";
    if (logEnabled) Log.write("SchemaWriter.beginWriteTable: " + tabName);
    swXml.write(sXml);
  }


  // ---------------------------------------------------------------------------
  /**
   * Write the start of a table.
   */
  public void beginWriteTable (String tabName)
  {
    this.beginWriteTable(tabName, false);
  }


  //---------------------------------------------------------------------------
  /**
   * Write the end of a table.
   */
  public void endWriteTable()
  {
    swXml.write("</table>\n");
    if (logEnabled) Log.write("SchemaWriter.endWriteTable");
  }


  //---------------------------------------------------------------------------
  /**
   * Write a column.  Empty string attributes are omitted.
   */
  public void writeColumn (String colName, String colType, String colSubType, 
      int colSize, int decimalDigits, boolean isKey, boolean isNotNull, 
      String foreignKey, String foreignKeyName, 
      String checkIn, String defaultValue)
  {
    writeColumn(colName, "", "", colType, colSubType, colSize, decimalDigits, isKey, isNotNull,
        foreignKey, foreignKeyName, checkIn, "", "", "", "", "", defaultValue);
  }


  //---------------------------------------------------------------------------
  /**
   * Write a column with its english name, the kind of a column that is not a table column
   * (parameter, constant, expression...), the english and descriptive texts of its checkin
   * values and its minimum and maximum.  Empty string attributes are omitted.
   */
  public void writeColumn (String colName, String enName, String colKind,
      String colType, String colSubType, 
      int colSize, int decimalDigits, boolean isKey, boolean isNotNull, 
      String foreignKey, String foreignKeyName, 
      String checkIn, String checkInEnglish, String checkInDesc, String checkInEnglishDesc,
      String checkMin, String checkMax, String defaultValue)
  {
    String s = "<column name=\"" + XEncoding.encodeHtmlAttribute(colName) + "\"";
    if (!enName.equals("")) {
      s += " enname=\"" + XEncoding.encodeHtmlAttribute(enName) + "\"";
    }
    s += " type=\"" + XEncoding.encodeHtmlAttribute(colType) + "\"";
    // Every string argument must be non-null because each is compared with equals; an empty string
    // means the attribute is left out.
    if (!colSubType.equals("")) {
      s += " subtype=\"" + XEncoding.encodeHtmlAttribute(colSubType) + "\"";
    }
    if (!colKind.equals("")) {
      s += " kind=\"" + XEncoding.encodeHtmlAttribute(colKind) + "\"";
    }
    
    String size = "";
    // Size is written only for a positive colSize, and decimal digits only with it: 10 and 2 give
    // size="10,2", 10 and 0 give "10", and 0 and 2 give no size attribute.
    if (colSize > 0) {
      size = String.valueOf(colSize);
      if (decimalDigits != 0) {
        size += "," + String.valueOf(decimalDigits);
      }
    }
    if (!size.equals("")) s += " size=\"" + XEncoding.encodeHtmlAttribute(size) + "\"";

    if (isKey) s += " key=\"true\"";
    if (isNotNull) s+= " notnull=\"true\"";
    
    if (!foreignKey.equals("")) {
     s += " fk=\"" + XEncoding.encodeHtmlAttribute(foreignKey) + "\"";
    }
    if (!foreignKeyName.equals("")) {
     s += " fkname=\"" + XEncoding.encodeHtmlAttribute(foreignKeyName) + "\"";
    }
    if (!checkIn.equals("")) {
      s += " checkin=\"" + XEncoding.encodeHtmlAttribute(checkIn) + "\"";
    }
    if (!checkInEnglish.equals("")) {
      s += " encheckin=\"" + XEncoding.encodeHtmlAttribute(checkInEnglish) + "\"";
    }
    if (!checkInDesc.equals("")) {
      s += " checkindesc=\"" + XEncoding.encodeHtmlAttribute(checkInDesc) + "\"";
    }
    if (!checkInEnglishDesc.equals("")) {
      s += " encheckindesc=\"" + XEncoding.encodeHtmlAttribute(checkInEnglishDesc) + "\"";
    }
    if (!checkMin.equals("")) {
      s += " checkmin=\"" + XEncoding.encodeHtmlAttribute(checkMin) + "\"";
    }
    if (!checkMax.equals("")) {
      s += " checkmax=\"" + XEncoding.encodeHtmlAttribute(checkMax) + "\"";
    }
    if (!defaultValue.equals("")) {
      s += " default=\"" + XEncoding.encodeHtmlAttribute(defaultValue) + "\"";
    }
    s += " />";
    
    if (logEnabled) Log.write("SchemaWriter.writeColumn: " + s);
    swXml.write(s + "\n");
  }


  //---------------------------------------------------------------------------
  /**
   * Minimal parameters.
   */
  public void writeColumn (String colName, String colType, 
      boolean isKey, boolean isNotNull)
  {
    // Empty strings and a zero size make every optional attribute drop out.
    writeColumn(colName, colType, "", 0, 0, isKey, isNotNull, "", "", "", "");
  }


  //---------------------------------------------------------------------------
  /**
   * Size, null, and key.
   */
  public void writeColumn (String colName, String colType, 
      int colSize, int decimalDigits, 
      boolean isKey, boolean isNotNull, String foreignKey)
  {
    writeColumn(colName, colType, "", colSize, decimalDigits, 
        isKey, isNotNull, foreignKey, "", "", "");
  }


  //---------------------------------------------------------------------------
  /**
   * Write tables given as arrays: tables[i][0][0] is the table name, and each
   * following row is {colName, colType, isKey, isNotNull}.
   */
  public void writeTables(String[][][] tables)
  {
    // Write Table
    for (int i=0; i<tables.length; i++) {
      // Row 0 of each table holds only the name, so every table needs at least that row.
      beginWriteTable(tables[i][0][0]);

      // Write Columns
      for (int j=1; j<tables[i].length; j++) {
        // Rows with an empty column name are skipped; every other row needs four entries. Only the
        // exact lowercase text "true" sets key or notnull.
        if (!tables[i][j][0].equals("")) {
          writeColumn(tables[i][j][0],  // colName
              tables[i][j][1],          // colType
              "true".equals(tables[i][j][2]),// isKey
              "true".equals(tables[i][j][3]));// isNotNull
        }
      }

      endWriteTable();
    }
  }


  //---------------------------------------------------------------------------
  /**
   * Return XML that describes the database schema.
   */
  public String toXml()
  {
    // Each table element already ends in a newline, so the closing schema tag starts on its own
    // line.
    return "<schema" + getCatSchAttrs(catalog, schema, dbms.toString()) + ">"
      + "\n" + swXml.toString() + "</schema>";
  }


  //---------------------------------------------------------------------------
  /**
   * Turn off the logging after each write method.  Calling beginWriteTable,
   * writeColumn, and other methods will not write to the log.
   */
  public void disableLog()
  {
    logEnabled = false;
  }


  //---------------------------------------------------------------------------
  /**
   * Return the XML element attributes for catalog, schema and dbms type.
   * Attributes whose value is an empty string are omitted.
   */
  private String getCatSchAttrs(String catalog, String schema, String dbms)
  {
    String attrs = "";
    // Attributes are written in the order dbms, catalog, schema, and none of the values may be
    // null.
    if (!dbms.equals("")) {
      attrs += " dbms=" + "\"" + XEncoding.encodeHtmlAttribute(dbms) + "\"";
    }
    if (!catalog.equals("")) {
      attrs += " catalog=" + "\"" + XEncoding.encodeHtmlAttribute(catalog) + "\"";
    }
    if (!schema.equals("")) {
      attrs += " schema=" + "\"" + XEncoding.encodeHtmlAttribute(schema) + "\"";
    }
    return attrs;
  }

}
