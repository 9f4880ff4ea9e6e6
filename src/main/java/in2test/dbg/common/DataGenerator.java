/*
 * Generates test rows for database tables as INSERT statements, and can also execute them. For
 * each row, generateRow reads the table's columns through the schema reader and marks the columns
 * the caller names as literal values or as '@' symbolic keys. It then fills the remaining required
 * columns with deterministic or random values and builds the INSERT. After execution it records
 * the database-assigned primary keys under their symbolic names, so later rows can reference them
 * as foreign keys; a row using a symbolic foreign key must therefore come after the executed row
 * that defined it. A row counter drives the deterministic values, all SQL produced accumulates in
 * a buffer, and updateNullForeignKeys afterwards assigns values to nullable foreign keys of rows
 * already stored.
 */
package in2test.dbg.common;

import in2test.util.Dates;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Rand;
import in2test.util.Str;
import in2test.util.schema.SchemaReader;
import in2test.util.schema.ids.StrQuoted;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class DataGenerator
 *
 * Generate fake data into a specified database.
 */
public class DataGenerator {
    // parameters controlling data generation
    private boolean genNullableNoFK = false;
    /**
     * When true, a column that has a default and is not a foreign key also gets a generated value
     * instead of being left to its default.
     */
    private boolean genDefaultNoFK = false;
    /**
     * Deterministic mode derives values from the column index and the row counter, so repeated
     * runs give the same data; otherwise Rand is used.
     */
    private boolean genDeterministic = true;
    /**
     * Percentage (0 to 100) of random-generated nullable columns that receive NULL; 0 disables
     * NULLs.
     */
    private int genNullProbability = 0;

    /**
     * Only affects rows generated after the call, because each value is chosen while generateRow
     * runs.
     */
    public void setGenerationMode(boolean genNullableNoFK, boolean genDefaultNoFK, boolean genDeterministic, int genNullProbability) {
        this.genNullableNoFK = genNullableNoFK;
        this.genDefaultNoFK = genDefaultNoFK;
        this.genDeterministic = genDeterministic;
        this.genNullProbability = genNullProbability;
    }

    /**
     * Generated column class
     *
     */
    private class GeneratedColumn {
        /**
         * The constants decide both how a value is obtained and whether the column enters the
         * INSERT: GEN_IGNORE and GEN_PK columns are left out.
         */
        public final static int GEN_IGNORE = 0;     // column is ignored
        public final static int SPEC_USER = 1;      // value specified by user
        public final static int GEN_RAND = 2;       // value generated internally as random value
        public final static int GEN_PK = 3;         // value generated internally as primary key
        public final static int SPEC_FK = 4;        // value specified as foreign key from another table (generated before)

        public int genType = GEN_IGNORE;            // one of the above types
        public SchemaReader.Column col = null;
        /**
         * Raw value text from the caller; for '@' columns it is the symbolic name used to build
         * the symbolic-key lookup.
         */
        public String specValue = "";
        /**
         * Text placed verbatim into the VALUES list, so literals must already carry their SQL
         * quoting.
         */
        public String genValue = "";

        public GeneratedColumn(SchemaReader.Column col) {
            this.col = col;
        }

        public String toString() {
            return "Column: " + col.getColName() + " specValue=" + specValue + " genValue=" + genValue + " genType=" + genType;
        }
    }

    private Data db = null;
    private SchemaReader schema = null;

    /**
     * Rebuilt by each generateRow call; the private steps that follow all work on this list for
     * the current row only.
     */
    private List generatedColumns = new ArrayList();    // List < GeneratedColumns > columns generated for one row

    /**
     * Keys are lower-cased, so symbolic names match regardless of case.
     */
    private Map symbolicKeys = new HashMap();           // Key=table.column.value -> generated value

    /**
     * Counts every generated row, executed or not, and shifts the deterministic values so
     * consecutive rows differ.
     */
    private int generatedRowCount = 0;                  // total number of times row was generated successfully
    private StringWriter generatedSql = new StringWriter();         // SQL representation of generated data

