package com.sl.gmsjrtview;

import com.sl.gmsjagent.RtvAgent;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.Container;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The function data source.  Holds the results of function icons as data
 * objects, keyed by panel and by name within the panel, and applies those
 * results to the objects listening to them.
 */
public class GmsRtViewFunctionDs extends GmsRtViewDs {
    // main elements of this data source are DataObjects
    // we access these by panel, and name within panel
    private Hashtable<GmsPanelType, HashMap<String, GmsRtViewFunctionDataObject>> dataObjectsByPanel;

    private Vector<GmsPanelType> globalPanels;
    /**
     * Volatile so an update loop on another thread sees termination.
     */
    private volatile boolean terminated;

    // set by the "nofuncdelay" option
    private boolean immediateUpdate;
    // set of functions we need to call update on
    private ArrayList<GmsAppObject> pendingFuncs;
    // current set of functions being updated
    private ArrayList<GmsAppObject> updatingFuncs;
    // count of items in pendingFuncs
    private int pendingFuncCount;
    // used to make sure updatePendingFuncs() is not running twice
    AtomicBoolean updatingPending;
    // id of the thread running updatePendingFuncs, or -1
    private long updateThreadId;

    // holds functions to detect loops
    private ArrayList<GmsAppObject> loopStack;

    /**
     * Result names per panel, collected by addToMissingDescList.
     */
    private Map<GmsPanelType, Set<String>> missingDescs;

    // if false, we do not use read locks in function DS commands
    static boolean readLocks = true;

    // the compiler is provided with these import statements and options
    ArrayList<String> compilerImports;
    ArrayList<String> compilerOptions;
    // the compiler tool is created on first use
    private GmsCompilerTool compilerTool;
    private Object compilerToolLock = new Object();

    public GmsRtViewFunctionDs () {
        pendingFuncs = new ArrayList<>();
        updatingPending = new AtomicBoolean(false);
        updateThreadId = -1;
        globalPanels = new Vector<>();
        dataObjectsByPanel = new Hashtable<>();
        missingDescs = new HashMap<>();
    }

