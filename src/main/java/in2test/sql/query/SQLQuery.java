package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.sql.query.io.SQLWriter;
import in2test.util.Str;
import in2test.util.schema.ids.SchemaSimpleIdentifier;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of the parsed XML tree: the main query of a statement, a union block, a subquery or a
 * derived table. It wraps the node in place, so changes made through its fields reach the tree.
 * Clauses that the query does not have are null.
 */
public class SQLQuery {
    public XNode xRoot = null;
    public XNode xSelect = null;
    public XNode xFrom = null;
    public XNode xWhere = null;
    public XNode xGroupBy = null;
    public XNode xHaving = null;
    public XNode xOrderBy = null;
    /** The createview node of a CREATE VIEW statement; its first child is the view name. */
    public XNode xView = null;
    /** The union blocks of a union, each one a query. */
    public XNodeList unionQueries = new XNodeList();
    /** The join keyword nodes of the FROM clause, including those in parenthesized joins. */
    public XNodeList joinsAll = new XNodeList();

    public SQLQuery(XNode root) {
        fillAttributes(root, true);
    }

    /** Reads the clauses, unions and joins of the query under root, after the tree has changed.
     * @param clear true to set to null the clauses that are not found under root */
    public void fillAttributes(XNode root, boolean clear) {
        xRoot = root;
        if (clear) {
            xSelect = null; xFrom = null; xWhere = null; xGroupBy = null; xHaving = null; xOrderBy = null; xView = null;
        }
        unionQueries = new XNodeList();
        joinsAll = new XNodeList();
        for (XIterator xi = root.getIterator(); xi.hasNext();) {
            XNode xn = xi.getNode();
            SQLKeyword key = SQLKeyword.key(xn);
            if (key.is(SQLKeyword.KW_SELECT)) xSelect = xn;
            else if (key.is(SQLKeyword.KW_FROM)) xFrom = xn;
            else if (key.is(SQLKeyword.KW_WHERE)) xWhere = xn;
            else if (key.is(SQLKeyword.KW_GROUPBY)) xGroupBy = xn;
            else if (key.is(SQLKeyword.KW_HAVING)) xHaving = xn;
            else if (key.is(SQLKeyword.KW_ORDERBY)) xOrderBy = xn;
            else if (key.is(SQLKeyword.KW_CREATEVIEW)) xView = xn;
            else if (key.is(SQLKeyword.KW_UNIONBLOCK)) unionQueries.add(xn);
        }
        if (xFrom != null) addJoins(xFrom);
    }
    private void addJoins(XNode xn) {
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            if (key.is(SQLKeyword.KW_JOIN, SQLKeyword.KW_JOIN_WITHOUT_ON)) joinsAll.add(xi.getNode());
            else if (key.is(SQLKeyword.KW_PARENTHESIS)) addJoins(xi.getNode());
        }
    }
    /** Takes a new root node (e.g. after the old one has been replaced) and reads its clauses. */
    public void replaceRoot(XNode root) {
        fillAttributes(root, true);
    }

    /** Turns the statement into its equivalent select: a CREATE VIEW loses its createview node,
     * which is kept in getView(). */
    public void transformToEquivalentSelect() {
        if (xView != null) xRoot.removeChild(xView);
    }
    public XNode getView() {
        return xView;
    }
    public XNode getXML() {
        return xRoot;
    }
    public String getSQL() {
        return SQLWriter.getSQL(xRoot);
    }
    public XNode getSelect() {
        return xSelect;
    }
    public XNode getFrom() {
        return xFrom;
    }
    public XNode getWhere() {
        return xWhere;
    }

    public boolean isUnion() {
        return unionQueries.size() > 0;
    }
    public boolean isSubquery() {
        return SQLKeyword.key(xRoot).isSubquery();
    }
    public boolean isDerivedTable() {
        return SQLKeyword.key(xRoot).isDerivedTable();
    }
    /** A grouping query: it has a group-by or an aggregate function in its select list. */
    public boolean hasGroups() {
        if (xGroupBy != null) return true;
        XNodeList fields = getSelectFields();
        for (int i = 0; i < fields.size(); i++) if (SQLKeyword.key(fields.get(i)).isAggregateFunction()) return true;
        return false;
    }
    /** True if the node holds a query, i.e. a select clause or union blocks (an IN with a list of values does not). */
    private static boolean isQuery(XNode xn) {
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            if (SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_SELECT) || SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_UNIONBLOCK)) return true;
        }
        return false;
    }

    /** All the queries in the tree under root, the main query (root) first. */
    public static List<SQLQuery> getAllQueries(XNode root) {
        return getAllQueries(root, true, true);
    }
    /** All the queries in the tree under root, the main query (root) first and then the nested ones
     * in the order they appear: union blocks, subqueries and derived tables. */
    public static List<SQLQuery> getAllQueries(XNode root, boolean includeSubqueries, boolean includeDerivedTables) {
        List<SQLQuery> queries = new ArrayList<SQLQuery>();
        queries.add(new SQLQuery(root));
        addNestedQueries(root, includeSubqueries, includeDerivedTables, queries);
        return queries;
    }
    private static void addNestedQueries(XNode xn, boolean includeSubqueries, boolean includeDerivedTables, List<SQLQuery> queries) {
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            XNode child = xi.getNode();
            if (!child.isElement()) continue;
            SQLKeyword key = SQLKeyword.key(child);
            if ((key.is(SQLKeyword.KW_UNIONBLOCK) || (key.isSubquery() && includeSubqueries) || (key.isDerivedTable() && includeDerivedTables))
                    && isQuery(child)) 
                queries.add(new SQLQuery(child));
            addNestedQueries(child, includeSubqueries, includeDerivedTables, queries);
        }
    }

    /** The table references of the FROM clause: named tables (text nodes) and derived tables, 
     * each one followed by its alias, if any.
     * @param includeDerivedTables false to get the named tables only
     * @param includeNestedQueries true to include the references of all the nested queries */
    public XNodeList getTableReferences(boolean includeDerivedTables, boolean includeNestedQueries) {
        XNodeList tables = new XNodeList();
        if (includeNestedQueries) {
            List<SQLQuery> queries = getAllQueries(xRoot, true, true);
            for (int i = 0; i < queries.size(); i++) 
                if (queries.get(i).xFrom != null) addTableReferences(queries.get(i).xFrom, includeDerivedTables, tables);
        }
        else if (xFrom != null) addTableReferences(xFrom, includeDerivedTables, tables);
        return tables;
    }
    private static void addTableReferences(XNode xn, boolean includeDerivedTables, XNodeList tables) {
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            XNode child = xi.getNode();
            SQLKeyword key = SQLKeyword.key(child);
            if (child.isText()) tables.add(child);
            else if (key.isDerivedTable()) {
                if (includeDerivedTables) tables.add(child);
            }
            else if (key.is(SQLKeyword.KW_PARENTHESIS)) addTableReferences(child, includeDerivedTables, tables);
        }
    }
    /** The name a table reference exposes to the query: its alias, or the table name if it has none. */
    public static String getTableName(XNode tableRef) {
        String alias = SQLReparser.getAlias(tableRef);
        return alias.equals("") ? tableRef.innerText() : alias;
    }

    /** The subqueries directly in the clauses of this query (not those nested inside them).
     * @param inSelect in the select list
     * @param inFrom in the ON clauses of the joins
     * @param inWhereHaving in the where and having clauses */
    public XNodeList getSubqueryReferences(boolean inSelect, boolean inFrom, boolean inWhereHaving) {
        XNodeList subqueries = new XNodeList();
        if (inSelect && xSelect != null) addSubqueries(xSelect, subqueries);
        if (inFrom && xFrom != null) addSubqueries(xFrom, subqueries);
        if (inWhereHaving && xWhere != null) addSubqueries(xWhere, subqueries);
        if (inWhereHaving && xHaving != null) addSubqueries(xHaving, subqueries);
        return subqueries;
    }
    private static void addSubqueries(XNode xn, XNodeList subqueries) {
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            XNode child = xi.getNode();
            if (!child.isElement()) continue;
            SQLKeyword key = SQLKeyword.key(child);
            if (key.isSubquery() && isQuery(child)) subqueries.add(child);
            else if (!key.isDerivedTable()) addSubqueries(child, subqueries);
        }
    }

    /** The select items (without separators, aliases and window clauses) */
    public XNodeList getSelectFields() {
        XNodeList fields = new XNodeList();
        if (xSelect == null) return fields;
        for (XIterator xi = xSelect.getIterator(); xi.hasNext();) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            if (key.mayBeColumInSelectList() && !key.is("over")) fields.add(xi.getNode());
        }
        return fields;
    }
    /** Map from the name that each select item exposes (its alias, or the column name), in lowercase, to the item */
    public Map<String, XNode> getSelectListAsMap() {
        Map<String, XNode> map = new HashMap<String, XNode>();
        XNodeList fields = getSelectFields();
        for (int i = 0; i < fields.size(); i++) {
            String name = SQLReparser.getAlias(fields.get(i));
            if (name.equals("")) name = SchemaSimpleIdentifier.getLastComponent(fields.get(i).innerText());
            map.put(name.toLowerCase(), fields.get(i));
        }
        return map;
    }

    /** The text nodes that are column references in a clause (none if it is null): not literals,
     * aliases, function names, table names of the FROM or columns of nested queries. */
    public static XNodeList getClauseColumns(XNode clause) {
        XNodeList columns = new XNodeList();
        if (clause != null) addColumns(clause, SQLKeyword.key(clause).is(SQLKeyword.KW_FROM), columns);
        return columns;
    }
    /** The column references of a group-by or having expression. */
    public static XNodeList getExpressionFieldNames(XNode expr) {
        return getClauseColumns(expr);
    }
    /** @param tableList true when the text children are table names (FROM and its parenthesized joins) */
    private static void addColumns(XNode xn, boolean tableList, XNodeList columns) {
        boolean isFunction = SQLKeyword.key(xn).isGenericFunction();
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            XNode child = xi.getNode();
            SQLKeyword key = SQLKeyword.key(child);
            if (child.isText()) {
                String name = child.value();
                // the first text of a generic function is its name
                if (!tableList && !(isFunction && child.equals(xn.firstChild())) 
                        && (Str.beginsWithChar(name) || name.startsWith("\"") || name.startsWith("["))) 
                    columns.add(child);
            }
            else if (key.isDerivedTable() || key.isSubquery() && isQuery(child) 
                    || key.isAlias() || key.is(SQLKeyword.KW_ASTERISK) || key.is(SQLKeyword.KW_JOINUSING) || key.is(SQLKeyword.KW_COLLATE_KEY)) 
                continue;
            else addColumns(child, tableList && key.is(SQLKeyword.KW_PARENTHESIS), columns);
        }
    }

    /** The conditions in a clause (not in nested queries), including the clause itself, that
     * compare two terms with one of the given operators: [left, operator, right] */
    public XNodeList getClauseRelationalExpressions(XNode clause, String[] operators) {
        XNodeList conditions = new XNodeList();
        if (clause != null) addRelationalExpressions(clause, operators, conditions);
        return conditions;
    }
    private static void addRelationalExpressions(XNode xn, String[] operators, XNodeList conditions) {
        if (xn.childCount() == 3 && SQLKeyword.key(xn.firstChild().nextSibling()).is(operators)) conditions.add(xn);
        for (XIterator xi = xn.getIterator(); xi.hasNext();) {
            XNode child = xi.getNode();
            SQLKeyword key = SQLKeyword.key(child);
            if (child.isElement() && !key.isDerivedTable() && !(key.isSubquery() && isQuery(child)))
                addRelationalExpressions(child, operators, conditions);
        }
    }
}
