/*
 * Publishes two tables to the "xml" data source. The tables describe which data server clients are
 * attached to which keys: one covers all adapters and the other only cache subscriptions. The
 * constructor inherits the listeners of any earlier source with the same name, registers this
 * source, and then finds or creates the two data objects. The update method rebuilds and pushes
 * each table at most once every ten seconds, and only when that table has listeners.
 * getListenerTable walks a copy of the client IDs and their attachments to build rows, and
 * getCacheListenerFields pulls the cache columns out of the listener text.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtViewXmlDataObject;
import com.sl.gmsjrtview.GmsRtViewXmlDs;
import com.sl.gmsjrtview.GmsRtViewXmlSource;

import java.net.InetAddress;
import java.net.URLDecoder;

/**
 * Listener table implementation.
 */
public class GmsRtViewDataServerXmlSource extends GmsRtViewXmlSource {
    /**
     * This object is keyed by the source name plus " listeners" and receives the table without
     * cache columns. It stays null if creation throws in the constructor.
     */
    private GmsRtViewXmlDataObject listenersDataObj;
    private GmsRtViewXmlDataObject cacheListenersDataObj;
    private GmsRtViewDataServerDs dataServerDs;
    /**
     * Both push times start at zero, so the first update that sees listeners pushes at once.
     */
    private long lastListenersPushTime;
    private long lastCacheListenersPushTime;

    GmsRtViewDataServerXmlSource(GmsRtViewDataServerDs dataServerDs, String name) {
        super(name, 1, null, false, false);
        this.dataServerDs = dataServerDs;
        tempFlag = false;
        noSaveFlag = true;
        dataServerSourceFlag = false;
        setFileStatus(1);
        GmsRtViewXmlDs xmlDs = (GmsRtViewXmlDs) dataServerDs.historianBody.appManager.getDsByKey("xml");
        GmsRtViewXmlSource oldSrc = xmlDs.getXmlSource(name);
        if (oldSrc != null) {
            // take over the listeners of the previously registered source
            while (oldSrc.hasListeners()) {
                addListener();
                oldSrc.removeListener();
            }
        }
        xmlDs.putXmlSource(this);
        // Any exception leaves the data objects that were not yet assigned null.
        try {
            listenersDataObj = findOrCreateDataObj("listeners", xmlDs);
            cacheListenersDataObj = findOrCreateDataObj("cacheListeners", xmlDs);
        } catch (Exception e) {
        }
    }

    private GmsRtViewXmlDataObject findOrCreateDataObj(String objName, GmsRtViewXmlDs xmlDs) throws Exception {
        // The lookup key is the source name, a space, then the object name, for example "srv
        // cacheListeners".
        GmsRtViewXmlDataObject dataObj = (GmsRtViewXmlDataObject) xmlDs.getDataObjectByKey(getName() + ' ' + objName);
        if (dataObj == null) {
            dataObj = new GmsRtViewXmlDataObject(getName(), objName, null);
            xmlDs.addObject(dataObj);
        }
        // The object is marked valid whether it was found or newly added.
        dataObj.isValid = true;
        return dataObj;
    }

    /**
     * Updates any data objects we need to maintain.
     */
    @Override
    public boolean update(GmsRtViewXmlDs xmlDs) {
        long curTime = System.currentTimeMillis();

        // Every path returns true. A return here only skips the work of building tables.
        if (!hasListeners()) {
            return true;    // for no listeners, don't push
        }

        // The check is strict. After a push at 5000 ms, an update at 15000 does not push, but one
        // at 15001 does.
        if (listenersDataObj.hasListeners() && curTime - lastListenersPushTime > 10000) {
            xmlDs.onData(getName(), listenersDataObj.key, getListenerTable(false));
            lastListenersPushTime = curTime;
        }

        if (cacheListenersDataObj.hasListeners() && curTime - lastCacheListenersPushTime > 10000) {
            xmlDs.onData(getName(), cacheListenersDataObj.key, getListenerTable(true));
            lastCacheListenersPushTime = curTime;
        }
        return true;
    }

