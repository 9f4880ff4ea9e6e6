package in2test.sql.runner;

import in2test.util.sql.Data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Pool of database connections shared by the threads of an analysis. get gives an idle connection
 * or opens a new one through the factory, add gives it back (or a connection that replaced it
 * after an error), close closes the idle ones.
 */
public class DataPool
{
    private SQLRunnerRecoveryInterface factory;
    private Deque<Data> idle = new ArrayDeque<Data>();
    private boolean closed = false;

    public DataPool(SQLRunnerRecoveryInterface factory)
    {
        this.factory = factory;
    }

    public Data get()
    {
        synchronized (this)
        {
            if (!idle.isEmpty())
                return idle.pop();
        }
        // Opened outside the lock, so other threads are not held while it connects
        return factory.getNewData();
    }

    public void add(Data db)
    {
        synchronized (this)
        {
            if (!closed)
            {
                idle.push(db);
                return;
            }
        }
        db.close();
    }

    public void close()
    {
        List<Data> all;
        synchronized (this)
        {
            closed = true;
            all = new ArrayList<Data>(idle);
            idle.clear();
        }
        for (Data db : all)
            db.close();
    }
}
