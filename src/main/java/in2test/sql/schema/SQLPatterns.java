/*
 * Extracts tables and columns from a SQL query parsed into an XML tree, and checks whether its
 * conditions follow simple comparison patterns. elementList finds the top-level nodes for one
 * clause and either collects their tables or columns directly, or passes WHERE and FROM ... ON
 * conditions to buscaPatron. buscaPatron walks "and" chains recursively and collects the columns
 * compared with a searched column. searchEquiJoin and searchEquiJoinCondition decide whether a
 * join condition is purely a conjunction of column equalities between two table sets, filling
 * collections the caller supplies and a one-element reverse flag. getFunctionParameters strips
 * separator keywords from a function call's children.
 */
package in2test.sql.schema;

import in2test.sql.query.io.SQLKeyword;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

public class SQLPatterns
{
    /**
     * Controls which comparisons buscaPatron accepts: P_NOPATTERN makes elementList collect
     * elements with no pattern check, P_ONLY_EQ accepts only "eq", and P_ANY_ROR accepts any
     * relational or like operator.
     */
    public static enum PatternModeType
    {
        P_NOPATTERN,

        P_ONLY_EQ,

        P_ANY_ROR
    };


    /**
     * Collects one clause's elements with no pattern check; columns are resolved without a table
     * list.
     */
    public static SQLCollection elementList (SQLSchema schema, XNode node, String clause)
    {
       return elementList(schema, node, clause, true, PatternModeType.P_NOPATTERN, null, null);
    }

    public static SQLCollection elementList (SQLSchema schema, XNode node, String clause, SQLCollection tableList)
    {
       return elementList(schema, node, clause, true, PatternModeType.P_NOPATTERN, null, tableList);
    }

    /**
     * Clause matching ignores case, and every clause keyword that SQLKeyword reports as a select
     * variant is normalised to "select", so asking for "select" matches all of them. Results from
     * every matching clause node build up in one collection.
     */
    public static SQLCollection elementList (SQLSchema schema, XNode node, String clause, boolean searchCouple,
                                             PatternModeType patternMode, SQLColumn columnaBuscada, SQLCollection tableList)
    {
        SQLCollection lista = new SQLCollection ();

        clause = clause.toLowerCase();

        for (XIterator xi = node.getIterator(); xi.hasNext(); )
        {
            XNode item = xi.getNode();

            String clausulaEnXML = XNode.getAttributeSafe(item,"value").toLowerCase();

            if (SQLKeyword.key(clausulaEnXML).isSelect())
                clausulaEnXML = "select";

            if (clause.equals(clausulaEnXML))
            {

                // The whole WHERE node goes to buscaPatron, which reads its children as left
                // operand, operator and right operand. A broken pattern clears everything gathered
                // so far, including results from earlier matching nodes, so the caller gets an
                // empty list.
                if (clause.equals("where") && (patternMode == PatternModeType.P_ONLY_EQ || patternMode ==PatternModeType.P_ANY_ROR))
                {
                    boolean esPatron = true;
                    esPatron = buscaPatron (schema, item, lista, esPatron, columnaBuscada, searchCouple, patternMode);
                    if (!esPatron)
                    {
                        lista.clear();
                    }
                }

                else
                {
                    // FROM with P_ONLY_EQ checks only ON children, and FROM with P_NOPATTERN turns
                    // only "text" children into tables. Every other combination, including FROM
                    // with P_ANY_ROR, adds the children whose keyword may be a select-list column,
                    // resolved against tableList.
                    if (item.hasChildNodes())
                       for (XIterator xi2 = item.getIterator(); xi2.hasNext(); )
                       {
                          XNode item2 = xi2.getNode();

                          String nombre = item2.name().toLowerCase();
                          String valor = XNode.getAttributeSafe(item2, "value").toLowerCase();

                          if (clause.equals("from") && patternMode == PatternModeType.P_ONLY_EQ)
                          {
                             if (nombre.equals("on") && valor.equals("on"))
                             {
                                boolean esPatron = true;
                                esPatron = buscaPatron (schema, item2, lista, esPatron, columnaBuscada, searchCouple, patternMode);
                                if (!esPatron)
                                {
                                   lista.clear();
                                }
                             }
                          }

                          else if (clause.equals("from") && patternMode == PatternModeType.P_NOPATTERN)
                          {
                             if (nombre.equals("text"))
                                lista.add(schema.getTable(item2));
                          }

                          else if (SQLKeyword.key(valor).mayBeColumInSelectList())
                             lista.add(schema.getColumn(item2, tableList));
                       }
                }
            }
        }

        return lista;
    }

