package in2test.sql.query.io;

import in2test.portable.ListUtil;
import in2test.sql.jjparser.JJSql;
import in2test.sql.jjparser.ParseException;
import in2test.sql.jjparser.Token;
import in2test.sql.jjparser.TokenMgrError;
import in2test.sql.query.params.DataParameterSet;
import in2test.sql.query.params.DataParameters;
import in2test.util.Chars;
import in2test.util.In2testException;
import in2test.util.Msg;
import in2test.util.Str;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Parses SQL statements and stores them as XML.
 * <p>
 * Each query of the parsed text is stored under its own sql element node,
 * along with the parameters found under a parameters element node.
 */
public class SQLParser {
  /**
   * Prefix for parse failures; the constructor messages below use their own literal text instead.
   */
  public final static String PARSE_ERROR = "SQLParser: Exception parsing SQL:";
  private String sqlOriginal = "";
  private XNodeList xmNodes = null;
  private List <DataParameters> paramSetList = null;
  /**
   * Set from the JJSql parser's flag at the end of construction, and copied by cloneParser.
   */
  private boolean sqlHasBeenModified = false;
  /** Controls the size limit of SQL strings. No SQL query bigger than
   * {@value} can be processed. */
  public static final long SIZE_LIMIT = 20000;

  /** Informs if the SQL has been modified by changing the syntax or replacing queries */
  public boolean hasModifiedSql() { return sqlHasBeenModified; }

  /**
   * Constructs a SQLParser that replaces the given parameters.
   * @param sql SQL to parse
   * @param params parameters contained in SQL
   */
  public SQLParser(String sql, DataParameters params) {
    // Replacement mode: the given parameters are substituted, so inference stays off.
    newJJParser(sql, params, false, ":", false);
  }

  /**
   * Construct a SQLParser with the possibility to specify -infer mode.
   * @param sql SQL to parse, can contain more than one query
   * @param inferParameters true to infer the parameters of the queries.
   *  Used for -infer option.
   * @param parameterStyle identifier of the parameters
   * @param numberJdbcParameters true to number the JDBC parameters
   */
  public SQLParser(String sql, boolean inferParameters, String parameterStyle,
      boolean numberJdbcParameters) {
    newJJParser(sql, null, inferParameters, parameterStyle, numberJdbcParameters);
  }

  public SQLParser(String sql, boolean inferParameters, String parameterStyle) {
    newJJParser(sql, null, inferParameters, parameterStyle, false);
  }
  public SQLParser(String sql, boolean inferParameters) {
    newJJParser(sql, null, inferParameters, ":", false);
  }

  /**
   * Default constructor. Equivalent to using
   * <code>{@link #SQLParser(String, boolean) SQLParser(sql, false)}</code>
   * @param sql SQL to parse, can contain more than one query
   */
  public SQLParser(String sql) {
    newJJParser(sql, null, false, ":", false);
  }

  private SQLParser() {}

  public static void main(String[] args) throws Throwable { }
  
  /**
   * Deep copy: every query node and every parameter set is cloned, so changes to the copy do not
   * reach this parser's trees or rows.
   */
  public SQLParser cloneParser() {
    SQLParser parser = new SQLParser();
    parser.sqlOriginal = sqlOriginal;
    parser.sqlHasBeenModified = sqlHasBeenModified;
    parser.xmNodes = new XNodeList();
    for (int i = 0; i < xmNodes.size(); i++) {
      parser.xmNodes.add(xmNodes.get(i).cloneNode());
    }
    parser.paramSetList = new ArrayList<DataParameters>();
    for (int i = 0; i < paramSetList.size(); i++) {
      parser.paramSetList.add(paramSetList.get(i).cloneParameters());
    }
    return parser;
  }

/** Resets all parameters so as to set the first row to be processed. */
  public void resetParameters() {
    // Every query keeps its own parameter rows, so each set is rewound separately.
    for (int i = 0; i < paramSetList.size(); i++) {
      paramSetList.get(i).moveFirst();
    }
  }

