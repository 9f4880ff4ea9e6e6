/*
 * Tests the query layer on an H2 in-memory database: schema XML for the tables a query uses,
 * column lookup in SQLCollection after clear, turning a CREATE VIEW into its SELECT, and the truth
 * table of the conditions of a query. The tables and rows are created once in setUp, and the keep
 * connection holds the database until tearDown.
 */
package in2test.sql.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import in2test.sql.query.io.SQLParser;
import in2test.sql.query.io.SQLWriter;
import in2test.sql.schema.SQLCollection;
import in2test.sql.schema.SQLColumn;
import in2test.sql.schema.SQLTable;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestSQLQuery {
	private static final String DRIVER = "org.h2.Driver";
	private static final String URL = "jdbc:h2:mem:testsqlquery;DB_CLOSE_DELAY=-1";
	// keeps the in-memory database while the tests run
	private static Connection keep;

	@BeforeClass
	public static void setUp() throws SQLException {
		keep = DriverManager.getConnection(URL, "sa", "");
		Statement stmt = keep.createStatement();
		// DECIMAL(10,2) checks that precision and scale are written as size "10,2".
		stmt.execute("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, budget DECIMAL(10,2))");
		// The named foreign key is what produces fk and fkname on DEPT_ID in the schema XML.
		stmt.execute("CREATE TABLE emp (id INT PRIMARY KEY, dept_id INT, "
				+ "CONSTRAINT fk_emp_dept FOREIGN KEY (dept_id) REFERENCES dept (id))");
		stmt.execute("CREATE TABLE other (x INT)");
		stmt.execute("CREATE TABLE t (id INT PRIMARY KEY, a INT, b INT, c INT)");
		// NULLs in b and c make the conditions on them unknown for some rows, not only true or
		// false.
		stmt.execute("INSERT INTO t VALUES (1, 1, 3, NULL), (2, 1, NULL, 5), (3, 2, 1, 4)");
		stmt.execute("INSERT INTO other VALUES (1), (2), (3)");
	}

	@AfterClass
	public static void tearDown() throws SQLException {
		keep.close();
	}

	@Test
	public void testSchemaOfTheTablesOfAJoin() {
		SQLQueryFacade facade = new SQLQueryFacade(DRIVER, URL, "sa", "");
		// "Dept" in mixed case must still find DEPT; the tables come in FROM order and only those
		// the query uses, so OTHER and T are absent.
		String xml = facade.getSchemaXml("", "", "SELECT e.id, d.name FROM emp e INNER JOIN Dept d ON e.dept_id = d.id");
		assertEquals("<schema dbms=\"H2\" catalog=\"TESTSQLQUERY\" schema=\"PUBLIC\">\n"
				+ "<table name=\"EMP\">\n"
				+ "<column name=\"ID\" type=\"INTEGER\" key=\"true\" notnull=\"true\" />\n"
				+ "<column name=\"DEPT_ID\" type=\"INTEGER\" fk=\"DEPT.ID\" fkname=\"FK_EMP_DEPT\" />\n"
				+ "</table>\n"
				+ "<table name=\"DEPT\">\n"
				+ "<column name=\"ID\" type=\"INTEGER\" key=\"true\" notnull=\"true\" />\n"
				+ "<column name=\"NAME\" type=\"VARCHAR\" size=\"40\" notnull=\"true\" />\n"
				+ "<column name=\"BUDGET\" type=\"DECIMAL\" size=\"10,2\" />\n"
				+ "</table>\n"
				+ "</schema>", xml);
	}

	/** After clear, the columns of the removed tables are not found, and adding a table again is no ambiguity */
	@Test
	public void testColumnLookupAfterClear() {
		SQLTable t = new SQLTable("t", null);
		SQLColumn id = new SQLColumn("id", 1, "INT", true, true, "", "");
		t.getColumns().add(id);
		SQLCollection tables = new SQLCollection();
		tables.add(t);
		tables.clear();
		// clear must also forget the columns of the removed tables.
		assertNull(tables.findColumnByName("id", true));
		tables.add(t);
		// The column found is the very object added, not a copy.
		assertSame(id, tables.findColumnByName("id", true));
	}

	@Test
	public void testViewTransformedToItsSelect() {
		SQLParser parser = new SQLParser("CREATE VIEW v1 AS SELECT a FROM t WHERE b > 2");
		SQLQuery query = new SQLQuery(parser.getXML());
		// After the transformation the view name is kept under getView while the query XML holds
		// only the SELECT.
		query.transformToEquivalentSelect();
		assertEquals("v1", query.getView().firstChild().innerText());
		assertEquals("SELECT a FROM t WHERE b > 2", SQLWriter.getSQL(query.getXML()));
		// the schema of the view's select has the table of its subquery too
		String xml = new SQLQueryFacade(DRIVER, URL, "sa", "").getSchemaXml("", "",
				"--v1\n" + "SELECT a FROM t WHERE EXISTS (SELECT x FROM other)");
		// Splitting on "<table " gives one piece more than there are tables, so 2 tables: T and
		// the OTHER of the subquery.
		assertEquals(2, xml.split("<table ").length - 1);
		assertEquals(true, xml.contains("<table name=\"OTHER\">"));
	}

	@Test
	public void testConditionTruthTable() {
		// A separate connection to the same database, closed once the truth table has been built.
		Data db = new Data("truthtable", new DataConnection(DRIVER, URL, "sa", ""));
		XNode table = new SQLConditionsHierarchy(
				"SELECT * FROM t INNER JOIN other o ON t.id = o.x AND o.x > 0 WHERE a = 1 AND (b > 2 OR c IS NULL)", db)
				.getConditionTruthTable();
		db.close();
		StringBuilder rows = new StringBuilder();
		// Each row holds the condition id, then its text, then one value per row of t.
		for (XIterator xi = table.getIterator("row", "", ""); xi.hasNext();) {
			XIterator xc = xi.getNode().getIterator();
			// The first hasNext moves to the first child, the condition id.
			xc.hasNext();
			rows.append(xc.getNode().innerText());
			xc.hasNext();
			rows.append("|" + xc.getNode().innerText().trim() + "|");
			while (xc.hasNext())
				rows.append(xc.getNode().innerText());
			rows.append("\n");
		}
		// For rows of t with a = 1, 1, 2 the value of a = 1 is TTF; b > 2 with b = 3, NULL, 1
		// gives T, a space for unknown and F; c IS NULL with c = NULL, 5, 4 gives TFF.
		assertEquals("F.1|t.id = o.x AND o.x > 0|TTT\n"
				+ "F.1.1|t.id = o.x|TTT\n"
				+ "F.1.2|o.x > 0|TTT\n"
				+ "W.1|a = 1 AND (b > 2 OR c IS NULL)|T F\n"
				+ "W.1.1|a = 1|TTF\n"
				+ "W.1.2|b > 2 OR c IS NULL|T F\n"
				+ "W.1.2.1|b > 2|T F\n"
				+ "W.1.2.2|c IS NULL|TFF\n", rows.toString());
	}
}