    /**
     * Create object for creating test data in the specified database.
     * @param db - the database object
     */
    public DataGenerator(Data db) {
        this.db = db;
        // The schema reader is built over the same connection the rows are inserted into.
        schema = new SchemaReaderJdbcData(db);
    }

    /**
     * Create object for creating test data in the specified database.
     * @param db - the database object
     * @param schema previoulsy created schema
     */
    public DataGenerator(Data db, SchemaReader schema) {
        this.db = db;
        this.schema = schema;
    }


    /**
     * Return symbolic key map
     * @return  Key=table.column.value -> generated value
     */
    public Map getSymbolicKeys() {
        return symbolicKeys;
    }

    /**
     * Linear, case-insensitive search by column name; an unknown name raises In2testException
     * instead of returning null.
     */
    private GeneratedColumn findGeneratedColumn(String name) {
        for (int i = 0; i < generatedColumns.size(); i++) {
            if (((GeneratedColumn)generatedColumns.get(i)).col.getColName().equalsIgnoreCase(name)) {
                return (GeneratedColumn)generatedColumns.get(i);
            }
        }
        throw new In2testException("RowGenerator.findGeneratedColumn", "column " + name + " does not exist");
    }



    public String generateRow(String tabName, String colNamesValues, boolean executeQuery) throws SQLException {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String[] nameValues = StrQuoted.splitQuoted(colNamesValues, '"', '"', ',');
        for (int i = 0; i < nameValues.length; i++) {
            String nameValue = nameValues[i];
            if (nameValue.trim().equals("")) continue;
            int eqPos = nameValue.indexOf('=');
            names.add(nameValue.substring(0, eqPos));
            values.add(nameValue.substring(eqPos + 1, nameValue.length()));
        }
        return generateRow(tabName, Str.listToString(names, ","), Str.listToString(values, ","), executeQuery);
    }



    /**
     * Generate one row.
     * colNames and colValues must contain exactly same number of items (may be "")
     *
     * @param tabName table to generate data
     * @param colNames column names, quoted in '"'
     * @param colValues column values, quoted in '"'
     * @param executeQuery if true, insert generated row and store the keys generated for its symbolic ('@') primary keys
     * @return SQL generated for this row
     */
    public String generateRow(String tabName, String colNames, String colValues, boolean executeQuery) throws SQLException {
        Log.trace("DataGenerator.GeneratedRow: tabName=" + tabName + " colNames=" + colNames + " colValues=" + colValues);
        // Reset first, because findGeneratedColumn and the later steps must see only the columns
        // of this table.
        generatedColumns = new ArrayList();

        // readTable makes this table current in the stateful schema reader; getColumnCount and
        // getColumn below refer to it.
        schema.readTable(tabName);
        for (int i = 0; i < schema.getColumnCount(); i++) {
            generatedColumns.add(new GeneratedColumn(schema.getColumn(i)));
        }

        // The order matters: caller values must be marked before default generation, which fills
        // only columns still at GEN_IGNORE, and the SQL is built only after every value is set.
        generateRowGetGeneratedColumns(colNames, colValues);

        generateRowCreateGeneratedValues();
        String sql = generateRowGetSql(tabName);
        if (executeQuery) {
            db.execute(sql);
        }
        // Incremented after the SQL is built, so the deterministic values of this row used the
        // previous count.
        generatedRowCount++;
        generatedSql.write(sql + "\n");

        // Symbolic primary keys can be read back only after the insert has run; when executeQuery
        // is false, nothing is stored, and later '@' foreign keys will not resolve.
        if (executeQuery) {
            generateRowAddSymbolicKeys(tabName);
        }
        return sql;
    }

