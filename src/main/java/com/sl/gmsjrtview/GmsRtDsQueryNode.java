package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsDataObjectType;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * GmsRtDsQueryNode is an invisible node used merely to query a table from a data source on behalf of a caller.
 */
class GmsRtDsQueryNode extends GmsRtNode {
  private static final String[] varNames = new String[] {"v1"};
  private static final int[] varTypes = new int[] {32768}; // table type

  private volatile boolean requestPending;
  private volatile boolean dataReceived; // set by applyDataField, possibly from another thread
  private AtomicBoolean dataApplied = new AtomicBoolean(false);
  private boolean dataServer; // true when the query goes through a data server
  private Object[] result;

  Object getTable(GmsRtViewAppManager appman, String spec, String dsNameOverride, int timeout, boolean quiet) {
    dataServer = dsNameOverride != null && (appman.dataServerFlag || dsNameOverride.trim().length() > 0);
    GmsRtViewXmlDs xmlds = appman.xmlDs;
    if (dataServer && xmlds.isMultiServerString(dsNameOverride))
      return null;
    if (dataServer && dsNameOverride.length() > 0 && !xmlds.isDataServerSource(dsNameOverride)
        && !"__none".equals(dsNameOverride))
      return null;
    // holds the received table; also used as the lock to wait on
    result = new Object[1];
    result[0] = null;
    updateVarEntry("v1", spec, dsNameOverride);
    requestPending = true;
    addListenersAndApplyData(null, appman.getDsManager(), appman.dataServerFlag);
    requestPending = false;
    if (!dataServer) {
      GmsRtViewDs ds = appman.getDsByKey(spec);
      if (ds == null)
        return null;
      ds.updateData(true);
    }
    long timeoutMillis = timeout * 1000;
    long time0 = System.currentTimeMillis();
    for (;;) {
      if (dataReceived)
        break;
      try {
        synchronized (result) {
          result.wait(timeoutMillis);
        }
        if (dataReceived)
          break;
        long time1 = System.currentTimeMillis();
        // treat as timed out 800 ms before the full timeout has passed
        if (time1 - time0 > timeoutMillis - 800) {
          if (!quiet)
            System.out.println("request table " + spec + " timed out=" + (time1 - time0));
          break;
        }
      }
      catch (InterruptedException e) {
      }
    }
    removeListeners(null, appman.getDsManager(), appman.dataServerFlag);
    if (dataServer && appman.xmlDs != null)
      appman.xmlDs.purgeDataObj(this, "v1");
    return result[0];
  }

  @Override
  public void applyDataField(GmsDataObjectType gmsDataObj, String gmsDataStr, String[] gmsNames, boolean leaveSignalActive) {
    if (dataApplied.get())
      return;
    Object resultObj = ((GmsRtViewDataObject)gmsDataObj).getDataField();
    if (resultObj == null && requestPending) {
      // a null value while the request is still being set up is ignored; wait for the next call of this method
      return;
    }
    // only the first accepted result is stored
    if (!dataApplied.compareAndSet(false, true))
      return;
    synchronized (result) {
      dataReceived = true;
      result[0] = resultObj;
      result.notify();
    }
  }

  @Override
  public GmsAppObject getIcon() {
    return this;
  }

  @Override
  public String[] getGmsVarNames() {
    return varNames;
  }

  @Override
  public int[] getGmsVarTypes() {
    return varTypes;
  }
}
