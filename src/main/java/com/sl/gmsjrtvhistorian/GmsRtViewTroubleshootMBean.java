package com.sl.gmsjrtvhistorian;

import java.util.Date;

import javax.management.openmbean.TabularData;

/**<pre>
Description:  This interface defines the functionality provided by the JMX Troubleshoot MBean for the historian server.
</pre> 
*/

public interface GmsRtViewTroubleshootMBean
{
  public TabularData getUncaughtExceptions();
  public int getUncaughtExceptionCount();
  
  public int getDeadlockCount();
  
  public Date getLastUpdateTime();

}
