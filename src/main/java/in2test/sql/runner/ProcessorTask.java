package in2test.sql.runner;

/**
 * Base of the tasks run by a ParalellProcessor. The subclass does its work in run() and ends it
 * with submitResult(), or with throwException(e) to hand the exception to the thread that calls
 * mainGetFinalResult.
 */
public abstract class ProcessorTask implements Runnable
{
    // The processor that runs this task, set by ParalellProcessor.mainSubmitTask
    protected ParalellProcessor processor = null;

    @Override
    public abstract void run();

    protected void begin()
    {
        processor.taskStatus("running", true);
    }

    protected void submitResult()
    {
        processor.taskStatus("done", false);
    }

    protected void throwException(RuntimeException e)
    {
        processor.taskException(e);
    }
}
