/*
 * Watches data server connections and, for each cache table marked for persistence, builds the
 * updaters that carry its deltas into history and/or current database tables.
 * setupCachesAutoPersist must run first: it turns on checkServers and sets up the local cache
 * source under the pseudo server name "__none". checkServers is polled at most once a second; a
 * server that becomes connected gets setupCachesForDataServer, which reads that server's persist
 * definitions and hands each row to doAttach, and a server that disconnects gets
 * removeCachesForDataServer. Tables defined on display nodes take the other path,
 * makeHistObjForCacheNode, which attaches an obj_history to the node. Both paths share the
 * dataServers and historyObjects tables, keyed by server name and history table name.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtview.obj_function;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/*
 * Helper class to deal with auto-persisting data server caches
 * Note: for GMS cache tables, the GmsRtViewDs agent performs condensing etc.
 */
public class CachePersister {

    /**
     * Settings for one persisted cache table. On the node path node is set and dataServerName
     * stays null; rows read from a data server leave node null and set dataServerName.
     */
    static class CachePersistConfig {
        GmsRtNode node;     /* for regular persisted tables defined via obj_history */

        String cacheName;
        String dataServerName;          // from data server persister
        String currentTableName;        // persisted table outputs - 1 or both of these may be set, both can be null.
        String historyTableName;
        String[] indexColumnNames;
        String timestampColumnName;
        boolean quoteColumnNames;
        boolean condenseRows;

        int compactionType;
        String compactionRules;
        String compactionGroupBy;
        String databaseName;
    }

    /**
     * Per-server state: the last seen connection flag, the updaters created for the server so they
     * can be detached later, the cache names whose compaction is already set up, and how many
     * times setup has run for it.
     */
    private class DataServerInfo {
        String name;
        boolean connected;
        List<TableUpdaterNode> updaters;
        List<String> attachedCacheNames;
        int setupCount;

        private DataServerInfo(String serverName) {
            name = serverName;
            connected = false;
            updaters = new ArrayList<TableUpdaterNode>();
            attachedCacheNames = new ArrayList<String>();
        }
    }

    private GmsRtViewHistorianBody body;
    private GmsRtViewAppManager appManager;

    private boolean autoPersist;
    private Hashtable<String, DataServerInfo> dataServers;
    private Hashtable<String, obj_history> historyObjects;   // history objects by history table name

    // optimize loading on first persist...
    private long firstCheckTime;  // for optimizing delta loading snapshot store, the time of application's first server check
    /**
     * Parsed once in the constructor from the static timeSpanText, so that text must be set before
     * construction; it stays 0 when no text is given, and then no initial catch-up snapshot is
     * built.
     */
    private long timeSpanSeconds;
    static String timeSpanText;

    CachePersister(GmsRtViewHistorianBody body) {
        this.body = body;
        this.appManager = body.appManager;
        dataServers = new Hashtable<String, DataServerInfo>();
        historyObjects = new Hashtable<String, obj_history>();

        if (timeSpanText != null)
            timeSpanSeconds = obj_function.parseTimeSpan(timeSpanText);
    }

    private void trace(String s) {
        if (!body.verbose) return;
        System.out.println("CachePersister: " + s);
    }

    /**
     * checkServers skips rows named "__none", so this call is the only place the local cache
     * source gets set up; it is marked connected up front because there is nothing to connect to.
     */
    void setupCachesAutoPersist() {
        autoPersist = true;  // can persist local caches
        if (appManager.getDsByKey("cache") != null) {
            DataServerInfo localCache = new DataServerInfo("__none");
            localCache.connected = true; // local cache doesn't need to connect
            setupCachesForDataServer(localCache);
        }
    }

    /**
     * Starts at construction time, so any checkServers call within the first second returns
     * without doing anything.
     */
    private long lastCheckTime = System.currentTimeMillis();

     /*
      * Iterate over data servers and set up caches for any auto persist cache tables
      */
    void checkServers() {
        if (!autoPersist) return;

        long now = System.currentTimeMillis();

        // For example, a call 400 ms after the last check returns at once; a call 1200 ms after it
        // proceeds and resets the clock.
        if ((now - lastCheckTime) < 1000) return;  // only check once/second
        lastCheckTime = now;

        // Set only on the first check that gets past the throttle; doAttach measures the initial
        // history window from this moment.
        if (firstCheckTime == 0)
            firstCheckTime = now;

        // query data server connections table

        GmsTabularData dstable = appManager.getDataServerConnections();
        if (dstable == null || dstable.getNumRows() == 0)
          return;

        int nameCol;
        int connCol;

        // If either required column is missing this round is dropped quietly; the next call one
        // second later tries again.
        try {
            nameCol = getCol(dstable, "Name");
            connCol = getCol(dstable, "Connected");
        }
        catch (Exception ex) {
            return;
        }

        for (int i = 0; i < dstable.getNumRows(); i++ ) {
            String dsname = dstable.getCellValue(i, nameCol);
            if (dsname == null || dsname.equals("__none"))
                continue;

            boolean connected = dstable.getBooleanCellValue(i, connCol);

            DataServerInfo info = dataServers.get(dsname);
            // Only changes in state do work. A server first seen as disconnected gets an entry
            // whose remove step has nothing to clear.
            if (info != null && connected == info.connected)
                continue; // no change in state

            if (info == null) {
                info = new DataServerInfo(dsname);
                dataServers.put(dsname, info);
            }
            info.connected = connected;
            trace("data server " + dsname + " is now " + (connected ? "connected" : "disconnected."));

            if (connected)
                setupCachesForDataServer(info);
            else
                removeCachesForDataServer(info);
        }
    }

