package in2test.sql.query.io;

import in2test.util.Log;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * Clase con métodos útiles para reorganizar el objeto XNode que representa
 * a la entrada en lenguaje SQL. Los métodos de esta clase modifican el
 * contenido de dicho objeto.
 */
public class SQLReparser
{
  /**
   * Devuelve <code>true</code> si el nodo XNode recibido ya tiene nodo alias
   * (saltando un posible nodo "over"), o <code>false</code> en caso contrario.
   */
  public static boolean hasAlias(XNode n)
  {
    if (n.nextSibling() == null) return false;

    // A window clause "over" may sit between the expression and its alias, so the alias is looked
    // for one sibling further on.
    if (SQLKeyword.key(n.nextSibling()).is("over"))
      n = n.nextSibling();

    if (n.nextSibling() == null) return false;

    SQLKeyword kAlias = SQLKeyword.key(n.nextSibling());

    if (kAlias.isAlias()) return true;

    return false;
  }

  /**
   * Si ya tiene, devuelve el nombre del alias: el nombre del primer hijo
   * del nodo alias sin espacios.<br>
   * Si no tiene, devuelve la cadena vacía.
   */
  public static String getAlias(XNode n)
  {
    if (hasAlias(n))
    {
      // Skips "over" in the same way as hasAlias, so the name read here comes from the node that
      // hasAlias checked.
      if (SQLKeyword.key(n.nextSibling()).is("over"))
        n = n.nextSibling();

      return SQLKeyword.key(n.nextSibling().firstChild()).getName().trim();
    }
    else
      return "";
  }

  /**
   * Establece el alias recibido en el innerText del nodo siguiente
   * al nodo XNode (o a su nodo "over"), creando el nodo alias si no lo tuviera.
   * @param withAs Indica si el nodo alias a crear es "alias" (con as)
   * o "aliasnoas". Si ya contuviera alias no tiene efecto.
   * @param alias Nombre del alias
   */
  public static void setAlias(XNode n, boolean withAs, String alias)
  {
    // Skips "over" in the same way as hasAlias, so the alias goes after the window clause.
    if (n.nextSibling() != null && SQLKeyword.key(n.nextSibling()).is("over"))
      n = n.nextSibling();

    // An existing alias node is kept, so withAs only decides the tag of a newly created node.
    if (!hasAlias(n))
      n.addSiblingNode(withAs ? "alias" : "aliasnoas", 1);

    n.nextSibling().setInnerText(alias);
  }

  /**
   * Devuelve la cadena "and" o "or" en función de si la condición en la que está
   * forma parte de una lista de expresiones booleanas con AND's y/o OR's
   * (si hay AND's devuelve "and").<BR>
   * Devuelve cadena vacía si la condición no está unida a otras con esos operadores.
   * @param testNode Nodo del cual se desea saber su tipo de condición
   */
  public static String getConditionType(XNode testNode)
  {
    // A node without a parent has no sibling operators, so it belongs to no AND/OR list.
    if (testNode.parentNode() == null) return "";
    
    boolean hasOR = false;
    boolean hasAND = false;
    
    XIterator xi = testNode.parentNode().getIterator();
    
    while(xi.hasNext())
    {
      if (SQLKeyword.key(xi.getNode()).is("or"))
        hasOR = true;
      else if (SQLKeyword.key(xi.getNode()).is("and"))
        hasAND = true;
    }
    
    // AND wins when both appear; children "a and b or c" give "and".
    if (hasAND) return "and";
    if (hasOR) return "or";
    
    return "";
  }
  
