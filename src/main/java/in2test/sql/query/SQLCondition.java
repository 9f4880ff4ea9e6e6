package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.sql.query.io.SQLWriter;
import in2test.sql.schema.SQLCollection;
import in2test.sql.schema.SQLColumn;
import in2test.sql.schema.SQLSchema;
import in2test.util.In2testException;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Condition handling methods.
 * 
 */
public class SQLCondition {
    /** Condition node. */
    protected XNode condNode = null;

    /** Database schema. */
    private SQLSchema schema = null;

    /** Table list. */
    private SQLCollection tableList = null;

    /** Left expression. */
    private XNode leftExp = null;

    /** Right expression. */
    private XNode rightExp = null;

    /** Operator between left and right expressions. */
    private XNode operator = null;

    /** Column in the left tree. */
    private SQLColumn leftCol = null;

    /** Column in the right tree. */
    private SQLColumn rightCol = null;

    /**
     * Constructor.
     * 
     * @param condNode
     *            condition node
     * @param schema
     *            database schema
     * @param tableList
     *            table list
     */
    public SQLCondition(XNode condNode, SQLSchema schema,
            SQLCollection tableList) {
        this.condNode = condNode;
        this.schema = schema;
        this.tableList = tableList;
    }

    /**
     * Constructor.
     * 
     * @param condNode
     *            condition node
     */
    public SQLCondition(XNode condNode) {
        this(condNode, null, null);
    }

    public static SQLCondition cond(XNode condNode) {
        return new SQLCondition(condNode);
    }

    public String toString() {
        return SQLWriter.getSQL(condNode);
    }

    /**
     * Retrieves the condition node.
     * 
     * @return condition node
     */
    public XNode getCondNode() {
        return condNode;
    }

    /**
     * Tests if the condition has a NULL predicate. In this case the condition
     * is non-splittable and has to be processed as a sentence.
     * 
     * @return <code>true</code> if there is a NULL predicate,
     *         <code>false</code> otherwise
     */
    public boolean isNullPredicate() {
        return SQLKeyword.key(condNode).is(SQLKeyword.KW_NULL_PREDICATE);
    }

    /**
     * Tests if the condition node is the root of the query or a CASE condition
     * hierarchy.
     * 
     * @return <code>true</code> if the node is a condition root,
     *         <code>false</code> otherwise
     */
    public boolean isConditionRoot() {
        return SQLCondition.isConditionRoot(condNode);
    }

    /**
     * Tests if the condition node is the root of the query or a CASE condition
     * hierarchy.
     * 
     * @param testNode
     *            condition node
     * @return <code>true</code> if the node is a condition root,
     *         <code>false</code> otherwise
     */
    public static boolean isConditionRoot(XNode testNode) {
        // Besides the query toplevel, a "case_cond" node also starts a condition hierarchy.
        return SQLKeyword.key(testNode).is(SQLKeyword.KW_TOPLEVEL)
                || SQLKeyword.key(testNode).is("case_cond");
    }

    /**
     * Retrieves the parent condition node.
     * 
     * @return condition node
     */
    public SQLCondition getParent() {
        // The parent keeps the schema and table list of this condition.
        return new SQLCondition(condNode.parentNode(), schema, tableList);
    }

    /**
     * Retrieves the expression node.
     * 
     * @return expression node
     */
    public XNode getXML() {
        return condNode;
    }