  /** Tells if a string is an identifier or a parameter
   * @param s
   * @return true if a string is an identifier or a parameter
   */
  public static boolean isIdentifierOrParameter(String s) {
    // The empty string is rejected before charAt(0), which would throw on it.
    if (s.length() == 0) {
      return false;
    } else if (Str.beginsWithChar(s)) {
      return true; // if it begins with character it is an identifier
    } else {
      char first = s.charAt(0);
      // The parameter markers accepted here are ':', '?' and '@'.
      return (first == ':' || first == '?' || first == '@');
    }
  }

  private void newJJParser(String sql, DataParameters params,
      boolean inferParams, String parameterStyle, boolean numberJdbcParameters) {
    JJSql parser;
    sqlOriginal = sql;
    // Blank or whitespace-only input is rejected before a JJSql parser is built.
    if (sql.trim().equals("")) {
      throw new In2testException("SQLParser.new",
          Msg.get("SQL query is empty", "La consulta SQL esta vacia"));
    }
    parser = new JJSql(new StringReader(sql));

    // A parameter set to replace and inference cannot be combined.
    if (params != null && inferParams) {
      throw new In2testException("SQLParser.new",
      "Infer parameters is incompatible with replace parameters");
    }
    if (parameterStyle == null || "".equals(parameterStyle.trim())) {
      parameterStyle = ":";
    }
    parser.setParametersToReplace(params);
    parser.setInferParameters(inferParams, parameterStyle);
    parser.setNumberJdbcParameters(numberJdbcParameters);
    try {
      parser.CompilationUnit();
    } catch (ParseException t) {
      throw new In2testException("SQLParser", "Exception parsing SQL: " + sql + "\n" + getJJParseExceptionMessage(t));
    } catch (TokenMgrError e) {
      throw new In2testException("SQLParser", "Exception parsing SQL: " + sql + "\n", e );
    }
    String result = parser.getParsedText();
    // Characters not allowed in XML are removed before the parsed text becomes a document.
    result = Chars.stripNonValidXMLCharacters(result);
    XNode xResult = XNode.newDocument(result);
    // Both rewrites run on the whole document before it is split into queries.
    compressHparGroups(xResult);
    replaceDerivedColumnLists(xResult);
    xmNodes = new XNodeList();
    paramSetList = new ArrayList <DataParameters>();
    // parse the result and store it in memory
    for (XIterator xi = xResult.getIterator("sql", "", ""); xi.hasNext();) {
      DataParameters paramSet = new DataParameters();
      for (XIterator xip = xi.getNode().getIterator(); xip.hasNext();) {
        XNode xNode = xip.getNode();
        if (xNode.name().equals("parameters")) {
          // Each parameters element becomes one parameter row and is removed from the tree, so it
          // is not written back as SQL.
          paramSet.addNewRow(new DataParameterSet(xNode));
          xip.removeNode();
        }
        XNode xSelect = null;
        if (SQLKeyword.key(xNode).is(SQLKeyword.KW_SELECT)) {
          xSelect = xNode;
        } else if (SQLKeyword.key(xNode).is("unionblock")) {
          if (SQLKeyword.key(xNode.firstChild()).is(SQLKeyword.KW_SELECT)) {
            xSelect = xNode.firstChild();
          }
        }
        // select node with memory parameters?
        if (xSelect != null && !"".equals(xSelect.getAttribute("params"))) {
          xi.getNode().setAttribute("params", xSelect.getAttribute("params"));
          xSelect.removeAttribute("params");
        }
      }
      xmNodes.add(xi.getNode());
      paramSetList.add(paramSet);
    }

    if (parser.sqlHasBeenModified) sqlHasBeenModified = true;
  }

  private void moveJdbcNamedParams(XNode xFrom, XNode xTo) {
  }


