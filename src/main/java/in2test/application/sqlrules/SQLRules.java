/*
 * A Swing window that reads a list of SQL queries with connection and run options, then generates
 * coverage rules or mutants for them and evaluates them against a database through
 * SQLRulesAnalysisProcess, showing results in a query summary table linked to a per-query rules
 * table. Button and menu actions arrive at executeActions, which reads the user parameters and
 * calls doAll. doAll checks the connection, parses and deduplicates the SQL when generation is
 * needed and caches the parser and its text. doProcess then runs the analysis either on a
 * SwingWorker or in the calling thread. The shared SQLRulesStatusDisplay holds the rules per query
 * (allRules), which the reset, details and table-selection handlers read back.
 */
package in2test.application.sqlrules;

import in2test.application.common.SQLToolsConfig;
import in2test.portable.Versions;
import in2test.sql.query.io.SQLParser;
import in2test.sql.query.io.SQLWriter;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Diffs;
import in2test.util.Fil;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.schema.SchemaReader;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.ui.SQLRulesDetailsWindow;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.SwingWorker;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIEditWindow;
import in2test.util.ui.UIEditWindowHtml;
import in2test.util.ui.UIFil;
import in2test.util.ui.UIGroup;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.UIInputInteger;
import in2test.util.ui.UIInputText;
import in2test.util.ui.UISelectButtons;
import in2test.util.ui.UIWindow;
import in2test.util.ui.XJTable;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

// class that integrates the SQLFpc algorithm (SQLRunner) and provides GUI

public class SQLRules extends SQLToolsTemplate implements ActionListener {
	/**
	 * When true, doProcess runs the analysis on a background SwingWorker; when false it runs in
	 * the calling thread and has finished when doProcess returns.
	 */
	private boolean asyncRunMode=true;
	/**
	 * Cleared at the start of every executeActions call and set only once an analysis has
	 * completed, so a caller can poll getAsyncRunFinished after starting an asynchronous run.
	 */
	private boolean asyncRunFinished=false;

	// ui constants
	public static final String OPT_FPC="SQLFpc Rules";
	/**
	 * These labels are both the option captions and the keys passed to optRules.isSelected when
	 * deciding whether to produce FPC rules, mutants or both.
	 */
	public static final String OPT_MUTANTS="SQL Mutants";
	
	public static final String DEFAULT_LBL_INRULES = "Rules/Mutants";

	// ui components
	public UIButton btnGenerateAndRunRules= new UIButton("Generate and Run Rules/Mutants",this,this);
	public UIButton btnGenerateRules= new UIButton("Only Generate",this,this);
	public UIButton btnRunRules= new UIButton("Only Run",this,this);
	/**
	 * The timeout and thread inputs are validated in executeActions before their values are read
	 * with getInt(0).
	 */
	public UIInputInteger inQueryTimeout= new UIInputInteger(" Query Timeout: ",new JTextField(2),0,"",false,1,3600,this);
	public UIInputInteger inThreads= new UIInputInteger(" Threads: ",new JTextField(2),0,"",false,1,32, this);
	public UIInputText inOptions = new UIInputText(" Web Service Options: ",new JTextField(24),0,"",0,1024,this);
	public UIButton btnReset= new UIButton("Reset Coverage",this,this);
	public UIButton btnCoverageDetails= new UIButton("Show Coverage Details",this,this);
	public UIButton btnMagnifyQueryCell= new UIButton("Edit Query Cell",this,this);
	public UIButton btnMagnifyRuleCell= new UIButton("Edit Rule Cell",this,this);
	public UIButton btnVisualComparison= new UIButton("Visual Comparison",this,this);
	public UIButton btnTruthTable= new UIButton("Truth Table",this,this);
	public UISelectButtons optRules= new UISelectButtons(new String [] {OPT_FPC,OPT_MUTANTS},this);
	
