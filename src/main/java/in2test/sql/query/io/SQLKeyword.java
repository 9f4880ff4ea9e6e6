package in2test.sql.query.io;

import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * Class to wrap SQL keywords and provide additional functionalities
 * 
 */
public class SQLKeyword {

	/** Keyword name (XML tag name converted to lowercase) */
	private String name;
	/** XML node associated to this keyword. Temporal reference, may be deleted without notice or updated manually */
	private XNode xml;
	/** Indicates if this SQL keyword node is an element or a text node in the XML/SQL tree */
	private boolean isKey;

	/*
	 * Data types
	 */
	public static final int DT_UNKNOWN = -1;
	/**
	 * These codes are the indexes into allDataTypes and the values getGenericDataType returns.
	 * They must stay contiguous from 0 to LAST_DT, and their order carries meaning: neighbouring
	 * groups are the ones assumed to CAST to each other with little loss.
	 */
	public static final int DT_CHARACTER = 0;
	public static final int DT_INTEGER = 1;
	public static final int DT_EXACT_NUMERIC = 2;
	public static final int DT_APPROXIMATE_NUMERIC = 3;
	public static final int DT_LOGICAL = 4;
	public static final int DT_DATE = 5;
	public static final int DT_TIME = 6;
	public static final int DT_DATETIME = 7;
	public static final int DT_INTERVAL = 8;
	public static final int DT_BLOB = 9;
	/**
	 * This sizes allDataTypes. A new group needs this raised, or its assignment in the static
	 * block fails with an index out of bounds.
	 */
	private static final int LAST_DT = 9;

	/**
	 * Data type names. Each data type group represents a set of similar data types where column (or CAST) type
	 * conversions will not cause any type incompatibility. The types are ordered, so a CAST from one type to the next (or
	 * previous) may be not too restrictive. Due the varied list of data types in several SGBDRs, this classification may
	 * differ slightly from specific SGBDR.
	 */
	public static final String[][] allDataTypes = new String[LAST_DT + 1][];
	static {
		allDataTypes[DT_CHARACTER] = new String[] { "char", "character", "varchar", "varchar2", "nchar", "nvarchar",
				"nvarchar2", "text", "ntext" };
		allDataTypes[DT_INTEGER] = new String[] { "int", "integer", "smallint", "bigint", "tinyint", "long", "serial",
				"smallserial", "bigserial" };
		allDataTypes[DT_EXACT_NUMERIC] = new String[] { "numeric", "decimal", "number", "currency", "money",
				"smallmoney" };
		allDataTypes[DT_APPROXIMATE_NUMERIC] = new String[] { "float", "real", "double", "binary_float",
				"binary_double" };
		allDataTypes[DT_LOGICAL] = new String[] { "bit", "boolean" };
		allDataTypes[DT_DATE] = new String[] { "date" };
		allDataTypes[DT_TIME] = new String[] { "time" };
		allDataTypes[DT_DATETIME] = new String[] { "timestamp", "datetime", "smalldatetime" };
		allDataTypes[DT_INTERVAL] = new String[] { "interval" };
		allDataTypes[DT_BLOB] = new String[] { "blob", "longblob", "binary", "varbinary", "image" };
	}
	
	/**
	 * Returns the generic type (datatype group) if the current keyword
	 * 
	 * @return the generic type (datatype group) if the current keyword
	 */
	public int getGenericDataType() {
		// The first group holding the name wins. This match ignores case, unlike is(), and does
		// not check isKey, so a text node named "VARCHAR" also yields DT_CHARACTER.
		for (int i = 0; i < allDataTypes.length; i++) {
			for (int j = 0; j < allDataTypes[i].length; j++) {
				if (name.equalsIgnoreCase(allDataTypes[i][j])) {
					return i;
				}
			}
		}
		return DT_UNKNOWN;
	}

