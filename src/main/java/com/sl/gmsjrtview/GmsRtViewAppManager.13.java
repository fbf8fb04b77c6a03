package com.sl.gmsjrtview;
import com.sl.gmsjproperties.GmsRtvProperties;
import com.sl.gmsjproperties.GmsRtvPropertiesHandler;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.io.BufferedReader;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler,
                                        GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback,
                                        GmsRunPopupListener {

    public String rtvHome = null; // like the user's 'RTVHOME' variable:
                                  //  set to directory containing the 'lib' subdir
    String optionsFileName = "OPTIONS.ini";

    public String userConfigFileName = null;
    public boolean redrawAlwaysFlag = true;
    public String defaultTimeZone = null;
    private TimeZone timeZone = null;
    public boolean dataEnabled = true;
    public boolean antiAliasEnabled = true;
    private Hashtable <String, String> optionValues = new Hashtable <String, String> ();
    int optionCount;
    public String historyTableName = "HISTORY";
    public boolean dataServerViewerOnlyFlag;
    public int xmlRedirect;
    public boolean singleClickFlag = true;
    public int confirmFlag = 0;
    public String optionFileDir = null;
    Vector <String> cachedNames = new Vector <String> ();
    Vector <String> cachedValues = new Vector <String> ();
    public String customDsName = null;
    public boolean useCacheDsFlag = true;
    public GmsRtViewGlobalsManager globMgr;
    public String customRtvAppManagerClassName = "MyRtvAppManager";
    boolean dateFormatSet = false;

    public String customRtViewManagerClassName = "MyRtViewManager";
    public String customCommandHandlerClassName = "MyCommandHandler";
    boolean emsMgrEditableFlag = true;
    GmsUserManager userManager = null;

    private String reportDirectory = null;

    private boolean heartbeatEnabled = false;
    private int heartbeatPeriod = 0;
    private String heartbeatCommand = null;

    public String customWindowTitle = "";

    public int displayCacheMax = 5;
    boolean keepAspectRatio = false;

    private boolean dumpFormats;

    public boolean applyStylesToEditWindow = true;

    public boolean fxReplace;
    boolean fxReplaceFlag;

    public GmsRtvProperties propertyTable = null;   // table of RTView properties from property file.
    public GmsRtvProperties prevPropertyTable = null;   // old copy of property file for comparison.
    public boolean tracePropQueries = false;
    private boolean propTimingFlag = false;

    GmsRtvPropertiesHandler propertiesHandler = null;

    private Hashtable <String, GmsRtvPropertyInfo> propertyInfoTable = null;

    private void processHandlerPropertiesAndLog (boolean updatesOnly, GmsRtvPropertyHandler prophandler) {
        long start = System.currentTimeMillis ();
        int [] pcounts = processHandlerProperties (updatesOnly, prophandler, start);
        if (propTimingFlag == false) return;
        if (pcounts [0] <= 0) return;
        long end = System.currentTimeMillis ();
        System.out.println ("\t" + prophandler.getPropHandlerName () + " processed " +
                                pcounts [0] + " properties and applied " + pcounts [1] + " properties in " +
                                (end - start) + "ms.");
    }

    // Do one complete pass through the properties of a given property handler:
    /**
     * updatesOnly: true means that this is being called by a change notification generated when the
     *  property file was updated: this means we should only examine properties that have changed from
     *  the last processing of the properties.
     * prophandler: A GmsRtvPropertyHandler that needs to process properties affecting it.
     *
     * return: Should return counts of: # of properties scanned, and # of properties 'applied'.
     */
    private int [] processHandlerProperties (boolean updatesOnly, GmsRtvPropertyHandler prophandler,
                                                    long now) {
        int [] pcounts = new int [] {0, 0};
        if (propertyTable == null) return pcounts;
        if (prophandler == null) return pcounts;
        Object prop = null;
        Object propPrev = null; // information from previous version - this is to pass to the callback, to
                                // allow it to take some action based on the previous property value.
        int dPropTimes = 0;
        int dPropTimesApplied = 0;
        Hashtable proplist = prophandler.getPropertyKeys ();
        if (proplist == null || proplist.isEmpty())
            return pcounts;

        String prop_prefix = prophandler.getPropertyPrefix ();
        if (prop_prefix == null)
            prop_prefix = "";
        Enumeration esubkeys = proplist.keys ();
        while (esubkeys.hasMoreElements()) {
            String pname = (String) esubkeys.nextElement();
            GmsRtvPropertyInfo pinfo = (GmsRtvPropertyInfo) proplist.get(pname);
            if (updatesOnly && pinfo.supportsUpdates == false)
                continue;   // doesn't support change notifications...
            boolean singleFlag;
            if (pinfo.supportsMulti == false) {
                // Process just a single property under this name:
                singleFlag = true;
                prop = propertyTable.getProperty(prop_prefix + pname);
                if (updatesOnly) {
                    propPrev = (prevPropertyTable != null) ?
                                    prevPropertyTable.getProperty(prop_prefix + pname) : null;
                }
            } else {
                // If a property is marked as supporting multiple values, it may support either
                //  a single String, or a List of Strings. If a single String is given, run as
                //  though it were a list of just one string.
                singleFlag = false;
                prop = propertyTable.getRtvProperty(prop_prefix + pname);
                if (updatesOnly) {
                    propPrev = (prevPropertyTable != null) ?
                                    prevPropertyTable.getRtvProperty(prop_prefix + pname) : null;
                }
                if (prop != null && prop instanceof String) {
                    String singleProp = (String) prop;
                    prop = new Vector <String> ();
                    ((Vector <String>) prop).add(singleProp);
                }
                if (propPrev != null && propPrev instanceof String) {
                    String singleProp = (String) propPrev;
                    propPrev = new Vector <String> ();
                    ((Vector <String>) propPrev).add(singleProp);
                }
            }
            if (updatesOnly == false && prop == null)
                continue;
            if (updatesOnly && prop == null && propPrev == null)
                continue;
            pcounts [0]++;
            if (singleFlag) {
                // determine the type of change that's occured on this property:
                int mode;
                if (!updatesOnly)
                    mode = 2; // Not doing updates: 'new' version of property
                else
                    mode = compareValues((String)propPrev, (String) prop);
                if (mode == 0)
                    continue;   // no change
                applyProperty(prophandler, prop_prefix, pname, (String) prop, (String) propPrev, updatesOnly, mode, now);
                pcounts[1]++;
            } else {
                // Process multiple property values - a List of strings.
                // If this is a 'complete load' situation, just pump out all the strings via the simple interface:
                List <String> labels = (List <String>) prop;
                if (!updatesOnly) {
                    int mode = 2; // Not doing updates: 'new' version of property
                    for (int i = 0; i < labels.size(); i++) {
                        applyProperty(prophandler, prop_prefix, pname, (String) labels.get(i), null, updatesOnly, mode, now);
                        pcounts[1]++;
                    }
                    continue;
                }

                // More complicated - updatesOnly set true - we may have to analyze whether an item
                //  appeared or disappeared.
                // 'prop' value is now the new List of labels, and 'propPrev' is the List before this update.
                // need to determine if any new labels have appeared, and if old labels have disappeared:
                List <String> oldLabels = (List <String>) propPrev;
                if (oldLabels != null) {
                    int mode = 3;   // an 'old' label has disappeared...
                    if (labels == null) {
                        // special handling of case where all existing labels have now disappeared...
                        for (String singleLabel : oldLabels)
                            applyProperty(prophandler, prop_prefix, pname, null, singleLabel, updatesOnly, mode, now);
                        pcounts[1]++;   // count this as a single 'event', even though there may be several
                        continue;
                    }
                    for (String singleLabel : oldLabels) {
                        boolean foundFlag = false;
                        for (String compareLabel : labels) {
                            if (compareLabel.equals(singleLabel)) {
                                foundFlag = true;
                                break;
                            }
                        }
                        if (foundFlag == false) {
                            // Did not find 'singleLabel' in new list of labels...
                            applyProperty(prophandler, prop_prefix, pname, null, singleLabel, updatesOnly, mode, now);
                            pcounts[1]++;
                        }
                    }
                }

                if (labels != null) {
                    int mode = 2;   // a 'new' label has appeared...
                    for (String compareLabel : labels) {
                        boolean foundFlag = false;
                        if (oldLabels == null) {
                            // Special case of all new labels: just apply the property without
                            //  comparing against the old list of labels (which is empty):
                            applyProperty(prophandler, prop_prefix, pname, compareLabel, null, updatesOnly, mode, now);
                            pcounts[1]++;
                            continue;
                        }
                        for (String singleLabel : oldLabels) {
                            if (singleLabel.equals(compareLabel)) {
                                foundFlag = true;
                                break;
                            }
                        }
                        if (foundFlag == false) {
                            // Did not find 'compareLabel' in old list of labels...
                            applyProperty(prophandler, prop_prefix, pname, compareLabel, null, updatesOnly, mode, now);
                            pcounts[1]++;
                        }
                    }
                }
            }
        }
        return pcounts;
    }

    // Passes a property to its handler; mode 3 means the property was removed,
    //  so the previous value is passed on.
    private boolean applyProperty (GmsRtvPropertyHandler prophandler, String prop_prefix, String pname,
                                    String prop, String propPrev, boolean updatesOnly, int mode, long now) {
        boolean applied = false;
        try {
            applied = prophandler.processProperty(pname, (mode == 3) ?
                    propPrev : prop, updatesOnly, mode);
        } catch (Exception e) {
            System.out.println ("ERROR: Exception on setting property <" +
                    prop_prefix + pname + ">: " + e);
            applied = false;
        }
        if (applied == false) {
            String appliedString = "> not applied.";
            if (mode == 3)
                appliedString = "> not removed.";
            System.out.println ("ERROR: Property <" + prop_prefix + pname +
                    appliedString);
        }

        propertiesHandler.updateAppliedPropTable(prophandler.getPropHandlerName(),
                                    prop_prefix + pname, prop, propPrev, mode, applied, now);

        if (tracePropQueries)
            tracePropUpdate (prop_prefix + pname,
                        (mode == 3) ? propPrev : prop, mode, applied);
        return applied;
    }


    // Returns 0 for no change, 2 for a new value, 3 for a removed value, 1 for a changed value.
    private int compareValues (String left, String right) {
        if (left == null && right == null)
            return 0;
        if (left == null) return 2;
        if (right == null)
            return 3;
        if (left.equals (right)) return 0;
        return 1;
    }


    /**
     * Employ callback mechanism to receive RTView properties after parsing. <br>
     * 'changedProperty' has the name of the property, without the property prefix. <br>
     * 'changedValue' has the value for the property, or its previous value when the
     *      property was removed. <br>
     * 'addedFlag' is true when this is called for changes of an already loaded
     *      properties file. <br>
     * 'changedMode' indicates the type of update. <br>
     * This routine returns 'true' if the property was successfully applied;
     *      'false' if the property could not be applied or is not handled here
     *      (then the caller will report an error). <br>
     */
    @Override
    public boolean processProperty (String changedProperty, String changedValue,
                                        boolean addedFlag, int changedMode) {
        if (changedValue == null) return false;
        changedValue = changedValue.trim();
        if (changedProperty.equals ("enable_antialias")) {
            if (changedValue.equalsIgnoreCase ("false")) {
                this.antiAliasEnabled = false;
            } else {
                this.antiAliasEnabled = true;
            }
            return true;
        }
        if (changedProperty.equals("confirm_flag")) {
            try {
                int v = Integer.valueOf(changedValue).intValue();
                if (v > -2 && v < 2)
                    confirmFlag = v;
            } catch (NumberFormatException e) {
                System.out.println ("ERROR: invalid value for confirm_flag.");
            }
            return true;
        }
        if (changedProperty.equals ("singleclick")) {
            this.singleClickFlag = changedValue.equalsIgnoreCase("true");
            return true;
        }
        if (changedProperty.startsWith ("historytablename")) {
            this.historyTableName = GmsRtNode.stripQuotes (changedValue);
            return true;
        }
        if (changedProperty.startsWith ("dataserver") ||
            changedProperty.startsWith ("xmlserver")) {
            handleDataServerSpec (changedValue, addedFlag, changedMode);
            if (changedProperty.endsWith ("vieweronly")) {
                dataServerViewerOnlyFlag = true;
            }
            return true;
        }
        if (changedProperty.equals ("xmlredirect")) {
            if (changedValue.equalsIgnoreCase ("true")) {
                xmlRedirect = 1;
            } else {
                try {
                    xmlRedirect = Integer.valueOf(changedValue);
                } catch (NumberFormatException e) {
                    System.out.println ("ERROR: Invalid xmlRedirect option: " + changedValue);
                }
            }
            return true;
        }
        if (changedProperty.equals("customWindowTitle")) {
            if (addedFlag &&
                    changedMode == 3)
                customWindowTitle = "";
            else
                customWindowTitle = GmsRtNode.stripQuotes(changedValue);
            return true;
        }
        if (changedProperty.equals("applyStylesToEditWindow")) {
            applyStylesToEditWindow = changedValue.equalsIgnoreCase("true");
            return true;
        }

        if (changedProperty.equals ("enable_data")) {
            if (changedValue.equals ("false")) {
                dataEnabled = false;
            } else {
                dataEnabled = true;
            }
            return true;
        }
        if (changedProperty.equals ("sub")) {
            addToMainSubs(changedValue);
            return true;
        }
        if (changedProperty.equals ("dateformat")) {
            addCustomPattern (GmsRtNode.stripQuotes (changedValue));
            return true;
        }
        if (changedProperty.equals ("customds")) {
            customDsName = changedValue;
            if (cachedNames.indexOf (changedValue) < 0) {
                cachedNames.addElement (changedValue);
            }
            return true;
        }
        if (changedProperty.equals("dsenable")) {
            if (! cachedValues.contains(changedValue)) {
                cachedValues.add(changedValue);
            }
            return true;
        }
        if (changedProperty.equals ("disable_cacheds")) {
            useCacheDsFlag = false;
            return true;
        }
        if (changedProperty.equals ("panelconfig")) {
            userConfigFileName = changedValue;
            return true;
        }
        if (changedProperty.equals ("customRtvAppManagerClassName")) {
            customRtvAppManagerClassName = changedValue;
            return true;
        }
        if (changedProperty.equals ("customRtViewManagerClassName")) {
            customRtViewManagerClassName = changedValue;
            return true;
        }
        if (changedProperty.equals ("customCommandHandlerClassName")) {
            customCommandHandlerClassName = changedValue;
            return true;
        }
        if (changedProperty.equals ("customUserManagerClassName")) {
            GmsUserManager.customManagerClassName = changedValue;
            return true;
        }
        if (changedProperty.equals ("customRoleManagerClassName")) {
            GmsRoleManager.customManagerClassName = changedValue;
            return true;
        }
        if (changedProperty.equals ("optimizeredraw")) {
            redrawAlwaysFlag = !changedValue.equalsIgnoreCase("true");
            return true;
        }
        if (changedProperty.equals ("timezone")) {
            defaultTimeZone = changedValue;
            if (defaultTimeZone == null || defaultTimeZone.equalsIgnoreCase("none")) {
                this.defaultTimeZone = null;
            } else {
                timeZone = TimeZone.getDefault ();
                TimeZone.setDefault (TimeZone.getTimeZone(defaultTimeZone));
            }
            return true;
        }

        if (changedProperty.equals("global")) {
            StringTokenizer st = new StringTokenizer(changedValue);
            if (st.hasMoreTokens()) {
                String piece = GmsRtViewDs.nextString(st);
                String options = "";
                while (st.hasMoreTokens()) {
                    options += st.nextToken() + " ";
                }
                globMgr.addRtvFile(piece, options.trim(), false);
            }
            return true;
        }
        if (changedProperty.equals ("max_displays_in_cache")) {
            try {
                displayCacheMax = Integer.valueOf(changedValue);
            } catch (NumberFormatException e) {
                System.out.println ("ERROR: invalid value for max_displays_in_cache.");
            }
            return true;
        }
        if (changedProperty.equals ("custom_color")) {
            StringTokenizer st = new StringTokenizer (changedValue);
            int ix = 5000, r = 0, g = 0, b = 0;
            try {
                if (st.hasMoreTokens ()) {
                    ix = Integer.valueOf(st.nextToken ()).intValue();
                }
                if (st.hasMoreTokens ()) {
                    r = Integer.valueOf(st.nextToken ()).intValue();
                }
                if (st.hasMoreTokens ()) {
                    g = Integer.valueOf(st.nextToken ()).intValue();
                }
                if (st.hasMoreTokens ()) {
                    b = Integer.valueOf(st.nextToken ()).intValue();
                    GmsModel.addCustomColor (ix, r, g, b);
                }
            } catch (NumberFormatException e) {
                System.out.println ("ERROR: Invalid value for custom_color");
            }
            return true;
        }
        if (changedProperty.equals ("stylesheet")) {
            setStyleSheetNamesFromString (changedValue);
            return true;
        }
        if (changedProperty.equals ("relaxaspect")) {
            keepAspectRatio = changedValue.equalsIgnoreCase ("true");
            return true;
        }
        if (changedProperty.equals ("resizeMode")) {
            setResizeModeFromString(changedValue);
            return true;
        }
        if (changedProperty.equalsIgnoreCase ("fxreplace")) {
            this.fxReplace = changedValue.length() == 0 || changedValue.equalsIgnoreCase("true");
            this.fxReplaceFlag = this.fxReplace;
            return true;
        }
        if (changedProperty.equalsIgnoreCase ("rowfiltersubs")) {
            GmsTabularData.ROW_FILTER_SUBS_FLAG = changedValue.length() == 0 || changedValue.equalsIgnoreCase("true");
            return true;
        }
        if (changedProperty.equals ("rtvreport_url")) {
            this.reportDirectory = changedValue;
            return true;
        }
        if (changedProperty.equals ("heartbeat_enable")) {
            heartbeatEnabled = changedValue.equalsIgnoreCase ("true");
            return true;
        }
        if (changedProperty.equals ("heartbeat_period")) {
            heartbeatPeriod = Integer.valueOf (changedValue);
            return true;
        }
        if (changedProperty.equals ("heartbeat_command")) {
            heartbeatCommand = changedValue.trim();
            return true;
        }
        if (tpy9rced(changedProperty).equals("loginDisabled")) {
            emsMgrEditableFlag = false;
            return true;
        }
        if (changedProperty.equals ("scheduler.dateFormat")) {
            Schedule.Rule.addDateFormat(changedValue.trim());
            return true;
        }
        if (changedProperty.equals ("scheduler.dumpFormats")) {
            this.dumpFormats = ! changedValue.equalsIgnoreCase ("false");
            return true;
        }
	    return false;
    }

    @Override
    public String getPropertyPrefix() {
        return "sl.rtview.";
    }

    @Override
    public Hashtable <String, GmsRtvPropertyInfo>
                            getPropertyKeys() {
        if (propertyInfoTable == null)
            initPropertyInfos();
        return propertyInfoTable;
    }

    @Override
    public String getPropHandlerName() {
        return "GmsRtViewAppManager";
    }

    /**
     * Set up the properties that may be handled by this object:
     */
    private final void initPropertyInfos() {
        propertyInfoTable = new Hashtable <String, GmsRtvPropertyInfo> ();

        this.declareProperty("enable_antialias");
        this.declareProperty("confirm_flag");
        this.declareProperty("singleclick");
        this.declareProperty("historytablename");
        this.declarePropertyInfo("dataserver", true, true);
        this.declarePropertyInfo("dataserver_vieweronly", true, false);

        GmsRtvPropertyInfo pinfo = this.declarePropertyInfo("xmlserver", true, false);
        pinfo.isDeprecated = true;
        pinfo.deprecationInfo = "Use <dataserver> property instead.";

        pinfo = this.declarePropertyInfo("xmlserver_vieweronly", true, false);
        pinfo.isDeprecated = true;
        pinfo.deprecationInfo = "Use <dataserver_vieweronly> property instead.";

        this.declarePropertyInfo("xmlredirect", true, false);
        this.declarePropertyInfo("customWindowTitle", false, true);
        this.declareProperty("applyStylesToEditWindow");
        this.declareProperty("confirm_flag");

        this.declareProperty("enable_data");
        this.declarePropertyInfo("sub", true, false);
        this.declarePropertyInfo("dateformat", true, false);
        this.declarePropertyInfo("customds", true, false);
        this.declarePropertyInfo("dsenable", true, false);
        this.declareProperty("disable_cacheds");
        this.declareProperty("panelconfig");
        this.declareProperty(tpy9rcne("loginDisabled"));
        this.declareProperty("customRtViewManagerClassName");
        this.declareProperty("customRtvAppManagerClassName");
        this.declareProperty("customCommandHandlerClassName");
        this.declareProperty("customUserManagerClassName");
        this.declareProperty("customRoleManagerClassName");
        this.declareProperty("optimizeredraw");
        this.declareProperty("timezone");

        this.declarePropertyInfo("global", true, false);
        this.declareProperty("max_displays_in_cache");
        this.declarePropertyInfo("custom_color", true, false);
        this.declareProperty("stylesheet");
        this.declareProperty("relaxaspect");
        this.declareProperty("resizeMode");
        this.declareProperty("fxreplace");
        this.declareProperty("rtvreport_url");
        this.declareProperty("heartbeat_enable");
        this.declareProperty("heartbeat_period");
        this.declareProperty("heartbeat_command");
        this.declareProperty("quickrowfilter");
        this.declareProperty("fxreplace");
        this.declarePropertyInfo("scheduler.dateFormat", true, false);
        this.declareProperty("scheduler.dumpFormats");
    }

    private GmsRtvPropertyInfo declareProperty (String pname) {
        return declarePropertyInfo(pname, false, false);
    }

    private GmsRtvPropertyInfo declarePropertyInfo (String pname, boolean supportsMulti, boolean supportsUpdates) {
        GmsRtvPropertyInfo pinfo =
                new GmsRtvPropertyInfo(pname, supportsMulti, supportsUpdates);
        propertyInfoTable.put(pname, pinfo);
        return pinfo;
    }

    public static void tracePropUpdate (String propName, String propValue, int mode,
                                    boolean applied) {
        GmsRtvPropertiesHandler.tracePropUpdate (propName, propValue, mode, applied);
    }
    public static void traceProperties (GmsRtvPropertyHandler prophandler) {
        if (prophandler == null || prophandler.getPropertyKeys() == null)
            return;  // no properties to trace
        String hname = prophandler.getPropHandlerName();
        String prop_prefix = prophandler.getPropertyPrefix();
        Hashtable <String, GmsRtvPropertyInfo> proplist = prophandler.getPropertyKeys ();
        System.out.println ("Supported properties for " + hname + ":");
        Enumeration esubkeys = proplist.keys ();
        StringBuilder buf = new StringBuilder ();
        while (esubkeys.hasMoreElements()) {
            String pname = (String) esubkeys.nextElement ();
            GmsRtvPropertyInfo pinfo = (GmsRtvPropertyInfo) proplist.get(pname);
            buf.setLength(0);
            buf.append ("\t");
            buf.append (prop_prefix);
            buf.append (pname);
            buf.append (" -- multiple: ").append (pinfo.supportsMulti);
            buf.append (" -- updates: ").append (pinfo.supportsUpdates);
            if (pinfo.isDeprecated) {
                buf.append (" -- DEPRECATED. ");
                buf.append (pinfo.deprecationInfo);
            }
            System.out.println (buf.toString());
        }
    }

    public BufferedReader openOptionsFile (String fname, boolean useRtvHome) {
        BufferedReader br = null;
        // First, look in the option file directory:
        if (optionFileDir != null && optionFileDir.length () > 0) {
            br = openBufferedReader (this.optionFileDir + File.separator + fname);
        }
        // If not found, look in the default (current) directory:
        if (br == null) {
            br = openBufferedReader(fname);
        }
        // If not found, look in 'RTVHOME' subdirectory:
        if (br == null && useRtvHome) {
            if (GMS.isApplet() == true)
                return null;
            if (rtvHome != null) {
                String path = rtvHome  + "/lib/";
                File f = new File (path);
                if (f.exists() == false)
                    path = rtvHome  + "/";
                br = GMS.openBufferedReaderFromFile (path + fname);
            }
        }
        return br;
    }

}