  /**
   * Si el nodo recibido es una función de agregación devuelve un nuevo
   * elemento <code>newTag</code> con el mismo contenido.<br>
   * En otro caso devuelve una copia del subárbol en la que cada función de
   * agregación se ha renombrado a <code>newTag</code>, eliminando su "over"
   * si lo tuviera.
   */
  public static XNode getAggregatesReplacedByTag(XNode cond, String newTag)
  {
    String argument;
    
    // The input node is left untouched here; the returned element is new and holds a copy of the
    // aggregate's inner XML.
    if (SQLKeyword.key(cond).is(SQLKeyword.KW_AGGREGATE))
    {
      argument = cond.innerXml();
      cond = cond.ownerDocument().createElement(newTag);
      cond.setInnerXml(argument);
    }
    else
    {
      // Works on a copy so the caller's expression keeps its aggregates.
      cond = cond.cloneNode();
      XHIterator xhi = cond.getHIterator();
      
      while(xhi.hasNext())
      {
        if (SQLKeyword.key(xhi.getNode()).is(SQLKeyword.KW_AGGREGATE))
        {
          // Hay que eliminar el "over(...)" si existiera
          if ((xhi.getNode().nextSibling() != null)
              && (SQLKeyword.key(xhi.getNode().nextSibling()).is("over")))
          {
            // The "over" sibling is dropped so that only the aggregate's arguments survive the
            // renaming.
            xhi.getNode().parentNode().removeChild(xhi.getNode().nextSibling());
          }
          
          argument = xhi.getNode().innerXml();
          // The inner XML is captured before the rename and set again after it, so the renamed
          // node keeps the aggregate's arguments.
          xhi.renameNode(newTag);
          xhi.getNode().setInnerXml(argument);
          // Aggregates nested inside the one just renamed are left as they are.
          xhi.skipChildren();
        }
      }
    }
    
    return cond;
  }
  
  /**
   * Devuelve el primer nodo con una función de agregación dentro de la expresión
   * que se analiza, búsqueda que comienza en el nodo que recibe.<br>
   * Si no la encuentra devuelve la expresión recibida.
   */
  public static XNode getAggregateInExpression(XNode cond)
  {
    // Both a match and the not-found case can return cond, so callers check its keyword to tell
    // them apart.
    if (SQLKeyword.key(cond).is(SQLKeyword.KW_AGGREGATE))
      return cond;
    else
    {
      XHIterator xhi = cond.getHIterator();
      
      // The first aggregate in iteration order wins.
      while(xhi.hasNext())
        if (SQLKeyword.key(xhi.getNode()).is(SQLKeyword.KW_AGGREGATE))
          return xhi.getNode();
    }
    
    return cond;
  }
  
  /**
   * Establece un atributo <code>testcondition</code> a <code>true</code> si
   * el parámetro <code>setTrue</code> es verdadero; si no lo es, lo pone a
   * <code>false</code> sólo cuando valía <code>true</code>.
   */
  public static void setTestCondition(XNode xmNode, boolean setTrue)
  {
    // A value other than "true" is left as it is when setTrue is false.
    if (setTrue)
      xmNode.setAttribute("testcondition", "true");
    else if (xmNode.getAttribute("testcondition").equals("true"))
      xmNode.setAttribute("testcondition", "false"); 
  }
  
  /**
   * Devuelve <code>true</code> si el nodo tiene el atributo
   * <code>testcondition</code> con valor <code>"true"</code>, o
   * <code>false</code> en otro caso.
   */
  public static boolean isTestCondition(XNode xmNode)
  {
    if (xmNode.getAttribute("testcondition").equals("true"))
      return true;
    else
      return false;
  }
  
  /**
   * Establece el valor del atributo <code>index</code>
   * en el nodo recibido.
   */
  public static void setIndex(XNode xmNode, String index)
  {
    xmNode.setAttribute("index", index);
  }
  
  /**
   * Devuelve el valor del atributo <code>index</code>
   * en el nodo recibido.
   */
  public static String getIndex(XNode xmNode)
  {
    return xmNode.getAttribute("index");
  }
  
  /**
   * Devuelve la concatenación del SQL de cada uno de los hijos del nodo.
   */
  public static String getSQLArguments(XNode f)
  {
    StringBuilder res = new StringBuilder();
    
    XIterator xi = f.getIterator();
    
    while(xi.hasNext())
      res.append(SQLWriter.getSQL(xi.getNode()));

    return res.toString();
  }

  /**
   * Contador para uso por parte de {@link #reIndex}.
   */
  private static int currentIndex = 0;
  
