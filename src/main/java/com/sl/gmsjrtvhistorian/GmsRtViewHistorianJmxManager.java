/*
 * Exposes historian control over JMX by forwarding every MBean attribute and operation to the
 * GmsRtViewHistorianBody given to the constructor. Suspend, resume, kill and purge act directly on
 * that body, and the status getters report its current state.
 */
package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

/**<pre>
Description:  This class implements the historian management MBean.
</pre> 
*/


public class GmsRtViewHistorianJmxManager implements GmsRtViewHistorianJmxManagerMBean
{

  private GmsRtViewHistorianBody historianBody = null;


  public GmsRtViewHistorianJmxManager(GmsRtViewHistorianBody histBody)
  {
     historianBody = histBody;
  }

  
  @Override
  public boolean isHistorianSuspended()
  {
    return historianBody.isHistorianSuspended();
  }

  @Override
  public int getNumberOfDataConfigurationFiles()
  {
    return historianBody.getNumberOfDataConfigurationFiles();
  }

  @Override
  public TabularData getDataConfigurationFileInfo()
  {
    return historianBody.getDataConfigurationFileInfo();
  }

  @Override
  public boolean isPrimaryServer() 
  { 
    return historianBody.isPrimaryServer(); 
  }

  @Override
  public boolean isConnectedToDatabase() { return historianBody.dbConnected; }
  
  @Override
  public void killHistorian()
  {
    historianBody.killHistorian();
  }

  @Override
  public void suspendHistorian()
  {
    historianBody.suspendHistorian();
  }
  
  @Override
  public void resumeHistorian()
  {
    historianBody.resumeHistorian();
  }

  @Override
  public void purgeHistoryData()
  {
    historianBody.purgeHistoryData();
  }
  
}