    private void generateRowGetGeneratedColumns(String colNames, String colValues) {
        // Names and values are split independently and paired by index, so both lists must have
        // the same number of items.
        String[] colName = StrQuoted.splitQuoted(colNames, '"', '"', ',');
        String[] colValue = StrQuoted.splitQuoted(colValues, '"', '"', ',');
        for (int i = 0; i < colName.length; i++) {
            if (colName[i].trim().equals("")) continue;
            Log.trace("DataGenerator.generateRow: colName=" + colName[i] + " colValue=" + colValue[i]);
            colName[i] = colName[i].trim();
            colValue[i] = colValue[i].trim();

            GeneratedColumn col = findGeneratedColumn(colName[i]);
            Log.trace("DataGenerator.generateRow: found Generated Column(1): " + col.toString());
            col.specValue = colValue[i];
            // A value starting with '@' is a symbolic name: on a key column the database supplies
            // the real key, which is stored under that name; on any other column it is resolved
            // from a key stored earlier. The value must not be empty.
            if (colValue[i].substring(0,1).equals("@")) {
                if (col.col.isKey()) {
                    col.genType = GeneratedColumn.GEN_PK;
                } else {
                    col.genType = GeneratedColumn.SPEC_FK;
                }
            } else {
                col.genType = GeneratedColumn.SPEC_USER;
                col.genValue = colValue[i];
            }
            Log.trace("DataGenerator.generateRow: found Generated Column(2): " + col.toString());
        }
    }

    /**
     * Runs over every column of the table; columns the caller specified keep their values, and
     * only ignored and '@' foreign-key columns are handled here.
     */
    private void generateRowCreateGeneratedValues() {
        for (int i = 0; i < generatedColumns.size(); i++) {
            GeneratedColumn gc = (GeneratedColumn)generatedColumns.get(i);
            if (gc.genType == GeneratedColumn.GEN_IGNORE) {
                // A column is generated when it is NOT NULL without a default, or when the
                // matching option is on for nullable or defaulted columns that are not foreign
                // keys; a generated foreign-key value could break the reference, which the two
                // options avoid.
                if ((gc.col.isNotNull() && gc.col.getDefaultValue().equals(""))   // not null without default - should be generated value
                        || (genNullableNoFK && (!gc.col.isNotNull() && !gc.col.isForeignKey()))  // nullable and NotNullNoFK - create values
                        || (genDefaultNoFK && (!gc.col.getDefaultValue().equals("") && !gc.col.isForeignKey()))) {  // has default and default NoFK - create values
                    // generate new value
                    gc.genType = GeneratedColumn.GEN_RAND;
                    // The column's list index is passed so deterministic values differ between
                    // columns of the same row.
                    gc.genValue = columnGenerate(i, gc.col);
                }
            } else if (gc.genType == GeneratedColumn.SPEC_FK) {
                // generate SPEC_FK value from symbolicKey Map
                String key = getSymbolicName(gc.col.getForeignKey(), gc.specValue);
                Log.write("RowGenerator.GenerateRow: Getting logical value: " + key);
                // The lookup key is the foreign-key reference plus '.' plus the symbolic name,
                // matching the stored form only if the reference reads table.column. With no
                // stored entry, genValue becomes null.
                gc.genValue = (String)symbolicKeys.get(key);
            }
            Log.trace("DataGenerator.generateRow: create Generated Column: " + gc.toString());
        }
    }


    /**
     * Columns enter both lists in schema order with the same separator, so names and values stay
     * aligned; e.g. columns a (user 'x') and b (random 7) give INSERT INTO t (a, b) VALUES ('x',
     * 7).
     */
    private String generateRowGetSql(String tabName) {
        StringBuilder sql1 = new StringBuilder();
        StringBuilder sql2 = new StringBuilder();
        sql1.append("INSERT INTO ").append(tabName).append(" (");
        sql2.append("VALUES (");
        String separator = "";
        for (int i = 0; i < generatedColumns.size(); i++) {
            GeneratedColumn gc = (GeneratedColumn)generatedColumns.get(i);
            if (gc.genType == GeneratedColumn.SPEC_USER || gc.genType == GeneratedColumn.GEN_RAND || gc.genType == GeneratedColumn.SPEC_FK) {
                sql1.append(separator).append(gc.col.getColName());
                sql2.append(separator).append(gc.genValue);
                separator = ", ";
            }
        }
        String sql = sql1.toString() + ") " + sql2.toString() + ")";
        Log.write("RowGenerator.generateRow, SQL: " + sql);
        return sql;
    }