    /*
     * When a jdbc_history object is loaded, the node can be checked to see if it is using a
     * cache table as its destination. If so, then the cache name and history and/or current table
     * names are saved, and attach is called to set up the delta notifiers needed
     * to detect and persist deltas in the persisted tables.
     */
    void makeHistObjForCacheNode(GmsRtNode rtnode, GmsRtViewPanel panel) {
        // The cache name and the other string settings go through panel substitution, so a node
        // with an empty cacheName after substitution is not treated as a cache table.
        GmsAppObject obj = rtnode.getIcon();
        String cacheName = GmsRtNode.processSubsNQ(obj.getGmsStringVar("cacheName"), panel);

        if (cacheName == null || cacheName.length() == 0)
            return; // not making a historian object for a cache table.

        CachePersistConfig cpc = new CachePersistConfig();
        cpc.node = rtnode;
        cpc.historyTableName = body.getHistTableNameForRtObj(rtnode);
        cpc.currentTableName = getProcessedVar(obj, "currentTableName", panel);
        if (cpc.currentTableName != null && cpc.currentTableName.length() == 0)
            cpc.currentTableName = null;

        // At least one target table is needed; otherwise no config is recorded for the node.
        if (cpc.historyTableName == null && cpc.currentTableName == null)
            return;  // no table to persist - currently history and/or current table needed.


        String indxcols = getProcessedVar(obj, "indexColumnNames", panel);
        // A value such as "id;host" becomes the two index columns "id" and "host".
        if (indxcols != null && indxcols.length() > 0)
            cpc.indexColumnNames = indxcols.split(";");

        cpc.timestampColumnName = getProcessedVar(obj, "timestampColumnName", panel);
        if (cpc.timestampColumnName != null && cpc.timestampColumnName.trim().length() == 0)
            cpc.timestampColumnName = null;

        // Any nonzero int flag counts as true.
        cpc.quoteColumnNames = obj.getGmsIntVar("quoteColumnNamesFlag") != 0;
        cpc.condenseRows = obj.getGmsIntVar("condenseRowsFlag") != 0;
        cpc.compactionType = obj.getGmsIntVar("compactionType");
        cpc.compactionRules = getProcessedVar(obj, "compactionRules", panel);
        cpc.compactionGroupBy = getProcessedVar(obj, "compactionGroupBy", panel);
        cpc.databaseName = getProcessedVar(obj, "databaseName", panel);
        cpc.cacheName = cacheName;

        // With node set, doAttach takes its node branch, so a null server info is never used
        // there.
        doAttach(cpc, null);
        body.setupCompaction(cpc.compactionType, cpc.compactionRules, cpc.compactionGroupBy, cpc.historyTableName);
    }