  /**
   * Gets a message for the exception.
   */
  public String getJJParseExceptionMessage(ParseException ex) {
          // The TreeMap removes duplicate token images and sorts them, so each expected token is
          // listed once.
          TreeMap<String, String> expectedMap = new TreeMap<String, String>();
	  StringBuilder expected = new StringBuilder();
	  int maxSize = 0;
	  for (int i = 0; i < ex.expectedTokenSequences.length; i++) {
	    if (maxSize < ex.expectedTokenSequences[i].length) {
	      // maxSize is the longest expected sequence; it bounds how many encountered tokens are
	      // echoed.
	      maxSize = ex.expectedTokenSequences[i].length;
	    }
	    for (int j = 0; j < ex.expectedTokenSequences[i].length; j++) {
	      String exp = ex.tokenImage[ex.expectedTokenSequences[i][j]];
              expectedMap.put(exp, exp);
	    }
	  }
          String[] expectedArray = ListUtil.getValuesAsString(expectedMap);
          for (int i = 0; i < expectedMap.size(); i++) {
            // Token images that begin with '.' are left out of the expected list.
            if (expectedArray [i].charAt(0) != '.') {
              expected.append(expectedArray [i]+ " ");
            }
          }
	  StringBuilder retval = new StringBuilder();
	  retval.append("Encountered ");

	  retval.append("\"");
	  Token tok = ex.currentToken.next;
	  for (int i = 0; i < maxSize; i++) {
	    if (i != 0) {
	      retval.append(" ");
	    }
	    // Kind 0 is the JavaCC end-of-input token, so the echo stops there.
	    if (tok.kind == 0) {
	      retval.append(ex.tokenImage[0]);
	      break;
	    }
	    retval.append(" " + ex.tokenImage[tok.kind]);
	    retval.append(" \"");
	    tok = tok.next;
	  }
	  retval.append("\" at line " + ex.currentToken.next.beginLine + ", column "
	      + ex.currentToken.next.beginColumn);
      retval.append("\n");
      if (ex.expectedTokenSequences.length == 1) {
	    retval.append("Was expecting: ");
	  } else {
	    retval.append("Was expecting one of: ");
      }
      retval.append(expected.toString().trim());
	  return retval.toString();
	}

  /** Removes redundant nested hpar groups and parenthesized selects in union blocks. */
  private void compressHparGroups(XNode xmNode) {
    SQLKeyword key;

    // Children are compressed first, so nested groups collapse from the bottom up.
    for (XIterator xi = xmNode.getIterator(); xi.hasNext();) {
      if (xi.getNode().isElement()) {
        compressHparGroups(xi.getNode());
      }
    }
    key = SQLKeyword.key(xmNode);
    // An hpar that is the only child of one of these nodes adds nothing, so its content is lifted
    // one level.
    if (key.is(new String[] {"where", "having", "when", "on", "mutaon", "not", "par", "hpar"})
        && xmNode.childCount() == 1
        && SQLKeyword.key(xmNode.firstChild()).is("hpar")) {
      xmNode.pushDownChildren(xmNode.firstChild());
    }

    if (key.is("unionblock")) {
      // A union block holding only a parenthesized select drops the parentheses.
      if (xmNode.childCount() == 1 && SQLKeyword.key(xmNode.firstChild()).is("par")
          && SQLKeyword.key(xmNode.firstChild().firstChild()).is(SQLKeyword.KW_SELECT)) {
        xmNode.pushDownChildren(xmNode.firstChild());
      }
    }
  }

/**
 * Moves the derived column list to the alias node.
 * Checks the validity of a derived column list for the derived table.
 *
 * @param xmNode
 */
  private void replaceDerivedColumnLists(XNode xmNode) {
    XNode xn;
    for (XIterator xi = xmNode.getIterator(); xi.hasNext();) {
      xn = xi.getNode();
      if (xn.isElement() && xn.name().equals("derivedcolumnlist")) {
        // Two siblings back from the column list is the table expression; a text node there means
        // the list does not follow a derived table.
        xn = xn.previousSibling();
        xn = xn.previousSibling();
        XNodeList xSelects;
        if (xn.isText()) {
          throw new In2testException("SQLParser.replaceDerivedColumnLists",
              "Derived Column List is only allowed for derived tables");
        }
        xSelects = new XNodeList();
        if (SQLKeyword.key(xn.firstChild()).is(SQLKeyword.KW_SELECT)) {
          xSelects.add(xn.firstChild());
        } else {
          // Without a direct select, every select under a parenthesis, union block or derived
          // table gets the aliases; other subtrees are skipped.
          for (XHIterator xhi = new XHIterator(xn); xhi.hasNext();) {
            xn = xhi.getNode();
            if (SQLKeyword.key(xn).is("par")
                || SQLKeyword.key(xn).is("unionblock")
                || SQLKeyword.key(xn).isDerivedTable()) {
              if (SQLKeyword.key(xn.firstChild()).is(SQLKeyword.KW_SELECT)) {
                xSelects.add(xn.firstChild());
                xhi.skipChildren();
              }
            } else {
              xhi.skipChildren();
            }
          }
        }
        List <String> aliasList = new ArrayList<String>();
        // The alias names are the text nodes inside the column list, in order.
        for (XIterator xi2 = new XIterator(xi.getNode()); xi2.hasNext();) {
          if (xi2.getNode().isText()) {
            aliasList.add(xi2.getNode().innerText());
          }
        }
        // The column list is removed only after its names and targets are collected.
        xi.removeNode();
        for (int i = 0; i < xSelects.size(); i++) {
          setAliasInSelect(xSelects.get(i), aliasList);
        }
      } else if (xn.isElement()) {
        replaceDerivedColumnLists(xn);
      }
    }
  }

