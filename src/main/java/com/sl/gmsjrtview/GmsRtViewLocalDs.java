package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The GMS local data source implementation for Runtime GMS
 */

public class GmsRtViewLocalDs extends GmsRtViewDs {

    private Hashtable<GmsPanelType, HashMap<String, GmsRtViewLocalDataObject>> objectsByPanel = new Hashtable<>();
    Vector<GmsPanelType> globalPanels = new Vector<>();  // Panels that have global data objects
    private Hashtable<String, String> mappedGlobalVars = new Hashtable<>();  // Public "__" variables of global panels, whose values may be mapped into substitution values.
    private int mappedGlobalVarCount;
    private static boolean globalLookupEnabled = true;

    /**
     * Constructor
     */

    public GmsRtViewLocalDs() {
    }

    /**
     * Constructor that tells data source whether the edit mode is in effect or not.
     */

    public GmsRtViewLocalDs(boolean editFlag) {
        this();
        this.editFlag = editFlag;
    }


    public boolean processMainArgument(String argument) {
        return false;
    }

    public void processAppletParameters(Applet applet) {
    }

    public boolean parseOptionString(String dataOptions) {
        return false;
    }

    public void saveOptionString(PrintWriter out, boolean addHelp) {
        return;
    }

    /**
     * Set do data source attributes.
     */

