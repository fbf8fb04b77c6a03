/*
 * Management interface exposing function statistics to JMX clients as open-type tabular data.
 */
package com.sl.gmsjrtview;

import javax.management.openmbean.TabularData;

public interface GmsRtViewFunctionStatsMBean
{
    public TabularData getFunctionStatistics();
}