    /**
     * Returns how many tables were attached: 1 on the node path, otherwise 0 to 2, one each for
     * the history and the current table. Updaters are added to the server info only when one is
     * given, and history objects are always registered under the history table name, replacing any
     * earlier entry with that name.
     */
    private int doAttach(CachePersistConfig cpc, DataServerInfo info) {
        if (cpc.node != null) {
            // Add obj_history for node-defined tables

            obj_history hobj = new obj_history();
            hobj.historyTableName = cpc.historyTableName;
            hobj.historyTableRowNameFlag = false;
            hobj.updateTableName = cpc.currentTableName;
            hobj.indexColumnNames = cpc.indexColumnNames;
            hobj.timestampColumnName = cpc.timestampColumnName;
            hobj.quoteNames = cpc.quoteColumnNames;

            cpc.node.setGmsArrayVar("__historianObj", hobj);
            hobj.cachePersistConfig = cpc;
            if (cpc.historyTableName != null)
                historyObjects.put(cpc.historyTableName, hobj);
            return 1;
        }

        int count = 0;

        if (cpc.dataServerName != null) {
            dataServers.get(cpc.dataServerName);
        }


        if (cpc.historyTableName != null) {
            // With condensing on, deltas come from the cache's condensed history table instead of
            // the raw one.
            String tablename = cpc.condenseRows ? "history_condensed" : "history";
            String snapShot = String.format("cache <?xml?><Cache>%s</Cache><Table>%s</Table><Cols>*</Cols><TR>deltas</TR>", cpc.cacheName, tablename);
            String firstSnapShot = null;
            // Only on a server's first setup, and only when a time span is configured, a one-time
            // query fills the gap since startup. For example, with a span of 3600 s and 600 s gone
            // since firstCheckTime, seconds is 3000; once 3600 s or more have gone by, no extra
            // snapshot is made.
            if (timeSpanSeconds > 0 && info != null && info.setupCount == 1) { // additional snapshot for history
                long now = System.currentTimeMillis();

                long seconds = timeSpanSeconds - (now - firstCheckTime)/1000;
                if (seconds > 0)
                    firstSnapShot = String.format("cache <?xml?><Cache>%s</Cache><Table>%s</Table><Cols>*</Cols><Upd>once</Upd><TR>%d</TR>",
                            cpc.cacheName, tablename, seconds);
            }
            TableUpdaterNode node =
                    new TableUpdaterNode(body, cpc.historyTableName, 2, snapShot, firstSnapShot, cpc.indexColumnNames, cpc.dataServerName);

            node.historyIcon.timestampColumnName = cpc.timestampColumnName;
            node.historyIcon.quoteNames = cpc.quoteColumnNames;
            node.historyIcon.cachePersistConfig = cpc;

            // Keeping the updater in the server's list is what lets removeCachesForDataServer
            // detach it on disconnect.
            if (info != null)
                info.updaters.add(node);
            historyObjects.put(cpc.historyTableName, node.historyIcon);
            count++;
        }

        // The current table needs both the delta rows and a deletions query so that removed cache
        // rows can also be applied.
        if (cpc.currentTableName != null) {
            String snapShot = String.format("cache <?xml?><Cache>%s</Cache><Table>%s</Table><Cols>*</Cols><TR>deltas</TR>", cpc.cacheName, "current");
            String deltaDeletes = String.format("cache <?xml?><Cache>%s</Cache><Table>current</Table><Cols>*</Cols><TR>deletions</TR>",cpc.cacheName);
            TableUpdaterNode node = new TableUpdaterNode(body, cpc.currentTableName, 1, snapShot, deltaDeletes, cpc.indexColumnNames, cpc.dataServerName);
            node.historyIcon.timestampColumnName = cpc.timestampColumnName;
            node.historyIcon.quoteNames = cpc.quoteColumnNames;
            node.historyIcon.cachePersistConfig = cpc;

            // Unlike the history updater, this one is not entered in historyObjects, so it is
            // reachable only through the server's updater list.
            if (info != null)
                info.updaters.add(node);
            count++;
        }
        return count;
    }

