/*
 * Runs a set of SQL rules held in an XML document against a database and stores per-rule and
 * summary counters as XML attributes. The public run methods call runBegin with the main SQL and
 * then, if the summary result is still valid, walk the rule nodes, collect each rule's sql and
 * descriptive elements, and pass them to runARule. runARule calls the subclass's runBody once per
 * parameter row until the rule is found dead, then adds the rule's RuleResult into the summary
 * result rResult. RuleResult reads its numbers from a node's attributes and writes them back after
 * each change, so the attributes carry state from one run to the next. A DataWrapper carries the
 * connection through each rule so error recovery can swap in a new one, which later rules then
 * reuse.
 */
package in2test.sql.runner;

import in2test.sql.query.io.SQLParser;
import in2test.sql.query.params.DataParameters;
import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.dbms.DbmsType;
import in2test.util.sql.Data;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class SQLRunnerBase extends SQLRuleXml 
{
  /**
   * When true, each merge into a summary through RuleResult.add is logged; LOG_RULE does the same
   * for every attribute write in RuleResult.
   */
  public static boolean LOG_QUERY = false;
  public static boolean LOG_RULE = false;
  protected static final boolean LOG_MUTANT = false;
  protected static final boolean LOG_RESOURCES = false;

  // Propiedades del runner
  protected boolean recordTimes = true;
  /**
   * When true, the text of an In2testException is replaced by a fixed placeholder before it is
   * stored, both in run and in runARule.
   */
  protected boolean hideIn2testMessages = false;
  protected RuleResult rResult = null; // Results collector for the rules
  /**
   * Optional; while null, runARule shows no progress.
   */
  protected SQLRunnerStatusInterface statusDisplay = null;
  /**
   * Prepended to log lines and status text; close sets it to null.
   */
  protected String statusPrefix = "";
  // Propiedades del run
  protected int ruleId = 0;
  /**
   * Passed unchanged as the timeout argument of every runBody call.
   */
  protected int queryTimeout = 0;
  protected int fetchSize = 0;
  /**
   * Zero runs every rule; a positive n makes run keep only the nth matching rule and remove all
   * others from the XML.
   */
  protected int doSingleRule = 0;
  /**
   * Pause handed to TimeCounter.sleep after each rule, only when positive.
   */
  protected long debugDelay = 0;
  protected String recoveryQuery = "";
  protected DataParameters recoveryParameters = null;

  /**
   * Once the superclass has loaded the rules, initializeRunner ensures a summary node exists and
   * checks that the rules can run.
   */
  protected SQLRunnerBase(XNode xn)
  {
    super(xn);
    initializeRunner();
  }

  /**
   * Same setup as the XNode constructor, starting from a source string or file.
   */
  protected SQLRunnerBase(String source, boolean isFile)
  {
    super(source, isFile);
    initializeRunner();
  }

  public RuleResult getRuleResult()
  {
    return rResult;
  }

  public void setStatusPrefix(String prefix)
  {
    statusPrefix = prefix;
  }

  public void setTimeout(int timeout)
  {
    queryTimeout = timeout;
  }

  public void setFetchSize(int size)
  {
    fetchSize = size;
  }

  public void setDoSingleRule(int rule)
  {
    // Zero or negative values are ignored, so once a rule is chosen the setter cannot return to
    // running all rules.
    if (rule > 0)
      doSingleRule = rule;
  }

  public void setDebugDelay(long time)
  {
    debugDelay = time;
  }

  protected void waitDebugDelay()
  {
    // Called by run after every rule it processes.
    if (debugDelay > 0)
      TimeCounter.sleep(debugDelay);
  }

  protected void setRecoveryQuery(String sql, DataParameters params)
  {
    recoveryQuery = sql;
    recoveryParameters = params;
  }

  // get methods for the results

  public int getDead()
  {
    // These getters read rResult directly, so they are only usable before close, which sets
    // rResult to null.
    return rResult.dead;
  }
  public int getDeadTry()
  {
    return rResult.deadt;
  }
  public int getCount()
  {
    return rResult.count;
  }
  public int getCountTry()
  {
    return rResult.countt;
  }
  public int getErrorCount()
  {
    return rResult.errorCount;
  }

  public void setDatabaseTime(long time)
  {
    // Adds to the summary's dtime rather than replacing it, then rewrites the summary attributes.
    rResult.updateDatabaseTime(time);
  }

  public void setRecordTime(boolean recordTime)
  {
    recordTimes = recordTime;
  }
  
  public void setHideIn2testMessages(boolean hide)
  {
    hideIn2testMessages = hide;
  }
  
  public class RuleAttributes 
  {
    /**
     * Each field stays an empty string when the rule node has no element of that name.
     */
    public String category = "";
    public String type = "";
    public String subtype = "";
    public String location = "";

    public void fillFromRuleNode(XNode ruleNode)
    {
      // When two elements share a name, the later one wins; run performs the same scan inline and
      // also picks up the sql element.
      XIterator xi2 = ruleNode.getIterator();
      while (xi2.hasNext())
      {
        XNode xn = xi2.getNode();
        if (xn.isElement())
        {
          if (xn.name().equals("category")) category = xn.innerText();
          if (xn.name().equals("type")) type = xn.innerText();
          if (xn.name().equals("subtype")) subtype = xn.innerText();
          if (xn.name().equals("location")) location = xn.innerText();
        }
      }
    }
  }

  public class RuleResult 
  {
    /**
     * Attribute names are protected and not final, so a subclass can store the counters under
     * other names.
     */
    protected String gtimeAttributeName = "gtime";
    protected String qtimeAttributeName = "qtime";
    protected String dtimeAttributeName = "dtime";
    protected String invalidAttributeName = "invalid";
    protected String errorcountAttributeName = "errorcount";
    protected String countAttributeName = "count";
    protected String countTryAttributeName = "countt";
    protected String deadAttributeName = "dead";
    protected String deadTryAttributeName = "deadt";

    /**
     * Node whose attributes mirror the counters; close sets it to null.
     */
    public XNode root;
    public int dead;
    public int deadt;
    /**
     * count counts rules, countt counts executions (one per parameter row), and deadt records the
     * running countt at the moment a rule dies.
     */
    public int count;
    public int countt;
    public int errorCount;
    public int invalid;
    public long qtime;
    public long dtime;
         
    /**
     * Leaves root null, so a subclass using this must set root before read, reset or update.
     */
    protected RuleResult()
    {
    }
    
    public RuleResult(XNode root)
    {
      this.root = root;
      // Loading the stored attributes lets runARule recognise a rule already killed in an earlier
      // run.
      read();
    }
    
    public void reset()
    {
      dead = 0;
      deadt = 0;
      count = 0;
      countt = 0;
      errorCount = 0;
      invalid = 0;
      qtime = 0;
      dtime = 0;
      // Only the in-memory counters and the error child change here; attributes stay as they were
      // until an update call.
      root.removeChildByName("error");    
    }
    
    public void read()
    {
      // An empty attribute leaves the field at its current value; non-numeric text makes parseInt
      // throw NumberFormatException.
      String s = root.getAttribute(deadAttributeName);
      if (!"".equals(s))
        dead = Integer.parseInt(s);
      //
      s = root.getAttribute(deadTryAttributeName);
      if (!"".equals(s))
        deadt = Integer.parseInt(s);
      //
      s = root.getAttribute(countAttributeName);
      if (!"".equals(s))
        count = Integer.parseInt(s);
      //
      s = root.getAttribute(countTryAttributeName);
      if (!"".equals(s))
        countt = Integer.parseInt(s);
      //
      s = root.getAttribute(errorcountAttributeName);
      if (!"".equals(s))
        errorCount = Integer.parseInt(s);
      //
      s = root.getAttribute(invalidAttributeName);
      if (!"".equals(s))
        invalid = Integer.parseInt(s);
      //
      s = root.getAttribute(qtimeAttributeName);
      if (!"".equals(s))
        qtime = Integer.parseInt(s);
      //
      s = root.getAttribute(dtimeAttributeName);
      if (!"".equals(s))
        dtime = Integer.parseInt(s);
    }
    
    public void update()
    {
      // Uses the runner's recordTimes; the overloads below let the caller choose the flag or the
      // target node.
      update(root, recordTimes);
    }

    public void update(boolean recordTimes)
    {
      update(root, recordTimes);
    }

    public void update(XNode thisNode)
    {
      update(thisNode, recordTimes);
    }

    private void update(XNode thisNode, boolean recordTimes)
    {
      // While count is 0 the counters are written as empty, so a result never tried carries no
      // numbers: count=0, dead=0 clears dead, but count=3, dead=0 writes dead="0". invalid is
      // always cleared at zero, so a valid result holds invalid="" rather than "0".
      boolean zeroToNull = (count == 0);
      setAttribute(thisNode, countAttributeName, count, zeroToNull);
      setAttribute(thisNode, countTryAttributeName, countt, zeroToNull);
      setAttribute(thisNode, deadAttributeName, dead, zeroToNull);
      setAttribute(thisNode, deadTryAttributeName, deadt, zeroToNull);
      setAttribute(thisNode, errorcountAttributeName, errorCount, zeroToNull);
      setAttribute(thisNode, invalidAttributeName, invalid, true);
      // With recordTimes false, the time attributes keep whatever they already held.
      if (recordTimes)
      {
        setAttribute(thisNode, qtimeAttributeName, qtime, zeroToNull);
        setAttribute(thisNode, dtimeAttributeName, dtime, zeroToNull);
      }
      if (LOG_RULE)
        Log.write("--dead=" + dead + " count=" + count +
                  " errorcount=" + errorCount + " qtime=" + qtime);
    }

    private void setAttribute(XNode thisNode, String name, String value, 
                              boolean zeroToNull)
    {
      // A zero or empty value is cleared only if the attribute is currently non-empty, avoiding a
      // needless write; any other value is written as given.
      if ((value.equals("") || value.equals("0")) && zeroToNull)
      {
        if (!thisNode.getAttribute(name).equals(""))
          thisNode.setAttribute(name, "");
      }
      else
      {
        thisNode.setAttribute(name, value);
      }
 
    }

    private void setAttribute(XNode thisNode, String name, int value, 
                              boolean zeroToNull)
    {
      // The int and long overloads only format the number with String.valueOf.
      setAttribute(thisNode, name, String.valueOf(value), zeroToNull);
    }

    private void setAttribute(XNode thisNode, String name, long value, 
                              boolean zeroToNull)
    {
      setAttribute(thisNode, name, String.valueOf(value), zeroToNull);
    }

    public void update(boolean dead, long queryTime, String msgErr)
    {
      // Shorthand for one rule with one execution.
      update(1, 1, dead, queryTime, msgErr);
    }
    
    /**
     * Counters are additive. On a fresh result, three parameter rows passed as (1,1,false),
     * (0,1,false), (0,1,true) give count 1, countt 3, dead 1 and deadt 3. msgErr must be non-null;
     * a non-empty one adds an error and replaces the stored message.
     */
    public void update(int count, int countt, boolean dead, long queryTime, String msgErr)
    {
      this.count += count;
      this.countt += countt;
      if (dead)
      {
        this.dead++;
        this.deadt += this.countt;
      }
      this.qtime += queryTime;
      if (!msgErr.equals(""))
      {
        errorCount++;
        updateErrorElement(msgErr);
      }
      update();
    }
    
    public void updateError(String msgErr)
    {
      // Counts and stores the message like the full update, leaving the other counters untouched,
      // and still rewrites the attributes.
      if (!msgErr.equals(""))
      {
        errorCount++;
        updateErrorElement(msgErr);
      }
      update();
    }

    private void updateErrorElement(String msgErr)
    {
      // At most one error child is kept; each new message overwrites the previous text.
      XNode xErr = root.getChildByName("error");
      if (xErr == null)
        xErr = root.addChildNode("error");
      xErr.setInnerText(msgErr);
    }

    public void updateRuleTime(long ruleTime)
    {
      this.qtime += ruleTime;
      update();
    }
    
    public void updateDatabaseTime(long databaseTime)
    {
      this.dtime += databaseTime;
      update();
    }
    
    public void invalidate(String msgErr)
    {
      // Marks the result invalid and counts an error. Writing with recordTimes false leaves the
      // time attributes untouched. run checks isValid and skips every rule once the summary is
      // invalidated.
      updateErrorElement(msgErr);
      invalid = 1;
      errorCount++;
      update(false);
    }

    public void setGlobalTime(long globalTime)
    {
      // Written directly rather than through update, and skipped entirely when times are not
      // recorded.
      if (recordTimes)
        root.setAttribute(gtimeAttributeName, String.valueOf(globalTime));
    }
    
    public boolean isValid()
    {
      return invalid == 0;
    }
    
    public boolean isDead()
    {
      return dead > 0;
    }
    
    public boolean isError()
    {
      return errorCount > 0;
    }
    
    /**
     * Synchronized on the receiving result. invalid is not summed, and nothing is written to the
     * XML here; run calls update at the end.
     */
    public synchronized void add(RuleResult toAdd)
    {
      this.dead += toAdd.dead;
      this.deadt += toAdd.deadt;
      this.count += toAdd.count;
      this.countt += toAdd.countt;
      this.errorCount += toAdd.errorCount;
      this.qtime += toAdd.qtime;
      this.dtime += toAdd.dtime;
      if (LOG_QUERY)
        Log.write("--Summary dead=" + dead + " count=" + count +
                  " errorcount=" + errorCount + " qtime=" + qtime);
    }
  
    public String toString()
    {
      return "dead=" + dead + " count=" + count + " errorcount=" + errorCount
            + " qtime=" + qtime;
    }
  }
  
  protected RuleResult newRuleResult(XNode node)
  {
    return new RuleResult(node);
  }

  public List getAllRuleResults()
  {
    // Builds one result per node yielded by the rules root's iterator, with no filtering by
    // element name; returns an empty list when there is no rules root.
    List all = new ArrayList();
    XNode xall = getRulesRoot();
    if (xall == null)
      return all;
    XIterator xi = xall.getIterator();
    while (xi.hasNext())
      all.add(newRuleResult(xi.getNode()));
    return all;
  }

  private void initializeRunner()
  {
    // Only the first failing check is recorded: a load error, then an unknown rule type, then
    // empty SQL.
    if (sRoot == null)
      sRoot = mainRoot.firstChild().addSiblingNode("summary", -1);
    rResult = newRuleResult(sRoot);
    if (!error.equals(""))
      rResult.invalidate(error);
    else if (rType == RuleType.UNKNOWN)
      rResult.invalidate("SQLRunner.new: can't find any rule");
    else if (sql.equals(""))
      rResult.invalidate("SQLRunner.new: can't find the SQL");
  }
  
  public void initializeRuleCount()
  {
    // Each node yielded by rRoot adds one rule and one try, not dead, to the summary, so both
    // count and countt grow by the number of nodes.
    if (rRoot != null)
    {
      XIterator xi = rRoot.getIterator();
      while (xi.hasNext())
      {
        rResult.update(false, 0, "");
      }
    }
  }

  public void setStatusDisplay(SQLRunnerStatusInterface display)
  {
    statusDisplay = display;
  }

  // Methods to be implemented by the child classes
  protected abstract void runBegin(Data db, String sql, DataParameters param) throws SQLException;
  /**
   * Returns whether the rule is dead for the current parameter row; runARule stops iterating rows
   * as soon as this returns true.
   */
  protected abstract boolean runBody(Data db, String sql, String sqlRule, 
                                     DataParameters param, RuleAttributes attrs, 
                                     String parsedSql, XNode xNode, RuleResult rr,
                                     int timeout) throws SQLException;
  protected abstract void runEnd();

  // Methods to implement queries
  	// optional overriding
  public ResultSet runnerOpenQuery(Data db, String sql, DataParameters param, 
                                   int maxRows, int timeout, int fetchsize)
  {
    ResultSet rs;
    // With no parameters the SQL runs as given; otherwise the text produced by SQLParser from sql
    // and param is executed.
    if (param == null)
    {
      rs = db.query(sql, null, maxRows, timeout, fetchsize);
    }
    else
    {
      SQLParser parser = new SQLParser(sql, param);
      String sqlTarget = parser.getParsedSQL();
      rs = db.query(sqlTarget, null, maxRows, timeout, fetchsize);
    }
    return rs;
  }

  public void runnerCloseQuery(Data db, ResultSet rs)
  {
    // Counterpart of runnerOpenQuery; closes the result set through Data.closeResultSet.
    Data.closeResultSet(rs);
  }


  protected synchronized void recoveryFromError(DataWrapper dbw,
                                                String errorMessage,
                                                SQLRunnerRecoveryInterface connectionRecoveryObject,
                                                int ruleCount)
  {
    // Errors the DBMS recognises, meaning any result other than "unknown", are logged and the
    // connection is kept. Other errors replace the connection when a recovery object is available.
    // Synchronized on the runner.
    DbmsType dbms = dbw.getData().getDbmsType();
    String dbError = dbms.getKnownError(errorMessage);
    if (!dbError.equals("unknown"))
    {
      Log.write("Rule " + ruleCount + "-SQLRunner.recoveryFromError: Managed error: " + dbError);
      return;
    }
    try
    {
      if (connectionRecoveryObject != null)
      {
        Log.writeAlways("Rule " + ruleCount + "-SQLRunner.recoveryFromError: " + errorMessage);
        // The new connection is obtained before the old one is closed, so if getNewData throws,
        // dbw still holds the old connection; the catch below logs that failure without
        // rethrowing.
        Data db = connectionRecoveryObject.getNewData();
        dbw.close();
        dbw.setData(db);
        Log.write("Rule " + ruleCount + "-SQLRunner.recoveryFromError: recovered, connection has been recreated");
      }
      else
      {
        Log.write("***************************************************************");
        Log.write("SQLRunner.recoveryFromError: A recovery object is not defined.");
        Log.write("In order to recover from connections that have been closed");
        Log.write("you should invoque the SQLRunner.run method with an instance of SQLRunnerRecoveryInterface");
        Log.write("which implements a methods to obtain a new Data object with a new connection");
        Log.write("***************************************************************");
      }
    }
    catch (RuntimeException e)
    {
      Log.exceptionAlways("Rule " + ruleCount + "-SQLRunner.recoveryFromError: can't recover, connection has not been recreated", e);
    }
  }

  protected String getShortMessage(Data db, String errorMessage)
  {
    // Stores the DBMS's short name for a known error in place of the full message.
    String dbError = db.getDbmsType().getKnownError(errorMessage);
    if (!dbError.equals("unknown"))
      return dbError;
    else
      return errorMessage;
  }


  //*************************************************************************
  // Connection wrapper
  public class DataWrapper
  {
    /**
     * Mutable holder: runARule can replace the connection during recovery, and run reads it back
     * for the next rule.
     */
    private Data db = null;

    public DataWrapper(Data db)
    {
      this.db = db;
    }

    public Data getData()
    {
      return db;
    }

    public void setData(Data db)
    {
      this.db = db;
    }

    public void close()
    {
      // Failures while closing are logged and not rethrown, so recovery can still install the new
      // connection.
      try
      {
        db.close();
      }
      catch (RuntimeException e)
      {
        Log.exceptionAlways("DataWrapper.close: can't close connection", e);
      }
    }
  }

  //*****************************************************************************
  //*****************************************************************************
  // Run methods with different use of parameters
  public void run(Data db, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject)
  {
    Log.write("SQLRunnerBase.run: Starting SQLRunner for " + statusPrefix + " " + elementName);
    TimeCounter globalTimer = new TimeCounter();
    // runBegin runs only while the summary is valid; any Throwable from it, including Errors,
    // invalidates the summary and so blocks every rule.
    if (rResult.isValid())
    {
      try
      {
        runBegin(db, sql, param);
      }
      catch (In2testException e)
      {
        Log.exceptionAlways("SQLRunner.run: Error executing query. Rules have been invalidated", e, false);
        String msgErr = e.toString();
        if (hideIn2testMessages)
          msgErr = "In2TestException. (hidden message)";
        rResult.invalidate("SQLRunner.run: Exception running the SQL query\n" + msgErr);
      }
      catch (Throwable e)
      {
        Log.exceptionAlways("SQLRunner.run: Error executing query. Rules have been invalidated", e, false);
        rResult.invalidate("SQLRunner.run: Exception running the SQL query\n" +
                           ExceptionWrapper.wrap(e).toString());
      }
    }
    // Checked again so an invalidation by runBegin skips the rules; reset clears earlier summary
    // counters before this run adds rule results.
    if (rResult.isValid())
    {
      rResult.reset();
      int ruleCount = 0;
      XIterator xi = rRoot.getIterator();
      while (xi.hasNext())
      {
        XNode ruleNode = xi.getNode();
        // Only nodes named elementName are rules; ruleCount numbers them from 1 and ruleId exposes
        // the current number to subclasses.
        if (xi.getNode().name().equals(elementName))
        {
          try
          {
        	  ruleCount++;
              ruleId = ruleCount;
              String sql = "";
              // only one rule
              if (doSingleRule > 0 && ruleCount != doSingleRule)
              {
                xi.removeNode();
                continue;
              }
              RuleAttributes attrs = new RuleAttributes();
              XIterator xi2 = ruleNode.getIterator();
              while (xi2.hasNext())
              {
                XNode xn = xi2.getNode();
                if (xn.isElement())
                {
                  if (xn.name().equals("sql"))
                    sql = xn.innerText();
                  if (xn.name().equals("category"))
                    attrs.category = xn.innerText();
                  if (xn.name().equals("type"))
                    attrs.type = xn.innerText();
                  if (xn.name().equals("subtype"))
                    attrs.subtype = xn.innerText();
                  if (xn.name().equals("location"))
                    attrs.location = xn.innerText();
                }
              }
              // A new wrapper for each rule; reading it back carries any recovered connection into
              // the following rules.
              DataWrapper dbw = new DataWrapper(db);
              runARule(dbw, sql, param, attrs, connectionRecoveryObject, ruleNode, ruleCount);
              db = dbw.getData();
              waitDebugDelay();
          }
          catch (RuntimeException e)
          {
            // A runtime failure in one rule is logged and the loop moves on to the next rule.
            Log.exceptionAlways("SQLRunnerBase.run", e);
          }
        }
      }
    }
    else
      Log.write("SQLRunner.run: Rules have been invalidated");
    // Global time, the final summary write and runEnd happen whether or not the rules ran.
    rResult.setGlobalTime(globalTimer.getMilliSeconds());
    rResult.update();
    runEnd();
  }

  protected void runARule(DataWrapper dbw, String sqlRule, DataParameters param,
                          RuleAttributes attrs, SQLRunnerRecoveryInterface connectionRecoveryObject,
                          XNode xNode, int ruleCount)
  {
    Log.write("SQLRunnerBase.run: " + statusPrefix + elementName + " (" + ruleCount + ")");
    if (statusDisplay != null)
    {
      String type = "";
      // Mutation rules are shown as Mutant, full predicate rules as Rule, and any other type shows no type.
      if (rType == RuleType.MUTATION)
        type = "Mutant";
      else if (rType == RuleType.FULLPREDICATE)
        type = "Rule";
      statusDisplay.showRuleStatus(statusPrefix + type, ruleCount);
    }
    TimeCounter queryTimer = new TimeCounter();
    // Counters are read from the rule's attributes, so a rule killed in an earlier run is not
    // executed again but is still added into the summary below with its stored counts.
    RuleResult thisResult = newRuleResult(xNode);
    if (!thisResult.isDead())
    {
      thisResult.reset();
      if (!sqlRule.equals(""))
      {
        boolean ruleDead = false;
        int countRule = 1;
        int countTry = 1;
        // Exception printing is turned off for the rule and restored in the finally block, even on
        // failure.
        boolean savMsgStatus = In2testException.getPrintException();
        In2testException.setPrintException(false);
        try
        {
          // parametros para cada mutante
          if (DataParameters.isEmpty(param))
          {
            ruleDead = runBody(dbw.getData(), this.sql, sqlRule, param, attrs, parsedsql, xNode, thisResult, queryTimeout);
            thisResult.update(countRule, countTry, ruleDead, queryTimer.getMilliSeconds(), "");
          }
          else
          {
            param.moveFirst();
            // After the first row, countRule becomes 0, so the rule is counted once while countt
            // grows by one per row; rows stop at the first death.
            while (param.hasNext() && (!ruleDead))
            {
              ruleDead = runBody(dbw.getData(), this.sql, sqlRule, param, attrs, parsedsql, xNode, thisResult,queryTimeout);
              thisResult.update(countRule, countTry, ruleDead,
                                queryTimer.getMilliSeconds(),"");
              countRule = 0;
              param.moveNext();
            }
          }
        }
        catch (In2testException e)
        {
          Log.write("SQLRunnerBase.runARule: Exception running rule", e);
          String msgErr = e.toString();
          if (hideIn2testMessages)
            msgErr = "In2TestException. (hidden message)";
          // A failure counts as a dead try with the error stored. countRule is still 1 if the
          // first row failed and 0 if a later one did.
          thisResult.update(countRule, countTry, true,
                            queryTimer.getMilliSeconds(),
                            getShortMessage(dbw.getData(), msgErr));
          // Recovery runs only after the failure has been recorded.
          recoveryFromError(dbw, msgErr, connectionRecoveryObject, ruleCount);
        }
        catch (Throwable e)
        {
          Log.write("SQLRunnerBase.runARule: Exception running rule", e);
          String msgErr = ExceptionWrapper.wrap(e).toString();
          thisResult.update(countRule, countTry, true,
                            queryTimer.getMilliSeconds(),
                            getShortMessage(dbw.getData(), msgErr));
          recoveryFromError(dbw, msgErr, connectionRecoveryObject, ruleCount);
        }
        finally
        {
          In2testException.setPrintException(savMsgStatus);
        }
      }
      else // The rule has not SQL
        thisResult.update(false, queryTimer.getMilliSeconds(), "Can't find any sql for this rule");
    }
    // actualiza el resultado
    rResult.add(thisResult);
  }


  //*************************************************************************
  //*****************************************************************************
  // Run methods for public usage
  public void run(Data db)
  {
    // With no recovery object, an unrecognised connection error only produces the logged
    // explanation in recoveryFromError.
    run(db, false, null, null);
  }

  public void run(Data db, DataParameters param)
  {
    // A null param falls back to the parameterless run.
    if(param==null)
    	run(db);
    else
    	run(db, true, param, null);
  }
  
//support for a list of parameters
@Deprecated
public void run(Data db, List<DataParameters> paramSet)
{
	// Each parameter set runs the whole rule set again; rules killed by an earlier set are skipped
	// later but still added to the summary from their stored attributes.
	if(paramSet==null || paramSet.isEmpty())	
	{
		run(db);
	}
	else
	{
		for(int i=0;i<paramSet.size();i++)
		{
			DataParameters param=paramSet.get(i);
			run(db,param);		
		}
	}
}

  public void reset()
  {
     // Every rule node and the summary are zeroed and rewritten; with count 0, their counter
     // attributes end up empty.
     XIterator xi = rRoot.getIterator(elementName, "", "");
  while (xi.hasNext())
  {
    RuleResult thisResult = new RuleResult(xi.getNode());
    thisResult.reset();
    thisResult.update();
  }
  rResult.reset();
  rResult.update();
}

  public XNodeList getRulesWithError()
  {

    // Returns the rules whose "error" value from getElementAtribute is non-empty; the list is
    // empty when there are no rules.
    XNodeList xn = new XNodeList();
    if (rRoot == null)
      return xn;
    XIterator xi = rRoot.getIterator(elementName, "", "");
    while (xi.hasNext())
    {
      if (!xi.getNode().getElementAtribute("error").equals(""))
        xn.add(xi.getNode());
    }
    return xn;
  }

   public String getCsvResultsHeader()
   {
     // Nine columns, in the same order as each line of getCsvResults.
     return "[id],category,type,subtype,dead,error,[count],invalid,qtime";
   }
   
  //based on generated id column
  public List getCsvResults()
  {
      List lst = new ArrayList();
      if (rRoot != null)
      {
        XIterator xi = rRoot.getIterator(elementName, "", "");
        // A rule without an id gets its 1-based position among the matching nodes; the third rule
        // with no id becomes "3".
        int selfGeneratedId = 0;
        while (xi.hasNext())
        {
          XNode thisNode = xi.getNode();
          selfGeneratedId++;
          String currentId = thisNode.getElementAtribute("id");
          currentId = currentId.equals("") ? String.valueOf(selfGeneratedId) : currentId;
          String line = currentId + ",";
          line +=  "'"+thisNode.getElementAtribute("category")+"'"+",'"+
                    		  thisNode.getElementAtribute("type") + "','"+
                    		  thisNode.getElementAtribute("subtype")+"'";
          // Counters come from the rule's attributes, so an empty attribute prints as 0.
          RuleResult thisResult = new RuleResult(thisNode);
          line +=  ","+thisResult.dead + ","+
                   thisResult.errorCount + ","+
                   thisResult.count + ","+
                   thisResult.invalid + ","+
                   thisResult.qtime;
          lst.add(line);
        }
      }
      return lst;
  }
  
  public String getErrorSectionText()
  {
    String sectionError = getSectionText("error").trim();
    String summaryError = "";
    // summary section will have something only in the case of global errors
    // in every rule
    XNode sumSection = getSummarySection();
    if (sumSection != null)
      summaryError = sumSection.getElementAtribute("error").trim();
    // The two texts are joined with a newline only when both are non-empty.
    if (!sectionError.equals("") && (!summaryError.equals("")))
      return sectionError + "\n" + summaryError;
    else
      return sectionError + summaryError;
  }

  public String getAllErrorsToString()
  {
    StringBuilder err = new StringBuilder();
    // global errors
    if ((sRoot != null) && (!sRoot.innerText().equals("")))
    {
      err.append(sRoot.innerText());
    }
    if (err.length() == 0)
    {
      if (!getErrorSectionText().equals(""))
        err.append("ERROR: " + getErrorSectionText() + "\n");
      XNodeList errList = getRulesWithError();
      for (int i = 0; i < errList.size(); i++)
      {
        // Each failing rule adds a line "Error in rule <id>: <text>".
        String erruleId = errList.get(i).getElementAtribute("id");
        String errorText = errList.get(i).getElementAtribute("error");
        err.append("Error in " + "rule " + erruleId + ": " + errorText + "\n");
      }
    }
    return err.toString();
  }
  
  /**
   * Sums the integer attribute attrName over the rules whose categoryName value equals
   * categoryValue, ignoring case; blank attributes are skipped and non-numeric ones make parseInt
   * throw.
   */
  public int getTotalAttributeForCategory(String attrName, String categoryName, String categoryValue)
  {
    int total = 0;
    if (rRoot != null)
    {
      XIterator xi = rRoot.getIterator(elementName, "", "");
      while (xi.hasNext())
      {
        XNode thisNode = xi.getNode();
        String currentValue = thisNode.getElementAtribute(categoryName);
        if (currentValue.equalsIgnoreCase(categoryValue))
        {
          String counter = thisNode.getAttribute(attrName);
          if (!counter.trim().equals(""))
            total = total + Integer.parseInt(counter);
        }
      }
    }
    return total;
  }

  public void close()
  {
    // After the superclass closes, references are dropped. Getters, reset and run cannot be used
    // afterwards, since rResult is null.
    super.close();
    statusDisplay = null;
    statusPrefix = null;
    recoveryQuery = null;
    recoveryParameters = null;
    if (rResult != null)
    {
      rResult.root = null;
      rResult = null;
    }
  }
}
