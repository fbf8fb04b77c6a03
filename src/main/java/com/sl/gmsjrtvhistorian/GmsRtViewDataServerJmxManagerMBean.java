/*
 * Standard MBean contract: each getter and is-method becomes a read-only JMX attribute, and the
 * start and stop methods become invokable operations.
 */
package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

public interface GmsRtViewDataServerJmxManagerMBean {
	public boolean isServingData();
	public int getNumberOfClients();
	public int getConnectionRequestCount();
	public int getConnectionRequestFailedCount();
	public TabularData getClientData();
	public int getPort();
	public boolean isPrimaryServer();
	public String getProxyFor();
	public void startServingData();
	public void stopServingData();
}
