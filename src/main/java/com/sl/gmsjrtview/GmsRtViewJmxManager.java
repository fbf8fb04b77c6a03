/*
 * Exposes application state and per-key log settings over JMX. Simple getters forward to the
 * application manager, the trace methods read and write entries in the shared static dsMap, and
 * the global logging methods set the static RTVLog.application flag. Tabular results are built as
 * open-type tables, so generic JMX consoles can show them without the application's own classes.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class GmsRtViewJmxManager implements GmsRtViewJmxManagerMBean 
{
	private GmsRtViewAppManager	appManager;
	
	public GmsRtViewJmxManager(GmsRtViewAppManager appManager)
	{
		this.appManager = appManager;
	}
	
	public String getAppName()
	{
		return appManager.getAppName(false);
	}

	public String getVersion()
	{
		return GmsRtViewAppManager.getVersion();
	}
	
	public String getRtvHome()
	{
		return appManager.rtvHome;
	}


	public int getStandbyMode() 
	{
		return appManager.getStandbyMode();
	}


	public boolean getDataServerFlag() 
	{
		return appManager.dataServerFlag;
	}


	/**
	 * Copies the version table into a JMX table with one string item per column and one row per
	 * table row: 3 columns and 5 rows give 5 composite rows of 3 items each. It returns null when
	 * there is no version table.
	 */
	public TabularData getVersionInfoDetails() 
	{
		TabularData tabularData = null;
		
		GmsTabularData versionTable = appManager.getVersionTable();
		if (versionTable == null)
			return tabularData;
		
		// Create the data structure needed to hold the data in the GmsTabularData object
		String[] itemNames = new String[versionTable.getNumColumns()];
		OpenType[] itemTypes = new OpenType[versionTable.getNumColumns()];
		for (int i = 0; i < itemNames.length; i++)
		{
			// Column Names and Descriptions are the same
			itemNames[i] = versionTable.getColumnName(i);
			itemTypes[i] = (SimpleType.STRING);
		}
        try 
        {
        	CompositeType dataCt = new CompositeType("DeatiledVersionInfo", "VersionInfoDetails",
					itemNames, /* item names */ 
					itemNames, /* item descriptions */ 
					itemTypes /* item types */ );
        	// Rows are keyed by the JarName column, so the table needs a column with exactly that
        	// name or the TabularType constructor throws. A repeated jar name makes put throw.
        	String[] index = {"JarName"};
			TabularType tableCt = new TabularType("VersionInfoDetails", 
					"VersionInfoDetails", dataCt, index);
			tabularData = new TabularDataSupport(tableCt);
			
													
			// Fill in the TabularData object
			for (int i = 0; i < versionTable.getNumRows(); i++)
			{
				Map<String, Object> rowData = new HashMap<String, Object>();
				for (int j = 0; j < itemNames.length; j++)
				{
					// Every cell must be a String because every item is declared
					// SimpleType.STRING; any other value makes CompositeDataSupport throw.
					rowData.put(itemNames[j], versionTable.getCellValueObject(i, j));
				}
				CompositeData data = new CompositeDataSupport(dataCt, rowData);
				tabularData.put(data);
			}
			
        }	
        catch (Exception e)
        {
        	// After logging, the method returns null if the table type was never built, or
        	// otherwise the rows added so far.
        	RTVLog.logError("ERROR in GmsRtViewJmxManager.getVersionInfoDetails: " + e, e);
        }

        return tabularData;
	}

	
	/**
	* Fill in a TabularData object with the log data.
	*
	* @return  The log table data.
	*/
	public TabularData getLogTable() 
	{
		String[] itemNames = new String[] { "Key", "TraceLevel", "TraceUpdates" };			
	    OpenType[] itemTypes = new OpenType[] { SimpleType.STRING, SimpleType.INTEGER, SimpleType.BOOLEAN };
	    CompositeType dataCt;

	    TabularData tabularData = null;
	    
	    try 
	    {
	    	dataCt = new CompositeType(
	    			"DataSource",  /* type name */ 
	    			"XXXX",  /* description of the row */
	    			itemNames, /* item names */ 
	    			itemNames, /* item descriptions */ 
	    			itemTypes /* item types */ );
	    	
			String[] index = {"Key"};
			TabularType tableCt = new TabularType("typeName", "description", dataCt, index);
			tabularData = new TabularDataSupport(tableCt);
			// One map is reused for every row, but all three keys are overwritten on each pass, so
			// each row holds only its own entry's values.
			Map<String, Object> rowData = new HashMap<String, Object>();

	    	// Get the table of log information.
	    	if (appManager != null)
	    	{
	    		// dsMap is static and read through the class. If appManager is null this loop is
	    		// skipped and an empty table is returned.
	    		for(String key : GmsRtViewAppManager.dsMap.keySet())
	    		{
	    			GmsRtViewAppManager.LogEntry e = GmsRtViewAppManager.dsMap.get(key);
	    			
	    			// Fill in data object.
	    			rowData.put("Key", e.getKey());
	    			rowData.put("TraceLevel", e.getTraceLevel());
	    			rowData.put("TraceUpdates", e.getTraceUpdates());

	    			// Add row of log information, when all of the columns are filled.
	    			CompositeData data = new CompositeDataSupport(dataCt, rowData);
	    			tabularData.put(data);
	    		}
	    	}
		} 
	    catch (Exception e)
	    {
	    	RTVLog.logError("ERROR: " + e, e);
		}

		return tabularData;
	}


	public int getTraceLevel(String key) 
	{
		// -1 means the key has no log entry or there is no application manager.
		int traceLevel = -1;
		
    	if (appManager != null)
    	{
    		GmsRtViewAppManager.LogEntry e = GmsRtViewAppManager.dsMap.get(key);
    		if (e != null)
    		{
    			traceLevel = e.getTraceLevel();
    		}
		}

		return traceLevel;
	}


	public boolean getTraceUpdates(String key) 
	{
		// false is returned both for a missing key and for an entry whose updates are off;
		// isInLogTable tells these cases apart.
		boolean traceUpdates = false;
		
    	if (appManager != null)
    	{
    		GmsRtViewAppManager.LogEntry e = GmsRtViewAppManager.dsMap.get(key);
    		if (e != null)
    		{
    			traceUpdates = e.getTraceUpdates();
    		}
		}

		return traceUpdates;
	}

	
	public boolean isInLogTable(String key)
	{
		boolean isInTable = false;
		
    	if (appManager != null)
    	{
    		GmsRtViewAppManager.LogEntry e = GmsRtViewAppManager.dsMap.get(key);
    		if (e != null)
    		{
    			isInTable = true;
    		}
		}

		return isInTable;
	}

	
	/**
	 * An unknown key is ignored silently and no entry is created; setTraceUpdates behaves the same
	 * way.
	 */
	public void setTraceLevel(String key, int traceLevel)
	{
    	if (appManager != null)
    	{
    		GmsRtViewAppManager.LogEntry de = GmsRtViewAppManager.dsMap.get(key);
    		if (de != null)
    		{
    			de.setTraceLevel(traceLevel);
    		}
		}
    	
    	return;
	}

	
	public void setTraceUpdates(String key, boolean traceUpdates)
	{
    	if (appManager != null)
    	{
    		GmsRtViewAppManager.LogEntry de = GmsRtViewAppManager.dsMap.get(key);
    		if (de != null)
    		{
    			de.setTraceUpdates(traceUpdates);
    		}
		}
    	
    	return;
	}

	
	public boolean getGlobalLogging() 
	{
		// All four global logging methods read or write the same static flag, so a change here
		// affects every user of RTVLog, not just this bean.
		return RTVLog.application;
	}


	public void setGlobalLogging(boolean isEnabled) 
	{
		RTVLog.application = isEnabled;
	}


	public void turnGlobalLoggingOn() 
	{
		RTVLog.application = true;
	}


	public void turnGlobalLoggingOff() 
	{
		RTVLog.application = false;
	}


	/**
	 * Passes the call to the application manager, and does nothing when that manager is null.
	 */
	public void updateProperties()
	{
		if (appManager != null)
		{
			appManager.updateProperties();
		}
		
		return;
	}

}
