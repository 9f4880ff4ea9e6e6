/*
 * Keeps an ordered list of schema elements without duplicates by equals, plus an optional
 * SQLCollectionIndex in which each added element registers itself. Column lookups use the index
 * when one is present and otherwise scan every table's columns, matching names case-insensitively.
 * Removing any element discards the index for good, so later lookups fall back to the linear scan;
 * clear starts a fresh empty index only while one still exists. Both column lookups cast every
 * item to SQLTable, so they require a collection that holds only tables.
 */
package in2test.sql.schema;

import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Msg;
import in2test.util.schema.SchemaWriter;

import java.util.ArrayList;

public class SQLCollection
{
    private ArrayList<SQLSchemaElement> items = new ArrayList<SQLSchemaElement>();

    /**
     * Null when the collection is built unoptimized or after a remove; each null check below then
     * takes the linear path.
     */
    private SQLCollectionIndex index;

    public SQLCollection()
    {
        this(true);
    }

    public SQLCollection(boolean optimized)
    {
        if (optimized)
        {
            index = new SQLCollectionIndex();
        }
        else
        {
            index = null;
        }
    }

    public final int count()
    {
        return items.size();
    }
    public final SQLSchemaElement getItem(int position)
    {
        return items.get(position);
    }

    public final void add(SQLSchemaElement item)
    {
        // The duplicate test calls equals on every element, so each add is linear in the size; a
        // rejected element is not indexed either.
        boolean existe = false;
        for(int i=0;i<items.size();i++)
        {
            SQLSchemaElement itemLoop = items.get(i);
            if (itemLoop.equals(item))
            {
                existe = true;
            }
        }
        if (!existe)
        {
            items.add(item);
            // index may be null here and is passed on as is.
            item.addToIndex(index);
        }
    }

    public final void add(SQLCollection col)
    {
        for(int i=0; i<col.count();i++)
        {
            add(col.getItem(i));
        }
    }

    public final void remove(SQLSchemaElement item)
    {
        for(int i=0;i<items.size();i++)
        {
            // Matching here is by name rather than by equals as in add, and only the first element
            // with that name is removed.
            if (items.get(i).name().equals(item.name()))
            {
                items.remove(i);
                // se descarta el indice, a partir de aqui las busquedas recorren la lista
                index = null;
                return;
            }
        }
    }

    public static boolean inSQLCollection(SQLSchemaElement item, SQLCollection col)
    {
        for(int i=0;i<col.count();i++)
        {
            SQLSchemaElement itemLoop = col.getItem(i);
            if (item.equals(itemLoop))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean inSQLCollection(SQLCollection item, SQLCollection col)
    {
        // An empty collection counts as not contained, although it would be a subset of any
        // collection.
        if (item.count()==0)
        {
            return false;
        }
        for(int i=0;i<item.count();i++)
        {
            SQLSchemaElement elem = item.getItem(i);
            if (!inSQLCollection(elem,col))
            {
                return false;
            }
        }
        return true;
    }

    public final void remove(SQLCollection col)
    {
        for(int i=0; i<col.count();i++)
        {
            SQLSchemaElement itemLoop = col.getItem(i);
            remove(itemLoop);
        }
    }

    public final void clear()
    {
        for(int i=items.size()-1;i>=0;i--)
        {
            items.remove(i);
        }
        // the index starts empty too, so no removed column is found or counted again
        if (index != null)
        {
            index = new SQLCollectionIndex();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("ToString:");
        for(int i=0;i<items.size();i++)
        {
            SQLSchemaElement itemLoop = items.get(i);
            s.append("\r\n" + itemLoop.toString());
        }
        return s.toString();
    }

    public final String fullNames()
    {
        StringBuilder s = new StringBuilder();
        for(int i=0;i<items.size();i++)
        {
            SQLSchemaElement itemLoop = items.get(i);
            s.append(itemLoop.fullName());
            // The separator goes only between names, so three items give "a, b, c".
            if (i<items.size()-1)
            {
                s.append(", ");
            }
        }
        return s.toString();
    }

    public final void write(SchemaWriter s)
    {
        for(int i=0;i<items.size();i++)
        {
            items.get(i).write(s);
        }
    }

    public final SQLColumn findColumnByName(String colName, boolean throwDuplicated)
    {
        SQLColumn colResuelta = null;
        // si no se tiene indice, lo debo hacer a patita
        if (index == null)
        {
            // Counts matches across all tables. When throwDuplicated is false, the last matching
            // column wins, e.g. id in tables A then B returns B's id.
            int numCoincidencias = 0;
            for(int i=0;i<items.size();i++)
            {
                SQLTable t = (SQLTable)items.get(i);
                for(int j=0;j<t.getColumnCount();j++)
                {
                    SQLColumn c = t.getColumn(j);
                    if (c.name().equalsIgnoreCase(colName))
                    {
                        colResuelta = c;
                        numCoincidencias++;
                    }
                }
            }
            // si la columna aparece en mas de una tabla, tiro una excepcion.
            if (numCoincidencias>1 && throwDuplicated)
            {
                Log.write("Varias tablas declaran la misma columna, excepcion");
                throw new In2testException("SQLSchema.findColumn", Msg.get("Ambiguous column {0}, it is declared in more than one table", "Varias tablas declaran la columna {0} y no se puede determinar a cual pertenece", colName));
            }
        }
        else
        {
            try
            {
                // When throwDuplicated is set, index.get throws for a name used by more than one
                // object; otherwise it returns the last object added under that name.
                colResuelta = (SQLColumn) index.get(colName, throwDuplicated);
            }
            catch (In2testException ex)
            {
                Log.write("Varias tablas declaran la misma columna, excepcion");
                // Rethrown with the same message as the linear path, keeping the index exception
                // as the cause.
                throw new In2testException("SQLSchema.findColumn", Msg.get("Ambiguous column {0}, it is declared in more than one table", "Varias tablas declaran la columna {0} y no se puede determinar a cual pertenece", colName),ex);
            }
        }
        // Null when no table has the column.
        return colResuelta;
    }
    public final SQLColumn findColumnByName(String tabl, String col)
    {
        // sin indice se recorre linealmente la lista de tablas
        tabl = tabl.toLowerCase();
        col = col.toLowerCase();
        if (index == null)
        {
            for(int i=0;i<items.size();i++)
            {
                SQLTable t = (SQLTable)items.get(i);
                // Scanning goes on after a table with the right name but no such column, so a
                // later table with the same name can still match.
                if (t.name().equalsIgnoreCase(tabl))
                {
                    for(int j=0;j<t.getColumnCount();j++)
                    {
                        SQLColumn c = t.getColumn(j);
                        if (c.name().equalsIgnoreCase(col))
                        {
                            return c;
                        }
                    }
                }
            }
            return null;
        }
        else
        {
            // Looks up the key table.column, e.g. Orders and ID give orders.id; the index
            // lowercases again, and no duplicate check is made.
            return (SQLColumn) index.get(tabl + "." + col,false);
        }
    }
}
