package com.sl.gmsjrtvhistorian;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**<pre>
Description:  This class handles the creation and registration of the JMX MBeans 
*             which provide management, monitoring, and control over the historian server via JMX.
</pre> 
*/

public class GmsRtViewHistorianJmxAgent
{
  public GmsRtViewHistorianJmxAgent(GmsRtViewHistorianBody histBody)
  {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    try
    {
      // register the JMX Manager MBean with the server.
      mbs.registerMBean( new GmsRtViewHistorianJmxManager(histBody)
                       , new ObjectName("RTViewHistorian:name=Manager") );

      // register the GmsRtViewTroubleshoot MBean.
      mbs.registerMBean( new GmsRtViewTroubleshoot(histBody)
                       , new ObjectName("RTView:name=Troubleshooting") );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }


  }
  
  /** Unregisters the troubleshooting MBean; errors are ignored. */
  void unregTroubleMBean()
  {
    try
    {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean
        ( new ObjectName("RTView:name=Troubleshooting") );
    }
    catch (Exception e) {}
  }
  
}
