/*
 * Drives the SQLRules panel through its action commands on the Swing event thread, answering its
 * message dialogs and file choosers and reading its tables. SqlRulesStubServer serves the rules
 * and a shared H2 in-memory database holds the data. setUpClass starts the server and fills the
 * tables once. setUp deletes the saved settings, configures the application with the service URLs
 * and opens a new panel; tearDown disposes every window. Helpers keep all Swing access on the
 * event thread and poll for dialogs, because an action may block while one is showing.
 */
package in2test.application.sqlrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import in2test.application.common.In2testConfigBase;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ParallelProcessorMonitorWindow;
import in2test.util.Fil;
import in2test.util.ui.SQLRulesDetailsWindow;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIEditWindow;
import in2test.util.ui.UIEditWindowHtml;
import in2test.util.ui.XJTable;
import rulesservice.SqlRulesStubServer;

/**
 * The jobs of the SQLRules window, driven as a user does (actions, dialogs, tables), with the
 * rule service stand-in and an H2 database. Needs a display (xvfb-run in CI).
 */
public class TestSQLRules {
	/**
	 * DB_CLOSE_DELAY=-1 and the open keep connection make every connection the panel opens see the
	 * same tables.
	 */
	private static final String DB = "jdbc:h2:mem:sqlrules;DB_CLOSE_DELAY=-1";
	/**
	 * Settings are saved to NAME + ".properties", as testSqlFileAndSettings shows by reopening the
	 * panel; the file is deleted around each test so one test's settings do not reach the next.
	 */
	private static final String NAME = "SQLRulesTest";
	private static final String Q1 = "SELECT name FROM dept WHERE id>1";
	private static final String Q2 = "SELECT e.id FROM emp e INNER JOIN dept d ON e.dept=d.id WHERE e.salary>=1000 AND d.name='a'";
	private static HttpServer service;
	private static Connection keep;
	/**
	 * Command line given to configureMain and to main, naming each service URL as a name=url pair.
	 */
	private static String[] args;
	private SQLRules w;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Without a display the class is skipped and service stays null, which tearDownClass
		// checks before it stops anything.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		service = SqlRulesStubServer.start(0);
		String base = "http://localhost:" + service.getAddress().getPort();
		args = new String[] { "sqlfpcws=" + base + "/sqlfpc", "sqlmutationws=" + base + "/sqlmutation" };
		keep = DriverManager.getConnection(DB, "sa", "");
		// Three departments and three employees, one with a NULL salary, so the conditions of Q1
		// and Q2 are true for some rows and false or unknown for others.
		keep.createStatement().execute("CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(20));"
				+ "CREATE TABLE emp(id INT PRIMARY KEY, dept INT, salary INT);"
				+ "INSERT INTO dept VALUES (1,'a'),(2,'b'),(3,'c');"
				+ "INSERT INTO emp VALUES (1,1,1000),(2,2,500),(3,1,NULL)");
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		if (service == null) return;
		service.stop(0);
		keep.close();
		// An empty URL drops the override that configureMain set, so later test classes get
		// derived URLs again.
		In2testConfigBase.setServiceURL("sqlfpcws", "");
		In2testConfigBase.setServiceURL("sqlmutationws", "");
	}

	@Before
	public void setUp() throws Exception {
		// Deleted before configuring so the panel starts from defaults, not from settings left by
		// an earlier run.
		new File(NAME + ".properties").delete();
		assertTrue(SQLToolsTemplate.configureMain(NAME, "Test", args, "1.2.0"));
		open();
	}

	@After
	public void tearDown() throws Exception {
		// Windows are disposed first, then the files the panel writes into the working directory
		// are removed.
		closeAll();
		new File(NAME + ".properties").delete();
		new File("visual.compare.html").delete();
		new File("visual.editor.details.xml").delete();
	}

	@Test
	public void testStartShowsTheWindow() throws Exception {
		// The setUp panel is disposed so that only windows opened by main are counted below.
		closeAll();
		SQLRules.main(new String[] { "sqlfpcws" }); // malformed: usage, no window
		SQLRules.main(args);
		// An empty task on the event thread runs after anything main queued there, so its window
		// exists before it is searched for.
		onEdt(() -> null);
		List<SQLRules> shown = new ArrayList<>();
		for (SQLRules r : frames(SQLRules.class)) if (r.isShowing()) shown.add(r);
		assertEquals(1, shown.size());
		w = shown.get(0);
		// substring(9) drops the 9 characters of "sqlfpcws=", leaving the URL that getSqlFpcUrl
		// must return.
		assertEquals(args[0].substring(9), SQLRules.getSqlFpcUrl());
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(w);
		assertTrue(frame.getTitle().startsWith("SQLRules"));
		assertEquals("Exit", frame.getJMenuBar().getMenu(0).getItem(2).getText());
		for (Component c : new Component[] { w.cp.inUrl.txtContainer, w.inSql.txtContainer, w.inQuerySummaryTable,
				w.inRulesForQueryTable, w.btnGenerateAndRunRules, w.btnVisualComparison, w.inThreads.txtContainer })
			assertTrue(c.isShowing());
		assertFalse(w.btnLoadAllTables.isShowing());
	}

	@Test
	public void testSqlFileAndSettings() throws Exception {
		File f = File.createTempFile("sqlrules", ".sql");
		f.deleteOnExit();
		onEdt(() -> { w.inSql.setText(Q1); return null; });
		// click returns while the file chooser is open; chooseFile then selects the file and
		// approves it.
		click("Save SQL to File");
		chooseFile(f);
		assertEquals(Q1, Fil.read(f, true).trim());
		// The options field is changed after saving so that the reopened panel can show that
		// options are stored on Exit too.
		onEdt(() -> { w.inSql.setText(""); w.inOptions.setText("opt"); return null; });
		click("Load SQL from File");
		chooseFile(f);
		assertEquals(Q1, w.inSql.getText());
		// As the reopened panel shows, Exit hides the panel and stores the SQL, connection,
		// thread, timeout and option fields.
		click("Exit");
		assertFalse(w.isShowing());
		// A new panel without open(), so every field read below can only come from the saved
		// settings.
		w = onEdt(() -> new SQLRules(false));
		assertEquals(Q1, w.inSql.getText());
		assertEquals(DB, w.cp.inUrl.getText());
		assertEquals("org.h2.Driver", w.cp.inDriver.getText());
		assertEquals("2", w.inThreads.getText());
		assertEquals("10", w.inQueryTimeout.getText());
		assertEquals("opt", w.inOptions.getText());
	}

	@Test
	public void testOnlyGenerate() throws Exception {
		XJTable s = w.inQuerySummaryTable;
		// Q1 appears twice but gives one row: the rows are Q1 with 3 rules, Q2 with 5 and TOTAL
		// with 3 + 5 = 8.
		run("Only Generate", Q1 + ";\n" + Q2 + ";\n" + Q1);
		assertEquals(3, s.getRowCount());
		assertEquals("TOTAL", cell(s, 2, "id"));
		assertEquals("3", cell(s, 0, "count"));
		assertEquals("5", cell(s, 1, "count"));
		assertEquals("8", cell(s, 2, "count"));
		// Nothing has been evaluated yet, so the dead column stays empty.
		assertEquals("", cell(s, 0, "dead"));
		// Selecting row 1 (Q2) fills the rules table with its 5 rules.
		select(s, 1, 1);
		assertEquals(5, w.inRulesForQueryTable.getRowCount());
		// With mutants selected, Q1 alone gives one row with 5 mutants plus the TOTAL row.
		onEdt(() -> { w.optRules.setSelected(SQLRules.OPT_MUTANTS); return null; });
		run("Only Generate", Q1);
		assertEquals(2, s.getRowCount());
		assertEquals("5", cell(s, 0, "count"));
	}

	@Test
	public void testRunAndReset() throws Exception {
		XJTable s = w.inQuerySummaryTable;
		onEdt(() -> { w.inSql.setText(Q1); return null; });
		click("Only Run");
		// Only Run with no rules generated first announces generation, then generates and runs.
		assertEquals("Rules are going to be generated before evaluation", dialog());
		waitRun();
		// 2 of the 3 rules of Q1 are dead: 2 / 3 = 66.67 %.
		assertEquals("2", cell(s, 0, "dead"));
		assertEquals("66.67", cell(s, 0, "%cov"));
		// a changed list is generated again; a query that fails shows its error in its row
		onEdt(() -> { w.inSql.setText(Q1 + ";\nSELECT x FROM nosuchtable WHERE y=1"); return null; });
		click("Only Run");
		// Changing the text makes Only Run generate again, which it announces with this dialog.
		assertTrue(dialog().startsWith("SQL queries have changed"));
		waitRun();
		assertEquals(3, s.getRowCount());
		assertEquals("2", cell(s, 0, "dead"));
		// The failing query gets its error and an empty count, while Q1 in row 0 keeps its
		// numbers.
		assertTrue(cell(s, 1, "error").contains("nosuchtable"));
		assertEquals("", cell(s, 1, "count"));
		// Rows are Q1, Q2 and TOTAL: Q1 and Q2 have 2 dead each, so TOTAL has 4 dead of 8 rules,
		// 50.0 %.
		run("Generate and Run Rules/Mutants", Q1 + ";\n" + Q2);
		assertEquals("2", cell(s, 1, "dead"));
		assertEquals("4", cell(s, 2, "dead"));
		assertEquals("50.0", cell(s, 2, "%cov"));
		// Reset Coverage blanks dead and %cov but keeps the generated counts.
		click("Reset Coverage");
		// Waits for the reset to reach the table before reading it.
		onEdt(() -> null);
		assertEquals("", cell(s, 0, "dead"));
		assertEquals("", cell(s, 0, "%cov"));
		assertEquals("3", cell(s, 0, "count"));
		// a list that failed to parse is parsed again by Only Run, not run with the last list
		onEdt(() -> { w.inSql.setText("SELECT FROM WHERE"); return null; });
		click("Only Generate");
		assertTrue(dialog().contains("Exception parsing SQL"));
		// Two dialogs come in turn, and each dialog() call closes the one showing.
		click("Only Run");
		assertTrue(dialog().startsWith("SQL queries have changed"));
		assertTrue(dialog().contains("Exception parsing SQL"));
	}

	@Test
	public void testEditCellsAndVisualComparison() throws Exception {
		XJTable s = w.inQuerySummaryTable;
		XJTable r = w.inRulesForQueryTable;
		run("Only Generate", Q1);
		// With no cell selected, Edit Query Cell refuses with a dialog.
		onEdt(() -> { s.clearSelection(); return null; });
		click("Edit Query Cell");
		assertTrue(dialog().startsWith("Can't open dialog"));
		select(s, 0, s.getModel().findColumn("sql"));
		click("Edit Query Cell");
		// The edit window shows the text of the selected sql cell.
		assertEquals(cell(s, 0, "sql"), find(frames(UIEditWindow.class).get(0), JTextArea.class).getText());
		select(r, 1, r.getModel().findColumn("sql"));
		click("Edit Rule Cell");
		// Each edit action opens its own window, so the query and rule windows are both open.
		assertEquals(2, frames(UIEditWindow.class).size());
		click("Visual Comparison");
		assertEquals(1, frames(UIEditWindowHtml.class).size());
		// The comparison is written to visual.compare.html, and it must contain at least one span
		// of class inserted.
		assertTrue(Fil.read(new File("visual.compare.html"), true).contains("<span class=\"inserted\">"));
	}

	@Test
	public void testDevelopmentWindows() throws Exception {
		closeAll();
		// Configured again with this overload and with monitoring on before the panel opens, so
		// the run opens a ParallelProcessorMonitorWindow.
		In2testConfigBase.configure(NAME, "Test", false, 1, 2);
		ParalellProcessor.setMonitoring(true);
		open();
		List<Object> opened = new CopyOnWriteArrayList<>();
		// Frames are recorded as window events arrive during the run, instead of being looked for
		// after it ends.
		AWTEventListener l = e -> { if (e.getSource() instanceof JFrame) opened.add(((JFrame) e.getSource()).getContentPane()); };
		Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.WINDOW_EVENT_MASK);
		try {
			run("Generate and Run Rules/Mutants", Q1);
		} finally {
			// Removed in finally so the listener does not outlive this test.
			Toolkit.getDefaultToolkit().removeAWTEventListener(l);
		}
		assertTrue(opened.stream().anyMatch(c -> c instanceof ParallelProcessorMonitorWindow));
		select(w.inQuerySummaryTable, 0, 0);
		click("Show Coverage Details");
		SQLRulesDetailsWindow details = frames(SQLRulesDetailsWindow.class).get(0);
		// One row per rule of Q1, whose count was 3 in the summary.
		assertEquals(3, details.inRulesTable.getRowCount());
		select(details.inRulesTable, 1, 0);
		assertTrue(details.inRule.getText().contains("<id>2</id>"));
		click("Truth Table");
		assertEquals("id > 1", cell(frames(SQLRulesTruthTable.class).get(0).inRulesTable, 0, "condition"));
	}

	@Test
	public void testInputErrors() throws Exception {
		onEdt(() -> { w.inSql.setText(""); return null; });
		click("Only Generate");
		assertTrue(dialog().contains("SQL query is empty"));
		click("Only Run");
		// With empty SQL, Only Run still announces generation first, then generation fails on the
		// empty query.
		assertEquals("Rules are going to be generated before evaluation", dialog());
		assertTrue(dialog().contains("SQL query is empty"));
		onEdt(() -> { w.inSql.setText(Q1); w.inThreads.setText("33"); return null; });
		click("Only Generate");
		// 33 is outside the 1 to 32 range allowed for threads.
		assertTrue(dialog().contains("Threads: ': Field value must be between 1 and 32"));
		// Threads go back to a valid value so that only the jdbc:h2x URL, which no driver accepts,
		// can fail.
		onEdt(() -> { w.inThreads.setText("2"); w.cp.inUrl.setText("jdbc:h2x:mem:none"); return null; });
		click("Only Generate");
		assertTrue(dialog().contains("Error connecting to database"));
	}

	private void open() throws Exception {
		// Built on the event thread, then filled with the H2 connection, 2 threads and a 10 second
		// timeout.
		w = onEdt(() -> new SQLRules(false));
		onEdt(() -> {
			w.cp.inDriver.setText("org.h2.Driver");
			w.cp.inUrl.setText(DB);
			w.cp.inUser.setText("sa");
			w.inThreads.setText("2");
			w.inQueryTimeout.setText("10");
			return null;
		});
	}

	private static void closeAll() throws Exception {
		// Window.getWindows also returns hidden windows, so dialogs and detail frames are disposed
		// too.
		onEdt(() -> { for (Window win : Window.getWindows()) win.dispose(); return null; });
	}

	/**
	 * Runs c on the event thread and waits; an Exception thrown by c is caught there and rethrown
	 * on the test thread, so tests see it directly instead of wrapped by invokeAndWait.
	 */
	private static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try { r.set(c.call()); } catch (Exception ex) { e.set(ex); }
		});
		if (e.get() != null) throw e.get();
		return r.get();
	}

	/** Polls on the event thread until c gives a value. */
	private static <T> T poll(Callable<T> c) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 seconds, before failing.
		for (int i = 0; i < 100; i++) {
			T v = onEdt(c);
			if (v != null) return v;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing showed");
	}

	/** Starts an action as a click does and returns once it has begun (it may be waiting on a dialog). */
	private void click(String action) throws Exception {
		// invokeLater rather than invokeAndWait, because the action may open a modal dialog; the
		// empty task after it runs once the action has returned or its dialog is pumping events.
		SwingUtilities.invokeLater(() -> w.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, action)));
		onEdt(() -> null);
	}

	/** Waits for the run the last action started and for the tables to be refreshed. */
	private void waitRun() throws Exception {
		// Up to 300 checks 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300 && !w.getAsyncRunFinished(); i++) Thread.sleep(100);
		assertTrue("run finished", w.getAsyncRunFinished());
		// Two empty tasks in a row let the updates queued at the end of the run, and any those
		// queue in turn, reach the tables.
		onEdt(() -> null);
		onEdt(() -> null);
	}

	private void run(String action, String sql) throws Exception {
		onEdt(() -> { w.inSql.setText(sql); return null; });
		click(action);
		waitRun();
	}

	private static <T> T inDialog(Class<T> type) {
		for (Window win : Window.getWindows()) {
			// Only showing dialogs are searched, so disposed dialogs still listed by getWindows
			// are ignored.
			T found = win.isShowing() && win instanceof JDialog ? find(win, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Closes the message dialog that is showing and returns its text. */
	private String dialog() throws Exception {
		JOptionPane p = poll(() -> inDialog(JOptionPane.class));
		// Setting the value closes the dialog the option pane is in; the message stays readable
		// afterwards.
		onEdt(() -> { p.setValue(JOptionPane.OK_OPTION); return null; });
		// The message is an Object, hence String.valueOf.
		return String.valueOf(p.getMessage());
	}

	private void chooseFile(File f) throws Exception {
		JFileChooser fc = poll(() -> inDialog(JFileChooser.class));
		// Approving lets the waiting action read or write the file; the empty task after it waits
		// for that.
		onEdt(() -> { fc.setSelectedFile(f); fc.approveSelection(); return null; });
		onEdt(() -> null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type) {
		// Depth-first search that also tests c itself and returns the first match, or null.
		if (type.isInstance(c)) return (T) c;
		for (Component child : c.getComponents()) {
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Content panes of the open frames of the given type. */
	private static <T> List<T> frames(Class<T> type) throws Exception {
		return onEdt(() -> {
			List<T> l = new ArrayList<>();
			// isDisplayable leaves out disposed frames; panels are matched by the frame's content
			// pane, which is what the tests hold.
			for (Window win : Window.getWindows())
				if (win instanceof JFrame && win.isDisplayable() && type.isInstance(((JFrame) win).getContentPane()))
					l.add(type.cast(((JFrame) win).getContentPane()));
			return l;
		});
	}

	private String cell(XJTable t, int row, String col) throws Exception {
		// Columns are looked up by name, so the tests do not depend on column order.
		return onEdt(() -> t.getStringAt(row, col));
	}

	private void select(XJTable t, int row, int col) throws Exception {
		// Selects as a click does; the empty task lets the selection listeners' queued updates
		// run.
		onEdt(() -> { t.changeSelection(row, col, false, false); return null; });
		onEdt(() -> null);
	}
}
