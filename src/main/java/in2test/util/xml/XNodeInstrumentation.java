/*
 * Accumulates elapsed time, call counts and sizes for get and set operations, kept apart. Each
 * operation is bracketed by a begin call, which resumes that side's timer, and an end call, which
 * pauses it and adds one call plus the given size. getResult formats the running totals.
 */
package in2test.util.xml;

import in2test.util.TimeCounter;

/**
 * Instrumentacion para medir rendimiento de XNode.
 * <p>
 * XNodeInstrumentation instTest = new XNodeInstrumentation();
 * 
 */
public class XNodeInstrumentation {

  private TimeCounter instTimerGet = null; 
  private TimeCounter instTimerSet = null;
  private int         instCountGet = 0;
  private int         instCountSet = 0;
  private int         instSizeGet  = 0; 
  private int         instSizeSet  = 0;

  /**
   * Each timer is paused right after creation, so only time between begin and end calls is
   * counted.
   */
  public XNodeInstrumentation() {
    this.instTimerGet  = new TimeCounter();
    this.instTimerGet.pause();
    this.instTimerSet  = new TimeCounter();
    this.instTimerSet.pause();
    this.instCountGet  = 0;
    this.instCountSet  = 0;
    this.instSizeGet   = 0;
    this.instSizeSet   = 0;
  }
  
  
  protected void beginGet() {
    instTimerGet.resume();
  }

  protected void beginSet() {
    instTimerSet.resume();
  }
 
  protected void endGet(int size) {
    instTimerGet.pause();
    instCountGet += 1;
    instSizeGet  += size;
  }
  
  protected void endSet(int size) {
    instTimerSet.pause();
    instCountSet += 1;
    instSizeSet  += size;
  }
  
  public String getResult() {
    // Sizes are divided by 1000 with integer division, so 2500 reports as 2 KB.
    return ("XNode: GET "+instTimerGet.getMilliSeconds()+" ms. "+instCountGet+ " calls. "+instSizeGet/1000+" KB"+
           " - SET "+instTimerSet.getMilliSeconds()+" ms. "+instCountSet+ " calls. "+instSizeSet/1000+" KB");   
  }
}