	/**
	 * Returns all data type names of the framework for all data type groups
	 * 
	 * @return all data type names of the framework for all data type groups
	 */
	public static String[] getAllDataTypes() {
		// The first pass counts all names so the flat array is sized exactly (42 with the current
		// groups). The second pass copies them group by group in index order.
		int dimension = 0;
		for (int i = 0; i < allDataTypes.length; i++) {
			dimension += allDataTypes[i].length;
		}
		String[] adt = new String[dimension];
		int ind = 0;
		for (int i = 0; i < allDataTypes.length; i++) {
			for (int j = 0; j < allDataTypes[i].length; j++) {
				adt[ind] = allDataTypes[i][j];
				ind++;
			}
		}
		return adt;
	}

	/*
	 * Main SQL keywords
	 */

	public static final String KW_SELECTDEFAULT = "select";
	public static final String KW_SELECTDISTINCT = "selectdistinct";
	public static final String KW_SELECTALL = "selectall";
	public static final String[] KW_SELECT = { KW_SELECTDEFAULT, KW_SELECTDISTINCT, KW_SELECTALL };

	public static final String[] KW_JOIN = { "leftjoin", "rightjoin", "innerjoin", "outerjoin", "crossjoin" };
	public static final String[] KW_JOIN_WITH_ON = { "leftjoin", "rightjoin", "innerjoin", "outerjoin" };
	/**
	 * "coma" is a comma-separated FROM item. It is listed here as a join without ON but is absent
	 * from KW_JOIN.
	 */
	public static final String[] KW_JOIN_WITHOUT_ON = { "crossjoin", "coma" };
	public static final String KW_JOIN_WITH_COMA = "coma";
	public static final String KW_JOIN_WITH_CROSS = "crossjoin";
	public static final String KW_INNERJOIN = "innerjoin";
	public static final String KW_LEFTJOIN = "leftjoin";
	public static final String KW_RIGHTJOIN = "rightjoin";
	public static final String KW_OUTERJOIN = "outerjoin";
	public static final String KW_ON = "on";
	public static final String[] KW_JOINON = { KW_ON, "mutaon" };
	public static final String KW_JOINUSING = "using";

	public static final String[] KW_SQL86OUTER = { "sql86outer", "oracle86left", "oracle86right", "sqlserver86left",
			"sqlserver86right" };
	public static final String[] KW_SQL86LEFT = { "oracle86left", "sqlserver86left" };
	public static final String[] KW_SQL86RIGHT = { "oracle86right", "sqlserver86right" };

	public static final String[] KW_UNION = { "union", "unionall" };
	public static final String KW_UNIONBLOCK = "unionblock";

	public static final String KW_FROM = "from";
	public static final String KW_WHERE = "where";
	public static final String KW_GROUPBY = "groupby";
	public static final String KW_HAVING = "having";
	public static final String KW_ORDERBY = "orderby";
	public static final String KW_LIMIT = "limit";
	public static final String KW_CREATEVIEW = "createview";
	public static final String[] KW_TOPLEVEL = { KW_CREATEVIEW, KW_SELECTDEFAULT, KW_SELECTDISTINCT, KW_SELECTALL,
			KW_FROM, KW_WHERE, KW_HAVING, KW_GROUPBY, KW_ORDERBY, KW_LIMIT };
	public static final String[] KW_NOTSELECT = { KW_CREATEVIEW };
	public static final String[] KW_INSIDE_CASE = { "when", "then", "else" };

	public static final String KW_ORDER_ASC = "asc";
	public static final String KW_ORDER_DESC = "desc";
	public static final String[] KW_ORDER = new String[] { KW_ORDER_ASC, KW_ORDER_DESC };

	public static final String KW_ASTERISK = "asterisk";
	public static final String KW_COMA = "coma";

	// Alias
	public static final String KW_ALIAS_AS = "alias";
	public static final String KW_ALIAS_NOAS = "aliasnoas";
	public static final String[] KW_ALIAS = { KW_ALIAS_AS, KW_ALIAS_NOAS };

	public static final String KW_CASTAS = "castas";
	public static final String KW_CONVERT_SQLSERVER = "convert";

	public static final String KW_CASE = "case";
	public static final String[] KW_CASE_KEYWORDS = { "when", "then", "else" };

