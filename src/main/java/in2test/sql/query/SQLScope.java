package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLReparser;
import in2test.sql.query.io.SQLWriter;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.schema.ids.SchemaColumnIdentifier;
import in2test.util.schema.ids.StrQuoted;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Handles the scope (visibility) of table columns and performance aids related 
 * to table references and visibility. 
 */
public class SQLScope {
    
    public static boolean LOG_ON = false;
    public SQLQuery query;
    private SQLScope parentScope;
    private SchemaReader schema;
    
    public class Table {
        public String name = "";
        private HashSet<String> fields = new HashSet();
        
        public Table(XNode xTable, SchemaReader sr) {
            String alias = SQLReparser.getAlias(xTable);
            if (xTable.isText()) {
                String name = xTable.innerText();
                // A base table is named by its alias if it has one, else by its table name, and
                // its columns come from the schema.
                this.name = alias.equals("") ? name : alias;
                SchemaReader.Table t = sr.readTable(name, true);
                for (int j = 0; j < t.columns.size(); j++) {
                    addColumn(t.columns.get(j).colName);
                }
            }
            else {//A derived table has its field names in its "select" list
                SQLQuery derivedTable = new SQLQuery(xTable);
                // A derived table is named by its alias. Its columns are its select aliases, or
                // the column part of plain unaliased fields, and unaliased expressions add none.
                this.name = alias;
                XNodeList xFields = derivedTable.getSelectFields();
                for (int j = 0; j < xFields.size(); j++) {
                    String fieldAlias = SQLReparser.getAlias(xFields.get(j));
                    if (!fieldAlias.equals("")) {
                        addColumn(fieldAlias);
                    }
                    else if (xFields.get(j).isText()) {//In this case the derived table has an inner 
                        //"text" field but no "as" clause
                        SchemaColumnIdentifier id = new SchemaColumnIdentifier("", "", xFields.get(j).value(), true);
                        addColumn(id.getCol()); 
                    }
                }
            }
        }
        public String toString() {
            return name + ": " + fields;
        }
        public void addColumn(String column) {
            fields.add(column);
        }
        /**
         * The unqualified match compares the bare name ignoring case. The qualified match uses the
         * table's current name, so "E.ID" matches table e with column id.
         */
        public boolean contains(String column, boolean includeNotQualified, boolean includeQualified) {
            String aFields[] = fields.toArray(new String[0]);
            String lColumn = column.toLowerCase();
            for (int i = 0; i< aFields.length; i++) {
                if (includeNotQualified && lColumn.equalsIgnoreCase(aFields[i])) return true; 
                if (includeQualified && lColumn.equals(name.toLowerCase() + "." +  aFields[i].toLowerCase())) return true; 
            }
            return false;
        }
    }
    private ArrayList<Table> tables = new ArrayList();
    private ArrayList<SQLScope> subScopes = new ArrayList();
    private boolean checkAll = false;
    
