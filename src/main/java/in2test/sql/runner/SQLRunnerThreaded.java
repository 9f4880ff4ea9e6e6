/*
 * Runs an SQLRunner's rules in parallel. The pooled run builds a ParalellProcessor over a thread
 * pool, keeps the DataPool and drives the inherited run with a null connection. Each rule the
 * inherited run hands to runARule becomes a RuleTaskProcessor submitted to the processor. On a
 * worker thread that task takes a Data from the pool, runs the inherited rule logic through
 * runARuleFromTask and puts a connection back. Once the inherited run returns, the main thread
 * gathers the final result, calls the inherited runEnd and updates rResult. The run overloads that
 * take no pool all throw.
 */
package in2test.sql.runner;

import in2test.sql.query.params.DataParameters;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.xml.XNode;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class SQLRunnerThreaded  extends SQLRunner
{
    public static final boolean LOG_THREADED = false;

    public SQLRunnerThreaded (XNode xn)
    {
        super(xn);
    }
    public SQLRunnerThreaded (String str, boolean isFile)
    {
        super(str, isFile);
    }
    
    // No se permiten los runs que no indiquen un pool de conexiones.
    @Override
    public void run(Data db)
    {
        throw new In2testException("SQLRunnerThreaded.run","Invalid call with parameters db");
    }
    @Override
    public void run(Data db, DataParameters param)
    {
        throw new In2testException("SQLRunnerThreaded.run","Invalid call with parameters db,param");
    }
    @Override
    @Deprecated
    public void run(Data db, List paramSet)
    {
        throw new In2testException("SQLRunnerThreaded.run","Invalid call with parameters db,paramSet");
    }
    @Override
    public void run(Data db, boolean useParams, DataParameters param,
            SQLRunnerRecoveryInterface connectionRecoveryObject)
    {
        throw new In2testException("SQLRunnerThreaded.run","Invalid call with parameters db,useParams,param,connectionRecoveryObjectc");
    }

    private void logWrite(String s) {
    }

    public void run(DataPool dataPool, ThreadPoolExecutor taskPool, int numThreads, boolean useParams, DataParameters param,
                SQLRunnerRecoveryInterface connectionRecoveryObject)
    {
        // The processor and dataPool must be set before super.run, because runBegin and runARule
        // read them during that call; numThreads is passed twice here.
        processor = new ParalellProcessor(statusPrefix, numThreads, numThreads, taskPool);
        this.dataPool = dataPool;
        // db is null here: runBegin replaces it with a pooled connection, and each rule task takes
        // its own connection.
        super.run(null, useParams, param, connectionRecoveryObject);
        // This comes only after super.run has submitted every rule task, so the final result
        // covers all of them; the inherited runEnd and rResult.update follow it in that order.
        processor.mainGetFinalResult();
        super.runEnd();
        rResult.update();
    }

    public void run(DataPool dataPool, int numThreads, boolean useParams, DataParameters param,
                SQLRunnerRecoveryInterface connectionRecoveryObject)
    {
        logWrite("SQLRunnerTreaded.run: Starting");
        // Builds the task pool from ParalellProcessor.getTaskPool with the same thread count that
        // is then given to the processor.
        run(dataPool, ParalellProcessor.getTaskPool(numThreads), numThreads, useParams, param, connectionRecoveryObject);
        logWrite("SQLRunnerTreaded.run: Done Starting");
    }

    @Override
    protected void runBegin(Data db, String sql, DataParameters param) throws SQLException
    {
        logWrite("SQLRunnerTreaded.runBegin: Starting");
        // usa una conexion tomada del pool y la devuelve al terminar
        db = dataPool.get();
        try
        {
            super.runBegin(db, sql, param);
        }
        finally
        {
            // The pooled Data is handed back even when the inherited runBegin throws SQLException.
            dataPool.add(db);
        }
        logWrite("SQLRunnerTreaded.runBegin: Done Starting");
    }

    @Override
    public void runEnd()
    {
        // This override only logs, so calls to runEnd do nothing else; the pooled run invokes the
        // inherited runEnd itself after the final result is in.
        logWrite("SQLRunnerTreaded.runEnd: Starting super.runEnd");
        logWrite("SQLRunnerTreaded.runEnd: Done Starting super.runEnd");
    }

    @Override
    protected void runARule(DataWrapper dbw, String sql, DataParameters param,
            RuleAttributes attrs, SQLRunnerRecoveryInterface connectionRecoveryObject,
            XNode xNode, int ruleCount)
    {
        // Queues the rule as a task instead of running it. The dbw passed in is ignored, because
        // the task takes its own connection from dataPool.
        processor.mainSubmitTask(new RuleTaskProcessor(dataPool, sql, param, attrs,
                connectionRecoveryObject,xNode,ruleCount));
    }

    protected void runARuleFromTask(DataWrapper dbw, String sql, DataParameters param,
            RuleAttributes attrs, SQLRunnerRecoveryInterface connectionRecoveryObject,
            XNode xNode, int ruleCount)
    {
        // Goes straight to the inherited runARule; calling runARule here would reach the override
        // above and submit the rule again instead of running it.
        super.runARule(dbw, sql, param, attrs, connectionRecoveryObject,
                xNode, ruleCount);
    }

    /**
     * Carries one rule's arguments, and the pool to draw a connection from, to a worker thread.
     */
    class RuleTaskProcessor extends ProcessorTask
    {
        private String sql;
        private DataParameters param;
        private RuleAttributes attrs;
        private SQLRunnerRecoveryInterface connectionRecoveryObject;
        private XNode xNode;
        private int ruleCount;
        private DataPool dataPool;
        public RuleTaskProcessor(DataPool dataPool, String sql, DataParameters param,
                RuleAttributes attrs, SQLRunnerRecoveryInterface connectionRecoveryObject,
                XNode xNode, int ruleCount)
        {
            this.sql = sql;
            this.dataPool = dataPool;
            this.param = param;
            this.attrs = attrs;
            this.connectionRecoveryObject = connectionRecoveryObject;
            this.xNode = xNode;
            this.ruleCount = ruleCount;
        }

        @Override
        public void run()
        {
            if (param != null)
            {
                // Each task works on its own copy of the parameters, since several tasks run at
                // once from the same param object.
                param = param.cloneParameters();
            }
            begin();
            try
            {
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Getting connection from pool");
                // debo conseguir un db desde un pool
                Data db = dataPool.get();
                DataWrapper dbw = new DataWrapper(db);
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Getting connection from pool");
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: calling runARuleFromTask");
                try
                {
                    // Runs on the outer runner instance, so all tasks share its state while each
                    // one uses its own connection.
                    SQLRunnerThreaded.this.runARuleFromTask(dbw, sql, param, attrs, connectionRecoveryObject, xNode, ruleCount);
                    logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done calling runARuleFromTask");
                }
                finally
                {
                    logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Returning connection to the pool");
                    // The wrapper's current Data goes back to the pool, not necessarily the one taken
                    // above, since the rule runs against dbw; also when the rule throws.
                    db = dbw.getData();
                    dataPool.add(db);
                    logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Returning connection to the pool");
                }
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Submitting Result");
                // Reached only when the rule finished without a RuntimeException; otherwise the
                // exception goes to throwException and no result is submitted.
                submitResult();
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Submitting Result");
            } catch (RuntimeException e)
            {
                logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Throw exception " + e.toString());
                throwException(e);
            }
        }
    }

    private ParalellProcessor processor;
    private DataPool dataPool;

    @Override
    public void close()
    {
        super.close();
        // Drops the processor and pool references; a later pooled run sets them again before use.
        processor = null;
        dataPool = null;
    }
}