    // Walks a condition made of comparisons joined by "and", collecting the columns related to searchedColumn
    public static boolean buscaPatron (SQLSchema schema, XNode node, SQLCollection lst, boolean isPattern,
                                        SQLColumn searchedColumn, boolean searchCouple, PatternModeType patternMode)
    {
        // The operator set comes from the mode; P_NOPATTERN is rejected with an exception, so
        // callers must pass one of the two pattern modes.
        String operadores[];

        if (patternMode == PatternModeType.P_ONLY_EQ)
           operadores = new String[] {"eq"};
        else if (patternMode == PatternModeType.P_ANY_ROR)
           operadores = new String[] {"eq", "ne", "gt", "lt", "ge", "le", "notlike", "like"};
        else
           throw new In2testException("SQLPattern.BuscaPatron", "Invalid pattern mode: " + patternMode.toString());

        String operadoresConjunto[] = new String[] {"all", "any", "some"};

        int numNodos = node.childCount();
        // Only the first three children are read; a node with fewer than three is not a pattern.
        if (numNodos >= 3)
        {
           XNode nodeTMP = node.firstChild();

           XNode izdaNode = nodeTMP;
           XNode centroNode = nodeTMP.nextSibling();
           XNode dchaNode = nodeTMP.nextSibling().nextSibling();

           String izda = XNode.getAttributeSafe(izdaNode,"value");
           String centro = XNode.getAttributeSafe(centroNode,"value");
           String dcha = XNode.getAttributeSafe(dchaNode,"value");

           // On "and", both operands are walked, and isPattern is threaded through so one failure
           // anywhere stays false. Example in P_ONLY_EQ: "a = b and c > d" adds b for searched
           // column a on the left, then "gt" fails on the right and the result is false.
           if (centro.equals("and"))
           {
              isPattern = buscaPatron(schema, nodeTMP, lst, isPattern, searchedColumn, searchCouple, patternMode);
              isPattern = buscaPatron(schema, nodeTMP.nextSibling().nextSibling(), lst, isPattern,
                                      searchedColumn, searchCouple, patternMode);
           }
           else if (Str.isIn(centro, operadores))
           {
              SQLColumn izdaCol = schema.getColumn(izdaNode);
              SQLColumn dchaCol = schema.getColumn(dchaNode);

              // With searchCouple, the partner on the other side of the comparison is added, such
              // as b for "a = b". Without it, the searched column itself is added, and a
              // comparison whose operand is an ALL, ANY or SOME quantifier is rejected.
              if (searchCouple)
              {
                 if (izdaCol.equals(searchedColumn))
                    lst.add(dchaCol);
                 else if (dchaCol.equals(searchedColumn))
                    lst.add(izdaCol);
              }
              else
              {
                 if (izdaCol.equals(searchedColumn))
                    lst.add(izdaCol);
                 else if (dchaCol.equals(searchedColumn))
                    lst.add(dchaCol);

                 if (Str.isIn(izda, operadoresConjunto) || Str.isIn(dcha, operadoresConjunto))
                    isPattern = false;
              }
           }
           else
              isPattern = false;
        }
        else
           isPattern = false;

        return isPattern;
    }

    // True only if the condition is a conjunction (no "or") of equijoin comparisons
    public static boolean searchEquiJoin(XNode xmNode, SQLSchema schema, SQLCollection tableList,
    				        SQLCollection lTables, SQLCollection rTables,
    				        SQLCollection lCols, SQLCollection rCols, XNodeList nodes, boolean[] reverse)
    {
        // A missing condition counts as no equijoin.
        if (xmNode == null)
           return false;

        boolean allEquiJoins = true;
    	int numAnd=0;
    	   
        // Any "or" among the direct children rejects the condition at once; "and" separators are
        // counted to tell a single comparison from a chain.
        for (XIterator xi = xmNode.getIterator(); xi.hasNext(); )
    	{
            if (SQLKeyword.key(xi.getNode()).is("or"))
               return false;

            if (SQLKeyword.key(xi.getNode()).is("and"))
               numAnd++;
        }
    		
    	// With no "and", a node whose only child is a par or hpar group is unwrapped recursively;
    	// otherwise the node itself must be one comparison.
    	if (numAnd==0)
        {
           String groups[] = new String[] {"par","hpar"};
    		
           if (SQLKeyword.key(xmNode.firstChild()).is(groups) && xmNode.childCount()==1)
           {
              allEquiJoins = searchEquiJoin(xmNode.firstChild(), schema, tableList,
                                            lTables, rTables,
                                            lCols, rCols,
                                            nodes, reverse);
           }
    	   else
           {
              allEquiJoins = searchEquiJoinCondition(xmNode, schema, tableList,
                                                     lTables, rTables,
                                                     lCols, rCols,
                                                     nodes, reverse);
           }
        }
    	else
        {
    	   // Every operand of the chain is tested, even after one has failed, so the output
    	   // collections can still receive columns from the valid comparisons when the overall
    	   // result is false.
    	   for (XIterator xi=xmNode.getIterator(); xi.hasNext(); )
           {
              XNode xin = xi.getNode();
              if (SQLKeyword.key(xin).is("and"))
                 continue;

              boolean foundEquiJoin = searchEquiJoinCondition(xin, schema, tableList,
                                                              lTables, rTables,
                                                              lCols, rCols,
                                                              nodes, reverse);

              allEquiJoins = allEquiJoins && foundEquiJoin;
    	   }
    	}
        
    	return allEquiJoins;
    }

