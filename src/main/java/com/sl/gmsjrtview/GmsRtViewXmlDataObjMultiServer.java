/*
 * Merges the data for one key from several servers into one data object and pushes every update to
 * its listeners. On the first GmsRtObject listener it creates a single ServerVarsNode holding one
 * table variable per server, named "v" plus the server's index, and subscribes that node to each
 * server's data source. Incoming tables are copied with a DataServerName column added in front,
 * stored as this object's data and then applied to listeners. Server i always pairs with variable
 * "v"+i, so the serverNames list and the node's variable arrays must stay in the same order. The
 * node is dropped and unsubscribed when the last listener goes, and addServer can append servers
 * later.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** a GmsRtViewXmlDataObjMultiServer object collects responses from multiple servers
    and notifies listeners if any of the servers updates.
*/
public class GmsRtViewXmlDataObjMultiServer  extends GmsRtViewXmlDataObject {
    /**
     * Null until the first GmsRtObject listener arrives, and reset to null when the last listener
     * is removed.
     */
    private GmsRtNode serverVarsNode;
    private List<String> serverNames;

    private GmsRtViewAppManager appManager;
    private GmsRtViewXmlDs dataServerDs;

    /**
     * Shared by all instances, so nodes get distinct names such as "_mxN_1" and "_mxN_2".
     */
    private static AtomicInteger nodeCounter = new AtomicInteger();

    public static String DATASERVER_COLNAME = "DataServerName";

    GmsRtViewXmlDataObjMultiServer( String xmlTag, String key, String serverName, GmsRtObject rtObj) {
        super(xmlTag);
        xmlSource = serverName;
        this.key = key;
        appManager = GmsRtViewAppManager.getInstance();
        dataServerDs = ((GmsRtViewAppManager) appManager).xmlDs;
        // The key is checked for the "xml " prefix followed by the server-source tag, and the
        // negated result is passed on when the server string is split into names.
        boolean hasSrcTag =  key.startsWith("xml " + GmsRtViewXmlDs.RTVIEWDS_SERVER_SRC);
        serverNames = Arrays.asList(dataServerDs.getDataServerNamesFromString(serverName, !hasSrcTag));
    }

    /**
     * Only the call that finds no node creates it and subscribes it to every server. Later calls
     * skip the subscription and just read each server's current data object to bring the new
     * listener up to date.
     */
    @Override
    public synchronized void addListener(GmsModelVariables rtObj, String varName, String[] varList) {
        super.addListener(rtObj, varName, varList);
        if (!(rtObj instanceof GmsRtObject)) return;

        GmsRtObject rtObject = (GmsRtObject)rtObj;
        
        String[] varNames = getServerNames();
        
        boolean makeVarListener = (serverVarsNode == null);
        if (makeVarListener) {
            serverVarsNode = new ServerVarsNode( varNames.length, rtObject);
            serverVarsNode.setName("_mxN_" + nodeCounter.incrementAndGet());
        }
        
        String dataKey = key;
        for (int i = 0; i < varNames.length; i++) {
            String serverName = varNames[i];
            GmsRtViewDs ds = getDs( serverName, dataKey);
            // A server with no data source (neither "__none" nor a data-server source) is skipped,
            // but its index still holds its slot.
            if (ds == null) continue;
            
            GmsRtViewDataObject dataObj;
            String gmsVarName = serverVarsNode.getGmsVarNames()[i];
            
            if (makeVarListener) {
                serverVarsNode.updateVarEntry(gmsVarName, dataKey, serverName);
                // subscribe to the data of this server
                ds.addListener(serverVarsNode, gmsVarName);
            }
            
            dataObj = (GmsRtViewDataObject) ds.getDataObject(serverVarsNode, gmsVarName);
            if (dataObj == null || dataObj.getDataField() == null) continue;

            // Passing the new rtObject applies the data only to that listener rather than to all
            // of them.
            updateActualListeners( dataObj.getDataField(), serverName, rtObject);
        }
    }