  /**
   * Sets the value of the alias nodes of the select items, adding an alias
   * node where there is none.
   *
   * @param xn
   * @param aliasList
   */
  private void setAliasInSelect(XNode xn, List <String> aliasList) {
    int position = 0;
    boolean addAlias;
    boolean changeAlias;
    XNode xItem;
    for (XIterator xi2 = new XIterator(xn); xi2.hasNext();) {
      // Stops once the aliases run out; extra select items keep their own names.
      if (position >= aliasList.size()) {
        break;
      }
      xItem = xi2.getNode();
      addAlias = false;
      changeAlias = false;
      // An item that is last or followed by a comma gets a new alias; one followed by an alias has
      // it overwritten; any other item uses no alias name.
      if (xItem.nextSibling() == null) {
        addAlias = true;
      } else if (SQLKeyword.key(xItem.nextSibling()).is(SQLKeyword.KW_ALIAS)) {
        changeAlias = true;
      } else if (SQLKeyword.key(xItem.nextSibling()).is("coma")) {
        addAlias = true;
      }
      if (changeAlias || addAlias) {
        if (addAlias) {
          // insert an empty alias
          xItem.addSiblingNode("alias", 1);
        }
        xItem.nextSibling().setInnerText(aliasList.get(position));
        position++;
        xi2.hasNext();
      }
    }
  }

  /** Tells if the SQL query is too large.
   * @param sql
   * @throws In2testException If the SQL query is too large.
   */
  private void checkSize(String sql) {
    // The limit applies to one query's text with its parameters; e.g. two queries of 15000
    // characters each pass, even though their 30000 total is above 20000.
    if (sql.length() > SIZE_LIMIT) {
      throw new In2testException("SQLParse", "Size limit of SQL query exceeded");
    }
  }

  /**
   * Returns the original SQL text.
   * @return the SQL before parsing
   */
  public String getSQL() { return sqlOriginal;  }

  public String getParsedSQL(boolean format, boolean includeParameters) {
    StringBuilder allSql = new StringBuilder();
    String sql;
    for (int i = 0; i < getCount(); i++) {
        sql = "";
        if (includeParameters) {
        sql += getDataParameters(i).toSQL();
      }
      sql += (sql.equals("") ? "" : "\n") + SQLWriter.getSQL(getXML(i),
          format);
      // Checked per query, so a long multi-query text can pass.
      checkSize(sql);
      allSql.append((i == 0 ? "" : "\n") + sql);
    }
    return allSql.toString();
  }

  /** A shortcut of <code>{@link #getParsedSQL(boolean, boolean) getParsedSQL}(false, false)</code>
   * @return all parsed SQL statements without parameters.
   * @throws In2testException if the SQL query is too large.  
   * */
  public String getParsedSQL() {
    return getParsedSQL(false, false);
  }