	// contains conditions in subqueries, i.e. WHERE cols in (A,B,C)
	public static final String KW_SUBQ_CONDITIONS = "subq_cond";
	// contains conditions in case conditions, i.e. case when cols in (A,B,C) then...
	public static final String KW_CASE_CONDITIONS = "case_cond";
	// contains conditions in aggregates, i.e. sum(case when cols in (A,B,C) then ...), sum(cols + 1)
	public static final String KW_AGGREGATE_CONDITIONS = "aggr_cond";

	public static final String KW_CASE_WHEN = "when";
	public static final String KW_CASE_ELSE = "else";

	public static final String[] KW_COALESCE = { "coalesce", "ifnull", "nvl" };

	public static final String KW_NULLIF = "nullif";

	public static final String KW_EXTRACT = "extract";
	public static final String KW_EXTRACTFROM = "extractfrom";

	public static final String[] KW_SUBSTRING = { "substring", "substr" };
	public static final String KW_SUBSTRINGFROM = "substringfrom";
	public static final String KW_SUBSTRINGFOR = "substringfor";

	public static final String KW_COLLATE_COL = "collatecol";
	public static final String KW_COLLATE_KEY = "collatekey";

	public static final String KW_DERIVED_TABLE = "derivedtable";
	public static final String[] KW_SUBQUERY = { "subq", "exists", "notexists", "in", "notin", "all", "any", "some" };
	public static final String[] KW_SCALAR_SUBQUERY = { "subq" };
	public static final String[] KW_EXISTS = { "exists", "notexists" };

	public static final String[] KW_IN = new String[] { "in", "notin" };
	public static final String[] KW_QUANTIFIED_SUBQUERY = { "all", "any", "some" };

	public static final String[] KW_AGGREGATE = { "count", "countdistinct", "sum", "sumdistinct", "max", "min", "avg",
			"avgdistinct" };
	public static final String[] KW_AGGREGATE_DISTINCT = { "countdistinct", "sumdistinct", "avgdistinct" };
	public static final String[] KW_AGGREGATE_NULLABLE = { "sum", "sumdistinct", "max", "min", "avg", "avgdistinct" };
	/**
	 * countx is only here and in isAggregateFunction/isInteger, not in KW_AGGREGATE, so checks
	 * over KW_AGGREGATE alone do not see it.
	 */
	public static final String[] KW_AGGREGATE_NO_NULLABLE = { "count", "countdistinct", "countx" };
	public static final String[] KW_MAXMIN = new String[] { "max", "min" };
	public static final String[] KW_COUNT = new String[] { "count", "countdistinct" };
	public static final String KW_COUNTX = "countx";

	public static final String[] KW_ARITHMETIC_OP = { "plus", "minus", "times", "div", "mod" };
	public static final String KW_STRING_CONCAT = "strconcat";
	public static final String[] KW_ARITHMETIC_UNARY_OP = new String[] { "uplus", "uminus" };

	public static final String[] KW_RELATIONAL_OP = { "eq", "ne", "gt", "lt", "ge", "le" };
	/**
	 * This array is parallel to KW_RELATIONAL_OP: mapRelationalOpToSql translates by shared index.
	 * getInverseOperator also picks pairs by position, so the order of both arrays must not
	 * change.
	 */
	public static final String[] KW_RELATIONAL_OP_SQL = { "=", "<>", ">", "<", ">=", "<=" };
	public static final String KW_RELATIONAL_EQUAL = "eq";
	public static final String[] KW_LOGICAL_OP = { "and", "or" };
	public static final String KW_LOGICAL_AND = "and";
	public static final String KW_LOGICAL_OR = "or";
	public static final String KW_NOT = "not";
	public static final String KW_NULL = "null";
	public static final String KW_TRUE = "true";
	public static final String KW_FALSE = "false";
	public static final String KW_PARENTHESIS = "par";
	public static final String KW_ARITHMETIC_GROUP = "a";
	public static final String KW_HIDDEN_PARENTHESIS = "hpar";

