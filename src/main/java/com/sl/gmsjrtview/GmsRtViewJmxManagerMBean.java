/*
 * Declares the management interface that GmsRtViewJmxManager implements; the MBean server shows
 * each getter without parameters as an attribute and every other method as an operation.
 */
package com.sl.gmsjrtview;

import javax.management.openmbean.TabularData;

public interface GmsRtViewJmxManagerMBean 
{
	public String getAppName();
	public String getRtvHome();
	public String getVersion();
	public int getStandbyMode();
	public boolean getDataServerFlag();
	public TabularData getVersionInfoDetails();
	public TabularData getLogTable();
	/**
	 * Each fullName argument is looked up as a key of the shared log map.
	 */
	public boolean isInLogTable(String fullName);
	public void setTraceLevel(String fullName, int traceLevel);
	public void setTraceUpdates(String fullName, boolean traceUpdates);
	public int getTraceLevel(String fullName);
	public boolean getTraceUpdates(String fullName);
	public boolean getGlobalLogging();
	public void setGlobalLogging(boolean isEnabled);
	public void turnGlobalLoggingOn();
	public void turnGlobalLoggingOff();
	public void updateProperties();

}