	/**
	 * The first button row holds the run options and cell editors; the second holds the action
	 * buttons; btnRulesGroup stacks the two.
	 */
	public UIGroup btnRules1Group = new UIGroup("",new Container[] {optRules,inQueryTimeout,inThreads,inOptions,btnMagnifyQueryCell,btnMagnifyRuleCell},true,null);
	public UIGroup btnRules2Group = new UIGroup("",new Container[] {btnGenerateAndRunRules,btnGenerateRules,btnRunRules,btnReset,btnCoverageDetails,btnVisualComparison,btnTruthTable},true,null);
	public UIGroup btnRulesGroup = new UIGroup("",new Container[] {btnRules1Group,btnRules2Group},false,null);

	/**
	 * Aliases the template's inSource in the constructor, so every read and write of the query
	 * text goes through the inherited input.
	 */
	public UIInput inSql=null; //set from the template's input
	public XJTable inQuerySummaryTable = new XJTable(300,220);
	public XJTable inRulesForQueryTable= new XJTable(300,220);
	public UIGroup inQuerySummaryGroup = new UIGroup("Queries Summary",new Container[] {inQuerySummaryTable.panel},true,null);
	public UIGroup inRulesForQueryGroup = new UIGroup("Rules for selected query",new Container[] {inRulesForQueryTable.panel},true,null);
	public UIGroupSplit rules2Split = new UIGroupSplit("",inQuerySummaryGroup,inRulesForQueryGroup,false,this);
	public UIGroup rulesAll = new UIGroup("Generation of FPC coverage Rules/Mutants",new Container[] {rules2Split,btnRulesGroup},false,this);
	public UIGroupSplit all = new UIGroupSplit("",schSchemaAll,rulesAll,false,this);

	/**
	 * Text that was last parsed; while still empty, doAll treats "Only Run" as a first run and
	 * shows the initialize message rather than the changed-SQL one.
	 */
	private String lastSQLUsed="";
	/**
	 * Reused by "Only Run" when the text is unchanged; doProcess hands the analysis a
	 * cloneParser() result rather than this instance.
	 */
	transient SQLParser lastSQLParser = null; // to avoid repeating parsing when only running
	private transient SQLRulesStatusDisplay display;

	protected static final String BTN_LOAD_SQL="Load SQL from File";
	protected static final String BTN_SAVE_SQL="Save SQL to File";

	// status display class
	public class RunStatusDisplay implements SQLRunnerStatusInterface {
		/**
		 * Forwards runner progress to the given window's status line, prefixing rule-level updates
		 * with the rule type and id.
		 */
		private UIWindow w=null;
		public RunStatusDisplay(UIWindow w) {
			this.w = w;
		}
		public void showStatus(String status) { 
			w.setStatus(status);
		}
		public void showRuleStatus(String ruleType, int ruleId) { 
			w.setStatus("SQLRunner.run: "+ruleType+" "+ruleId);
		}
	}

	// constructor
	protected SQLRules() {
		// The schema group and table loading are hidden because this tool takes queries, not a
		// schema, as input.
		schGroup.setVisible(false);
		btnLoadAllTables.setVisible(false); // not used in this
		
		// Must happen before any settings or action code touches inSql, which the public
		// constructor ensures by calling this() first.
		inSql=inSource;
		inSourceGroup.setLabel("List of SQL Queries"); // UIInput
		rules2Split.splitPane.setResizeWeight(.5);  //share extra space equally between both panes
	}