    /**
     * For each '@' primary key, the current highest value of that column is taken as the key just
     * inserted and stored as table.column.name.
     */
    private void generateRowAddSymbolicKeys(String tabName) throws SQLException {
        for (int i = 0; i < generatedColumns.size(); i++) {
            GeneratedColumn gc = (GeneratedColumn)generatedColumns.get(i);
            if (gc.genType == GeneratedColumn.GEN_PK) {
                String genValue = String.valueOf(getLastGeneratedKey(db, tabName, gc.col.getColName()));
                String key = getSymbolicName(tabName, gc.col.getColName(), gc.specValue);
                Log.write("RowGenerator.GenerateRow: Storing logical value: " + key);
                symbolicKeys.put(key, genValue);
            }
        }
    }

    private String getSymbolicName(String tabName, String colName, String colValue) {
        return (tabName + "." + colName + "." + colValue).toLowerCase();
    }

    private String getSymbolicName(String tabColName, String colValue) {
        return (tabColName + "." + colValue).toLowerCase();
    }

    private int getLastGeneratedKey(Data db, String tabName, String colName) throws SQLException {
        // Sorting descending puts the largest key first, and only that first row is read.
        ResultSet rs = db.query("select " + colName + " from " + tabName + " order by " + colName + " desc");
        rs.next();
        int colValue = rs.getInt(colName);
        rs.close();
        return colValue;
    }

    /**
     * Generate column value based on the SchemaReader.
     * If the column has the check_in (int,char) constraint, the value will be picked from the list.
     * @param colId column Id
     * @return generated string
     */
    private String columnGenerate(int colId, SchemaReader.Column col) {
        // NULLs are drawn only for nullable columns; e.g. with genNullProbability 30, draws 0 to
        // 29 return NULL.
        if (!col.isNotNull() && genNullProbability > 0) {
            int n = Rand.getInt(100);
            if (n < genNullProbability) {
                return "NULL";
            }
        }

        // A non-empty check-in constraint takes precedence over the column type, so only listed
        // values are produced.
        if (col.getCheckInConstraint().equals("")) {
            if (col.isCharacterLike()) {
                return generateString(colId, col.getColSize());
            } else if (col.isDateTimeLike()) {
                return generateDateTime(colId);
            } else {
                return generateNumber(colId);
            }
        } else {
            return generateCheckInConstraint(colId, col.getCheckInConstraint());
        }
    }



    private String generateString(int colId, int colSize) {
        if (genDeterministic) {
            // (colId+1) + rowCount*100, e.g. colId 2 in row 5 gives 503; for colSize 2 the last
            // characters '03' are kept.
            String s = String.valueOf(colId+1 + generatedRowCount*100);
            if (s.length() > colSize) {
                // if number is too large, take last letters
                s = s.substring(s.length()-colSize, s.length());
            }
            return "'" + s + "'";
        } else {
            // Random strings are capped at three characters, or the column size if it is smaller.
            return "'" + Rand.getString(colSize>3?3:colSize) + "'";
        }
    }

    private String generateDateTime(int colId) {
        if (genDeterministic) {
            int day = colId + generatedRowCount;             // day starting from 2007-01-01
            // Year advances every 365 days and month every 30, with day of month 1 to 30; e.g. day
            // 400 gives 2008-02-11.
            Dates date = new Dates(2007 + day/365, (day/(30)%12)+1, (day%30)+1);
            // The DBMS type formats the ISO date as a literal in its own SQL dialect.
            return db.getDbmsType().getSqlDatetimeLiteral(date.toISOString(), "");
        } else {
            return db.getDbmsType().getSqlDatetimeLiteral(Rand.getDate(2007, 2009).toISOString(), "");
        }
    }

    private String generateNumber(int colId) {
        if (genDeterministic) {
            return String.valueOf(colId+1 + generatedRowCount*100);
        } else {
            return String.valueOf(Rand.getInt(900) + 100);      // just 3-digit numbers
        }
    }


