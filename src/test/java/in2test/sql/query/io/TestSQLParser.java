/*
 * Checks that SQLParser turns SQL text into an XML tree which SQLWriter writes back with its own
 * spacing and keyword case. Each test builds a parser from text, sometimes with DataParameters, an
 * inference flag or a parameter style, and reads the result through getXML, getParsedSQL, getCount
 * or getDataParameters. One test runs parsed queries on an in-memory H2 database to show that
 * parsing keeps the rows a query returns. Other tests cover syntax errors, duplicate removal,
 * alias placement and the params comment.
 */
package in2test.sql.query.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.sql.query.params.DataParameters;
import in2test.util.In2testException;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class TestSQLParser {

	/** Parses and writes back: same statement, with the spacing and case of SQLWriter */
	private static void assertRoundTrip(String expected, String sql) {
		SQLParser parser = new SQLParser(sql);
		// The text must give exactly one query, so the check fails before the text comparison if
		// the parser splits the text in two.
		assertEquals(1, parser.getCount());
		assertEquals(expected, SQLWriter.getSQL(parser.getXML()));
	}

	@Test
	public void testRoundTripOfQueryStructures() {
		// The writer puts a space before each comma, so "a.x, b.y" comes back as "a.x , b.y".
		assertRoundTrip("SELECT a.x , b.y AS yy FROM a INNER JOIN b ON a.id = b.id WHERE a.x = 1 AND b.y > 2",
				"SELECT a.x, b.y AS yy FROM a INNER JOIN b ON a.id = b.id WHERE a.x = 1 AND b.y > 2");
		// Lower-case keywords are upper-cased, and operators and commas get spaces: "u.id=t.id"
		// becomes "u.id = t.id" and "(1,2,3)" becomes "(1 , 2 , 3)".
		assertRoundTrip("SELECT * FROM t WHERE NOT EXISTS (SELECT 1 FROM u WHERE u.id = t.id) OR t.c IN (1 , 2 , 3)",
				"select * from t where not exists (select 1 from u where u.id=t.id) or t.c in (1,2,3)");
		assertRoundTrip("SELECT d , COUNT(*) FROM e GROUP BY d HAVING SUM(s) > 100 ORDER BY d DESC",
				"SELECT d, COUNT(*) FROM e GROUP BY d HAVING SUM(s) > 100 ORDER BY d DESC");
		assertRoundTrip("CREATE VIEW v AS SELECT a FROM t WHERE b BETWEEN 1 AND 5",
				"CREATE VIEW v AS SELECT a FROM t WHERE b BETWEEN 1 AND 5");
		assertRoundTrip("SELECT CASE WHEN x IS NULL THEN 'none' ELSE x END FROM t LEFT OUTER JOIN u ON t.k = u.k",
				"SELECT CASE WHEN x IS NULL THEN 'none' ELSE x END FROM t LEFT OUTER JOIN u ON t.k = u.k");
		assertRoundTrip("SELECT a FROM t UNION SELECT a FROM u", "SELECT a FROM t UNION SELECT a FROM u");
		assertRoundTrip("SELECT x FROM (SELECT x FROM t) dt WHERE x > 0 AND name LIKE 'A%'",
				"SELECT x FROM (SELECT x FROM t) dt WHERE x > 0 AND name LIKE 'A%'");
		// a derived column list becomes the aliases of the derived table's select
		assertRoundTrip("SELECT c FROM (SELECT x AS c FROM t) AS dt", "SELECT c FROM (SELECT x FROM t) AS dt (c)");
	}

	@Test
	public void testSeveralQueriesInOneText() {
		// A semicolon or a line break alone ends a query, giving 3 queries, and getParsedSQL joins
		// them with "\n" and drops the semicolons.
		SQLParser parser = new SQLParser("SELECT a FROM t; SELECT b FROM u\nSELECT c FROM v;");
		assertEquals(3, parser.getCount());
		assertEquals("SELECT a FROM t\nSELECT b FROM u\nSELECT c FROM v", parser.getParsedSQL());
	}

	/** The runner parses and writes back every rule before running it: same rows on the database */
	@Test
	public void testRuleQueriesRunAfterParsing() throws Exception {
		// A named in-memory database with DB_CLOSE_DELAY=-1 stays alive while the JVM runs, even
		// after its last connection closes.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:TestSQLParser;DB_CLOSE_DELAY=-1");
				Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE emp (id INT, name VARCHAR(10), salary INT, dept VARCHAR(1))");
			// Trace: rule 1 keeps id 1 (500 in A). Row 3 has a NULL salary, so NOT (salary > 1000)
			// is unknown and the row is left out. Rule 2 keeps only id 3.
			st.execute("INSERT INTO emp VALUES (1,'a',500,'A'), (2,'b',2000,'A'), (3,'c',NULL,'A'), (4,'d',NULL,'B')");
			String[] rules = { "SELECT id, name FROM emp WHERE (NOT (salary > 1000)) AND (dept = 'A')",
					"SELECT id, name FROM emp WHERE (salary IS NULL) AND (dept = 'A')" };
			String[] ids = { "1", "3" };
			for (int i = 0; i < rules.length; i++) {
				String parsed = new SQLParser(rules[i], new DataParameters()).getParsedSQL();
				// The writer only changes ", " to " , ", so the parentheses of the rule come back
				// unchanged.
				assertEquals(rules[i].replace(", ", " , "), parsed);
				try (ResultSet rs = st.executeQuery(parsed)) {
					StringBuilder rows = new StringBuilder();
					// Ids are joined with no separator, so two rows would show as "13" and fail
					// the check.
					while (rs.next())
						rows.append(rs.getString(1));
					assertEquals(ids[i], rows.toString());
				}
			}
		}
	}

	@Test
	public void testErrors() {
		try {
			new SQLParser("SELECT a FROM t\n WHERE a = 1 ORDER");
			fail("A syntax error must throw");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Encountered \"<EOF>\" at line 2, column 18\nWas expecting: \"BY\""));
		}
		try {
			// Text made only of whitespace counts as empty.
			new SQLParser(" \n ");
			fail("Empty SQL must throw");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SQL query is empty"));
		}
	}

	@Test
	public void testParametersAreReadWrittenAndReplaced() {
		String sql = "SELECT a FROM t WHERE a = :p1 AND b = :p2";
		SQLParser parser = new SQLParser("SET :p1 = 5, :p2 = 'x';\n" + sql);
		DataParameters params = parser.getDataParameters(0);
		assertEquals(1, params.size());
		// With these flags the SET line is written back before the query, giving the input text,
		// and no value was replaced, so hasModifiedSql is false.
		assertEquals("SET :p1 = 5, :p2 = 'x';\n" + sql, parser.getParsedSQL(false, true));
		assertFalse(parser.hasModifiedSql());

		// Given the parameters, the parser puts the values in place of the names (:p1 becomes 5,
		// :p2 becomes 'x') and reports the text as modified.
		SQLParser replaced = new SQLParser(sql, params);
		assertEquals("SELECT a FROM t WHERE a = 5 AND b = 'x'", replaced.getParsedSQL());
		assertTrue(replaced.hasModifiedSql());
	}

	/** Without a parameter style, inference takes the default ':' */
	@Test
	public void testInferParametersWithDefaultStyle() {
		for (String style : new String[] { null, " " }) {
			// The true flag asks for inference, so a parameter with no SET gets a written SET line
			// with the value NULL.
			SQLParser parser = new SQLParser("SELECT a FROM t WHERE a = :p1", true, style);
			assertEquals("SET :p1 = NULL;\nSELECT a FROM t WHERE a = :p1", parser.getParsedSQL(false, true));
		}
	}

	@Test
	public void testRemoveDuplicatesMergesParameters() {
		// The second query is the first in lower case with another SET value, so removeDuplicates
		// leaves 2 queries.
		SQLParser parser = new SQLParser("SET :p = 1;\nSELECT a FROM t WHERE a = :p\nSELECT b FROM u\n"
				+ "SET :p = 2;\nselect a from t where a = :p");
		parser.removeDuplicates();
		assertEquals(2, parser.getCount());
		// The SET lines of both copies are kept, in their input order, ahead of all the queries.
		assertEquals("SET :p = 1;\nSET :p = 2;\nSELECT a FROM t WHERE a = :p\nSELECT b FROM u",
				parser.getParsedSQL(false, true));
	}

	/** The alias of an expression with a window clause goes after the OVER, by both alias helpers */
	@Test
	public void testSetAliasAfterOver() {
		// i = 0 and 1 start with an alias r that must be replaced, and i = 2 and 3 start with
		// none. Even i uses SQLAlias and odd i uses SQLReparser, which covers all four cases.
		for (int i = 0; i < 4; i++) {
			SQLParser parser = new SQLParser("SELECT ROW_NUMBER() OVER (ORDER BY a)" + (i < 2 ? " AS r" : "") + " FROM t");
			XNode over = null;
			// The alias goes on the node just before the over element, which is the function call.
			for (XHIterator xi = parser.getXML().getHIterator(); xi.hasNext();)
				if (xi.getNode().isElement() && xi.getNode().name().equals("over"))
					over = xi.getNode();
			if (i % 2 == 0)
				SQLAlias.setAlias(over.previousSibling(), true, "q");
			else
				SQLReparser.setAlias(over.previousSibling(), true, "q");
			assertEquals("SELECT ROW_NUMBER () OVER (ORDER BY a) AS q FROM t", SQLWriter.getSQL(parser.getXML()));
		}
	}

	/** The params comment before a query is encoded in HTML output, and no params text closes it */
	@Test
	public void testParamsCommentIsWrittenSafely() {
		XNode xml = new SQLParser("/*params=<b>x*/ SELECT a FROM t").getXML();
		// The fourth flag selects HTML output, which encodes < and > inside the comment and writes
		// two spaces before SELECT.
		SQLWriter html = new SQLWriter(false, false, false, true);
		html.write(xml);
		assertEquals("/*params=&lt;b&gt;x*/  SELECT a FROM t", html.toString());
		xml.setAttribute("params", "x*/ DROP TABLE t --");
		assertEquals("/*params=x* / DROP TABLE t --*/ SELECT a FROM t", SQLWriter.getSQL(xml));
	}
}
