/*
 * Models a table, view, virtual, derived or pseudo table: its ordered columns, check constraints,
 * owning schema and optional alias. For an alias, name() holds the alias and aliasOf holds the
 * underlying table. CREATE and DROP statements are generated from the columns unless a stored
 * string overrides them. equals compares name and alias, is compares underlying tables, and isIn
 * compares full names.
 */
package in2test.sql.schema;

import in2test.util.In2testException;
import in2test.util.schema.SchemaWriter;
import in2test.util.xml.XEncoding;

import java.util.ArrayList;
import java.util.List;

public class SQLTable extends SQLSchemaElement
{

    public static enum SQLTableType { T_TABLE, T_VIEW, T_VIRTUAL, T_DERIVED, T_PSEUDO };


    /**
     * Empty when this is not an alias; otherwise it holds the underlying table's name, as
     * equals(String, String) expects.
     */
    private String aliasOf="";

    private SQLCollection columnList;

    private List<SQLCheckConstraint> checkConstraints;

    private SQLSchema schema;

    private String strDDLDrop = "";
    /**
     * An empty string means the DDL is generated instead of stored.
     */
    private String strDDLCreate = "";

    private String identityColumn = "";

    private SQLTableType tableType = SQLTableType.T_TABLE;

    public SQLTable(String tabName, SQLSchema schema)
    {
        columnList = new SQLCollection();
        checkConstraints = new ArrayList<SQLCheckConstraint>();
        setName(tabName);
        this.schema = schema;
    }
    
    public void setIdentityColumn (String name)
    {
        identityColumn = name;
    }

    public String getAliasOf ()
    {
        return aliasOf;
    }

    public void setAliasOf (String aliasDe)
    {
        aliasOf = aliasDe;
    }

    public SQLTableType getTableType()
    {
       return tableType;
    }

    public void setTableType (SQLTableType tableType)
    {
       this.tableType = tableType;
    }

    public boolean isTableTypeTable()
    {
       return tableType == SQLTableType.T_TABLE;
    }

    public boolean isTableTypeVirtual()
    {
       return tableType == SQLTableType.T_VIRTUAL;
    }

    @Override
    public boolean isSQLTable()
    {
        return true;
    }

    @Override
    public boolean isSQLColumn()
    {
        return false;
    }
    public final SQLCollection getColumnList ()
    {
            return columnList;
    }

    public final SQLCollection getColumns()
    {
            return columnList;
    }

    public final int getColumnCount()
    {
        return columnList.count();
    }

    public final SQLColumn getColumn (int i)
    {
        return (SQLColumn)columnList.getItem(i);
    }

    public final String getDDLCreate()
    {
       return getDDLCreate(false);
    }

    /**
     * Stored DDL wins whenever it is set. Kinds other than T_TABLE return the stored string unless
     * allKinds is true, and then get only the column list without the CREATE TABLE wrapper.
     * Example: table T with key column id and column n gives "CREATE TABLE T( id type null, n type
     * null, UNIQUE (id))", where type and null come from each column.
     */
    public final String getDDLCreate(boolean allKinds)
    {
       if ((tableType != SQLTableType.T_TABLE && !allKinds) ||
            strDDLCreate!=null && strDDLCreate.length()!=0)
          return strDDLCreate;

       StringBuilder ddl = new StringBuilder();

       if (getTableType()==SQLTableType.T_TABLE)
          ddl.append("CREATE TABLE " + name() + "(");

       // The identity column is emitted ahead of the listed columns, followed by its own
       // separator.
       if (!identityColumn.equals(""))
           ddl.append(" " + identityColumn + " int IDENTITY, ");

       for (int i = 0; i < columnList.count(); i++)
       {
          SQLColumn item = getColumn(i);
          if (i != 0)
              ddl.append(",");
          ddl.append(" " + item.name() + " " + item.getDDLType());
          if (!item.getDDLSize().equals(""))
              ddl.append("(" + item.getDDLSize() + ")");
          ddl.append(" " + item.getDDLNull());
       }

        // Key columns become a UNIQUE constraint
        StringBuilder unique = new StringBuilder();
        for (int i = 0; i < columnList.count(); i++)
        {
            SQLColumn item = getColumn(i);
            if (item.isKey())
            {
                if (unique.length() == 0)
                    unique.append(", UNIQUE (");
                else
                    unique.append(",");
                    
                unique.append(item.name());
            }
        }
        if (unique.length() > 0)
            unique.append(")");

        ddl.append(unique.toString());

        if (getTableType()==SQLTableType.T_TABLE)
           ddl.append(")");

        return ddl.toString();
    }

    public final void setDDLCreate(String value)
    {
    	strDDLCreate = value;
    }

