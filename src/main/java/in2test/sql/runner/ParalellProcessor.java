package in2test.sql.runner;

import in2test.util.Log;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs ProcessorTasks on a thread pool. Several processors may share one pool: each one counts
 * only the tasks submitted to it, and mainGetFinalResult waits for those alone. The first
 * exception of a task is thrown again by mainGetFinalResult in the thread that waits.
 */
public class ParalellProcessor
{
    private static boolean monitoring = true;
    private static volatile ParallelProcessorMonitorWindow monitor = null;
    private static AtomicInteger poolCount = new AtomicInteger();

    private String name;
    private int numThreads;
    private int maxThreads;
    private ThreadPoolExecutor pool;
    private ReentrantLock lock = new ReentrantLock();
    private int pending = 0;
    private RuntimeException firstException = null;

    /**
     * The pool runs the tasks; numThreads and maxThreads are the thread counts the pool was made
     * with, shown by the monitor.
     */
    public ParalellProcessor(String name, int numThreads, int maxThreads, ThreadPoolExecutor pool)
    {
        this.name = name;
        this.numThreads = numThreads;
        this.maxThreads = maxThreads;
        this.pool = pool;
    }

    /**
     * A pool of n threads with an unbounded queue. The threads are daemons and end when idle, so
     * a pool that is never shut down does not keep the program alive.
     */
    public static ThreadPoolExecutor getTaskPool(int n)
    {
        final String poolName = "pool" + poolCount.incrementAndGet() + "-";
        ThreadFactory factory = new ThreadFactory()
        {
            private AtomicInteger threadCount = new AtomicInteger();
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, poolName + threadCount.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static synchronized void setMonitoring(boolean value)
    {
        monitoring = value;
    }

    /**
     * Opens (true) or closes (false) the monitor window; it opens only when monitoring is on and
     * there is a display.
     */
    public static synchronized void startMonitor(boolean start)
    {
        if (start && monitor == null && monitoring && !GraphicsEnvironment.isHeadless())
            monitor = new ParallelProcessorMonitorWindow("Parallel Processor Monitor");
        else if (!start && monitor != null)
        {
            monitor.setStarted(false);
            monitor.close();
            monitor = null;
        }
    }

    /**
     * Queues the task and returns at once; the task runs on a pool thread.
     */
    public void mainSubmitTask(final ProcessorTask task)
    {
        task.processor = this;
        synchronized (this)
        {
            pending++;
        }
        try
        {
            pool.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        task.run();
                    }
                    catch (RuntimeException e)
                    {
                        taskException(e);
                    }
                    catch (Error e)
                    {
                        taskException(new RuntimeException(e));
                    }
                    finally
                    {
                        taskEnd();
                    }
                }
            });
        }
        catch (RuntimeException e)
        {
            taskEnd();
            throw e;
        }
    }

    /**
     * Waits until every task submitted to this processor has ended, then throws the first
     * exception a task passed to throwException, if any.
     */
    public synchronized void mainGetFinalResult()
    {
        while (pending > 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new RuntimeException("ParalellProcessor.mainGetFinalResult: interrupted", e);
            }
        }
        if (firstException != null)
        {
            RuntimeException e = firstException;
            firstException = null;
            throw e;
        }
    }

    public void shutdown()
    {
        pool.shutdown();
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    private synchronized void taskEnd()
    {
        pending--;
        notifyAll();
    }

    void taskException(RuntimeException e)
    {
        Log.write("ParalellProcessor " + name + ": exception in task: " + e.toString());
        synchronized (this)
        {
            if (firstException == null)
                firstException = e;
        }
        taskStatus("exception: " + e.getMessage(), false);
    }

    void taskStatus(String message, boolean active)
    {
        ParallelProcessorMonitorWindow m = monitor;
        if (m != null)
            m.showStatus(Thread.currentThread().getName(), name + " (" + numThreads + "/" + maxThreads + ")",
                    message, active);
    }
}