    /**
     * The node is detached inside the lock and unsubscribed outside it. It is unsubscribed only
     * when no listeners remain; otherwise the method returns early.
     */
    @Override
    public void removeListener(GmsModelVariables rtObj, String varName) {
        GmsRtNode oldServerNode;
        synchronized( this) {
            super.removeListener(rtObj, varName);
            if (!isEmpty()  || serverVarsNode == null) return;
            oldServerNode = serverVarsNode;
            serverVarsNode = null;
        }
        if (oldServerNode == null) return;
        String dataKey = key;
        String[] names = getServerNames();
        for (int i = 0; i<names.length; i++) {
            GmsRtViewDs serverDs = getDs(names[i], dataKey);
            if (serverDs == null) continue;
            // The same index i maps server names to the node's variable names, as in addListener.
            serverDs.removeListener( oldServerNode,  oldServerNode.getGmsVarNames()[i]);
        }
    }

    // returns the ds for the key if no server is given,
    // the dataserver ds for a dataserver source, else null
    private GmsRtViewDs getDs( String serverName, String dataKey) {
        // "__none" means no server was named, so the data source is looked up by the data key
        // alone.
        boolean isMulti = "__none".equals(serverName);
        if (isMulti) return appManager.getDsByKey( dataKey);

        boolean isDataServer = dataServerDs.isDataServerSource( serverName);
        if (isDataServer) return dataServerDs;
        return null;
    }
    
    /**
     * With localCacheFlag false, updateLocalCache never runs, and because tagFlag is true every
     * table is tagged.
     */
    private boolean localCacheFlag = false;
    private boolean tagFlag        = true;  // whether to tag each row with the name of the server
    
    /**
     * Null data returns at once. Tables are tagged with the server name, while other values such
     * as strings pass through unchanged. The result then replaces the data field. If rtObject is
     * null, all listeners are notified; otherwise only that one is.
     */
    private synchronized void updateActualListeners(Object data, String serverName, GmsRtObject rtObject) {
        if (data == null) return;
        
        if (data instanceof GmsTabularData) {
            GmsTabularData table = (GmsTabularData) data;
            // adds the DataServerName column to a copy of the table
            table = tagTable( (GmsTabularData) data, serverName);
            if (localCacheFlag) table = updateLocalCache( table, 0);
            data = table;
        }
        updateDataField( data);
        if (rtObject != null) applyDataToListener( true, rtObject);
        else                  applyDataToListeners( true);
    }

    // returns a copy of the table with the server name in a new first column
    private GmsTabularData tagTable( GmsTabularData data, String serverName) {
        if (data == null) return null;
        if (tagFlag || localCacheFlag) {
            data = (GmsTabularData) data.clone();
            data.insertColumnAt( DATASERVER_COLNAME,  256, 0);
            for (int i=0; i<data.getNumRows(); i++) data.setCellValue( serverName,  i,  0);
            data.rtvserver = serverName;
        }
        return data;
    }
    
    /**
     * Merges newData into the current data-field table in place. Rows whose keyIndex column equals
     * the server name are overwritten in order, extra new rows are inserted after the last one
     * reused (or appended when there is no match), and old rows left over are removed. Example:
     * old rows 0,1,2 are from "A" and newData has 2 rows, so rows 0 and 1 are overwritten and row
     * 2 is removed. With 4 new rows instead, rows 0-2 are overwritten and a row is inserted at
     * index 3.
     */
    private GmsTabularData updateLocalCache( GmsTabularData newData, int keyIndex) {
        GmsTabularData table =  (GmsTabularData) getDataField();
        if (newData == null) return table;
        if (table == null) return newData;

        String serverName = null;
        // The server name comes from the key column of the first new row, falling back to the
        // table's rtvserver field.
        if (newData.getNumRows() > 0 && keyIndex > -1) serverName = newData.getCellValue( 0, keyIndex);
        if (serverName == null) serverName = newData.rtvserver;
        // Without a server name the new table replaces the cached one wholesale.
        if (serverName == null) return newData;

        ArrayList<Integer> rows = findMatchingRows( table, keyIndex, serverName);
        int row = table.getNumRows();
        for (int nrOld = 0; nrOld < newData.getNumRows(); nrOld++) {
            if (rows.size() > 0) {
                row = rows.remove( 0); // use first row
            } else {
                table.insertRowAt( "", row);
            }
            GmsTabularData.copyRowData( table, row, newData, nrOld, true, true);
            row++;
        }
        if (rows.size() > 0) {
            // Leftover indexes are still valid here, since rows are inserted only after the match
            // list is exhausted.
            table.removeRows( rows);
        }
        return table;
    }

