package in2test.sql.query.params;

import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of parameter values: the names of the parameters (e.g. :p1, ?) and their values as SQL
 * literals (10, 'x', NULL), read from a parameters element:
 * <code>&lt;parameters&gt;&lt;param name=":p1"&gt;10&lt;/param&gt;...&lt;/parameters&gt;</code>
 */
public class DataParameterSet {
  private List<String> names = new ArrayList<String>();
  private List<String> values = new ArrayList<String>();

  public DataParameterSet(XNode xParameters) {
    for (XIterator xi = xParameters.getIterator("param", "", ""); xi.hasNext();) {
      names.add(xi.getNode().getAttribute("name"));
      values.add(xi.getNode().innerText());
    }
  }

  /** Value of the parameter with this name (letter case ignored), null if there is none */
  public String getValue(String name) {
    for (int i = 0; i < names.size(); i++) {
      if (names.get(i).equalsIgnoreCase(name)) {
        return values.get(i);
      }
    }
    return null;
  }

  /** Value of the parameter at this position (for JDBC parameters ?), null if there is none */
  public String getValue(int position) {
    return position < values.size() ? values.get(position) : null;
  }

  /** The row as the parser reads it back: SET :p1 = 10, :p2 = 'x'; */
  public String toSQL() {
    if (names.isEmpty()) {
      return "";
    }
    StringBuilder sql = new StringBuilder("SET ");
    for (int i = 0; i < names.size(); i++) {
      sql.append((i == 0 ? "" : ", ") + names.get(i) + " = " + values.get(i));
    }
    return sql.append(";").toString();
  }
}
