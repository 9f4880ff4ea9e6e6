package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.schema.SQLCollection;
import in2test.sql.schema.SQLSchema;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * Static methods to find the terms that a condition quantifies (compares, tests...).
 */
public class SQLQuantifier {

	/**
	 * Adds to terms the operands of the predicates of a condition (e.g. an ON clause): its text
	 * nodes and the columns marked as SQL86 outer, through logical operators, parentheses, NOT and
	 * expressions, but not inside subqueries, whose columns belong to another scope.
	 * @param onlyColumns true to add only the terms that the schema resolves as columns of tableList
	 */
	public static void getTermsInCondition(XNode cond, SQLSchema schema, SQLCollection tableList, boolean onlyColumns, XNodeList terms) {
		for (XIterator xi = cond.getIterator(); xi.hasNext(); ) {
			XNode xn = xi.getNode();
			SQLKeyword key = SQLKeyword.key(xn);
			if (key.isText() || key.isColumnInSQL86OuterJoin()) {
				if (!onlyColumns || schema.getColumn(xn, tableList, false, false).isColumn())
					terms.add(xn);
			}
			else if (!key.isSubquery() && !key.isAlias())
				getTermsInCondition(xn, schema, tableList, onlyColumns, terms);
		}
	}
}
