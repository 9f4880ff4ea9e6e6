package in2test.sql.runner;

import in2test.util.StrCI;
import in2test.util.dbms.DbmsType;
import in2test.util.schema.ids.StrQuoted;

public class SQLRunnerOptimizer
{
    // Sencilla optimizacion, si existe alguna clausula para limitar filas, se inserta en el query
    // de esta forma el motor de BD/ no tiene que enviar todos los datos al runner.
    // Algunas herramientas para limitar filas se deben incluir en el where
    // Y otras en el select
    // Si no hay forma de limitar filas, entonces no se hace nada.
    public String getSqlWithMaxRows(DbmsType dbms, String sqlInput, long maxRows)
    {
        // Only the first approach the DBMS offers is tried, in the order select clause, row
        // condition, limit clause. If that approach cannot be applied, the SQL comes back trimmed
        // but otherwise unchanged.
        String sql = sqlInput.trim();
        if (!dbms.getMaxRowSelectClause(maxRows).equals(""))
        {
            // DISTINCT is checked first so the clause lands after it: with clause C, "SELECT
            // DISTINCT a FROM t" becomes "SELECT DISTINCT C a FROM t".
            if (sql.length() >= 15 && sql.substring(0,15).equalsIgnoreCase("SELECT DISTINCT"))
            {
                sql = "SELECT DISTINCT " + dbms.getMaxRowSelectClause(maxRows) + sql.substring(15, sql.length());
            }
            else if (sql.length() >= 6 && sql.substring(0,6).equalsIgnoreCase("SELECT"))
            {
                sql = "SELECT " + dbms.getMaxRowSelectClause(maxRows) + sql.substring(6, sql.length());
            }
        }
        else if (!dbms.getMaxRowCondition(maxRows).equals(""))
        {
            // The outer SELECT * would see two columns with the same name, so repeated aliases
            // block the wrapping.
            if (!hasDuplicatesInSelectList(sql))
            {
                sql = "SELECT * FROM (" + sql + ") WHERE " + dbms.getMaxRowCondition(maxRows);
            }
        }
        else if (!dbms.getMaxRowsLimitClause(maxRows).equals(""))
        {
            sql = sql + " " + dbms.getMaxRowsLimitClause(maxRows);
        }
        return sql;
    }

    // Funcion auxiliar para el optimizador
    // se usa para determinar cuando no se debe usar el sql optimizado
    // se determina que hay duplicados cuando hay ungn mismo alias usado mas de 1 vez.
    private boolean hasDuplicatesInSelectList(String sql)
    {
        // Each item is cut to the text after its last space or dot, so "SELECT t.id" and "x AS id"
        // both yield "id". With no FROM this returns true, so the query is left alone.
        int posFrom = StrCI.indexOf(sql, "FROM");
        if (posFrom < 0)
        {
            // si recibo algun query mal formado no quiero optimizarlo
            return true;
        }
        String[] selectList = StrQuoted.splitQuoted(sql.substring(0,posFrom), '"','"',',');
        // recorto los nombres dejando solo los aliases que son el final de la linea
        for (int i=0; i<selectList.length; i++)
        {
            String item = selectList[i].trim();
            int posBlank = -1;
            for (int j=item.length()-1;j>=0; j--)
            {
                if (posBlank == -1 && (item.charAt(j) == ' ' || item.charAt(j) == '.'))
                {
                    posBlank = j;
                }
            }
            selectList[i] = item.substring(posBlank+1,item.length());
        }

        for (int i=0; i<selectList.length; i++)
        {
            for (int j=i+1; j<selectList.length; j++)
            {
                if (selectList[i].equalsIgnoreCase(selectList[j]))
                {
                    // se encontro un duplicado
                    return true;
                }
            }
        }
        return false;
    }

    //  Si el query tiene group by y no tiene having, order by ni union,
    //  se quita el group by y el select list se reemplaza por *
    public String removeGroupByIfNoHaving (String sql)
    {
        // Example: "SELECT a, COUNT(*) FROM t GROUP BY a" becomes "SELECT * FROM t".
        if (StrCI.indexOf(sql, "HAVING") < 0 &&
        		StrCI.indexOf(sql, "ORDER BY") < 0 &&
        		StrCI.indexOf(sql, "UNION") < 0 &&
        		StrCI.indexOf(sql, "SELECT") >=0 &&
                StrCI.indexOf(sql, "FROM") >=0 &&
                StrCI.indexOf(sql, "GROUP BY")>=0)
        {
            // quitemos el group by
            int posGroup = StrCI.indexOf(sql, "GROUP BY");
            int level = 0;
            int quoteCount = 0;
            // Unbalanced parentheses or single quotes after GROUP BY mean it sits inside a
            // subquery or a literal, where cutting would break the SQL.
            for (int i=posGroup; i<sql.length(); i++)
            {
                if (sql.charAt(i) == '(')
                {
                    level++;
                }
                else if (sql.charAt(i) == ')')
                {
                    level--;
                }
                if (sql.charAt(i) == "'".charAt(0))
                {
                    quoteCount++;
                }
            }
            if (level == 0 && (quoteCount % 2) == 0)
            {
                // parece que no tiene parentezis que desbalaceen y comillas mal hechas
                sql = sql.substring(0, posGroup);
                int posFrom = StrCI.indexOf(sql, "FROM");
                sql = "SELECT * " + sql.substring(posFrom, sql.length());
                return sql.trim();
            }
        }
        return sql;
    }
}
