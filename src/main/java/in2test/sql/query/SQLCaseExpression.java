package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.util.In2testException;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * Rewrites a case, coalesce or nullif node as a single boolean condition tree built from its
 * branches.
 */
public class SQLCaseExpression {

    private XNode caseNode = null;
    private SQLKeyword caseKeyword = null;

    /**
     * ctor with the case node
     *
     * @param caseNode node of the case expression
     */
    public SQLCaseExpression(XNode caseNode) {
        this.caseNode = caseNode;
        this.caseKeyword = SQLKeyword.key(caseNode);

    }

    /**
     * returns the boolean condition xml that represents all case conditions
     */
    public XNode getAllCaseConditions() {
        return getAllCaseConditions(false);
    }

    public XNode getAllCaseConditions(boolean includeElse) {
        if (caseKeyword.is("case")) {
            return getAllWhenConditions(includeElse);
        }

        if (caseKeyword.is(SQLKeyword.KW_COALESCE)) {
            return getAllCaseAbbrevConditions(includeElse);
        }

        if (caseKeyword.is("nullif")) {
            return getAllCaseAbbrevConditions(includeElse);
        }

        // Only case, coalesce and nullif are accepted. Any other keyword is an error.
        throw new In2testException("SQLCaseExpression", "illegal case expression type");
    }

    /**
     * gets all when conditions as normal boolean conditions, joined with OR
     *
     * @param includeElse if true, add else to all others
     * @return boolean condition
     */
    private XNode getAllWhenConditions(boolean includeElse) {

        // construcción del nodo padre de las condiciones
        XNode parentCond = caseNode.ownerDocument().createElement("hpar");
        XNode rootCond = parentCond.addChildNode("case_cond");

        // leemos todos los WHEN
        XIterator xi = caseNode.getIterator();
        // Nodes before the first WHEN form the operand of a simple CASE. An empty operand means a
        // searched CASE, so each WHEN is used as written.
        String caseOperand = "";
        String equalOperator = caseNode.ownerDocument().createElement("eq").outerXml();
        XNodeList conditions = new XNodeList();
        while (xi.hasNext()) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            if (key.is("when")) {
                // creamos un nuevo nodo como hijo de rootCond
                XNode cond = rootCond.addChildNode("par");
                // dentro de este nodo añadimos el contenido de la condición
                cond.setInnerXml((caseOperand.equals("") ? "" : caseOperand + equalOperator) + xi.getNode().innerXml());
                // añadir a la lista
                conditions.add(cond);
            } else if (includeElse && key.is("else")) {
                // ELSE is tested as 1 = <else content>, in the same operand-equals form as a WHEN.
                XNode elseTestCond = rootCond.ownerDocument().createElement("par");
                // dentro de este nodo añadimos el contenido de la condición
                elseTestCond.setInnerXml("1" + equalOperator + xi.getNode().innerXml());
                // añadir a la lista
                conditions.add(elseTestCond);
            } else {
                // Nodes after the first WHEN that are neither WHEN nor an included ELSE are
                // dropped.
                if (conditions.size() == 0) {
                    // solo antes del primer when se puede añadir (malamente) condiciones al case padre
                    caseOperand += xi.getNode().outerXml();
                }
            }
        }

        // comprobar si tenemos algún when
        if (conditions.size() == 0) {
            throw new In2testException("SQLCaseExpression.getAllCaseConditions", "Case expression must have at least a when condition");
        }

        // A single condition is inlined into the root instead of staying wrapped in a par node.
        if (conditions.size() == 1) {
            // asignar las condiciones como una en rootCond
            rootCond.setInnerXml(conditions.get(0).innerXml());
        } else {
            // más de 1 condición => insertar nodos OR
            for (int i = 0; i < conditions.size(); i++) {
                // An OR goes between conditions, e.g. three WHENs give par or par or par.
                if (i != 0) {
                    rootCond.addChildNode("or");
                }
                // Appending after each OR leaves the children alternating condition and or, in
                // list order.
                rootCond.appendChild(conditions.get(i));
            }
        }

        // Runs once on the finished tree, after all separators are in place.
        SQLReparser.reParseForSQLFpc(rootCond);

        return rootCond;
    }

    /**
     * gets all the case abbreviations: coalesce, nullif
     * for coalesce: the conditions have to be all isnull(x)
     * for nullif: the conditions have to be  x=x
     *
     * @param includeElse if false, then the last coalesce parameter is not added
     * @return repaired condition
     */
    private XNode getAllCaseAbbrevConditions(boolean includeElse) {
        // construcción del nodo padre de las condiciones
        XNode parentCond = caseNode.ownerDocument().createElement("hpar");
        XNode rootCond = parentCond.addChildNode("case_cond");

        XIterator xi = caseNode.getIterator();
        // condCount tracks emitted conditions, so a skipped argument never adds a separator.
        int condCount = 0;
        while (xi.hasNext()) {
            SQLKeyword key = SQLKeyword.key(xi.getNode());
            // Commas only separate arguments and produce no condition.
            if (!key.is("coma")) {
                // Each argument becomes isnull(arg), joined by OR. Without includeElse the last
                // argument is skipped, e.g. coalesce(a,b,c) gives isnull(a) or isnull(b).
                if (caseKeyword.is(SQLKeyword.KW_COALESCE)) {
                    // si se incluye else o no es el último parámetro
                    if (includeElse || xi.getNode().nextSibling() != null) {
                        // si no es el primer elemento, añadir un OR
                        if (condCount != 0) {
                            rootCond.addChildNode("or");
                        }
                        // reparsear cada componente como isnull(x)
                        XNode cond = rootCond.addChildNode("isnull");
                        cond.setInnerXml(xi.getNode().outerXml());
                        condCount++;
                    }
                } else if (caseKeyword.is("nullif")) {
                    // si no es el primer elemento, añadir un EQ
                    if (condCount != 0) {
                        // For nullif the arguments become (a) eq (b), each one wrapped in hpar.
                        rootCond.addChildNode("eq");
                    }
                    // reparsear cada componente entre paréntesis
                    XNode cond = rootCond.addChildNode("hpar");
                    cond.setInnerXml(xi.getNode().outerXml());
                    condCount++;
                }
            }
        }

        SQLReparser.reParseForSQLFpc(rootCond);

        return rootCond;
    }
}