    public final String getDDLDrop()
    {
       // Tables fall back to a generated DROP TABLE; other kinds return only the stored string,
       // which may be empty.
       if (getTableType()==SQLTableType.T_TABLE && strDDLDrop.equals(""))
          return "DROP TABLE " + name();

       return strDDLDrop;
    }

    public final void setDDLDrop(String value)
    {
        strDDLDrop = value;
    }

    public final void addCheckConstraint(String colName, String check)
    {
        checkConstraints.add(new SQLCheckConstraint(colName, check));
    }

    public final List<SQLCheckConstraint> getCheckConstraints()
    {
        return checkConstraints;
    }
    
    /**
     * Compares both name and alias ignoring case, so an alias and its underlying table are not
     * equal; a null argument throws.
     */
    public final boolean equals (SQLTable other)
    {
    	if (other==null)
            throw new In2testException("SQLTable.equals", "Table to compare can't be null");

    	return (name().equalsIgnoreCase(other.name()) && aliasOf.equalsIgnoreCase(other.aliasOf));
    }
    
    /**
     * Compares underlying tables, so alias "e" of EMP and the table EMP itself match.
     */
    public final boolean is (SQLTable to)
    {
    	String thisTable = aliasOf.equals("") ? this.name() : aliasOf;
    	String toTable = to.aliasOf.equals("") ? to.name() : to.aliasOf;
    	
    	return thisTable.equalsIgnoreCase(toTable);
    }

    @Override
    public boolean equals (SQLSchemaElement other)
    {
	// Casts the argument to a table, so passing a column throws ClassCastException.
	return equals((SQLTable)other);
    }

    /**
     * With no alias given, matches only a non-aliased table by name; otherwise the alias must
     * equal name() and tabName must equal aliasOf.
     */
    public final boolean equals(String tabName, String tabAlias)
    {
    	if (tabAlias==null || tabAlias.length()==0)
    	{
            return tabName.equalsIgnoreCase(name()) && aliasOf.equals("");
    	}
    	else
            return tabAlias.equalsIgnoreCase(name()) && tabName.equalsIgnoreCase(aliasOf);
    }

    @Override
    public void addToIndex(SQLCollectionIndex index)
    {
    	// Each column is indexed twice, by its bare name and by "table.column" using this table's
    	// name, which is the alias for an aliased table.
    	for (int i=0; i<getColumns().count(); i++)
    	{
            SQLColumn itemCol = getColumn(i);

            index.add(itemCol.name(), itemCol);
    		
            index.add(this.name() + "." + itemCol.name(), itemCol);
    	}
    }

    /**
     * Membership goes by full name ignoring case, so an alias matches only the same alias of the
     * same table; a null collection gives false and any non-table item throws.
     */
    public final boolean isIn(SQLCollection coll)
    {
    	if (coll == null)
            return false;

    	for (int i=0; i<coll.count(); i++)
    	{
            SQLSchemaElement item = coll.getItem(i);
            if (!item.isSQLTable())
               throw new In2testException("SQLSchema.isIn", "Collection item is not SQLTable");

    	    if (fullName().equalsIgnoreCase(((SQLTable)item).fullName()))
                return true;
    	}
		
    	return false;
    }

    /**
     * Sets the column's back-reference to this table before adding it.
     */
    public final void add(SQLColumn col)
    {
        col.setTable(this);
        columnList.add(col);
    }

    /**
     * Prefixes the underlying table for aliases, e.g. "EMP e".
     */
    public String fullName ()
    {
    	String txt = name();
    	
    	if (!aliasOf.equals(""))
            txt = aliasOf + " " + txt;

    	return txt;
    }

    public String toString()
    {
    	StringBuilder s = new StringBuilder();
    	
    	s.append(name() + (aliasOf.equals("")? "" : ", alias de " + aliasOf) + " ( ");
    	for (int i=0; i<columnList.count(); i++)
    	{
            SQLColumn item = (SQLColumn)columnList.getItem(i);
            s.append(item.toString() + " ");
    	}
    	s.append(")");
		
    	return s.toString();
    }

    public final SQLSchema getSchema()
    {
        return schema;
    }

    public void write(SchemaWriter s)
    {
    	s.beginWriteTable(("".equals(aliasOf)?"":XEncoding.encodeHtmlAttribute(aliasOf)+" ")+name());
        columnList.write(s);
        s.endWriteTable();
    }

    /**
     * Returns the key columns in column order in a new collection; getKeys gives the same result.
     */
    public final SQLCollection allIndex()
    {
        SQLCollection c = new SQLCollection();
        for(int i = 0; i < columnList.count(); i++)
        {
            SQLColumn item = (SQLColumn)columnList.getItem(i);
            if (item.isKey())
               c.add(item);
        }
        return c;
    }

    public final SQLCollection getKeys()
    {
        return allIndex();
    }
}
