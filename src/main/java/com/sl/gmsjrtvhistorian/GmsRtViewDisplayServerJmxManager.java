/*
 * Adapter that passes every JMX attribute read, attribute write and operation straight to the
 * wrapped display server. It holds no state of its own apart from that reference.
 */
package com.sl.gmsjrtvhistorian;

import javax.management.openmbean.TabularData;

/**
 * The interface is named after this class plus "MBean", so JMX treats the class as a standard
 * MBean.
 */
public class GmsRtViewDisplayServerJmxManager implements GmsRtViewDisplayServerJmxManagerMBean {
  private GmsRtViewDisplayServerDs displayServer;

  public GmsRtViewDisplayServerJmxManager(GmsRtViewDisplayServerDs displayServer) {
    this.displayServer=displayServer;
  }

  public int getDisplayTimeout() {
    return displayServer.getDisplayTimeout();
  }

  public int getMaximumDisplayCount() {
    return displayServer.getMaximumDisplayCount();
  }

  public int getNumberOfDisplays() {
    return displayServer.getNumberOfDisplays();
  }

  public float getImageQuality() {
    return displayServer.getImageQuality();
  }

  /**
   * TabularData is an open type, so generic JMX clients can show this table without the display
   * server's own classes.
   */
  public TabularData getDisplayData() {
    return displayServer.getDisplayData();
  }

  public TabularData getSessions() {
    return displayServer.getSessions();
  }

  /**
   * Writable only because a matching getter exists.
   */
  public void setDisplayTimeout(int timeout) {
    displayServer.setDisplayTimeout(timeout);
  }

  public void setMaximumDisplayCount(int count) {
    displayServer.setMaximumDisplayCount(count);
  }

  public void setImageQuality(float quality) {
    displayServer.setImageQuality(quality);
  }

  public void clearDisplayCache() {
    displayServer.clearDisplayCache();
  }
}
