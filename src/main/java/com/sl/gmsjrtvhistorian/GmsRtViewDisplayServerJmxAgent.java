/*
 * Exposes a display server's settings and state over JMX. The constructor wraps the display server
 * in a manager MBean and registers it in the JVM's platform MBean server under one fixed name.
 * unregister removes it by that same name. Registration errors are only printed, so the agent is
 * still constructed.
 */
package com.sl.gmsjrtvhistorian;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class GmsRtViewDisplayServerJmxAgent {
  /**
   * The platform server is the one that JConsole and similar JMX clients reach by default.
   */
  private MBeanServer mbeanServer=ManagementFactory.getPlatformMBeanServer();
  private ObjectName managerName;

  public GmsRtViewDisplayServerJmxAgent(GmsRtViewDisplayServerDs displayServer) {
    GmsRtViewDisplayServerJmxManager manager=new GmsRtViewDisplayServerJmxManager(displayServer);
    try {
      managerName=new ObjectName("RTViewDisplayServer:name=Manager");
      // A second agent in the same JVM gets an exception here, because the name is already
      // registered.
      mbeanServer.registerMBean(manager, managerName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void unregister() {
    try {
      mbeanServer.unregisterMBean(managerName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
