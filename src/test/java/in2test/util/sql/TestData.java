/*
 * Checks that the query helpers of Data close every statement they create and that Data gives no
 * metadata after it closes. A dynamic proxy wraps a real H2 connection, passes every call through
 * to it and records each Statement returned, so the test can inspect those statements after the
 * queries.
 */
package in2test.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestData {
	/**
	 * There is no DB_CLOSE_DELAY, so this in-memory database lasts only while one of its
	 * connections is open.
	 */
	private static final String URL = "jdbc:h2:mem:testdata";

	@Test
	public void testQueriesCloseTheirStatements() throws SQLException {
		Connection jdbc = DriverManager.getConnection(URL, "sa", "");
		// records each statement the connection creates
		List<Statement> stmts = new ArrayList<Statement>();
		Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(jdbc, args);
					if (result instanceof Statement)
						stmts.add((Statement) result);
					return result;
				});
		Data db = new Data("testdata", new DataConnection(conn));
		// A SQL NULL is written as the text NULL, both in HTML and in CSV.
		assertEquals("<table><tr><td>1</td><td>NULL</td></tr></table>", db.queryHtml("SELECT 1, NULL"));
		assertEquals("1;NULL", db.queryCsv("SELECT 1, NULL", ";"));
		assertEquals("1", db.queryColumnAtFirstRow("X", "SELECT 1 AS x"));
		// Each helper call creates exactly one statement, three in all.
		assertEquals(3, stmts.size());
		for (Statement stmt : stmts)
			assertEquals(true, stmt.isClosed());
		db.close();
	}

	@Test
	public void testMetaDataNotKeptAfterClose() throws SQLException {
		Data db = new Data("testdata", new DataConnection("org.h2.Driver", URL, "sa", ""));
		DatabaseMetaData md = db.getMetaData();
		assertEquals("H2", md.getDatabaseProductName());
		// A second call gives the same metadata while the connection is open.
		assertEquals(md, db.getMetaData());
		db.close();
		// an outside connection is not opened again, and the metadata of the closed one is not given
		assertThrows(DataException.class, db::getMetaData);
	}
}
