package in2test.sql.query.params;

import in2test.sql.query.io.SQLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter rows of a query: an ordered list of DataParameterSet with a cursor on the
 * current row, whose values replace the parameters of the query when it is run.
 */
public class DataParameters {
  private List<DataParameterSet> rows = new ArrayList<DataParameterSet>();
  private int current = 0;

  /** Tells if there are no parameter rows (or no parameters at all) */
  public static boolean isEmpty(DataParameters params) {
    return params == null || params.size() == 0;
  }

  public void addNewRow(DataParameterSet row) {
    rows.add(row);
  }

  /** Appends the rows of other parameters (used when duplicated queries are merged) */
  public void add(DataParameters params) {
    for (int i = 0; i < params.size(); i++) {
      rows.add(params.get(i));
    }
  }

  /** Copy with its own cursor; rows are never changed, so they are shared */
  public DataParameters cloneParameters() {
    DataParameters params = new DataParameters();
    params.add(this);
    params.current = current;
    return params;
  }

  public void moveFirst() {
    current = 0;
  }

  /** Tells if the cursor is on a row (loop: moveFirst; while hasNext: use the row, moveNext) */
  public boolean hasNext() {
    return current < rows.size();
  }

  public void moveNext() {
    current++;
  }

  public int size() {
    return rows.size();
  }

  public DataParameterSet get(int i) {
    return rows.get(i);
  }

  /** The row under the cursor, or null if the cursor is past the last row */
  public DataParameterSet getCurrentRow() {
    return hasNext() ? rows.get(current) : null;
  }

  /** All rows as SQL, one a line, as the parser reads them before a query */
  public String toSQL() {
    StringBuilder sql = new StringBuilder();
    for (int i = 0; i < rows.size(); i++) {
      sql.append((i == 0 ? "" : "\n") + rows.get(i).toSQL());
    }
    return sql.toString();
  }

  /** Writes the values of the current row in place of the parameters of the sql */
  public String apply(String sql) {
    if (getCurrentRow() == null) {
      return sql;
    }
    return new SQLParser(sql, this).getParsedSQL();
  }
}