	public static final String[] KW_NESTING_KEYWORDS = new String[] { KW_HIDDEN_PARENTHESIS, KW_PARENTHESIS,
			KW_ARITHMETIC_GROUP, KW_NOT };

	public static final String[] KW_NULL_PREDICATE = { "isnull", "isnotnull" };
	public static final String KW_ISNULL = "isnull";
	public static final String KW_ISNOTNULL = "isnotnull";
	public static final String[] KW_LIKE = { "like", "notlike" };
	public static final String[] KW_BETWEEN = { "between", "notbetween" };

	public static final String KW_DISTINCT = "distinct";

	public static final String KW_UNKNOWN_FUNCTION = "function";
	public static final String KW_UNKNOWN_FUNCTION_ARGS = "fargs";

	@Override
	public String toString() {
		return "name=" + name + (isKey ? " isKey" : "") + (xml != null ? " xml=" + xml.toString() : "");
	}

	/**
	 * Constructor
	 * 
	 * @param name keyword name
	 * @param xmNode the associated XML node
	 * @param isKey indicates if this new SQLKeyword represents a SQL keyword (isKey == true) or a text node
	 *            (isKey==false)
	 */
	public SQLKeyword(String name, XNode xmNode, boolean isKey) {
		// The name is trimmed, so lookups never see surrounding spaces. A null name throws here.
		this.name = name.trim();
		this.xml = xmNode;
		this.isKey = isKey;
	}

	/*
	 * Static factories
	 */

	/**
	 * Creates a new keyword and sets its name. This keyword does not have an associated XML tree (getXML() == null).
	 * 
	 * @param name a literal name of a keyword, must not be null
	 * @return the new keyword
	 */
	public static SQLKeyword key(String name) {
		return new SQLKeyword(name, null, true);
	}

	/**
	 * Gets the keyword name, never null
	 * 
	 * @return the keyword name, never null
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the XML node associated to this keyword. May be null if the keyword was built from a literal name or a deleted
	 * XML node (in this case, you should update this reference manually)
	 * 
	 * @return the XML node associated to this keyword. May be null.
	 */
	public XNode getXML() {
		return xml;
	}

	/**
	 * Gets the keyword associated to an XML tree node. The keyword is built from the name of the corresponding XML node or
	 * from its content if the XML node is a SQL text node.<br>
	 * 
	 * 
	 * @param xmNode an XML node
	 * @return the keyword associated to an XML tree node
	 */
	public static SQLKeyword key(XNode xmNode) {
		String name = "";
		boolean isKey = false;

		if (xmNode.isElement()) {
			// A "text" element keeps isKey false, so it behaves as text and never matches is(),
			// even when its value equals a keyword.
			if (xmNode.name().equals("text")) {
				// this is a real text column with its "<text value"
				name = xmNode.getAttribute("value");
			} else {
				// the name of the node must be retrieved from value attribute in aliases
				String attrValue = xmNode.getAttribute("value");
				isKey = true;
				// A non-empty value attribute names the keyword in place of the tag. Both are
				// lowercased, which is why all KW_ constants are lowercase.
				if (attrValue.equals("")) {
					name = xmNode.name().toLowerCase();
				} else {
					name = attrValue.toLowerCase();
				}
			}
		} else if (xmNode.isText()) {
			// Text content is kept as is, not lowercased, and isKey stays false.
			name = xmNode.value();
		} else {
			// Only elements and text nodes map to keywords; any other node kind is rejected.
			throw new RuntimeException("SQLKeyword.key(xml): Element or Text XML node expected");
		}
		return new SQLKeyword(name, xmNode, isKey);
	}

	/**
	 * Gets the keyword associated to an XML tree node pointed by an XIterator. The keyword is built from the name of the
	 * corresponding XML node or from its content if the XML node is a SQL text node.
	 * 
	 * @param xi an XML iterator pointing to an XML node
	 * @return the keyword associated to an XML tree node
	 */
	public static SQLKeyword key(XIterator xi) {
		return key(xi.getNode());
	}

	/*
	 * SQL structure accessors
	 */