  /**
   * Reestablece el valor a 0 del contador para usar por reIndex.
   */
  public static void resetIndex()
  {
    // The counter is static and shared by every caller; reset it before numbering a new query so
    // that indices start at 0.
    currentIndex = 0;
  }
  
  /**
   * Reparsea el nodo (compactando paréntesis y creando las precedencias
   * entre AND y OR), numera sus elementos con el índice correlativo aquí
   * internamente definido y etiqueta las test conditions.<br>
   * Para reestablecer el valor correlativo usar {@link #resetIndex()}.
   */
  public static void reParseForSQLFpc(XNode xn)
  {
    xn = reParse(xn, currentIndex, true);
    // reIndex returns the next free index, so later calls continue the numbering; a first tree of
    // 5 elements gets 0..4 and the next starts at 5.
    currentIndex = reIndex(xn, currentIndex);
    // Labelling runs last because compaction and the AND groups change which nodes sit directly
    // above a predicate.
    labelTestConditions(xn);
  }
  
  /**
   * Reparsea el nodo con compresión, sin reindexar ni etiquetar.
   */
  public static void reParse(XNode xn)
  { 
    // The counter is passed in but not advanced.
    reParse(xn, currentIndex, true);
  }
  
  /**
   * Devuelve el nodo recibido procesado con reparsing descendente
   * para eliminar paréntesis o ponerlos en SQL.
   */
  private static XNode reParse(XNode xn, int ind, boolean compress)
  {
    SQLKeyword key =  SQLKeyword.key(xn);
    
    // Las expresiones terminales no se procesan
    if (key.isTerminal())
      return xn;
    
    // Compacta un nodo de anidamiento que tiene un único hijo
    if (compress)
    {
      // Only a nesting keyword with exactly one child is collapsed; with more children the
      // grouping is kept.
      if (xn.isElement() && (xn.childCount() == 1) && key.is(SQLKeyword.KW_NESTING_KEYWORDS))
      {
        XNode childNode = xn.firstChild();
        SQLKeyword childKey = SQLKeyword.key(childNode);  
        String newName = childKey.getName();
        boolean doCompression = true;

        if (!childNode.isElement())
        {
          // Un hijo que no es elemento sólo se compacta bajo "par" o "hpar"
          if (key.is("par") || key.is("hpar"))
            doCompression = true;
          else 
           doCompression = false; 
        } 
        else if (childKey.is("a"))
        {
          // A child "a" is never merged into its parent.
          doCompression = false;
        }
        // ---------------------------------------------------------------
        // "not" sobre "not" queda como "par"; "not" sobre un predicado
        // booleano se sustituye por el predicado inverso
        // ---------------------------------------------------------------
        else if (key.is("not") && childKey.is("not"))
          newName = "par";
        else if (key.is("not") && (childKey.is("par") || childKey.is("hpar")))  
          newName = "not";
        else if (key.is("not") && childKey.isBooleanPredicate(true, false) && (xn.childCount() == 1))
        {
          // A "not" over a predicate that isBooleanPredicate accepts is removed by renaming the
          // node to the inverse predicate.
          newName = childKey.getInversePredicate();
          doCompression = true;
        }
        else if (key.is("not"))
          doCompression = false;
        // ---------------------------------------------------------------
        else if (key.is("par") && childKey.is("not"))
          newName = "not";
        else if (key.is("par") && (childKey.is("par") || childKey.is("hpar")))
          newName = "par";
        else if (!key.is("par") && key.is("hpar") && childKey.is("not"))
          newName = "not";

        if (doCompression)
        {
          Log.write("SQLFpc.reParse: Sustituye " + key.getName() + " por " + childKey.getName()
                  + ", nuevo nombre " + newName);
          SQLLog.writex("  Anterior: {0}", xn);
          
          // Sólo se suben los hijos de un hijo elemento que no sea "text"
          if (childNode.isElement() && !childNode.name().equals("text"))
          {
            
            // The grandchildren move up into xn, so xn stays in the tree and takes over the
            // child's contents.
            xn.pushDownChildren(childNode);
            
            if (!newName.equals(key.getName()))
            { 
              // The root is never renamed; its new name goes into the "value" attribute instead.
              if (xn.isRoot())
                xn.setAttribute("value", newName);
              else
                xn = xn.renameNode(newName);
            }

            SQLLog.writex("  Nuevo: {0}", xn);
           
            // Puede quedar otro nivel que compactar
            xn = reParse(xn, ind, compress);
          }
          else if (!xn.isRoot())
          {
            // En otro caso el hijo sustituye al nodo en su padre
            childNode = xn.parentNode().insertAfter(childNode, xn);
            // The child is already placed right after xn, so removing xn leaves the child in xn's
            // old position.
            xn.parentNode().removeChild(xn);
            xn = childNode;
          }
          
          // Returns early: this node skips the AND grouping and child loop below, which the
          // recursive call above has already done.
          return xn;
        }
      }
    }
    
    // Agrupa las secuencias de AND cuando en la misma lista hay OR
    createAndOrPrecedences(xn);
    
    if (xn.isElement())
    {
      XIterator xi = xn.getIterator();
      
      while(xi.hasNext())
      {
        // reParse may return a different node, so restore puts the result back at the iterator's
        // position.
        XNode newNode = reParse(xi.getNode(), ind, compress);
        // Sustituye el nodo por el resultante de reparsearlo
        xi.restore(newNode);
      }  
    }
    
    return xn;
  }
  