    public boolean setDsAttribute(String attribute, String value) {
        if (traceLevel > 0) {
            outputMessage("setDsAttribute", value);
        }

        // There are no recognized "attributes" for local data sources, so any attribute is reported.

        if (attribute != null && value != null) {
            System.err.println("WARNING: unrecognized DS Attribute: " + attribute);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Called to initialize data source. This will be called before layout is
     * started. Data source can perform necessary initialization at this point.
     */

    public boolean initializeData() {
        if (traceLevel > 0)
            outputMessage("initializeData", "");

        return true;
    }

    /**
     * Update the data sources. This may have to happen very frequently, to get
     * better performance, only elements that need to listen for data can be
     * examined/updated.
     */

    public boolean updateData() {
        if (!dataEnabled)
            return false;
        if (traceLevel > 2) {
            outputMessage("updateData", "");
        }
        return true;
    }

    /**
     * Terminate and cleanup before the layout is stopped.
     */

    public void terminateData() {
        terminateRTVLog();  // close the trace log
    }

    /**
     * Apply the given field of object with data supported by the data source.
     */

    @Override
    public void applyDataField(GmsRtObject rtobj, String fieldName) {
        if (traceLevel > 2) {
            String s = (rtobj == null ? "null" : rtobj.getName());
            outputMessage(2, "applyDataField", "rtobj <" + s + ">, fieldName <" + fieldName + ">");
        }
        if (fieldName == null)
            return;

        GmsRtViewLocalDataObject dobj = (GmsRtViewLocalDataObject) getDataObject(rtobj, fieldName);
        if (dobj == null) {
            outputMessage("applyDataField", "data not available for " + rtobj);
            return;
        }

        rtobj.applyDataField(dobj, fieldName, dobj.getColumnNames(rtobj, fieldName), true);  // Apply data to field and notify listeners.
    }

    /**
     * Apply data on the data object dobj and notify the listeners
     * of the field that the data for the field is available via this data
     * source.
     */

    @Override
    public void applyData(GmsRtViewDataObjectType dobj) {
        if (traceLevel > 2) {
            String s = (dobj == null ? "null" : dobj.getName());
            outputMessage(2, "applyData", "dataobj <" + s + ">");
            if (traceLevel > 3) {
                outputMessageContinuation(3, "" + dobj);
            }
        }

        if (!(dobj instanceof GmsRtViewLocalDataObject)) {
            return;
        }

        dobj.applyDataToListeners(true); // Apply data to field and notify listeners.

        mapVarToSub((GmsRtViewLocalDataObject) dobj);  // See if the variable matches any substitution element (entries in substitution tables that match the variable name)
    }

    /**
     * If a "__" variable matches an element in a substitution
     * table, then change the substitution to match the value of
     * the variable.
     */
    private void mapVarToSub(GmsRtViewLocalDataObject dobj) {

        String name = dobj.getName();
        if (!name.startsWith("__")) {
            return;
        }

        if (dobj.getDataField() == null) {
            return;
        }

        String varName = name.substring(2, name.length());  // Strip "__"
        String value = dobj.getDataField().toString();

        GmsRtViewPanel rtPanel;
        Enumeration<GmsRtViewPanel> rtPanels = appMgr.getNamedPanels();

        if (!dobj.isGlobal()) { // propagate to this panel (and only to this panel)
            rtPanel = null;
            while (rtPanel == null && rtPanels.hasMoreElements()) {
                rtPanel = rtPanels.nextElement();
                if (rtPanel.getGmsPanel() != dobj.ownerPanel) {
                    rtPanel = null;
                }
            }
            if (rtPanel == null) {
                rtPanel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(dobj.ownerPanel);
            }
            if (rtPanel != null) {
                rtPanel.addSubstitutionNoLocalVar(varName, value);
            }
            return;
        }

        // Substitutions for global variables only affect panels in the same "session".
        String ownerSessionId = appMgr.getSessionIdForPanel(dobj.ownerPanel);
        GmsPanelType t;

        // For a global variable, check each running panel's substitutions individually and adjust them
        // in the running panel, but not in the panel definition.
        while (rtPanels.hasMoreElements()) {
            rtPanel = rtPanels.nextElement();
            if (rtPanel.getName().startsWith("__function")) {
                continue;
            }
            t = rtPanel.getGmsPanel();

            if (rtPanel.getName().startsWith("__template_")) {
                continue;
            }
            String sessionId = appMgr.getSessionIdForPanel(t);
            if (!ownerSessionId.equals(sessionId))
                continue;


            // See if local variable has same name in panel, and then if so, does dobj take precedence
            GmsRtViewLocalDataObject panelDo = rtPanel.getLocalVar(dobj.getName());
            if (panelDo != null && !panelDo.isGlobal()) {
                continue;  // Local variable in panel overrides it.
            }
            if (rtPanel.parent != null) {
                String panelSubs = rtPanel.getSubSimple(varName);
                if (panelSubs != null && !panelSubs.equals(value)) {
                    rtPanel.addSubSimple(varName, value);   // Local substitution
                }

            } else {
                String subTableVal = appMgr.getSubValue(varName);
                if (subTableVal != null && !subTableVal.equals(value)) {
                    if (rtPanel.getSubValueSuper(varName) == null) {
                        rtPanel.addSubSimple(varName, subTableVal);
                    }
                }
                rtPanel.addSubstitutionNoLocalVarOnAll(varName, value);
            }
        }
    }


    /**
     * Get the data object for field fieldname of object rtobj from the data
     * source. This is a fast lookup based on rtobj/fieldname combination. This
     * lookup should be done using a hashtable by rtobj/fieldname.
     */
    @Override
    public GmsRtViewDataObjectType getDataObject(GmsRtObject rtobj, String fieldName) {
        if (rtobj == null) {
            return null;
        }

        String key = rtobj.getDsString(fieldName, false);
        if (key == null) {
            return null;
        }
        GmsPanelType p = rtobj.getPanel();
        if (p == null) {
            return null;
        }

        String[] ds = parseDsString(key);  // [0] = variableName, [1] = listOfColumnsToImport, [2] = subsetFrom, [3] = subsetTo, [4] = filter name
        String varName = ds[0];  // Name of LOCAL or GLOBAL variable.
        String filterName = ds[4];

        GmsRtViewDataObject dobj = getDataObjectByKey(p, filterName);
        if (dobj == null) {
            dobj = getDataObjectByKey(p, varName);  // returns LOCAL OR GLOBAL variable (GLOBAL if and only if not private.)
            if (dobj != null) {
                dobj = ((GmsRtViewLocalDataObject) dobj).getFilterObject(filterName);
            }
        }
        return dobj;
    }

    /**
     * Returns all the names of the data objects for the data source associated
     * with the given rtobj.
     */

    @Override
    public Vector getObjectNames(Object rtobj) {
        Vector v = new Vector();
        synchronized (objectsByPanel) {
            for (HashMap<String, GmsRtViewLocalDataObject> hm : objectsByPanel.values()) {
                v.addAll(hm.keySet());
            }
        }
        return v;
    }

    /**
     * Add a listener to the data source. This method should be implemented by
     * any data source class that could be used as a listener data source.
     */

    @Override
    public boolean addListener(GmsRtObject rtobj, String fieldName) {

        String key = rtobj.getDsString(fieldName, false);
        GmsPanelType panel = rtobj.getPanel();   // The panel containing the object is used for the variable lookup.

        if (traceLevel > 1) {
            outputMessage("addListener", (rtobj != null ? rtobj.getName() : "<null>") + " " + fieldName + " <" + key + ">");
        }

        if (panel == null || key == null) {
            return false;
        }

        String[] ds = parseDsString(key);
        String varName = ds[0];
        String columnNames = ds[1];
        String subFrom = ds[2];
        String subTo = ds[3];
        String filterName = ds[4];  // Concatenated name: varName, subFrom (optional), subTo (optional)

        GmsRtViewLocalDataObject dobj = null;
        GmsRtViewLocalDataObject filterParent = null;
        if (subFrom == null) {
            dobj = (GmsRtViewLocalDataObject) getDataObjectByKey(panel, filterName);
        } else {  // This is a filter, and we need to make a sub-table
            // Always look for PRIVATE (local) variable first, regardless of whether this panel contains it's own private variable or not.
            filterParent = (GmsRtViewLocalDataObject) getDataObjectByKey(panel, varName);
            if (filterParent == null) {
                filterParent = new GmsRtViewLocalDataObject(varName, "", this);
                addObject(panel, filterParent);
                appMgr.invokeMessage("local_var_added", null);
            } else {
                dobj = filterParent.getFilterObject(filterName);  // (Filter object)
            }
        }
        if (dobj == null) {
            dobj = new GmsRtViewLocalDataObject(filterName, "", this);
            dobj.subsetFrom = subFrom; // For filter object, pull out start/end of array (rows) from parent object.
            dobj.subsetTo = subTo;
            if (subFrom == null) {  // Not a filter object - just add to data source
                addObject(panel, dobj);
                appMgr.invokeMessage("local_var_added", null);
            } else {
                dobj.setTable(filterParent.isTable());
                Object x = filterParent.getDataField();
                if (x != null && x instanceof GmsTabularData) {
                    dobj.updateDataField(((GmsTabularData) x).newRowSubset(dobj.subsetFrom, dobj.subsetTo));
                    applyData(dobj);
                } else if (x != null) {
                    dobj.updateDataField(x);
                    applyData(dobj);
                }
                filterParent.addFilterObject(dobj);
            }
        }

        if (columnNames == null || columnNames.equals("-")) {
            columnNames = null;
        }

        String[] colNames = null; // default is null (all columns)
        if (columnNames != null && !columnNames.equals("-")) {

            StringTokenizer st = new StringTokenizer(columnNames, ";", false);
            colNames = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {

                colNames[i] = st.nextToken();
                i++;
            }
        }
        dobj.addListener(rtobj, fieldName, colNames);

        // Tell panel it has a reference so it doesn't unexpectedly get released.
        if (dobj.isGlobal()) {
            appMgr.setPanelHasGlobalRefs(panel);   // Panel has a reference to a global variable
        }
        return true;
    }

    /**
     * Remove a listener from the data source. This method should be implemented
     * by any data source class that could be used as a listener data source.
     */

    @Override
    public boolean removeListener(GmsRtObject rtobj, String fieldName) {
        if (traceLevel > 1) {
            String key = rtobj.getDsString(fieldName, false);
            outputMessage("remListener", (rtobj != null ? rtobj.getName() : "<null>") + " " + fieldName + " <" + key + ">");
        }

        if (rtobj.getPanel() == null) {
            return false;
        }

        GmsRtViewLocalDataObject dobj = (GmsRtViewLocalDataObject) getDataObject(rtobj, fieldName);
        if (dobj == null)
            return false;

        dobj.removeListener(rtobj, fieldName);

        // If a filter object has no more listeners, remove it from its filter parent.
        if (dobj.subsetFrom != null && dobj.isEmpty()) {
            dobj.filterParent.removeFilterObject(dobj);
        }
        return true;
    }


    /**
     * Parse a local datasource string into variable name, column list,
     * filter bounds and the concatenated filter name.
     */

    public String[] parseDsString(String key) {
        String[] ds = new String[5];  // varName  columns (or "-"), filter1, filter2 (optional), concatenated name
        if (key == null) {
            return ds;
        }
        if (key.startsWith("local ")) {
            key = key.substring(6);
        }
        StringTokenizer fields = new StringTokenizer(key);
        StringBuffer filterName = new StringBuffer();
        if (fields.hasMoreTokens()) {
            ds[0] = nextString(fields);    // local var name

            filterName.append(ds[0]);
        }
        if (fields.hasMoreTokens()) {
            ds[1] = nextString(fields);  // columns of a table - semicolon delimited list
        }
        if (fields.hasMoreTokens()) {
            ds[2] = nextString(fields);
            filterName.append(" ");
            filterName.append(ds[2]);
        }
        if (fields.hasMoreTokens()) {
            ds[3] = nextString(fields);
            filterName.append(" ");
            filterName.append(ds[3]);
        }

        ds[4] = filterName.toString();
        return ds;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("GmsRtViewLocalDs: ");

        Vector v = getObjectNames(null);
        sb.append(v.size());
        sb.append(v.size() == 1 ? " object\n" : " objects\n");

        sb.append("\n");
        sb.append("    Objects:\n");
        if (v.size() == 0) {
            sb.append("   [no object data]\n");
        } else {
            for (int i = 0; i < v.size(); i++) {
                sb.append("    ");
                sb.append(v.elementAt(i));
            }
        }
        sb.append("\n");
        return sb.toString();
    }


    /**
     * Either local or global variables.
     */
    public void addObject(GmsPanelType panel, GmsRtViewLocalDataObject obj) {

        HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel);
        if (local == null) {
            local = new LinkedHashMap<>();  // Keys are variable names, in order added.
            objectsByPanel.put(panel, local);
        }
        String name = obj.getName();
        if (local.containsKey(name)) {
            System.out.println("GmsRtViewLocalDs: addObject(" + name + ") object is already in table, not added.");
            return;
        }

        local.put(name, obj);
        obj.ownerPanel = panel;
        if (globalLookupEnabled) {
            if (isGlobalPanel(panel)) {
                if (!globalPanels.contains(panel)) {
                    globalPanels.add(panel);
                }
                // Remember if there is a public "__" variable whose value may be mapped at runtime.

                if (obj.isPublic() && obj.name.startsWith("__")) {
                    mappedGlobalVars.put(obj.name, "");
                    mappedGlobalVarCount = mappedGlobalVars.size();
                }
            }
        }
    }

    public void removeObject(GmsPanelType panel, GmsRtViewLocalDataObject obj) {
        HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel);
        if (local == null) {
            return;
        }
        local.remove(obj.getName());
        if (local.isEmpty()) {
            removePanel(panel);
        }
    }