	/**
	 * Checks if this keyword wraps an element in the underlying XML tree or an invented keyword with no XML
	 * correspondence (e.g. an average function, equivalent to a sum divided by a count)
	 * 
	 * @return if this keyword wraps an element in the underlying XML tree or an invented keyword.
	 */
	public boolean isElement() {
		// A keyword built from a literal name has isKey true but no node. It is therefore not an
		// element, yet isText() is true and is() still matches it.
		if (xml == null) {
			return false;
		}
		return isKey;
	}

	/**
	 * Checks if this keyword wraps a text node in the underlying XML tree or an invented keyword that is not a SQL keyword
	 * nor has a corresponding XML node
	 * 
	 * @return if this keyword wraps a text node in the underlying XML tree or an invented keyword that is not a SQL
	 *         keyword.
	 */
	public boolean isText() {
		if (xml == null) {
			return true;
		}
		return !isKey;
	}

	/**
	 * Checks if this keyword has the same name than other keyword. Null arguments are allowed by convention.
	 * 
	 * @param key a keyword to compare
	 * @return true if both keywords have the same name
	 */
	public boolean is(SQLKeyword key) {
		if (key == null) {
			return false;
		}
		// Text nodes never match a keyword name. A column literally called "count" is therefore
		// not taken for the aggregate. The comparison is case-sensitive.
		if (!isKey) {
			return false;
		}
		return this.name.equals(key.name);
	}

	/**
	 * Checks if this keyword has the same value than other keyword
	 * 
	 * @param str a keyword name
	 * @return true if both keywords have the same name
	 */
	public boolean is(String str) {
		if (str == null) {
			return false;
		}
		if (!isKey) {
			return false;
		}
		return this.name.equals(str);
	}

