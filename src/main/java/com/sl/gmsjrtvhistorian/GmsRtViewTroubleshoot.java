/*
 * Exposes troubleshooting data for the historian over JMX. It reports the body's last update time,
 * a deadlocked-thread count, and the uncaught exceptions recorded in the body's uncaughtExceptions
 * Vector as an open-type table. UncaughtExceptionInfo captures the thread, description, top frame
 * and full stack trace of one exception when it is created. The table is built from a clone of the
 * Vector.
 */
package com.sl.gmsjrtvhistorian;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**<pre>
Description:  This class implements the troubleshooting MBean of the historian server.
</pre> 
*/

public class GmsRtViewTroubleshoot implements GmsRtViewTroubleshootMBean
{
  private GmsRtViewHistorianBody historianBody = null;
  /**
   * Starts at 0, so the first call always runs a check.
   */
  private long lastDeadlockCheckTime;
  private int deadlockCount; //normally 0

  public GmsRtViewTroubleshoot(GmsRtViewHistorianBody histBody)
  {
    historianBody = histBody;
  }

  @Override
  public Date getLastUpdateTime()
  {
    return new Date(historianBody.lastUpdateMillis);
  }

  /** Counts deadlocked threads at most every 30 seconds; 0 if the check fails. */
  @Override
  public int getDeadlockCount()
  {
    long now = System.currentTimeMillis();
    // The count is cached for 30 seconds. A call 10 s after a check returns the cached value; a
    // call 31 s after triggers a new check.
    if( now - lastDeadlockCheckTime > 30*1000 )
    {
      lastDeadlockCheckTime = now;
      try
      {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        
        // findDeadlockedThreads() is called via reflection; if unavailable,
        // fall back to findMonitorDeadlockedThreads().
        
        long[] threads;
        try
        {
          // findDeadlockedThreads also detects ownable-synchronizer deadlocks. If looking it up or
          // calling it throws, findMonitorDeadlockedThreads covers monitor deadlocks only.
          Method m = ThreadMXBean.class.getMethod("findDeadlockedThreads");
          threads = (long[])m.invoke(bean);
        }
        catch (Exception ex)
        {
          threads = bean.findMonitorDeadlockedThreads();          
        }        
        
        // A null array means no deadlocked threads were found.
        deadlockCount = threads == null ? 0 : threads.length;
      }
      catch (Throwable e)
      {
        // Any failure in the check reports 0 until the next check 30 seconds later.
        deadlockCount = 0;
      }
    }
    
    return deadlockCount;
  }
  
  @Override
  public int getUncaughtExceptionCount()
  {
    return historianBody.uncaughtExceptions.size();
  }
  
  @Override
  public TabularData getUncaughtExceptions()
  {
    String[] tabularCols = new String[]  {"Number", "Thread Name", "Exception",    "Time",    "Location", "Stack Trace"};
    OpenType[] tabularColTypes = new OpenType[] {SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.DATE, SimpleType.STRING, SimpleType.STRING};

    TabularData tableData = null;

    try
    {

      // The column names serve as both item names and item descriptions.
      CompositeType exceptionType = new CompositeType( "Exceptions", "XXXX", tabularCols, tabularCols, tabularColTypes);
      String[] indexNames = new String[] {"Number"};
      // Rows are keyed on Number alone, which the loop keeps unique by counting from 1.
      TabularType exceptionsTable = new TabularType("typeName", "description", exceptionType, indexNames);
      tableData = new TabularDataSupport(exceptionsTable);
    
      // With no recorded exceptions, the empty table with its schema is still returned.
      if (getUncaughtExceptionCount() == 0)
      {
        return tableData;
      }
      
      // One map is reused for every row. All six keys are overwritten before each row is built.
      HashMap dataMap = new HashMap();
      
      // iterate over a copy in case the collection is changed while we're iterating
      
      Vector copy = (Vector)historianBody.uncaughtExceptions.clone();
      
      int i = 0; 

      for( Iterator iter = copy.iterator(); iter.hasNext(); )
      {
        UncaughtExceptionInfo exceptionInfo = (UncaughtExceptionInfo)iter.next(); 
        dataMap.put(tabularCols[0], ++i);
        dataMap.put(tabularCols[1], exceptionInfo.threadName);
        dataMap.put(tabularCols[2], exceptionInfo.exceptionDescription);
        dataMap.put(tabularCols[3], new Date(exceptionInfo.timeMillis));
        dataMap.put(tabularCols[4], exceptionInfo.location);
        dataMap.put(tabularCols[5], exceptionInfo.stackTrace);

        // The Date in column Time is built from timeMillis.
        tableData.put( new CompositeDataSupport(exceptionType, dataMap) );
      }
    }
    catch (Exception e)
    {
      // The table built so far is still returned. It is null if the type setup itself failed.
      System.out.println("ERROR in getUncaughtExceptions(): " + e);
    }

    return( tableData );
  }
  
  static class UncaughtExceptionInfo
  {
    long timeMillis;
    String threadName;
    String exceptionDescription;
    String location;
    /**
     * Stays empty, and location stays null, when the throwable has no stack frames.
     */
    String stackTrace = "";
    
    UncaughtExceptionInfo(Thread thread, Throwable e)
    {
      timeMillis = System.currentTimeMillis();
      
      threadName = thread.getName();
      
      exceptionDescription = e.getClass().getName();
      try
      {
        String msg = e.getMessage();
        if (msg != null) 
        { 
          exceptionDescription += ": " + msg;
        }
        
        StackTraceElement[] stack = e.getStackTrace();
        if (stack != null && stack.length != 0) 
        { 
          // Location is the innermost frame, where the exception was thrown.
          location = stack[0].toString();
          StringBuilder sb = new StringBuilder();
          for (StackTraceElement st: stack) 
          { 
            sb.append(st.toString());
            sb.append("\n");
          }
          stackTrace = sb.toString();
        }
      }
      catch (Throwable ex)
      {
        // do nothing
      }
    }
  }
  
}
