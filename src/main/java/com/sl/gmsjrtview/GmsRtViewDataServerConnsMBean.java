package com.sl.gmsjrtview;

import javax.management.openmbean.TabularData;

/**************************************************************************
 * This MBean interface allows jmx clients to get the list
 * of RTVIEW data server connections.
 *************************************************************************/


public interface GmsRtViewDataServerConnsMBean {

    public TabularData getDataServerConnections();

}
