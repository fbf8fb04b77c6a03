/*
 * Callback that supplies a string pool and receives data by key and variable.
 */
package com.sl.gmsjrtview;

public interface GmsRtViewXmlDocListener {

    GmsStringPool getStringPool();

    // notification 
    public void onData(String key, String varName, Object data);
}
