package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.sql.schema.SQLCollection;
import in2test.sql.schema.SQLColumn;
import in2test.sql.schema.SQLPatterns;
import in2test.sql.schema.SQLSchema;
import in2test.sql.schema.SQLTable;
import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.xml.XDocument;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * This class represents a join (the kind of join, the columns that
 * intervene in the OUTER ON clause and the relationship of table
 * members vs. outer joins states)
 */
public class SQLJoin {

	public static final boolean LOG_ON = false;
	
	private XNode jRoot = null;
	private XNode fromRoot = null;
	private XNode queryRoot = null;
	private SQLSchema schema = null;
	private SQLCollection schemaTableList = null;
	private boolean hasJoinConditions = false;
	private XNode onNode = null;
	
	//tables directly at both sides of this join
	private SQLCollection lTables = null;
	private SQLCollection rTables = null;
	
	//tables that will end up nulled by the expansion of the outer join that this is		
	private SQLCollection lnTables = null;
	private SQLCollection rnTables = null;

	//all tables involved in this join
	private SQLCollection allTables = null;
	
	//columns that intervene in the ON clause
	private SQLCollection lCols = null;
	private SQLCollection rCols = null;
	private XNodeList xlCols = null;
	private XNodeList xrCols = null;

	public XNode getJoinRoot() {
		return this.jRoot;
	}

	public XNode getFromRoot() {
		return this.fromRoot;
	}
	
	public XNode getQueryRoot() {
		return this.queryRoot;
	}
	
	public XNode getOnNode() {
		return this.onNode;
	}
	
	public SQLCollection getLjTables() {
		return this.lTables;
	}

	public SQLCollection getRjTables() {
		return this.rTables;
	}

	public SQLCollection getLnTables() {
		return this.lnTables;
	}

	public SQLCollection getRnTables() {
		return this.rnTables;
	}

	public SQLCollection getLeftColumns() {
		return this.lCols;
	}

	public SQLCollection getRightColumns() {
		return this.rCols;
	}
	
	private SQLCollection getTablesForColumns(SQLCollection cols) {
		SQLCollection tabs = new SQLCollection();
		for (int i=0; i<cols.count(); i++) 
			tabs.add(((SQLColumn)cols.getItem(i)).getTable());
		return tabs;
	}
	
	public SQLCollection getLeftOnTables() {
		return getTablesForColumns(lCols);
	}

	public SQLCollection getRightOnTables() {
		return getTablesForColumns(rCols);
	}

	public XNodeList getAllOnColumns() {
		XNodeList cols = new XNodeList();
		cols.add(xlCols);
		cols.add(xrCols);
		return cols;
	}
	
	public SQLCollection getAllTables() {
		return this.allTables;
	}
	
	private SQLJoin() {}
	
	public SQLJoin(XNode queryRoot, XNode fromRoot, XNode joinRoot, SQLSchema schema, SQLCollection schemaTableList) {
		this(queryRoot, fromRoot, joinRoot, schema, schemaTableList, true);
	}
	
