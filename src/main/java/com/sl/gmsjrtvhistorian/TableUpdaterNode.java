/*
 * Builds a view node whose history icon is tied to one named table through two variables. The
 * first variable is bound to the input name, and the second is bound to the output name when one
 * is given. The constructor sets the icon's table fields first and then registers the variables.
 * Listeners are attached last, through the pane's app manager.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrtview.GmsRtNode;

public class TableUpdaterNode extends GmsRtNode {
    obj_history historyIcon = new obj_history();
    private String[] varNames;
    /**
     * Static and shared by every instance; both variables use the same type code.
     */
    private static final int[] varTypes = new int[]{32768, 32768};

    TableUpdaterNode(GmsRtViewHistorianBody pane, String tableName, int tableMode, String inDbName,
                     String outDbName, String[] indexColumnNames, String descName) {
        String varName1 = "v1";
        String varName2;
        // Mode 1 sets the table as the update table and names the second variable __cacheDelete.
        // Any other mode sets it as the history table and names the second variable v2.
        if (tableMode == 1) {
            this.historyIcon.historyTableName = null;
            this.historyIcon.updateTableName = tableName;
            varName2 = "__cacheDelete";
        } else {
            this.historyIcon.historyTableName = tableName;
            this.historyIcon.updateTableName = null;
            varName2 = "v2";
        }

        this.varNames = new String[]{varName1, varName2};
        this.historyIcon.quoteNames = true;
        this.historyIcon.historyTableRowNameFlag = false;
        this.historyIcon.indexColumnNames = indexColumnNames;
        this.historyIcon.setHistoryVars(2, varNames, varTypes, new String[]{inDbName, outDbName});
        this.setIcon(this.historyIcon);
        this.updateVarEntry(varName1, inDbName, descName);
        // The second variable is always declared to the icon, but it is bound only when an output
        // name exists.
        if (outDbName != null) {
            this.updateVarEntry(varName2, outDbName, descName);
        }

        // Called after the icon and the variable entries are set, using the pane's data source
        // manager and data server flag.
        this.addListenersAndApplyData(null, pane.appManager.getDsManager(), pane.appManager.dataServerFlag);
    }

    @Override
    public GmsAppObject getIcon() {
        return this.historyIcon;
    }

    @Override
    public String[] getGmsVarNames() {
        return this.varNames;
    }

    @Override
    public int[] getGmsVarTypes() {
        return varTypes;
    }
}
