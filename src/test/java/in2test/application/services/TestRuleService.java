package in2test.application.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import in2test.util.In2testException;
import rulesservice.SqlRulesStubServer;

public class TestRuleService {

	@Test
	public void testServiceErrors() throws Exception {
		int port;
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