	/**
	 * Checks if this keyword value matches some keyword in the input array
	 * 
	 * @param str an array of keywords
	 * @return true if this keyword value matches some keyword in the input array, false otherwise. Returns false if the
	 *         input array is null.
	 */
	public boolean is(String[] str) {
		if (str == null) {
			return false;
		}
		if (!isKey) {
			return false;
		}
		for (int i = 0; i < str.length; i++) {
			if (this.name.equals(str[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if this keyword value matches some keyword in the input arrays
	 * 
	 * @param str1 an array of keywords
	 * @param str2 an array of keywords
	 * @return true if this keyword value matches some keyword in the input array, false otherwise. Returns false if both
	 *         arrays are null.
	 */
	public boolean is(String[] str1, String[] str2) {
		// Either array may be null; a null array simply contributes no match.
		return is(str1) || is(str2);
	}

	/*
	 * Simple check
	 */

	/**
	 * Checks if this keyword is a function returning an integer (the count functions)
	 * 
	 * @return true if this keyword is a count function
	 */
	public boolean isInteger() {
		return is(new String[] { KW_COUNT[0], KW_COUNT[1], KW_COUNTX });
	}

	/**
	 * Checks if this keyword may be found as a terminal node in the XML tree
	 * 
	 * @return true if this keyword may be found as a terminal node in the XML tree
	 */
	public boolean isTerminal() {
		return isAlias() || isDateOrTime() || isDataType()
				|| is(KW_COLLATE_KEY) || is(KW_ASTERISK) || is(KW_LIMIT);
	}

	/**
	 * Checks if this keyword is a data type
	 * 
	 * @return true if this keyword is a data type
	 */
	public boolean isDataType() {
		// The flat list is rebuilt on every call. Matching here is case-sensitive, unlike
		// getGenericDataType.
		return is(getAllDataTypes());
	}

	/**
	 * Checks is this keyword behaves as a subquery as a table (e.g. whose projections are used as columns), a column or a
	 * ill-use of subqueries. This includes "Scalar Subqueries", "Quantified subqueries", "EXISTS", "IN" subqueries.
	 * 
	 * @return true is this keyword behaves as a subquery
	 */
	public boolean isSubquery() {
		return is(KW_SUBQUERY);
	}

	/**
	 * Checks is this keyword behaves as a Derived table
	 * 
	 * @return true is this keyword behaves as a Derived table
	 */
	public boolean isDerivedTable() {
		return is(KW_DERIVED_TABLE);
	}

	/**
	 * Checks if this keywords represents an aggregate function (including count of all rows)
	 * 
	 * @return true if this keywords represents an aggregate function
	 */
	public boolean isAggregateFunction() {
		return is(KW_AGGREGATE) || is(KW_COUNTX);

	}

	/**
	 * Checks if this keywords represents an aggregate distinct function (e.g. count distinct, sum distinct...)
	 * 
	 * @return true if this keywords represents an aggregate distinct function
	 */
	public boolean isAggregateDistinctFunction() {
		return is(KW_AGGREGATE_DISTINCT);
	}

	/**
	 * Checks if this keywords represents a CAST function
	 * 
	 * @return true if this keywords represents a CAST function
	 */
	public boolean isCastFunction() {
		return is("cast");
	}

	/**
	 * Checks if this keywords represents a generic (unknown) function
	 * 
	 * @return true if this keywords represents a generic function
	 */
	public boolean isGenericFunction() {
		return is(KW_UNKNOWN_FUNCTION);
	}

	/**
	 * Checks if this keywords represents any kind of function in SQL, i.e. all aggregate functions, coalesce, functions,
	 * extract, substring and abs or round.
	 * 
	 * @return true if this keywords represents a function
	 */
	public boolean isFunction() {
		return is(KW_AGGREGATE) || is(KW_COALESCE) || is(new String[] { "abs", "round", "cast", KW_CONVERT_SQLSERVER,
				"using", KW_NULLIF }) || is(KW_EXTRACT) || is(KW_SUBSTRING) || is(KW_UNKNOWN_FUNCTION);
	}

	/**
	 * Checks if this function is accepts NULL values, i.e. ignores all NULL values and performs a non-null operation or
	 * returns NULL, i.e. sum, max, min, abs, round
	 * 
	 * @return true if this function is accepts NULL values
	 */
	public boolean isNullableFunction() {
		return is(KW_AGGREGATE_NULLABLE) || is(new String[] { "abs", "round", "cast" }) || is(KW_EXTRACT)
				|| is(KW_SUBSTRING) || is(KW_UNKNOWN_FUNCTION);
	}

	/**
	 * Checks if this keywords represents a CASE construct, i.e. CASE, COALESCE or NULLIF
	 * 
	 * @return true if this keywords represents an aggregate case expression
	 */
	public boolean isCaseExpression() {
		return is(KW_CASE) || is(KW_COALESCE) || is(KW_NULLIF);
	}

	/**
	 * Checks if this keyword is an alias to a table a CASE branch
	 * 
	 * @return true if this keyword is an alias to a table a CASE branch
	 */
	public boolean isAlias() {
		return is(KW_ALIAS);
	}

	/**
	 * Checks if this keyword represents a select keyword
	 * 
	 * @return true if this keyword represents a select keyword
	 */
	public boolean isSelect() {
		return is(KW_SELECT);
	}

	/**
	 * Checks if this keyword represents a select keyword that keeps duplicates
	 * 
	 * @return true if this keyword represents a select keyword that keeps duplicates
	 */
	public boolean isSelectWithDuplicates() {
		return is(new String[] { KW_SELECTDEFAULT, KW_SELECTALL });
	}

	/**
	 * Checks if this keyword represents a select distinct keyword
	 * 
	 * @return true if this keyword represents a select distinct keyword
	 */
	public boolean isSelectWithoutDuplicates() {
		return is(new String[] { KW_SELECTDISTINCT });
	}

	/*
	 * Date, time and other related keywords
	 */

	/**
	 * Checks if this keyword represents a DATE, TIME, DATETIME or INTERVAL
	 * 
	 * @return true if this keyword represents a DATE, TIME, DATETIME or INTERVAL
	 */
	public boolean isDateOrTime() {
		return is(allDataTypes[DT_DATE]) || is(allDataTypes[DT_TIME]) || is(allDataTypes[DT_DATETIME])
				|| is(allDataTypes[DT_INTERVAL]);
	}

	/**
	 * Checks if this keyword represents a DATE
	 * 
	 * @return true if this keyword represents a DATE
	 */
	public boolean isDate() {
		return is(allDataTypes[DT_DATE]);
	}

	/**
	 * Checks if this keyword represents a time
	 * 
	 * @return true if this keyword represents a time
	 */
	public boolean isTime() {
		return is(allDataTypes[DT_TIME]);
	}

	/**
	 * Checks if this keyword represents a DATETIME
	 * 
	 * @return true if this keyword represents a DATETIME
	 */
	public boolean isDateTime() {
		return is(allDataTypes[DT_DATETIME]);
	}

	/**
	 * Checks if this keyword represents a INTERVAL
	 * 
	 * @return true if this keyword represents a INTERVAL
	 */
	public boolean isInterval() {
		return is(allDataTypes[DT_INTERVAL]);
	}

	/**
	 * Checks if this keyword is a relational operator (<, =, like, between...) and can be used to create predicates
	 * 
	 * @param unary if the resulting predicate may be unary, e.g. ISNULL, EXISTS
	 * @param nary if the resulting predicate may be n-ary, e.g. LIKE, BETWEEN (a<b)
	 * @return true if this keyword is a binary operator and can be used to create predicates
	 */
	public boolean isBooleanPredicate(boolean unary, boolean nary) {
		// nary covers both binary operators and BETWEEN/IN/LIKE. unary covers IS NULL and EXISTS.
		// With both flags false this is always false.
		if (nary && is(KW_RELATIONAL_OP)) {
			// e.g. a < b
			return true;
		}
		if (nary && (is(KW_BETWEEN) || is(KW_IN) || is(KW_LIKE))) {
			// e.g. a BETWEEN b
			return true;
		}
		if (unary && (is(KW_NULL_PREDICATE) || is(KW_EXISTS))) {
			// e.g. a IS NULL, EXISTS
			return true;
		}
		return false;
	}

	// Make sure all kw types are included in hasInversePredicate() and getInversePredicate()

	/**
	 * Checks if this keyword can be negated using an inverse condition (e.g. LIKE <-> NOT LIKE) instead of logical NOT
	 * 
	 * @return true if this keyword can be negated
	 */
	public boolean hasInversePredicate() {
		return hasInversePredicate(true, true);
	}

	/**
	 * Checks if this keyword can be negated using an inverse condition (e.g. LIKE <-> NOT LIKE) instead of logical NOT
	 * 
	 * @param unary if the resulting predicate may be unary, e.g. ISNULL, EXISTS
	 * @param nary if the resulting predicate may be n-ary, e.g. LIKE, BETWEEN (a<b)
	 * @return true if this keyword can be negated
	 */
	public boolean hasInversePredicate(boolean unary, boolean nary) {
		// Relational operators are left out. They are negated by getInverseOperator instead.
		return (unary && is(KW_NULL_PREDICATE)) || (unary && is(KW_EXISTS)) || (nary && is(KW_LIKE)) || (nary && is(KW_BETWEEN))
				|| (nary && is(KW_IN));
	}

	/**
	 * For predicates that can be negated using an inverse condition (e.g. LIKE <-> NOT LIKE) instead of logical NOT, this
	 * method tells the opposite predicate name
	 * 
	 * @return the name of the inverse predicate or throw an exception if such predicate does not exist.
	 */
	public String getInversePredicate() {
		String p = this.getName();
		// Each pair is listed in both directions, so the lookup works from either form, e.g.
		// "notlike" gives "like". The null default marks a missing entry.
		String inverse = mapValuesToValues(p,
				// pairs From/To, each predicate and its inverse in both directions
				new String[] {
						KW_ISNULL, KW_ISNOTNULL, KW_ISNOTNULL, KW_ISNULL,
						KW_LIKE[0], KW_LIKE[1], KW_LIKE[1], KW_LIKE[0],
						KW_BETWEEN[0], KW_BETWEEN[1], KW_BETWEEN[1], KW_BETWEEN[0],
						KW_EXISTS[0], KW_EXISTS[1], KW_EXISTS[1], KW_EXISTS[0],
						KW_IN[0], KW_IN[1], KW_IN[1], KW_IN[0]
				}, null);
		if (inverse == null) {
			throw new RuntimeException("SQLKeyword.getInversePredicate: " + p + " has not inverse predicate");
		}
		return inverse;
	}

	/**
	 * For binary relational operators that can be used with inverted preposition (a < b <-> a >= b) , this method tells
	 * the opposite operator name
	 * 
	 * @return the name of the inverse predicate or throw an exception if such predicate does not exist.
	 */
	public String getInverseOperator() {
		String p = this.getName();
		// Indexes follow KW_RELATIONAL_OP: 0 eq, 1 ne, 2 gt, 3 lt, 4 ge, 5 le. The result is the
		// logical negation, not the mirrored operator: NOT (a > b) becomes a <= b, so gt maps to
		// le and lt to ge.
		String inverse = mapValuesToValues(p,
				// pairs From/To, each operator and its inverse in both directions
				new String[] {
						KW_RELATIONAL_OP[0], KW_RELATIONAL_OP[1], KW_RELATIONAL_OP[1], KW_RELATIONAL_OP[0],
						KW_RELATIONAL_OP[2], KW_RELATIONAL_OP[5], KW_RELATIONAL_OP[4], KW_RELATIONAL_OP[3],
						KW_RELATIONAL_OP[3], KW_RELATIONAL_OP[4], KW_RELATIONAL_OP[5], KW_RELATIONAL_OP[2]
				}, null);
		if (inverse == null) {
			throw new RuntimeException("SQLKeyword.getInverseOperator: " + p + " has not inverse predicate");
		}
		return inverse;
	}

	/**
	 * Maps an relational operator to their SQL equivalent (e.g. eq <-> =, ne <-> <>)
	 * 
	 * @return the SQL operator, or the keyword name if it is not a relational operator.
	 */
	public String mapRelationalOpToSql() {
		// A name outside the relational set passes through unchanged, e.g. "ge" gives ">=" but
		// "like" gives "like". isKey is not checked.
		String op = getName();
		for (int i = 0; i < KW_RELATIONAL_OP.length; i++) {
			if (KW_RELATIONAL_OP[i].equals(op)) {
				return KW_RELATIONAL_OP_SQL[i];
			}
		}
		return op;
	}

	/**
	 * Maps a value (String) to other value (String) if an exact match is found in the mapping array.
	 * 
	 * @param checkValue a value to check if is found in the first column of the mapping table
	 * @param valuesMap possible pairs From/To, i.e. [From1, To1, From2, To2...]. When two equal From values appear, the
	 *            first one is used.
	 * @param defaultValue the default value to return if checkValue was not found in the mapping table
	 * @return the default value if checkValue is not found, or the corresponding "To" value, if any.
	 */
	public static String mapValuesToValues(String checkValue, String[] valuesMap, String defaultValue) {
		// The scan steps two at a time over From/To pairs, and the first matching From wins.
		// checkValue must not be null.
		for (int i = 0; i < valuesMap.length; i = i + 2) {
			if (checkValue.equals(valuesMap[i]))
				return valuesMap[i + 1];
		}
		// or default value
		return defaultValue;
	}

	public boolean mayBeNamedTable() {
		// Any text node, or any keyword built from a literal name, may be a table name.
		return isText();
	}

	@Deprecated
	public boolean mayBeDerivedTable() {
		return isDerivedTable();
	}

	public boolean mayBeTable() {
		return mayBeNamedTable() || isDerivedTable();
	}

	public boolean mayBeColumInSelectList() {
		// Separators, "*" and alias nodes appear in the select list but are not columns.
		return !is(KW_COMA) && !is(KW_ASTERISK) && !isAlias();
	}

	public boolean isColumnInSQL86OuterJoin() {
		return is(KW_SQL86OUTER);
	}

}
