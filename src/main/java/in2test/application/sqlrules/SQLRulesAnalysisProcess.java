package in2test.application.sqlrules;

import in2test.application.services.SqlFpcServiceFacade;
import in2test.application.services.SqlMutationServiceFacade;
import in2test.sql.query.SQLQuery;
import in2test.sql.query.SQLQueryFacade;
import in2test.sql.query.io.SQLParser;
import in2test.sql.query.io.SQLWriter;
import in2test.sql.query.params.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ProcessorTask;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerThreaded;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.VirtualMemory;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.concurrent.ThreadPoolExecutor;

public class SQLRulesAnalysisProcess
{
	SQLRules.DataFactory beforeData;
	SQLRulesStatusDisplay display;
	SQLParser parser;
	SQLToolsTemplate.ConnectionPanel cp;
	SQLRules.UserParameters param;
	boolean doGenerate, doRun, fpc, mut;
	
	/**
	 * Keeps the settings and flags for one analysis run; run() generates rules for every parsed
	 * query and/or executes them.
	 */
	public SQLRulesAnalysisProcess(SQLRules.DataFactory beforeData,
			SQLRulesStatusDisplay display,
			SQLParser parser,
			SQLToolsTemplate.ConnectionPanel cp, 
			SQLRules.UserParameters param, 
			boolean doGenerate,
			boolean doRun,
			boolean fpc,
			boolean mut)
	{
		this.beforeData=beforeData;
		this.display=display;
		this.parser=parser;
		this.cp=cp;
		this.param=param;
		this.doGenerate=doGenerate;
		this.doRun=doRun;
		this.fpc=fpc;
		this.mut=mut;
	}