	public SQLJoin(XNode queryRoot, XNode fromRoot, XNode joinRoot, SQLSchema schema, SQLCollection schemaTableList, boolean evalNullableTables) {
		this.jRoot = joinRoot;
		this.queryRoot = queryRoot;
		this.fromRoot = fromRoot;
		this.schema = schema;
		this.schemaTableList = schemaTableList;
		
		assertJoinClause(this.jRoot);
		SQLKeyword joinKey = SQLKeyword.key(this.jRoot); 
		if (joinKey.is(SQLKeyword.KW_JOIN_WITH_ON)) 
			this.hasJoinConditions = true;

		// Without a schema only the join kind is checked. The table and column collections stay
		// null, so their getters return null.
		if (this.schema==null) return;
		
		//populate left and right tables lists
		this.lTables = new SQLCollection();
		// The left side walks back over previous siblings until a "coma" or the first child. The
		// right side takes only the node right after the join.
		collectJoinTables(this.jRoot.previousSibling(), this.lTables, false);
		this.rTables = new SQLCollection();
		collectJoinTables(this.jRoot.nextSibling(), this.rTables, true);

		//get lColumns and rColumns from join Node
		this.lCols = new SQLCollection();
		this.rCols = new SQLCollection();
		this.xlCols = new XNodeList();
		this.xrCols = new XNodeList();
		this.lnTables = new SQLCollection();
		this.rnTables = new SQLCollection();
		
		if (this.hasJoinConditions) {
			final boolean hasOn = hasOnClause(this.jRoot);
			if (!hasOn)
				throw new In2testException("SQLJoin.new", "join does not have on clause");
		
			this.onNode = getOnClause(this.jRoot);
			collectConditionColumns(this.onNode, this.schema, this.lTables, this.rTables, this.lCols, this.rCols, this.xlCols, this.xrCols);
	
			// The nested SQLJoin built while collecting nullable tables passes false here, so the
			// recursion does not start again.
			if (evalNullableTables)
				collectNullableTables(this.fromRoot, SQLReparser.getIndex(this.jRoot), this.lnTables, this.rnTables);
		}
	}
	
	private void collectConditionColumns(XNode onNode, SQLSchema schema, SQLCollection lTables, SQLCollection rTables, SQLCollection lCols, SQLCollection rCols, XNodeList xlCols, XNodeList xrCols) {
		SQLCollection tables = new SQLCollection();
		tables.add(lTables);
		tables.add(rTables);
		// Subquery and aggregate children are skipped so their columns are not sorted to a side.
		// Any other column outside both sides throws.
		for (XHIterator xi = onNode.getHIterator(); xi.hasNext(); ) {
			SQLKeyword xk = SQLKeyword.key(xi.getNode());
			if (xk.isText()) {
				SQLColumn col = schema.getColumn(xi.getNode(), tables);
				if (col.isColumn()) {
					if (col.isIn(lTables)) {
						lCols.add(col);
						xlCols.add(xi.getNode());
					} else if (col.isIn(rTables)) {
						rCols.add(col);
						xrCols.add(xi.getNode());
					} else
						throw new In2testException("SQLJoin.collectConditionColumns", "Column "+xk.getName()+" is not within the scope of the joined tables");
				}
			}
			else if (xk.is(SQLKeyword.KW_SUBQUERY)) { 
				xi.skipChildren();
			}
			else if (xk.is(SQLKeyword.KW_AGGREGATE)) 
				xi.skipChildren();
		}
	}

	public boolean transformSQL86toSQL92(XNode xWhere) {
		if (xWhere==null)
			return false;
		
		// This replaces the columns found by the constructor. The reverse flag comes back through
		// the one-element array.
		this.lCols = new SQLCollection();
		this.rCols = new SQLCollection();
		XNodeList nodes = new XNodeList();
		boolean[] reverse = new boolean[1];
		reverse[0] = false;
		
		SQLPatterns.searchEquiJoin(xWhere, this.schema, this.schemaTableList, this.lTables, this.rTables, this.lCols, this.rCols, nodes, reverse);
		
		if (nodes.size()>0) {
			String newJoinTag = getSQL92JoinAndTransformConditions(this.lTables, this.rTables, this.lCols, this.rCols, nodes, reverse[0]);
			XNode lastNode = getBeforeOnClause(this.jRoot);
			
			// A lone node that is the whole WHERE is moved and renamed to "on". Otherwise a new
			// "on" is placed after the right table or its alias, and each condition is moved into
			// it joined by "and".
			if (nodes.size()==1 && SQLKeyword.key(nodes.get(0)).is("where")) {
				XNode toMoveNode = nodes.get(0);
				XNode xon = lastNode.parentNode().insertAfter(toMoveNode, lastNode);
				xon.renameNode("on");
			} else {	
				XNode xon = lastNode.addSiblingNode("on", 1); //added as next sibling
				for (int i=0; i<nodes.size(); i++)
					SQLReparser.moveConditionTo(nodes.get(i), xon, "and");
			}
			
			// The index is read before renaming and set on the returned node, so index matching in
			// collectNullableTablesRecurse still finds this join.
			String index = SQLReparser.getIndex(this.jRoot);
			this.jRoot = this.jRoot.renameNode(newJoinTag);
			SQLReparser.setIndex(this.jRoot, index);
			this.jRoot.setAttribute("fromSQL86", "true");
			return true;
		}
		
		return false;
	}
	