  /** Obtains sql text of a given query with the first numberOfParameters. */
  public String getParsedSQL(int id, boolean format, int numberOfParameters) {
    StringBuilder sql;
    if (getCount() <= id) {
      throw new In2testException("SQLParser.getParamSetCount",
          "There is no query at index " + id);
    }
    sql = new StringBuilder();
    if (numberOfParameters > 0) {
      DataParameters params = getDataParameters(id);
      int numParam = params.size();
      // Caps the rows written at the query's row count; 5 rows requested with 3 present writes 3.
      if (numParam > numberOfParameters) {
        numParam = numberOfParameters;
      }
      for (int i = 0; i < numParam; i++) {
        sql.append((i == 0 ? "" : "\n") + params.get(i).toSQL());
      }
    }
    sql.append((sql.length() == 0 ? "" : "\n") + SQLWriter.getSQL(getXML(id), format));
    checkSize(sql.toString());
    return sql.toString();
  }

  /** Obtains SQL text of a given query.
   * Shortcut of <code>{@link #getParsedSQL(int, boolean, int) getParsedSQL}(id, false, 0)</code>
   */
  public String getParsedSQL(int id) {
    return getParsedSQL(id, false, 0);
  }

  /** Obtains the XML document of the parsed SQL.
   * Must be used to recover nodes combined with the possibility of -infer.
   * @return XML document for a single query.
   */
  public XNode getXML() {
    // Only valid for exactly one query; multi-query text needs getXML(int).
    if (xmNodes.size() > 1) {
      throw new In2testException("SQLParser.getXML", "Operation not allowed for multiple queries");
    }
    if (xmNodes.size() == 0) {
      throw new In2testException("SQLParser.getXML", "SQL is empty");
    }
    return xmNodes.get(0);
  }

  /** Obtains the XML document of the query at position i.
   * Must be used to recover nodes combined with the possibility of -infer.
   * @param i query index
   * @return XML document
   */
  public XNode getXML(int i) {
    if (getCount() <= i) {
      throw new In2testException("SQLParser.getParamSetCount",
          "There is no query at index " + i);
    }
    return xmNodes.get(i);
  }

  /** Constructs a sqlset XML node for the queries set.
   * @return a sqlset XML document.
   */
  public XNode getXMLSet() {
    // The sqlset element is created in the first query's document, so at least one query is
    // required.
    XNode xSet = getXML(0).ownerDocument().createElement("sqlset");
    for (int i = 0; i < xmNodes.size(); i++) {
      xSet.appendChild(getXML(i));
    }
    return xSet;
  }

  /** Returns the number of queries in the set.
   * @return the number of queries processed by the parser.
   */
  public int getCount() { return xmNodes.size(); }

  /** Returns the parameters of query at the index <code>i</code>.
   * @param i
   * @return the parameters.
   */
  public DataParameters getDataParameters(int i) {
    if (getCount() <= i) {
      throw new In2testException("SQLParser.getParamSet",
          "There is no query at index " + i);
    }
    return paramSetList.get(i);
  }

  /** Delete duplicated queries.
   * When two or more queries have the same sql, the first is kept
   * and the second is deleted, but its parameters are added to the first.
   */
  public void removeDuplicates() {
    List <String> sqls = new ArrayList <String> ();
    // The SQL text is built once per query; sqls stays index-aligned with xmNodes and
    // paramSetList.
    for (int i = 0; i < xmNodes.size(); i++) {
      sqls.add(SQLWriter.getSQL(xmNodes.get(i)));
    }
    for (int i = 0; i < xmNodes.size(); i++) {
      String sql = sqls.get(i);
      DataParameters param = getDataParameters(i);
      for (int j = i + 1; j < xmNodes.size(); j++) {
        String visited = sqls.get(j);
        // Exact match (the writer gives keywords one case, and the case of a string literal
        // matters): the later query's parameters are merged into the first one and all three
        // lists drop it.
        if (sql.equals(visited)) {
          param.add(getDataParameters(j));
          xmNodes.remove(j);
          paramSetList.remove(j);
          sqls.remove(j);
          // Stepping back re-checks the query that shifted into index j.
          j--;
        }
      }
    }
  }

  /**
   * Removes ";" or blanks at the end of the query.
   * @param sql
   */
  public static String removeLeadingChars(String sql) {
    // The loop runs at most length times and each pass drops one character, so charAt is never
    // called on an empty string.
    for (int i = sql.length() - 1; i >= 0; i--) {
      char last = sql.charAt(sql.length() - 1);
      if (last == ' ' || last == ';') {
        sql = sql.substring(0, sql.length() - 1);
      } else break;
    }
    return sql;
  }

}
