/*
 * Exposes a data server's status, counters and start/stop controls as a standard MBean, passing
 * each call straight to the wrapped server; the agent registers it.
 */
package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

public class GmsRtViewDataServerJmxManager implements GmsRtViewDataServerJmxManagerMBean {
	private GmsRtViewDataServerDs dataServer;
	public GmsRtViewDataServerJmxManager(GmsRtViewDataServerDs dataServer) {
		this.dataServer = dataServer;
		System.out.println("GmsRtViewDataServerJmxManager is running...");
	}
	@Override
	public boolean isServingData() {
		// A backup server counts as not serving even when its own serving flag is set, because
		// both conditions must hold.
		if (dataServer.isServingData() && dataServer.isPrimaryServer()) return true;
		return false;
	}
	@Override
	public boolean isPrimaryServer() {
		return dataServer.isPrimaryServer();
	}
	@Override
	public int getPort() {
		// The port is read from a static field, so every instance reports the same value whichever
		// server it wraps.
		return GmsRtViewDataServer.serverPort;
	}
	@Override
	public String getProxyFor() {
		return dataServer.getPrimaryServer();
	}
	@Override
	public int getNumberOfClients() {
		int[] clientIDs = dataServer.getClientIDs();
		// The client count is simply the length of the ID array the server returns.
		return clientIDs.length;
	}
	@Override
	public int getConnectionRequestCount() {
		return dataServer.getSocketConnectionRequestCount();
	}
	@Override
	public int getConnectionRequestFailedCount() {
		return dataServer.getBadSocketConnectionRequestCount();
	}
	@Override
	public TabularData getClientData() {
		return dataServer.getClientData();
	}
	@Override
	public void startServingData() {
		dataServer.startServingData();
	}
	@Override
	public void stopServingData() {
		dataServer.stopServingData();
	}
}
