package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLParser;
import in2test.sql.query.io.SQLWriter;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.sql.Data;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to generate condition hierarchies.
 * 
 */
public class SQLConditionsHierarchy {

    /** Query under analysis. */
    SQLQuery query;

    /** Query root node. */
    XNode xRoot;

    /** Connection to the database. */
    Data db;

    /** List of conditions. */
    List<String> condList;

    /** List of conditions IDs. */
    List<String> condIdList;

    /**
     * Constructor.
     * 
     * @param sql
     *            SQL query to analyze
     * @param db
     *            database used to run queries
     */
    public SQLConditionsHierarchy(String sql, Data db) {
        this.db = db;

        SQLParser parser = new SQLParser(sql);
        xRoot = parser.getXML();
        query = new SQLQuery(parser.getXML());
        condList = new ArrayList<String>();
        condIdList = new ArrayList<String>();

        addAllConditions();
    }

    /**
     *
     * Add all conditions of the FROM, WHERE and SELECT clauses of the main
     * query for a condition hierarchy.
     * 
     */
    public void addAllConditions() {
        List<SQLQuery> queryList = SQLQuery.getAllQueries(xRoot);
        // Only the first query from getAllQueries is processed, taken as the main query. The list
        // must hold at least one entry.
        for (int i = 0; i < 1; i++) {
            SQLQuery q = queryList.get(i);
            if (q.getFrom() != null)
                addConditionsHierarchy(q.getFrom(), "F", 1);
            if (q.getWhere() != null)
                addConditionsHierarchy(q.getWhere(), "W", 1);
            if (q.getSelect() != null)
                addConditionsHierarchy(q.getSelect(), "S", 1);
        }
    }

    /**
     * Add recursively all conditions of a query for a condition hierarchy
     * (starting from the top level <code>(( a par
     * b ) and c and (d par e))</code>
     * where parentheses are on the left.
     * 
     * @param xn
     *            XNode containing the query
     * @param cumulativeId
     *            String containing the current id of the row
     * @param currentId
     *            int containing the current id of the row
     * @return next id to use at the current level
     */
    public int addConditionsHierarchy(XNode xn, String cumulativeId,
            int currentId) {
        if (xn.isText())
            return currentId;
        if (xn.childCount() == 0)
            return currentId;

        // A compound node takes the next number at its level, and its children restart numbering
        // from 1 under its own id. In WHERE a top compound gets "W.1" and its terms get "W.1.1",
        // "W.1.2". Operator nodes without children return the counter unchanged.
        if (isCompoundCondition(xn)) {
            // the node contains logical operators: create an entry for the
            // node and look for candidates in the children
            cumulativeId += "." + currentId;
            addCondition(cumulativeId, xn);

            XIterator xi = xn.getIterator();
            int newId = 1;
            while (xi.hasNext())
                newId = addConditionsHierarchy(xi.getNode(), cumulativeId, newId);

            currentId++;
        } else if (isSingleCondition(xn)) {
            // the node is a single-term condition: create an entry and stop
            // looking for candidates
            cumulativeId += "." + currentId;
            addCondition(cumulativeId, xn);

            currentId++;
        } else {
            // no logical operator: look for candidates in the children
            XIterator xi = xn.getIterator();
            while (xi.hasNext())
                currentId = addConditionsHierarchy(xi.getNode(), cumulativeId,
                        currentId);
        }
        return currentId;
    }

    /**
     * Add an entry for a new condition based on the ID and condition node.
     * 
     * @param id
     *            id of the expression as recursively obtained by
     *            <code>addConditionsHierarchy</code>
     * @param xn
     *            XNode containing the parse tree of the condition
     */
    private void addCondition(String id, XNode xn) {
        SQLKeyword key = SQLKeyword.key(xn);
        XNode xCondition;
        // the expression has either a PAR level, a TOPLEVEL, a WHEN or a join's ON
        if (key.is("par") || key.is(SQLKeyword.KW_TOPLEVEL) || key.is("when")
                || key.is(SQLKeyword.KW_JOINON)) {
            // create a new tag without parentheses, append the cloned
            // children and print out the SQL code
            xCondition = xn.ownerDocument().createElement("hpar");
            XIterator xi = xn.getIterator();
            while (xi.hasNext())
                xCondition.appendChild(xi.getNode().cloneNode());
        } else
            xCondition = xn;

        StringBuilder indent = new StringBuilder();
        // Indentation is two spaces per id character beyond the first three: "W.1" gets none and
        // "W.1.2" gets four spaces. Numbers of two or more digits add extra spaces. The indented
        // text is also what goes into the CASE expressions.
        for (int i = 0; i < id.length() - 3; i++)
            indent.append("  ");
        condList.add(indent.toString() + SQLWriter.getSQL(xCondition));
        condIdList.add(id);
        Log.write("*** " + id + " " + SQLWriter.getSQL(xCondition));
    }

