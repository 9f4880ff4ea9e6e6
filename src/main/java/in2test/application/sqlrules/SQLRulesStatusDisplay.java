/*
 * Holds the per-query summary XML and generated rule XML of an analysis run, and pushes status
 * text and the summary table to the SQLRules window it was built with. createRuleSummary appends a
 * summary element with a 1-based id together with a null placeholder in allRules, so index
 * queryId-1 in rulesSummaryList and allRules always refers to the same query. setRuleSummary,
 * getRuleSummary and resetRulesExecution address entries by that 1-based queryId. reset replaces
 * all result holders, so ids start again at 1 for the next run.
 */
package in2test.application.sqlrules;

import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import javax.swing.SwingUtilities;

/**
 * Object used in a SQLRules analysis process to display results in the GUI 
 */
public class SQLRulesStatusDisplay implements SQLRunnerStatusInterface { 
	
	/**
	 * Assigned only by the SQLRules constructor; every display method reaches the GUI through it.
	 */
	private SQLRules w = null;

	/**
	 * When true, showStatus(String) queues the update on the Swing event thread instead of running
	 * it on the caller's thread.
	 */
	private boolean asynchronous = false; /// allows for asynchronous display of status messages
	private TimeCounter timer = null;

	public String fpcVersion = "";
	public String mutVersion = ""; 

	/**
	 * One entry per query, at index queryId-1; it stays null until rules for that query are
	 * generated.
	 */
	public XNodeList allRules = new XNodeList();
	public XNode rulesSummaryXml = XNode.newDocument("<rulessummary/>");
	/**
	 * Holds the same summary elements that are appended to rulesSummaryXml, so an entry can be
	 * reached by index without walking the XML.
	 */
	public XNodeList rulesSummaryList = new XNodeList();
	
	public SQLRulesStatusDisplay() {
	}
	

	public synchronized void showRuleStatus(String ruleType, int ruleId) {
		showStatus("Processing "+ruleType+" "+ruleId);
	}
	