	private String getSQL92JoinAndTransformConditions(SQLCollection lTables, SQLCollection rTables, SQLCollection lCols, SQLCollection rCols, XNodeList nodes, boolean reverse) {
		String newJoinTag = "innerjoin";
		for (int i=0; i<nodes.size(); i++) {
			for (XIterator xi = nodes.get(i).getIterator(); xi.hasNext(); ) {
				SQLKeyword xk = SQLKeyword.key(xi.getNode());
				// The last outer marker found wins. When reverse is set, the operands were matched
				// in the opposite order, so left and right swap.
				if (xk.is(SQLKeyword.KW_SQL86LEFT) && !reverse)
					newJoinTag = "leftjoin";
				else if (xk.is(SQLKeyword.KW_SQL86RIGHT) && !reverse) 
					newJoinTag = "rightjoin";
				else if (xk.is(SQLKeyword.KW_SQL86LEFT) && reverse)
					newJoinTag = "rightjoin";
				else if (xk.is(SQLKeyword.KW_SQL86RIGHT) && reverse) 
					newJoinTag = "leftjoin";
				// The outer marker node is replaced by a plain text node holding its first child's
				// keyword name.
				if (xk.is(SQLKeyword.KW_SQL86OUTER)) {
					String newText = SQLKeyword.key(xi.getNode().firstChild()).getName();
					XNode newElem = xi.getNode().ownerDocument().createText(newText);
					xi.replaceNode(newElem);
				}
			}
		}
		return newJoinTag;
	}

	
	/**
	 * Sides are crossed: "left" reads the right columns and "right" reads the left ones. Position
	 * must be below getJoinConditionCount(). Any other value returns null.
	 */
	public SQLColumn getJoinedConditionColumn(String condValue, int position) {
		if (condValue.equals("left")) {
			return (SQLColumn) this.rCols.getItem(position);
		} else if (condValue.equals("right")) {
			return (SQLColumn) this.lCols.getItem(position);
		}
		
		return null;
	}

	/**
	 * Counts the left columns only.
	 */
	public int getJoinConditionCount() {
		return this.lCols.count();
	}
	
	public XNodeList getJoinColNodes(XDocument nodeCreator, String condValue, boolean includeNullable, boolean includeNotNullable) {
		SQLCollection nTables;
		if (condValue.equals("left")) {
			// "left" lists columns of the tables nulled on the right side, and "right" the
			// opposite. With both include flags false the list is empty.
			nTables = this.rnTables;
		} else if (condValue.equals("right")) {
			nTables = this.lnTables;
		} else {
			return null;
		}
		
		XNodeList colNodes = new XNodeList();
		for (int i=0; i<nTables.count(); i++) {
			SQLTable nTable = (SQLTable) nTables.getItem(i);
			for (int j=0; j<nTable.getColumnList().count(); j++) {
				SQLColumn nCol = (SQLColumn)nTable.getColumnList().getItem(j);
				boolean nullable = nCol.isNullable();
				if (includeNullable && nullable || includeNotNullable && !nullable) {
					XNode xCol = nodeCreator.createText(nCol.fullName());
					colNodes.add(xCol);
				}
			}
		}

		
		return colNodes;
	}
	
