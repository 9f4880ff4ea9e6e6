/*
 * Calls the two service facades over HTTP against SqlRulesStubServer, then evaluates the returned
 * rules and mutants on an H2 database with TestSQLRunner. Also checks how the facades report a
 * port with no listener and an HTTP error. Each server is started on port 0 and stopped in
 * finally, so a failing assertion does not leave it running.
 */
package in2test.application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import in2test.sql.runner.TestSQLRunner;
import in2test.util.In2testException;
import rulesservice.SqlRulesStubServer;

public class TestRuleService {

	@Test
	public void testRulesFromServiceRunOnDatabase() throws Exception {
		String url = "jdbc:h2:mem:service;DB_CLOSE_DELAY=-1";
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
		// TestSQLRunner.run later sees the tables that createEmp made.
		TestSQLRunner.createEmp(url);
		// Port 0 lets the system pick a free port; the real one is read back from the server
		// address.
		HttpServer server = SqlRulesStubServer.start(0);
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			String fpc = new SqlFpcServiceFacade(base + "/sqlfpc").getRulesXml(TestSQLRunner.SQL, "", "");
			String mutants = new SqlMutationServiceFacade(base + "/sqlmutation").getMutantsXml(TestSQLRunner.SQL, "", "");
			// FPC: all true (Ann), salary false (Bob), salary null (Dan), dept false (Cid), dept null (none)
			assertEquals("1:1:0:1 2:1:0:1 3:1:0:1 4:1:0:1 5:0:0:1 summary 5/4/0", TestSQLRunner.run(url, fpc));
			// mutants of > and = and AND: only >= 1000 and <= 'A' give the original rows (Ann)
			assertEquals("1:1:0:1 2:1:0:1 3:1:0:1 4:1:0:1 5:0:0:1 6:1:0:1 7:1:0:1 8:1:0:1 9:0:0:1 10:1:0:1 11:1:0:1 "
					+ "summary 11/9/0", TestSQLRunner.run(url, mutants));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void testServiceErrors() throws Exception {
		int port;
		// The socket is closed when the block ends, so the port was free a moment ago and now has
		// no listener, and the facade is expected to fail to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String down = "http://localhost:" + port + "/sqlfpc";
		try {
			new SqlFpcServiceFacade(down).getRulesXml("SELECT a FROM t", "", "");
			fail("a stopped service must give a connection error");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Can't connect to the service at " + down));
		}
		HttpServer server = SqlRulesStubServer.start(0);
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/sqlmutation";
			// A null sql makes the server answer 400, and the facade's exception must carry both
			// the status and the server's message.
			new SqlMutationServiceFacade(url).getMutantsXml(null, "", "");
			fail("a request without sql must be refused");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HTTP 400 from "));
			assertTrue(e.getMessage(), e.getMessage().contains("the request has no sql"));
		} finally {
			server.stop(0);
		}
	}
}
