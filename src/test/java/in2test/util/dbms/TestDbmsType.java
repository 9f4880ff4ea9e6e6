/*
 * Checks that DbmsType.get maps product names to types, so that SQL Server matches two spellings
 * and a name it doesn't know gives an unknown type, and that toString gives back a name that maps
 * to the same type. It also checks that getKnownError sorts H2 error messages into known kinds.
 */
package in2test.util.dbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class TestDbmsType {

	@Test
	public void testGetFromProductNames() {
		DbmsType h2 = DbmsType.get("H2");
		assertFalse(h2.isUnknown());
		assertFalse(h2.isSQLServer());
		assertFalse(h2.isOracle());
		assertTrue(DbmsType.get("Microsoft SQL Server").isSQLServer());
		assertTrue(DbmsType.get("SQL Server").isSQLServer());
		assertTrue(DbmsType.get("Oracle").isOracle());
		assertTrue(DbmsType.get("PostgreSQL").isUnknown());
		assertTrue(DbmsType.get().isUnknown());
		// the name written in the schema xml gives back the same type
		assertEquals(h2, DbmsType.get(h2.toString()));
		assertEquals(DbmsType.get("Microsoft SQL Server"), DbmsType.get(DbmsType.get("Microsoft SQL Server").toString()));
		// An unknown type writes as an empty name.
		assertEquals("", DbmsType.get("PostgreSQL").toString());
	}

	@Test
	public void testKnownErrorsOfH2() throws SQLException {
		DbmsType h2 = DbmsType.get("H2");
		String unknownColumn;
		// Gets a real H2 message by selecting a missing column, then adds a first line to it, so
		// the H2 text must be found after that line.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dbmstype", "sa", "")) {
			conn.createStatement().execute("CREATE TABLE t (a INT)");
			conn.createStatement().executeQuery("SELECT b FROM t");
			throw new AssertionError("unknown column not detected");
		} catch (SQLException e) {
			unknownColumn = "Database read error\r\n" + e.getMessage();
		}
		assertEquals("Unknown column", h2.getKnownError(unknownColumn));
		assertEquals("Timeout", h2.getKnownError("Statement was canceled or the session timed out; SQL statement:\nSELECT 1 [57014-232]"));
		// A broken connection is not one of the known errors of H2, so it gives "unknown".
		assertEquals("unknown", h2.getKnownError("Connection is broken: \"session closed\" [90067-232]"));
		// the same message from another DBMS is not known
		assertEquals("unknown", DbmsType.get("Oracle").getKnownError(unknownColumn));
	}
}