	private void collectJoinTables(final XNode jNode, SQLCollection tables, boolean onlyOne) {
		XNode node = jNode;
		for ( ; ; node=node.previousSibling()) {
			SQLKeyword jKey = SQLKeyword.key(node);
			if (jKey.is("coma")) break;
			if (jKey.mayBeTable())
				tables.add(this.schema.getTable(node));
			else if (jKey.is("par")) {
				// A parenthesised group is read from its last child backwards, and all of its
				// tables are collected even when onlyOne is set.
				XNode child = node.firstChild();
				for (; child.nextSibling()!=null; child=child.nextSibling());
				collectJoinTables(child, tables, false);
			}
			if (onlyOne)
				break;
			else if (node.previousSibling()==null)
				break;
		}
	}

	
	private void collectNullableTables(final XNode fromRoot, final String index, SQLCollection left, SQLCollection right) {
		// Passes repeat until one adds no table, capped at the table count plus 10. With 2 left
		// and 3 right tables that is at most 15 passes.
		final int maxIter = this.lTables.count() + this.rTables.count() + 10;
		for (int i=0; i<maxIter; i++) {
			int numTables = left.count() + right.count();
			SQLCollection visited = new SQLCollection();
			collectNullableTablesRecurse(fromRoot, index, left, right, visited, i==0);
			
			// allTables is taken from the first pass only, since every pass visits the same
			// tables.
			if (i==0) {
				this.allTables = new SQLCollection();
				for (int j=0; j<visited.count(); j++)
					this.allTables.add(visited.getItem(j));
			}
			//stop as soon as an iteration adds no more tables
			if (numTables==left.count()+right.count())
				break;
		}
	}
		