    // find the rows that match the serverName, with the serverName
    // compared to value at (row, keyIndex)
    private ArrayList<Integer> findMatchingRows( GmsTabularData table, int keyIndex, String serverName) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (serverName == null) return result;
        for (int row = 0; row < table.getNumRows(); row++) {
            if (serverName.equals(table.getCellValue(row,keyIndex))) {
                result.add( row);
            }
        }
        return result;
    }


    /**
     * Appends a server name. If no node exists yet, only the name is recorded and the next
     * addListener subscribes everything. Otherwise the node's arrays are rebuilt for the new
     * count, and only entries equal to the new name are subscribed, always through the data-server
     * source.
     */
    void addServer(String newServer) {
        String[] oldNames = getServerNames();
        String[] newNames = new String[oldNames.length + 1];
        System.arraycopy(oldNames, 0, newNames, 0, oldNames.length);
        newNames[newNames.length-1] = newServer;
        serverNames = Arrays.asList(newNames);
        if (serverVarsNode == null) return; // not initialized -> wait until listeners appear
        ((ServerVarsNode)serverVarsNode).makeVarArrays(newNames.length);

        String dataKey = key;
        for (int i=0; i<newNames.length; i++) {
            if (!newServer.equals(newNames[i])) continue;
            GmsRtViewDs ds = dataServerDs;
            String gmsVarName = serverVarsNode.getGmsVarNames()[i];
            serverVarsNode.updateVarEntry(gmsVarName, dataKey, newServer);
            ds.addListener(serverVarsNode, gmsVarName );

            GmsRtViewDataObject dataObj = (GmsRtViewDataObject) ds.getDataObject(serverVarsNode, gmsVarName);
            if (dataObj == null || dataObj.getDataField() == null) continue;
            // A null rtObject pushes the new server's current data to all listeners.
            updateActualListeners( dataObj.getDataField(), newServer, null);
        }

    }

    /**
     * Returns a fresh array, so a later reassignment of serverNames by addServer does not disturb
     * a loop over it.
     */
    private String[] getServerNames() {
        return serverNames.toArray(new String[serverNames.size()]);
    }

    /** A GmsRtNode that receives the data of each server in a table variable
        named after the server's index.
    */
    private class ServerVarsNode extends GmsRtNode implements GmsTableVariables {
        private String varNames[];
        private int varTypes[];
        private GmsRtObject rtObject;

        private ServerVarsNode( int nsize, GmsRtObject rtObject) {
            this.rtObject = rtObject;
            makeVarArrays(nsize);
        }

        /**
         * Replaces both arrays with names "v0" to "v"+(size-1), each with type 32768. Names depend
         * only on the index, so existing servers keep their variable names after a resize.
         */
        private void makeVarArrays(int size) {
            varNames = new String[size];
            varTypes = new int[size];
            for (int i=0; i<varNames.length; i++) {
                varNames[i] = "v" + i;
                varTypes[i] = 32768;
            }
        }

        @Override
        public String[] getGmsVarNames() { return varNames; };
        @Override
        public int[]    getGmsVarTypes() { return varTypes; }
        // for incoming array data
        @Override
        public void setGmsArrayVar(String gmsVarName, Object array) {
            String serverName = getServerNameForVar( gmsVarName);
            if (serverName == null) return;
            GmsTabularData table = (array instanceof GmsTabularData)? (GmsTabularData) array : null;
            updateActualListeners(table, serverName, null);  // notifies listeners
        }

        // for incoming string data (typically flat/text data)
        @Override
        public void setGmsVarFromString(String gmsVarName, String data) {
            String serverName = getServerNameForVar( gmsVarName);
            if (serverName == null) return;
            // Null and empty strings are both dropped without notifying listeners.
            if (data == null) data = "";
            if (data.length() ==0) return;
            updateActualListeners(data, serverName, null);  // notifies listeners
        }

        @Override
        public GmsModelCode getOwner() { return rtObject.getOwner(); }
        @Override
        public GmsPanelType getPanel() { return rtObject.getPanel(); }

        @Override
        public boolean resetVarValue(String varName) { return true; }

        @Override
        public GmsAppObject getIcon() { return this;}
        
        /**
         * Maps "v2" to index 2 and returns serverNames.get(2). A missing "v" prefix, a non-numeric
         * suffix or an index out of range gives null, the last two through the catch.
         */
        private String getServerNameForVar( String varName ) {
            if (!varName.startsWith("v")) return null;
            int pos = -1;
            try {
                pos = Integer.valueOf( varName.substring(1));
                return (String) serverNames.get(pos);
            } catch (Exception e) {
                return null;
            }
        }

    }
}