    /*
     * This is called whenever a connection to a data server is established
     * It looks at the RTViewDs __PersistDefs cache table to find any tables that are persisted.
     *
     */
    void setupCachesForDataServer(DataServerInfo info) {
        if (info == null) return;

        // Counted before the work below, so the first setup sees setupCount 1, which is the value
        // doAttach checks before building the catch-up snapshot.
        info.setupCount++;

        // Clearing any earlier updaters first means that setting up a server again does not leave
        // duplicate listeners.
        removeCachesForDataServer(info);
        String serverName = info.name;
        boolean nodsconfig = "__none".equals(serverName);

        // An excluded server keeps no updaters, because the earlier remove has already cleared
        // them.
        if (body.persistExcludeServers != null && body.persistExcludeServers.contains(serverName)) {
            if (!nodsconfig)
                trace("data server " + serverName + " is excluded from cache auto persistence.");
            return;
        }

        GmsTabularData persisters = getCachePersistDefs(serverName);

        if (persisters == null || persisters.getNumRows() == 0) {
            if (!nodsconfig)
                trace(" found no cache tables to persist from data server: " + serverName);
            return;
        }

        int cachenamecol;
        int indcol;
        int timestampcol;
        int currentcol;
        int historycol;
        int quotecol;
        int condensecol;
        int comptypecol;
        int comprulecol;
        int compgroupcol;
        int dbnamecol;

        try {
            cachenamecol = getCol(persisters, "CacheName");
            indcol = getCol(persisters, "IndexColumns");
            timestampcol = getCol(persisters, "TimestampColumn");
            currentcol = getCol(persisters, "CurrentTableName");
            historycol = getCol(persisters, "HistoryTableName");
            quotecol = getCol(persisters, "QuoteFlag");
            condensecol = getCol(persisters, "CondenseFlag");
            comptypecol = getCol(persisters, "CompactionType");
            comprulecol = getCol(persisters, "CompactionRules");
            compgroupcol = getCol(persisters, "CompactionGroupBy");
            // DatabaseName is optional, so it is looked up without getCol; a negative index makes
            // getCellStrVal return null for every row.
            dbnamecol = persisters.getColumnIndex("DatabaseName");
        }
        catch (Exception ex) {
            System.out.println(ex);
            return;
        }

        int count = 0;

        for (int i = 0; i < persisters.getNumRows(); i++) {
            CachePersistConfig cpc = new CachePersistConfig();
            cpc.cacheName = getCellStrVal(persisters, i, cachenamecol);
            cpc.dataServerName = serverName;
            cpc.currentTableName = getCellStrVal(persisters, i, currentcol);
            cpc.historyTableName = getCellStrVal(persisters, i, historycol);
            String s = getCellStrVal(persisters, i, indcol);
            // A missing or blank IndexColumns cell leaves indexColumnNames null.
            if (s != null)
                cpc.indexColumnNames = s.split(";");
            cpc.timestampColumnName = getCellStrVal(persisters, i, timestampcol);
            cpc.quoteColumnNames = persisters.getBooleanCellValue(i, quotecol);
            cpc.condenseRows = persisters.getBooleanCellValue(i, condensecol);
            cpc.compactionType = persisters.getIntCellValue(i, comptypecol);
            cpc.compactionRules = getCellStrVal(persisters, i, comprulecol);
            cpc.compactionGroupBy = getCellStrVal(persisters, i, compgroupcol);
            cpc.databaseName = getCellStrVal(persisters,i, dbnamecol);

            count += doAttach(cpc, info);

            // Compaction is set up once per cache name per server. The name is recorded only when
            // setupCompaction returns true, so a false result lets a later row or setup for the
            // same cache try again.
            if (!info.attachedCacheNames.contains(cpc.cacheName)) {
                // ensure that compaction is scheduled/executing - but only once/cache
                if (body.setupCompaction(cpc.compactionType, cpc.compactionRules, cpc.compactionGroupBy, cpc.historyTableName))
                    info.attachedCacheNames.add(cpc.cacheName);
            }
        }
        if (body.verbose) {
            String msg = "found " + count +" cache tables to persist from ";
            if (nodsconfig)
                msg += "local cache data source.";
            else
             msg += "data server: " + serverName;
            trace(msg);
        }
    }

    /**
     * Returns null when no history object is registered under that name.
     */
    obj_history getHistoryObjectByTableName(String historyTableName) {
        return historyObjects.get(historyTableName);
    }

    /**
     * when a data server disconnects, removes the listeners of its updaters and their history objects,
     * and clears its updater list
     */
    private void removeCachesForDataServer(DataServerInfo info) {
        if (info == null || info.updaters.size() == 0)
            return;
        trace("clear " + info.updaters.size() + " cache listeners for server " + info.name);
        for (TableUpdaterNode node : info.updaters) {
            // The first argument is passed as null; the data source manager and flag come from the
            // app manager.
            node.removeListeners(null, appManager.getDsManager(), appManager.dataServerFlag);
            String historyTableName = node.historyIcon.historyTableName;
            if (historyTableName != null)
                historyObjects.remove(historyTableName);
        }
        // Emptying the list keeps a later setup or disconnect from detaching the same updaters
        // twice.
        info.updaters.clear();
    }

    /**
     * Turns a missing column, reported as a negative index, into an exception so callers can stop
     * before reading any rows.
     */
    private int getCol(GmsTabularData tabularData, String colname) throws Exception {
        int i = tabularData.getColumnIndex(colname);
        if (i >= 0) return i;

        throw new Exception("Required column not found in table: " + colname);
    }

    /**
     * Blank or whitespace-only cells, and a negative column index, all come back as null; other
     * values are trimmed.
     */
    private String getCellStrVal(GmsTabularData tabularData, int row, int col) {
        if (col < 0)
            return null;
        String s = tabularData.getCellValue(row, col);
        if (s == null || s.trim().length() == 0)
            return null;
        return s.trim();
    }

    /**
     * Empty before or after substitution both give null, so callers test only for null.
     */
    private String getProcessedVar(GmsAppObject obj, String varname, GmsRtViewPanel panel) {
        String val = obj.getGmsStringVar(varname);
        if (val == null || val.length() == 0) return null;

        val = GmsRtNode.processSubsNQ(val, panel);
        if (val.length() > 0)
            return val;

        return null;
    }

    /**
     * Reads the persist definitions once from the RTViewDs cache on the named server, at most 30
     * rows; definitions beyond that are not seen.
     */
    private GmsTabularData getCachePersistDefs(String serverName) {
        String table = "cache <?xml?><Cache>RTViewDs</Cache><Table>__PersistDefs</Table><Upd>once</Upd><VD>1</VD>";
        int maxRows = 30;

        return appManager.getDsTable(table, serverName, maxRows);
    }
}
