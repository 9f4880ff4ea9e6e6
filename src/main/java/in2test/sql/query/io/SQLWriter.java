package in2test.sql.query.io;

import in2test.util.xml.XEncoding;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/** Converts and formats an XML parse tree to a SQL string. */

public class SQLWriter {
  private StringBuilder sbw;
  private boolean viewMutaOn, compress, doFormat, htmlOutput;
  /**
   * '\0' means nothing has been written yet; it suppresses a leading newline or space.
   */
  private char lastChar = '\0';

  public SQLWriter(boolean viewMutaOn, boolean doFormat, boolean compress, boolean html) {
    sbw = new StringBuilder();
    this.viewMutaOn = viewMutaOn;
    this.doFormat = doFormat;
    this.compress = compress;
    htmlOutput = html;
  }

  public SQLWriter() {
    // Compressed, unformatted plain text is the default output.
    this (/*viewMutaOn*/false, /*doFormat*/false,
      /*compress*/ true, /*html*/false);
  }

  public void write(XNode xSql, boolean writeRoot) {
    int indentLevel = 0;
    if (xSql != null) {
      // The params attribute is written only for the top node, as a leading SQL comment that its
      // text cannot close, encoded in HTML output.
      if (xSql.isElement() && xSql.getAttribute("params") != null
          && !"".equals(xSql.getAttribute("params"))) {
        String params = xSql.getAttribute("params").replace("*/", "* /");
        sbw.append("/*params=" + (htmlOutput ? XEncoding.encodeHtml(params) : params) + "*/ ");
      }
      addSQL(xSql, viewMutaOn, compress, indentLevel, writeRoot);
    }
  }

  /**
   * Transform a XML parse tree into a SQL string
   * @param xSql
   */
  public void write(XNode xSql) { write(xSql, true); }

  /**
   * Returns the SQL string contained in this SQLWriter.
   */
  @Override
  public String toString() { return sbw.toString(); }

  /**
   * The textValue is converted to sql
   * @param xSql XML document node that contains in the tree the SQL.
   * @return the SQL string.
   */
  public static String getSQL(XNode xSql) {
    return getSQL(xSql, /*doFormat*/ false);
  }

  public static String getInnerSQL(XNode xSql) {
    SQLWriter sw = new SQLWriter();
    sw.doFormat = false;
    sw.write(xSql, false);
    return sw.toString();
  }

  /**
   * The textValue is converted to formatted sql
   * @param xSql XML document node that contains in the tree the SQL.
   * @return the SQL string.
   */
  public static String getFormattedSQL(XNode xSql) {
    return getSQL(xSql, /*doFormat*/ true);
  }

    /**
   * Gets the SQL string out of an XML parse tree.
   * @param xSql XML document node that contains in the tree the SQL.
   * @return the SQL string.
   */
  public static String getSQL(XNode xSql, boolean format) {
    SQLWriter sw = new SQLWriter();
    sw.doFormat = format;
    sw.write(xSql, true);
    return sw.toString();
  }

  public static String getBeginSql(String tag) {
    return SQLXElement.get(tag);
  }

  public static String getEndSql(String tag) {
    return SQLXElement.get("/" + tag);
  }

  public static String getAllSql(String name, String argument) {
    return getBeginSql(name) + argument + getEndSql(name);
  }