    /**
     * @param editFlag the edit flag of this data source
     */
    public GmsRtViewFunctionDs (boolean editFlag) {
        this();
        this.editFlag = editFlag;
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public boolean processMainArgument (String arg) {
        String logCatName = getDsKey();
        if (arg.equals("-nofuncdelay")) {
            immediateUpdate = true;
            return true;
        }
        if (arg.equals("-nofuncreadlocks")){
            readLocks = false;
            return true;
        }
        if (arg.startsWith("-functiondstrace:")) {
            appMgr.setCurrentLogCat(logCatName);
            System.out.println("... processMainArgument: " + logCatName + " " + arg);
            // 17 is the length of "-functiondstrace:", so levelStr is the text after the colon.
            String levelStr = arg.substring(17);
            try {
                traceLevel = Integer.valueOf(levelStr);
            }
            catch (NumberFormatException nfex)	{
                System.out.println("ERROR: value for traceLevel flag must be a positive integer ");
                traceLevel = 0;
            }
            // an even traceLevel value means include update messages
            traceLevel++;
            traceUpdates = false;
            if (traceLevel%2 > 0) traceUpdates = true;
            traceLevel /= 2;
            appMgr.setDSTraceValues(getDsKey(), traceLevel, traceUpdates);
            System.out.println("... traceLevel: " + traceLevel + " " + traceUpdates);
            return true;
        }
        else
            return false;
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public void processAppletParameters (Applet ma) {
        String str = ma.getParameter ("nofuncdelay");
        // The applet parameter is matched ignoring case, and a missing parameter clears the flag.
        immediateUpdate = "true".equalsIgnoreCase(str);
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public boolean processProperty (String key, String valueStr, boolean addProp, int index) {
        if (key == null || valueStr == null) {
            return false;
        }
        if (key.equals("nofuncdelay") ){
            // Unlike the applet parameter, only the exact string "true" sets the flag here.
            immediateUpdate = valueStr.equals("true");
        }
        else if (key.equals("compiler_import")) {
            // Empty values are accepted as handled but not stored.
            if (obj_function.isEmptyStr(valueStr)) {
                return true;
            }
            if (compilerImports == null) {
                compilerImports = new ArrayList<>();
            }
            // Imports are kept once each. Options below may repeat and keep their order.
            if (!compilerImports.contains(valueStr)) {
                compilerImports.add (valueStr);
            }
        }
        else if (key.equals("compiler_option")) {
            if (obj_function.isEmptyStr(valueStr)) {
                return true;
            }
            if (compilerOptions == null) {
                compilerOptions = new ArrayList<>();
            }
            compilerOptions.add (valueStr);
        }
        else {
            System.out.println ("ERROR: unrecongized property: " + key);
            return false;
        }
        return true;
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public String getPropertyPrefix() {
        return "sl.rtview.function.";
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys() {
        if (propertyKeys == null) {
            initOptionKeys();
        }
        return propertyKeys;
    }

    /**
     * Implements the GmsModelDataSource interface.  This is a framework method called
     * in the RTView handler.
     */
    @Override
    public String getPropHandlerName() {
        return "Function Data Source";
    }

    Hashtable<String, GmsRtvPropertyInfo> propertyKeys = null;

    /**
     * Builds the table of property keys handled by this data source.
     */
    private void initOptionKeys() {
        propertyKeys = new Hashtable<>();
        propertyKeys.put ("nofuncdelay", new GmsRtvPropertyInfo ("nofuncdelay"));
        propertyKeys.put ("compiler_import", new GmsRtvPropertyInfo ("compiler_import",
                                                                     true, false));
        propertyKeys.put ("compiler_option", new GmsRtvPropertyInfo ("compiler_option",
                                                                     true, false));
    }

    /**
     * Overridden to add option needed for this datasource.
     * @param s_out The writer the option is written to
     * @param doIndent If this is true, we will indent the param string we write
     */
    @Override
    public void saveOptionString(PrintWriter s_out, boolean doIndent) {
        // Only a set flag is saved, since false is the default.
        if (immediateUpdate) {
            saveOption(s_out, doIndent, "nofuncdelay true");
        }
    }

    /**
     * Set a data source attribute value.  Used in data source design.
     * @param attribName Name of the attribute
     * @param val Target value for the attribute
     * @return True if the input attribute was handled
     */
    @Override
    public boolean setDsAttribute(String attribName, String val) {
        if ("immediateUpdateFlag".equals(attribName)) {
            // Any value other than "true" in any case, including null, clears the flag.
            immediateUpdate = Boolean.valueOf(val);
            return true;
        }
        return super.setDsAttribute(attribName, val);
    }

    /**
     * Respond to the GmsModelVariable initializeData message.
     * @return boolean If this data source was able to recover its data, this
     *  will be true.
     */
    @Override
    public boolean initializeData() {
        if (traceLevel > 0)
            outputMessage("initializeData", "");

        return true;
    }

    /**
     * Shared by all instances and cached on first use. This relies on every function icon having
     * "__updateTrigger" at the same variable index.
     */
    private static int updateTriggerIndex = -1;
    private GmsNullPanel nullPanel;
    private GmsTabularData funcDataStatsCache;
    private long funcDataStatsTime;

    /**
     * Respond to the GmsModelVariable updateData message.  Sets the update
     * trigger on every function icon owning a data object.
     * @return boolean If this data source was able to recover its data, this
     *  will be true.
     */
    @Override
    public boolean updateData() {
        if (!dataEnabled)
            return false;

        if (traceLevel > 2)
            outputMessage("updateData", "");

        // A ConcurrentModificationException from a panel's table ends the work on that panel only;
        // the other panels are still triggered.
        Enumeration dataObjEnum = dataObjectsByPanel.elements();
        HashMap dataObjTable;
        while (dataObjEnum.hasMoreElements()) {
            try {
                dataObjTable = (HashMap)dataObjEnum.nextElement();
                if (dataObjTable == null) {
                    return true;
                }
            }
            catch (NoSuchElementException nfe) {
                return true;
            }
            try {
                Collection<GmsRtViewFunctionDataObject> allFuncs = dataObjTable.values();
                Iterator funcIt = allFuncs.iterator();
                while (funcIt.hasNext()) {
                    GmsRtViewFunctionDataObject curDataObj = (GmsRtViewFunctionDataObject)funcIt.next();
                    GmsAppObject curOwner = curDataObj.getOwner();
                    if (curOwner != null) {
                        if (updateTriggerIndex < 0) {
                            updateTriggerIndex = curOwner.getVarIndex("__updateTrigger");
                        }
                        // here is where we do an update to a function icon  
                        curOwner.setGmsVar (updateTriggerIndex, 1);
                    }
                }
            } catch (ConcurrentModificationException cmex) {
                // the table changed while iterating, go on with the next panel
                continue;
            }
        }

        // the data server also runs the pending function updates
        if (isDataServer()) {
            // On the data server, every pending function is drained here, with no panel filter.
            updatePendingFuncs(null);
        }
        return true;
    }

    /**
     * Respond to the GmsModelVariables terminateData message.
     */
    @Override
    public void terminateData() {
        // Set first, so pending updates and sendTable stop before the agents are disconnected.
        terminated = true;
        if (rtvAgents != null) {
            Iterator<RtvAgent> it = rtvAgents.values().iterator();
            while (it.hasNext())
                it.next().disconnect();
            rtvAgents = null;
        }
        terminateRTVLog();
    }

    /**
     * Respond to a GmsRtView message to apply the given data to one model
     * object.
     */
    @Override
    public void applyDataField (GmsRtObject rtobj, String fieldName) {
        if (traceLevel > 2) {
            String objName = rtobj==null ? "null" : rtobj.getName();
            outputMessage(2, "applyDataField", "rtobj <" + objName +
                ">, fieldName <" + fieldName + ">");
        }
        if (fieldName == null)
            return;

        GmsRtViewFunctionDataObject funcObj =
            (GmsRtViewFunctionDataObject)getDataObject(rtobj, fieldName);

        if (funcObj == null) {
            outputMessage ("applyDataField",
                "data not available for " + rtobj);
            return;
        }
        // A data object that has never been updated and belongs to an icon-owned function is not
        // applied while its panel is inactive.
        if (funcObj.getUpdateCount() == 0) {
            GmsRtViewPanel vPanel;
            vPanel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(rtobj.getPanel());
            if (vPanel != null && !vPanel.isActivated() && funcObj.getUnfilteredOnwer() != null) {
                // case 1: the function has never been updated and the panel
                // of the object is not activated
                return;
            }
        }
        String[] colNames = funcObj.getColumnNames(rtobj, fieldName);

        rtobj.applyDataField(funcObj, fieldName, colNames, true);
    }

    /**
     * Given a GmsRtViewDataObject, call applyDataToListener() for this object.
     */
    @Override
    public void applyData(GmsRtViewDataObjectType obj) {
        if (traceLevel > 2) {
            String objName = obj==null ? "null" : obj.getName();
            outputMessage(2, "applyData", "dataobj <" + objName + ">");
            if (traceLevel > 3) {
                // print enough to identify the object and the table
                outputMessageContinuation(3, obj + "");
            }
        }
        if (obj == null) return;
        // Listeners receive nothing until the data object holds at least one result.
        if (((GmsRtViewFunctionDataObject)obj).getUpdateCount() == 0) {
            // never updated, nothing to apply
            return;
        }
        obj.applyDataToListeners(true);
    }

    /**
     * Implements the GmsRtViewDs interface.
     * Called by the user interface, to find data objects for this data source.
     * Data objects are abstractions of a single data result from a query on the
     * underlying data source.
     */
    @Override
    public GmsRtViewDataObjectType getDataObject(GmsRtObject rtobj, String fieldName) {
        if (rtobj == null) return null;

        GmsPanelType panel;
        String rtvQuery = rtobj.getDsString(fieldName, false);
        panel = rtobj.getPanel();
        if (panel == null) {
            // if from rtvquery, unpack the packaged query and panel
            Object[] result = parseRtvQueryDsString(rtvQuery);
            if (result != null) {
                panel = (GmsPanelType)result[0];
                rtvQuery = (String)result[1];
            }
        }

        // get a tokenizer for this query
        FuncDsTokenizer t = new FuncDsTokenizer(rtvQuery);
        // An empty or null data source string yields no key and no data object.
        if (t.key == null) return null;	
        return getDataObjectByKey (panel, t.key);
    }

    @Override
    public Vector getObjectNames(Object dummy) {
        Vector objectNames = new Vector();
        // a function object holder
        HashMap h;
        synchronized (dataObjectsByPanel) {
            for (Object oh: dataObjectsByPanel.values()) {
                h = (HashMap) oh;
                // collect the names of this panel's objects
                objectNames.addAll(h.keySet());
            }
        }
        return objectNames;
    }

    /**
     * Return functions that belong to the given panel, plus, if requested,
     * public functions in global panels.
     * @param panel the panel whose functions are returned
     * @param crossPanelOnly if true, also return public functions of global panels
     * @return the function icons
     */
    public ArrayList<GmsAppObject> getAllPublicFuncObjects (GmsPanelType panel,
                                                            boolean crossPanelOnly) {
        ArrayList<GmsAppObject> funcObjs = new ArrayList<>();
        HashMap panelFuncs = dataObjectsByPanel.get(panel);
        if (panelFuncs != null) {
            Iterator it = panelFuncs.values().iterator();
            GmsRtViewFunctionDataObject funcDataObj;
            GmsAppObject funcObj;
            while (it.hasNext()) {
                funcDataObj = (GmsRtViewFunctionDataObject) it.next();
                funcObj = funcDataObj.getOwner();
                if (funcObj == null)
                    continue;
                // A non-public function is hidden only when its net node is external. Other
                // non-public functions of the panel are still returned.
                if (funcObj.getGmsIntVar("public") == 0 &&
                    // this function is included, and not intended to be seen
                    isIncludedFunc(funcObj))
                    continue;
                funcObjs.add(funcObj);
            }
        }
        if (!crossPanelOnly)
            return funcObjs;
        
        synchronized (globalPanels) {
            for (int i=0; i<globalPanels.size(); i++) {
                GmsPanelType curPanel = globalPanels.get(i);
                if (curPanel == panel)
                    continue;
                HashMap gblPanelFuncs = dataObjectsByPanel.get(curPanel);
                if (gblPanelFuncs == null)
                    continue;
                GmsRtViewFunctionDataObject dobj;
                GmsAppObject funcObj;
                Iterator gblit = gblPanelFuncs.values().iterator();
                while (gblit.hasNext()) {
                    dobj = (GmsRtViewFunctionDataObject)gblit.next();
                    funcObj = dobj.getOwner();
                    if (funcObj != null &&
                        funcObj.getGmsIntVar("public") != 0) {
                        funcObjs.add(dobj.getOwner());
                    }
                }
            }
        }
        return funcObjs;
    }

    /**
     * Looks up the net node whose icon is the given function, in the named
     * panel that holds the function's panel.
     * @param funcIcon
     * @return the external flag of that node, false if there is none
     */
    private boolean isIncludedFunc (GmsAppObject funcIcon) {
        GmsPanelType itemPanel = funcIcon.getPanel();

        Enumeration panelIt = appMgr.getNamedPanels();
        GmsRtViewPanel rtViewPanel;
        GmsRtNode rtNode;
        while (panelIt.hasMoreElements()) {
            rtViewPanel = (GmsRtViewPanel)panelIt.nextElement();
            if (rtViewPanel.getGmsPanel() != itemPanel)
                continue;
            for (GmsAppObject gmsObj: rtViewPanel.getNetGraph().getNetNodes()) {
                rtNode = (GmsRtNode)gmsObj;
                if (funcIcon == rtNode.getIcon())
                    return rtNode.isExternal();
            }
        }
        return false;
    }

    /**
     * Register the listener object with a data field.
     * @param eowner  Typically this is an icon instance
     * @param ds_param Some string uniquely identifying one DS parameter
     * @return true if the listener was added
     */
    @Override
    public boolean addListener (GmsRtObject eowner, String ds_param) {
        String rtvQuery = eowner.getDsString(ds_param, false);
        GmsPanelType panel = eowner.getPanel();
        if (traceLevel > 1) {
            outputMessage("addListener", (eowner!=null? eowner.getName(): "<null>") + " " + ds_param + " <" + rtvQuery + ">");
        }

        if (panel == null) {
            Object[] result = parseRtvQueryDsString(rtvQuery);
            if (result != null) {
                panel = (GmsPanelType)result[0];
                rtvQuery = (String)result[1];
            }
        }

        // Without a panel, neither directly nor from a packaged query, the listener cannot be
        // registered.
        if (panel == null)
            return false;

        // get a tokenizer for this query
        FuncDsTokenizer t = new FuncDsTokenizer(rtvQuery);
        GmsRtViewFunctionDataObject dataObj = null;
        if (t.key == null) return false;

        // Search for data object
        dataObj = getDataObjectByKey(panel, t.key, true);

        // if there is no data object yet, create one
        Object newData = null;
        String filterColumn = t.filterColumn;
        if (dataObj == null) {
            // key = t.funcName + " " + t.filterColumn + " " + t.filterValue
            dataObj = new GmsRtViewFunctionDataObject(t.key, t.funcName,
                t.filterColumn, t.filterValue);
            addObject (panel, dataObj);
            // The statistics function on the null panel has no icon. Its data is filled from the
            // app manager as soon as the data object is created.
            if (panel == nullPanel &&
                t.funcName.equals("_rtvFuncStats_")) {
                GmsTabularData data = appMgr.getFunctionStatistics();
                if (filterColumn != null) {
                    data = data.newRowSubset(filterColumn, t.filterValue);
                }
                dataObj.updateDataField(data);
            }
            else if (filterColumn != null) {
                // A filtered data object hangs off the unfiltered object stored under the bare
                // function name. It receives that object's current data right away, cut down to
                // its filter value further below.
                GmsRtViewFunctionDataObject oldObj = getDataObjectByKey(panel, dataObj.funcName, true);
                if (oldObj != null && oldObj != dataObj) {
                    oldObj.addFilteredDataObject(dataObj);
                    newData = oldObj.getDataField();
                }
            }
        }

        if (eowner.isFunction()) {
            // check for loops:
            int funcDepth = dataObj.getDepth();
            try {
                // This function listens to dataObj, so it must sit at least one level deeper than
                // dataObj's own depth. A detected loop rejects the listener before it is
                // registered.
                setFuncNestDepth (eowner, funcDepth+1, dataObj.getUnfilteredDataObj());
            }
            catch (GmsRtViewFunctionDs.FunctionLoopException flex) {
                // We found a loop, do not add this listener
                System.out.println("ERROR: " + flex.getMessage());
                return false;
            }
        }

        // add listener
        if (t.listenerNames != null && t.listenerNames.equals("-"))
            t.listenerNames = null;
        if (t.listenerNames == null) {
            dataObj.addListener (eowner, ds_param, null);
        }
        else {
            // parse out multiple listeners
            StringTokenizer st = new StringTokenizer(t.listenerNames, ";", false);
            // Several listener names are separated by ";", for example "a;b" gives two names.
            String[] names = new String [st.countTokens()];
            int j = 0;
            while (st.hasMoreTokens()) {
                names[j] = st.nextToken();
                j++;
            }
            dataObj.addListener (eowner, ds_param, names);
        }
        if (dataObj.isGlobal()) {
            appMgr.setPanelHasGlobalRefs (panel);
        }

        if (newData != null) {
            // returning a filtered version, just as though it was a function result.
            if (newData instanceof GmsTabularData) {
                // A tabular result is cut to this object's filter value before it is stored and
                // applied.
                dataObj.updateDataField(((GmsTabularData)newData).newRowSubset(filterColumn, dataObj.filterValue));
            }
            else {
                dataObj.updateDataField(newData);
            }
            applyData(dataObj);
        }

        if (eowner instanceof GmsAppObject) {
            // Listener-change messages are sent only for icons in edit mode.
            if (((GmsAppObject)eowner).editMode) {
                appMgr.invokeMessage("function_listener_added", null);
            }
        }
        return true;
    }

    /**
     * @param rtvQueryStr string of the form
     * 	"function __rtvqPanel=<panelname>;<queryString>"
     * @return the panel and the query string, or null if the string does not
     *  have this form
     */
    private Object[] parseRtvQueryDsString (String rtvQueryStr) {
        // Example: "function __rtvqPanel=main;f0 - Name abc" gives panel "main" and query
        // "function f0 - Name abc". The query is rebuilt with the "function " prefix because
        // FuncDsTokenizer expects it.
        final String PREFIX = "function __rtvqPanel=";
        if (!rtvQueryStr.startsWith(PREFIX))
            return null;
        String pscStr = rtvQueryStr.substring(PREFIX.length());
        int semi = pscStr.indexOf(';');
        if (semi < 0) return null;	// bad format

        String panelName = pscStr.substring(0, semi);
        String queryStr = "function " + pscStr.substring(semi+1).trim();

        GmsPanelType gmsPanel = null;
        // An empty panel name maps to one shared GmsNullPanel, created on first use, so all such
        // queries share one data-object table.
        if (panelName.length() == 0) {
            if (nullPanel == null)
                nullPanel = new GmsNullPanel();
            gmsPanel = nullPanel;
        }
        else {
            GmsRtViewPanel rtvPanel = appMgr.getPanelByName(panelName);
            // Lookup order for a name like "main": "main", then "main.rtv", then
            // "__RTCache_main.rtv". If none is found, the panel in the result is null while the
            // query is still returned.
            if (rtvPanel == null && !panelName.endsWith(".rtv")) {
                // try adding this
                panelName += ".rtv";
                rtvPanel = appMgr.getPanelByName(panelName);

            }
            if (rtvPanel == null && !panelName.startsWith("__RTCache_")) {
                rtvPanel = appMgr.getPanelByName("__RTCache_" + panelName);
            }
            if (rtvPanel != null)
                gmsPanel = rtvPanel.getGmsPanel();
        }
        return new Object[]{gmsPanel, queryStr};
    }

    /**
     * Remove the listener object from a data field.
     * @param eowner  Typically this is an icon instance
     * @param ds_param Some string uniquely identifying one DS parameter
     * @return true if the listener was removed
     */
    @Override
    public boolean removeListener (GmsRtObject eowner, String ds_param) {
        String rtvQuery = eowner.getDsString(ds_param, false);
        if (traceLevel > 1) {
            outputMessage("remListener", (eowner!=null? eowner.getName(): "<null>") + " " + ds_param + " <" + rtvQuery + ">");
        }
        GmsRtViewFunctionDataObject dataObj = (GmsRtViewFunctionDataObject)getDataObject(eowner, ds_param);
        if (dataObj == null)
            return false;
        // remove and garbage collect this listener
        dataObj.removeListener (eowner, ds_param);
        // The data object is dropped only once it has neither listeners nor an owning icon.
        if (dataObj.isEmpty() && dataObj.getOwner() == null) {
            removeObject (dataObj);
        }
        // notify only in edit mode
        if (eowner instanceof GmsAppObject) {
            if (((GmsAppObject)eowner).editMode) {
                appMgr.invokeMessage("function_listener_removed", null);
            }
        }
        return true;
    }

    /* print this object */
    @Override
    public String toString() {
        StringBuffer s = new  StringBuffer();
        s.append ("GmsRtViewFunctionDs: ");
        Vector objNames = getObjectNames(null);
        s.append (objNames.size());
        s.append (objNames.size()==1? " object\n": " objects\n");
        s.append ("\n");
        s.append ("    Objects:\n");
        if (objNames.size() == 0) {
            s.append ("   [no object data]\n");
        }
        else {
            for (int i=0; i<objNames.size(); i++) {
                s.append("    ");
                s.append(objNames.elementAt(i));
            }
        }
        s.append ("\n");
        return s.toString();
    }

    /**
     * Build a table of statistics on the tabular data held by the function
     * data objects, with a totals row.  The table is cached for 5 seconds.
     */
    GmsTabularData getFuncDataStats() {
        // The field is read once into a local, so a concurrent reset cannot clear it between the
        // check and the return. A table newer than 5000 ms is reused.
        GmsTabularData stats = funcDataStatsCache;
        if (stats != null &&
            (System.currentTimeMillis()-funcDataStatsTime) < 5000) {
            return stats;
        }
        funcDataStatsCache = null;

        GmsTabularData funcData = new GmsTabularData ();
        funcData.addColumn ("Name", 256);
        funcData.addColumn ("Filter", 256);
        funcData.addColumn ("Panel", 256);
        funcData.addColumn ("Table ID", 256);
        funcData.addColumn ("Rows", 2);
        funcData.addColumn ("Columns", 2);
        funcData.addColumn ("Bytes", 3);

        // get the total number of rows, cells and bytes.
        int totalRows = 0;
        int totalCells = 0;
        long totalBytes = 0;

        boolean isFiltered;
        GmsTabularData funcStats;
        int nrows;
        int ncols;
        Object curData;

        // use this to skip over data objs that share the same table instance
        HashMap dataTables = new HashMap();

        Enumeration panels = (new GmsEnumerator(dataObjectsByPanel.elements()));
        Enumeration panelsEnum = (new GmsEnumerator(dataObjectsByPanel.keys()));
        boolean didExcep = false;
        GmsRtViewFunctionDataObject dataObj;
        ArrayList funcDataObjs = new ArrayList();
        HashMap funcPanelObjs;
        // Data objects are first copied into a list so the two passes below do not walk the live
        // per-panel maps. Any exception stops the gathering and keeps this result out of the
        // cache.
        while (panelsEnum.hasMoreElements()) {
            try {
                funcPanelObjs = (HashMap)
                dataObjectsByPanel.get(panelsEnum.nextElement());
                if (funcPanelObjs == null)
                    continue;
                Iterator objs = funcPanelObjs.values().iterator();
                while (objs.hasNext()) {
                    funcDataObjs.add((GmsRtViewFunctionDataObject)objs.next());
                }
            } catch (Throwable e) {
                didExcep = true;
            }
            if (didExcep) break;
        }

        // two passes: unfiltered data objects first, then filtered ones
        int pass = 0;
        // Pass 0 takes unfiltered data objects and pass 1 filtered ones. A table shared by both is
        // therefore counted, and its bytes shown, on the unfiltered row, and later rows for the
        // same table show 0 bytes. An exception sets pass to 2, and the finally block raises it to
        // 3, which ends the loop.
        while (pass < 2) try {
            Iterator funcDataObjIt = funcDataObjs.iterator();
            while (funcDataObjIt.hasNext()) {
                dataObj = (GmsRtViewFunctionDataObject)funcDataObjIt.next();
                curData = dataObj.getDataField();
                if (!(curData instanceof GmsTabularData))
                    continue;
                // curData is a GmsTabularData
                isFiltered = dataObj.getUnfilteredDataObj() != dataObj;
                if (pass==0 && isFiltered) continue;
                if (pass==1 && !isFiltered) continue;

                funcStats = (GmsTabularData)curData;
                nrows = funcStats.getNumRows();
                ncols = funcStats.getNumColumns();
                String name = dataObj.getName();
                if (name == null || name.length() == 0)
                    continue;
                String filterColumn = "";
                if (isFiltered) {
                    // The data object name is the tokenizer key, for example "f0 Name abc". The
                    // part after the first space, "Name abc", goes in the Filter column, and "f0"
                    // in the Name column.
                    int sp = name.indexOf(' ');
                    if (sp > -1) {
                        filterColumn = name.substring(sp+1);
                        name = name.substring(0, sp);
                    }
                }
                GmsRunPanel rtvPanel = GmsRunPanel.getRunPanelFromPanel(
                    dataObj.panelType);
                String panelName = "";
                if (rtvPanel != null)
                    panelName = ((GmsRtViewPanel)rtvPanel).getName();
                int col = 0;
                int row = funcData.getNumRows();
                funcData.addRow("");
                funcData.setCellValue(name, row, col++);
                funcData.setCellValue(filterColumn, row, col++);
                funcData.setCellValue(panelName, row, col++);
                funcData.setCellValue(Integer.toHexString(funcStats.hashCode()), row, col++);
                funcData.setCellValue(nrows, row, col++);
                funcData.setCellValue(ncols, row, col++);
                long bytes = 0;
                // Rows, cells and bytes are totalled only the first time a table instance is seen.
                if (!dataTables.containsKey(funcStats)) {
                    dataTables.put(funcStats, null);
                    totalRows += nrows;
                    totalCells += nrows*ncols;
                    bytes = funcStats.getArraysByteCount(true);
                    totalBytes += bytes;
                }
                funcData.setCellValue(bytes, row, col++);
            }
        } catch (Throwable e) {
            didExcep = true;
            pass = 2;
        }
        finally {
            pass++;
        }

        // Sorting by name, then filter, happens before the totals row is added, so "Totals" always
        // stays last.
        funcData.sortRows(new int [] {0, 1}, true, true);

        // fill in the totals row
        int totalRow = 0;
        int col = 0;
        totalRow = funcData.getNumRows(); 
        funcData.addRow("");
        funcData.setCellValue("Totals", totalRow, col++);
        funcData.setCellValue("", totalRow, col++);
        funcData.setCellValue("", totalRow, col++);
        funcData.setCellValue("", totalRow, col++);
        funcData.setCellValue(totalRows, totalRow, col++);
        funcData.setCellValue(0, totalRow, col++);
        funcData.setCellValue(totalBytes, totalRow, col++);

        // A table built after an exception is returned but not cached, so the next call rebuilds
        // it.
        if (!didExcep) {
            // cache the table
            funcDataStatsCache = funcData;
            funcDataStatsTime = System.currentTimeMillis();
        }
        return funcData;
    }

    /**
     * Add the given DataObject.
     * @param panel The panel of the DataObject.
     * @param dataObj The new DataObject.
     */
    void addObject (GmsPanelType panel, GmsRtViewFunctionDataObject dataObj) {
        // lookup the panel in the table
        HashMap h = dataObjectsByPanel.get(panel);
        if (h == null) {
            h = new HashMap();
            dataObjectsByPanel.put(panel, h);
        }
        String objName = dataObj.getName();
        // Duplicate names are not replaced; the first data object registered under a name is kept.
        if (h.containsKey(objName)) {
            System.out.println("GmsRtViewFunctionDs: addObject(" + objName + ") object is already in table, not added.");
            return;
        }
        h.put(objName, dataObj);
        // remember the panel on the data object
        dataObj.panelType = panel;

        if (isGlobalPanel(panel) && !globalPanels.contains(panel)) {
            globalPanels.add(panel);
        }
    }

    /**
     * Remove the given DataObject.
     * @param dataObj The DataObject to remove.
     */
    private void removeObject (GmsRtViewFunctionDataObject dataObj) {
        dataObj.dispose();
        GmsPanelType panel = dataObj.panelType;
        // lookup the panel in the table
        HashMap h = dataObjectsByPanel.get(panel);
        if (h == null) {
            return;
        }
        h.remove(dataObj.getName());
        // An emptied panel table is removed, together with the panel's entry in globalPanels.
        if (h.isEmpty()) {
            dataObjectsByPanel.remove(panel);
            if (isGlobalPanel(panel)) {
                globalPanels.remove(panel);
            }
        }
    }

    /**
     * Given a function icon, register it as the owner of the data object
     * for its result name, creating the data object if needed.
     */
    public void addOwner (GmsAppObject iconObj) {
        if (iconObj == null) {
            return;
        }

        // find a dataObj for this name,  create it if needed
        String name = iconObj.getGmsStringVar("resultName");
        // The owner is looked up in its own panel only, never in global panels, so an icon cannot
        // take over another panel's data object.
        GmsRtViewFunctionDataObject dataObj = getDataObjectByKey(iconObj.getPanel(), name, false);
        if (dataObj == null) {
            // if there is no function data obj, make one without a filter
            dataObj = new GmsRtViewFunctionDataObject (name, name, null, null);
            addObject(iconObj.getPanel(), dataObj);
        }
        // assign this function icon as the owner of the dataObj
        dataObj.setOwner(iconObj);

        // so the icon can get a handle back to this data source
        iconObj.setGmsArrayVar("__functionDs", this);

    }

    /**
     * Unregister a function declaration
     */
    public void removeOwner (GmsAppObject iconObj) {
        if (iconObj == null) return;
        // Icons whose getOwner() is null are left untouched, including in the pending queue.
        if (iconObj.getOwner() == null) {
            return;
        }
        // remove from pending function queue, so we do not call update on it when removed
        removeFromPendingFuncs(iconObj);
        String name = iconObj.getGmsStringVar("resultName");
        GmsRtViewFunctionDataObject dataObj = getDataObjectByKey(iconObj.getPanel(), name, false);
        if (dataObj == null) {
            // if there is no function data obj, this function is not declared yet
            return;
        }
        // remove the association between the icon and this function data obj
        dataObj.setOwner(null);
        // if the data obj is now empty, we can dispose of it
        if (!dataObj.hasReferences()) {
            removeObject(dataObj);
        }
    }

    /**
     * Rename a function.  If updateVars is true, the data source strings of
     * all listeners are updated to the new name and the listeners re-added.
     */
    public void renameFunction (GmsRtObject iconObj, String newName, boolean updateVars) {
        // find the dataObj and associated listener objs for this function obj in this panel
        String oldName = iconObj.getGmsStringVar("resultName");

        ArrayList listeners = new ArrayList();
        ArrayList vars = new ArrayList();
        // listeners and vars are parallel lists; entry i of vars is the variable through which
        // entry i of listeners refers to the function. Each pass removes only the entries added
        // since the last pass, from index sz on. The same lists are used to re-add the listeners
        // under the new name.
        if (updateVars) {
            Vector funcObjs = getDataObjectsForFunction(iconObj.getPanel(), oldName);
            Iterator it = funcObjs == null ? new ArrayList().iterator() : funcObjs.iterator();
            int sz = 0;
            GmsRtViewFunctionDataObject funcObj;
            while (it.hasNext()) {
                funcObj = (GmsRtViewFunctionDataObject)it.next();
                if (funcObj.isEmpty()) continue;
                listeners.addAll(funcObj.getListeners());
                vars.addAll(funcObj.getVarNames());
                for (int i=sz; i<listeners.size(); i++) {
                    removeListener((GmsRtObject)listeners.get(i), (String)vars.get(i));
                }
                sz = listeners.size();
            }
        }
        else {
            // Without variable updates, the listeners of the old name are sent a null result, so
            // they do not keep showing the renamed function's data.
            applyFunctionResult(iconObj.getPanel(), oldName, null);
        }

        // The order matters. The owner is released under the old resultName, then the name is
        // changed, then the owner is registered under the new name, creating a data object for it
        // if needed.
        removeOwner(iconObj.getIcon());
        iconObj.setGmsVar("resultName", newName);
        addOwner(iconObj.getIcon());

        if (!updateVars) return;

        // listeners now includes all table refs for this function in this panel
        GmsRtObject obj;
        String varName;
        String rtvQuery;
        for (int i=0; i<listeners.size(); i++) {
            obj = (GmsRtObject)listeners.get(i);
            varName = (String)vars.get(i);
            rtvQuery = obj.getDsString(varName, true);
            if (rtvQuery == null)
                continue;
            obj.updateVarEntry(varName, renameFuncInDsString(rtvQuery, oldName, newName));
            addListener(obj, varName);
        }
        return;
    }

    /**
     * General-purpose util method.  Given a string, replace the first instance of oldName
     * with newName.
     */
    private String renameFuncInDsString (String s, String oldName, String newName) {
        final String FUNCTION_KEY = "function ";
        // remove the function prefix
        String expr = s;
        if (expr.startsWith(FUNCTION_KEY)) {
            expr = expr.substring(FUNCTION_KEY.length());
        }

        // Only the first occurrence of oldName is replaced, and the "function " prefix is always
        // put back. For example, "function f1 - " with f1 renamed to f2 gives "function f2 - ".
        int fn_pos = expr.indexOf(oldName);
        if (fn_pos < 0) {
            return FUNCTION_KEY + expr;
        }

        StringBuilder sb = new StringBuilder(FUNCTION_KEY);
        sb.append(expr.substring(0, fn_pos));
        sb.append(newName);
        sb.append(expr.substring(fn_pos + oldName.length()));
        return sb.toString();

    }

    /**
     * True if the "nofuncdelay" option is set.
     */
    public boolean getImmediateUpdateFlag() {
        return immediateUpdate;
    }

    /**
     * Also cached once for all icons, so "__depth" must have the same variable index on every
     * function icon.
     */
    private static int depthVarIndex = -1;

    /**
     * needed to detect loops among functions
     */
    static int getFuncNestDepth (GmsModelVariables funcIcon) {
        if (depthVarIndex < 0) {
            depthVarIndex = funcIcon.getVarIndex("__depth");
        }
        return funcIcon.getGmsIntVar(depthVarIndex);
    }

    /**
     * Here we try to detect loops among function nested calls.  The depth is raised on
     * the function icon, then passed on to the functions listening to its data object.
     */
    void setFuncNestDepth (GmsRtObject funcIcon, int depth, GmsRtViewFunctionDataObject parentObj)
    throws FunctionLoopException {
        if (depthVarIndex < 0) {
            depthVarIndex = funcIcon.getVarIndex("__depth");
        }
        int oldDepth = funcIcon.getGmsIntVar(depthVarIndex);
        // Depth only ever rises. A function already at this depth or deeper is left alone, which
        // stops the descent when it meets a known path and keeps the depth at the longest chain
        // seen.
        if (depth <= oldDepth) return;
        funcIcon.setGmsVar(depthVarIndex, depth);

        // get the function data obj for this obj
        String name = funcIcon.getGmsStringVar("resultName");
        GmsRtViewFunctionDataObject funcObj = getDataObjectByKey(funcIcon.getPanel(), name, false);
        if (funcObj == null) return;

        // Filtered data objects are compared through their unfiltered object. Reaching the object
        // the walk started from means the function feeds back into itself.
        funcObj = funcObj.getUnfilteredDataObj();
        // if we hit the function obj from which this recursion originated, this means we detected a loop
        if (funcObj == parentObj) {
            throw new FunctionLoopException("Loop detected involving function <" + name + ">");
        }
        // descend into any listeners that are function icons
        funcObj.setDepthOnListenerFunctions(this, depth + 1, parentObj);
    }

    /**
     * Thrown when functions reference each other in a loop.
     */
    class FunctionLoopException extends Exception {
        FunctionLoopException (String msg) {
            super(msg);
        }
    }

    /**
     * Add the given function icon to the list of functions that are pending an update.
     * If called from the thread running updatePendingFuncs, the icon is added to the
     * list currently being updated.
     */
    public void addToPendingFuncs (GmsAppObject iconObj) {
        // The thread inside updatePendingFuncs adds straight into the list it is draining, so the
        // function still runs in this pass. That list is only touched by that thread, so no lock
        // is taken, and pendingFuncs stays locked for other threads only.
        if (updateThreadId == Thread.currentThread().getId() && updatingFuncs != null) {
            insertFuncByDepth(iconObj, updatingFuncs);
            return;
        }
        synchronized (pendingFuncs) {
            insertFuncByDepth(iconObj, pendingFuncs);
            pendingFuncCount = pendingFuncs.size();
        }
    }

    // insert a function in the list after the last function whose nest depth is not
    // greater than its own; nothing is done if it is already in the list
    private void insertFuncByDepth(GmsAppObject iconObj, ArrayList<GmsAppObject> funcs) {
        // Keeps the list ordered by ascending nest depth. Scanning from the end, the function goes
        // right after the last entry whose depth is not greater than its own, or at index 0 if
        // there is none. For example, depths [1,2,2,3] and a new depth of 2 put it at index 3,
        // before the 3. The same scan returns early if the icon is already listed, so the list
        // holds no duplicates.
        int nestLevel = getFuncNestDepth(iconObj);
        int positionZero = 0;
        GmsAppObject tmpobj;
        for (int i=funcs.size(); i>0; i--) {
            tmpobj = funcs.get(i-1);
            if (tmpobj == iconObj) {
                return;
            }
            if (positionZero == 0 &&
            nestLevel >= getFuncNestDepth(tmpobj)) {
                positionZero = i;
            }
        }
        funcs.add(positionZero, iconObj);
    }

    /**
     * Remove the given function icon from the list of functions that are pending an update.
     */
    public void removeFromPendingFuncs (GmsAppObject iconObj) {
        synchronized (pendingFuncs) {
            pendingFuncs.remove(iconObj);
            pendingFuncCount = pendingFuncs.size();
        }
    }

    /**
     * Update the pending functions: all of them if panelContext is null, else those
     * that need an update for that panel.
     * @return false if another thread is already updating
     */
    boolean updatePendingFuncs (GmsPanelType panelContext) {
        // pendingFuncCount is read without the lock as a cheap early exit. The real emptiness
        // check is repeated inside the synchronized block.
        if (pendingFuncCount <= 0 || terminated) {
            return true;
        }
        // Only one thread drains the lists at a time. A caller that loses the race gets false and
        // must not assume its functions have been updated.
        boolean pndSuccess = updatingPending.compareAndSet(false,true);
        // someone else is doing the updating now.  Use false as the return so the caller does
        // not assume all is done.
        if (!pndSuccess) {
            return false;
        }
        updateThreadId = Thread.currentThread().getId();
        int sz = 0;
        long update_t1 = System.currentTimeMillis();
        try {
            // Cleared so addToPendingFuncs does not insert into a list left from an earlier run.
            updatingFuncs = null;
            synchronized (pendingFuncs) {
                // while in the sync section, copy our joint list and clear it
                if (pendingFuncs.size() == 0) {
                    // another thread may have emptied the list already
                    pendingFuncCount = 0;
                }
                else if (panelContext == null) {
                    // The list is copied and cleared inside the lock, so functions added after
                    // this point go into a fresh pendingFuncs.
                    updatingFuncs = (ArrayList<GmsAppObject>) pendingFuncs.clone();
                    pendingFuncs.clear();
                    pendingFuncCount = 0;
                }
                else {
                    // With a panel context, only the functions that needsUpdate accepts are moved
                    // out. The others stay pending for a later call, and the count is set to what
                    // is left.
                    String activeCID = appMgr.getSessionIdForPanel(panelContext);
                    Iterator<GmsAppObject> it = pendingFuncs.iterator();
                    // pull out only connected functions
                    while (it.hasNext()) {
                        GmsAppObject fcnCandidate = it.next();
                        if (needsUpdate(panelContext, fcnCandidate.getPanel(), activeCID)) {
                            it.remove();
                            if (updatingFuncs == null) {
                                updatingFuncs = new ArrayList<>();
                            }
                            updatingFuncs.add(fcnCandidate);
                        }
                    }
                    pendingFuncCount = pendingFuncs.size();
                }
            }
            if (updatingFuncs == null)
                // nothing to update for this context
                return true;
            // now deal with funcs in the copied list
            GmsAppObject tmpObj;
            // Entries are taken from the front, so functions of lower nest depth are triggered
            // before the deeper functions that depend on them. A function added during this loop
            // is placed by depth and picked up in the same pass.
            while (updatingFuncs.size() > 0 && !terminated) {
                tmpObj = (GmsAppObject)updatingFuncs.remove(0);
                // trigger the pending update on the function
                tmpObj.setGmsVar("__updatePending", 1);
                sz++;
            }
        }
        finally {
            // Runs even if a function update throws, so the flag and thread id never stay set and
            // later calls are not locked out.
            updatingPending.set(false);
            updateThreadId = -1;
        }
        if (sz > 0 && traceLevel > 0) {
            long deltaTime = System.currentTimeMillis() - update_t1;
            outputMessage("updatePendingFuncs", "updated " + sz + " funcs, msec=" + deltaTime);
        }
        return true;
    }

    /**
     * Return true if we have a connection in the same panel, on a global panel with the same connectionID,
     * or on a parent panel.
     */
    private boolean needsUpdate (GmsPanelType panelContext, GmsPanelType dsObjPanel, String activeCID) {
        // our primary connection obviously needs updates
        if (dsObjPanel == panelContext)
            return true;
        // if we are a different panel, but have the same connectionID and it is a global panel, we need
        // the update
        if (isGlobalPanel(dsObjPanel) && activeCID.equals(appMgr.getSessionIdForPanel(dsObjPanel))) {
            return true;
        }
        // a function in a panel contained in the calling panel also needs the update
        Container curPanel = (Container)panelContext;
        Container functionPanel = (Container)dsObjPanel;
        if (curPanel.isAncestorOf(functionPanel)) {
            return true;
        }
        return false;
    }

    /**
     * Push a function on the loop detection stack.  Only active when the "nofuncdelay"
     * option is set.
     * @return true if the function is already on the stack
     */
    public boolean loopDetectorPush (GmsAppObject fctnObj) {
        // Loop tracking only runs with "nofuncdelay" set; otherwise this always reports no loop.
        if (!immediateUpdate) return false;
        if (loopStack == null) {
            loopStack = new ArrayList();
        }
        else {
            // On a loop, the whole chain is printed and the stack is cleared, so the next push
            // starts fresh.
            if (loopStack.contains(fctnObj)) {
                String msg = "ERROR: Loop detected in functions: " + fctnObj.getGmsStringVar("resultName");
                GmsAppObject tmpObj;
                for (int i=0; i<loopStack.size(); i++) {
                    tmpObj = (GmsAppObject)loopStack.get(i);
                    msg += ", " + tmpObj.getGmsStringVar("resultName");
                }
                System.out.println(msg);
                loopStack.clear();
                return true;
            }
        }
        loopStack.add(fctnObj);
        return false;
    }

    /**
     * Remove the top function
     */
    public void loopDetectorPop () {
        if (loopStack != null && loopStack.size() > 0) {
            // Removes only the top entry. An empty or never-created stack is left as it is.
            loopStack.remove(loopStack.size()-1);
        }
    }

    // record the result name of a function, per panel
    public void addToMissingDescList (GmsAppObject fctnObj) {
        GmsPanelType gmsPanel = fctnObj.getPanel();
        Set missingSet = missingDescs.get(gmsPanel);
        if (missingSet == null) {
            // A TreeSet keeps the result names sorted and without duplicates.
            missingSet = new TreeSet();
            missingDescs.put(gmsPanel, missingSet);
        }
        missingSet.add(fctnObj.getGmsStringVar("resultName"));
    }

    public List<String> getMissingDescList (GmsPanelType gmsPanel) {
        Set missingSet = missingDescs.get(gmsPanel);
        if (missingSet == null)
            return new ArrayList<>();
        // A copy is returned, so callers cannot change the stored set.
        return new ArrayList(missingSet);
    }

    /**
     * Find the data object for the key in the given panel, or a public one in a
     * global panel with the same session id.
     * @param key
     * @return the data object, or null
     */
    public GmsRtViewDataObject getDataObjectByKey (GmsPanelType panelContext, String key) {
        return getDataObjectByKey(panelContext, key, true);
    }

    private GmsRtViewFunctionDataObject getDataObjectByKey (GmsPanelType panelContext, String key, boolean searchGlobalPanels) {
        if (key == null) {
            return null;
        }
        if (panelContext != null) {
            HashMap h = dataObjectsByPanel.get(panelContext);
            if (h != null) {
                GmsRtViewFunctionDataObject dataObj = (GmsRtViewFunctionDataObject)h.get(key);
                if (dataObj != null) {
                    return dataObj;
                }
            }
        }
        // The global search only considers other global panels with the same session id as
        // panelContext. It only returns objects whose owner icon is marked public.
        if (searchGlobalPanels && !globalPanels.isEmpty()) {
            String idStr = appMgr.getSessionIdForPanel(panelContext);
            synchronized (globalPanels) {
                for (int i=0; i<globalPanels.size(); i++) {
                    GmsPanelType gblPanel = globalPanels.get(i);
                    if (gblPanel == panelContext ||
                        !idStr.equals(appMgr.getSessionIdForPanel(gblPanel))) {
                        continue;
                    }
                    HashMap gblPanelFuncs = dataObjectsByPanel.get(gblPanel);
                    if (gblPanelFuncs != null) {
                        GmsRtViewFunctionDataObject gblobj = (GmsRtViewFunctionDataObject)gblPanelFuncs.get(key);
                        if (gblobj == null) {
                            continue;
                        }
                        GmsAppObject gblOwner = gblobj.getOwner();
                        if (gblOwner != null && gblOwner.getGmsIntVar("public") != 0)
                            return gblobj;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Return the data object of the function in the panel, followed by its
     * filtered data objects.
     * @param key
     */
    public Vector<GmsRtViewFunctionDataObject> getDataObjectsForFunction (GmsPanelType panel, String key) {
        if (key==null) {
            return null;
        }
        if (panel==null) {
            return null;
        }
        HashMap fctns = dataObjectsByPanel.get(panel);
        if (fctns == null) {
            return null;
        }
        GmsRtViewFunctionDataObject funcObj = (GmsRtViewFunctionDataObject)fctns.get(key);
        if (funcObj == null) {
            return null;
        }
        Vector<GmsRtViewFunctionDataObject> results = new Vector();
        results.add (funcObj);
        if (funcObj.getFilteredDataObjects() != null) {
            results.addAll(funcObj.getFilteredDataObjects());
        }
        return results;
    }

    /**
     * Apply a function result to its data object, its listeners, and all
     * filtered objects.
     */
    public void applyFunctionResult (GmsPanelType panelType, String funcName, Object val) {
        GmsRtViewFunctionDataObject funcObj = getDataObjectByKey(panelType, funcName, false);
        apply_result(funcObj, val);
    }

    /**
     * Assign a new result value to an object.
     */
    private void apply_result (GmsRtViewFunctionDataObject dataObj, Object val) {
        if (dataObj == null)
            return;
        // correct the filtered set
        Object filteredVal = val;
        // Only tabular results with a filter value are cut to a row subset. Other values go to the
        // data object as they are.
        if (val instanceof GmsTabularData && dataObj.filterValue != null) {
            GmsTabularData tabVal = (GmsTabularData)val;
            filteredVal = tabVal.newRowSubset (dataObj.filterColumn, dataObj.filterValue);
        }
        // applies to all listeners regardless of type
        dataObj.updateDataField(filteredVal);
        applyData(dataObj);

        // apply the value to all filtered objects
        Vector filterObjs = dataObj.getFilteredDataObjects();
        if (filterObjs == null) {
            return;
        }
        int sz = filterObjs.size();
        // The size is read once, but each index is checked again under the vector's lock, so a
        // list that shrinks during the loop ends the loop early instead of failing. The call
        // recurses with the already filtered value, so filtered objects of this object are cut
        // again by their own filter.
        for (int i=0; i< sz; i++) {
            GmsRtViewFunctionDataObject filterObj;
            synchronized (filterObjs) {
                if (i>=filterObjs.size()) {
                    break;
                }
                filterObj = (GmsRtViewFunctionDataObject)filterObjs.get(i);
            }
            apply_result (filterObj, filteredVal);
        }
    }

    public int getFunctionReferenceCount (GmsPanelType gmsPanel, String functionName) {
        int cnt = 0;
        GmsRtViewFunctionDataObject funcObj =
            (GmsRtViewFunctionDataObject) getDataObjectByKey(gmsPanel, functionName);
        if (funcObj == null) {
            return cnt;
        }

        // Listeners are counted per data object without removing duplicates, so this count can
        // exceed the size of getFunctionReferenceObjects.
        Vector listeners = funcObj.getListeners();
        if (listeners != null) {
            cnt += listeners.size();
        }

        Vector filters = funcObj.getFilteredDataObjects();
        if (filters != null) {
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                GmsRtViewFunctionDataObject filteredFuncObj =
                    (GmsRtViewFunctionDataObject)it.next();
                listeners = filteredFuncObj.getListeners();
                if (listeners != null) {
                    cnt += listeners.size();
                }
            }
        }
        return cnt;
    }

    /**
     * Return the objects listening to a function and to its filtered data objects.
     */
    public List<GmsRtObject> getFunctionReferenceObjects (GmsPanelType gmsPanel, String functionName) {
        // dedup the listeners
        Set<GmsRtObject> dedupListeners = new HashSet();
        List<GmsRtObject> listeners = new ArrayList();

        GmsRtViewFunctionDataObject funcObj =
            (GmsRtViewFunctionDataObject) getDataObjectByKey(gmsPanel, functionName);
        if (funcObj == null) {
            return listeners;
        }
        if (funcObj.getListeners() != null) {
            dedupListeners.addAll (funcObj.getListeners());
        }

        Vector filters = funcObj.getFilteredDataObjects();
        if (filters != null) {
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                GmsRtViewFunctionDataObject filteredFuncObj =
                    (GmsRtViewFunctionDataObject)it.next();
                if (filteredFuncObj.getListeners() != null) {
                    dedupListeners.addAll (filteredFuncObj.getListeners());
                }
            }
        }
        // Only listeners that are GmsRtObject instances are returned.
        Iterator listenerIt = dedupListeners.iterator();
        while (listenerIt.hasNext()) {
            GmsModelVariables modVar = (GmsModelVariables) listenerIt.next();
            if (modVar instanceof GmsRtObject) {
                listeners.add ((GmsRtObject)modVar);
            }
        }

        return listeners;
    }


    /**
     * Only mode 0 has an attach dialog.
     */
    @Override
    public String getAttachDataDialogName (int mode) {
        if (mode == 0)
            return "com.sl.gmsjrtvbuild.GmsJRtViewFunctionDataDialog";
        return null;
    }

    @Override
    public String getDsKey () {
        return "function";
    }

    @Override
    public String getDsDescription () {
        return null;
    }

    /**
     * Return a function name of the form "f<n>" that is free in the given panel.
     */
    public String getUniqueName(GmsPanelType panelType) {
        HashMap names = dataObjectsByPanel.get(panelType);
        if (names == null) {
            return "f0";
        }
        // Returns the lowest free "f<n>" name. For example, with f0 and f1 taken, the result is
        // f2.
        for (int i=0; true; i++) {
            String key = "f"+i;
            if (!names.containsKey(key)) {
                return key;
            }
        }
    }

    /**
     * Return the names of the columns in the result table, for this param, or
     * null if the result is not a table with columns.
     */
    public String[] getColumnNames(GmsRtObject rtobj, String param) {
        GmsPanelType panel = rtobj.getPanel();
        if(panel == null) {
            return null;
        }

        GmsRtViewDataObject dataObj = getDataObjectByKey(panel, param);
        if (dataObj == null || dataObj.getDataField() == null ||
            !(dataObj.getDataField() instanceof GmsTabularData)) {
            return null;
        }

        GmsTabularData table = (GmsTabularData)dataObj.getDataField();
        if (table.getNumColumns() < 1) {
            return null;
        }

        String [] result = new String[table.getNumColumns()];
        for (int i=0; i<result.length; i++) {
            result[i] = table.getColumnNames()[i];
        }

        return result;
    }

    private void outputMessage (String caller, String message) {
        appMgr.setCurrentLogCat (getDsKey());
        System.out.println("... fctnDs." + caller + ": " +  message);
    }

    private void outputMessageContinuation (String message) {
        System.out.println("      " +  message);
    }

    private void outputMessage (int indentAmount, String caller, String message) {
        // The pre-decrement prints one indent fewer than the amount. For example, 2 prints one "
        // " and 1 prints none.
        while (--indentAmount > 0) {
            System.out.print("  ");
        }
        outputMessage(caller, message);
    }

    /**
     * like the message in the matching call above
     */
    private void outputMessageContinuation (int indentAmount, String message) {
        while (--indentAmount > 0) {
            System.out.print("  ");
        }
        outputMessageContinuation(message);
    }

    /**
    * Return the file name that uniquely identifies a set of data,
    * or null if not using data files.
    * Use this to add other files to the .rtv save set.
    * 
    */
    @Override
    public Vector<String> getDsFileNames() {
        return null;
    }

    public GmsRtViewAppManager getAppManager() {
        return appMgr;
    }

    /**
     * Get the compiler tool, creating it on first use.
     * Synchronized so that only one thread makes the tool.
     */
    GmsCompilerTool getCompilerTool () {
        // The lock makes sure only one compiler tool is created even with concurrent first calls.
        synchronized (compilerToolLock) {
            if (compilerTool == null) {
                compilerTool = new GmsCompilerTool ();
            }
            return compilerTool;
        }
    }

    /**
     * Called from a function icon to send a table of results through an
     * RtvAgent.
     */
    boolean sendTable (String publishSubject, String daemon, String network, GmsTabularData table, String tableType) {
        if (terminated) return false;

        Object listener = null;
        // Subject, daemon and network are joined with tabs into one key. A new agent is connected
        // before it is stored, and is reused for every later send with the same three values.
        String key = publishSubject + '\t' + daemon + '\t' + network;

        if (rtvAgents == null) {
            rtvAgents = new Hashtable();
        }
        RtvAgent agent = rtvAgents.get(key);
        if (agent == null) {
            agent = new RtvAgent(publishSubject,daemon);
            agent.connect(network);
            rtvAgents.put(key,agent);
        }
        return agent.sendTable(tableType, table);
    }

    // one agent per (sendsubject,daemon,network) instance
    private Hashtable<String,RtvAgent> rtvAgents;

    /**
     * Splits a function data source string into function name, listener names,
     * filter column and filter value.  The key is the function name followed by
     * the filter column and filter value, if given.
     */
    private class FuncDsTokenizer {
        String key;
        String funcName;
        String listenerNames;
        String filterColumn;
        String filterValue;

        /**
         * Worked example: "function f0 - Name abc" gives funcName "f0", listenerNames "-",
         * filterColumn "Name", filterValue "abc" and key "f0 Name abc". With only "function f0",
         * the key is "f0".
         */
        FuncDsTokenizer (String dsString) {
            if (dsString == null)
                return;
            // Drops the 9 characters of "function " so the first token is the function name.
            if (dsString.startsWith("function"))
                dsString = dsString.substring(9);
            StringTokenizer st = new StringTokenizer(dsString);
            if (!st.hasMoreTokens())
                return;
            funcName = GmsRtViewDs.nextString(st);
            key = funcName;
            if (!st.hasMoreTokens())
                return;
            listenerNames = GmsRtViewDs.nextString(st);
            if (!st.hasMoreTokens())
                return;
            filterColumn = GmsRtViewDs.nextString(st);
            key = key + " " + filterColumn;
            if (!st.hasMoreTokens())
                return;
            filterValue = GmsRtViewDs.nextString(st);
            key = key + " " + filterValue;
        }
    }

}
