package in2test.dbg.common;

import in2test.portable.ListUtil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Get a set of sql commands to 'clean' a database for any test or performance analysis
 * Note. Sybase temporary tables (like #table) should be dropped before this method is called. Use
 * SchemaReaderSybaseJdbcData to delete them
 * 
 * to erase
 * FK constraints
 * 
 */

public class DataCleaner
{
    private SchemaReader schema = null;
    
    public DataCleaner(SchemaReader sch)
    {
        schema = sch;
    }
    
    /**
     * Compose the sql sequence to delete the entire database schema
     * 
     * Only delete non-temporary tables. Temporary tables cannot be really deleted, since
     * they will be recreated after commit (see temporary on commit property) 
     * 
     * ignore system and temporary tables
     * @return
     */
    public List<String> getSQLDelete()
    {
        List<String> sql = new ArrayList();
        List<String> tables = schema.getTableList(true, false);
        
        List<String> orderedTables = schema.getTableListInOrder(tables);
        
        // Statements are emitted in the reverse of getTableListInOrder(), with a trailing ";" on
        // each.
        for(int i=orderedTables.size()-1; i>=0; i--)
        {
            sql.add("DELETE FROM " + orderedTables.get(i) + ";");
        }

        return sql;
    }


    /**
     * Clear only nullable foreign keys set up for all tables and columns
     * 
     * @return
     */
    public List<String> getSQLClearNullableFK()
    {
        
        List<String> sql = new ArrayList();
        List<String> tables = schema.getTableList(true, false);
        String tName, tCol;
        
        for (int i = 0; i < tables.size(); i++)
        {
            tName = tables.get(i);
            schema.readTable(tName);
            
            for (int j=0; j<schema.getColumnCount(); j++)
            {
                tCol = schema.getColumn(j).getColName();
                
                // clear only nullable foreign keys
                if(
                    !schema.getColumn(j).getForeignKey().equals("") && 
                    !schema.getColumn(j).isNotNull()
                )
                    sql.add("UPDATE " + tName + " SET " + tCol + "=NULL;");
            }
        }
        return sql;
    }
    
    
    
    /**
     * Delete all rows of the table list and drop all intermediate fks
     * @param inTables
     * @return
     */
    public List<String> breakSchemaForTableSet(List<String> inTables)
    {
        List<String> sqlExecuted = new ArrayList();
        List<String> enableInternalFKs = new ArrayList();
        List<String> disableInternalFKs = new ArrayList();
        List<String> disableExternalFKs = new ArrayList();
        List<String> enableExternalFKs = new ArrayList();

        // compose the fk commands
        this.getSQLBreakSchema(inTables, enableInternalFKs, disableInternalFKs, enableExternalFKs, disableExternalFKs);
        
        // disable all external fks
        schema.execute(disableExternalFKs);
        ListUtil.addAll(sqlExecuted, disableExternalFKs);
        
        // disable all internal fks
        schema.execute(disableInternalFKs);
        ListUtil.addAll(sqlExecuted, disableInternalFKs);

        // delete all rows from the selected schema
        for(int i=0; i<inTables.size(); i++)
        {
            schema.execute("DELETE FROM " + inTables.get(i));
            sqlExecuted.add("DELETE FROM " + inTables.get(i));
        }
        
        // re-enable internal fks
        schema.execute(enableInternalFKs);
        ListUtil.addAll(sqlExecuted, enableInternalFKs);
        

        return sqlExecuted;
    }
    
    /**
     * Compose the sql sequence to break the schema by deleting all unused foreign keys during export/import
     * 
     * Because we can only delete/backup from one schema at a time, the foreign keys will
     * be addresed depending on the destination table.
     * 
     * Foreign Key Definition.
     *      DB    schema      Table    relation
     *    Serv1   sch1        tab1     ->
     *    Serv1   sch2        tab2     <-
     * 
     * default case
     *    delete   tab1    (fk->tab1)
     *    delete   tab2    (tab2->fk leave fk, ya se borrara por la otra direccion)
     * 
     * In schema selection mode
     * {Serv1.sch1} - Table set selected to clean
     * {Erw1.x}     - list of all the rest of the tables
     * 
     * 1- delete tables in selected table set
     *          DELETE FROM Serv1.x; ---> Do nothing (it wont delete any row in any other table (tables that use it))
     * 
     * 2- delete fk from tables in SELECTED table set that refernece tables BUT IN selected table set 
     *      DELETE FKfrom Serv1.x->sch1.tab1 ---> Schema breaking
     * 
     * 3- tables that reference tables in SELECTED table set but that ARE in schema table set
     *      DELETE FK   sch2tab2->Serv1.x  [--> this will delete correctly the fks in sch2tab2]      
     * @return
     */
    public List<String> getSQLBreakSchema(List<String> inTables)
    {
        List<String> sql = new ArrayList();
        String tName, fkName, fkTable, sqlCommand;
        boolean fkNotNull;
        
        sql.add("--elimina claves ajenas no utilizadas\n");
        
        List<String> allTables = schema.getTableList(true, false);
        
        // Every table in the schema is scanned, not only inTables, so keys pointing into the set
        // from outside are found too.
        for (int i = 0; i < allTables.size(); i++)
        {
            tName = allTables.get(i);
            
            sql.add("\n--Table: " + tName);
            
            schema.readTable(tName);
            
            for (int j=0; j<schema.getColumnCount(); j++)
            {
                // ignore non foreign key columns
                if(schema.getColumn(j).getForeignKey().equals("")) continue;
                
                // read data from column
                fkName = schema.getColumn(j).getForeignKeyName(); 
                fkTable = schema.getColumn(j).getForeignTable(); 
                fkNotNull = schema.getColumn(j).isNotNull();
                
                // default statement
                sqlCommand = "ALTER TABLE " + tName + " DROP CONSTRAINT " + fkName;
                
                // borrar claves que vayan desde la copiada hacia afuera y
                // desde afuera hacia la copiada
                if(
                        // from the first to second
                        ( StrCI.isIn(tName, inTables) && !StrCI.isIn(fkTable, inTables) ) ||
                        ( !StrCI.isIn(tName, inTables) && StrCI.isIn(fkTable, inTables) ) ||
                        // from first to itself not null
                        ( StrCI.equals(tName, fkTable) && StrCI.isIn(tName, inTables) && fkNotNull)
                    )
                    sql.add(sqlCommand + ";" );
                else
                {
                    // Keys that are kept are still listed, as comments, so the script shows every
                    // foreign key.
                    sql.add("-- " + sqlCommand);
                }
                
            }
        }
        return sql;
    }
    
    /**
     * Compose the sql sequence to break the schema by deleting all unused foreign keys during export/import
     * 
     * fills 4 lists of strings: internal enables and disables, external enables and disables
     */
    public void getSQLBreakSchema(List<String> inTables, List<String> sqlEnableInternalFKs, List<String> sqlDisableInternalFKs, List<String> sqlEnableExternalFKs, List<String> sqlDisableExternalFKs)
    {
        String tName, fkname, fromtname, totname;
        
        // Only the outgoing keys of tables in inTables are examined. A key is external when
        // exactly one end is in the set and internal when both are. Keys with neither end in the
        // set are ignored.
        for (int i = 0; i < inTables.size(); i++)
        {
            tName = inTables.get(i);
            
            schema.readTable(tName);
            
            // using the fk info of the table
            for (int j=0; j<schema.getCurrentTable().getFKs().size(); j++)
            {
                SchemaReader.ForeignKey fk = (SchemaReader.ForeignKey) schema.getCurrentTable().getFKs().get(j);
                fkname = fk.getName();
                
                fromtname = fk.getFromTableShortName();
                totname = fk.getToTableShortName();
                
                // if even fk->X (desde la seleccion) se tiene que agregar
                if(StrCI.isIn(fromtname, inTables) && !StrCI.isIn(totname, inTables))
                {
                    sqlEnableExternalFKs.add(this.schema.getDbmsType().getEnableForeignKeyCommand(fromtname, fkname));
                    sqlDisableExternalFKs.add(this.schema.getDbmsType().getDisableForeignKeyCommand(fromtname, fkname));
                }
                else if(!StrCI.isIn(fromtname, inTables) && StrCI.isIn(totname, inTables))
                {
                    sqlEnableExternalFKs.add(this.schema.getDbmsType().getEnableForeignKeyCommand(totname, fkname));
                    sqlDisableExternalFKs.add(this.schema.getDbmsType().getDisableForeignKeyCommand(totname, fkname));
                }
                else if(StrCI.isIn(fromtname, inTables) && StrCI.isIn(totname, inTables))
                {
                    sqlEnableInternalFKs.add(this.schema.getDbmsType().getEnableForeignKeyCommand(fromtname, fkname));
                    sqlDisableInternalFKs.add(this.schema.getDbmsType().getDisableForeignKeyCommand(fromtname, fkname));
                }
                
            }
        }
    }

    
    /**
     * return the depth of a table which is the number table that has to be visited 
     * in order to reach its highest ancestor, counting NULLABLE foreign key cycles (there's 
     * not notion of depth if there are not null cyclic references).
     * 
     * a table with no foreign keys pointing to other tables is at depth 1.
     * if 2 tables reference each other only through nullable foreign key, they will have the same depth 
     * 
     * if there are no cyclic references, this is like the tab depth level (margin)
     * 
     * The one with the highest depth needs to be deleted first
     * 
     * @param tabName
     * @return
     */
    public int getTableDepth(String tabName)
    {
        List<SchemaReader.ForeignKey> circularFks = new ArrayList();
        // Returns the number of tables visited along outgoing foreign keys, counting the start
        // table once. A table reached by two paths counts twice, and keys that close a cycle are
        // not followed. Example: with A->B, A->C and B->C, A gives 1 + (1 + 1) + 1 = 4.
        return traverseCircularReferences(new ArrayList(), schema.readTable(tabName), circularFks);
    }  
    
    /**
     * return an array with all foreign keys which define circular references within the database
     * notice that table pointed to the tables that define cyclic references are not returned in the list
     * @param tabName
     * @param circularFks
     * @return
     */
    public List<SchemaReader.ForeignKey> getCircularReferences(String tabName, List<SchemaReader.ForeignKey> circularFks)
    {
        // A null list is replaced by a new one. Otherwise the caller's list is appended to and
        // returned.
        if(circularFks==null) circularFks = new ArrayList();
        traverseCircularReferences(new ArrayList(), schema.readTable(tabName), circularFks);
        return circularFks;
    } 

    /**
     * count tables and find circular references for a table
     * @param tablePath
     * @param table
     * @param circularFks
     * @return
     */
    public int traverseCircularReferences(List<SchemaReader.Table> tablePath, SchemaReader.Table table, List<SchemaReader.ForeignKey> circularFks)
    {
        int numVisited = 1; // the current table
        Log.write("DataCleaner.traverseCircularReferences: Traversing: " + table.getGlobalName());
        
        // Each call works on its own copy of the path, so sibling branches do not see each other's
        // descents.
        List<SchemaReader.Table> newPath = new ArrayList();
        newPath.addAll(tablePath); // backup path
        tablePath = newPath;
        tablePath.add(table);
        
        List<SchemaReader.ForeignKey> fks = table.getFKs();
        boolean foundExisting, foundNew;
        
        for(int i=0; i<fks.size(); i++)
        {
            SchemaReader.ForeignKey fk = fks.get(i);
            
            // read the table referenced by the fk
            SchemaReader.Table destTable = schema.readTable(fk.getToTableFullName());

            // if the fk is already in the list of circular FKs, ignore it
            foundExisting = false;
            // Circular keys are matched by name only, so a key already recorded is skipped on
            // every later path.
            for(int j=0; j<circularFks.size(); j++)
            {
                if(circularFks.get(j).getName().equals(fk.getName()))
                {
                    foundExisting = true;
                }
            }
            if(foundExisting) continue;
            
            foundNew = false;
            // check if destination table is already in path
            for(int j=0; j<tablePath.size(); j++)
            {
                // Tables are compared by global name. A key whose target is already on the current
                // path is recorded and not followed, and this is what ends the recursion on
                // cycles.
                if(tablePath.get(j).getGlobalName().equals(destTable.getGlobalName()))
                {
                    foundNew = true;
                }
            }
            
            if(!foundNew)
            {
                numVisited += traverseCircularReferences(tablePath, destTable, circularFks);
            }
            else // register as circular fk
            {
                StringBuilder pathStr = new StringBuilder();
                for(int j=0; j<tablePath.size(); j++)
                {
                    pathStr.append(tablePath.get(j).getName() + " ");
                }
                Log.write("*** DataCleaner.traverseCircularReferences: Found circular fk: " + fk.getName() + ". Path: " + pathStr.toString());
                circularFks.add(fk);
            }
        }

        return numVisited;
    }    
    
    /**
     * generate a set of sql update commands to move all relationships from the circular fks to 
     * the last record added to the related table. 
     * 
     * Also see the method getSQLCompactCircularReferencesOld
     * 
     * @param circularFKs
     * @return
     */
    public List getSQLCompactCircularReferences(List circularFKs)
    {
        List sqls = new ArrayList<String>();
        
        for(int i=0; i<circularFKs.size(); i++)
        {
            SchemaReader.ForeignKey fk = (SchemaReader.ForeignKey) circularFKs.get(i);
            
            // Only single-column foreign keys are supported, so the inner loop runs at most once.
            if(fk.getFromColumnNames().size()>1)
                throw new In2testException("DataCleaner.getSQLCompactCircularReferences", "unsupported tables with more than 1 key");
            
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE " + fk.getFromTableFullName() + " SET ");
            
            boolean hasRows = false;
            
            for(int j=0; j<fk.getFromColumnNames().size(); j++)
            {
                // Sorting descending makes the first row the largest key. Example: with ID values
                // 3, 7 and 5 the output is "UPDATE T SET REF='7' WHERE REF IS NOT NULL".
                String sqlr = "select " + ((String) fk.getToColumnNames().get(j)).toString() + " from " + fk.getToTableFullName()  + " order by " + ((String) fk.getToColumnNames().get(j)).toString() + " DESC";

                ResultSet rs = schema.query(sqlr);

                String keyValue = "";
                try
                {
                    // there should be a 1st (largest key)
                    if(rs.next())
                    {
                        keyValue = rs.getString(((String) fk.getToColumnNames().get(j)).toString());
                        sql.append(((String) fk.getFromColumnNames().get(j)).toString() + "=" + Data.sqlString(keyValue));
                        // Rows whose reference is NULL keep it.
                        sql.append(" WHERE " + ((String) fk.getFromColumnNames().get(j)).toString() + " IS NOT NULL");
                        hasRows = true;
                    }
                    
                }
                catch (SQLException e)
                {
                    throw new In2testException("DataCleaner.getSQLCompactCircularReferences", "Error executing " + sqlr, e);
                }
                finally
                {
                    Data.closeResultSet(rs);
                }
            }
            
            // An empty referenced table yields no statement for that key.
            if(hasRows)
            {
                sqls.add(sql.toString());
            }
        }
        
        return sqls;
    }
    
    /**
     * generate a set of sql update commands to move all relationships from the circular fks to 
     * the last record added to the related table. 
     * 
     * Does not handle multicolumn pks.
     * 
     * @param circularFKs
     * @return
     */
    @Deprecated
    public List getSQLCompactCircularReferencesOld(List circularFKs)
    {
        List sqls = new ArrayList<String>();
        
        for(int i=0; i<circularFKs.size(); i++)
        {
            SchemaReader.ForeignKey fk = (SchemaReader.ForeignKey) circularFKs.get(i);
            
            if(fk.getFromColumnNames().size()>1)
                throw new In2testException("DataCleaner.getSQLCompactCircularReferences", "unsupported tables with more than 1 key");
            
            StringBuilder sql = new StringBuilder();
            sql.append(" UPDATE " + fk.getFromTableFullName() + " SET ");
            
            boolean hasRows = false;
            
            // only first key
            for(int j=0; j<1; j++)
            {
                String sqlr = "select " + ((String) fk.getToColumnNames().get(j)).toString() + " from " + fk.getToTableFullName()  + " order by " + ((String) fk.getToColumnNames().get(j)).toString() + " DESC";

                ResultSet rs = schema.query(sqlr);

                String keyValue = "";
                try
                {
                    // there should be a 1st (largest key)
                    if(rs.next())
                    {
                        keyValue = rs.getString(((String) fk.getToColumnNames().get(j)).toString());
                        // This form has no WHERE clause, so rows with a NULL reference are also
                        // set to the largest key.
                        sql.append(((String) fk.getFromColumnNames().get(j)).toString() + "=" + Data.sqlString(keyValue));
                        hasRows = true;
                    }
                    
                }
                catch (SQLException e)
                {
                    throw new In2testException("DataCleaner.getSQLCompactCircularReferences", "Error executing " + sqlr, e);
                }
                finally
                {
                    Data.closeResultSet(rs);
                }
            }
            
            if(hasRows)
            {
                sqls.add(sql.toString());
            }
        }
        
        return sqls;
    }
    
    /**
     * Erases Unicode char columns types
     * 
     * If maxSize is equal or less than zero, then the maximum size is not set.
     * If the variable char is larger than maxSize, it is reduced to that size.
     * 
     * @param maxSize
     * @return
     */
    public List<String> getSQLRemoveUnicodeCharTypes(int maxSize)
    {
        
        List<String> sql = new ArrayList();
        sql.add("--cambia tipo de columnas NVARCHAR2, NCHAR");
        List<String> tables = schema.getTableList(true, false);
        String tName, tCol, tType;
        
        for (int i = 0; i < tables.size(); i++)
        {
            tName = tables.get(i);
            
            sql.add("\n--Table: " + tName);
            
            schema.readTable(tName);
            
            for (int j=0; j<schema.getColumnCount(); j++)
            {
                tCol = schema.getColumn(j).getColName();
                tType = schema.getColumn(j).getDataType(); 
                
                // Only the exact type names NVARCHAR2 and NCHAR are converted, so the "(UNKNOWN)"
                // default is never emitted.
                if(!tType.equals("NVARCHAR2") && !tType.equals("NCHAR") )
                    continue;

                int colSize = schema.getColumn(j).getColSize();
                // A maxSize of zero or less leaves the size unchanged. Example: a size of 2000
                // with maxSize 255 gives VARCHAR(255).
                if(maxSize > 0 && colSize>maxSize)
                {
                    colSize = maxSize;
                }
                
                String newType = "(UNKNOWN)";
                if(tType.equals("NVARCHAR2"))
                {
                    newType = "VARCHAR";
                }
                else if(tType.equals("NCHAR"))
                {
                    newType = "CHAR";
                }

                // replace the column with a non unicode one of the same name
                sql.add("ALTER TABLE " + tName + " DROP COLUMN " + tCol + ";");
                sql.add("alter table " + tName + " ADD (" + tCol + " " + newType + "(" + colSize + "));");
            }
        }
        return sql;
    }
    

}