	//constructor
	public SQLRules(boolean production) {
		// this() runs first so inSql and the split pane are set up before initialize(null) builds
		// the window.
		this();
		SQLToolsConfig.configureCredits("Example Institute (Spain)","2008,2014",
				"Jane Doe",""
				+ "Partially supported by the Department of Science and Education"
				+" (Spain) and ERDF Funds;\n"
				+"contract: TIN2007-67843-C06-01, project Test4SOA;\n" 
				+"contract: TIN2010-20057-C03-01, project Test4DBS;\n" 
				+"contract: TIN2013-46928-C3-1-R, project PERTEST");
		// calls initialization method 
		initialize(null);
		
		// Production builds hide the truth table and coverage details buttons and switch off
		// parallel-processing monitoring.
		if (SQLToolsConfig.isProductionEnvironment()) {
			btnTruthTable.setVisible(false);
			btnCoverageDetails.setVisible(false);
			ParalellProcessor.setMonitoring(false);
		}
		
		btnGenerateSchema.setVisible(false);
		btnLoadAllTables.setVisible(false);
		// Created after initialize; executeActions, resetCoverage and valueChanged all go through
		// this display.
		display = new SQLRulesStatusDisplay(this);
		// add listener for row selection
		ListSelectionModel selectionModel = inQuerySummaryTable.getSelectionModel();
		// Selecting a row in the summary table triggers valueChanged, which refills the rules
		// table for that query.
		selectionModel.addListSelectionListener(this);
	}
	
	public boolean getAsyncRunFinished() { return asyncRunFinished; }

	public void setAsyncMode(boolean async) { this.asyncRunMode = async; }
	public boolean getAsyncMode() { return this.asyncRunMode; }

