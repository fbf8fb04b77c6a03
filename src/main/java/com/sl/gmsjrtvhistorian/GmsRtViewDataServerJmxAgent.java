/*
 * Wraps the given data server in a management bean and registers it with the JVM's platform MBean
 * server under one fixed name; unregister removes that name again.
 */
package com.sl.gmsjrtvhistorian;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class GmsRtViewDataServerJmxAgent {
	private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	private ObjectName objectName;
	public GmsRtViewDataServerJmxAgent(GmsRtViewDataServerDs dataServer) {
		GmsRtViewDataServerJmxManager mbean = new GmsRtViewDataServerJmxManager(dataServer);
		
		try {
			objectName = new ObjectName("RTViewDataServer:name=Manager");
			// Any failure, such as a second agent registering the same fixed name, is printed and
			// swallowed, so the constructor still returns.
			mbeanServer.registerMBean(mbean, objectName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void unregister() {
		try {
			mbeanServer.unregisterMBean(objectName);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
