package com.sl.gmsjrtview;

import javax.management.openmbean.TabularData;

/**
 * MBean for controlling RTView logging.
 * @see RTVLog
 * @.exclude
 */
public interface RTVLogMBean {

	/**
	 * Return a tabular description of log panels.
	 * @return <code>TabularData</code> describing the log panels.
	 */
	public TabularData getLogTable();
	
	/**
	 * Test to see if a panel is in the panel table.
	 * @param panelName <code>String</code> panel name.
	 * @return <code>true</code> if panel is in panel table.
	 */
	public boolean isInLogTable(String panelName);

	/**
	 * Set the trace for a panel with name.
	 * @param panelName <code>String</code> panel name.
	 * @param level <code>int</code> trace level.
	 */
	public void setTraceLevel(String panelName, int level);

	/**
	 * Set the trace update for a panel with name.
	 * @param panelName <code>String</code> panel name.
	 * @param b <code>boolean</code> trace update value.
	 */
	public void setTraceUpdates(String panelName, boolean b);

	/**
	 * Get trace level for panel.
	 * @param panelName <code>String</code> panel name.
	 * @return <code>int</code> trace level.
	 */
	public int getTraceLevel(String panelName);

	/**
	 * Get trace update for panel.
	 * @param panelName <code>String</code> panel name.
	 * @return <code>boolean</code> trace update value.
	 */
	public boolean getTraceUpdates(String panelName);

}