	/**
	 * Generation is sequential per query; execution is handed to the parallel processor, so
	 * queries may still be running when the loop ends.
	 */
	public void run() {
		
		int queryTimeout = param.queryTimeout;
		
		int numRuleThreads = param.numThreads;
        // A zero or negative thread setting is clamped to 1, so the pools always get at least one
        // thread.
        if (numRuleThreads < 1) numRuleThreads = 1;
        int numRunnerThreads = numRuleThreads;
                
		ParalellProcessor processor = null;
		ThreadPoolExecutor taskPool = null;
		DataPool beforeDataPool = null;
		
        // Every pool created here is released in the finally block, even when generation or
        // submission throws.
        try
        {
	      	// get database pools.
	        ParalellProcessor.startMonitor(true);
			ThreadPoolExecutor runnerPool = ParalellProcessor.getTaskPool(numRunnerThreads);
			processor = new ParalellProcessor("runner",numRunnerThreads,numRunnerThreads,runnerPool);
			taskPool = ParalellProcessor.getTaskPool(numRuleThreads);
			beforeDataPool = beforeData.getNewDataPool();
			
			int queryCount = parser.getCount();

			if (doGenerate) {
				display.reset();
				// Summary ids are 1-based, so query i is always at index i in rulesSummaryList and
				// allRules.
				for (int i = 0; i < queryCount; i++) {
					// add rulesSummary for all rules
					display.createRuleSummary();
				}
				display.showStatus();
			}

			for (int i = 0; i < queryCount; i++) {
				int queryId = i+1;
				String type="";
				if (mut) type="m";
				else type="f";
				
				String sql = "";
				String sSchema="";
				String error = "";
				
				// Errors are caught per query, so one failing query does not stop the remaining
				// ones.
				if (doGenerate) {
					try {
						String viewName = "";
						SQLQuery sQuery = new SQLQuery(parser.getXML(i));
						sQuery.transformToEquivalentSelect();
						sql = parser.getParsedSQL(i);
						if (sQuery.getView()!=null) {
							viewName = sQuery.getView().firstChild().innerText();
							// For a view, the SQL is rewritten from the transformed XML and
							// prefixed with a comment line naming the view, e.g. "--v1\nSELECT
							// ...".
							sql = "--"+viewName+"\n"+SQLWriter.getSQL(sQuery.getXML());
						}
						SQLQueryFacade facade = new SQLQueryFacade(cp.inDriver.getText(), cp.inUrl.getText(), cp.inUser.getText(), cp.inPassword.getText());
						sSchema = facade.getSchemaXml(cp.inCatalog.getText(), cp.inSchema.getText(), sql);
					}
					catch (RuntimeException e) {
						Log.write("SQLRulesAnalysisProcess.RuntimeException", e);
						error = e.toString();
					}
					display.setRuleSummary(queryId, "sql", sql);
					// The error field is written only when non-empty, because later steps treat an
					// empty value as success.
					if (!error.equals("")) display.setRuleSummary(queryId, "error", error);

					if (error.equals("")) {

						try {
							String rules = "";
							display.showStatus("Generating rules for query " + queryId);
							if (type.equals("f")) {
								SqlFpcServiceFacade fpcFacade = new SqlFpcServiceFacade(SQLRules.getSqlFpcUrl());
								rules = fpcFacade.getRulesXml(sql, sSchema, param.options);
							} else if (type.equals("m")) {
								Log.write("Percent memory used: " + new VirtualMemory().getMemoryUsed());
								SqlMutationServiceFacade mutFacade = new SqlMutationServiceFacade(SQLRules.getSqlMutationUrl());
								rules = mutFacade.getMutantsXml(sql, sSchema, param.options);
							} else {
								throw new In2testException("QAShrink.doCoverageAnalysis", "Illegal rule type " + type);
							}
							
							SQLRunner xRule = new SQLRunner(rules, false);
							xRule.initializeRuleCount();
							// Fills the null slot that createRuleSummary reserved for this query, under the
							// processor lock that the runner tasks of earlier queries use.
							processor.lock();
							try {
								display.allRules.set(i, xRule.toXNode());
								display.rulesSummaryList.get(queryId - 1).setAttribute("count", String.valueOf(xRule.getCount()));
							} finally {
								processor.unlock();
							}
						}
						catch (RuntimeException e) {
							Log.write("SQLRulesAnalysisProcess.RuntimeException", e);
							error = e.toString();
						}
						if (!error.equals("")) display.setRuleSummary(queryId, "error", error);
						
					}
					display.showStatus();
				}

				// The error is read back from the summary rather than the local, so with
				// doGenerate off the gate comes from the last generation.
				error = display.getRuleSummary(queryId, "error");
				if (doRun && error.equals("")) {
					display.showStatus("Executing rules for query " + queryId);
					DataParameters queryParam = parser.getDataParameters(i);
					// The parameters are cloned so that each submitted task owns its copy.
					doCoverageAnalysis(queryId, processor, beforeDataPool, taskPool, numRuleThreads, queryTimeout, 
							queryParam.cloneParameters(), beforeData, display, display.rulesSummaryList.get(i), display.allRules, type, doRun);
					System.gc();
				}
			}

			display.showStatus();
			// Called only after every query's task has been submitted and before the pools are
			// shut down below.
			processor.mainGetFinalResult();
			display.showStatus();
		} finally {
			ParalellProcessor.startMonitor(false);
			// Null checks cover failures that happen before a pool was created.
			if (processor != null) processor.shutdown();
			if (taskPool != null) taskPool.shutdownNow();
			if (beforeDataPool != null) beforeDataPool.close();
		}
	}
	
	
	/**
	 * Builds a threaded runner from the query's generated rules and submits it; results are
	 * written later by RunnerProcessor.
	 */
	private void doCoverageAnalysis(
			int queryId, // used to associate results
			ParalellProcessor processor, // the processor the runner task is submitted to
			DataPool dbPool, // the pool of databases
			ThreadPoolExecutor taskPool, // the thread pool of idle threads
			int numThreads, // number of threads to use in this processing
			int queryTimeout, //timeout for query
			DataParameters param, // the parameters to the query to be executed
			SQLRunnerRecoveryInterface connectionRecoveryObject, /// an object to recreate the database connection object
			SQLRulesStatusDisplay display, // place to save intermediate results
			XNode ruleSummary, // the object to put results in
			XNodeList allRules, // the object with the results
			String type, /// mutation or feasibility
			boolean doRun
			) {
		
		// Expects allRules to already hold this query's rules at queryId-1.
		SQLRunnerThreaded runner = new SQLRunnerThreaded(allRules.get(queryId-1));
		runner.setStatusDisplay(display);
		runner.setStatusPrefix("Query "+queryId+" ");
		runner.setTimeout(queryTimeout);
		RunnerProcessor runnerProcessor = new RunnerProcessor(runner,
				queryId, // used to associate results
				dbPool, // the pool of databases
				taskPool, // the thread pool of idle threads
				numThreads, // number of threads to use in this processing
				param, // the parameters to the query to be executed
				beforeData,
				display, // place to save intermediate results
				ruleSummary, // the object to put results in
				allRules, // the object with the results
				type,
				doRun
				);

		processor.mainSubmitTask(runnerProcessor);

	}
	
	
	/**
	 * One task per query; several of them may finish at the same time and write into the shared
	 * display.
	 */
	private class RunnerProcessor extends ProcessorTask {
		SQLRunnerThreaded runner;
		int queryId; // used to associate results
		DataPool dbPool; // the pool of databases
		ThreadPoolExecutor taskPool; // the thread pool of idle threads
		int numThreads; // number of threads to use in this processing
		DataParameters param; // the parameters to the query to be executed
		SQLRunnerRecoveryInterface connectionRecoveryObject; /// an object to recreate the database connection object
		SQLRulesStatusDisplay display; // place to save intermediate results
		XNode ruleSummary; // the object to put results in
		XNodeList allRules; // the object with the results
		String type; /// mutation or feasibility
		boolean doRun;
		