    /**
     * Tests if the condition node is a base-level hierarchy node, i.e. it
     * doesn't contain any logical operator.
     * 
     * @return <code>true</code> if the node is a base-level hierarchy node,
     *         <code>false</code> otherwise
     */
    public boolean isBaseCondition() {
        XNode xcond = getCondNode();
        XIterator xi = xcond.getIterator();
        while (xi.hasNext()) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            if (key.is(SQLKeyword.KW_LOGICAL_OP))
                return false;
        }
        // A nesting or toplevel node with a single child is judged by that child, so operators
        // nested under it also make the result false.
        if ((SQLKeyword.key(xcond).is(SQLKeyword.KW_NESTING_KEYWORDS) || SQLKeyword
                .key(xcond).is(SQLKeyword.KW_TOPLEVEL))
                && xcond.childCount() == 1) {
            return new SQLCondition(xcond.firstChild()).isBaseCondition();
        }
        return true;
    }

    /**
     * Retrieves the subqueries contained in the condition node.
     * 
     * @return list of subquery nodes
     */
    public XNodeList getSubqueries() {
        /** Subqueries. */
        XNodeList subqs = new XNodeList();
        // the condition contains only the subquery
        if (SQLKeyword.key(getCondNode()).isSubquery()) {
            subqs.add(getCondNode());
            return subqs;
        }

        // the condition contains more terms, but one of them could be a
        // subquery
        XHIterator xhi = getCondNode().getHIterator();
        while (xhi.hasNext()) {
            if (SQLKeyword.key(xhi.getNode()).isSubquery()) {
                subqs.add(xhi.getNode());
                // The children of a found subquery are skipped, so subqueries nested in it are not
                // listed separately.
                xhi.skipChildren();
            }
        }
        return subqs;
    }

    /**
     * Retrieves the list of condition nodes in the WHERE tree.
     * 
     * @return list of condition nodes
     */
    public List getConditionNodesInParseTree() {
        List conds = new ArrayList();
        addConditionNodesInParseTree(conds);
        return conds;
    }

    /**
     * Utility method called by <code>getConditionNodesInParseTree</code>.
     * 
     * @param conds
     *            condition nodes to build
     */
    private void addConditionNodesInParseTree(List conds) {
        // A base condition wrapped in a nesting or toplevel node with one child is unwrapped
        // first. Compound conditions are split by skipping their logical operators. Conditions
        // created along the way use the one-argument constructor, so only the starting one can
        // carry a schema and table list.
        if (isBaseCondition()) {
            if ((SQLKeyword.key(condNode).is(SQLKeyword.KW_NESTING_KEYWORDS) || SQLKeyword
                    .key(condNode).is(SQLKeyword.KW_TOPLEVEL))
                    && condNode.childCount() == 1) {
                new SQLCondition(condNode.firstChild())
                        .addConditionNodesInParseTree(conds);
            } else
                conds.add(this);
        } else {
            XIterator xi = getCondNode().getIterator();
            while (xi.hasNext()) {
                if (!SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_LOGICAL_OP)) {
                    SQLCondition cond = new SQLCondition(xi.getNode());
                    cond.addConditionNodesInParseTree(conds);
                }
            }
        }
    }

    /**
     * Removes the node from the logical expression of which is part.
     */
    public void removeFromLogicalExpression() {
        // Terms and logical operators alternate among the siblings, so one operator must go with
        // the term. For a middle term an adjacent AND is dropped before an OR, because AND groups
        // tighter. Removing b from "a OR b AND c" or from "a AND b OR c" gives "a OR c". Only
        // between two ORs is the previous one removed.
        if (condNode.previousSibling() == null) {
            // either the first term or the only term
            if (condNode.nextSibling() != null)
                // just remove the next sibling (logical operator)
                condNode.parentNode().removeChild(condNode.nextSibling());
        } else {
            // not a first term, previous sibling is a logical operator
            if (condNode.nextSibling() == null) {
                // just remove the previous sibling (logical operator)
                if (condNode.previousSibling() != null)
                    condNode.parentNode().removeChild(condNode.previousSibling());
            } else {
                // not a last term
                if (SQLKeyword.key(condNode.previousSibling()).is("and")) {
                    // remove the previous sibling logical operator
                    condNode.parentNode().removeChild(condNode.previousSibling());
                } else {
                    if (SQLKeyword.key(condNode.nextSibling()).is("and")) {
                        // remove the next and operator
                        condNode.parentNode().removeChild(condNode.nextSibling());
                    } else {
                        // remove the previous sibling (the only possible OR
                        // operator)
                        condNode.parentNode().removeChild(condNode.previousSibling());
                    }
                }
            }
        }
        // remove the condition node
        condNode.parentNode().removeChild(condNode);
    }

    /**
     * Tests whether the condition is relational.
     * 
     * @return <code>true</code> if the condition node is relational,
     *         <code>false</code> otherwise
     */
    public boolean isRelational() {
        // A relational condition has exactly three children (left, operator, right), and the
        // operator is the second one.
        if (condNode.childCount() != 3)
            return false;
        return SQLKeyword.key(condNode.firstChild().nextSibling()).is(
                SQLKeyword.KW_RELATIONAL_OP);
    }

    /**
     * Tests whether the condition is comprised only of AND logical operators.
     * 
     * @return <code>true</code> if all logical terms are combined with AND,
     *         <code>false</code> otherwise
     */
    public boolean isAndOrPrimitiveExpression() {
        // Any "or" element the iterator reaches makes the result false; text nodes are not tested.
        XIterator xi = new XIterator(condNode);
        while (xi.hasNext()) {
            XNode xn = xi.getNode();
            if (xn.isElement() && SQLKeyword.key(xn).is("or"))
                return false;
        }
        return true;
    }

    /**
     * Tests whether the condition is a LIKE expression.
     * 
     * @return <code>true</code> if the condition has three terms and the
     *         operator is LIKE, <code>false</code> otherwise
     */
    public boolean isLike() {
        if (condNode.childCount() != 3)
            return false;
        return SQLKeyword.key(condNode.firstChild().nextSibling()).is(
                SQLKeyword.KW_LIKE);
    }

    /**
     * Tests if the condition contains a scalar IN predicate.
     * 
     * @return <code>true</code> if the predicate is an IN scalar predicate,
     *         <code>false</code> otherwise
     */
    public boolean isInScalarPredicate() {
        // A scalar IN has two children, the second an IN node whose first child is not a SELECT.
        // "x IN (1, 2)" passes and "x IN (SELECT ...)" does not.
        if (condNode.childCount() != 2)
            return false;
        XNode inNode = condNode.firstChild().nextSibling();
        if (!SQLKeyword.key(inNode).is(SQLKeyword.KW_IN))
            return false;
        if (SQLKeyword.key(inNode.firstChild()).is(SQLKeyword.KW_SELECT))
            return false;
        return true;
    }

    /**
     * Retrieves the left expression.
     * 
     * @return expression
     */
    public XNode getRelationalLeft() {
        return condNode.firstChild();
    }

    /**
     * Retrieves the relational operator expression.
     * 
     * @return expression
     */
    public XNode getRelationalOperator() {
        return condNode.firstChild().nextSibling();
    }

    /**
     * Retrieves the right expression.
     * 
     * @return expression
     */
    public XNode getRelationalRight() {
        return condNode.firstChild().nextSibling().nextSibling();
    }

    /**
     * Tests if the condition contains a scalar comparison predicate.
     * 
     * @return <code>true</code> if the predicate is a relational operator with
     *         a scalar subquery as a right operand, <code>false</code>
     *         otherwise
     */
    public boolean isScalarComparisonCondition() {
        // True only for a three-part relational condition whose right operand is a scalar
        // subquery; a scalar subquery on the left does not count.
        if (isRelational()
                && SQLKeyword.key(getRelationalRight()).is(
                        SQLKeyword.KW_SCALAR_SUBQUERY))
            return true;
        return false;
    }

    /**
     * Retrieves the terms of an outer join rule expression, i.e. two null
     * predicates combined with AND: <code>x1 AND x2</code>.
     * 
     * @return list of term nodes or empty list if no such join expression is
     *         found
     */
    public XNodeList getTermsOuterJoinRuleExpression() {
        SQLCondition t = skipPar();

        XNodeList xTerms = t.getTermsAndOperators();
        // Several top-level terms are accepted only when no OR occurs. A single term is inspected
        // even if it holds an OR.
        if (xTerms.size() > 1 && !t.isAndOrPrimitiveExpression())
            return new XNodeList();

        XNode x1 = null;
        XNode x2 = null;
        XNode op = null;

        // get the node that is composed of three terms: x1 op x2
        if (xTerms.size() >= 1) {
            // First look inside the first term, for the case where the AND pair sits one level
            // down. The top-level terms are used only if that gives no three-part node. Only the
            // first three nodes are examined; anything after x2 is ignored.
            XNodeList x1Terms = new SQLCondition(xTerms.get(0))
                    .getTermsAndOperators();
            if (x1Terms.size() == 3) {
                x1 = x1Terms.get(0);
                op = x1Terms.get(1);
                x2 = x1Terms.get(2);
            }
        }
        if (x2 == null && xTerms.size() >= 3) {
            x1 = xTerms.get(0);
            op = xTerms.get(1);
            x2 = xTerms.get(2);
        }

        if (x1 == null || op == null || x2 == null)
            return new XNodeList();

        // The middle node must be an "and" element; a text node in that place rejects the match.
        if (!op.isElement())
            return new XNodeList();
        if (!SQLKeyword.key(op).is("and"))
            return new XNodeList();

        // x1 and x2 have to be null predicates
        SQLCondition t1 = new SQLCondition(x1).skipPar();
        SQLCondition t2 = new SQLCondition(x2).skipPar();
        if (t1.isNullPredicate() && t2.isNullPredicate()) {
            XNodeList nullTerms = new XNodeList();
            nullTerms.add(t1.condNode);
            nullTerms.add(t2.condNode);
            return nullTerms;
        }

        return new XNodeList();
    }

    /**
     * Retrieves all terms of the condition.
     * 
     * @return list of condition nodes
     */
    public XNodeList getTerms() {
        XNodeList terms = new XNodeList();
        XIterator xi = getCondNode().getIterator();
        while (xi.hasNext()) {
            // Terms are all iterated nodes except logical operators, so relational operators stay
            // in the list.
            if (!SQLKeyword.key(xi.getNode()).is(SQLKeyword.KW_LOGICAL_OP))
                terms.add(xi.getNode());
        }
        return terms;
    }

    /**
     * Retrieves all terms and logical/relational operators of the condition.
     * 
     * @return list of condition nodes
     */
    public XNodeList getTermsAndOperators() {
        XNodeList terms = new XNodeList();
        // A text node has no terms, so an empty list is returned.
        if (getCondNode().isText())
            return terms;
        XIterator xi = getCondNode().getIterator();
        while (xi.hasNext()) {
            terms.add(xi.getNode());
        }
        return terms;
    }

    /**
     * Removes the par tag from the condition.
     * 
     * @return condition without par tag
     */
    public SQLCondition skipPar() {
        // Unwraps any chain of single-child par or hpar nodes, so par(hpar(x)) yields x. A par or
        // hpar with more than one child is returned unchanged.
        if (condNode.childCount() == 1
                && SQLKeyword.key(condNode.firstChild()).is(
                        new String[] { "par", "hpar" }))
            return new SQLCondition(condNode.firstChild()).skipPar();
        if (SQLKeyword.key(condNode).is(new String[] { "par", "hpar" })
                && condNode.childCount() == 1)
            return new SQLCondition(condNode.firstChild());
        return this;
    }

    /**
     * Exchanges the order of the terms.
     */
    public void exchangeRelationalTerms() {
        // Appending moves an existing child to the end: [L, op, R] becomes [L, R, op] and then [R,
        // op, L]. The operator must go first, because getRelationalLeft reads the first child at
        // the moment it is called.
        condNode.appendChild(getRelationalOperator());
        condNode.appendChild(getRelationalLeft());
    }

    /**
     * Retrieves the condition type.
     * 
     * @return condition type (ie. AND, OR, ...)
     */
    public String getConditionLogicalType() {
        return SQLReparser.getConditionType(condNode);
    }

    /**
     * Create explicit logical precedences for the condition. This is necessary
     * in order to process algorithmically the parse tree.
     * 
     */
    public void createAndOrPrecedences() {
        // check AND/OR precedence as a pre-processing operation
        SQLReparser.createAndOrPrecedences(condNode);
    }

    /**
     * Filter condition to remove expressions in WHERE AND HAVING clauses,
     * replacing aggregate functions by their arguments.
     * 
     * @return condition without aggregates expressions
     */
    public XNode getAggregatesReplacedByArguments() {
        return getAggregatesReplacedByTag("par");
    }
    
    /**
     * Filter condition to remove expressions in WHERE AND HAVING clauses,
     * replacing aggregate functions by a node with the selected tag.
     * 
     * @param newTag
     *            tag to use in replacing aggregates
     * @return condition without aggregates expressions
     */
    public XNode getAggregatesReplacedByTag(String newTag) {
        return SQLReparser.getAggregatesReplacedByTag(condNode, newTag);
    }

    /**
     * Retrieves the aggregate expression, if it is the only expression in the
     * condition.
     * 
     * @return node if it contains only one aggregate, null otherwise
     */
    public XNode getAggregateInExpression() {
        return SQLReparser.getAggregateInExpression(condNode);
    }

    /**
     * Retrieves all possible fields of an expression
     * (column/par/function/aggregate).<br>
     * If it finds fields like a.fld1 + b.fld2 it returns a.fld1 and b.fld2.
     * 
     * @return list of fields/aggregates
     */
    public XNodeList getFieldsOrAggregates() {
        /** Fields and aggregates. */
        XNodeList all = new XNodeList();

        // search all fields that are nested in the expression
        XHIterator xhi = condNode.getHIterator();
        while (xhi.hasNext()) {
            SQLField field = SQLField.field(xhi.getNode());
            // find fields or aggregates
            if (field.isFieldName())
                all.add(xhi.getNode());
            else if (field.isAggregate()) {
                all.add(xhi.getNode());
                // The inside of an aggregate is skipped: "a.fld1 + sum(b.fld2)" yields a.fld1 and
                // the sum node, not b.fld2.
                xhi.skipChildren();
            }
        }
        return all;
    }

    /**
     * Tests if a condition is a null test expression, ie: <code>fld is null</code>
     * and <code>fld is not null</code>.
     * 
     * @param condValue
     *            condition value to test
     * @return <code>true</code> if the node is a null test,
     *         <code>false</code> otherwise
     */
    public boolean isNullTestCondition(String condValue) {
        // catch the standard null condition
        if (condValue.equals("null"))
            return true;

        // the condition could be a IS NULL or IS NOT NULL
        if (condNode.isElement()) {
            // condValue must not be null. "null" matches any node, "true" matches only an isnull
            // node, and "false" matches only an isnotnull node.
            SQLKeyword testKey = SQLKeyword.key(condNode);
            if (( testKey.is("isnull") && condValue.equals("true"))
                    || (testKey.is("isnotnull") && condValue.equals("false")))
                return true;
        }
        return false;
    }

    /**
     * Tests if the condition node has boundaries in the domain, ie: a value
     * constraint, excluding primary keys. Conditions with subqueries are
     * discarded.
     * 
     * @return <code>true</code> if the column has boundaries,
     *         <code>false</code> otherwise
     */
    public boolean hasBoundaries() {
        return hasProperty(true, false);
    }

    /**
     * Tests if the condition node is a boolean condition, ie: a relational
     * condition whose left term is a boolean column.
     * 
     * @return <code>true</code> if the column is a boolean condition,
     *         <code>false</code> otherwise
     */
    public boolean isBoolean() {
        return hasProperty(false, true);
    }

    /**
     * Tests if the condition node has a given property in the domain, ie: being
     * boolean or having boundaries.
     * 
     * @param hasBoundaries
     *            <code>true</code> if checking for boundaries, <code>false</code>
     *            otherwise
     * @param isBoolean
     *            <code>true</code> if checking for boolean condition,
     *            <code>false</code> otherwise
     * @return <code>true</code> if the condition has the selected property,
     *         <code>false</code> otherwise
     */
    public boolean hasProperty(boolean hasBoundaries, boolean isBoolean) {
        // the node must be a relational operator
        if (condNode.childCount() != 3)
            return false;
        if (!SQLKeyword.key(condNode.firstChild().nextSibling()).is(
                SQLKeyword.KW_RELATIONAL_OP))
            return false;

        // get the node terms (lefts and right)
        leftExp = condNode.firstChild();
        operator = leftExp.nextSibling();
        rightExp = operator.nextSibling();
        // Both operands are resolved against schema and tableList, so this needs a condition built
        // with the three-argument constructor. Ones made by cond() or the one-argument constructor
        // have neither. The resolved nodes and columns stay in fields for getTransformedNode.
        leftCol = schema.getColumn(leftExp, tableList);
        rightCol = schema.getColumn(rightExp, tableList);
        // boundaries: at least one of the terms is a number
        if (hasBoundaries && (leftCol.isNumber() || rightCol.isNumber())) {
            // discard conditions with a key field or foreign keys
            if (leftCol.isKey() || leftCol.hasFk() || rightCol.isKey()
                    || rightCol.hasFk())
                return false;

            // discard conditions on boolean fields
            if (leftCol.isBoolean() || rightCol.isBoolean())
                return false;

            // discard subqueries
            SQLKeyword leftKey = SQLKeyword.key(condNode.firstChild());
            SQLKeyword rightKey = SQLKeyword.key(condNode.firstChild()
                    .nextSibling().nextSibling());
            if (leftKey.is(SQLKeyword.KW_QUANTIFIED_SUBQUERY)
                    || rightKey.is(SQLKeyword.KW_QUANTIFIED_SUBQUERY)
                    || leftKey.is(SQLKeyword.KW_SCALAR_SUBQUERY)
                    || rightKey.is(SQLKeyword.KW_SCALAR_SUBQUERY)
                    ) {
                return false;
            }

            return true;
        }

        // boolean
        if (isBoolean) {
            // the left term must be a text node
            if (!condNode.firstChild().isText())
                return false;

            // discard conditions on non boolean fields
            return leftCol.isBoolean();
        }
        return false;
    }

    /**
     * Replaces the condition node with a new one as specified by the condValue
     * parameter. <code>true</code> wraps the condition in parentheses,
     * <code>false</code> negates it, <code>null</code> and
     * <code>notnull</code> wrap it in a null test and the bound values build a
     * boundary comparison.
     * 
     * @param condValue
     *            condition value of the new node
     * @return expression node
     */
    public XNode getTransformedNode(String condValue) {
        return getTransformedNode(condValue, false);
    }

    /**
     * Replaces the condition node with a new one as specified by the condValue
     * parameter. <code>true</code> wraps the condition in parentheses,
     * <code>false</code> negates it, <code>null</code> and
     * <code>notnull</code> wrap it in a null test and the bound values build a
     * boundary comparison.
     * 
     * @param condValue
     *            condition value of the new node
     * @param copyChildren
     *            <code>true</code> if copying existing children in the new
     *            node, <code>false</code> otherwise
     * @return expression node, or null if the condition value is unknown
     */
    public XNode getTransformedNode(String condValue, boolean copyChildren) {
        /** Transformed node. */
        XNode trNode = null;
        // Unknown values return null before any node is created. The three bound values all use a
        // "par" wrapper, which is filled differently below.
        if (condValue.equals("true"))
            trNode = condNode.ownerDocument().createElement("par");
        else if (condValue.equals("false"))
            trNode = condNode.ownerDocument().createElement("not");
        else if (condValue.equals("null"))
            trNode = condNode.ownerDocument().createElement("isnull");
        else if (condValue.equals("notnull"))
            trNode = condNode.ownerDocument().createElement("isnotnull");
        else if (condValue.equals("upperbound") || condValue.equals("lowerbound") || condValue.equals("equalbound"))
            trNode = condNode.ownerDocument().createElement("par");
        else
            return null;

        if (condValue.equals("upperbound") || condValue.equals("lowerbound") || condValue.equals("equalbound")) {
            // This call also fills leftExp, operator, rightExp, leftCol and rightCol. The appends
            // below and getTransformedRight read those fields, so it must run before them.
            if (!hasBoundaries()) {
                throw new In2testException("Cond.getTransformedNode",
                        "Illegal operation, condition has not boundaries");
            }
            // The left operand is appended itself, not a clone, and the operator is always "eq".
            // The bound comes from shifting the right operand instead: for "x < 5", upperbound
            // gives "(x = 6)" and lowerbound gives "(x = 4)".
            trNode.appendChild(leftExp);
            trNode.appendChild(trNode.ownerDocument().createElement("eq"));
            trNode.appendChild(getTransformedRight(condValue));
        } else {
            // With copyChildren, the nodes taken from a clone are appended and condNode stays in
            // its tree. Otherwise condNode itself becomes the only child of the new node.
            if (copyChildren) {
                XNode clonNode = condNode.cloneNode();
                XNodeList nodeList = new XNodeList(clonNode);
                for (int i = 0; i < nodeList.size(); i++) {
                    trNode.appendChild(nodeList.get(i));
                }
            } else {
                trNode.appendChild(condNode);
            }
        }       
        return trNode;
    }

    /**
     * Retrieves the new right expression of the transformed column.
     * 
     * @param condValue
     *            condition value of the new node
     * @return DOM tree
     */
    private XNode getTransformedRight(String condValue) {
        if (condValue.equals("equalbound")) {
           // equalbound keeps the right operand unchanged, giving "left = right".
           return rightExp;
        }
        
        XNode trRight = rightExp;

        // an integer constant is incremented or decremented directly,
        // otherwise a "+ 1" or "- 1" term is appended to the expression
        if (trRight.isText() && rightCol.isConstant()
                && rightCol.isInt()) {
            // An integer constant is rewritten in place in rightExp, so the right operand of
            // condNode changes too. "7" becomes "8" for upperbound and "6" for lowerbound. Text
            // that does not parse as an int throws NumberFormatException.
            Integer colVal = new Integer(trRight.innerText());
            if (condValue.equals("upperbound"))
                trRight.setInnerText(String.valueOf(colVal.intValue() + 1));
            else
                trRight.setInnerText(String.valueOf(colVal.intValue() - 1));
        } else {
            // Any other right side ends up under an "a" node followed by plus or minus and the
            // text "1", so "y" becomes "y + 1". If rightExp already is an "a" node, the two terms
            // are appended to it directly.
            if (!SQLKeyword.key(rightExp).is("a")) {
                trRight = rightExp.ownerDocument().createElement("a");
                trRight.appendChild(rightExp);
            }

            if (condValue.equals("upperbound"))
                trRight.appendChild(trRight.ownerDocument().createElement(
                        "plus"));
            else
                trRight.appendChild(trRight.ownerDocument()
                        .createElement("minus"));
            trRight.appendChild(trRight.ownerDocument().createText("1"));
        }
        
        return trRight;        
    }
}
