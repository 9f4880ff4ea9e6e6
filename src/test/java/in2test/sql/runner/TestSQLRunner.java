/*
 * Runs rule documents against an in-memory H2 table emp, through SQLRunner and through
 * SQLRunnerThreaded, and compares the results of each rule. rules builds the XML document, and run
 * executes it on one connection and then on 1 and 3 threads with a DataPool fed by an H2 factory,
 * asserting that all runs give the same string. results turns the CSV results of a runner into
 * that compact string. setUp creates the table once for all tests. Other tests check that a
 * failing task returns its connection, that the monitor window's thread ends on close, and that a
 * task exception reaches mainGetFinalResult.
 */
package in2test.sql.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import in2test.sql.query.io.SQLParser;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.xml.XEncoding;

public class TestSQLRunner {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database after each Data closes, so the table
	 * made in setUp is seen by every later connection.
	 */
	static final String URL = "jdbc:h2:mem:runner;DB_CLOSE_DELAY=-1";
	/**
	 * The original query: rules writes it into the sql and parsedsql sections, and run passes its
	 * parameters to the threaded runner.
	 */
	public static final String SQL = "SELECT id, name FROM emp WHERE salary > 1000 AND dept = 'A'";
	static final String SELECT = "SELECT id, name FROM emp WHERE ";

	/** Opens the connections of the runners, as SQLRules.DataFactory does */
	public static class H2 implements SQLRunnerRecoveryInterface {
		String url;

		public H2(String url) {
			this.url = url;
		}

		@Override
		public Data getNewData() {
			// Each call opens a new connection as user sa with an empty password.
			return new Data("dboriginal", new DataConnection("org.h2.Driver", url, "sa", ""));
		}
	}

	@BeforeClass
	public static void setUp() {
		createEmp(URL);
	}

	public static void createEmp(String url) {
		Data db = new H2(url).getNewData();
		db.execute("CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(10), salary INT, dept VARCHAR(2))");
		// Only Ann matches SQL: Bob earns 500, Cid is in B and Dan's salary is NULL.
		db.execute("INSERT INTO emp VALUES (1,'Ann',2000,'A'), (2,'Bob',500,'A'), (3,'Cid',3000,'B'), (4,'Dan',NULL,'A')");
		db.close();
	}

	/** A rules document like the service's, with one rule element per given rule query */
	static String rules(String root, String section, String element, String... sqls) {
		// Queries are HTML-encoded so that quotes and < or > stay valid inside the XML.
		StringBuilder sb = new StringBuilder("<" + root + " version=\"t1\"><sql>" + XEncoding.encodeHtml(SQL)
				+ "</sql><parsedsql>" + XEncoding.encodeHtml(SQL) + "</parsedsql><" + section + ">");
		for (int i = 0; i < sqls.length; i++)
			sb.append("<" + element + "><id>" + (i + 1) + "</id><category>S</category><type>T</type><subtype>" + i
					+ "</subtype><location>WHERE</location><sql>" + XEncoding.encodeHtml(sqls[i])
					+ "</sql><description>d</description></" + element + ">");
		return sb.append("</" + section + "></" + root + ">").toString();
	}

	/** Runs the rules with SQLRunner, and with SQLRunnerThreaded on 1 and on 3 threads, which must agree */
	public static String run(String url, String rules) {
		SQLRunner runner = new SQLRunner(rules, false);
		Data db = new H2(url).getNewData();
		runner.run(db);
		db.close();
		String results = results(runner);
		// Each threaded run gets a new factory and pool, closed afterwards, so no connection
		// carries over from one run to the next.
		for (int threads : new int[] { 1, 3 }) {
			SQLRunnerThreaded threaded = new SQLRunnerThreaded(rules, false);
			H2 factory = new H2(url);
			DataPool pool = new DataPool(factory);
			// The original query's parameters are cloned for the threaded run.
			threaded.run(pool, threads, true, new SQLParser(SQL).getDataParameters(0).cloneParameters(), factory);
			pool.close();
			assertEquals(threads + " threads", results, results(threaded));
		}
		return results;
	}

	/** Each rule as id:dead:errorcount:count, then the summary as count/dead/errors */
	public static String results(SQLRunnerBase runner) {
		StringBuilder sb = new StringBuilder();
		for (Object line : (List<?>) runner.getCsvResults()) {
			String[] f = line.toString().split(",");
			sb.append(f[0] + ":" + f[4] + ":" + f[5] + ":" + f[6] + " ");
		}
		return sb + "summary " + runner.getCount() + "/" + runner.getDead() + "/" + runner.getErrorCount();
	}