    private String generateCheckInConstraint(int colId, String checkInConstraint) {
        String c = checkInConstraint.trim();
        // Parentheses are stripped so that "('A','B')" splits into its items on commas outside
        // single quotes.
        c = StrQuoted.trimChar(c, '(');     // remove braces
        c = StrQuoted.trimChar(c, ')');     // remove braces
        String[] allowedValues = StrQuoted.splitQuoted(c, '\'', '\'', ',');
        if (genDeterministic) {
            // Cycles through the allowed values; e.g. 3 values, colId 4, row 7 gives index 11 % 3
            // = 2, the third value.
            return allowedValues[(colId + generatedRowCount)%allowedValues.length];
        } else {
            return allowedValues[Rand.getInt(allowedValues.length)];
        }
    }

    public int getGeneratedRowCount() {
        return generatedRowCount;
    }

    public String getGeneratedSql() {
        return generatedSql.toString();
    }


    /**
     * Fill in values for nullable foreign keys
     */
    public void updateNullForeignKeys(List tableList) {
        // Each nullable foreign-key column of each listed table gets, for each existing row,
        // either NULL or a random existing value of the referenced column.
        for (int i = 0; i < tableList.size(); i++) {
            String tName = (String)tableList.get(i);
            schema.readTable(tName);
            for (int j = 0; j < schema.getColumnCount(); j++) {
                // must be foreign key and nullable
                if (schema.getColumn(j).getForeignKey().equals("")) continue;
                if (schema.getColumn(j).isNotNull()) continue;
                ResultSet rs = null, rss = null, rsd = null;
                try {
                    String colName = schema.getColumn(j).getColName();
                    String fkName = schema.getColumn(j).getForeignKey();
                    String fkTable = schema.getColumn(j).getForeignTable();

                    // get original # rows
                    rs = db.query("select count(*) from " + tName);
                    int numOrigRows = 0;
                    if (rs.next()) {
                        numOrigRows = rs.getInt(1);
                    }
                    rs.close();

                    // get destination key values
                    rsd = db.query("select " + fkName + " from " + fkTable);
                    List destKeys = new ArrayList();
                    while (rsd.next()) {
                        int dest = rsd.getInt(1);
                        destKeys.add(String.valueOf(dest));
                    }
                    rsd.close();
                    int numDestRows = destKeys.size();

                    // Skipped when either table is empty, because there would be no row to update
                    // or no value to choose.
                    if (numOrigRows > 0 && numDestRows > 0) {
                        // read keys from the original table
                        StringBuilder cond = new StringBuilder();
                        // Builds an SQL expression that concatenates with || a WHERE condition
                        // identifying each row by its key columns; e.g. key id gives 'id=' || id
                        // || ' AND ' || ' (1=1) ', producing "id=5 AND  (1=1) ". For character
                        // keys the doubled quote inside the literal emits one quote around the
                        // value.
                        for (int k = 0; k < schema.getColumnCount(); k++) {
                            if (schema.getColumn(k).isKey()) {
                                String quote = schema.getColumn(k).isCharacterLike() ? "''" : "";
                                cond.append("'").append(schema.getColumn(k).getColName()).append("=" + quote + "' || ");
                                cond.append(schema.getColumn(k).getColName());
                                cond.append(" || '" + quote + " AND ' || ");
                            }
                        }
                        // The trailing (1=1) closes the last AND; with no key columns, the
                        // condition matches every row.
                        cond.append("' (1=1) '");

                        rss = db.query("select " + cond.toString() + " from " + tName);
                        while (rss.next()) {
                            String whereCond = rss.getString(1);
                            // either null or a random value from dest table
                            int nullProbability = Rand.getInt(100);
                            String value;
                            if (nullProbability < 10) {     // 10% NULL probability
                                value = "NULL";
                            } else {
                                int randPosition = Rand.getInt(destKeys.size());
                                value = String.valueOf(destKeys.get(randPosition));
                            }
                            String sql = "update " + tName + " SET " + colName + "=" + value;
                            sql = sql + " WHERE " + whereCond;
                            db.execute(sql, false);
                        }
                    }
                } catch (SQLException e) {
                    Log.exceptionAlways("DataGenerator.updateNullForeignKeys", e);
                } finally {
                    // All three result sets are closed here as well, so a query that fails midway
                    // still releases the ones already opened.
                    Data.closeResultSet(rs);
                    Data.closeResultSet(rss);
                    Data.closeResultSet(rsd);
                }
            }
        }
    }
}