  private void addSQL(XNode xSql, boolean viewMutaOn, boolean compress,
      int indentLevel, boolean addRoot) {
    String val;
    boolean space = true;
    SQLKeyword key = SQLKeyword.key(xSql);
    String sKeyName = key.getName();

    if (key.isElement()) {
    // Top-level clauses start on a new line when formatting, and their content is indented one
    // level deeper.
    if (doFormat && key.is(SQLKeyword.KW_TOPLEVEL)) {
        addNewLine(indentLevel);
        indentLevel++;
    }
      // Mutation nodes are left out unless viewMutaOn is set.
      if (!viewMutaOn && sKeyName.equals("mutaon")) {
        return;
      }
      if (key.is("asterisk")) {
        String textToAdd = "*";
        if (xSql.hasChildNodes()) {
          // The first child's name is written in front of '*'.
          textToAdd = SQLKeyword.key(xSql.firstChild()).getName() + textToAdd;
        }
        addString(textToAdd, space, compress);
        return;
      }
      if (key.is("fargs")) {
        XNode parent = xSql.parentNode();
        if (parent != null && parent.isElement()
            && SQLKeyword.key(parent).isGenericFunction()) {
          // Function arguments follow the function name with no space; this only has an effect in
          // uncompressed plain-text output.
          space = false;
        }
      }
      val = getBeginSql(sKeyName);
      if (addRoot) {
        // Keywords without mapped begin text are written by their element name, except collatecol.
        if (val.equals("") && !key.is("collatecol")) {
          addString(sKeyName, space, compress);
        } else if (key.is("aliasnoas")) {
          // aliasnoas writes no keyword of its own, so the alias comes without AS.
          addString("", /*space*/ false, /*compress*/ false);
        } else {
          addString(val, space, compress);
        }
      }
      if (!xSql.getAttribute("display").equals("")) {
        addString(xSql.getAttribute("display"), space, compress);
      }
      boolean formatOrAnd = false;
      if (doFormat) {
        String substringSql = SQLWriter.getSQL(key.getXML());
        // Elements whose unformatted text is over 80 characters are split: logical operators and
        // joins with ON start new lines, and the other children go one level deeper.
        if (substringSql.length() > 80) {
          formatOrAnd = true;
        }
      }
      XNode xiNode;
      SQLKeyword xiKey;
      for (XIterator xi = key.getXML().getIterator(); xi.hasNext();) {
        xiNode = xi.getNode();
        xiKey = SQLKeyword.key(xiNode);
        if (doFormat && formatOrAnd) {
          if (xiKey.is(SQLKeyword.KW_LOGICAL_OP)
                  || xiKey.is(SQLKeyword.KW_JOIN_WITH_ON)) {
            addNewLine(indentLevel);
            addSQL(xiNode, viewMutaOn, compress, indentLevel, true);
          } else {
            addSQL(xiNode, viewMutaOn, compress, indentLevel + 1, true);
          }
        } else {
          addSQL(xiNode, viewMutaOn, compress, indentLevel, true);
        }
      }
      val = getEndSql(sKeyName);
      if (addRoot && !val.equals("")) {
        addString(val, /*space*/ true, compress);
      }
    } else {
      addString(sKeyName, space, compress);
    }
  }

  private void addNewLine(int indentLevel) {
    if (lastChar == '\0') return;
    if (htmlOutput) {
      sbw.append(" \n<br> ");
    } else {
      sbw.append("\n");
    }
    for (int i = 0; i < indentLevel; i++) {
      if (htmlOutput) {
        sbw.append("&nbsp;&nbsp; ");
      } else {
        sbw.append("  ");
      }
    }
  }

  private void addString(String val, boolean insertSpace, boolean compress) {
    boolean space = true;

    val = val.trim();

    if (val.length() > 0) {
      // "*=" and "=*" are kept together with no space in between.
      if ((lastChar == '*' && val.substring(0,1).equals("="))
          || (lastChar == '=' && val.substring(0,1).equals("*"))) {
        space = false;
      }
    }

    if (compress && !htmlOutput) {
      if (val.length() <= 0) return;
      // In compressed output, no space goes at the start, after '(' or before ')'; empty strings
      // are dropped.
      if (lastChar == '\0' || lastChar == '(' || val.substring(0,1).equals(")")) {
        space = false;
      }
    } else if (!htmlOutput) {
      if (!insertSpace) space = false;
    } else {
      if (val.length() <= 0) return;
      // HTML output puts a space before a closing ')', e.g. "f(x)" becomes "f(x )".
      if (htmlOutput && val.length() > 1
          && !val.substring(val.length()-2, val.length()-1).equals(" ")
          && val.substring(val.length()-1, val.length()).equals(")")) {
        val = val.substring(0, val.length()-1) + " )";
      }
      val = XEncoding.encodeHtml(val);
    }

    if (val.length() > 0) {
      // In HTML mode lastChar is taken from the encoded text.
      lastChar = val.charAt(val.length() - 1);
    }
    if (space) sbw.append(" ");
    sbw.append(val);
  }
}