	// main program
	public static void main(String[] args) {
		// configureMain handles the command line and reports whether the GUI should start; the
		// window is then built on the event dispatch thread.
		String version = new Versions(null, "giis","in2test-core").getVersion();
		boolean doRun=configureMain("SQLRules","Coverage evaluation for SQL Database Queries",args,version);
		if(doRun) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new SQLRules(SQLToolsConfig.isProductionEnvironment());
				}
			});
		}
	}
	
	@Override //Based on getMenuBar described in superclass
	// initializes the menubar for this window
	protected JMenuBar getMenuBar() {
		JMenuBar menuBar = super.getMenuBar();
		// The window itself is the listener, so these menu entries come back through
		// executeActions and are matched against BTN_LOAD_SQL and BTN_SAVE_SQL.
		appendToMenu("File", new String [] { BTN_LOAD_SQL,BTN_SAVE_SQL, "Exit" }, true, menuBar,this);
		return menuBar;
	}

	@Override //Based on a method described in superclass
	protected void loadSettings() {
		super.loadSettings();
		// The settings keys timeout, threads, options and sql pair up with those written in
		// saveSettings.
		this.inQueryTimeout.setText(settings.getString("timeout"));
		this.inThreads.setText(settings.getString("threads"));
		this.inOptions.setText(settings.getString("options"));
		this.inSql.setText(settings.getString("sql"));
	}
	@Override //Based on a method described in superclass
	protected void saveSettings() {
		super.saveSettings();
		settings.set("timeout", this.inQueryTimeout.getText());
		settings.set("threads", this.inThreads.getText());
		settings.set("options", this.inOptions.getText());
		settings.set("sql", this.inSql.getText());
	}

	/**
	 * Holds the run options read from the inputs; the zero defaults are overwritten in
	 * executeActions before doAll sees them.
	 */
	public class UserParameters {
		public String options="";
		public int queryTimeout=0;
		public int numThreads=0;
	}

	@Override //extends the actions handled in superclass
	public void executeActions(String action) throws Throwable{
		// Load and save of the SQL text are handled before the display is touched; every other
		// action validates the numeric inputs first, so bad values stop here instead of inside the
		// analysis.
		asyncRunFinished = false;
		if (action.equals(BTN_SAVE_SQL)) {
			UIFil.write(inSql.getText(),this);	
		} else if (action.equals(BTN_LOAD_SQL)) {
			String txt;
			if ((txt=UIFil.read(this))!=null) inSql.setText(txt);
		} else {
			display.setAsynchronous(false);
			//Error checking in all the applicable inputs to prevent further propagation when reading in the doX methods
			inQueryTimeout.validate();
			inThreads.validate();
			UserParameters param=new UserParameters();
			param.options = inOptions.getText();
			param.queryTimeout=inQueryTimeout.getInt(0);
			param.numThreads=inThreads.getInt(0);

			if (btnGenerateRules.action().equals(action)) {
				// The three run buttons differ only in the generate and run flags: generate only
				// is (true, false), run only (false, true), and both (true, true).
				doAll(param,true,false,optRules.isSelected(OPT_FPC),optRules.isSelected(OPT_MUTANTS));
			} else if (btnRunRules.action().equals(action)) {
				doAll(param,false,true,optRules.isSelected(OPT_FPC),optRules.isSelected(OPT_MUTANTS));
			} else if (btnGenerateAndRunRules.action().equals(action)) {
				doAll(param,true,true,optRules.isSelected(OPT_FPC),optRules.isSelected(OPT_MUTANTS));
			} else if (btnCoverageDetails.action().equals(action)) {
				launchEditorWithComparisonDetails();
			} else if (btnMagnifyQueryCell.action().equals(action)) {
				launchEditorWithDetails(inQuerySummaryTable);
			} else if (btnMagnifyRuleCell.action().equals(action)) {
				launchEditorWithDetails(inRulesForQueryTable);
			} else if (btnVisualComparison.action().equals(action)) {
				launchEditorWithComparison();
			} else if (btnReset.action().equals(action)) {
				resetCoverage();
			} else if (btnTruthTable.action().equals(action)) {
				// The truth table gets the selected query re-parsed and re-written, the same form
				// used for the visual comparison.
				String sql = getSelectedSql(inQuerySummaryTable);
				new SQLRulesTruthTable(sql, this.cp);
			} else {
				super.executeActions(action);
			}
		}
	}

	@Override  //based on a method in superclass
	public void  valueChanged(ListSelectionEvent event){
		// Only selection changes on the summary table with a non-negative index refresh the
		// details.
		if (event.getSource()==inQuerySummaryTable.getSelectionModel() && event.getFirstIndex() >= 0) {
			// Update the display with the details for the selected row
			display.showRulesDetailTable();
		}
	}

	private void launchEditorWithDetails(XJTable table) {
		try {
			// With no selection getSelectedRow returns -1 and the lookup throws, which the catch
			// turns into a message; outside production the cell text is also written to
			// visual.editor.txt in the working directory.
			String tableText=(String)table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
			if (!SQLToolsConfig.isProductionEnvironment()) {
				Fil.write("visual.editor.txt", tableText);	
			}
			new UIEditWindow(30,80,"Content of selected cell",tableText);
		} catch (Exception e) {
			messageWindow("Error","Can't open dialog, please check whether there is any selected cell in the table");
		}
	}

	private void launchEditorWithComparison() {
		//show the differences between the original (left side) and a rule (right side)
		String originalSql = getSelectedSql(inQuerySummaryTable);
		Log.write("Query original: " + originalSql);
		String ruleSql = getSelectedSql(inRulesForQueryTable);
		Log.write("Rule to compare: " + ruleSql);

		Diffs df = new Diffs();
		String html = df.getDiffsHtml(originalSql, ruleSql);
		
		// The HTML is written to a file in the working directory and opened through a relative
		// file URL, so both steps depend on the same current directory.
		Fil.write("visual.compare.html", html);
		new UIEditWindowHtml(30,80,"Visual comparison of selected row","file:visual.compare.html");
	}

	private String getSelectedSql(XJTable table) {
		String sql="";
		try {
			// The sql column is parsed and written back with SQLWriter so the text shown is
			// regenerated from the parse rather than copied from the cell.
			String sqlInTable = table.getStringAt(table.getSelectedRow(), "sql");
			SQLWriter writer = new SQLWriter(false,true,false,false);
			writer.write(new SQLParser(sqlInTable).getXML());
			sql=writer.toString();
		} catch (RuntimeException e) {
			errorMessage("Can't find any query at the selected row");
		}
		return sql;
	}

	private void resetCoverage() {
		// reset coverage fields to indicate "not evaluated" status
		setStatus("Reset coverage...");
		// Null entries in allRules are skipped; the display numbers queries from 1, so index i is
		// passed as i+1, matching the query ID shown in the details window.
		for (int i=0;i<display.allRules.size();i++) {
			if (display.allRules.get(i)!=null) {
				SQLRunner runner=new SQLRunner(display.allRules.get(i));
				runner.reset();	
				display.resetRulesExecution(i+1); // to update the count
			}
		}
		display.showStatus(); 
	}

	/**
	 * Each call opens a new connection from the current connection panel fields under the name
	 * dboriginal.
	 */
	private Data getData() {
		DataConnection conn = new DataConnection(cp.inDriver.getText(),cp.inUrl.getText(),
				cp.inUser.getText(),cp.inPassword.getText());
		return new Data("dboriginal",conn);
	}

	private SchemaReader getSchemaReader(Data db) {
		SchemaReaderJdbcData sr = new SchemaReaderJdbcData(db,cp.inCatalog.getText(),cp.inSchema.getText());
		// Enables caching in the JDBC-backed schema reader returned to callers.
		sr.setUseCache(true);
		return sr;
	}

	//Factory of new data connections, used for recovery during the analysis
	public class DataFactory implements SQLRunnerRecoveryInterface {
		@Override
		public Data getNewData() {
			return getData();
		}
		public DataPool getNewDataPool() {
			return new DataPool(new DataFactory());
		}
	}
	//Auxiliary class used only to pass the SchemaReader class as a parameter
	public class SchemaReaderFactory {
		public SchemaReader getReader(Data db) {
			return getSchemaReader(db);
		}
	}

	/**
	 * Example: after a generate, the user edits the query text and presses "Only Run"; the text no
	 * longer equals lastSQLUsed, so the changed-SQL message is shown and doGenerate becomes true.
	 */
	public void doAll(UserParameters param,boolean doGenerateParam,boolean doRun,boolean fpc, boolean mut) {
		boolean doGenerate=doGenerateParam;
		// "Only Run" still regenerates when no text has been parsed yet (lastSQLUsed is still
		// empty) or the SQL text differs from the one last parsed.
		if(doRun && !doGenerate && (lastSQLParser==null || !lastSQLUsed.equals(inSql.getText()))) {
			if (lastSQLUsed.equals(""))
				messageWindow("Initialize","Rules are going to be generated before evaluation");
			else
				messageWindow("SQL Changed","SQL queries have changed since last run. Rules are going to be regenerated");
			doGenerate=true;
		}
		display.setAsynchronous(false);
		display.showStatus("Doing tasks...");

		// Opens a connection only to read the platform info and closes it before any parsing, so a
		// bad connection fails here and leaves the cached parser and text unchanged.
		this.lblPlatformInfo.setText("");
		display.showStatus("Checking database connection to original database");
		Data db=getData();
		SchemaReader sr = getSchemaReader(db);
		lblPlatformInfo.setText(sr.getPlatformInfo());
		Log.writeAlways(lblPlatformInfo.getText());
		db.close();

		// Parse the set of input SQL queries
		if(doGenerate) {
			display.showStatus("Parsing SQL query set ...");
			// The whole text is parsed as one set; the count is logged before and after
			// removeDuplicates so the log shows how many repeated queries were dropped.
			lastSQLParser =  new SQLParser( inSql.getText());//Parse entire query set
			display.showStatus("Parsing SQL query set - removing duplicates ...");
			Log.write("SQLRules.doShrink: Total of queries (with duplicates): "+lastSQLParser.getCount());
			lastSQLParser.removeDuplicates();
			Log.write("SQLRules.doShrink: Total of queries (without duplicates): "+lastSQLParser.getCount());
		}
		// Recorded once the text is parsed, before processing, so the next "Only Run" compares
		// against this text and a text that failed to parse is parsed again.
		lastSQLUsed=inSql.getText();
		// When doGenerate stays false, the parser cached by an earlier call is reused as it is.
		doProcess(display, lastSQLParser,cp,param,doGenerate,doRun,fpc,mut);
	}

	public void doProcess(final SQLRulesStatusDisplay display, final SQLParser parser,
			final SQLToolsTemplate.ConnectionPanel cp,final UserParameters param,final boolean doGenerate,final boolean doRun,final boolean fpc, final boolean mut) {
		// The process object gets its own cloned parser and a connection factory instead of an
		// open connection.
		final SQLRulesAnalysisProcess analysisProcess = 
				new SQLRulesAnalysisProcess(new DataFactory(), display, parser.cloneParser(),cp,param,doGenerate,doRun,fpc,mut);
		Log.deferredReset();
		// In asynchronous mode construct runs off the event thread and returns any
		// RuntimeException as its value, so finished, which runs on the event thread, can tell
		// success from failure.
		if (asyncRunMode) {
			this.display.setAsynchronous(true);
			final SwingWorker worker = new SwingWorker(){
				TimeCounter timer=new TimeCounter();

				@Override
				public Object construct(){
					try {
						analysisProcess.run();
						return null;
					} catch (RuntimeException e) {
						Log.exceptionAlways("SQLRules.doProcess",e);
						return e;
					}
				}
				@Override
				public void finished(){
					// doFinishActions runs in both branches; on success the elapsed time is shown
					// with one decimal, e.g. 12345 ms becomes round(123.45) = 123, then 12.3
					// (sec).
					RuntimeException e = (RuntimeException)getValue();
					if(e == null){
						doFinishActions();
						timer.write();
						display.showStatus("Done, "+Math.round(timer.getMilliSeconds()/(double)100)/(double)10+" (sec)");
					}else{
						doFinishActions();
						display.errorMessage(e.toString());
					}
					asyncRunFinished=true;
				}
			};
			worker.start();
		} else {
			// In synchronous mode an exception from run propagates to the caller, skipping
			// doFinishActions and leaving asyncRunFinished false.
			this.display.setAsynchronous(false);
			analysisProcess.run();
			doFinishActions();
			asyncRunFinished=true;
		}
	}
	
	// template method to be overridden by subclasses if any additional actions are needed after analysis
	public void doFinishActions() {
	}

	/**
	 * Clears the status display.
	 */
	public void doReset() {
		display.reset();
	}

	private void launchEditorWithComparisonDetails() {
		try {
			// The check rejects the last row: with 4 rows, rows 0 to 2 pass and row 3 shows the
			// message; with no selection (-1) it passes and the lookup below throws into the
			// catch.
			if (inQuerySummaryTable.getSelectedRow()+1>=inQuerySummaryTable.getRowCount()) {
				messageWindow("Error","A valid row must be selected");
				return;
			}
			// The row index is used directly as the index into allRules, while the title shows it
			// as a query ID counted from 1.
			SQLRuleXml ruleXml = new SQLRuleXml(display.allRules.get(inQuerySummaryTable.getSelectedRow()));
			new SQLRulesDetailsWindow(ruleXml.getRulesRoot(), "Rule coverage details. Query ID: "+(inQuerySummaryTable.getSelectedRow()+1));
			if (!SQLToolsConfig.isProductionEnvironment()) {
				// Outside production the rule XML is also saved to visual.editor.details.xml in
				// the working directory.
				Fil.write("visual.editor.details.xml", ruleXml.toXml());
			}
		} catch (Exception e) {
			messageWindow("Error","Can't open dialog, please check whether there is any selected cell in the Rules/Mutants table");
		}
	}
}