    public SQLScope(SQLQuery query, SQLScope parentScope, SchemaReader schema, boolean checkQualifiedNames) {
        this.query = query;
        this.schema = schema;
        this.parentScope = parentScope;
        this.checkAll = checkQualifiedNames;
        if (this.query.isUnion()) {
            // A union has no tables of its own. Each branch becomes a sub scope that shares this
            // scope's parent.
            for (int i = 0; i < this.query.unionQueries.size(); i++) {
                SQLScope scope = new SQLScope(new SQLQuery(this.query.unionQueries.get(i)), this.parentScope, 
                        this.schema, this.checkAll);
                subScopes.add(scope);
            }
            return;
        }
        XNodeList xTables = this.query.getTableReferences(true, false);
        for (int i = 0; i < xTables.size(); i++) {
            Table table = new Table(xTables.get(i), this.schema);
            tables.add(table);
            if (!xTables.get(i).isText()) {//Derived table
                SQLQuery derivedTable = new SQLQuery(xTables.get(i));
                SQLScope scope = new SQLScope(derivedTable, null, this.schema, this.checkAll); //Parse the derived table as an 
                // independent isolated scope
                subScopes.add(scope);
            }
        }
        XNodeList xSubqueries = this.query.getSubqueryReferences(true, true, true);
        for (int i = 0; i < xSubqueries.size(); i++) {
            SQLQuery subquery =new SQLQuery(xSubqueries.get(i));
            // Subqueries get this scope as parent so their correlated columns can resolve outward.
            SQLScope scope = new SQLScope(subquery, this, this.schema, this.checkAll); 
            subScopes.add(scope);
        }
    }
    public SQLScope(SQLQuery query, SQLScope parentScope, SchemaReader schema) {
        this(query, parentScope, schema, false);
    }
    private Table getTable(String name) {
        for (int i = 0; i < tables.size(); i++) if (tables.get(i).name.equalsIgnoreCase(name)) return tables.get(i);
        return null;
    }
    /** Includes only the ones on the same scope level. */
    private int getSubqueryCount() {
        int cnt = 0;
        for (int i = 0; i < subScopes.size(); i++) if (subScopes.get(i).query.isSubquery()) cnt++;
        return cnt;
    }
    /** Puts qualifiers (table names) in all unqualified fields so they reference correctly, 
     * no matter if the query is later restructured or modified. */
    public void qualifyColumns() {
        this.qualifyColumns(true);
    }
    /** @param isMain false for subqueries, whose columns are always qualified. */
    private void qualifyColumns(boolean isMain) {
        for (int i = 0; i < subScopes.size(); i++) {
            if (subScopes.get(i).query.isSubquery()) subScopes.get(i).qualifyColumns(false);
            else subScopes.get(i).qualifyColumns(true);
        }
        // The main query, when it has no subqueries and checkAll is off, gets only its group-by
        // qualified. The select list is qualified only for subqueries, derived tables or with
        // checkAll.
        if (getSubqueryCount() > 0 || !isMain || this.checkAll) {
            if (query.isSubquery() || query.isDerivedTable() || this.checkAll) qualifyColumnClause(query.xSelect);
            qualifyColumnClause(query.xFrom);
            qualifyColumnClause(query.xWhere);
            qualifyColumnClause(query.xHaving);
            qualifyColumnClause(query.xGroupBy);
            qualifyColumnClause(query.xOrderBy);
        }
        // If the block above already ran, these names are qualified and come back unchanged.
        qualifyColumnClause(query.xGroupBy); //Group-by fields are always qualified
    }
    private void qualifyColumnClause(XNode xClause) {
        if (xClause == null) return;
        XNodeList allColumns = SQLQuery.getClauseColumns(xClause);
        for (int i = 0; i < allColumns.size(); i++) {
            String currentName = allColumns.get(i).value();
            String newName = getQualifiedColumnName(currentName);
            if (!currentName.equalsIgnoreCase(newName)) allColumns.get(i).setInnerText(newName);
        }
    }
    private String getQualifiedColumnName(String name) {
        // Names rejected by Str.beginsWithChar are returned as they are.
        if (!Str.beginsWithChar(name)) return name;
        boolean isQualified = name.contains(".");
        if (isQualified && !this.checkAll) return name;
        if (!isQualified) {
            // The first table in FROM order that has the column supplies the qualifier.
            for (int i = 0; i < tables.size(); i++) if (tables.get(i).contains(name, true, false)) {
                return tables.get(i).name + "." + name;
            }
        }
        else {
            // The name is split into qualifier and column at a dot, honouring double quotes. It is
            // kept if the named table has that column.
            String nameAndAlias[] = StrQuoted.splitQuotedRight(name, '"', '"', '.', 2);
            for (int i = 0; i < tables.size(); i++) if (tables.get(i).name.equalsIgnoreCase(nameAndAlias[0]) && 
                    tables.get(i).contains(nameAndAlias[1], true, false)) return name;
        }
        // A name unknown in this scope is resolved in the enclosing scope, so correlated columns
        // get the outer table's name. At the root, or inside a derived table, which has no parent,
        // it throws instead.
        if (parentScope != null) return parentScope.getQualifiedColumnName(name);
        else throw new In2testException("SQLScope.getQualifiedColumnName", 
                "Can't determine the scope  of column " + name);
    }
    /**
     * This counter is shared by all scopes and reset by removeAllTableAmbiguities, so new names
     * are numbered from 0 within one call.
     */
    private static int renamedTableId = 0;
    /** Rename all table references with the same name in different subqueries to different names. 
     * The modifications are done like this:
     * 1. List the table references from the current scope, all of them.
     * 2. if there is more than one reference to a table in the tree, make them different (rename them in fields and table references).
     * @param newTablePrefix The prefix for new tables that one must be sure won't be used by some other table name. */
    public void removeAllTableAmbiguities(String newTablePrefix) {
        //Restarts the numbering of renamed tables
        SQLScope.renamedTableId = 0;
        removeTableAmbiguities(newTablePrefix);
    }
    /** @param newTablePrefix The prefix for new tables that one must be sure won't be used by some other table name. */
    private void removeTableAmbiguities(String newTablePrefix) {
        // Sub scopes are processed first. With table T in the main query and in one subquery, the
        // subquery counts two references and is renamed to prefix0. The main query then counts one
        // and keeps T.
        for (int i = subScopes.size() - 1; i >= 0; i--) subScopes.get(i).removeTableAmbiguities(newTablePrefix); //Bottom-up process
        for (int i = 0; i < tables.size(); i++) {
            int numRefs = getUpDownTableReferencesCount(tables.get(i).name);
            if (numRefs > 1) {
                // Every reference in this scope gets the same new name. The counter advances only
                // after the table has been renamed.
                renameTableAndColumns(query.xSelect, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                renameTableAndColumns(query.xFrom, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                renameTableAndColumns(query.xWhere, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                renameTableAndColumns(query.xHaving, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                renameTableAndColumns(query.xGroupBy, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                renameTableAndColumns(query.xOrderBy, tables.get(i), newTablePrefix + SQLScope.renamedTableId);
                XNodeList xTables = query.getTableReferences(true, false);
                for (int j = 0; j < xTables.size(); j++) {
                    String tableName = SQLQuery.getTableName(xTables.get(j));
                    if (tables.get(i).name.equalsIgnoreCase(tableName)) {
                        SQLReparser.setAlias(xTables.get(j), false, newTablePrefix + SQLScope.renamedTableId);
                    }
                }
                tables.get(i).name = newTablePrefix + SQLScope.renamedTableId;
                query.fillAttributes(query.xRoot, true);
                SQLScope.renamedTableId++;
            }
        }
    }
    private int getUpDownTableReferencesCount(String tableName) {
        //This function looks for table ambiguities so looking in just one scope is not enough, 
        //it is necessary to look in the full tree.
        //1. Look for the main scope (the root) to list all table aliases in ALL scopes in the tree.
        SQLScope rootScope = this;
        while (rootScope.parentScope != null) rootScope = rootScope.parentScope;
        //2. Do the listing in down way
        return rootScope.getDownTableReferencesCount(tableName);
    }
    private int getDownTableReferencesCount(String tableName) {
        //This method does the down way listing towards the tree leaves.
        int count = 0;
        // Sub scopes that are not subqueries add nothing to the count.
        for (int i = 0; i < subScopes.size(); i++) if (subScopes.get(i).query.isSubquery()) 
            count += subScopes.get(i).getDownTableReferencesCount(tableName);
        for (int i = 0; i < tables.size(); i++) 
            if (tables.get(i).name.equalsIgnoreCase(tableName)) count++;
        return count;
    }
    private void renameTableAndColumns(XNode xClause, Table table, String newTableName) {
        XNodeList allColumns = SQLQuery.getClauseColumns(xClause);
        for (int i = 0; i < allColumns.size(); i++) {
            String colName = allColumns.get(i).value();
            // Only names qualified with the table's current name match, so columns must already be
            // qualified for the rename to reach them.
            if (table.contains(colName, false, true)) {
                // The "old." prefix is replaced ignoring case, e.g. T.id becomes prefix0.id.
                String newName = StrCI.replace(colName, table.name + ".", newTableName + ".");
                allColumns.get(i).setInnerText(newName);
            }
        }
    }
    public void convertOuterJoinsToInner() {
        List<SQLQuery> allq = SQLQuery.getAllQueries(query.xRoot, true, true);
        for (int i = 0; i < allq.size(); i++) {
            for (int j = 0; j < allq.get(i).joinsAll.size(); j++) {
                XNode xJoin = allq.get(i).joinsAll.get(j);
                SQLKeyword kJoin = SQLKeyword.key(xJoin);
                if (!kJoin.is(new String[]{"leftjoin", "rightjoin"})) continue;
                boolean convert = false;
                if (SQLJoin.hasOnClause(xJoin)) {
                    XNode lTable = SQLJoin.getLeftTable(xJoin);
                    XNode rTable = SQLJoin.getRightTable(xJoin);
                    XNode jOn = SQLJoin.getOnClause(xJoin);
                    //Only "and" conditions are analyzed, looking for terms that compare a column of the
                    //optional table with a constant.
                    if (!SQLCondition.cond(jOn.firstChild()).getConditionLogicalType().equals("and")) continue;
                    SQLCondition cond = new SQLCondition(jOn);
                    XNodeList terms = cond.getTerms();
                    for (int k = 0; k < terms.size(); k++) {
                        SQLCondition term = new SQLCondition(terms.get(k));
                        if (!term.isRelational() && !term.isLike()) continue;
                        XNode tLeft = term.getRelationalLeft();
                        XNode tRight = term.getRelationalRight();
                        if (!tLeft.isText() || !tRight.isText()) continue;
                        // A left join becomes inner when some term compares a column of the right
                        // table with a value not starting with a letter, e.g. b.x = 1. A right
                        // join is handled the same way, with the value on the left and a column of
                        // the left table.
                        if (!Character.isLetter(tRight.innerText().charAt(0)) && kJoin.is("leftjoin")) {
                            Table srTable = new Table(rTable, schema);
                            if (srTable.contains(tLeft.innerText(), true, true)) {
                                convert = true;
                            }
                        }
                        else if (!Character.isLetter(tLeft.innerText().charAt(0)) && kJoin.is("rightjoin")) {
                            Table slTable = new Table(lTable, schema);
                            if (slTable.contains(tRight.innerText(), true, true)) convert = true;
                        }
                    }
                }
                if (convert)  {
                    xJoin.renameNode("innerjoin");
                    query.replaceRoot(query.xRoot);
                }
            }
        }
    }
    /** JA nesting means "Nested Joined Aggregate". In this case, group-by subquery JA nesting. */
    public void transformJANesting() {
        for (int i = 0; i < subScopes.size(); i++) {
            subScopes.get(i).transformJANesting();
        }
        // Nested scopes are transformed first. Only grouping subqueries with at least one
        // correlation clause are rewritten.
        if (!query.isSubquery()) return;
        if (!query.hasGroups()) return;
        XNodeList xClauses = query.getClauseRelationalExpressions(query.xWhere, SQLKeyword.KW_RELATIONAL_OP);
        List<SQLCondition> allClauses = new ArrayList();
        for (int i = 0; i < xClauses.size(); i++) allClauses.add(new SQLCondition(xClauses.get(i)));
        List<SQLCondition> correlationClauses = new ArrayList();
        XNode correlating = null, correlated = null;
        for (int i = 0; i < allClauses.size(); i++) {
            XNode left = allClauses.get(i).getRelationalLeft();
            XNode right = allClauses.get(i).getRelationalRight();
            //Correlation clauses are kept with the outer term on the left side
            if (!isInScope(left) && isInScope(right)) {
                correlationClauses.add(allClauses.get(i));
                correlating = left; correlated = right;
            }
            if (!isInScope(right) && isInScope(left)) {
                allClauses.get(i).exchangeRelationalTerms();
                correlationClauses.add(allClauses.get(i));
                correlating = right; correlated = left;
            }
        }
        if (correlationClauses.isEmpty()) return;
        for (int i = 0; i < correlationClauses.size(); i++) {
            if (!SQLKeyword.key(correlationClauses.get(i).getRelationalOperator()).is("eq")) {
                throw new In2testException("SQLScope.transformJANesting", "Only the = operator es allowed"); 
                //Because of the way this transformation step is done
            }
        }
        if (SQLScope.LOG_ON) Log.write("SQLScope.transformJANesting: Found correlating column in grouping subquery, correlating term: " + 
                SQLWriter.getSQL(correlating) + ", correlated term: " + SQLWriter.getSQL(correlated));
        SQLQueryTransformations.transformJANesting(query, correlationClauses);
    }
    /** Checks if all the columns referenced by the given term belong to this scope. */
    private boolean isInScope(XNode xTerm) {
        // A literal belongs to no table in any scope, so it counts as in scope. An element with no
        // children also counts as in scope.
        if (xTerm.isText()) return isInThisScope(xTerm.value()); 
        else {
            XIterator xi = xTerm.getIterator();
            while (xi.hasNext()) {
                boolean inScope = isInScope(xi.getNode());
                if (!inScope) return false;
            }
            return true;
        }
    }
    /** Returns true if the column is from this scope or is not found in any parent scope. */
    private boolean isInThisScope(String column) {
        if (isInScope(column)) return true;
        else return !isInParentScope(column);
    }
    private boolean isInParentScope(String column) {
        if (parentScope == null) return false;
        else if (parentScope.isInScope(column)) return true;
        else return parentScope.isInParentScope(column);
    }
    private boolean isInScope(String column) {
        // Only this scope's own tables are checked, by qualified or unqualified name, not its sub
        // scopes.
        for (int i = 0; i < this.tables.size(); i++) if (this.tables.get(i).contains(column, true, true)) return true;
        return false;
    }
}