  /**
   * Si en la lista de hijos del nodo hay nodos "or", agrupa bajo un nodo
   * "par" cada secuencia de condiciones unidas por "and", reflejando así
   * la precedencia del AND sobre el OR.
   */
public static void createAndOrPrecedences(XNode xn)
  {
    if (xn.isElement())
    {
      XNode first = null;
      int numNodes = 0;
      boolean hasAnd = false;
      boolean hasOr = false;
      
      XIterator xi = xn.getIterator();
      
      while(xi.hasNext())
      {
        XNode cNode = xi.getNode();
        SQLKeyword cKey = SQLKeyword.key(cNode);
                 
        // first marks the start of the current run of nodes between two "or" nodes.
        if (numNodes == 0) first = cNode;
        numNodes++;
        
        if (cKey.is("and")) hasAnd = true;
        if (cKey.is("or"))
        {
          // numNodes-1 leaves out the "or" itself; for [a, and, b, or, c] the "or" gives numNodes
          // 4, and a, and, b are wrapped in a "par".
          if (hasAnd) 
            collapseAndSequence(first, numNodes-1);
          
          first = null;
          numNodes = 0;
          hasAnd = false;
          hasOr = true;
        }
      }
      
      // The last run is wrapped only if an "or" was seen, so a list with only ANDs stays flat.
      if (hasAnd && hasOr) collapseAndSequence(first, numNodes);
    }
  }
  
  /**
   * Numera con el atributo <code>index</code> los elementos del subárbol,
   * en preorden y comenzando por <code>ind</code>.<br>
   * Retorna el índice reservado para el siguiente.
   * @param ind Contador
   */
  private static int reIndex(XNode xn, int ind)
  {
    if (xn.isElement())
    {
      // Preorder: the parent takes ind and its children start at ind+1; non-element nodes take no
      // index. A root with two element leaves gets 0, 1, 2 and returns 3.
      setIndex(xn, String.valueOf(ind));
      
      ind++;
      
      XIterator xi = xn.getIterator();
      
      while(xi.hasNext())
        ind = reIndex(xi.getNode(), ind);
    }
    
    return ind;
  }
  
  /**
   * Aplica {@link #labelTestConditions} sobre cada uno de los hijos del nodo.
   */
  public static void labelTestConditionsSubquery(XNode xmNode)
  {
    XIterator xi = xmNode.getIterator();
    
    while(xi.hasNext())
      labelTestConditions(xi.getNode());
  }
  
