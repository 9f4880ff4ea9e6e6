package in2test.util;

/**
 * Wrapper for getting milliseconds elapsed between two moments
 */
public class TimeCounter
{
    /**
     * begin marks the start of the current span, active or paused. The totals hold only spans that
     * have finished.
     */
    private long begin;
    private long totalActive;
    private long totalPaused;
    private boolean active;

    public TimeCounter()
    {
        reset();
    }

    /**
     * Reset last check time
     */
    public void reset()
    {
        begin=System.currentTimeMillis();
        totalActive=0l;
        totalPaused=0l;
        active=true;
    }

    /**
     * Calculate active milliseconds passed since last reset of this object
     *
     * @return the calculation
     */
    public long getMilliSeconds()
    {
        // The running span is added only while active. For example, 300 ms active, a pause, then
        // 200 ms active gives 500.
        return(totalActive + (active?System.currentTimeMillis() - begin:0l));
    }

    public long getPausedMilliSeconds()
    {
       return(totalPaused + (active?0l:System.currentTimeMillis() - begin));
    }

    public void pause()
    {
       // Repeated pause or resume calls are ignored, so no span is ever counted twice.
       if (active)
       {
          totalActive+=System.currentTimeMillis() - begin;
          begin=System.currentTimeMillis();
          active=false;
       }
    }

    public void resume()
    {
       if (!active)
       {
          totalPaused+=System.currentTimeMillis() - begin;
          begin=System.currentTimeMillis();
          active=true;
       }
    }

    public void write()
    {
       Log.write("Elapsed time: "+getMilliSeconds()+" Paused time: "+getPausedMilliSeconds()+" (milliseconds)");
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception e)
        {
            // An interruption is logged and the sleep ends early. Nothing is rethrown.
            Log.write("Exception calling sleep", e);
        } // end of try-catch
    } // end of sleep
}