	/**
	 * Returns the tables that intervene on each side of the joins within the fron clause that
	 * will end up nullable.
	 * The algorithm glances over the from clause, visiting joins and table names concurrently 
	 * (starting from the top to the bottom).
	 * The first join visited points always the first item in lnTables.
	 * Inner, firsts cluases or not reached by the hereby join clusters are discarded.
	 * A list is kept of tables visited till each join.
	 * If one side has already columns that were visited by the sub-walk, it will be discarded 
	 * To not reach a join node in the first iteration, outer joins can't imply each other except if 
	 * the ON clause is a pure equijoin. Otherwise, the xpath expression that locates it is responsible 
	 * of diving the statement into subqueries. 
	 * 
	 * TIP Any join contained within an XCL structure (<subquery>) will be just ignored
	 * The immediate previous join of the recursed join clause will always be one of its parent branches
	 */
	private void collectNullableTablesRecurse(XNode xmNode, final String index, SQLCollection left, SQLCollection right, SQLCollection visited, boolean firstVisit) {
		if (xmNode==null) return;
		SQLKeyword key = SQLKeyword.key(xmNode);
		
		//don't set sub iterators (scope and conditions (AND checked in getJoinCondition()) prevent from accidental interpretation of joins contained in (=SELECT...FROM...) constructs.
		if (key.isTerminal()) return;
		
		if (isValidJoinClause(key)) {
			// Labels are cleared only on the first pass. Later passes keep them, so a join already
			// labelled adds no more tables.
			if (firstVisit) {
				xmNode.setAttribute("left", "");
				xmNode.setAttribute("right", "");
			}

			boolean hasOn = hasOnClause(xmNode);
			
			if (hasOn) {
				if (SQLReparser.getIndex(xmNode).equals(""))
					throw new In2testException("SQLJoin.collectNullableTablesRecurse", "Internal error: Join node has not index attribute");

				XNode onClause = getOnClause(xmNode);
				XNodeList onNodes = new XNodeList();
				SQLQuantifier.getTermsInCondition(onClause, this.schema, this.schemaTableList, true, onNodes);
				SQLCollection onCols = new SQLCollection();
				for (int i=0; i<onNodes.size(); i++)
					onCols.add(this.schema.getColumn(onNodes.get(i), this.schemaTableList));
				
				boolean foundGoal = false;
				int countCols = 0;
				int countColsInVisited = 0;
				// The join whose index equals the target is the goal. Its ON columns are sorted by
				// whether their tables were visited before it.
				if (SQLReparser.getIndex(xmNode).equals(index))
					foundGoal = true;
				
				for (int i=0; i<onCols.count(); i++) {
					SQLColumn onCol = (SQLColumn) onCols.getItem(i);
					if (onCol.isColumn()) {
						countCols++;
						if (onCol.isIn(visited))
							countColsInVisited++;
					}
				}

				//special situation of outer join with pure equijoin
				if (countColsInVisited==0 || countColsInVisited==countCols) {
					SQLJoin join = new SQLJoin(this.queryRoot, this.fromRoot, xmNode, this.schema, this.schemaTableList, false);
					SQLCollection notReferencedTables;
					if (countColsInVisited==0)
						notReferencedTables = join.lTables;
					else
						notReferencedTables = join.rTables;
					for (int k=0; k<notReferencedTables.count(); k++)
						onCols.add(((SQLTable)notReferencedTables.getItem(k)).getColumnList().getItem(0));
				}

				SQLCollection onColsLeft = new SQLCollection();
				SQLCollection onColsRight = new SQLCollection();
				for (int i=0; i<onCols.count(); i++) {
					SQLColumn onCol = (SQLColumn) onCols.getItem(i);
					if (onCol.isColumn()) {
						// Visited tables, those earlier in the FROM walk, count as left and all
						// others as right.
						if (onCol.isIn(visited))
							onColsLeft.add(onCol);
						if (!onCol.isIn(visited))
							onColsRight.add(onCol);
					}
				}
				
				SQLCollection leftToAdd = new SQLCollection();
				SQLCollection rightToAdd = new SQLCollection();
				
				if (foundGoal) {
					for (int i=0; i<onColsLeft.count(); i++) {
						labelJoinAndAddCols("right", "right", xmNode, leftToAdd, onColsLeft);
					}
					for (int i=0; i<onColsRight.count(); i++) {
						labelJoinAndAddCols("left", "left", xmNode, rightToAdd, onColsRight);
					}
				} else {
					for (int i=0; i<onColsLeft.count(); i++) {
						SQLColumn onCol = (SQLColumn) onColsLeft.getItem(i);
						if (onCol.isIn(left))
							labelJoinAndAddCols("right", "left", xmNode, leftToAdd, onColsRight);
						if (onCol.isIn(right))
							labelJoinAndAddCols("left", "left", xmNode, rightToAdd, onColsRight);
					}
					for (int i=0; i<onColsRight.count(); i++) {
						SQLColumn onCol = (SQLColumn) onColsRight.getItem(i);
						if (onCol.isIn(left))
							labelJoinAndAddCols("right", "right", xmNode, leftToAdd, onColsLeft);
						if (onCol.isIn(right))
							labelJoinAndAddCols("left", "right", xmNode, rightToAdd, onColsLeft);
					}
				}
				
				left.add(leftToAdd);
				right.add(rightToAdd);
			}	
		} else if (!isValidOnClause(key)) {
			//do not iterate from tables. Just join and table names are touched.
			//we start in the last FROM node of the outmost sub query an walk back using low level collectNullableTablesRecurse()
			//for each join node, go back or dive in siblings and add the current table to the visited lists.
			//on encountering another join, filter it by the ON equijoin condition or terminate
			if (key.mayBeTable()) {
				SQLTable t = this.schema.getTable(xmNode);
				visited.add(t);
			} else if (xmNode.isElement()) {
				for (XIterator xi = xmNode.getIterator(); xi.hasNext(); )
					collectNullableTablesRecurse(xi.getNode(), index, left, right, visited, firstVisit);
			}
		}
	}
	
	private void labelJoinAndAddCols(final String joinType, final String condType, XNode xmNode, SQLCollection toList, SQLCollection colsToAdd) {
		// Tables are added only when this join's label is still empty, so each of "left" and
		// "right" is set once and later calls with the same label change nothing.
		if (xmNode.getAttribute(joinType).equals("")) {
			labelOuterJoin(joinType, condType, xmNode);
			for (int i=0; i<colsToAdd.count(); i++)
				toList.add(((SQLColumn)colsToAdd.getItem(i)).getTable());
		}
	}
	
	private void labelOuterJoin(final String joinType, final String condType, XNode xmNode) {
		xmNode.setAttribute(joinType, condType);
	}