    public static boolean searchEquiJoinCondition (XNode xmNode, SQLSchema schema,
                                    SQLCollection tableList,
                                    SQLCollection lTables, SQLCollection rTables,
                                    SQLCollection lCols, SQLCollection rCols, XNodeList nodes, boolean[] reverse)
    {
        SQLColumn lCol, rCol;
        
        // An equijoin here is exactly operand, "eq", operand, with both operands column-like.
        if (xmNode.childCount() != 3)
           return false;
    		
        XNode xlCol = xmNode.firstChild();
        XNode xcomp = xlCol.nextSibling();
        XNode xrCol = xcomp.nextSibling();
    		
        if (!SQLKeyword.key(xlCol).isColumnInSQL86OuterJoin() &&
            !SQLKeyword.key(xlCol).isText())
           return false;
    		
        if (!SQLKeyword.key(xrCol).isColumnInSQL86OuterJoin() &&
            !SQLKeyword.key(xrCol).isText())
           return false;
    		
        if (!SQLKeyword.key(xcomp).is("eq"))
            return false;
    		
    		
        // Both sides resolve against tableList; if either is not a real column, the condition is
        // not an equijoin.
        lCol = schema.getColumnReverseOrder(xlCol, tableList);
        rCol = schema.getColumnReverseOrder(xrCol, tableList);
    		
        if (lCol.isColumn() && rCol.isColumn())
        {
           // Pairs are oriented so lCols always takes the column from lTables. Example with
           // lTables {l} and rTables {r}: "l.x = r.y" stores l.x/r.y with reverse false, and "r.y
           // = l.x" stores the same pair with reverse true. Each condition overwrites reverse[0],
           // so after a chain it reflects the last match.
           if (lCol.isIn(lTables) && rCol.isIn(rTables))
           {
              lCols.add(lCol);
              rCols.add(rCol);
              reverse[0] = false;
           }
           else if (lCol.isIn(rTables) && rCol.isIn(lTables))
           {
              lCols.add(rCol);
              rCols.add(lCol);
              reverse[0] = true;
           }
           else
              return false;
           
            // The matched condition node is recorded so the caller can locate it in the tree.
            nodes.add(xmNode);
            
            Log.write ("SQLPattern.searchEquiJoin: Detectada una condicion equijoin");
            Log.write ("  Nodo XML procesado:       " + xmNode.outerXml());
            Log.write ("  Columnas de la izquierda: " + lCols.fullNames ());
            Log.write ("  Columnas de la derecha:   " + rCols.fullNames ());
    			
            return true;
        }
        else
           return false;
    }

    /**
     * Returns a function node's children in order, minus the listed separator keywords, so that
     * only argument nodes remain.
     */
    public static XNodeList getFunctionParameters(XNode xmNode)
    {
       XNodeList xnl = new XNodeList();
       for (XIterator xi=xmNode.getIterator(); xi.hasNext(); )
       {
    		SQLKeyword key = SQLKeyword.key(xi.getNode());
    		
    		if ( !key.is("coma") &&
    			 !key.is("castas") &&
    			 !key.is("collatekey") &&
    			 !key.is("extractfrom") &&
    			 !key.is("substringfrom") &&
    			 !key.is("substringfor") )
                {
    			xnl.add(xi.getNode());
                }		
       }
       
       return xnl;
    }
}