    /**
     * Tests if the node is a condition composed by multiple terms, i.e. it
     * contains a logical operator.
     * 
     * @param xn
     *            XNode containing the parse tree of the condition
     * @return <code>true</code> if the node is a compound condition,
     *         <code>false</code> otherwise
     */
    private boolean isCompoundCondition(XNode xn) {
        XIterator xi = xn.getIterator();
        while (xi.hasNext()) {
            if (SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_LOGICAL_OP))
                return true;
        }
        return false;
    }

    /**
     * Tests if the node is a single definition condition, i.e. it contains a
     * relational operator, LIKE, BETWEEN, NULL predicate or subquery.
     * 
     * @param xn
     *            XNode containing the parse tree of the condition
     * @return <code>true</code> if the node is a condition,
     *         <code>false</code> otherwise
     */
    private boolean isSingleCondition(XNode xn) {
        XIterator xi = xn.getIterator();
        while (xi.hasNext()) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            if (key.is(SQLKeyword.KW_RELATIONAL_OP))
                return true;
            if (key.is(SQLKeyword.KW_LIKE))
                return true;
            if (key.is(SQLKeyword.KW_BETWEEN))
                return true;
            if (key.is(SQLKeyword.KW_NULL_PREDICATE))
                return true;
            if (key.is(SQLKeyword.KW_SUBQUERY))
                return true;
        }
        return false;
    }

    /**
     * Create a XNode hierarchy containing a table that describes which
     * conditions are satisfied by the records.
     * 
     * @return XNode containing a table with a row for each condition (its id,
     *         its text and its evaluation for each record)
     */
    public XNode getConditionTruthTable() {
        StringBuilder sql = new StringBuilder();
        // each column of the query evaluates a condition as T, F or blank
        sql.append("SELECT ");
        // Each condition text appears twice. A record where it is neither true nor false (SQL
        // unknown) yields ' '.
        for (int i = 0; i < condList.size(); i++)
            sql.append((i == 0 ? "" : ",")
                    + " CASE WHEN ("
                    + condList.get(i)
                    + ") THEN 'T' WHEN NOT("
                    + condList.get(i)
                    + ") THEN 'F' ELSE ' ' END " + "AS cond" + i);

        // Add FROM
        String joins = SQLWriter.getSQL(query.getFrom());
        // Only the FROM clause follows the select list, so every row of the joined tables is
        // evaluated, not just those the WHERE keeps.
        sql.append(" " + joins);
        Log.write(sql.toString());

        XNode xTable = XNode.newDocument("<table/>");
        XNodeList xRows = new XNodeList();
        // Create as many rows as number of conditions
        for (int i = 0; i < condList.size(); i++) {
            XNode xRow = xTable.addChildNode("row");
            xRows.add(xRow);
            XNode col = xRow.addChildNode("id");
            col.setInnerText(condIdList.get(i));
            col = xRow.addChildNode("condition");
            col.setInnerText(condList.get(i));
        }
        // Without conditions there is no column to select: the table has no rows
        if (condList.size() == 0)
            return xTable;
        ResultSet rs = db.query(sql.toString());
        try {
            // Result column i belongs to condition i, so the column count equals condList.size().
            // Cell i of each record goes to row i, named "r" plus the record number starting at
            // r0.
            int colCount = rs.getMetaData().getColumnCount();
            // Add a column for each record
            int rowNum = 0;
            while (rs.next()) {
                for (int i = 0; i < colCount; i++) {
                    String val = rs.getString(i + 1);
                    XNode xRow = xRows.get(i);
                    XNode xCell = xRow.addChildNode("r" + rowNum);
                    xCell.setInnerText(val);
                    xRows.get(i).appendChild(xCell);
                }
                rowNum++;
            }
        } catch (SQLException e) {
            throw new In2testException(
                    "SQLConditionsHierarchy.getConditionTruthTable",
                    "excetion getting metadata", e);
        } finally {
            Data.closeResultSet(rs);
        }
        return xTable;
    }
}