	/**
	 * Synchronized so that runner threads reporting progress write to the window one at a time.
	 */
	public synchronized void showStatus(String status) {
		if (asynchronous) {
			Runnable doWorkRunnable = new Runnable() {
				public void run() {
					w.setStatus(status);
				}	
			};
			SwingUtilities.invokeLater(doWorkRunnable);
		}
		else w.setStatus(status);
	}


	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous=asynchronous;
	}
	
	
	public SQLRulesStatusDisplay(SQLRules w)  {
		this.w = w;
	}
	
	
	/**
	 * Clears the visible summary table and swaps in fresh holders, which drops the old ids.
	 */
	public void reset() {
		w.inQuerySummaryTable.clearResultSet();
		allRules = new XNodeList();
		rulesSummaryXml = XNode.newDocument("<rulessummary/>");
		rulesSummaryList = new XNodeList();
	}


	public void errorMessage(String e)
	{
		w.errorMessage(e);
	}
	
	
	public void resetTimer() {
		timer = new TimeCounter(); 
	}

	public void stopTimer() {
		if (timer != null) timer.pause();  
	}



	/**
	 * The id is the list size plus one before the add, so the first call gives id 1 and the third
	 * gives 3. The null in allRules keeps both lists the same length.
	 */
	public void createRuleSummary() {
		XNode ruleSummary = rulesSummaryXml.ownerDocument().createElement("summary");
		ruleSummary.setAttribute("id", String.valueOf(rulesSummaryList.size() + 1));
		rulesSummaryList.add(ruleSummary);
		rulesSummaryXml.appendChild(ruleSummary);
		allRules.add((XNode)null);
	}

	
	public void setRuleSummary(int queryId, String fieldName, String value) {
		XNode xText = rulesSummaryList.get(queryId-1).addChildNode(fieldName);
		xText.setInnerText(value);
	}

	/**
	 * Returns the text of the first child whose name matches ignoring case, or "" when there is
	 * none, so an absent error field reads as no error.
	 */
	public String getRuleSummary(int queryId, String fieldName) {
		XNode ruleSummary = rulesSummaryList.get(queryId-1);
		XIterator xi = ruleSummary.getIterator();
		while(xi.hasNext()) {
		  if (xi.getNode().name().equalsIgnoreCase(fieldName)) {
			  return xi.getNode().innerText();
		  }
		}
		return "";
	}
	
	
	/**
	 * Use this to create an asynchronous status writer.
	 * This can be invoked from outside of the AWT thread
	 * This will gather up the items as passed and show them in the GUI thread
	 */
	private void showStatus(XNode tablesSummary, XNode rulesSummary, long time) {
		// Always deferred with invokeLater, whatever the asynchronous flag says, so worker threads
		// never touch the table directly.
		Runnable doWorkRunnable = new Runnable() {
			public void run() {
				showRulesTable(rulesSummary);
				showTimerValue(time);
			}	
		};
		SwingUtilities.invokeLater(doWorkRunnable);
	}

	public void showStatus() {
		// The time is -1 when resetTimer has never been called.
		showStatus(null, rulesSummaryXml, (timer==null ? -1 : timer.getMilliSeconds()));
	}
	
	
	private void showRulesTable(XNode rulesSummary) {
		if (rulesSummary != null) {
			// The columns are declared again on every redraw before loading. The "%cov" column
			// takes the dead and count columns as its inputs.
			w.inQuerySummaryTable.clearResultSet();
			w.inQuerySummaryTable.getModel().addColumn("id", Integer.valueOf(0), "TOTAL");
			w.inQuerySummaryTable.getModel().addColumn("sql", null, null);
			w.inQuerySummaryTable.getModel().addColumn("error", null, null);
			w.inQuerySummaryTable.getModel().addColumn("count", Integer.valueOf(0), "int");
			w.inQuerySummaryTable.getModel().addColumn("countt", Integer.valueOf(0), "int");
			w.inQuerySummaryTable.getModel().addColumn("dead", Integer.valueOf(0), "int");
			w.inQuerySummaryTable.getModel().addColumn("deadt", Integer.valueOf(0), "int");
			w.inQuerySummaryTable.getModel().addColumn("errors", Integer.valueOf(0), "int");
			w.inQuerySummaryTable.getModel().addColumn("%cov", Integer.valueOf(0), "percent", "dead", "count");
			w.inQuerySummaryTable.getModel().addColumn("errlist", null, null);
			w.inQuerySummaryTable.setAutoFitColumns(false);
			w.inQuerySummaryTable.loadResultSet(rulesSummary);
			w.inQuerySummaryTable.selectLastPosition(false, true);
			w.inQuerySummaryTable.selfAdjustColumns();
		}
	}


	/**
	 * Static, so it is shared by all instances. It remembers which query the detail table last
	 * showed, so the previous row is reselected only when the same query is shown again.
	 */
	private static int lastQuerySelected = -1;
	public void showRulesDetailTable() {
		
		if (w.inQuerySummaryTable.getSelectedRow() < 0) return;
		
		try {
			// The TOTAL row has no rules of its own, so the detail table is just cleared.
			if ("TOTAL".equals(w.inQuerySummaryTable.getStringAt(w.inQuerySummaryTable.getSelectedRow(), "id"))) {
				w.inRulesForQueryTable.clearResultSet();
				return;
			}

			int queryId = w.inQuerySummaryTable.getIntAt(w.inQuerySummaryTable.getSelectedRow(), "id");
			SQLRuleXml ruleXml = new SQLRuleXml(allRules.get(queryId-1));
			int selectedRow = w.inRulesForQueryTable.getSelectedRow(); 
			w.inRulesForQueryTable.clearResultSet();
			w.inRulesForQueryTable.noignoreColumn("error");
			w.inRulesForQueryTable.loadResultSet(ruleXml.getRulesRoot());
			// try to select the same row as the last query.  This should be the same if the query has not changed
			if (selectedRow >= 0 && selectedRow < w.inRulesForQueryTable.getRowCount() && lastQuerySelected == queryId) w.inRulesForQueryTable.selectRow(selectedRow);
			lastQuerySelected = queryId;
		} catch (RuntimeException e) {
			Log.write("SQLRulesStatusDisplay.showRulesDetailTable: Exception", e);
			w.inRulesForQueryTable.clearResultSet();
		}
	}
	

	public void showTimerValue(long time) {
	}
	

	/**
	 * Blanks only the execution results; "count" and the sql and error children are kept, so a
	 * rerun starts from the generated rules. An existing errlist is emptied, not removed.
	 */
	public void resetRulesExecution(int queryId) {
		XNode ruleSummary = rulesSummaryList.get(queryId-1);
		ruleSummary.setAttribute("dead", "");
		ruleSummary.setAttribute("deadt", "");
		ruleSummary.setAttribute("countt", "");
		ruleSummary.setAttribute("errors", "");
		XNode xErr = ruleSummary.getChildByName("errlist");
		if (xErr != null) xErr.setInnerText("");
	}

	

}