	@Test
	public void testFpcRulesAndErrors() {
		// Trace: rule 1 returns Ann, rule 2 Bob, rule 3 Dan and rule 4 Cid, so all four are dead.
		// No dept is NULL, so rule 5 stays alive. Rule 6 fails, which gives 6 rules, 5 dead and 1
		// error.
		String doc = rules("sqlfpc", "fpcrules", "fpcrule", SELECT + "(salary > 1000) AND (dept = 'A')",
				SELECT + "(NOT (salary > 1000)) AND (dept = 'A')", SELECT + "(salary IS NULL) AND (dept = 'A')",
				SELECT + "(salary > 1000) AND (NOT (dept = 'A'))", SELECT + "(salary > 1000) AND (dept IS NULL)",
				"SELECT id FROM nosuchtable");
		// a rule is dead when its query returns rows; a failing one counts as dead with an error
		assertEquals("1:1:0:1 2:1:0:1 3:1:0:1 4:1:0:1 5:0:0:1 6:1:1:1 summary 6/5/1", run(URL, doc));

		SQLRunner runner = new SQLRunner(doc, false);
		Data db = new H2(URL).getNewData();
		runner.run(db);
		db.close();
		String errors = runner.getAllErrorsToString();
		// "Error in rule 6: " is 17 characters, so a longer trimmed text proves an error message
		// follows the prefix.
		assertTrue(errors, errors.startsWith("Error in rule 6: ") && errors.trim().length() > 17);
		// reset sets every counter and error back to zero and keeps the rules.
		runner.reset();
		assertEquals("1:0:0:0 2:0:0:0 3:0:0:0 4:0:0:0 5:0:0:0 6:0:0:0 summary 0/0/0", results(runner));
		assertEquals("", runner.getAllErrorsToString());
	}

	@Test
	public void testMutants() {
		// a mutant is dead when its rows differ from the original's (only Ann)
		String doc = rules("sqlmutation", "mutants", "mutant", SELECT + "salary = 1000 AND dept = 'A'",
				SELECT + "salary >= 1000 AND dept = 'A'", SELECT + "salary > 1000 AND dept <> 'A'",
				SELECT + "salary > 1000 OR dept = 'A'", SELECT + "salary > 1500 AND dept = 'A'");
		// Trace against Ann alone: mutant 1 returns no rows and mutant 3 returns Cid, so both are
		// dead. Mutant 4 returns all four rows and is dead too. Mutants 2 and 5 return Ann and
		// stay alive, which gives 5/3/0.
		assertEquals("1:1:0:1 2:0:0:1 3:1:0:1 4:1:0:1 5:0:0:1 summary 5/3/0", run(URL, doc));
	}

	/** A rule task that throws still gives its connection back to the pool, for the next task */
	@Test
	public void testFailedRuleTaskReturnsItsConnection() {
		// An array so that the anonymous subclass can count the connections it opens.
		final int[] opened = new int[1];
		H2 factory = new H2(URL) {
			@Override
			public Data getNewData() {
				opened[0]++;
				return super.getNewData();
			}
		};
		// dead="x" on the first rule is not a number, which makes the run throw
		// NumberFormatException.
		String doc = rules("sqlfpc", "fpcrules", "fpcrule", SELECT + "dept = 'A'", SELECT + "dept = 'B'")
				.replaceFirst("<fpcrule>", "<fpcrule dead=\"x\">");
		DataPool pool = new DataPool(factory);
		try {
			new SQLRunnerThreaded(doc, false).run(pool, 1, false, null, factory);
			fail("the unreadable rule must throw");
		} catch (NumberFormatException e) {
			// With one thread, the count stays at 1 only if the thread reuses the first connection
			// from the pool and never asks the factory for another.
			assertEquals(1, opened[0]);
		}
		pool.close();
	}

	/** Closing the monitor window ends its refresh thread */
	@Test
	public void testMonitorThreadEndsOnClose() throws InterruptedException {
		// A snapshot of live threads before the window opens, so the thread the window starts is
		// found by difference and by a class name that begins with the window's class name.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ParallelProcessorMonitorWindow window = new ParallelProcessorMonitorWindow("test");
		Thread monitor = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getName().startsWith(ParallelProcessorMonitorWindow.class.getName()))
				monitor = t;
		window.close();
		// Waits up to 3 seconds for the thread to end.
		monitor.join(3000);
		assertFalse(monitor.isAlive());
	}

	@Test
	public void testTaskExceptionReachesMainGetFinalResult() {
		ParalellProcessor processor = new ParalellProcessor("test", 2, 2, ParalellProcessor.getTaskPool(2));
		final int[] done = new int[1];
		for (int i = 0; i < 3; i++) {
			final int n = i;
			// Three tasks follow the begin, submitResult or throwException protocol, and the
			// second one throws.
			processor.mainSubmitTask(new ProcessorTask() {
				public void run() {
					begin();
					try {
						if (n == 1)
							throw new IllegalStateException("task failed");
						// Tasks may run on two threads at once, so the counter is guarded.
						synchronized (done) {
							done[0]++;
						}
						submitResult();
					} catch (RuntimeException e) {
						throwException(e);
					}
				}
			});
		}
		try {
			processor.mainGetFinalResult();
			fail("the exception of a task must reach mainGetFinalResult");
		} catch (IllegalStateException e) {
			assertEquals("task failed", e.getMessage());
		}
		// Tasks 0 and 2 still ran, so the count is 2.
		assertEquals(2, done[0]);
		processor.shutdown();
	}
}
