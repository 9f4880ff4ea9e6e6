/*
 * Checks the static configuration kept by In2testConfigBase: what configure derives (version,
 * title, service URLs), how a service URL set by hand overrides the derived one and is cleared,
 * the default Oracle instance for a host, and the refusal to answer before configure. The state is
 * static and shared by all tests, so the URL override and the CONFIGURED flag are put back before
 * each test ends.
 */
package in2test.application.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import in2test.util.In2testException;

public class TestIn2testConfig {

	@Test
	public void testServiceUrls() {
		// The last two numbers given to configure become the start of the version, which the
		// "1.2." assertion checks.
		In2testConfigBase.configure("/work/desarrollo/x/", "somehost", "App", "Title", 1, 2);
		assertTrue(In2testConfig.getVersion().startsWith("1.2."));
		assertEquals("App - DESARROLLO - Title", In2testConfigBase.APPLICATION_TITLE_NOVERSION);
		String derived = In2testConfigBase.getServiceURL("sqlfpcws");
		assertEquals("http://dev.example/desarrollo/sqlfpcws/SQLFpcWS.asmx", derived);
		// The override is set under "SQLFpcWS" and read under "sqlfpcws", so the service name must
		// match regardless of case.
		In2testConfigBase.setServiceURL("SQLFpcWS", "http://localhost:1/sqlfpc");
		assertEquals("http://localhost:1/sqlfpc", In2testConfigBase.getServiceURL("sqlfpcws", true));
		// An empty URL drops the override, so the derived URL is returned again.
		In2testConfigBase.setServiceURL("sqlfpcws", "");
		assertEquals(derived, In2testConfigBase.getServiceURL("sqlfpcws"));
		try {
			// A service with neither a derived nor a set URL must throw In2testException rather
			// than return null.
			In2testConfigBase.getServiceURL("other");
			fail("unknown service must throw");
		} catch (In2testException e) {
			assertTrue(e.getMessage().contains("There is no URL defined for other"));
		}
	}

	@Test
	public void testDefaultOracleInstanceName() {
		assertEquals(":XE", In2testConfigBase.getDefaultOracleInstanceName("host-a"));
		assertEquals(":ORCL", In2testConfigBase.getDefaultOracleInstanceName("otherhost"));
	}

	@Test
	public void testUseBeforeConfigureThrows() {
		// CONFIGURED is saved and restored in finally so that later tests still see a configured
		// environment.
		boolean configured = In2testConfigBase.CONFIGURED;
		In2testConfigBase.CONFIGURED = false;
		try {
			In2testConfigBase.getServiceURL("sqlfpcws");
			fail("must throw before configure");
		} catch (In2testException e) {
			assertTrue(e.getMessage().contains("Environment has not been configured"));
		} finally {
			In2testConfigBase.CONFIGURED = configured;
		}
	}
}
