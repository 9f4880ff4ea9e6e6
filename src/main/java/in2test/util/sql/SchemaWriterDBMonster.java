package in2test.util.sql;

import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.schema.SchemaWriter;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * Write a DBMonster schema.  
 * <p>
 * Call the following methods:
 * <pre style="margin-left:40px">
 *   setParameters(schemaName, rowsPerTable, nullsPercent, 
 *        dictionary, dictionaryLocation)
 *   beginWriteTable (tabName, isView)
 *   writeColumn (colName, colType, colSize, decimalDigits, 
 *        isKey, isNotNull, foreignKey, foreignKeyName, checkIn)
 *   endWriteTable()
 *   toXml()
 * </pre>
 */

public class SchemaWriterDBMonster extends SchemaWriter
  {
  // Defaults; overridden by configureMyExperiments().
  private boolean useSchemaPrefix = true;
  /**
   * These defaults hold only until setParameters runs, because it always calls
   * configureMyExperiments.
   */
  private int minStringLength = 0;
  private boolean throwUnknownDataType = false;
  private boolean fkAlwaysNotNull = true;

  // Per-table state and parameters set by setParameters().
  private String sXmlNoKeys = "";
  private String sKey1 = "";
  private String sKey2 = "";
  private String currentTable = "";
  private String schemaName = "schema";
  private int rowsPerTable = 0;
  /**
   * With the default of 0, each table asks for the full rowsPerTable.
   */
  private int actualRowCount = 0;
  private int nullsPercent = 10;
  
  private XNode dictionary = null;
  private String dictionaryLocation = "";

  // Hard-coded ranges for the date and number generators.
  private String startDate = "1996-01-01 01:00:00.0 +0100";
  private String endDate   = "2006-12-31 12:24:13.127 +0100";
  private int minValue = 0;
  private int maxValue = 32000;
  
  
  //---------------------------------------------------------------------------
  /**
   * Set basic parameters.
   * <ul>
   * <li> @param schemaName   </li>
   * <li> @param rowsPerTable is the total rows to write for each table (may be 0)</li>
   * <li> @param nullsPercent is the percentage of nulls in nullable columns</li>
   * <li> @param dictionary holds dictionary specifications for columns (may be null)</li>
   * <li> @param dictionaryLocation is the prefix for dictionary file names</li>
   * </ul>
   */
  public void setParameters (String schemaName,
      int rowsPerTable, int nullsPercent,
      XDocument dictionary, String dictionaryLocation)
  {
    this.schemaName = schemaName;
    this.rowsPerTable = rowsPerTable;
    this.nullsPercent = nullsPercent;
    
    if (dictionary == null) {
      this.dictionary = null;
    }
    else {
      // Only the first child of the document is kept; dictionary lookups search below it.
      this.dictionary = dictionary.firstChild();
    }
    this.dictionaryLocation = dictionaryLocation;

    configureMyExperiments();
  }


  //---------------------------------------------------------------------------
  /**
   * Update local variables for what is configurable within the bounds of 
   * this class.
   */
  private void configureMyExperiments()
  {
    this.useSchemaPrefix = false;
    this.minStringLength = 1;
    this.throwUnknownDataType = true;
    this.fkAlwaysNotNull = false;
  }


  //---------------------------------------------------------------------------
  /**
   * Set the actual row count found in the table.  This is different than 
   * rowsPerTable, which is the configuration goal.
   */
  public void setActualRowCount(int rowCount)
  {
    // This value is not reset per table, so it applies to every later table until it is set again.
    this.actualRowCount = rowCount;
  }


  //---------------------------------------------------------------------------
  /**
   * Set the goal for the table
   */
  public void setRowsPerTable(int rows)
  {
    this.rowsPerTable = rows;
  }


  //---------------------------------------------------------------------------
  /**
   * Begin writing the table.  Opens a &lt;table&gt; tag with the number
   * of rows still to generate, and resets the per-table state.
   */
  @Override
  public void beginWriteTable (String tabName, boolean isView)
  {
    if (logEnabled) Log.write("MetaDataWriter.beginWriteTable: " + tabName);
    // Views are rejected here rather than written.
    if (isView) {
      throw new In2testException("SchemaWriterDBMonster.beginWriteTable", 
        "Write VIEW not allowed");
    }
    
    int numRows = 0;
    // The rows to generate are the goal minus the rows already present, never less than 0: a goal
    // of 100 with 30 present gives 70, and 120 present gives 0. A negative count leaves it at 0.
    if (this.actualRowCount >= 0) {
      numRows = this.rowsPerTable - this.actualRowCount;
      if (numRows < 0) {
        numRows = 0;
      }
    }
    
    this.swXml.write("  <table name=\"" + (useSchemaPrefix ? schemaName + "." : "") + 
        tabName + "\"");
    this.swXml.write( " rows=\"" + numRows + "\">" +  "\n");

    // The key and column buffers must be cleared here, or one table's keys and columns would leak
    // into the next table.
    this.sXmlNoKeys = "";
    this.sKey1 = "";
    this.sKey2 = "";
    currentTable = tabName;
  }


  //---------------------------------------------------------------------------
  /**
   * Write the end of the table.
   */
  @Override
  public void endWriteTable()
  {
    String sXmlKeys = "";
    // One key column uses MaxKeyGenerator and two use CompositeKeyGenerator; with none, no key
    // element is written.
    if ((!this.sKey1.equals("")) && (this.sKey2.equals(""))) {
      String s = "    <key databaseDefault=\"false\">\n";
      s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.MaxKeyGenerator",
        getProperty(8, "columnName", this.sKey1));
      s += "    </key>";
      sXmlKeys += s + "\n";
    }
    else if ((!this.sKey1.equals("")) && (!this.sKey2.equals(""))) {
      String s = "    <key databaseDefault=\"false\">\n";
      s += getGenerator(6, "pl.kernelpanic.dbmonster.misc.CompositeKeyGenerator",
          getProperty(8, "firstColumn", this.sKey1) 
        + getProperty(8, "secondColumn", this.sKey2));
      s += "    </key>";
      sXmlKeys += s + "\n";
    }

    // output actual XML text
    this.swXml.write(sXmlKeys + this.sXmlNoKeys + "  </table>" +  "\n");
  }


  //----------------------------------------------------------------------------
  /**
   * Write to a particular column.
   */
  public void writeColumn (String colName, String colType, 
        int colSize, int decimalDigits, 
        boolean isKey, boolean isNotNull, String foreignKey,
        String foreignKeyName, String checkIn)
  {
    // Numeric primary key columns without a foreign key are collected for the
    // key generator; everything else is written to sXmlNoKeys.
    if ((isKey) && foreignKey.equals("") && colType.equals("NUMBER")) {
      writeColumnKey(colName, colType, colSize, decimalDigits, isKey, isNotNull, foreignKey);
    }
    else {
      writeColumnAttribute(colName, colType, colSize, decimalDigits, 
        isKey, isNotNull, foreignKey, checkIn);
    }
  }


  //---------------------------------------------------------------------------
  /**
   * Return the DBMonster schema XML.
   */
  @Override
  public String toXml()
  {
    return "<?xml version=\"1.0\"?>" 
       + "\n<!DOCTYPE dbmonster-schema PUBLIC \"-//kernelpanic.pl//DBMonster Database Schema DTD 1.1//EN\" \"http://dbmonster.kernelpanic.pl/dtd/dbmonster-schema-1.1.dtd\">" 
       + "\n<dbmonster-schema>"
       + "\n  <name>" + this.schemaName + "</name>" 
       + "\n" + this.swXml.toString() 
       + "</dbmonster-schema>";
  }


  //----------------------------------------------------------------------------
  /**
   * Write DBMonster XML for the given column's datatype and constraints.
   * DBMonster requires this specific XML.
   */
  private void writeColumnAttribute (
        String colName, String colType, int colSize, int decimalDigits, 
        boolean isKey, boolean isNotNull, 
        String foreignKey, String checkIn)
  {
    // Initialize variables
    String s = "    <column name=\"" + colName +  "\" databaseDefault=\"false\">\n";
    String p = "";
    XNode dict = getDictionarySpecification(this.currentTable, colName); 
    boolean isNullFK = false;
    
    // A nullable foreign key skips the foreign-key generator and goes through the later branches;
    // as a NUMBER, CHAR or VARCHAR it is generated as 100% nulls.
    if (!foreignKey.equals("") && !isNotNull) {
      isNullFK = true;
    }
    
    // Special Cases handle in order
    if ((!foreignKey.equals("")) && !isNullFK) {
      // The foreign key must be written as table.column; the second part is read without a length
      // check.
      String [] fkSplit    = Str.split(foreignKey, ".");
      String fkTable  = fkSplit[0];
      String fkColumn = fkSplit[1];
      
      if (colType.equals("NUMBER") || 
          colType.equals("CHAR") || 
          colType.equals("VARCHAR") || 
          colType.equals("VARCHAR2")) {
        p = p + getProperty(8,"columnName", fkColumn);
        p = p + getProperty(8,"fastMode", "false");        
        // This branch runs only for NOT NULL columns, so nulls is "0" whatever fkAlwaysNotNull
        // holds.
        p = p + getProperty(8,"nulls", 
            fkAlwaysNotNull ? "0" : getNullsPercent(isNotNull));
        p = p + getProperty(8,"tableName", fkTable);
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.ForeignKeyGenerator", p);
      }
      else{
        // After configureMyExperiments this is true, so an unsupported type throws instead of
        // falling back to NullGenerator.
        if (throwUnknownDataType) {
          throw new In2testException("SchemaWriterDBMonster.writeColumnAttribute",
            "data type not supported in foreign keys: " + colType);
        }
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.NullGenerator",
            getProperty(8, "nulls", "0"));
      }
    }
    // DICTIONARY TO SPECIFY EXACT VALUES
    else if (dict != null) {
      // A dictionary entry takes priority over both the data type and any check constraint.
      System.out.println("************ Using dictionary " + dict.outerXml());

      // dictionaryLocation is a plain prefix, so it needs its own trailing separator: "data/"
      // gives "data/DICT.ORDERS.STATUS.TXT".
      String dictFileName = 
          this.dictionaryLocation 
          + "DICT." + this.currentTable + "." + colName + ".TXT";
      p = p + getProperty(8,"dictFile", dictFileName);
      p = p + getProperty(8, "unique", "false");
      
      s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.DictionaryGenerator", p);

      // Now that we have XML, create the data file
      createDictionary(dict, dictFileName);
    }
    // COLUMN DATA TYPE
    else if (checkIn.equals("") && !(colType.equals("CHAR") && colSize == 1)) {
      if (colType.equals("NUMBER")) {
        // NUMBER values range from 0 to 32000; the scale passes decimalDigits through.
        p = p + getProperty(8, "maxValue", String.valueOf(maxValue));
        p = p + getProperty(8, "minValue", String.valueOf(minValue));
        if (isNullFK) {
          p = p + getProperty(8,"nulls","100");
        }
        else {
          p = p + getProperty(8,"nulls", getNullsPercent(isNotNull));
        }
        p = p + getProperty(8,"returnedType","integer");
        p = p + getProperty(8,"scale", String.valueOf(decimalDigits));
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.NumberGenerator", p);
      }
      else if (colType.equals("CHAR") || colType.equals("VARCHAR") || colType.equals("VARCHAR2")) {
        p = p + getProperty(8,"allowSpaces", "true");
        p = p + getProperty(8,"excludeChars", "");
        // minLength is 1 after configureMyExperiments, so generated strings are never empty.
        p = p + getProperty(8,"maxLength", String.valueOf(colSize));
        p = p + getProperty(8,"minLength", String.valueOf(minStringLength));
        p = p + getProperty(8,"nulls", isNullFK ? "100" : getNullsPercent(isNotNull));
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.StringGenerator", p); 
      }
      else if (colType.equals("DATE")) {
        p = p + getProperty(8, "endDate", endDate);
        p = p + getProperty(8, "nulls", getNullsPercent(isNotNull));
        p = p + getProperty(8, "returnedType","date");
        p = p + getProperty(8, "startDate", startDate);
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.DateTimeGenerator", p);
      }
      else {
        if (throwUnknownDataType) {
          throw new In2testException("SchemaWriterDBMonster.writeColumnAttribute",
            "data type not supported: " + colType);
        }
        s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.NullGenerator", 
          getProperty(8, "nulls", "0"));
      }
    }
    // CHECK CONSTRAINT TYPE
    else  {
      System.out.println("************ Creating DBMonster dictionary for constraint " + 
        currentTable + "." + colName + 
        " CHECK IN " + checkIn);
      // Y/N constraints and unconstrained single CHAR columns use shared dictionary files;
      // other constraints get a file per column.
      String dictFileName;
      // Only this exact text matches after trimming; "('Y', 'N')" gets a file of its own. The
      // shared file is rewritten for every column that uses it.
      if (checkIn.trim().equals("('Y','N')")) {
        dictFileName = 
          this.dictionaryLocation
          + "DICT.YN.TXT";
      }        
      else if (checkIn.equals("") && colType.equals("CHAR") && colSize == 1) {
        // Filling the empty checkIn gives every such CHAR(1) column the same sixteen letters.
        checkIn = "('T','F','Y','N','S','X','A','B','C','D','E','G','H','I','J','K')";
        dictFileName = 
          this.dictionaryLocation
          + "DICT.CHAR1.TXT";
      }
      else {
        dictFileName = 
          this.dictionaryLocation
          + "DICT." + this.currentTable + "." + colName + ".TXT";
      }

      p = p + getProperty(8,"dictFile",dictFileName);
      p = p + getProperty(8,"unique","false");
      s = s + getGenerator(6, "pl.kernelpanic.dbmonster.generator.DictionaryGenerator", p);

      // Create a Dictionary using the constraint instead of the dictionary
      createDictionary(checkIn, dictFileName);
    }

    // Columns are buffered until endWriteTable so the key element can be written ahead of them.
    s = s + "    </column>";
    this.sXmlNoKeys = this.sXmlNoKeys + s + "\n";
  }


  //--------------------------------------------------------------------------- 
  /**
   * Returns the nulls percentage to DBMonster.  If the column is NULLable,
   * the specified Nulls percent is returned.  If the column is NOT NULLable,
   * return 0% nulls.
   */
  private String getNullsPercent(boolean isNotNull)
  {
    if (isNotNull) return "0";
    else return String.valueOf(this.nullsPercent);
  }


  //--------------------------------------------------------------------------- 
  /**
   * Record a key column.  At most two key columns per table are supported.
   */
  private void writeColumnKey (
        String colName, String colType, int colSize, int decimalDigits, 
        boolean isKey, boolean isNotNull, String foreignKey)
  {
    // Key columns fill sKey1 and then sKey2 in the order writeColumn receives them; a third key
    // column throws.
    if (this.sKey1.equals("")) {
      this.sKey1 = colName;
    }
    else if (this.sKey2.equals("")) {
      this.sKey2 = colName;
    }
    else {
      throw new In2testException ("SchemaWriterDBMonster.writeColumnKey", 
        "more than two composite keys not allowed");
    }
  }


  //----------------------------------------------------------------------------
  /**
   * Return a String representing the given property as XML.
   */
  private String getProperty(int indent, String name, String value)
  {
    StringBuilder s = new StringBuilder();
    for (int i=0; i<indent; i++) s.append(" ");
    s.append("<property name=\"" + name + "\" value=\"" + value + "\"/>\n");
    
    return s.toString();
  }


  //----------------------------------------------------------------------------
  /**
   * Return a String representing the given generator and its properties.
   */
  private String getGenerator(int indent, String name, String properties)
  {
    StringBuilder s = new StringBuilder();
    for (int i=0; i<indent; i++) s.append(" ");
    // At this point s holds only the indent, so the closing tag gets the same indent as the
    // opening one; indent 6 puts six spaces before each.
    s.append("<generator type=\"" + name + "\">\n" 
        + properties + s + "</generator>\n");
    return s.toString();
  }


  //----------------------------------------------------------------------------
  /**
   * Check the dictionary for a specification.
   */
  private XNode getDictionarySpecification (String table, String column)
  {
    if (this.dictionary == null) return null;
    // The first dictionary element whose name equals "TABLE.COLUMN" is used.
    XIterator xd = this.dictionary.getIterator("dictionary", "name", 
        table + "." + column);
    if (xd.hasNext()) return xd.getNode();
    else return null;
  }


  //----------------------------------------------------------------------------
  /**
   * Create a dictionary file from the values and write it to dictFileName.
   */
  private void createDictionary(XNode dictEntry, String dictFileName)
  {
    String dictValue = dictEntry.getAttribute("values");
    String[] dictValues = Str.split(dictValue, ",");
    
    StringBuilder dictString = new StringBuilder();
    for (int i=0; i<dictValues.length; i++) {
      // One value per line, with no trailing newline.
      dictString.append( (i==0? "" : "\n") + dictValues[i]);
    }
    
    // Unless the entry is a check constraint, add the numbers 0 to n-1
    // (at most ten) as extra values
    if (!dictEntry.getAttribute("check").equals("true")) {
      for (int i=0; i<dictValues.length; i++) {
        if (i < 10) dictString.append("\n" + String.valueOf(i));
      }
    }
    
    Fil.write(dictFileName, dictString.toString());
  }


  //----------------------------------------------------------------------------
  /**
   * Create a dictionary file from the constraint and write it to dictFileName.
   * A constraint string looks like "('Y','N')\n".
   */
  private void createDictionary(String checkIn, String dictFileName)
  {
    // "('Y','N')" loses its parentheses, is split on commas, and each value loses its spaces and
    // quotes, so the file holds Y and N on separate lines.
    String check = checkIn.trim();
    check = Str.trimChar(check, '(');
    check = Str.trimChar(check, ')');
    String [] dictValues = Str.split(check, ",");
    StringBuilder dictString = new StringBuilder();
    for (int i=0; i < dictValues.length; i++) {
      dictString.append( (i==0? "" : "\n") + Str.trimChar(dictValues[i].trim(), '\''));
    }
    Fil.write(dictFileName, dictString.toString());
  }

}