    /**
     * Removes all variables of the panel.
     */
    public void removeAllObjectsForPanel(GmsPanelType panel) {
        removePanel(panel);
    }

    private void removePanel(GmsPanelType panel) {
        if (panel == null) {
            return;
        }
        objectsByPanel.remove(panel);
        if (isGlobalPanel(panel)) {
            globalPanels.remove(panel);
        }
        return;
    }


    public GmsRtViewDataObject getDataObjectByKey(GmsPanelType panel, String key) {
        return getDataObjectByKey(panel, key, true, null);
    }

    /**
     * Returns object that matches key, or else null had it is not a defined (or reachable global) variable.
     * <p>
     * This does NOT look for filters, just name and value of variables (local and global)
     */
    // internal version for object lookups, optionally look in global panels.
    GmsRtViewLocalDataObject getDataObjectByKey(GmsPanelType panel, String key, boolean publicFlag) {
        return getDataObjectByKey(panel, key, publicFlag, null);
    }

    /**
     * Use when sessionId for global variable lookup is non standard (assumed to be same as that for passed in panel.)
     */
    public GmsRtViewLocalDataObject getGlobalVar(String key, String sessionId) {
        return getDataObjectByKey(null, key, true, sessionId);
    }

    // Internal version for object lookups (called by previous methods.)
    private GmsRtViewLocalDataObject getDataObjectByKey(GmsPanelType panel, String key, boolean checkAppFlag, String sessionIdOverride) {
        if (key == null || key.length() == 0) {
            return null;
        }
        // Always look for PRIVATE (local) variable first, regardless of whether this panel contains it's own private variable or not.
        HashMap<String, GmsRtViewLocalDataObject> local;
        if (panel != null) {

            local = objectsByPanel.get(panel);
            if (local != null) {
                GmsRtViewLocalDataObject lobj = (GmsRtViewLocalDataObject) local.get(key);
                if (lobj != null) {
                    return lobj;
                }
            }

        }

        if (checkAppFlag && globalLookupEnabled) {
            if (panel != null && sessionIdOverride == null)
                sessionIdOverride = appMgr.getSessionIdForPanel(panel);
            if (sessionIdOverride == null)
                sessionIdOverride = "";

            synchronized (globalPanels) {
                for (GmsPanelType panel2 : globalPanels) {
                    if (panel2 == panel) {
                        continue;  // Skip over panel being searched.
                    }
                    // Filter out panels that are not in same "session"
                    if (!sessionIdOverride.equals(appMgr.getSessionIdForPanel(panel2))) {
                        continue;
                    }


                    local = objectsByPanel.get(panel2);
                    if (local == null) {
                        continue;
                    }
                    GmsRtViewLocalDataObject lobj = (GmsRtViewLocalDataObject) local.get(key);
                    if (lobj == null || !lobj.isPublic()) {
                        continue;
                    }
                    return lobj;
                }
            }
        }
        return null;
    }


