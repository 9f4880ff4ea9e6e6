package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.sql.query.io.SQLWriter;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.List;
import java.util.Map;

/**
 * Provides several static methods that transform the receiving query into its
 * proper form (specific syntax for boolean, conditional and scalar subqueries,
 * among other things).
 */
public class SQLQueryTransformations {
    /** The LOG_ON runtime flag can be turned on/off to get general 
     * debugging information.*/
    public static boolean LOG_ON = false;
    /** Removes a derived table from inside a query and brings its definition to the main 
     * query. */
    public static SQLQuery removeDerivedTables(SQLQuery query) {
        if (query.xView != null || query.isUnion()) return query;
        XNodeList xTables = query.getTableReferences(true, false);
        if (xTables.size() != 1) return query;  // Derived table not alone
        if (!SQLKeyword.key(xTables.get(0)).isDerivedTable()) return query; // Isn't a derived table
        SQLQuery dt = new SQLQuery(xTables.get(0));
        if (dt.xGroupBy != null || dt.xHaving != null) return query; // Derived table has group-by too  
        // Only grouping outside the derived table is moved inward. A derived table that groups by
        // itself, or an outer where, leaves the query unchanged.
        if (query.xGroupBy == null && query.xHaving == null) return query; // Not needed to remove, there's no group-by outside derived table
        if (query.xWhere != null) return query; // Can't transform
        Log.write("SQLQueryTransformations.removeDerivedTables: Transform original");
        Map<String, XNode> fieldsMap = dt.getSelectListAsMap();
        XNodeList oldFields = new XNodeList();
        if (query.xGroupBy != null) oldFields.add(SQLQuery.getExpressionFieldNames(query.xGroupBy));
        if (query.xHaving != null) oldFields.add(SQLQuery.getExpressionFieldNames(query.xHaving));
        // Each outer field name is looked up in lower case among the derived table's select items
        // and replaced by a clone, since one item may be referenced more than once.
        for (int i = 0; i < oldFields.size(); i++) {
            XNode newField = fieldsMap.get(oldFields.get(i).innerText().toLowerCase());
            oldFields.get(i).parentNode().replaceChild(newField.cloneNode(), oldFields.get(i));
        }
        if (query.xGroupBy == null && query.xHaving == null) {
            dt.xSelect.setInnerXml("<asterisk/>");
        }
        else {
            dt.xSelect.setInnerXml("<countx/>");
            if (query.xGroupBy != null) dt.xRoot.appendChild(query.xGroupBy); // The group-by and having clauses move inside the derived table
            if (query.xHaving != null) dt.xRoot.appendChild(query.xHaving);
        }
        // The outer select list is dropped, and the query becomes the derived table carrying the
        // outer group-by and having.
        query.xRoot.setInnerXml(dt.xRoot.innerXml());
        query.replaceRoot(query.xRoot); // Learn the derived table and all the query structure
        Log.write("removeDerivedTables: Transformed");
        return query;
    }
    /** JA nesting means "Nested Joined Aggregate". In this case, group-by subquery JA nesting. */
    public static boolean isJANestingTransformed(SQLQuery query) {
        if (query.isDerivedTable() && query.xRoot.getAttribute("jatransformed").equals("true")) return true;
        else return false;
    }
    /** JA nesting means "Nested Joined Aggregate". In this case, group-by subquery JA nesting. */
    public static boolean isJANestingTransformed(XNode xQuery) {
        // Nodes that are not elements, such as text, are never transformed.
        if (xQuery.isElement()) return isJANestingTransformed(new SQLQuery(xQuery));
        else return false;
    }
    public static String getJANestingAggregateFunctionName(SQLQuery query) {
        if (isJANestingTransformed(query)) return query.xRoot.getAttribute("optscalarsubq");
        else return "";
    }
    public static XNode getJANestingAggregateField(SQLQuery query) {
        XNodeList sFields = query.getSelectFields();
        for (int i = 0; i < sFields.size(); i++) {
            if (SQLReparser.getAlias(sFields.get(i)).equals("AGG")) return sFields.get(i); 
        }
        // Fallback for a select field written as plain AGG with no alias.
        for (int i = 0; i < sFields.size(); i++) {
            if (SQLWriter.getInnerSQL(sFields.get(i)).equals("AGG")) return sFields.get(i); 
        }
        throw new In2testException("SQLQueryTransformations.getJANestingAggregateField", 
                "Can't find aggregate field in JA Nesting transformed query");
    }
    /** JA nesting means "Nested Joined Aggregate". In this case, group-by subquery JA nesting.
     * @param clauses The correlating relationals. */
    public static void transformJANesting(SQLQuery query, List<SQLCondition> clauses) {
        if (SQLQueryTransformations.LOG_ON) Log.write("SQLQueryTransformations.transformJANesting: Transforming group correlated subquery: " 
                + query.getSQL());
        XNode temp = query.xFrom.ownerDocument().createElement("derivedtable");
        // isJANestingTransformed looks for this attribute. optscalarsubq is carried over so
        // getJANestingAggregateFunctionName can still read it from the derived table.
        temp.setAttribute("jatransformed", "true");
        if (!query.xRoot.getAttribute("optscalarsubq").equals("")) temp.setAttribute("optscalarsubq", 
                query.xRoot.getAttribute("optscalarsubq"));
        XNode select = temp.addChildNode("select");
        // Each correlated term becomes a select column named RjCn, or RjCn_0, RjCn_1 and so on
        // when there are several clauses. A comma follows each one because the AGG column always
        // comes last.
        for (int i = 0; i < clauses.size(); i++) {
            XNode tempCorrelated = select.appendChild(clauses.get(i).getRelationalRight().cloneNode());
            SQLReparser.setAlias(tempCorrelated, true, "RjCn" + (clauses.size() > 1 ? "_" + i : ""));
            select.addChildNode("coma");
        }
        XNode tempAggregate = query.getSelectFields().get(0).cloneNode();
        select.appendChild(tempAggregate);
        SQLReparser.setAlias(tempAggregate, true, "AGG");
        XNode tempFrom = query.xFrom.cloneNode();
        temp.appendChild(tempFrom);
        int logicalCount = 0;
        XIterator xi = query.xWhere.getIterator();  
        while (xi.hasNext()) if (SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_LOGICAL_OP)) logicalCount++;
        // Conditions outnumber logical operators by one, so "a = b AND c = d" gives a count of 1
        // and two conditions. With two correlation clauses nothing is left to filter, and the
        // derived table gets no where clause.
        if (logicalCount + 1 > clauses.size()) {//The "where" clause has more conditions than the correlation clauses
            XNode tempWhere = getAndTransformJAWhere(query.xWhere, clauses);
            temp.appendChild(tempWhere);
        }
        // The group-by lists the correlated terms in the same order as the RjCn columns, giving
        // one AGG row per combination of correlation values.
        XNode tempGroupby = temp.addChildNode("groupby");
        for (int i = 0; i < clauses.size(); i++) {
            if (i > 0) tempGroupby.addChildNode("coma");
            tempGroupby.appendChild(clauses.get(i).getRelationalRight().cloneNode());
        }
        if (SQLQueryTransformations.LOG_ON) Log.write("SQLQueryTransformations.transformJANesting: Temp query: " 
                + SQLWriter.getSQL(temp));
        //Now place the temp query in the current query and connect the correlated condition with 
        //the new query fields.
        //Step 1: create an "AGG" field that sends the aggregate value in the temp query to an 
        //alias in the "where" condition.
        XNode tempAggregateAlias = tempAggregate.ownerDocument().createText("JATEMP.AGG");
        query.xFrom.setInnerXml("");
        query.xFrom.appendChild(temp);
        SQLReparser.setAlias(temp, false, "JATEMP");
        // The first select field is replaced by JATEMP.AGG, which keeps the old alias so outer
        // references to that alias still resolve.
        XNode oldAggregate = query.getSelectFields().get(0);
        String oldAggregateAlias = SQLReparser.getAlias(oldAggregate);
        oldAggregate.appendSiblingNode(tempAggregateAlias, 1);
        oldAggregate.parentNode().removeChild(oldAggregate);
        if (!oldAggregateAlias.equals("")) SQLReparser.setAlias(tempAggregateAlias, true, oldAggregateAlias);
        //Step 2: create an alias in the "where" clause for all the correlated terms.
        for (int i = 0; i < clauses.size(); i++) {
            XNode tempCorrelatedAlias = clauses.get(i).getRelationalRight().ownerDocument()
                    .createText("JATEMP.RjCn" + (clauses.size() > 1 ? "_" + i : ""));
            // By now the outer where holds only correlation conditions, whose right side is the
            // inner term. Only the first node matching that term is swapped for its JATEMP column.
            XHIterator xhi = query.xWhere.getHIterator();  //Look for the old fields in the "where" clause.
            while (xhi.hasNext()) if (xhi.getNode().outerXml().equals(clauses.get(i).getRelationalRight().outerXml())) {
                XNode matchedNode = xhi.getNode();
                matchedNode.appendSiblingNode(tempCorrelatedAlias, 1);
                matchedNode.parentNode().removeChild(matchedNode);
                break;
            }
        }
        if (SQLQueryTransformations.LOG_ON) Log.write("SQLQueryTransformations.transformJANesting: Transformed query: " 
                + SQLWriter.getSQL(query.xRoot));
    }
    /** Removes in the new temporary table elements similar to the correlated 
     * clauses because the new temporary table is joined with the former table in this 
     * implicit conditions. */
    private static XNode getAndTransformJAWhere(XNode outerWhere, List<SQLCondition> correlationClauses) {
        XNode tempWhere = outerWhere.ownerDocument().createElement("where");
        XIterator xi = outerWhere.getIterator();
        XNodeList toDelete = new XNodeList();
        while (xi.hasNext()) for (int i = 0; i < correlationClauses.size(); i++) {
            if (xi.getNode().outerXml().equals(correlationClauses.get(i).getCondNode().outerXml())) { //In
                //the "while" loop is not allowed to modificate any node so just create a list with all
                //nodes that will be deleted.
                toDelete.add(xi.getNode());
            }
        }
        for (int i = 0; i < toDelete.size(); i++) {
            SQLCondition cond = new SQLCondition(toDelete.get(i));
            cond.removeFromLogicalExpression();
        }
        // This copy is taken only after the correlation conditions were removed, so the derived
        // table keeps just the remaining filters. The outer where is then rewritten to the
        // correlation conditions joined by and.
        tempWhere.setInnerXml(outerWhere.innerXml());
        StringBuilder outerWhereStr = new StringBuilder();
        for (int i = 0; i < correlationClauses.size(); i++) {
            if (i != 0) outerWhereStr.append("<and/>");
            XNode newClause = correlationClauses.get(i).getCondNode();
            outerWhereStr.append(newClause.innerXml());
        }
        outerWhere.setInnerXml(outerWhereStr.toString());
        return tempWhere;
    }
    public static void transformExistSubqueries(SQLQuery query) {
        List<SQLQuery> allq = SQLQuery.getAllQueries(query.xRoot, true, true);
        for (int i = 0; i < allq.size(); i++) {
            SQLQuery subquery = allq.get(i);
            if (subquery.isSubquery()) {
                SQLKeyword key = SQLKeyword.key(subquery.xRoot);
                if (key.is(SQLKeyword.KW_EXISTS)) {
                    //Rewrites the exists subquery as a comparison of 0 with a counting scalar subquery
                    XNode newExp = subquery.xRoot.ownerDocument().createElement("hpar");
                    newExp.appendChild(subquery.xRoot.ownerDocument().createText("0"));
                    // The "exists" keyword gives 0 < count and any other KW_EXISTS keyword gives 0
                    // = count, so EXISTS (SELECT a FROM t) becomes (0 < (SELECT countx FROM t)).
                    newExp.addChildNode(key.is("exists") ? "lt" : "eq");
                    XNode newSubq = newExp.addChildNode(SQLKeyword.KW_SCALAR_SUBQUERY[0]);
                    subquery.xSelect.setInnerXml("<countx/>");
                    newSubq.setInnerXml(subquery.xRoot.innerXml());
                    // The new expression is inserted before the subquery node, which is then
                    // removed, so it takes the subquery's place in the parent.
                    subquery.xRoot.appendSiblingNode(newExp, -1);
                    subquery.xRoot.parentNode().removeChild(subquery.xRoot);
                }
            }
        }
        query.fillAttributes(query.xRoot, true);
    }
}
