/*
 * Holds a column name and a check condition text as given to the constructor; only the condition
 * is readable from outside.
 */
package in2test.sql.schema;

public class SQLCheckConstraint
{
    private String column;
    private String constraint;

    public SQLCheckConstraint(String colName, String check)
    {
        this.column=colName;
        this.constraint=check;
    }

    private String getColumn()
    {
        return column;
    }

    public String getConstraint()
    {
        return constraint;
    }
}