    /**
     * The column order must match the cell order below. Without cache the table has 8 columns,
     * ending with Seq. The cache version has 13, because it drops Adapter and adds six cache
     * columns before Seq.
     */
    GmsTabularData getListenerTable(boolean cache) {
        GmsTabularData dataTable = new GmsTabularData();
        dataTable.addColumn("Client ID", 2);
        dataTable.addColumn("Address", 256);
        dataTable.addColumn("Host", 256);
        if (!cache)
            dataTable.addColumn("Adapter", 256);
        dataTable.addColumn("Key", 256);
        dataTable.addColumn("Listeners", 2);
        dataTable.addColumn("Pushed", 16);

        if (cache) {
            dataTable.addColumn("Cache", 256);
            dataTable.addColumn("Table", 256);
            dataTable.addColumn("Columns", 256);
            dataTable.addColumn("Filter Column", 256);
            dataTable.addColumn("Filter Value", 256);
            dataTable.addColumn("Once", 32);
        }
        dataTable.addColumn("Seq", 2);

        // Working on a copy keeps the loop bounds fixed even if the client list changes during the
        // scan.
        int[] clientIDs = dataServerDs.getClientIDs().clone();  // work on a copy of the client ID list

        int rowNum = 0;
        // One array is reused for the cache fields of every row, and its values are overwritten
        // each time.
        String[] cacheCache = null;
        try {
            for (int i = 0; i < clientIDs.length; i++) {
                GmsRtViewDataServerDs.ClientHandle clientHandle = dataServerDs.getClientHandle(clientIDs[i]);
                if (clientHandle == null) continue;

                InetAddress addr = clientHandle.address;
                String addrStr = addr != null ? addr.getHostAddress() : "-";
                String hostName = "";
                // IDs of 10000 or above get the label "http" instead of a host lookup.
                if (clientHandle.clientId >= 10000) {
                    // fake client id so must be an http request
                    hostName = "http";
                } else if (addr != null) {
                    // This can trigger a reverse name lookup for every client.
                    hostName = addr.getHostName();
                }

                for (int atNo = 0; atNo < clientHandle.getNumAttachments(); atNo++) {
                    GmsRtViewDataServerDs.ClientRtObject attachment = clientHandle.getAttachment(atNo);
                    if (attachment == null) {
                        continue;
                    }

                    // If there are duplicates, only output for the first one in our list
                    int dupes = 0;
                    for (int atNo2 = 0; atNo2 < clientHandle.getNumAttachments(); atNo2++) {
                        GmsRtViewDataServerDs.ClientRtObject attachment2 = clientHandle.getAttachment(atNo2);
                        if (attachment2 != attachment) continue;    // different object
                        ++dupes;
                        if (atNo2 < atNo) {
                            dupes = -1;       // exit if dupe is before us
                            break;
                        }
                    }
                    if (dupes < 0) continue;

                    int cellNum = 0;

                    String key = attachment.getKey();
                    String adapter = "";
                    // For a key like "cache <x>", the adapter is "cache". With no space, sep is
                    // -1, so the adapter stays empty and the listener is the whole key.
                    int sep = key.indexOf(' ');
                    if (sep > 0) adapter = key.substring(0, sep);

                    if (cache) {
                        if (!"cache".equals(adapter)) continue;        // filter out nocache entries
                    }

                    String listener = key.substring(sep + 1).trim();
                    // Listeners on the server's own sources through the xml adapter are left out
                    // of both tables.
                    if ("xml".equals(adapter) && listener.startsWith(GmsRtViewXmlDs.RTVIEWDS_SERVER_SRC)) {
                        continue;
                    }
                    // For XML text, everything up to the first '>' is dropped. For attribute-value
                    // text, the fields are extracted, the format marker is removed, and the result
                    // is URL-decoded.
                    if (GmsRtNode.hasXMLStart(listener)) {
                        int ix = listener.indexOf('>');
                        if (ix > 0) listener = listener.substring(ix + 1).trim();
                    } else if (GmsRtNode.hasAttrValue1Format(listener)) {
                        String avl1 = GmsRtNode.getFieldsFromAttrValue1String(listener);
                        avl1 = avl1.replace(" __fmt=av1", "");
                        listener = URLDecoder.decode(avl1, "UTF-8");
                    }

                    dataTable.addRow("");

                    // cellNum advances in the same order as the columns were added.
                    dataTable.setCellValue(clientHandle.clientId, rowNum, cellNum++);
                    dataTable.setCellValue(addrStr, rowNum, cellNum++);
                    dataTable.setCellValue(hostName, rowNum, cellNum++);
                    if (!cache)
                        dataTable.setCellValue(adapter, rowNum, cellNum++);
                    dataTable.setCellValue(listener, rowNum, cellNum++);
                    dataTable.setCellValue(dupes, rowNum, cellNum++);
                    dataTable.setCellValue(clientHandle.getLastPushTime(attachment), rowNum, cellNum++);

                    if (cache) {
                        // These six values fill Cache through Once. A tag that is missing gives
                        // null.
                        String[] cacheList = getCacheListenerFields(listener, cacheCache);
                        cacheCache = cacheList;
                        for (String s : cacheList) {
                            dataTable.setCellValueFromString(s, rowNum, cellNum++);
                        }
                    }

                    // Seq is always the last column, whichever layout is used.
                    dataTable.setCellValue(attachment.sequence, rowNum, cellNum);

                    rowNum++;
                }
            }
        } catch (Exception ex) {
        }

        return dataTable;
    }

    static String[] getCacheListenerFields(String listenerStr, String[] cacheList) {
        // The caller's array is reused when it holds at least six slots. Otherwise a new one is
        // made.
        if (cacheList == null || cacheList.length < 6) {
            cacheList = new String[6];
        }
        cacheList[0] = getFieldFromXmlString(listenerStr, "<Cache>", "</Cache>");
        cacheList[1] = getFieldFromXmlString(listenerStr, "<Table>", "</Table>");
        cacheList[2] = getFieldFromXmlString(listenerStr, "<Cols>", "</Cols>");
        cacheList[3] = getFieldFromXmlString(listenerStr, "<FCol>", "</FCol>");
        cacheList[4] = getFieldFromXmlString(listenerStr, "<FVal>", "</FVal>");
        String updStr = getFieldFromXmlString(listenerStr, "<Upd>", "</Upd>");
        // Once is "true" only when the Upd text is exactly "once", and "false" when the tag is
        // missing.
        cacheList[5] = "once".equals(updStr) ? "true" : "false";
        return cacheList;
    }

    /**
     * Returns the text between the first start tag and the first end tag after it. For example,
     * "<Cols>a,b</Cols>" gives "a,b", and if either tag is absent the result is null.
     */
    private static String getFieldFromXmlString(String srcString, String startStr, String endStr) {
        int startPos = srcString.indexOf(startStr, 0);
        if (startPos < 0) return null;
        startPos += startStr.length();
        int endPos = srcString.indexOf(endStr, startPos);
        if (endPos < 0) return null;
        return srcString.substring(startPos, endPos);
    }

}