    /**
     * Return all values for panel.
     */
    public Vector<GmsRtViewLocalDataObject> getDataObjectsForPanel(GmsPanelType panel) {
        return getDataObjectsForPanel(panel, false);
    }

    public Vector<GmsRtViewLocalDataObject> getDataObjectsForPanel(GmsPanelType panel, boolean globalFlag) {

        Vector<GmsRtViewLocalDataObject> objs = null;

        if (panel != null) {
            HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel);
            if (local != null) {
                objs = new Vector<>(local.values());
            }
        }

        if (!globalFlag || !globalLookupEnabled) {
            return objs;
        }
        // Add the reachable public values of the global panels
        String sessionIdOverride = appMgr.getSessionIdForPanel(panel);

        synchronized (globalPanels) {
            for (GmsPanelType panel2 : globalPanels) {
                if (panel2 == panel) {
                    continue;  // Skip over panel being searched.
                }
                // Filter out panels that are not in same "session"
                if (!sessionIdOverride.equals(appMgr.getSessionIdForPanel(panel2))) {
                    continue;
                }

                HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel2);
                if (local == null) {
                    continue;
                }

                for (GmsRtViewLocalDataObject lobj : local.values()) {
                    if (!lobj.isPublic()) {
                        continue;
                    }
                    if (objs == null) {
                        objs = new Vector<>();
                    }
                    objs.add(lobj);
                }
            }
        }
        return objs;
    }


    /**
     * Given name prefixed with $, if it is defined as a mapped global variable, we return it's value.
     *
     * @param varName variable name prefixed with "$"
     * @param panel   panel used to determine the session
     * @return the variable value, or null
     */
    public String getMappedGlobalVarValue(String varName, GmsPanelType panel) {
        int nDs = mappedGlobalVarCount;

        if (nDs == 0) {
            return null;
        }

        if (varName == null) {
            return null;
        }

        if (!varName.startsWith("$")) {
            return null;
        }

        String key = "__" + varName;  // Global variable "$var" is stored with "__" prefix
        if (!mappedGlobalVars.containsKey(key)) {
            return null;
        }

        GmsRtViewLocalDataObject lvar = null;
        String sessionIdOverride = appMgr.getSessionIdForPanel(panel);
        synchronized (globalPanels) {
            for (GmsPanelType panel2 : globalPanels) {
                // Filter out panels that are not in same "session"
                if (!sessionIdOverride.equals(appMgr.getSessionIdForPanel(panel2))) {
                    continue;
                }
                HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel2);
                if (local == null) {
                    continue;
                }
                lvar = local.get(key);
                if (lvar == null || !lvar.isPublic()) {
                    continue;
                }
                if (lvar.getDataField() != null) {
                    String value = lvar.getDataField().toString();
                    return value;
                }
            }
        }
        return null;
    }


    public String[] getMappedGlobalVarNames() {
        String[] names;
        synchronized (mappedGlobalVars) {
            names = mappedGlobalVars.keySet().toArray(new String[mappedGlobalVarCount]);  // Names keep the "__" prefix
        }
        return names;

    }


    public String getAttachDataDialogName(int index) {
        if (index == 0) {
            return "com.sl.gmsjrtvbuild.GmsJRtViewLocalVarDataDialog";
        } else {
            return null;
        }
    }

    public String getDsKey() {
        return "local";
    }

    public String getDsDescription() {
        return null;
    }

    @Override
    public Vector<String> getDsFileNames() {
        return null;
    }


    /**
     * Returns variable name of all existing panel and global variables.
     *
     * @param panel      panel whose variables are listed
     * @param globalFlag whether public variables of global panels are included
     * @return ordered list of names.
     */
    public Vector<String> getLocalVarNames(GmsPanelType panel, boolean globalFlag) {
        Vector<String> v = new Vector<>();

        HashMap<String, GmsRtViewLocalDataObject> local = objectsByPanel.get(panel);
        if (local != null) {
            for (GmsRtViewLocalDataObject lobj : local.values()) {  // Insertion order stated in hash map declaration.
                if (lobj.isExternal() && !lobj.isPublic()) {
                    continue;
                }
                v.add(lobj.getName());
            }
        }
        if (!globalLookupEnabled || !globalFlag) {
            return v;
        }
        synchronized (globalPanels) {
            for (GmsPanelType panel2 : globalPanels) {
                if (panel2 == panel) {
                    continue;  // Skip over panel being searched.
                }

                local = objectsByPanel.get(panel2);
                if (local == null) {
                    continue;
                }

                for (GmsRtViewLocalDataObject lobj : local.values()) {  // Insertion order stated in hash map declaration.
                    String name = lobj.getName();
                    if (!lobj.isPublic() || v.contains(name)) {
                        continue;
                    }
                    v.add(name);
                }
            }
        }
        return v;
    }


    /**
     * Returns null when data type is not tabular.
     *
     * @param localObj variable to inspect
     * @return column names, or null
     */
    public Vector<String> getColumnsForVar(GmsRtViewLocalDataObject localObj) {
        if (localObj == null || !localObj.isTable()) {
            return null;
        }

        Object x = localObj.getDataField();
        if (x == null || !(x instanceof GmsTabularData)) {
            return null;
        }

        String[] sz = ((GmsTabularData) x).getColumnNames();
        Vector<String> columns = new Vector<>();
        for (int i = 0; i < sz.length; i++) {
            columns.addElement(sz[i]);
        }
        return columns;
    }


    public GmsRtViewLocalDataObject findDataObject(GmsPanelType panel, String key) {
        HashMap<String, GmsRtViewLocalDataObject> local;
        GmsRtViewLocalDataObject lobj;

        // Always look for PRIVATE (local) variable first, regardless of whether this panel contains it's own private variable or not.
        local = objectsByPanel.get(panel);
        if (local != null) {
            lobj = (GmsRtViewLocalDataObject) local.get(key);
            if (lobj != null && (!lobj.isExternal() || lobj.isPublic())) {  // found this panels variable in this panels directory
                return lobj;
            }
        }

        synchronized (globalPanels) {
            for (GmsPanelType panel2 : globalPanels) {
                if (panel2 == panel) {
                    continue;  // Skip over panel being searched.
                }
                local = objectsByPanel.get(panel2);
                if (local == null) {
                    continue;
                }
                lobj = (GmsRtViewLocalDataObject) local.get(key);
                if (lobj == null || !lobj.isPublic()) {
                    continue;
                }

                return lobj;
            }
        }
        return null;
    }


    public boolean isGlobalVar(GmsRtViewLocalDataObject obj) {
        return isGlobalPanel(obj.ownerPanel);
    }

    public boolean rowFilterIsValid(GmsRtViewLocalDataObject var, String colVariable, String filterValue) {
        // Null or 0-length filter automatically valid
        if (filterValue == null || filterValue.length() == 0) {
            return true;
        }

        if (var == null || !var.isTable()) {
            return false;
        }

        // unspecified column ok
        if (colVariable == null || colVariable.equals("")) {
            return true;
        }

        // Check to see if column name is in the dataObject.
        Object x = var.getDataField();
        if (x == null || !(x instanceof GmsTabularData)) {
            return false;
        }
        String[] sz = ((GmsTabularData) x).getColumnNames();

        int index = -1;
        for (int k = 0; k < sz.length; k++) {
            if (sz[k].equals(colVariable)) {
                index = k;
                break;
            }
        }
        if (index < 0) {
            return false;
        }

        int[] colCodes = ((GmsTabularData) x).getColumnTypeCodes();
        switch (colCodes[index]) {
            case 2:
                // try to map as an integer
                try {
                    int i = new Integer(filterValue).intValue();
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 3:
                // try to map as a long
                try {
                    long i = new Long(filterValue).longValue();
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 8:
                // try to map as a double
                try {
                    double i = new Double(filterValue).doubleValue();
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 16:
                // try to create a "GMS Date"
                try {
                    long i = GmsTabularData.dateStringToLong(filterValue);
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 32:
                // the value must be "true" or "false"
                if (filterValue.equalsIgnoreCase("true") || filterValue.equalsIgnoreCase("false"))
                    return true;
                else
                    return false;

            default:
                return true;
        }
    }


    /**
     * True if dobj is a table with known column names.
     *
     * @param dobj variable to inspect
     * @return whether columns are available
     */
    public boolean columnsAvailable(GmsRtViewLocalDataObject dobj) {
        if (dobj == null || !dobj.isTable()) {
            return false;
        }
        if (dobj.getDataField() == null || !(dobj.getDataField() instanceof GmsTabularData)) {
            return false;
        }
        return true;
    }


    // Trace output (See: terminateRTVLog() in super class)
    private void outputMessage(String callerID, String message) {
        System.out.println("... localDs." + callerID + ": " + message);

    }

    private void outputMessageContinuation(String message) {
        System.out.println("      " + message);

    }

    // And indent/hierarchical version
    private void outputMessage(int level, String callerID, String message) {
        while (--level > 0) {
            System.out.print("  ");
        }
        outputMessage(callerID, message);
    }

    private void outputMessageContinuation(int level, String message) {
        while (--level > 0) {
            System.out.print("  ");
        }
        outputMessageContinuation(message);
    }
}
