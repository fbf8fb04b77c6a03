package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

/**<pre>
Description:  This interface defines the functionality provided by the JMX Manager MBean for the historian server.
</pre> 
*/

public interface GmsRtViewHistorianJmxManagerMBean
{

  /** whether history is suspended */
  public boolean isHistorianSuspended();

  /**
   * get number of data configuration files currently loaded
   *
   */ 
  public int getNumberOfDataConfigurationFiles();

  /**
   * get details for the currently loaded data configuration files
   *
   */
  public TabularData getDataConfigurationFileInfo();

  /** whether the historian is connected to the database */
  public boolean isConnectedToDatabase();

  /** whether the local server is the primary server */
  public boolean isPrimaryServer();
  
  /** kill history */
  public void killHistorian();

  /** suspend history */
  public void suspendHistorian();

  /** resume history */
  public void resumeHistorian();

  /** purge history */
  public void purgeHistoryData();
  
}
