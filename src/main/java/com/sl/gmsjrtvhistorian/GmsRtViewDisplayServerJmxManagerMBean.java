/*
 * Standard MBean interface. Each getter becomes a read-only attribute, and each getter paired with
 * a setter becomes a writable attribute. clearDisplayCache becomes an operation.
 */
package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

public interface GmsRtViewDisplayServerJmxManagerMBean {
  public int getDisplayTimeout();
  public int getMaximumDisplayCount();
  public int getNumberOfDisplays();
  public float getImageQuality();
  public TabularData getDisplayData();
  public TabularData getSessions();

  public void setDisplayTimeout(int timeout);
  public void setMaximumDisplayCount(int count);
  public void setImageQuality(float quality);
  public void clearDisplayCache();
}