		public RunnerProcessor (SQLRunnerThreaded runner,
			int queryId, // used to associate results
			DataPool dbPool, // the pool of databases
			ThreadPoolExecutor taskPool, // the thread pool of idle threads
			int numThreads, // number of threads to use in this processing
			DataParameters param, // the parameters to the query to be executed
			SQLRunnerRecoveryInterface connectionRecoveryObject, /// an object to recreate the database connection object
			SQLRulesStatusDisplay display, // place to save intermediate results
			XNode ruleSummary, // the object to put results in
			XNodeList allRules, // the object with the results
			String type, /// mutation or feasibility
			boolean doRun
			){
			this.runner=runner;
			this.queryId=queryId;
			this.dbPool=dbPool;
			this.taskPool=taskPool;
			this.numThreads=numThreads;
			this.param=param;
			this.connectionRecoveryObject=connectionRecoveryObject;
			this.display=display;
			this.ruleSummary=ruleSummary;
			this.allRules=allRules;
			this.type=type;
			this.doRun=doRun;
		}

		public void run() {
			
			try {
				begin();
				
				if (doRun) runner.run(dbPool, taskPool, numThreads, true, param, connectionRecoveryObject);

				// The display and summary XML are shared by all runner tasks, so every update
				// happens under the processor lock.
				processor.lock();
				try {
					
					// The version is overwritten by every task that finishes, so the last one to
					// finish wins.
					if (type.equals("f") || type.equals("m")) display.mutVersion = runner.getVersion(true);

					ruleSummary.setAttribute("count", String.valueOf(runner.getCount()));
					ruleSummary.setAttribute("countt", String.valueOf(runner.getCountTry()));
					ruleSummary.setAttribute("dead", String.valueOf(runner.getDead()));
					ruleSummary.setAttribute("deadt", String.valueOf(runner.getDeadTry()));
					ruleSummary.setAttribute("errors", String.valueOf(runner.getErrorCount()));

					if (runner.getErrorCount() > 0) {
						XNode newChild = ruleSummary.ownerDocument().createElement("errlist");
						// Replacing an existing errlist keeps each summary to a single error list
						// when a query is run again.
						newChild = ruleSummary.appendOrReplaceChild(newChild);
						String allErrors = runner.getAllErrorsToString();
						newChild.setInnerText(allErrors);
					}
					
					display.showStatus();
					allRules.set(queryId-1, runner.toXNode());
				} finally {
					processor.unlock();
				}
				
				// Closing and submitting happen outside the lock, so other tasks can publish their
				// results meanwhile.
				runner.close();
				submitResult();
				
			}
			catch (RuntimeException t) {
				// Runtime failures are passed to the processor rather than lost on the worker
				// thread, once the runner's connections are released.
				runner.close();
				throwException(t);
			}
		}
	}
}