  /**
   * Etiqueta como test condition al nodo si es un predicado booleano o
   * contiene algún hijo que lo sea, terminando ahí el proceso
   * recursivo hacia los hijos.
   * <br>Las subconsultas no se recorren; las de tipo "exists" se etiquetan
   * como test condition.
   * <br>Las expresiones "case" no se etiquetan.
   */
  public static void labelTestConditions(XNode xmNode)
  {
    // Nodes without children are never labelled.
    if (!xmNode.hasChildNodes()) return;
    
    SQLKeyword xmKey = SQLKeyword.key(xmNode);
    boolean testConditionFound = false;
    boolean skipChildren = false;
    
    if (xmKey.isBooleanPredicate(true, false))
      testConditionFound = true;
    else if (xmKey.is("case"))
    {
      // Returns before any labelling, so nothing inside a "case" is visited.
      return;
    }
    else
    {
      // Comprueba si algún hijo directo es un predicado booleano
      XIterator xi = xmNode.getIterator();

      while(xi.hasNext())
      {
        XNode n = xi.getNode();
        SQLKeyword key = SQLKeyword.key(n);

        // A child predicate labels this node, not the child itself.
        if (key.isBooleanPredicate(false, true))
          testConditionFound = true;
      }
      
      // Excluye las subconsultas de su proceso:
      if (xmKey.is(SQLKeyword.KW_SUBQUERY))        
      {
        // A subquery's children are not labelled from here.
        skipChildren = true;
        if (xmKey.is(SQLKeyword.KW_EXISTS))
          testConditionFound = true;
      }  
    }
    
    
    if (testConditionFound) setTestCondition(xmNode, true);
    
    // Recursion stops at the first labelled node and at subqueries; setTestCondition(false) only
    // clears an earlier "true".
    if (!testConditionFound && !skipChildren)
    {
      setTestCondition(xmNode, false);
    
      // Continúa etiquetando en los hijos
      XIterator xi = xmNode.getIterator();

      while(xi.hasNext())
        labelTestConditions(xi.getNode());
    }
    
  }

  /**
   * Inserta un nodo <code>par</code> como hermano de <code>first</code>
   * y mueve a su interior los <code>numNodes</code> nodos que le siguen,
   * empezando por <code>first</code>.
   * @param first Primer hermano a partir del cual colapsar
   * @param numNodes Número de nodos a colapsar
   */
  public static void collapseAndSequence(
          XNode first, int numNodes)
  {
    SQLLog.writex("SQLFpc.collapseAndSequence: Colapsa desde; {0}, numNodes: " + 
      numNodes, first);
    
    // The "par" node goes before first, so each pushDown moves the node now right after it,
    // starting with first; numNodes counts first itself.
    XNode parNode = first.addSiblingNode("par",-1);
    
    for(int i=0;i<numNodes;i++)
      parNode.pushDown(parNode.nextSibling());
  }
  
  /**
   * Elimina el <code>fromNode</code> desde el padre, y a continuación
   * lo coloca como último hijo de <code>toNode</code>,
   * eliminando el hermano anterior (o si no lo hay, el siguiente) de
   * <code>fromNode</code>, que corresponde con la operación booleana en la
   * que se relaciona.<br>
   * Si <code>toNode</code> ya tenía hijos, añade antes el elemento para la
   * operación <code>toOperatorName</code>.<br>
   * Devuelve el <code>fromNode</code> movido.
   */
  public static XNode moveConditionTo(XNode fromNode, XNode toNode,
                                   String toOperatorName)
  {
    // Eliminar la operación que une la condición con su hermano
    if (fromNode.previousSibling() != null)
      fromNode.parentNode().removeChild(fromNode.previousSibling());
    else if (fromNode.nextSibling() != null)
      fromNode.parentNode().removeChild(fromNode.nextSibling());
    
    // Mover la condición al nodo destino
    // fromNode is detached only after its operator, because the sibling lookups above need it to
    // still be in its parent.
    fromNode.parentNode().removeChild(fromNode);
    
    XNode toOperatorNode = toNode.ownerDocument().createElement(toOperatorName);
    
    // An operator is only added between conditions; an empty toNode receives just the condition.
    if (toNode.childCount() > 0) // Ya es una expresión compuesta y hay que añadir la operación
      toNode.appendChild(toOperatorNode);
    
    toNode.appendChild(fromNode);
    
    return fromNode;
  }
}