	public boolean columnsReferenceColumns(SQLCollection joiningCols, SQLCollection joinedCols, boolean includeJoiningNullable, boolean includeAnyJoinedCol) {
		for (int j=0; j<joiningCols.count(); j++) {
			SQLColumn joiningColumn = (SQLColumn) joiningCols.getItem(j);
			// Nullable joining columns count only when includeJoiningNullable is set.
			// includeAnyJoinedCol also accepts a reference to any column of the joined table, or
			// the same table.
			if (includeJoiningNullable || !joiningColumn.nullsAllowed()) {
				for (int k=0; k<joinedCols.count(); k++) 
					if (joiningColumn.references((SQLColumn)joinedCols.getItem(k)))
						return true;
			}
			if (includeAnyJoinedCol) {
				for (int k=0; k<joinedCols.count(); k++) {
					SQLCollection cols = ((SQLColumn)joinedCols.getItem(k)).getTable().getColumnList();
					for (int m=0; m<cols.count(); m++) {
						if (joiningColumn.references((SQLColumn)cols.getItem(m)))
							return true;
					}
					SQLTable joiningTable = joiningColumn.getTable();
					SQLTable joinedTable = ((SQLColumn)joinedCols.getItem(k)).getTable();
					if (joiningTable.is(joinedTable))
						return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean columnsReferenceColumns(SQLCollection joiningCols, SQLCollection joinedCols, boolean includeJoiningNullable) {
		return columnsReferenceColumns(joiningCols, joinedCols, includeJoiningNullable, false);
	}
	
	public static boolean isValidJoinClause(SQLKeyword key) {
		if (key!=null) 
			if (key.is(Str.concat(SQLKeyword.KW_JOIN_WITH_ON, SQLKeyword.KW_JOIN_WITHOUT_ON)))
				return true;
		return false;
	}
	
	public static boolean isValidOnClause(SQLKeyword key) {
		if (key!=null) 
			if (key.is(Str.concat(SQLKeyword.KW_JOINON, "using")))
				return true;
		return false;
	}
	
	private void assertJoinClause(XNode xmNode) {
		SQLKeyword key = SQLKeyword.key(xmNode);
		if (!isValidJoinClause(key))
			throw new In2testException("SQLJoin.assertJoinClause", "Expected join type, found "+(key==null?"null":key.getName()));
	}

	public static boolean hasOnClause(XNode xmNode) {
		//skip the right table and its optional alias
		xmNode = xmNode.nextSibling();
		xmNode = xmNode.nextSibling();
		if (xmNode!=null && SQLKeyword.key(xmNode).isAlias())
			xmNode = xmNode.nextSibling();

		if (xmNode!=null && SQLKeyword.key(xmNode).is(SQLKeyword.KW_JOINON))
			return true;

		return false;
	}
	
	/**
	 * This does not check that the node found is ON; call hasOnClause first.
	 */
	public static XNode getOnClause(XNode xmNode) {
		//skip the right table and its optional alias
		xmNode = xmNode.nextSibling();
		xmNode = xmNode.nextSibling();
		if (xmNode!=null && SQLKeyword.key(xmNode).isAlias())
			xmNode = xmNode.nextSibling();

		return xmNode;
	}
	
	/**
	 * Returns the right table, or its alias when there is one. The ON clause is inserted after
	 * this node.
	 */
	private XNode getBeforeOnClause(XNode xmNode) {
		xmNode = xmNode.nextSibling();
		if (xmNode.nextSibling()!=null && SQLKeyword.key(xmNode.nextSibling()).isAlias()) 
			xmNode = xmNode.nextSibling();
		
		return xmNode;
	}
	
	public static XNode getLeftTable(XNode xmNode) {
		xmNode = xmNode.previousSibling();
		if (xmNode!=null && SQLKeyword.key(xmNode).isAlias())
			xmNode = xmNode.previousSibling();

		return xmNode;
	}
	
	/**
	 * No alias step is needed here because an alias follows the table.
	 */
	public static XNode getRightTable(XNode xmNode) {
		xmNode = xmNode.nextSibling();

		return xmNode;
	}
}
