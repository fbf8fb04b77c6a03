/*
 * Builds four management beans around one shared application manager and registers them with the
 * JVM's platform MBean server under fixed RTView names. It keeps those names so that unregister
 * can remove the same beans later. Registration happens in the constructor, so a second agent in
 * the same JVM fails on the first name, and that failure is printed.
 */
package com.sl.gmsjrtview;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class GmsRtViewJmxAgent 
{
	private MBeanServer server;
	private ObjectName managerName;
	private ObjectName functionStatsName;
	private ObjectName dataServerConnsName;
	private ObjectName propertyInfoName;
	private GmsRtViewAppManager appManager;
	
	public GmsRtViewJmxAgent(GmsRtViewAppManager appManager)
	{
		this.appManager = appManager;
		this.server = ManagementFactory.getPlatformMBeanServer();
		GmsRtViewJmxManager bean = new GmsRtViewJmxManager(appManager);
		GmsRtViewFunctionStats functionStats = new GmsRtViewFunctionStats(appManager);
		GmsRtViewDataServerConns dsConns = new GmsRtViewDataServerConns(appManager);
		GmsRtViewPropInfo propInfo = new GmsRtViewPropInfo(appManager);
		
		// Beans are registered in order, and the first failure skips all the ones after it,
		// leaving their name fields null.
		try
		{
			managerName = new ObjectName("RTView:name=Manager");
			server.registerMBean(bean, managerName);
			
			functionStatsName = new ObjectName("RTView:name=FunctionStatistics");
			server.registerMBean(functionStats, functionStatsName);
			
			dataServerConnsName = new ObjectName("RTView:name=DataServerConnections");
			server.registerMBean(dsConns, dataServerConnsName);
			
			propertyInfoName = new ObjectName("RTView:name=PropertyInfo");
			server.registerMBean(propInfo, propertyInfoName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * All four removals share one try block, so a failure on one, such as a bean that was never
	 * registered, leaves the later ones registered.
	 */
	public void unregister()
	{
		try
		{
			server.unregisterMBean(this.functionStatsName);
			server.unregisterMBean(this.managerName);
			server.unregisterMBean(this.dataServerConnsName);
			server.unregisterMBean(this.propertyInfoName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
