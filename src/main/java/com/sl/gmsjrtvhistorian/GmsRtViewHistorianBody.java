package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;
import com.sl.gmsjrtview.GmsJRtView;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewCommandStatus;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtview.GmsRtViewXmlDs;
import com.sl.gmsjrtview.OSXAdapter;
import com.sl.gmsjrtview.RTVLog;
import com.sl.gmsjsqlds.DatabaseUtilities;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Acts at once as the property handler for its own prefix, the message target for the app manager,
 * the listener for every GmsTimer it creates, the group status listener, the action listener for
 * UI commands and, once installed, the JVM-wide uncaught exception handler.
 */
public class GmsRtViewHistorianBody implements GmsRtvPropertyHandler, GmsMessageListener, GmsTimerListener, GmsServerGroupManager.GroupedServerStatusListener, ActionListener, Thread.UncaughtExceptionHandler{
    /**
     * Window built by makeMainFrame; getDialogParent returns it as the owner for dialogs, so it
     * stays null until a frame has been made.
     */
    Frame                  mainFrame = null;
    /** Timer interval property
     */
    int                    updateInterval = 2000;
    /**
     * Set from a command-line argument that does not start with '-', where the last such argument
     * wins; initApplication adds .rtv when missing and records it as a display.
     */
    private String                  mainOptionFile = "";
    /**
     * Same length as the processed argument array but filled only for arguments passed on to
     * appManager.processMainArgument; every argument handled here leaves a null slot.
     * startApplication passes it to the data or display server constructor, and it stays null when
     * no arguments were given.
     */
    private String[]                startArgs;
    /**
     * Re-entry guard: updateAll holds it for the whole of appManager.updateData, and the function
     * timer skips its data sync while it is set.
     */
    private boolean                 updating = false;
    /**
     * One entry per display file and substitution string; getDisplay matches on both, so one file
     * can appear several times with different substitutions.
     */
    private Vector<histDisplay>     histDisplays = new Vector<>();
    boolean                verbose = false;
    boolean                verbose2 = false;
    public boolean         nogui = false;
    /**
     * Created only for a non-embedded instance, so it is null when embedded and has to be checked
     * before use.
     */
    private GmsRtViewHistorianJmxAgent jmxAgent;
    boolean                passClientLogin = false;
    /**
     * In the history mode it tracks an open connection in obj_history; the data server mode sets
     * it true in connectDb with no database at all.
     */
    boolean                dbConnected = false;
    /**
     * Turns true after the first successful connect and never goes back; updateAll uses it to keep
     * retrying a lost connection, and reconnectHistorian copies it into reconnecting.
     */
    private boolean                 wasConnected = false;
    /**
     * True during an automatic reconnect; it hides the start message and the failure dialog in
     * _connectDB and is cleared on success.
     */
    private boolean                 reconnecting = false;
    private boolean                 dbFailureReported;       // ensures error messages only reported once
    /**
     * Time of the last _connectDB attempt; in no-GUI mode a historian that never connected retries
     * only when more than 10000 ms have passed since it.
     */
    private long                    lastConnectAttemptMillis = System.currentTimeMillis();
    /**
     * Period for the options-file refresh timer; zero or less means the file is never watched.
     */
    private int                     refreshFilesSeconds = 0;
    private GmsTimer                fileRefreshTimer;
    /**
     * File watched by refreshFiles together with the modification time last seen; only a later
     * time triggers a reload.
     */
    private File			optionsFile = null;
    private long			optionsFileModified = 0;
    /**
     * Set after each full update run by the main update timer.
     */
    long            lastUpdateMillis;

    /**
     * Started only in the history mode and only when redrawRate is positive and shorter than
     * updateInterval; its ticks sync data sources and pending functions between full updates.
     */
    private GmsTimer                funcUpdateTimer;
    private int                     redrawRate = 500;
    /**
     * Started only in smoothing-only mode; it fires every smoothIntervalMs, but doAutoSmoothing
     * acts on the first suitable tick only.
     */
    private GmsTimer                smoothTimer;
    private int                     smoothIntervalMs = 5000;
    private boolean                 autoSmoothDone = false;	// If true, non-recurring smoothing has already been done

    /**
     * Created in initApplication only when a data socket is used; setupRtvPanel and
     * startApplication test it to decide whether the data server loads display files.
     */
    GmsRtViewDataServerDs		dataServerDs;
    GmsRtViewDisplayServerDs		displayServerDs;

    /**
     * When set, each update waits until hist.ack is gone and brackets its work with hist.lock and
     * hist.ack; initApplication clears it when a data socket is used.
     */
    public static boolean  checkLockFlag = false;		// lock files until data is read
    public static boolean         displayServerFlag = false;
    /**
     * Marks unsaved option changes; doExit offers to save them outside the display server mode,
     * and saveHistFile clears it.
     */
    boolean                configDirty = false;
    /**
     * Gives every panel a distinct name: __panel_0, then __panel_1 and so on.
     */
    private int                     panelCounter = 0;
    /**
     * Set by -agent or the agent property; with it set, setupHistoryForPanel attaches no history
     * objects and connectDb leaves out the warning about an empty configuration.
     */
    boolean                         agentFlag;
    CachePersister cachePersister;		// supports persisting and restoring caches
    private boolean                 persistCaches;	// config flag to enable persistence
    /**
     * Filled one server per persistCachesExcludeServer value and null until the first;
     * saveHistFile writes each back on its own line.
     */
    Vector<String> persistExcludeServers;	// servers to exclude from Cache persistence

    /**
     * Command given with -restartcmd:; doRestart exits with it, and executeRestartCmd passes it to
     * a launcher process as -cmd:.
     */
    private String restartCmd = null;
    /**
     * Passed to the launcher as -delay: when a restart command is run.
     */
    private static int restartDelaySec = 10;

    // options for server group
    private static  String groupMemberOpt = "group_member";
    /**
     * Names of the server group options, used as property keys, as the fields matched in
     * setServerGroupOption and as the keys written by saveHistFile.
     */
    private static  String groupPortOpt = "group_port";
    private static  String groupPriorityOpt = "group_priority";
    private static  String groupTimeoutOpt = "group_timeout";
    private static  String groupPingTimeoutOpt = "group_ping_timeout";
    private static  String groupInitialWaitOpt = "group_initial_wait";
    private static  String groupStandbyModeOpt = "group_standby_mode";
    /**
     * Server group settings. A historian joins a group only when groupPriority is above zero,
     * saveHistFile writes these options only when it is zero or more, and any standby mode other
     * than 1 is saved as active.
     */
    int                     groupPort = 0;
    int                     groupPriority = -1;
    int                     groupTimeout = 10;
    long		    groupPingTimeout = 30;
    int                     groupInitialWait = 0;
    int                     groupStandbyMode = 1;
    /**
     * Member list without repeats, since setServerGroupOption adds a value only when it is absent.
     */
    ArrayList<String>       groupMembers = new ArrayList<>();
    /**
     * Created only for a historian with a positive priority; when present it decides primary
     * status and hears about availability on every connect and disconnect.
     */
    GmsServerGroupManager serverGroupManager;

    /**
     * Set by setUI; setupRtvPanel, _connectDB and updateAll call it directly, so it has to be in
     * place before they run.
     */
    GmsJRtViewHistorianDaemonUI daemonUi;
    /**
     * Main update timer whose ticks fall through to updateAll in gmsTimerFired; it is not created
     * when updateInterval is zero or a data socket is used.
     */
    private GmsTimer               serverTimer;
    /**
     * Chosen by mode in the constructor; for the display server it is a GmsDisplayServerAppMgr,
     * which processProperty and addDisplay cast it to.
     */
    GmsRtViewAppManager     appManager;

    private String                  propertyPrefix = "sl.rtview.historian.";	// overridden for Data Server and Display Server
    /**
     * initialize switches this to the data server or display server file name and sets the older
     * fallback name tried when the first can't be opened.
     */
    public static String            historyOptionsFileName = "HISTORY.ini";
    public static String            historyOptionsFileNameOld = null;

    /**
     * TABLE NAME TO LOAD THE DATA [TABLE_NAME] (Default: HISTORY)
     */
    public static String          historyTableName = "HISTORY";
    /**
     * Static connection settings shared by every instance; dbname fills the driver and url only
     * when they are still null, so whichever assignment comes later wins.
     */
    static String             dbName;
    static String             dbDriver = null;
    static String             dbUrl = null;
    static String             dbUsername = null;
    static String             dbPassword = null;

    // resource loading
    private static ResourceBundle  bundle = null;
    /**
     * getResourceString looks in the first bundle, then in this one, and returns null when neither
     * has the key or loading failed.
     */
    private static ResourceBundle  rtvBundle = null;
    private static String          appTitle = "RTView Historian";
    private static String          appShortName = "Historian";
    /**
     * Timeout for ShutdownWaiterThread; zero or less makes the watchdog return at once, so it
     * never forces an exit.
     */
    private int		    shutdownTimeoutSec = 60; 	// 60 seconds maximum by default

    /**
     * Database name until one is set; saveHistFile writes dbname only when the name differs from
     * this.
     */
    public static String		DEFAULT_NEW_DBNAME	= "__RTVHISTORY";

    //----------------------------------------------
    public GmsRtViewHistorianBody(){ this(false);}

    /**
     * Picks the mode from the static flags, which must be set before construction, and the display
     * server flag is tested first. It also rewrites the static title and short name, sets dbName
     * to the default, makes this body the one obj_history.historianBody refers to and names the
     * process after the short name.
     */
    public GmsRtViewHistorianBody(boolean embeddedFlag) 	{
        if(displayServerFlag){
            appTitle   = "RTView Display Server";
            appShortName  = "Display Server";
            appManager = new GmsDisplayServerAppMgr(this);
            propertyPrefix = "sl.rtview.displayserver.";
        } else if (obj_history.dataServerFlag){
            appTitle   = "RTView Data Server";
            appShortName  = "Data Server";
            appManager = new GmsRtViewAppManager(this);
            propertyPrefix = "sl.rtview.dataserver.";
        }else {
            appTitle    = "RTView Historian";
            appShortName   = "Historian";
            appManager  = new GmsRtViewAppManager(this);
            propertyPrefix = "sl.rtview.historian.";
        }
        // The manager's embeddedFlag later stops exit-on-out-of-memory from being turned on and
        // stops the out-of-memory exit.
        appManager.swingEnabled=false;
        appManager.embeddedFlag = embeddedFlag;
        dbName		 = DEFAULT_NEW_DBNAME;
        // Static back-reference, so a later construction replaces it.
        obj_history.historianBody = this;
        
        if(!embeddedFlag){
        	jmxAgent = new GmsRtViewHistorianJmxAgent(this);
        }
        
		// The short name chosen above becomes the default process name.
		GmsCs.setDefaultProcessName(appShortName);
    }
    /**
     * Initialization that takes place before any arguments processed
     */
    public void initialize() {
        // Redirect STD_OUT/ERR if running with UI
        if (!nogui && !displayServerFlag) {
            // Both standard streams are wrapped so printed text also reaches the UI console;
            // autoflush makes every println flush, which is when RedirOutput passes text on to the
            // console and the original stream.
            PrintStream st = new PrintStream(new RedirOutput(System.out), true);
            System.setOut(st);
            st = new PrintStream(new RedirOutput(System.err), true);
            System.setErr(st);
        }

        //set the product and current category.
        if(obj_history.dataServerFlag) {
            // Each mode sets its own product name, build value, product code and log category on
            // the app manager; the numbers are passed through as they stand.
            GmsRtViewAppManager.setProductName("SL-GMS Enterprise RTView XML Server");
            GmsRtViewAppManager.setProductBuild( 11465904L );
            GmsRtViewAppManager.setProductOnly( 16474 );
            appManager.setCurrentLogCat("dataserver");
        }  else if (displayServerFlag){
            GmsRtViewAppManager.setProductName("SL-GMS Enterprise RTView Image Server");
            GmsRtViewAppManager.setProductBuild( 11531800L );
            GmsRtViewAppManager.setProductOnly( 16474 );
            appManager.setCurrentLogCat("displayserver");
        } else {
            GmsRtViewAppManager.setProductName("SL-GMS " + appTitle);
            GmsRtViewAppManager.setProductBuild( 7512144L );
            GmsRtViewAppManager.setProductOnly( 16504 );
            appManager.historyFlag=false;
            appManager.setCurrentLogCat("historian");
        }
        // preInitialize runs before the option-key handler is assigned, and the handler is in
        // place before appManager.initialize runs.
        appManager.preInitialize(appShortName);
        printVersion();
        appManager.customPropHandler = new OptKeyPropHandler(this);
        appManager.initialize();
        appManager.setAppName(appTitle);
        // The title is read back from the manager, which may return a changed form of the name set
        // just before.
        appTitle = appManager.getAppName(false);
        if (obj_history.dataServerFlag){
            appManager.dataServerFlag = false;
            appManager.xmlRedirect=0;
        }
        initializeResourceBundle();

        // Each server mode reads its own options file and keeps an older name as fallback; the
        // history mode keeps HISTORY.ini and has no fallback.
        if (obj_history.dataServerFlag)	{
            historyOptionsFileName = "DATASERVER.ini";
            historyOptionsFileNameOld = "XMLSERVER.ini";
        }else if (displayServerFlag) {
            historyOptionsFileName = "DISPLAYSERVER.ini";
            historyOptionsFileNameOld = "IMAGESERVER.ini";
        }
        // Every usable line of the options file goes through parseHistoryOptionString and then
        // processProperty.
        initializeHistoryOptions(historyOptionsFileName);
        registerForMacOSXEvents();


    }

    /**
     * Parse properties and set variables used at runtime.
     */
    public void processPropertiesForApplication(String[] args) {
        appManager.processPropertiesForApplication(args);
    }


    /**
     * USAGE${appShortName} [options] displayfile1 displayfile2 ...
     */
    public void processMainArguments(String[] args)        {

        // With no arguments the method returns before creating startArgs, which then stays null.
        if (args.length == 0) {
            return;
        }


        // pre-process arguments
        args = appManager.preProcessMainArguments(args);

        // Arguments are matched in order by prefix, so a longer form has to be tested before its
        // shorter prefix: -xmlout: before -xmlout, -dataout: before -dataout, -u: before -u.
        // Anything not matched goes to appManager.processMainArgument and is the only kind kept in
        // startArgs.
        startArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (arg.equals("-checklock")) {
                checkLockFlag = true;
            } else if (arg.startsWith("-verbose")){
                // -verbose[2]
                verbose = true;
                obj_history.debugFlag = true;
                if (arg.equals("-verbose2")) {
                    verbose2 = true;
                }
            } else if (arg.toLowerCase().startsWith("-compactionverbose:")){
                // A bad level prints an error and leaves 0; the level is set for both the
                // rule-group log and the trace output. Example: -compactionverbose:2 sets both to
                // 2.
                int level = 0;
                int ix;
                if ((ix = arg.indexOf(':')) >= 0) {
                    String s = arg.substring(ix + 1);
                    try {
                        level = Integer.valueOf(s);
                    } catch (Exception e) {
                        System.out.println("ERROR: Invalid argument for compactionverbose: " + s);
                    }
                }
                TableRuleGroup.logLevel = level;
                RTVLog.traceLevel = level;
                System.out.println("... compaction verbosity set to " + level );
            }else if (arg.startsWith("-skipCompactionDBUpdates")){
                // -skipCompactionDBUpdates
                obj_history.skipCompactionDBUpdates = true;
            }else if(arg.startsWith("-noreset")){
                // -noreset
                obj_history.clearDataOnStart = false;
            }else if (arg.startsWith("-nogui")){
                // -nogui
                nogui = true;
            }else if (arg.startsWith("-xmlout:")){
                // -xmlout[:filename]
                obj_history.dataServerFlag = true;
                // The text after the 8-character prefix -xmlout: is the output file name;
                // -dataout: below does the same with 9 characters.
                obj_history.dataServerFilename = arg.substring(8);
            }else if (arg.startsWith("-xmlout")){
                obj_history.dataServerFlag = true;
            }else if (arg.startsWith("-dataout:")){
                // -dataout[:filename]
                obj_history.dataServerFlag = true;
                obj_history.dataServerFilename = arg.substring(9);
            }else if (arg.startsWith("-dataout")){
                obj_history.dataServerFlag = true;

            }else if (arg.startsWith("-cachesize:")){
                // -cachesize:NNN
                String s = arg.substring(11);
                int size = Integer.valueOf(s);
                obj_history.setBatchSize(size);
            }else if (arg.startsWith("-cachetime:")){
                // -cachetime:NNN
                String s = arg.substring(11);
                int time = Integer.valueOf(s);
                obj_history.setBatchTime(time);
            }else if (arg.equals("-cachelast")){
                obj_history.setStoreLastBatchedValueOnlyFlag(true);
            }else if (arg.startsWith("-cachelast:")){
                // -cachelast:true/false
                obj_history.setStoreLastBatchedValueOnlyFlag(Boolean.valueOf(arg.substring(11)));
            }else if (arg.startsWith("-port:")){
                // -port:nnnn
                String s = arg.substring(6);
                // One value sets the port for both the data server and the display server; the
                // port property applies only values above 1024, while this argument is not
                // range-checked.
                GmsRtViewDataServer.serverPort = Integer.valueOf(s);
                GmsRtViewDisplayServer.serverPort = GmsRtViewDataServer.serverPort;
            }else if (arg.equals("-ssl")) {
                GmsRtViewDataServer.useSsl = true;
            } else if (arg.equals("-sslcertmatch")){
                GmsRtViewDataServer.CLIENT_CERT_MUST_MATCH_HOSTNAME=true;
            }else if (arg.startsWith("-retention:")){
                // Format -retention: NNNN  in minutes duration of data to retain
                String e = arg.substring( 11 );
                // Minutes are parsed as an int here, whereas the retention property parses a long.
                int retentionExtent = Integer.valueOf(e);
                obj_history.retentionMinutes = retentionExtent;
                System.out.println("... data Retention Minutes between processing set to " + obj_history.retentionMinutes  + " minutes from command line." );
            }else if (arg.startsWith("-retentionMax:")){
                // Format -retentionMax: NNNN
                String e = arg.substring( 14 );
                // A non-numeric value falls back to 30 minutes; the result sets both obj_history's
                // retention check interval and TableRuleGroup's maximum.
                int retentionMaxInMinutes = 0;
                try {
                    retentionMaxInMinutes = Integer.valueOf(e);
                } catch (NumberFormatException e1) {
                    retentionMaxInMinutes = 30;
                }
                obj_history.retentionCheckIntervalMinutes = retentionMaxInMinutes;
                TableRuleGroup.retentionMaxInMinutes = retentionMaxInMinutes;
                System.out.println("... data Retention Max Interval set to " + retentionMaxInMinutes + " minutes from command line." );
            } else if (arg.startsWith("-retentionChunkSize:")){
                // The text after the 20-character prefix is a range read by
                // getRetentionChunkSizeFromProperty, which also turns chunked deletes on.
                getRetentionChunkSizeFromProperty(arg.substring(20 ));
            } else if (arg.toLowerCase().startsWith("-smoothcompactionrecent:")){
                // -smoothCompactionRecent: range
                String e = arg.substring( 24 );
                // getMSForRange turns the range text into milliseconds; an illegal range leaves 0,
                // which the message reports as smoothing every row. The value goes both to
                // obj_history.pendingWriteCount and to TableRuleGroup.smoothingLookbackMS.
                long smoothingLookbackMS = 0;
                boolean rangePresent = false;
                try {
                    smoothingLookbackMS = TableRuleGroup.getMSForRange(e);
                } catch (IllegalArgumentException e1) {
                    rangePresent = true;
                    System.out.println("... smoothing Recent Range of " + e + " is illegal. All rows will be smoothed.");
                }
                obj_history.pendingWriteCount = smoothingLookbackMS;
                TableRuleGroup.smoothingLookbackMS = smoothingLookbackMS;
                if( rangePresent == false ){
                    System.out.println("... smoothing Recent Range set to " + e  + " from command line." );
                }
            }else if (arg.toLowerCase().startsWith("-dblatencyinms:")){
                // -dbLatencyInMS: 5000
                String e = arg.substring( 15 );
                // A non-numeric latency falls back to 5000 ms.
                int dbLatencyInMS = 0;
                try {
                    dbLatencyInMS = Integer.valueOf(e);
                } catch (NumberFormatException e1) {
                    dbLatencyInMS = 5000;
                }
                TableRuleGroup.dbLatencyInMS = dbLatencyInMS;
                System.out.println("... SQL database latency set to " + dbLatencyInMS + " milliseconds from command line." );
            }else if (arg.toLowerCase().startsWith("-tablename:")){
                // Format -tablename: NAME
                String e = arg.substring( 11 );
                // The prefix is matched without regard to case, but the table name keeps the case
                // it was given in.
                historyTableName = e;
            }else if (arg.startsWith("-dbname:")){
                // -dbname:name
                dbName = arg.substring(8);
            } else if (arg.startsWith("-u:")) {
                // -u ms  (default update at 2 second intervals)
                updateInterval = Integer.valueOf(arg.substring(3)).intValue();
            }else if (arg.startsWith("-u")){
                // -u ms  (default update at 2 second intervals)
                updateInterval = Integer.valueOf(arg.substring(2)).intValue();
            }else if(arg.startsWith("-redraw_rate:")){
                // The redraw rate only matters in startApplication, where it starts the function
                // timer when it is shorter than updateInterval.
                redrawRate = Integer.valueOf(arg.substring(13)).intValue();
            }else if (! arg.startsWith("-")){
                // treat as history_config filename
                mainOptionFile = arg;
            }else if (arg.startsWith("-refreshfiles:")){
                // -refreshfiles:seconds
                try {
                    // A bad number prints an error and keeps the period set before.
                    refreshFilesSeconds = (new Integer(arg.substring(14))).intValue();
                } catch (Exception e) {
                    System.out.println("ERROR: Invalid argument for refreshfiles: " + arg.substring(14));
                }
            }else if(arg.startsWith("-n576")){
                GmsRtViewDisplayServerDs.logoHeight = 0;
            }else if (arg.equals("-preload")){
                // -preload
                GmsRtViewDataServerDs.preloadFlag = true;
            }else if (arg.startsWith("-imagequality:")){
                // -imagequality: q
                GmsRtViewDisplayServerDs.setImageQuality(arg.substring(14));
            }else if (arg.startsWith("-imageformat:")){
                // -imageformat: fmt
                GmsRtViewDisplayServerDs.imageFormat = arg.substring(13);
            }else if (arg.startsWith("-pngcompress:")){
                // -pngcompress: size
                GmsRtViewDisplayServerDs.setPngCompression(Integer.valueOf(arg.substring(13)));
            }else if (arg.equalsIgnoreCase("-nohtmlcontrols")){
                System.out.println("WARNING: obsolete nohtmlcontrols option ignored.");
            }else if (arg.equalsIgnoreCase("-notablecontrols")){
                System.out.println("WARNING: obsolete notablecontrols option ignored.");
            }else if(arg.equals("-passclientlogin")){
                // -passclientlogin
                passClientLogin = true;
            }else if(arg.equals("-validateclientlogin")){
                // -validateclientlogin
                GmsRtViewDataServerDs.validateCredentials = true;
            }else if(arg.equals("-sendalldata")){
                // Switches the data server from sending only new data to sending all data.
                GmsRtViewDataServerDs.newDataOnly = false;
            }else if (arg.startsWith("-sendrowchanges:")){
                // -sendrowchanges:flag
                GmsRtViewDataServerDs.useDeltas ="true".equalsIgnoreCase(arg.substring(16));
            }else if(arg.equals("-ddelementonly")){
                GmsRtViewDisplayServerDs.ddElementOnly = true;
            }else if(arg.equals("-gradientcache")){
                GmsRtViewDisplayServerDs.gradientCacheEnabled = true;
            }else if (arg.startsWith("-sqlpushrate:")){
                // -sqlpushrate:millis
                GmsRtViewDataServerDs.maxPushIntervalMs = (Integer.valueOf(arg.substring(13))).intValue();
            }else if (arg.startsWith("-timestamp:")){
                obj_history.timestampMode = arg.substring(11);
                System.out.println("... timestamp mode: " + obj_history.timestampMode);
            }else if (arg.startsWith("-sharpdates")){
                // -sharpdates
                obj_history.sharpDatesFlag = true;
            }else if (arg.startsWith("-boolean01")){
                // -boolean01
                obj_history.boolean01Flag = true;
            }else if (arg.startsWith("-booleantf")){
                // -booleantf
                obj_history.boolean01Flag = false;
            }else if (arg.equalsIgnoreCase("-rebuildtables")){
                // -rebuildtables -->> drops and rebuilds tables of metric values
                obj_history.rebuildAllTables = true;
                System.out.println("... rebuild database tables." );
            }else if (arg.startsWith("-rebuildtables:")){
                // -rebuildtables: table1,table2,...  -->> drops and rebuilds specified tables of metric values
                String tableList = arg.substring("-rebuildtables:".length());
                // splitIntoListOfTables returns null for empty text; listed rebuilding is turned
                // on only when createRebuildMap accepts at least one name. Example:
                // -rebuildtables:Foo,bar gives [foo, bar].
                ArrayList<String> list = splitIntoListOfTables(tableList);
                if( list != null ){
                    System.out.println("... rebuild specified database tables: " + list);
                    int validCount = obj_history.createRebuildMap( list );
                    if( validCount > 0 ){
                        obj_history.rebuildListedTables = true;
                    }
                }else{
                    System.out.println("... rebuild specified database tables - table list was incorrect or empty " +
                                               "(no rebuilds will occur): " + tableList);
                }
            }else if (arg.toLowerCase().startsWith("-smoothcompaction:")){
                // -smoothCompaction: table1,table2,...
                String tableList = arg.substring("-smoothcompaction:".length());
                // Same flow as the rebuild list: names are lower-cased, and listed smoothing is
                // turned on only when createSmoothingMap accepts at least one of them.
                ArrayList<String> list = splitIntoListOfTables(tableList);
                if( list != null ){
                    System.out.println("... smoothing of specified database tables: " + list);
                    int validCount = obj_history.createSmoothingMap( list );
                    if( validCount > 0 ){
                        obj_history.smoothListedTables = true;
                    }
                }else{
                    System.out.println("... smoothing of specified database tables - table list was incorrect or empty " +
                                               "(no smoothing will occur): [" + tableList + "]");
                }
            }else if (arg.equalsIgnoreCase("-smoothCompaction")){
                // -smoothCompaction
                obj_history.smoothAllTables = true;
                System.out.println("... smooth out Compaction." );
            }else if (arg.startsWith("-smoothCompactionRetrySecs:")){
                // Format -smoothCompactionRetrySecs: NNNN

                String e = arg.substring( 27 );
                // The retry value is stored in obj_history.defaultRetryCount.
                int smoothCompactionRetrySecs = Integer.valueOf(e);
                obj_history.defaultRetryCount = smoothCompactionRetrySecs;
                System.out.println("... smoothCompactionRetrySecs set to " + smoothCompactionRetrySecs  + " seconds" );
            }else if (arg.startsWith("-smoothCompactionMaxRetrySecs:")){
                // Format -smoothCompactionMaxRetrySecs: NNNN

                String e = arg.substring( 30 );
                int smoothCompactionMaxRetrySecs = Integer.valueOf(e);
                // The maximum retry value is stored in obj_history.defaultPollSeconds.
                obj_history.defaultPollSeconds = smoothCompactionMaxRetrySecs;
                System.out.println("... smoothCompactionMaxRetrySecs set to " + smoothCompactionMaxRetrySecs  + " seconds" );
            }else if (arg.equalsIgnoreCase("-norebuildtables")){
                // -norebuildtables
                obj_history.createTablesDisabled = true;
                System.out.println("... rebuild database tables." );
            }else if (arg.equalsIgnoreCase("-insertcolumnnames")){
                // -insertcolumnnames
                obj_history.insertColumnNamesFlag = true;
                System.out.println("... insert column names." );
            }else if (arg.equalsIgnoreCase("-kdbformat")){
                // -kdbformat
                obj_history.kdbFlag = true;
                System.out.println("... use KDB format." );
            }else if (arg.startsWith("-compactiontimerinterval:")){
                // -compactiontimerinterval NNN -->> number of seconds to wait between compaction cycles
                String s = arg.substring( 25 );
                // Stored in obj_history.connectionErrorLimit, which saveHistFile writes back under
                // compactiontimerinterval.
                int count = Integer.valueOf(s);
                obj_history.connectionErrorLimit = count;
                System.out.println("... compaction timer interval set to " + count  + " seconds" );
            }else if (arg.equalsIgnoreCase("-showmetadata")){
                // -showmetadata
                CreateHistoryTable.verboseFlag = true;
                System.out.println("... show metadata." );
            }else if (arg.startsWith("-standby:")){
                // Only a value ending in warm, and only in a server mode, sets standby mode 1; any
                // other value is ignored.
                if (arg.endsWith("warm") && (displayServerFlag || obj_history.dataServerFlag)) {
                    appManager.setStandbyMode(1, false);
                }
            } else if (arg.startsWith("-group_") && setServerGroupOption(arg.substring(1), null)) {
                // handled as a server group option
            }else if(arg.equals("-agent")) {
                // -agent also turns on the data server mode, which changes the keys initAppKeys
                // registers when it has not run yet.
                agentFlag  = true;
                obj_history.dataServerFlag = true;
            } else if (arg.equals("-notroublembean")){
                // With tracking off, initApplication installs the default exception handler only
                // when exit-on-out-of-memory is on.
                trackExceptions = false;
                if(jmxAgent != null) {
                	jmxAgent.unregTroubleMBean();
                }
            } else if (arg.startsWith("css", 1) ) {
                // -css
                processArgAsProperty(arg, null);
            } else if (arg.startsWith("permitfile", 1) ||(arg.startsWith("permitpanel", 1))) {
                // These are passed with no default value, so the argument must carry a colon and a
                // value, as in -css:name; -css works the same way.
                processArgAsProperty(arg, null);
            } else if ((arg.startsWith("persistCaches", 1)
                               || arg.startsWith("charlimit", 1)
                               || arg.startsWith("charlimitindex", 1)
                               || arg.startsWith("index_history_tables", 1)
                               || arg.startsWith("client_write_timeout", 1)
                               || arg.startsWith("exit_on_out_of_memory", 1)
                               || arg.startsWith("client_whitelist", 1)
                               || arg.startsWith("client_blacklist", 1)
                               || arg.startsWith("client_graylist", 1)
                               || arg.startsWith("client_access_debug", 1)
                               || arg.startsWith("shutdown_timeout", 1)
                               || arg.startsWith("local_backlog", 1)
                               || arg.startsWith("customhandlerclassname", 1)
                               || arg.startsWith("nohtml5", 1)
                               || arg.startsWith("inhibitMultipleCompactions", 1)
                               || arg.startsWith("persistInitTimeRange", 1)
                               || arg.startsWith("stringColMaxLen", 1)
                               || arg.startsWith("smoothCompaction:", 1)
                               || arg.startsWith("smoothingOnly", 1)
                               || arg.startsWith("preparedstatements", 1))
                               && processArgAsProperty(arg, "true")) {
                // handled as a property
            } else if (arg.startsWith("-restartcmd:")) {
                // Everything after -restartcmd: is kept as it is, spaces included.
                restartCmd = arg.substring(12);
                if (verbose){
                    System.out.println("... setting restart command: " + restartCmd);
                }
            }else if (arg.startsWith("-restartcmd:")) {
                String s = arg.substring( 14 );
                int value = Integer.valueOf(s);
                if( value >= 0 ){
                    restartDelaySec = value;
                    if (verbose) {
                        System.out.println("... setting restart delay: " + restartDelaySec);
                    }
                }
            }else {
                // Unmatched arguments go to the app manager and are stored at their index in
                // startArgs.
                appManager.processMainArgument(arg);
                startArgs[i] = arg;
            }
        }

    }
    /**
     * Get the retention chunk size setting from the command line or properties
     * @param s range text
     */
    private void getRetentionChunkSizeFromProperty(String s) {
        // Converts the range text to milliseconds through TableRuleGroup.getMSForRange; an illegal
        // range falls back to 86400000 ms, one day. Chunked deletes are turned on in both cases.
        long interval = 0;
        boolean rangePresent = false;
        try {
            interval = TableRuleGroup.getMSForRange(s);
        } catch (IllegalArgumentException e1) {
            rangePresent = true;
            interval = 86400000L; 		// set chunk size to 1 day
            System.out.println("... retention Chunk Size of " + s + " is illegal. Retention Chunk Size set to 1d.");
        }
        if( rangePresent == false ){
            System.out.println("... data Retention Chunk deletes set." );
            System.out.println("... data Retention Chunk size set to " + s  + " from a property." );
        }
        TableRuleGroup.deleteChunkMS = interval;
        TableRuleGroup.useChunkedDeletes = true;
    }
    /**
     * Processes a command line argument of the form -name[:value] as a property.
     * @param arg command line argument
     * @param defaultVal value used when the argument has none
     * @return true if the property was processed
     */

    private boolean processArgAsProperty(String arg, String defaultVal) {

        // Needs a leading '-' and at least two more characters. Example: -persistCaches with
        // default true gives field persistCaches and value true; -css:a.css gives field css and
        // value a.css, and with a null default and no colon the result is false.
        if (! arg.startsWith("-") || arg.length() < 3) {
            return false;
        }
        String propField, propVal;
        int ix;
        if ((ix = arg.indexOf(':')) < 0) {
            if (defaultVal == null) {
                return false;
            }
            propField = arg.substring(1);
            propVal = defaultVal;
        } else {
            propField = (arg.substring(1, ix));
            propVal = (arg.substring(ix + 1));
        }
        // Once appKeys is built only registered fields pass, but while it is still null any field
        // goes on to processProperty.
        if ((appKeys != null && !appKeys.containsKey(propField)) || propVal == null) {
            return false;
        }
        // Index 2 is the same one used for options-file lines and option strings.
        return processProperty(propField, propVal, false, 2);
    }
    /**
     * Split input list of table names into separate table names, and return as List
     * @param tableList comma separated table names
     * @return list of lower case table names, or null if the input is empty
     */
    private ArrayList<String> splitIntoListOfTables(String tableList){
        // Empty or null input returns null rather than an empty list, while text made only of
        // commas gives an empty list; every name is lower-cased.
        ArrayList<String> list = null;
        if( tableList != null && tableList.length() > 0 ){
            list = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(tableList,",");
            while( tokenizer.hasMoreTokens() ){
                String s = tokenizer.nextToken();
                s = s.toLowerCase();
                list.add( s );
            }
        }
        return list;
    }

    /**
     * Resource string loading for use by GmsRtViewAppManager
     */
    protected void initializeResourceBundle() {
        // A loading failure is dropped silently and leaves the bundle null, which
        // getResourceString then skips.
        try {
            bundle = ResourceBundle.getBundle("com.sl.gmsjrtvhistorian.historian");
            rtvBundle = ResourceBundle.getBundle("com.sl.gmsjrtview.rtview");
        } catch (Exception ex) {
        }
    }

    /**
     * Optional method allowing application to load its own string resources
     */
    public static String getResourceString(String key) {
        // A key missing from the first bundle throws, is caught and moves the lookup on to the
        // second; with no match the result is null, which string concatenation in the messages
        // prints as null.
        try {
            if (bundle != null)
                return bundle.getString(key);
        } catch (Exception e1) {
        }
        try {
            if (rtvBundle != null)
                return rtvBundle.getString(key);
        } catch (Exception e1) {
        }
        return null;
    }
    //----------------------------------------------
    // RtvPropertyHandler implementation
    //
    // optKeys: options allowed on command line but not applied to app instance (set property only)
    protected Hashtable<String, GmsRtvPropertyInfo> optKeys = null;
    /**
     * Keys for the option-key handler, whose prefix is sl.rtview.; in the display server mode two
     * more keys are added in the encoded form made by encrypt, the same form processProperty
     * compares against.
     */
    protected void initOptionKeys() {
        optKeys = new Hashtable<String, GmsRtvPropertyInfo>();
        GmsRtvPropertyInfo  pi = new GmsRtvPropertyInfo("historyTableName");
        optKeys.put("historyTableName", pi);
        pi = new GmsRtvPropertyInfo("update_period", false, true);
        optKeys.put("update_period", pi);
        pi = new GmsRtvPropertyInfo("redraw_rate");
        optKeys.put("redraw_rate", pi);
        if(displayServerFlag){
            optKeys.put(encrypt("users"), new GmsRtvPropertyInfo(encrypt("users")));
            optKeys.put(encrypt("roles"), new GmsRtvPropertyInfo(encrypt("roles")));
        }
    }

    /**
     * Second property handler with the fixed prefix sl.rtview. and the optKeys table; it sends
     * every property back to processProperty, so both handlers share one dispatcher. initialize
     * builds it with this body, so body and owner are the same object.
     */
    private class OptKeyPropHandler implements GmsRtvPropertyHandler{
        private GmsRtViewHistorianBody body;
        private GmsRtViewHistorianBody owner;

        private OptKeyPropHandler(GmsRtViewHistorianBody body){
            super();
            owner = GmsRtViewHistorianBody.this;
            this.body = body;
        }

        @Override
        public String getPropHandlerName() {
            return appTitle;
        }

        @Override
        public boolean processProperty(String fld, String val,
                                       boolean matchCaseFlag, int idx) {
            return body.processProperty(fld, val, matchCaseFlag, idx);
        }

        @Override
        public String getPropertyPrefix() {
            return "sl.rtview.";
        }

        @Override
        public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys() {
            // The option-key table is built on first request.
            if (owner.optKeys == null) {
                owner.initOptionKeys();
            }
            return owner.optKeys;
        }
    }
    // appKeys: options allowed by properties file or command line
    protected Hashtable<String, GmsRtvPropertyInfo> appKeys = null;
    /**
     * Registers the keys accepted under this body's own prefix according to the mode flags when it
     * first runs; the table is built once, so a later change of mode adds no keys. The two
     * booleans are handed to GmsRtvPropertyInfo as given.
     */
    protected void initAppKeys() {
        appKeys = new Hashtable<String, GmsRtvPropertyInfo>();

        addProp("history_config", true,false);

        addProp("verbose", false, true);
        addProp("verbose2");
        addProp("nogui");
        addProp("refreshfiles");
        addProp("passclientlogin");
        addProp("exit_on_out_of_memory");
        addProp("shutdown_timeout");
        addProp("customhandlerclassname");


        // Historian-specific options
        if( isHistorian() ){
            addProp("cache_time");
            addProp("cache_size");
            addProp("cache_last");
            addProp("dbname");
            addProp("timestamp");
            addProp("driver");
            addProp("url");
            addProp("password");
            addProp("username");
            addProp("checklock");
            addProp("compactionverbose");
            addProp("noreset");

            addProp("retention");
            addProp("retentionMax");
            addProp("retentionChunkSize");
            addProp("smoothCompactionRecent");
            addProp("aggregate");
            addProp("compactiontimerinterval");
            addProp("displace");
            addProp("groupbyindexcolumns");
            addProp("groupbytypes");
            addProp("columnnames");
            addProp("persistCaches");
            addProp("persistCachesExcludeServer", true, false);
            addProp("charlimit");
            addProp("charlimitindex");
            addProp("index_history_tables");
            addProp(groupPriorityOpt);
            addProp(groupPortOpt);
            addProp(groupTimeoutOpt);
            addProp(groupMemberOpt, true, false);

            addProp("historyTableName");
            addProp("local_backlog");
            addProp("inhibitMultipleCompactions");
            addProp("smoothingOnly");
            addProp("smoothCompaction:");
            addProp("persistInitTimeRange");
            addProp("stringColMaxLen");
            addProp("preparedstatements");
        }

        // Data Server or Display Server options
        if (obj_history.dataServerFlag || displayServerFlag) {
            // The port key exists only in the two server modes.
            addProp("port");
        }

        // Display Server Options
        if(displayServerFlag){
            addProp("display_timeout");
            addProp("max_displays");
            addProp("imagequality");
            addProp("imageformat");
            addProp("pngcompress");
            addProp("ddelementonly");
            addProp("gradientcache");
            addProp("cellsperpage");
            addProp("cellsperexport");
            addProp("cellsperreport");
            addProp("clearsubs");
            addProp("shared_display");
            addProp("substracelim");
            addProp("nohtml5");
            addProp("css", true, false);
            addProp("permitfile", true, false);
            addProp("permitpanel", true, false);
        }

        // Data server keys include the client access lists, which processProperty hands on with
        // their index.
        if (obj_history.dataServerFlag) {
            addProp("agent");
            addProp("sqlpushrate");
            addProp("socket");
            addProp("xmlout");
            addProp("ssl");
            addProp("preload");
            addProp("sendalldata");
            addProp(groupPriorityOpt);
            addProp(groupMemberOpt, true, false);
            addProp(groupTimeoutOpt);
            addProp(groupPingTimeoutOpt);
            addProp(groupInitialWaitOpt);
            addProp(groupStandbyModeOpt);
            addProp("client_write_timeout");
            addProp("client_whitelist", true, true);
            addProp("client_blacklist", true, true);
            addProp("client_graylist", true, true);
            addProp("client_access_debug", false, true);
            addProp("sslcertmatch");
        }

        // Building appKeys always builds optKeys too, which parseOptionString depends on.
        initOptionKeys();
    }

    /** Add a new key to the application Property keys (command line or property file options)
     * @return RtvPropertyInfo for the new key
     */
    private GmsRtvPropertyInfo addProp(String fld) {
        return addProp(fld, false, false);
    }

    /** Add a new key to the application Property keys (command line or property file options)
     * @return RtvPropertyInfo for the new key
     */
    private GmsRtvPropertyInfo addProp(String fld, boolean multi, boolean multiF) {
        // A repeated name replaces the earlier entry in the table.
        GmsRtvPropertyInfo  pi = new GmsRtvPropertyInfo(fld, multi, multiF);
        appKeys.put(fld, pi);
        return(pi);
    }

    @Override
    public String getPropHandlerName() {
        return appTitle;
    }

    /** Return prefix to be prepended to all properties handled by this handler
     * before lookup in hashtable.
     */
    @Override
    public String getPropertyPrefix() {
        return propertyPrefix;
    }

    @Override
    public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys() {
        // Built on first request, which is also how optKeys gets built.
        if (appKeys == null)  {
            initAppKeys();
        }
        return appKeys;
    }

    /**
     * Handles the application properties.
     * @param fld
     * @param val
     * @param matchCaseFlag
     * @param idx
     * @return true if the property was processed successfully
     */
    @Override
    public boolean processProperty(String fld, String val, boolean matchCaseFlag, int idx) {
        // Central dispatcher for command-line options, options-file lines and both property
        // handlers. It returns false for an empty field and for a null value, except at index 3,
        // where null becomes an empty string; any other value is trimmed.
        if (fld == null || fld.length() == 0) {
            return false;
        }
        if (val == null) {
            if (idx == 3) {
                val = "";
            } else {
                return false;
            }
        } else {
            val = val.trim();
        }
        String prop = fld;

        if (prop.equals("historyTableName")){
            historyTableName = GmsRtNode.stripQuotes(val);
            return(true);
        }

        if (prop.equals("update_period")) {
            // A change also retunes the main update timer when it is already running.
            updateInterval = Integer.valueOf(val).intValue();
            if (serverTimer != null) {
                serverTimer.setTimerInterval(updateInterval);
            }
            return(true);
        }

        if (prop.equals("redraw_rate")) {
            redrawRate = Integer.valueOf(val).intValue();
            return(true);
        }

        // The encoded key and the value are passed back as one option line to the display server
        // manager; the cast holds because the key is registered only in that mode.
        if (prop.equals(encrypt("users"))) {
            String s = encrypt("users") + " " + val;
            ((GmsDisplayServerAppMgr) appManager).parseOptionString(s);
            return(true);
        }

        if (prop.equals(encrypt("roles"))) {
            String s = encrypt("roles") + " " + val;
            ((GmsDisplayServerAppMgr) appManager).parseOptionString(s);
            return true;
        }
        if (prop.equals("history_config") ||
                    prop.equals("shared_display")) {
            // The first token is the file name and the rest are joined with single spaces as the
            // substitution string. Example: 'cfg.rtv $a:1  $b:2' gives file cfg.rtv and
            // substitutions '$a:1 $b:2'. Outside the display server mode the display is only
            // recorded here and gets its panel later.
            StringTokenizer st = new StringTokenizer(val);
            String fn = "";
            if (st.hasMoreTokens()) {
                fn = (String)st.nextToken();
            }
            String subs = "";
            while (st.hasMoreTokens()) {
                subs = subs + (String)st.nextToken();
                subs = subs + " ";
            }
            subs = subs.trim();
            addDisplay(fn, subs, null);
            // A shared display also passes -sharing_displays to the app manager.
            if (prop.equals("shared_display")){
                appManager.processMainArgument("-sharing_displays");
            }
            return true;
        }
        if (prop.equals("url")) {
            // Tokens are joined again with one space, so a run of blanks inside the URL shrinks to
            // one.
            StringTokenizer st = new StringTokenizer(val);
            if (st.hasMoreTokens()) {
                dbUrl = (String)st.nextToken();
            }
            while (st.hasMoreTokens()) {
                dbUrl = dbUrl + " " + (String)st.nextToken(); // handles embedded blanks
            }
            return true;
        }
        // Compaction rule keys apply only outside the data server mode: the first token names the
        // table and the remaining tokens, joined by spaces, form the rule text given to
        // obj_history.addRule.
        if (! obj_history.dataServerFlag &&
                (prop.equals("aggregate") || prop.equals("displace") ||
                         prop.equals("groupbyindexcolumns") || prop.equals("groupbytypes")
                         || prop.equals("columnnames"))) {
            String propType = prop;
            StringTokenizer st = new StringTokenizer(val);
            String tn = "";
            if (st.hasMoreTokens()) {
                tn = (String)st.nextToken();
            }
            String rules = "";
            while (st.hasMoreTokens()) {
                String val2 = (String)st.nextToken();
                rules += val2;
                rules += " ";
            }
            rules = rules.trim();
            addRule(propType, tn, rules);
            return true;
        }

        // The custom handler class name is taken as given, before quotes are stripped.
        if( prop.equals("customhandlerclassname") ){
            // Set classname for CustomHistorianHandler
            GmsRtHistorianCustomHandlerFactory.setCustomHistorianHandlerClassname( val );
            return true;
        }else {

            // Every key from here on sees its value with quotes stripped.
            val = GmsRtNode.stripQuotes(val);

            if (fld.equals("verbose")) {
                // Only the exact lowercase text true turns it on; any other text turns it off.
                verbose = val.equals("true");
                obj_history.debugFlag = verbose;
            }else if(fld.equals("verbose2")){
                verbose2 = val.equals("true");
            }else if(fld.toLowerCase().startsWith("compactionverbose") ){

                // Accepts a number, or true for level 1, and any other text gives 0; a level above
                // 1 also turns on verbose.
                int level = 0;
                try {
                    level = (new Integer(val)).intValue();
                } catch (Exception e) {
                    if (val.equals("true")) {
                        level = 1;
                    }
                }
                TableRuleGroup.logLevel = level;
                if( level > 1 ){
                    verbose = true;
                }
            }else if (fld.equals("noreset")) {
                obj_history.clearDataOnStart = ! val.equals("true");
            }else if (fld.equals("nogui")) {
                nogui = val.equals("true");
            }else if (fld.equals("cache_time")) {
                int time = Integer.valueOf(val);
                obj_history.setBatchTime(time);
            }else if (fld.equals("cache_size")) {
                int size = Integer.valueOf(val);
                obj_history.setBatchSize(size);
            }else if (fld.equals("cache_last")) {
                // -cache_last: true/false
                boolean b = (val.equals("1") || val.equalsIgnoreCase("true"));
                obj_history.setStoreLastBatchedValueOnlyFlag(b);
            }else if (fld.equals("dbname")) {
                // Example: dbname mydb with no driver or url set gives the JDBC-ODBC bridge driver
                // class and the URL jdbc:odbc:mydb.
                dbName = val;
                if (dbDriver == null) {
                    dbDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
                }
                if (dbUrl == null) {
                    dbUrl ="jdbc:odbc:" + dbName;
                }
            }else if (fld.equals("timestamp")) {
                // An empty timestamp value is stored as none.
                if (val.equals("")) {
                    val = "none";
                }
                obj_history.timestampMode = val;
            }else if (fld.equals("driver")) {
                dbDriver = val;
            }else if (fld.equals("password")) {
                // Saved passwords are in the five-digit form that saveHistFile writes; decrypt
                // turns them back and gives null for an empty value or '-'.
                dbPassword = decrypt(val);
            }else if (fld.equals("username")) {
                dbUsername = val;
            }else if (fld.equals("checklock")) {
                checkLockFlag = val.equalsIgnoreCase("true");
            }else if(fld.equals("refreshfiles")) {
                try {
                    refreshFilesSeconds = (new Integer(val)).intValue();
                } catch (Exception e) {
                    System.out.println("ERROR: Invalid argument for refreshfiles: " + val);
                }
            }else if(fld.equals("persistAlerts")) {
                System.out.println("ERROR: The Historian is no longer used for alert persistence. See the documentation for upgrade information.");
            }else if(fld.equals("persistCaches")) {
                persistCaches = val.equalsIgnoreCase("true");
            }else if(fld.equals("persistCachesExcludeServer")) {
                if (persistExcludeServers == null) {
                    persistExcludeServers = new Vector<String>();
                }
                persistExcludeServers.add(val);
            }else if(fld.equals("charlimit")) {
                CreateHistoryTable.stringColLength = val;
            }else if(fld.equals("charlimitindex")) {
                CreateHistoryTable.indexColLength = val;
            }else if(fld.equals("index_history_tables")) {
                obj_history.createIndexFlag = val.equalsIgnoreCase("true");
            }else if(fld.equals("port")) {        // data or display server port
                int val2;
                // Only values above 1024 are applied and lower ones are dropped without a message.
                // Example: 8080 sets both server ports, 80 changes nothing.
                if ((val2 = Integer.valueOf(val).intValue()) > 1024) {
                    GmsRtViewDisplayServer.serverPort = val2;
                    GmsRtViewDataServer.serverPort = val2;
                }
            }else if(fld.equals("exit_on_out_of_memory")) {
                // Never turned on for an embedded instance, whatever the value.
                exitOnOom = !appManager.embeddedFlag && val.equalsIgnoreCase("TRUE");
            }else if(fld.equals("shutdown_timeout")) {
                shutdownTimeoutSec = Integer.valueOf(val);
            }else if(displayServerFlag && fld.equals("display_timeout")) {
                // Display server keys act only in that mode; in another mode they fall through the
                // chain to the not-recognized message and false.
                GmsRtViewDisplayServerDs.displayTimeout =
                        Integer.valueOf(val).intValue();
            }else if(displayServerFlag && fld.equals("max_displays")) {
                GmsRtViewDisplayServerDs.maxDisplays = Integer.valueOf(val).intValue();
            }else if(displayServerFlag && fld.equals("imagequality")) {
                GmsRtViewDisplayServerDs.setImageQuality(val);
            }else if(displayServerFlag && fld.equals("imageformat")) {
                GmsRtViewDisplayServerDs.imageFormat = val;
            }else if(displayServerFlag && fld.equals("pngcompress")) {
                GmsRtViewDisplayServerDs.setPngCompression(Integer.valueOf(val));
            }else if(displayServerFlag && fld.equals("ddelementonly")) {
                GmsRtViewDisplayServerDs.ddElementOnly = val.equalsIgnoreCase("true");
            }else if(displayServerFlag && fld.equals("gradientcache")) {
                GmsRtViewDisplayServerDs.gradientCacheEnabled = val.equalsIgnoreCase("true");
            }else if (displayServerFlag && fld.equalsIgnoreCase("nohtmlcontrols")){
                System.out.println("WARNING: obsolete nohtmlcontrols option ignored.");
            }else if(displayServerFlag && fld.equals("css")) {
                GmsRtViewDisplayServerDs.cssFilenames.add(val);
            }else if(displayServerFlag && fld.equals("permitfile")) {
                GmsRtViewDisplayServerDs.addPermittedFile(val);
            }else if(displayServerFlag && fld.equals("permitpanel")) {
                // permitpanel also sets the display server's shutdownFlag before adding the file.
                GmsRtViewDisplayServerDs.shutdownFlag = true;
                GmsRtViewDisplayServerDs.addPermittedFile(val);
            }else if (obj_history.dataServerFlag && (fld.equals("socket"))) {
                obj_history.dataSocketFlag = val.equalsIgnoreCase("true");
            }else if (obj_history.dataServerFlag && fld.equals("xmlout")) {
                obj_history.dataServerFilename = val;
            }else if (obj_history.dataServerFlag && fld.equals("ssl")) {
                GmsRtViewDataServer.useSsl = val.equalsIgnoreCase("true");
            }else if (obj_history.dataServerFlag && fld.equals("sslcertmatch")) {
                GmsRtViewDataServer.CLIENT_CERT_MUST_MATCH_HOSTNAME = val.equalsIgnoreCase("true");
            }else if (obj_history.dataServerFlag && (fld.equals("preload"))) {
                GmsRtViewDataServerDs.preloadFlag = val.equalsIgnoreCase("true");
            }else if (obj_history.dataServerFlag && fld.equals("sendalldata")){
                GmsRtViewDataServerDs.newDataOnly = ! val.equalsIgnoreCase("true");
            }else if (obj_history.dataServerFlag && fld.equalsIgnoreCase("sqlpushrate")){
                GmsRtViewDataServerDs.maxPushIntervalMs = Integer.valueOf(val);
            }	else if (obj_history.dataServerFlag && fld.equals("client_write_timeout")) {
                try {
                    // Given in seconds and stored times 1000, so 30 becomes 30000; a non-numeric
                    // value prints an error and keeps the old setting.
                    GmsRtViewDataServer.clientWriteTimeoutSec = Integer.valueOf(val) * 1000;
                } catch (Exception e) {
                    System.out.println("ERROR: integer value required for client_write_timeout");
                }
            }
                    else if (obj_history.dataServerFlag && (fld.equals("client_blacklist")
                                                                    || fld.equals("client_whitelist")
                                                                    || fld.equals("client_graylist")
                                                                    || fld.equals("client_access_debug") ))	{
                // The index is passed on so the access list code gets the same index this call
                // received.
                GmsRtViewDataServerDs.processAccessListProperty(fld, val, idx);
            }else if (! obj_history.dataServerFlag && fld.equals("retention")){
                // Format -retention: NNNN  in minutes duration of data to retain
                obj_history.retentionMinutes = Long.valueOf(val);
                // Retention keys act only outside the data server mode.
                System.out.println("... data Retention Minutes between processing set to " + obj_history.retentionMinutes  + " minutes from the retention property." );
            }
                    else if (! obj_history.dataServerFlag && fld.equals("retentionMax")){
                // Format -retentionMax: NNNN
                long retentionMaxInMinutes;
                // Same result as -retentionMax: on the command line, but a non-numeric value
                // throws here instead of falling back to 30.
                retentionMaxInMinutes = Long.valueOf(val);
                obj_history.retentionCheckIntervalMinutes = retentionMaxInMinutes;
                TableRuleGroup.retentionMaxInMinutes = retentionMaxInMinutes;
                System.out.println("... data Retention Max Interval set to " + retentionMaxInMinutes + " minutes from the retentionMax property." );
            } else if (! obj_history.dataServerFlag && fld.equals("retentionChunkSize")){
                getRetentionChunkSizeFromProperty( val);
            }	else if (! obj_history.dataServerFlag && fld.equals("smoothCompactionRecent")){
                // -smoothCompactionRecent: range
                String e = val;
                long smoothingLookbackMS = 0;
                boolean rangePresent = false;
                try {
                    smoothingLookbackMS = TableRuleGroup.getMSForRange(e);
                } catch (IllegalArgumentException e1) {
                    rangePresent = true;
                    System.out.println("... smoothing Recent Range of " + e + " is illegal. All rows will be smoothed.");
                }
                // Like the command-line form, an illegal range leaves 0 in both
                // obj_history.pendingWriteCount and TableRuleGroup.smoothingLookbackMS.
                obj_history.pendingWriteCount = smoothingLookbackMS;
                TableRuleGroup.smoothingLookbackMS = smoothingLookbackMS;
                if( rangePresent == false ){
                    System.out.println("... smoothing Recent Range set to " + e  + " from a property." );
                }
            }
                    else if(fld.equals("passclientlogin")) {
                // The value isn't read; this key always turns the flag on.
                passClientLogin = true;
            }
                    else if (! obj_history.dataServerFlag && fld.equalsIgnoreCase("compactiontimerinterval")){
                // Stored in the same obj_history.connectionErrorLimit field that
                // -compactiontimerinterval: sets.
                obj_history.connectionErrorLimit = Integer.valueOf(val);
            } else
                if (! setServerGroupOption(fld, val)) {
                    if(fld.equals("agent")) {
                        agentFlag  = val.equalsIgnoreCase("true");
                    } else if (fld.equals("inhibitMultipleCompactions")) {
                        obj_history.skipNewTableCheck = val.equalsIgnoreCase("true");
                        System.out.println("... automatic multi-period compaction inhibited.");
                    }else if (fld.equals("smoothingOnly")) {
                        obj_history.skipVarSetup = val.equalsIgnoreCase("true");
                        System.out.println("... only smoothing will be processed.");
                    }else if (fld.equals("local_backlog")) {
                        // true turns the backlog on; a positive number turns it on and sets the
                        // row limit; zero, a negative number or other text leaves the setting
                        // unchanged. Example: 5000 gives useBacklog true and softenRowLimit 5000.
                        if(val.equalsIgnoreCase("true")){
                            obj_history.useBacklog=true;
                        }else{
                            try {
                                int upperLimit = Integer.valueOf(val);
                                if (upperLimit > 0) {
                                    obj_history.useBacklog = true;
                                    HistBacklogThread.softenRowLimit = upperLimit;
                                }
                            } catch (Exception e) {
                            }
                        }
                        if( obj_history.useBacklog ){
                            System.out.println("local backlog enabled");
                        }
                    } else if( fld.equals("nohtml5") ) {
                        // -nohtml5
                        if( val.equalsIgnoreCase("true") ){
                            GmsRtViewDisplayConverter.html5Disabled = true;
                        }
                    } else if( fld.equals("persistInitTimeRange") ){
                        CachePersister.timeSpanText = val;
                    } else if( fld.equals("stringColMaxLen") ){
                        DatabaseUtilities.MAX_STRCOL_STORE_LENGTH=Integer.valueOf(val);
                    }else if (fld.startsWith("cellsper") || fld.startsWith("clearsubs")
                                      || fld.startsWith("substracelim") || fld.startsWith("webGrid")){
                        // These keys are turned back into -name:value arguments for the app
                        // manager. Example: cellsperpage 50 becomes -cellsperpage:50.
                        String newArg = "-"+ fld + ":" + val;
                        appManager.processMainArgument(newArg);
                    }else if (fld.equals("preparedstatements")) {
                        obj_history.setUsePreparedStatements( val.equalsIgnoreCase("true") );
                        System.out.println("... using Prepared Statements: " + obj_history.usePreparedStatements());
                    }else {
									// An unknown key prints a message and is the only way through
									// this tail that returns false.
									System.out.println(getResourceString("msg_OptionNotRecognized") +
									" <" + fld + ">");
						return(false);
				}
            }
            return(true);
        }
    }


    /* Initializes the historian properties from an options file.
     */
    protected final void initializeHistoryOptions(String fileName) {
        // Tries the current file name, then the older name when one is set; when neither opens,
        // nothing is read and no message is printed.
        BufferedReader in;
        in = appManager.openOptionsFile(fileName, false);
        if(in ==null && historyOptionsFileNameOld!=null)
        	in = appManager.openOptionsFile(historyOptionsFileNameOld, false);
        if (in == null) {
            return;
        }
        parseHistoryFile(in);
    }

    /**
     * Reads to the end of the stream and treats a read error like the end; blank lines and lines
     * starting with # are skipped.
     */
    private void parseHistoryFile(BufferedReader in){

        while (true) {
            String s;
            try {
                s = in.readLine();
            } catch (IOException e) {
                s = null;
            }
            if (s == null) {
                break;
            }
            if (s.length() == 0) {
                continue;
            } // ignore blank lines
            if (s.startsWith("#")) {
                continue;
            } // ignore comment lines
            parseHistoryOptionString(s);

        }
    }

    /**
     * A line needs a key and at least one more token, and a key on its own is dropped without a
     * message. The value is everything after the key and one separator character, so extra spacing
     * survives until processProperty trims it: 'dbname  mydb' passes ' mydb', which becomes mydb.
     */
    protected void parseHistoryOptionString(String s) {
        StringTokenizer st = new StringTokenizer(s);
        if (!st.hasMoreTokens()) {
            return;
        }
        String opt = (String)st.nextToken();
        if (!st.hasMoreTokens()) {
            return;
        }
        if (appKeys == null) {
            initAppKeys();
        }
        // appKeys was just built, so unlike processArgAsProperty this check always filters.
        if(opt == null || !appKeys.containsKey(opt)){
            System.out.println(getResourceString("msg_OptionNotRecognized") +
                                       " <" + opt + ">");
            return;
        }
        processProperty(opt, s.substring(opt.length() + 1), false, 2);
        return;

    }


    /**
     * Uses the default locale's medium date and short time format; text that doesn't match prints
     * an error and returns null.
     */
    public static Date parseDate(String s) {
        Date dt = null;

        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
            dt = df.parse(s);
        } catch (ParseException e) {
            System.out.println("ERROR: date format: " + s + " " + e);
        }
        return(dt);
    }

    /**
     * Sets up compaction rules for a table; flag 1 is an aggregate rule, 2 a displace rule.
     */
    boolean setupCompaction(int flag, String compactionString, String groupByString, String tableName)	{

        // Does nothing while compaction rules are off, which initApplication decides from the
        // checkHC message. Flag 1 is an aggregate rule and 2 a displace rule; a missing rule
        // string prints an error but still handles group-by types and returns true.
        if( obj_history.compactionRulesEnabled == false ){
            return false;
        }

        if (flag != 1  && flag != 2 ) {
            return false;
        }
        if (compactionString == null || compactionString.length() == 0) {
            System.out.println("ERROR: Missing rules: [" + compactionString +"]"
                                         + " for table: " + tableName);
        } else {
            addCompactionRules(flag, compactionString, tableName);
        }

        // setup groupBy types, if any
        if( flag == 1 && groupByString != null
                && groupByString.length() > 0){
            // Only aggregate rules take group-by types, and colons become semicolons. Example:
            // 'a:b' is stored as 'a;b'.
            groupByString = groupByString.trim();
            addRule("groupbytypes", tableName, groupByString.replace(':', ';'));
        }
        return true;
    }
    //
    private void addCompactionRules(int flag, String compactionString, String tableName) {

        if (compactionString == null){
            return;
        }
        // split on ';'
        ArrayList<String> rules = new ArrayList<String>();
        // Spaces and semicolons come back as tokens; spaces are kept inside a rule and a semicolon
        // ends it. Example: 'avg 1h; max 1d' builds 'avg 1h' and ' max 1d', which are trimmed
        // below to 'avg 1h' and 'max 1d'.
        StringTokenizer tokenizer = new StringTokenizer(compactionString,
                                                               " ;", true );
        String rule = null;
        while( tokenizer.hasMoreTokens() == true ){
            String s = tokenizer.nextToken();
            if( s != null ){
                if( rule == null ){
                    rule = s;
                }else if( s.equals(";") == true ){
                    rules.add(rule);
                    rule = null;
                }else{
                    rule += s;
                }
            }
        }
        if( rule != null ){
            rules.add( rule );
        }
        if( rules.size() > 0 ){

            // Every rule from one string gets the same type: aggregate for flag 1, displace for
            // flag 2.
            String ruleType = "aggregate";		// default - rules applied to all columns
            if( flag == 2 ){
                ruleType = "displace";
            }

            Iterator<String> iter = rules.iterator();
            while( iter.hasNext() == true ){
                String str = iter.next();
                str = str.trim();
                addRule(ruleType, tableName, str);
            }
        }
    }

    // add rule for table
    private void addRule(String ruleType, String tn, String rules) {
        // Rules are stored per table and type in obj_history.
        obj_history.addRule( ruleType, tn, rules );
    }

    /**
     * With a null value the text is split at its colon, so group_port:9000 gives field group_port
     * and value 9000; with a value the field is used whole. A non-numeric value prints an error
     * but still counts as handled, and group_member adds its value only once.
     */
    boolean setServerGroupOption(String fld, String val) {
        if (!fld.startsWith("group_")) {
            return false;
        }
        if (val == null) {
            int ix;
            if ((ix = fld.indexOf(':')) < 0) {
                return false;
            }
            val = (fld.substring(ix + 1));
            fld = (fld.substring(0, ix));
        }
        boolean consumed = true;
        try {
            if (fld.equals(groupPriorityOpt)) {
                groupPriority = Integer.valueOf(val).intValue();
            } else if (fld.equals(groupPortOpt)) {
                groupPort = Integer.valueOf(val).intValue();
            } else if (fld.equals(groupTimeoutOpt)) {
                groupTimeout = Integer.valueOf(val).intValue();
            } else if (fld.equals(groupPingTimeoutOpt)) {
                groupPingTimeout = Integer.valueOf(val).intValue();
            } else if (fld.equals(groupInitialWaitOpt)) {
                groupInitialWait = Integer.valueOf(val).intValue();
            } else if (fld.equals(groupStandbyModeOpt)) {
                // The standby mode text is converted by GmsRtViewDataServer.parseStandbyMode.
                groupStandbyMode = GmsRtViewDataServer.parseStandbyMode(val);
            }
            else
                consumed = false;
        } catch (NumberFormatException e) {
            System.out.println("ERROR: " + "non-integer value for " + fld);
        }
        if (consumed) {
            return true;
        }
        if (fld.equals(groupMemberOpt)) {
            if (groupMembers.contains(val) == false) {
                groupMembers.add(val);
            }
            return true;
        }
        return false;
    }

    /**
     * An empty name is ignored; in the display server mode the file is preloaded at once and not
     * listed.
     */
    private void addDisplay(String fn, String subs, GmsRtViewPanel panel) {
        if (fn == null || fn.length() == 0) {
            return;
        }
        if (displayServerFlag) {
            ((GmsDisplayServerAppMgr)appManager).preloadDisplay(fn, subs);
            return;
        }
        // set panel == null for loading on demand if no preload
        if (obj_history.dataSocketFlag && GmsRtViewDataServerDs.preloadFlag == false) {
            panel = null;
        }

        histDisplay  hd = new histDisplay();
        hd.fileName = fn;
        // Null substitutions are stored as an empty string, which getDisplay needs for its exact
        // match.
        hd.substitutions = (subs != null)? subs: "";
        hd.panel = panel;
        histDisplays.add(hd);
    }

    /**
     * An index out of range does nothing. The entry is removed even without a panel, but only a
     * real panel is closed, told panel_closed, marks the config dirty outside the display server
     * mode and resets the duplicate tag filter.
     */
    void closeDisplay(int i) {
        if (i < 0 || i >= histDisplays.size()) {
            return;
        }
        histDisplay hd = histDisplays.get(i);
        histDisplays.remove(i);
        GmsRtViewPanel panel = hd.panel;
        if (panel == null) {
            return;
        }
        appManager.closeRtViewPanel(panel);
        panel.invokeMessage("panel_closed", panel);
        if (! displayServerFlag) {
            configDirty = true;
        }
        obj_history.resetDupTagFilter();	// remove duplicates from tag view on each close
    }

    /**
     * Cuts at whichever separator, '/' or '\', comes last. Example: 'a/b\c.rtv' gives 'c.rtv'; a
     * name without separators is returned unchanged.
     */
    public static String stripPath(String fnm) {
        int ix;
        ix = fnm.lastIndexOf("/") > fnm.lastIndexOf("\\")
                     ? fnm.lastIndexOf("/")
                     : fnm.lastIndexOf("\\");
        if (ix < 0) {
            return fnm;
        }
        return fnm.substring(ix + 1);
    }

    /**
     * Writes the options file from the current state in the key-value line format that
     * parseHistoryOptionString reads, placing it in appManager.optionFileDir when one is set. Most
     * keys are written only when they differ from their default; an unwritable file prints a
     * message and leaves configDirty set.
     */
    private void saveHistFile() {

        // process options file and info
        String optionsFilename = historyOptionsFileName;
        if (appManager.optionFileDir != null && appManager.optionFileDir.length() > 0) {
            optionsFilename = appManager.optionFileDir + File.separator + historyOptionsFileName;
        }
        PrintWriter out = appManager.openPrintWriter(optionsFilename);
        if (out == null) {
            System.out.println(getResourceString("msg_FileNotWritable") +
            " <" + optionsFilename + ">");
            return;
        }
        Vector configFileData = daemonUi.updateConfigPanelOptions();
        if (configFileData != null) {
            Iterator iter = configFileData.iterator();
            while (iter.hasNext()) {
                GmsJRtViewHistorianUI.ConfigFileRow  cfr = (GmsJRtViewHistorianUI.ConfigFileRow)iter.next();
                String subs = cfr.subs;
                if (subs == null) subs = "";
                // A name with a space after its first character is wrapped in single quotes so it
                // stays one value when read back.
                if (cfr.rtvName.indexOf(" ") > 0) {
                    out.println("history_config " + '\'' + cfr.rtvName + '\'' + ' ' + subs);
                } else {
                    out.println("history_config " + cfr.rtvName + ' ' + subs);
                }
            }
        }
        if (! dbName.equals(DEFAULT_NEW_DBNAME)) {
            out.println("dbname " + dbName);
        }
        if (refreshFilesSeconds > 0) {
            out.println("refreshfiles " + refreshFilesSeconds);
        }
        if (! obj_history.timestampMode.equals("str")) {
            out.println("timestamp " + obj_history.timestampMode);
        }
        if (nogui) {
            out.println("nogui " + nogui);
        }
        if (verbose) {
            out.println("verbose " + verbose);
        }
        if (! obj_history.clearDataOnStart) {
            out.println("noreset " + ! obj_history.clearDataOnStart);
        }
        if (obj_history.getBatchTime() > 0 ) {
            out.println("cache_time " + obj_history.getBatchTime());
            if (obj_history.getStoreLastBatchedValueOnlyFlag() == true ){
                out.println("cache_last " + "true");
            }
        }
        if (obj_history.getBatchSize() > 0 ) {
            out.println("cache_size " + obj_history.getBatchSize());
        }
        if (dbDriver != null && ! dbDriver.equals("")) {
            out.println("driver " + dbDriver);
        }
        if (dbUrl != null && ! dbUrl.equals("")) {
            out.println("url " + dbUrl);
        }
        if (dbUsername != null && ! dbUsername.equals("")) {
            out.println("username " + dbUsername);
        }
        // Written in the five-digit-per-character form from encrypt and decoded by the password
        // property on load. Example: a character with code 65 is written as 01299.
        if (dbPassword != null && ! dbPassword.equals("")) {	// password must be encrypted
            try {
                String pw = new String(encrypt(dbPassword));
                out.println("password " + pw);
            } catch (Exception e) {
            }
        }
        if (checkLockFlag) {
            out.println("checklock " + "true");
        }
        if( isHistorian() && persistCaches) {
            out.println("persistCaches " + "true");
            if (persistExcludeServers != null) {
                for (String server: persistExcludeServers) {
                    out.println("persistCachesExcludeServer " + server);
                }
            }
        }
        if (isHistorian()) {
            // The string column limit is written only when it differs from the default; the index
            // limit whenever it is set.
            if (! CreateHistoryTable.defaultColLength.equals(CreateHistoryTable.stringColLength)) {
                out.println("charlimit " + CreateHistoryTable.stringColLength);
            }
            if (CreateHistoryTable.indexColLength != null && CreateHistoryTable.indexColLength.length() > 0) {
                out.println("charlimitindex " + CreateHistoryTable.indexColLength);
            }
        }
        if (isHistorian() && obj_history.createIndexFlag) {
            out.println("index_history_tables " + "true");
        }
        if ( obj_history.dataServerFlag) {
            if (! obj_history.dataServerFilename.equals( obj_history.defaultDataFilename)) {
                out.println("xmlout " + obj_history.dataServerFilename);
            }
            if (obj_history.dataSocketFlag)  {
                out.println("socket " + "true");
            }
            if (GmsRtViewDataServer.serverPort != GmsRtViewXmlDs.defaultDataServerPort) {
                out.println("port " + GmsRtViewDataServer.serverPort);
            }
            if (GmsRtViewDataServer.useSsl) {
                out.println("ssl " + "true");
            }
            if (GmsRtViewDataServerDs.preloadFlag) {
                out.println("preload " + "true");
            }
            if (! GmsRtViewDataServerDs.newDataOnly) {
                out.println("sendalldata " + "true");
            }
        }
        if( obj_history.retentionMinutes > 0  &&  ! obj_history.dataServerFlag ){
            out.println("retention " + obj_history.retentionMinutes);
        }
        if( obj_history.retentionCheckIntervalMinutes > 0  &&  ! obj_history.dataServerFlag){
            out.println("retentionMax " + obj_history.retentionCheckIntervalMinutes);
        }
        if( obj_history.pendingWriteCount > 0  &&  ! obj_history.dataServerFlag){
            out.println("smoothCompactionRecent " + obj_history.pendingWriteCount);
        }
        // Outside the data server mode the compaction log level and timer interval are always
        // written, even at their defaults.
        if(! obj_history.dataServerFlag){
            out.println("compactionverbose " + TableRuleGroup.logLevel);
        }
        if(! obj_history.dataServerFlag){
            out.println("compactiontimerinterval " + obj_history.connectionErrorLimit);
        }

        if (passClientLogin) {
            out.println("passclientlogin " + "true");
        }

        // Group options are written only with a priority of zero or more, and the port only when
        // positive.
        if (groupPriority >= 0) {
            out.println(groupPriorityOpt + " " + groupPriority);
            if (groupPort > 0) {
                out.println(groupPortOpt + " " + groupPort);
            }
            if (groupTimeout >= 0) {
                out.println(groupTimeoutOpt + " " + groupTimeout);
            }
            if (groupPingTimeout != 30) {
                out.println(groupPingTimeoutOpt + " " + groupPingTimeout);
            }
            if (groupStandbyMode != 1) {
                out.println(groupStandbyModeOpt + " " + "active");
            }
            if (groupInitialWait > 0) {
                out.println(groupInitialWaitOpt + " " + groupInitialWait);
            }
        }
        // Members are written with any priority in the server modes, but in the history mode only
        // when group options are written.
        if (groupPriority >= 0 || ! isHistorian()) {
            Iterator iter = groupMembers.iterator();
            while (iter.hasNext() ) {
                String mem = (String)iter.next();
                out.println(groupMemberOpt + " " + mem);
             }
        }
        if( obj_history.dataServerFlag ){
            GmsRtViewDataServerDs.accessVerifier.print(out);
        }
        if (agentFlag) {
            out.println("agent true");
        }
        if( isHistorian() && obj_history.usePreparedStatements()){
            out.println("preparedstatements " + obj_history.usePreparedStatements());
        }
        // Closing the writer completes the file; the config is then marked as saved.
        out.close();
        configDirty = false;
    }

    /**
     * Answers the parse_option_string message. The key may come from optKeys or appKeys, and with
     * no value an empty string is passed; true is returned once the key is known, whatever
     * processProperty decides.
     */
    protected boolean parseOptionString(String s) {
        StringTokenizer st = new StringTokenizer(s);
        if (!st.hasMoreTokens()) {return false;}
        String opt = (String)st.nextToken();

        if (appKeys == null) {
            initAppKeys();
        }
        if (opt == null ||  (! optKeys.containsKey(opt)
                                     && ! appKeys.containsKey(opt))) {
            return false;
        }
        if (st.hasMoreTokens()) {
            String optVal = s.substring(opt.length() + 1);  // take remainder of line into opt
            processProperty(opt,  optVal, false, 2);
        } else {
            processProperty(opt,  "", false, 2);
        }
        return(true);
    }

    /**
     * Runs on the file refresh timer and reloads only when the file's modification time is later
     * than the one last seen; then only history_config lines are acted on, so other option changes
     * in the file are not applied.
     */
    private void refreshFiles() {

        if (optionsFile == null) {
            return;
        }
        if (optionsFile.lastModified() <= optionsFileModified) {
            return;
        }
        optionsFileModified = optionsFile.lastModified();
        BufferedReader in;
        in = appManager.openOptionsFile(historyOptionsFileName, false);
        if (in == null) {
            return;
        }
        while (true) {
            String s;
            try {
                s = in.readLine();
            } catch (IOException e) {
                s = null;
            }
            if (s == null) {
                break;
            }
            if (s.length() == 0) {
                continue;
            } // ignore blank lines
            if (s.startsWith("history_config")) {
                loadDisplay(s);
            }
        }
    }

    /**
     * Skips a file and substitution pair already listed, so repeated refreshes add only new lines;
     * unlike history_config in processProperty, the panel is built right away.
     */
    private void loadDisplay(String s) {
        StringTokenizer st = new StringTokenizer(s);
        if (!st.hasMoreTokens()) {
            return;
        }
        st.nextToken();
        if (!st.hasMoreTokens()) {
            return;
        }
        String fnm = GmsRtViewDs.nextString(st);	// addresses multi word names
        String subs = "";
        while (st.hasMoreTokens()) {
            subs = subs + (String)st.nextToken();
            subs = subs + " ";
        }
        subs = subs.trim();
        // A file name without .rtv is still found, since getDisplay adds the suffix before
        // comparing.
        if (getDisplay(fnm, subs, null) != null) {
            return;
        }
        GmsRtViewPanel panel;
        panel = setupRtvPanel(fnm, subs);
        addDisplay(fnm, subs, panel);
        return;
    }

    /**
     * Maps each character to its code plus 1234 written as five digits. Example: 'A' (65) becomes
     * 01299, so 'AB' becomes 0129901300.
     */
    private String encrypt(String in) {
        DecimalFormat df = new DecimalFormat("00000");
        FieldPosition fp = new FieldPosition(0);
        StringBuffer sb = new StringBuffer(in.length() * 5);
        for (int i = 0; i < in.length(); ++i) {
            int ch = (int)in.charAt(i);
            ch = ch + 1234;
            df.format(ch, sb, fp);
        }
        return sb.toString();
    }

    /**
     * Reverses encrypt five digits at a time: 01299 gives 1299 − 1234 = 65, 'A'. Null, empty or
     * '-' gives null, and input whose length isn't a multiple of five comes back unchanged.
     */
    String decrypt(String in) {
        if (in == null || in.equals("") || in.equals("-")) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        if (in.length() % 5 == 0) {
            for (int i = 0; i < in.length(); i = i + 5) {
                int ch;
                try {
                    ch = (Integer.valueOf(in.substring(i, i + 5))).intValue();
                } catch (Exception e) {	// number conversion exception - return orig string
                    sb.append(in);
                    return sb.toString();
                }
                ch = ch - 1234;
                char c = (char)ch;
                sb.append(c);
            }
        } else {
            sb.append(in);
        }
        return sb.toString();
    }

    /**
     * Gives this body and the app manager the same UI object.
     */
    public void setUI(GmsJRtViewHistorianDaemonUI ui) {
        daemonUi = ui;
        appManager.setUI(ui);
    }

    public static void printVersion() {
        GmsRtViewAppManager.printVersion(appShortName);
    }

    public static String getVersion() {
        return GmsRtViewAppManager.getVersion();
    }

    public static long getBuild() {
        return GmsRtViewAppManager.getBuild();
    }

    /**
     * Execute anything that must be done when the application first starts.
     */
    public void initApplication() {

        // Runs after the options are parsed. It installs the default exception handler when
        // tracking or exit-on-out-of-memory is on, starts the file watch, sets up the lock
        // handshake, records the main option file, prints the configuration when verbose, has the
        // app manager load data and start, sets up compaction and cache persistence for the
        // history mode, sets the SQL query mode, then loads the displays unless the data server
        // loads them on demand.
        if (trackExceptions || exitOnOom) {
            setDefaultUncaughtExceptionHandler();
        }
        if(refreshFilesSeconds > 0){
            optionsFile = new File(historyOptionsFileName);
            optionsFileModified = optionsFile.lastModified();
            fileRefreshTimer = new GmsTimer(refreshFilesSeconds, this);
            fileRefreshTimer.setName("GmsTimer-FileRefresh");
            fileRefreshTimer.start();
        }
        if (obj_history.dataSocketFlag) {
            checkLockFlag = false;		/* disable current acknowledgement mechanism if data socket used */
        }
        // With lock checking, XML data buffering is turned off and the first acknowledge creates
        // hist.ack and removes hist.lock.
        if (checkLockFlag) {
            GmsRtViewXmlDs.bufferData = false;
            acknowledgeFileRead();
        }
        if( displayServerFlag ){
            GMS.doAntiAlias       = true;
            GmsNetLink.spreadMultipleLinksFlag = true;
        }
        if (mainOptionFile != null && ! mainOptionFile.equals("")) {
            // A main option file given without .rtv gets the suffix before it is recorded.
            if (! mainOptionFile.endsWith(".rtv")) {
                mainOptionFile = mainOptionFile + ".rtv";
            }
            addDisplay(mainOptionFile, "", null);
        }
        if (verbose && isHistorian()) {
            System.out.println(getResourceString("msg_HistorianConfiguration"));
            System.out.println("    " + getResourceString("msg_DataConfiguration"));
            Iterator iter = histDisplays.iterator();
            while (iter.hasNext()) {
                histDisplay hd = (histDisplay)iter.next();
                appManager.printlnNoDate("        " + hd.fileName);
            }
            if (histDisplays.isEmpty()) {
                appManager.printlnNoDate("        " + getResourceString("msg_NoDataConfigurationFiles"));
            }

            if (obj_history.getBatchTime() <= 0 && obj_history.getBatchSize() <= 0) {
                System.out.println("    " + getResourceString("msg_CachingOff"));
            } else {
                System.out.println("    " + getResourceString("msg_CachingOn"));
                System.out.println("        " + getResourceString("msg_CacheTime") + " <" + obj_history.getBatchTime() + ">");
                System.out.println("        " + getResourceString("msg_CacheSize") + " <" + obj_history.getBatchSize() + ">");
            }
        } else if (verbose && obj_history.dataServerFlag) {
            System.out.println(getResourceString("msg_DataServerConfiguration"));
            if (! obj_history.dataSocketFlag) {
                System.out.println("    " + getResourceString("msg_DataConfiguration"));
                Iterator iter = histDisplays.iterator();
                while (iter.hasNext()) {
                    histDisplay hd = (histDisplay)iter.next();
                    appManager.printlnNoDate("        " + hd.fileName);
                }
                if (histDisplays.isEmpty()) {
                    appManager.printlnNoDate("        " + getResourceString("msg_NoDataConfigurationFiles"));
                }
            }
        }
        if(obj_history.dataSocketFlag){
            if( passClientLogin ){
                appManager.setClientType(GmsRtViewDs.MULTI_CLIENT_DSSTRING_LOGIN);
            }
            // A data server with group members starts in the configured standby mode, and a
            // priority of 0 or less is raised to 1.
            if (groupMembers.size() > 0) {
                appManager.setStandbyMode(groupStandbyMode, false);
                if (groupPriority <= 0) {
                    groupPriority = 1;
                }
            }
        } else if (displayServerFlag){
            if( passClientLogin ){
                // for displayServer, set client type of web, for login/logout
                appManager.setClientType(GmsRtViewDs.MULTI_CLIENT_SUB_LOGIN);
            }
        }

        appManager.initializeData( false );
        appManager.initApplication();
        if(verbose){
            System.out.println("Enabled Datasources: ");
            Enumeration en = appManager.getDataSources();
            while(en.hasMoreElements()){
                GmsRtViewDs ds= (GmsRtViewDs)en.nextElement();
                String desc = ds.getDsDescription();
                if(desc !=null && !desc.equals(""))
                    appManager.printlnNoDate(desc);
            }

        }

        if (isHistorian()) {
            // The app manager fills enabled[0] through the message; while it stays false
            // compaction rules stay off and the error message is printed.
            boolean[] enabled = new boolean[] { false };
            appManager.invokeMessage("checkHC", enabled);
            obj_history.compactionRulesEnabled = enabled[0];
            if (enabled[0] == false) {
                System.out.println(getResourceString("msg_License_Error"));
            }

            // Only the history mode gets a CachePersister, so cache nodes get no persistence in
            // the other modes.
            cachePersister = new CachePersister(this);
        }
        
        // Query mode depends on the mode: synch_new for the display server, synch_all otherwise,
        // except that a data server using a data socket leaves it unset.
        GmsRtViewDs sqlDs = appManager.getDsManager().getDsByKey("sql");
        if(sqlDs!=null){
            if(displayServerFlag){
                sqlDs.setDsAttribute("queryMode", "synch_new");
            }else if(obj_history.dataServerFlag){
                if(!obj_history.dataSocketFlag) sqlDs.setDsAttribute("queryMode", "synch_all");
            }else{
                sqlDs.setDsAttribute("queryMode", "synch_all");
            }
        }

        // With a data socket the data server datasource is made here; without preload the method
        // returns before loadHistDisplays and files are loaded on demand.
        if( obj_history.dataSocketFlag ){
            dataServerDs= new GmsRtViewDataServerDs(this,
                                                           (passClientLogin ?
                                                                    GmsRtViewDs.MULTI_CLIENT_DSSTRING_LOGIN : 0) );
            // following is needed to pre-load RTViewXmlDs with data
            if (GmsRtViewDataServerDs.preloadFlag == false) {
                return;
            }
        }

        loadHistDisplays();
    }
    // set once the Historian Data Configurations have been loaded
    private boolean historyLoaded = false;

    /**
     * Runs once and only outside standby; a call made in standby does nothing, and
     * leaveStandbyMode calls it again. historyLoaded is set before loading, so a second call while
     * loading returns at once.
     */
    private void loadHistDisplays() {

        if (historyLoaded || appManager.getStandbyMode() != 0) return;
        historyLoaded = true;

        GmsRtViewPanel panel;
        Iterator<histDisplay> iter = histDisplays.iterator();
        while(iter.hasNext()){
            histDisplay hd = iter.next();
            // A panel is built for every recorded display and replaces any panel stored when it
            // was recorded.
            panel = setupRtvPanel(hd.fileName, hd.substitutions);
            hd.panel = panel;
        }
        // Set up for Caches -- must happen after all Data Configuration Panels have been loaded
        if( cachePersister != null && persistCaches ){
            cachePersister.setupCachesAutoPersist();
        }

        // The UI's config file list is filled only with a GUI and outside the display server mode.
        if(! nogui && ! displayServerFlag)
            daemonUi.updateConfigFileList(histDisplays);
    }

    /**
     * Does nothing when already active; otherwise switches to active and loads any displays held
     * back during standby.
     */
    void leaveStandbyMode(boolean errorFlag) {
        if (appManager.getStandbyMode() == 0) {
            return;
        }
        appManager.setStandbyMode(0, errorFlag);
        loadHistDisplays();
    }

    /**
     * Start the application: server group, update timers, database connection and servers.
     */

    public void startApplication() {
        // Starts group membership for a historian with positive priority and the main update timer
        // unless a data socket is used. With no GUI it connects the database at once; with a GUI
        // it only refreshes the UI. Then it starts the display or data server, the history-mode
        // timers and finally the app manager.
        if( isHistorian() && groupPriority > 0 ){
            serverGroupManager = new GmsServerGroupManager(groupPort, groupPriority, groupTimeout, groupMembers, verbose, this);
        }
        if (updateInterval > 0 && ! obj_history.dataSocketFlag) {
            serverTimer = new GmsTimer(updateInterval, this);
            serverTimer.setName("GmsTimer-ServerBody");
            serverTimer.setDaemon(false);
            serverTimer.startTimer();
        }
        if(isHistorian()){
            appManager.setCurrentLogCat("historian");
        }
        if (nogui) {
            dbstart();
        } else {
            daemonUi.refresh();
        }
        if (displayServerFlag){
            appManager.setCurrentLogCat("displayserver");
            new GmsRtViewDisplayServer(startArgs, this);	// called for side effect
        } else if (dataServerDs != null){
            appManager.setCurrentLogCat("dataserver");
            new GmsRtViewDataServer(startArgs, dataServerDs);
        }

        if (isHistorian()) {
            // Example: redraw 500 ms with updates every 2000 ms starts the function timer; a
            // redraw of 3000 ms does not.
            if (redrawRate > 0 && redrawRate < updateInterval) {
                funcUpdateTimer = new GmsTimer(redrawRate, this);
                funcUpdateTimer.setName("GmsTimer-HistorianFuncUpdater");
                funcUpdateTimer.startTimer();
            }
            // Smoothing-only mode gets a timer that runs the auto-smoothing pass once.
            if( obj_history.skipVarSetup == true ){
                smoothTimer = new GmsTimer(smoothIntervalMs, this);
                smoothTimer.setName("GmsTimer-HistAutoSmoothCompactionTimer");
                smoothTimer.startTimer();
            }
        }
        appManager.startApplication();
    }

    /**
     * Stop this application, its timers and the data server, and run the restart command if one is given.
     */
    public void stopApplication() {
        stopApplication(null, null);
    }
    /**
     * Stops the app manager first and only reports anything it throws, then launches the restart
     * command when one is given, then stops the timers and shuts down the data server datasource.
     */
    public	void stopApplication(String restartCmd, File restartDir)	{
        try {
            appManager.stopApplication();
        } catch (Throwable e) {
            System.out.println("WARNING: application failed to shutdown cleanly: " + e);
        }
        if (restartCmd != null) {
            executeRestartCmd(restartCmd, restartDir, appManager);
        }
        if (updateInterval > 0 && serverTimer != null) {
            serverTimer.stopTimer();
            serverTimer = null;
        }
        if (funcUpdateTimer != null) {
            funcUpdateTimer.stopTimer();
        }
        if(smoothTimer != null){
            smoothTimer.stopTimer();
        }
        if (dataServerDs != null) {
            try {
                dataServerDs.shutdown();
            } catch (Throwable e) {
                System.out.println("WARNING: data server failed to shutdown cleanly: " + e);
            }
        }
    }

    public void destroyApplication() {
    }

    /**
     * The data server mode has no database: it marks itself connected, returns false and warns
     * when there are no config files, data socket or agent. The display server returns false. The
     * history mode reads the generation before waiting for connectLock; if another caller finished
     * an attempt meanwhile, that result is returned instead of connecting again. Example: A and B
     * both read 5, A's attempt makes it 6, B then sees 6 ≠ 5 and returns dbConnected.
     */
    public boolean connectDb() {
        if (obj_history.dataServerFlag) {
            if (verbose || ! nogui) {
                System.out.println(getResourceString("msg_StartingDataServer"));
            }
            if (histDisplays.isEmpty() && ! obj_history.dataSocketFlag
                        &&   ! agentFlag) {
                System.out.println(getResourceString("msg_NoDataConfigurationFilesWarningDataServer"));
            }
            dbConnected = true;
            return false;
        } else if (displayServerFlag){
            return false;
        } else {
            int generation = connectGeneration;
            synchronized(connectLock) {
                if (generation != connectGeneration) {
                    return(dbConnected);
                }
                return(_connectDB());
            }
        }
    }

    private volatile int connectGeneration;    // lets a waiting caller see that a connect was done meanwhile
    /**
     * Serializes connect attempts in the history mode.
     */
    private Object connectLock = new Object();
    /**
     * Returns false with no JDBC connection when a custom handler is installed. Otherwise it bumps
     * the generation, closes an open connection, checks driver and url and calls
     * obj_history.initDb. Success clears the failure and reconnect flags; a failure is reported
     * once unless verbose, with a dialog only in GUI mode and outside automatic reconnects.
     */
    private boolean _connectDB() {

        if (GmsRtHistorianCustomHandlerFactory.getInstance() != null) {
            return false;   // custom handler manages the persistence of data rather than client
        }

        // Bumped before anything can fail, so callers waiting in connectDb return instead of
        // repeating an attempt that just failed.
        connectGeneration++;
        lastConnectAttemptMillis = System.currentTimeMillis();
        if (reconnecting == false) {
            long millis = System.currentTimeMillis();
            Timestamp ts = new Timestamp(millis);
            String td = ts.toString();
            if (!dbFailureReported || verbose) {
                System.out.println(getResourceString("msg_StartingHistorian") +
                        " " + td.substring(0, 19));
            }
        }
        // An open connection is closed before a new one is made.
        if (dbConnected) {
            disconnectDb();
        }

        String drv = dbDriver;
        if (drv == null || drv.equals(""))
        {
            System.out.println(getResourceString("msg_JDBCDriverRequired"));
            if (!nogui) {
                daemonUi.invokeMessageDialog(getResourceString("msg_JDBCDriverRequired"));
            }
            return false;
        }
        String url = dbUrl;
        if (url == null || url.equals("")) {
            if (! dbFailureReported) {
                System.out.println(getResourceString("msg_JDBCURLRequired"));
                if (!nogui) {
                    daemonUi.invokeMessageDialog(getResourceString("msg_JDBCURLRequired"));
                }
                return false;
            }
        }

        if (!dbFailureReported || verbose) {
            System.out.println(getResourceString("msg_ConnectingToDatabase") +
                    " <" + dbName + ">");
        }
        // Both the reconnect and already-reported flags are passed to initDb along with the
        // connection settings.
        if (obj_history.initDb(dbName, drv, url, dbUsername, dbPassword, reconnecting, dbFailureReported)) {
            wasConnected = true;
            dbConnected = true;
            dbFailureReported = false;
            reconnecting = false;
        } else {
            if (!dbFailureReported || verbose) {
                dbFailureReported = true;
                if (!nogui  && ! this.reconnecting) {   // only automatic reconnects are quiet
                    daemonUi.invokeMessageDialog(getResourceString("msg_CannotConnectToDatabase") +
                            " <" + dbName + ">");
                }
                System.out.println(getResourceString("msg_CannotConnectToDatabase") +
                        " <" + dbName + ">");
            }
            dbConnected = false;
        }
        // Warns when connected but there is nothing to record: no display files and no cache
        // persistence.
        if (dbConnected && histDisplays.isEmpty() && ! persistCaches) {
            System.out.println(getResourceString("msg_NoDataConfigurationFilesWarning"));
        }
        // Availability is reported to the group after every attempt, success or failure.
        if (serverGroupManager != null) {
            serverGroupManager.setAvailable(dbConnected);
        }

        daemonUi.refresh();
        return dbConnected;
    }

    /**
     * Always reports availability to the group and refreshes the UI, even when already
     * disconnected.
     */
    public void disconnectDb() {
        if (dbConnected) {
            obj_history.closeDb();
            dbConnected = false;
        }
        if (serverGroupManager != null) {
            serverGroupManager.setAvailable(dbConnected);
        }
        daemonUi.refresh();
    }
    /**
     * Only a real change marks the config dirty.
     */
    public void setDbName(String newDbName) {
        if (newDbName.equals(dbName)) {
            return;
        }
        dbName = newDbName;
        configDirty = true;
    }
    public String getDbName() {
        return dbName;
    }

    /**
     * Acts only on GmsNetRunPanel panels with a model and a net graph, and not in agent mode. Each
     * node icon, except ones already history objects and, outside the data server mode, function
     * nodes, is replaced by an obj_history holding the node's variables; cache nodes go to the
     * CachePersister instead. Links get the same treatment, and then a new node carrying the
     * panel's model variables and their data attachments is added.
     */
    private void setupHistoryForPanel(GmsRtViewPanel rtvPanel) {

        if (rtvPanel == null || rtvPanel.gmsPanel == null || rtvPanel.gmsPanel.getModel() == null) {
            return;
        }
        if (rtvPanel instanceof GmsNetRunPanel == false) {
            return;
        }
        if (agentFlag) {
            return;
        }

        obj_history myObj;
        GmsAppObject icon = null;
        GmsNetGraph gr = rtvPanel.getNetGraph();
        if (gr == null) {
            return;
        }

        GmsAppObjectArray objects =  gr.getNetNodes();
        for (int i = 0; i < objects.size(); ++i) {
            GmsRtNode gNode = (GmsRtNode)objects.elementAt(i);
            icon = gNode.getIcon();
            if (icon == null) {
                continue;
            }
            if ((icon instanceof obj_history)) {
                continue;
            }
            if (gNode.isFunction() == true && ! obj_history.dataServerFlag) {
                continue;
            }
            // Without a CachePersister, as outside the history mode, cache nodes are left
            // unchanged.
            if( isCacheNode(gNode) == true ){
                if (cachePersister != null) {
                    cachePersister.makeHistObjForCacheNode(gNode, rtvPanel);
                }
            }else {
                myObj = new obj_history();
                gNode.setIcon(myObj);
                // The original icon, still held in icon, supplies the variable indexes and types
                // after the node's icon is swapped.
                copyVarsToHistoryObj(gNode, icon, myObj);
            }
        }

        GmsAppObjectArray links = gr.getNetLinks();
        for (int i = 0; i < links.size(); ++i) {
            GmsRtObject gNode = (GmsRtObject)links.elementAt(i);
            icon = gNode.getIcon();
            if (icon == null) {
                continue;
            }
            myObj = new obj_history();
            gNode.setIcon(myObj);
            copyVarsToHistoryObj(gNode, icon, myObj);
        }
        Enumeration varNames = rtvPanel.modelVars.getVarNames();
        if (varNames == null) {
            return;
        }
        // history object for the panel's model variables
        myObj = new obj_history();
        GmsRtNode nd = new GmsRtNode();
        nd.setIcon(myObj);
        copyVarsToHistoryObj(rtvPanel.modelVars, rtvPanel.modelVars, myObj);
        nd.pasteDataAttachments(rtvPanel.modelVars,
                                       appManager.getDsManager(),
                                       false);
        // The extra node joins the graph so the panel's own variables are recorded like any node.
        gr.addNetNode((GmsNetNode)nd);
    }

    /**
     * Recognizes a cache node by the class name prefix of its icon; the icon must be non-null,
     * which the caller checks.
     */
    private boolean isCacheNode(GmsRtObject node) {
        Object obj = node.getIcon();
        String className = obj.getClass().getName();

        if( className.startsWith("com.sl.gmsjcacheds.obj_cache") == true ){
            return true;
        }
        return false;
    }

    /**
     * Keeps each variable whose index is found in gModelVars, recording its name, type and data
     * source string; in the data server mode, sources starting with xml are skipped. The arrays
     * are sized to getVarCount, so only the first validCt entries are filled, and that count is
     * returned.
     */
    private int copyVarsToHistoryObj(GmsRtObject gNode, GmsModelVariables gModelVars, obj_history myObj) {
        Enumeration varNames = gNode.getVarNames();
        if (varNames == null) {
            return 0;
        }
        int validCt = 0;
        int varCount = gNode.getVarCount();
        if(varCount ==0) return(0);
        String[]  names = new String[varCount];
        int[] types = new int[varCount];
        String[] formulas = new String[varCount];
        // Only a table node gets a history table name, and the row-name flag is set only when a
        // name exists.
        if(gNode instanceof GmsRtNode && gModelVars instanceof GmsTableVariables){
            myObj.historyTableName = getHistTableNameForRtObj(gNode);
            myObj.historyTableRowNameFlag = myObj.historyTableName != null &&
                                                    gNode.getHistoryTableRowNameFlag();
        }
        String ds;
        while (varNames.hasMoreElements()) {
            // Stops with a message when the enumeration yields more names than getVarCount
            // reported.
            if (validCt == varCount) {
                System.err.println("too many history vars for " + gNode);
                break;
            }

            String varName  = (String)varNames.nextElement();
            ds = gNode.getDsString(varName, false);
            // A null data source string would throw here, so every enumerated variable is expected
            // to have one.
            if (obj_history.dataServerFlag && ds.startsWith("xml")) {
                continue;
            }
            int vx;
            vx = gModelVars.getVarIndex(varName);
            if (vx < 0) {
                continue;
            }
            int vt = (gModelVars.getGmsVarTypes())[vx];
            names[validCt] = varName;
            types[validCt] = vt;
            formulas[validCt]= ds;
            ++validCt;
        }
        myObj.setHistoryVars(validCt, names, types, formulas);
        return validCt;
    }


    /**
     * @param gNode is the GmsRtObject / RtNode whose name we want
     * @return the TableName specified for the node, or null if it is not a table
     */
    String getHistTableNameForRtObj(GmsRtObject gNode) {
        if(!(gNode instanceof GmsRtNode)) {
            return null;
        }
        // Substitutions are applied to the stored name; an empty result becomes null.
        String name= gNode.processSubs(gNode.getHistoryTableName());

        if(name==null || name.length()<= 0) return(null);
        return(name);
    }

    /**
     * Returns null without a UI. Closing the window goes through doExit, which can ask to save and
     * can cancel the exit.
     */
    public Frame makeMainFrame() {
        if (daemonUi == null ) {
            return(null);
        }
        makeMainPanel();
        mainFrame = daemonUi.makeFrame();
        Image  ck;
        // The frame icon is set only when getn9ociniw returns an image.
        ck = appManager.getn9ociniw();
        if (ck != null) {
            mainFrame.setIconImage(ck);
        }
        // The window-closing listener is the path from the frame to doExit.
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doExit();
            }
        });
        mainFrame.setTitle(appTitle);

        return(mainFrame);
    }

    public void makeMainPanel() {
        // create the main tabbed pane for the base application
        if (daemonUi == null) {
            return;
        }
        daemonUi.makeTabPanels();
    }


    public String openFileDialog() {
        String fileName = daemonUi.invokeFileDialog(getDialogParent());
        if (fileName == null)  {
            return(null);
        }
        openFileName(fileName, "");
        return(fileName);
    }

    /**
     * Adds .rtv when missing, builds the panel at once, records the display and marks the config
     * dirty outside the display server mode; unlike loadDisplay it doesn't check for an existing
     * entry.
     */
    public void openFileName(String fileName, String subs) {

        if(fileName == null) return;
        GmsRtViewPanel panel;
        if(! fileName.endsWith(".rtv"))
            fileName = fileName + ".rtv";

        panel = setupRtvPanel(fileName, subs);
        addDisplay(fileName, subs, panel);
        if(!nogui || verbose)
            System.out.println(getResourceString("msg_addingDataConfiguration") +
            " <" + fileName + ">");
        if (! displayServerFlag) {
            configDirty = true;
        }
    }

    /** Creates the GmsRtViewPanel for a data configuration file and sets up its history objects.
     */
    private GmsRtViewPanel setupRtvPanel(String fnm, String subs) {
        // In the display server mode the call prints an error and a stack trace and then carries
        // on.
        if(displayServerFlag) {
            System.err.println("ERROR: invalid call to setupRtvPanel");
            (new Throwable()).printStackTrace();
        }

        if (subs == null) {
            subs = "";
        } else {
            subs = subs.trim();
        }
        if (verbose) {
            System.out.println("setup: " + fnm + " subs: " + subs);
        }
        // With a data server datasource, files are loaded by it only when preloading; otherwise
        // null is returned and loading waits for a demand.
        if (dataServerDs != null) {
            if (GmsRtViewDataServerDs.preloadFlag == false) {
                return null;
            }
            return dataServerDs.loadRtvFile(fnm, subs);  // may be null
        }
        // A new uniquely named panel is added to the UI, loads the file with its substitutions and
        // then gets its history objects.
        GmsRtViewPanel panel = new GmsRtViewPanel(appManager, "__panel_" + (panelCounter ++));
        daemonUi.addGmsPanel(panel);
        panel.initMainRTV2(fnm, subs);
        setupHistoryForPanel(panel);
        return(panel);
    }


    /**
     * Execute updates, checking for database connection, just before a refresh.
     */
    @Override
    public void gmsTimerFired(GmsTimerEvent evt) {

        // Dispatches on the timer that fired. The file timer reloads display lines; the function
        // timer syncs data sources and pending functions unless a full update is running, and
        // checks cached servers; the smoothing timer runs auto-smoothing once when rules are
        // enabled. Any other source, which is the main server timer, runs updateAll and records
        // the time.
        Object src = evt.getSource();
        if (src == fileRefreshTimer) {
            refreshFiles();
            return;
        }else
            if (src == funcUpdateTimer) {
                if (! updating) {
                    appManager.synchDataSources();
                    appManager.updatePendingFunctions(null);
                }
                // Make sure all Caches are still in existence
                if( cachePersister != null && persistCaches ){
                    cachePersister.checkServers();
                }
                return;
            }
                else if (src == smoothTimer) {
                if( autoSmoothDone == false && obj_history.compactionRulesEnabled ){
                    doAutoSmoothing();
                }
                return;
            } else {
            updateAll();
            lastUpdateMillis = System.currentTimeMillis();
        }
    }
    /**
     * Execute auto-run smoothing once from the smoothing timer
     */
    private void doAutoSmoothing() {
        // Walks every table rule group, fills in its rule setup and runs smoothing for each table
        // obj_history will smooth. Afterwards autoSmoothDone is set, so later smoothing ticks do
        // nothing although the timer keeps firing.
        System.out.println("running auto smoothing at " + (new Date(System.currentTimeMillis())) );
        Hashtable hash = obj_history.tableRuleGroups;

        int size = hash.size();
        if (size > 0) {
            Iterator iter = hash.keySet().iterator();
            while (iter.hasNext()) {
                String tableName = (String)iter.next();
                if (obj_history.willSmoothTable(tableName)) {
                    // ensure that column names are filled in
                    obj_history.doRuleSetup( tableName, null );
                    TableRuleGroup trg = (TableRuleGroup)hash.get(tableName);
                    if (trg != null) {
                        trg.doSmoothCompaction();	// execute smoothing
                    }
                }
            }
        }
        System.out.println("auto smoothing complete at " + (new Date(System.currentTimeMillis()) ) );
        this.autoSmoothDone = true;	// never execute again
    }


    /**
     * True when neither server flag is set.
     */
    static boolean isHistorian() {
        // is historian if not dataServer or display Server
        if (! obj_history.dataServerFlag && ! displayServerFlag) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reconnects first when the history mode has no connection and either had one before or, with
     * no GUI, more than 10000 ms have passed since the last attempt. Example: no GUI, never
     * connected, last attempt 12 s ago gives a reconnect. It then returns early when unconnected
     * in the history mode, when a data socket is used, or while an update is already running.
     */
    private void updateAll() {
        if( obj_history.dataConnection == null &&
                    isHistorian() &&
                    (this.wasConnected ||
                             (nogui && (System.currentTimeMillis() - lastConnectAttemptMillis) > 10000 ))){
            reconnectHistorian();
        }

        if( dbConnected == false && isHistorian()) {
            return;
        }

        if(obj_history.dataSocketFlag){
            return;  // Run is handled by the separate dataserver
        }
        if (updating) {
            return;    // yield if in middle of updating already
        }
        updating = true;
        // With lock checking each update is bracketed: it waits while hist.ack exists, creates
        // hist.lock, updates, then creates hist.ack and removes hist.lock; updating is cleared on
        // the early return so the next tick can try again.
        if (checkLockFlag && ! checkFileReady()) {
            updating = false;
            return;
        }
        if (checkLockFlag) {
            createLockFile();
        }

        appManager.updateData();

        if (checkLockFlag) {
            acknowledgeFileRead();
        }
        updating = false;
        daemonUi.refresh();
        // In the data server mode the data file is written after each update while writing is on.
        if( obj_history.dataServerFlag && obj_history.writeDataFlag ){
            obj_history.writeDataFile();
        }
    }

    /**
     * Message callbacks from the app manager. Requests give their answer in slot 1 of the array
     * passed in: get_dialog_parent, get_resource_string with the key in slot 0, and
     * parse_option_string with the line in slot 0 and a Boolean result. applyStyleToObject takes
     * either an object or an object and panel pair; unknown messages are ignored.
     */
    @Override
    public void invokeMessage(String msg, Object obj) {
        if (msg.equals("get_dialog_parent")) {
            Object[] params = (Object[])obj;
            params[1] =  getDialogParent();
            return;
        } else if (msg.equals("get_resource_string")) {
            String[] params = (String[])obj;
            if (params != null && params.length > 1) {
                params[1] = getResourceString(params[0]);
            }
            return;
        } else if (msg.equals("parse_option_string")) {
            Object[] params = (Object[])obj;
            params[1] = new Boolean(parseOptionString((String)params[0]));
            return;
        } else if (msg.equals("msg_CannotOpenFile")) {
            System.out.println(getResourceString("msg_CannotOpenFile") + obj);
            return;
        } else if (msg.equals("msg_RTV_HOMENotDefined")) {
            System.out.println(getResourceString("msg_RTV_HOMENotDefined"));
            return;
        } else if (msg.equals("msg_LicenseFileModified")) {
            System.out.println(getResourceString("msg_LicenseFileModified"));
            return;
        } else if (msg.equals("stop_server")) {
            stopApplication();
            return;
        } else if (msg.equals("exit")) {
            doExit();
            return;
        } else if (msg.equals("applyStyleToObject")) {
            if (!GmsRtViewAppManager.useOldObjectGridStyleSheetBehavior) {
                if (obj instanceof Object[]) {
                    Object[] args = (Object[])obj;
                    appManager.applyStyleSheet((GmsRtObject)args[0], false, (GmsRtViewPanel)args[1]);
                    return;
                } else if (obj instanceof GmsRtObject) {
                    appManager.applyStyleSheet((GmsRtObject)obj, false);
                    return;
                }
            }
        } else if (msg.equals("restart")) {
            doRestart((obj!=null) ? (GmsRtViewCommandStatus)obj : null);
            return;
        }
    }

    /**
     * Handles UI commands by action name and always ends with a UI refresh. Flush and purge are
     * refused when this server isn't primary, and a purge without a connection connects only for
     * the delete and disconnects afterwards.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("save_histfile")) {
            saveHistFile();
        } else if (cmd.equals("dbstart")) {
            dbstart();
        } else if (cmd.equals("dbstop")) {
            dbstop();
        } else if (cmd.equals("dbflush")) {
            if (isPrimaryServer() == false) {
                System.out.println("Not primary, can't flush");
            } else if(dbConnected)
                obj_history.doBatch();
        } else if (cmd.equals("dbpurge")) {
            if (isPrimaryServer() == false) {
                System.out.println("Not primary, can't purge");
            } else if(dbConnected){
                System.out.println(getResourceString("msg_purgingData"));
                obj_history.deleteAllData();
            } else if (connectDb()) {
                obj_history.deleteAllData();
                disconnectDb();
            }
        } else if (cmd.equals("clear_console")) {
            daemonUi.clearConsole();
        } else if (cmd.equals("toggle_verbose")) {
            // Verbose and reset toggles mark the config dirty so they are offered for saving.
            verbose = ! verbose;
            obj_history.debugFlag = verbose;
            configDirty = true;
        } else if (cmd.equals("toggle_reset")) {
            obj_history.clearDataOnStart = ! obj_history.clearDataOnStart;
            configDirty = true;
        } else if (cmd.equals("exit")) {
            doExit();
        } else if (cmd.equals("about")) {
            daemonUi.invokeAboutDialog();
        }
        daemonUi.refresh();
    }


    Frame getDialogParent() {
        return mainFrame;
    }

    /**
     * Suspended means data writing is off; never true in the data server mode.
     */
    public boolean isHistorianSuspended() {
        if (obj_history.dataServerFlag) {
            return false;
        }
        if (! obj_history.writeDataFlag) {
            return true;
        }
        return false;
    }

    int getNumberOfDataConfigurationFiles() {
        if (obj_history.dataServerFlag) {
            return(0);
        }
        if(histDisplays == null){
            return(0);
        }
        return(histDisplays.size());
    }

    /**
     * Builds JMX open data with one row per display holding its file name and substitutions, both
     * of which form the index. Any error, such as two rows with the same index, prints a message
     * and returns the rows added so far; the data server mode gets null.
     */
    TabularData getDataConfigurationFileInfo() {

        if (obj_history.dataServerFlag) {
            return null;
        }
        // Create and initialize data
        String itemNames[] = { "File Name", "Substitutions" };
        OpenType itemTypes[] = { SimpleType.STRING, SimpleType.STRING };
        CompositeType cht=null;
        TabularData tabularData = null;
        try {
            cht = new CompositeType("ClientData",
                                           "XXXX",
                                           itemNames,    // names
                                           itemNames,    // descriptions
                                           itemTypes     // types
            );
            String indexArray[] = {"File Name", "Substitutions" };
            TabularType tt = new TabularType("typeName", "description", cht, indexArray);
            tabularData = new TabularDataSupport(tt);

            CompositeData cd;
            Hashtable<String, Object> hash =  new Hashtable<String, Object>();
            Iterator<histDisplay> iter = histDisplays.iterator();
            while( iter.hasNext() ){
                histDisplay hd = iter.next();
                hash.put("File Name", hd.fileName);
                hash.put("Substitutions", hd.substitutions);
                cd = new CompositeDataSupport(cht, hash);
                // The same map is reused, and both keys are overwritten for every row before it is
                // copied into the table.
                tabularData.put(cd);
            }
        } catch (Exception ce) {
            System.out.println("ERROR in getHistoryDisplayData(): " + ce);
            ce.printStackTrace();
        }
        return tabularData;
    }

    public void killHistorian() {
        doExit();
    }

    public void suspendHistorian() {
        if (obj_history.dataServerFlag) {
            return;
        }
        dbstop();
    }

    public void resumeHistorian() {
        if (obj_history.dataServerFlag) {
            return;
        }
        dbstart();
    }

    public void purgeHistoryData() {
        if (obj_history.dataServerFlag) {
            return;
        }
        if(dbConnected){
            System.out.println(getResourceString("msg_purgingData"));
            obj_history.deleteAllData();
        } else if (connectDb()) {
            obj_history.deleteAllData();
            disconnectDb();
        }
        return;
    }

    /**
     * With a GUI a suspended historian isn't reconnected; with no GUI it is reconnected anyway. A
     * custom handler or the data server mode skips reconnecting. reconnecting is set only when a
     * connection existed before, so a first attempt still reports normally.
     */
    public void reconnectHistorian() {
        if (nogui == false ) {
            if( obj_history.writeDataFlag == false ){
                // don't reconnect if suspended
                return;
            }
        }

        if( GmsRtHistorianCustomHandlerFactory.getInstance() != null ){
            return;   // custom handler manages the persistence of data rather than client
        }
        if( verbose ){
            System.out.println(getResourceString("msg_ReconnectHistorian") + " <" + dbName + ">");
        }
        if (obj_history.dataServerFlag) return;
        dbConnected = false;
        reconnecting = this.wasConnected;
        connectDb();
    }

    /**
     * Connects when needed, turns writing on and updates at once; writing is turned on even when
     * the connect fails.
     */
    void dbstart() {
        if (dbConnected == false) {
            connectDb();
        }
        obj_history.writeDataFlag = true;
        updateAll();
    }
    /**
     * Writing is turned off before the connection is closed.
     */
    void dbstop() {
        obj_history.writeDataFlag = false;
        if (dbConnected) {
            disconnectDb();
        }
    }

    void refreshUI() {
        if(!nogui)
            daemonUi.refresh();
    }
    /**
     * The data server reports its write flag, the other modes their connection state.
     */
    boolean isServingData() {
        if (obj_history.dataServerFlag) {
            return obj_history.writeDataFlag;
        } else {
            return dbConnected;
        }
    }

    // Used to determine if data should be written
    boolean isPrimaryServer() {
        // History mode is primary unless a group manager says otherwise; with a data socket the
        // data server datasource decides and is primary when absent; any other case is primary.
        if (isHistorian()) {
            if (serverGroupManager != null && ! serverGroupManager.localServerIsPrimary()) {
                return false;
            } else {
                return true;
            }
        } else if (obj_history.dataSocketFlag) {
            if (dataServerDs != null) {
                return dataServerDs.isPrimaryServer();
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean doExit()	{
        return doExit(null, null);
    }
    /**
     * With unsaved changes outside the display server mode the user is asked: 0 cancels the exit
     * and returns false, 1 exits without saving, 2 or any other value saves first. Then the
     * watchdog starts, the group is left, the database closed, data clients are told to restart
     * when a restart command is set, the application is stopped, the watchdog is signalled and the
     * process exits with 0.
     */
    boolean doExit(String restartCmd, File directory)	{
        if (configDirty && ! displayServerFlag) {
            int choice = daemonUi.invokeConfirmDialog(getResourceString("confirm_Saveconfigurationchanges"));
            switch (choice) {
                case 0:
                    return false;
                case 1:
                    break;
                case 2:
                default:
                    saveHistFile();
                    break;
            }
        }
        // Shared with the watchdog, which forces an exit only if this is still false when its wait
        // ends.
        final GmsRtViewDisplayServerDs.MutBool doneFlag = new GmsRtViewDisplayServerDs.MutBool();
        ShutdownWaiterThread waiter = new ShutdownWaiterThread(doneFlag, shutdownTimeoutSec, restartCmd, directory, appManager);
        waiter.start();
        if (serverGroupManager != null) {
            serverGroupManager.shutdown();
        }
        obj_history.closeDb();
        if (restartCmd != null && dataServerDs != null) {
            dataServerDs.pushToClients("do_restart", GmsRtViewDataServer.serverPort);
        }
        stopApplication(restartCmd, directory);
        doneFlag.value = true;
        // notify needs the monitor of doneFlag, hence the synchronized block.
        synchronized (doneFlag) {
            doneFlag.notify();
        }
        System.out.flush();
        System.exit(0);
        return true;
    }

    /**
     * Exits with the stored restart command and the working directory from user.dir; doExit ends
     * the process, so the error status and message below are reached only with no command, when
     * doExit returns after a cancel, or on an exception.
     */
    public void doRestart(GmsRtViewCommandStatus status) {
        try {
            Properties pr = System.getProperties();
            if (restartCmd != null) {
                doExit(restartCmd, new File(pr.get("user.dir").toString()));
            }
        } catch (Exception e) {
            if(status!=null){
                status.status=-1;
                status.message = "ERROR, cannot restart process: " + e;
            }
            System.out.println("ERROR, cannot restart process: " + e);
        }
        if(status!=null){
            status.status=-1;
            status.message = "ERROR: cannot restart process - no restartCmd";
        }
        System.out.println("ERROR: cannot restart process - no restartCmd");

    }
    /**
     * Starts a new JVM from java.home running the launcher class from two jars under rtvHome,
     * passing the command, directory and delay. cmdStr only shows that command, quoted, in the
     * log; exec takes the array, so no shell splits the arguments. Returns false when the process
     * can't be started.
     */
    private static boolean executeRestartCmd(String restartCmd, File directory, GmsRtViewAppManager appManager) {
        String javaExe = System.getProperty("java.home") +
                                 File.separator + "bin" + File.separator + "java";
        String jarName = appManager.rtvHome + "/lib/gmsjrtvhistorian.jar" + File.pathSeparator
                                 + appManager.rtvHome + "/lib/gmsjlauncher.jar";
        String mainClassName = "com.sl.gmsjlauncher.GmsLauncher";
        String[] args = new String[] {
            javaExe, "-cp",
            jarName, mainClassName,
                            "dataserverd",
                            "-cmd:" + restartCmd,
                            "-dir:" + directory,
                            "-delay:" + restartDelaySec
        };
        String cmdStr =  javaExe + " -cp " + jarName + " " + mainClassName
                                 + " dataserverd" +
                                 " \"-cmd:" + restartCmd + '"' +
                                 " \"-dir:" + directory + '"' +
                                 " -delay:" + restartDelaySec;

        System.out.println("executing restart cmd <" + cmdStr + '>');
        try {
            // The new process is started and not waited for.
            Runtime.getRuntime().exec(args);
            return true;
        } catch (Exception e) {
            System.out.println("ERROR: Cannot execute restart commnand: " + e);
            return false;
        }
    }

    /**
     * Waits for the shutdown to finish and exits the process if it times out.
     */
    private	class ShutdownWaiterThread extends Thread {

        /**
         * Shared with doExit, which sets the value and notifies after a normal stop.
         */
        private GmsRtViewDisplayServerDs.MutBool done;
        private int timeoutSec;
        private String restartCmd = null;
        private File directory = null;
        private GmsRtViewHistorianBody owner;


        private ShutdownWaiterThread(GmsRtViewDisplayServerDs.MutBool doneFlag,
                                             int timeoutSec,
                                             String restartCmd,
                                             File directory,
                                             GmsRtViewAppManager appManager )	{
            super();
            owner = GmsRtViewHistorianBody.this;
            setName("RtvShutdownWaiter");
            this.done = doneFlag;
            this.timeoutSec = timeoutSec;
            this.restartCmd = restartCmd;
            this.directory = directory;
        }

        @Override
        public void run() {

            // A non-positive timeout turns the watchdog off. Otherwise it waits up to timeoutSec
            // seconds for the notify; if the flag is still false it launches the restart command
            // when there is one and exits with 0. Example: the default 60 gives a wait of 60000
            // ms.
            if (this.timeoutSec <= 0)	{
                return;
            }
            synchronized (done) {
                try	{
                    done.wait(this.timeoutSec * 1000);
                } catch (Exception ignore)	{
                }
            }
            if (done.value == false) {
                System.out.println("Shutdown timeout after " + this.timeoutSec + " seconds, exiting.");
                if (restartCmd != null) {
                    executeRestartCmd(restartCmd, directory, owner.appManager);
                }
                System.out.flush();
                System.exit(0);
            }
        }
    }
    /** Redirect output to console area */
    class RedirOutput extends OutputStream	{
        /**
         * Bytes gather here until a flush; a full 4096-byte buffer forces one.
         */
        private byte[] buffer = new byte[4096];
        private int count = 0;
        private String pending;
        private PrintStream target;
        private GmsRtViewHistorianBody owner;


        public RedirOutput(PrintStream target) 	{
            super();
            owner = GmsRtViewHistorianBody.this;
            this.target = target;
        }

        @Override
        public void write(int b) {
            // Each byte is stored first, and the flush happens once the buffer reaches its length.
            buffer[count ++] = (byte) b;
            if (count >= buffer.length)	{
                flush();
                // Reset again here because flush returns without clearing count when there is no
                // UI, in which case the full buffer is dropped.
                count = 0;
            }
        }

        @Override
        public void flush()	{

            // Text reaches the UI console and the original stream only as whole lines: a chunk
            // ending in a newline goes out with any held text in front of it, anything else is
            // held in pending. Example: 'abc' then 'def\n' sends 'abcdef\n' once.
            if (owner.daemonUi == null) {
                return;
            }
            if (count == 0) {
                return;
            }
            String s = new String(buffer, 0, count);
            count = 0;
            if (s.endsWith("\n"))	{
                if (pending != null)	{
                    s = pending + s;
                }
                owner.daemonUi.writeLine(s);
                pending = null;
                if (target != null)		{
                    target.print(s);
                }
            } else {
                if (pending == null)	{
                    pending = s;
                } else {
                    pending = pending + s;
                }
            }
        }
    }

    // Code to handle lock file
    private File ackFile = new File("hist.ack");
    /**
     * Both handshake files are relative to the working directory.
     */
    private File lockFile = new File("hist.lock");
    /**
     * Set by the exit_on_out_of_memory property and read in uncaughtException.
     */
    private boolean exitOnOom;
    /**
     * Read from any thread in uncaughtException; once set, any further uncaught exception exits
     * with status 1 at once.
     */
    private volatile boolean exiting;

    private boolean checkFileReady() {
        // the Historian will not parse the data until the current
        // hist.ack file is gone.
        if (ackFile.exists()) {
            return false;
        } else {
            return true;
        }
    }

    private void acknowledgeFileRead() {
        // The hist.ack file will be written (creating it if it does not exist),
        // and the hist.lock will be removed.
        try {
            // createNewFile does nothing when the file already exists, and File.delete reports
            // failure by returning false, so these messages appear only when an exception is
            // thrown.
            ackFile.createNewFile();     // acknowledge the file.
        } catch (Exception e2) {
            System.out.println("ERROR: Unable to create acknowledge file. File synchronization will not work correctly. " + e2);
        }
        try {
            lockFile.delete();		// free lock.
        } catch (Exception e3) {
            System.out.println("ERROR: Unable to delete lock file. File synchronization will not work correctly. " + e3);
        }
    }

    private void createLockFile() {
        // The hist.lock file will be created if it does not exist.
        try {
            // An existing lock file is left as it is.
            lockFile.createNewFile();	// create a lock file.
        } catch (Exception e2) {
            System.out.println("ERROR: Unable to create lock file. File synchronization will not work correctly. " + e2);
        }
    }

    /**
     * Adds .rtv to the name and turns null substitutions into an empty string, then returns the
     * first entry matching both exactly. Example: ('cfg', null) finds an entry for cfg.rtv with
     * empty substitutions.
     */
    histDisplay getDisplay(String fn, String subs, String v) {
        if (! fn.endsWith(".rtv")) {
            fn = fn + ".rtv";
        }
        if (subs == null) {
            subs = "";
        }
        Iterator<histDisplay> iter = histDisplays.iterator();
        while (iter.hasNext()) {
            histDisplay  hd = iter.next();
            if (fn.equals(hd.fileName) && subs.equals(hd.substitutions)) {
                return hd;
            }
        }
        return null;
    }
    
    /**
     * On Mac OS X, as GmsJRtView.MAC_OS_X reports, the about and quit methods of this class are
     * registered by name through reflection, so renaming them breaks registration; a failure is
     * printed and ignored.
     */
    public void registerForMacOSXEvents() {
        if (GmsJRtView.MAC_OS_X) {
            try {
                // register the about and quit handlers with the OSXAdapter
                OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[])null));
                OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("quit", (Class[])null));
            } catch (Exception e) {
                System.err.println("Error while loading the OSXAdapter:");
                e.printStackTrace();
            }
        }
    }
    
    public void about() {
        if (daemonUi != null) daemonUi.invokeAboutDialog();
    }
    public boolean quit(){
        return doExit();
    }

    /**
     * panel stays null until loadHistDisplays or loadDisplay builds it, and stays null when the
     * data server loads files on demand.
     */
    class histDisplay {
        GmsRtViewPanel panel;
        String    fileName;
        String    substitutions;
        @Override
        public String toString() {
            return fileName;
        }
    }


    /**
     * Called by the group manager; only the primary writes data, so gaining or losing primary
     * status turns writing on or off.
     */
    @Override
    public void serverStatusChangeNotify(GmsServerGroupManager mgr) {
        obj_history.writeDataFlag = mgr.localServerIsPrimary();
        if (! nogui) {
            daemonUi.refresh();
        }
    }
    //--------------------------------------------------------------------------
    // uncaught exception handling
    //--------------------------------------------------------------------------

    private boolean trackExceptions = true;
    /**
     * The default handler in place before this one was installed, kept so uncaught exceptions
     * still reach it.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Every tracked uncaught exception is appended here; Vector synchronizes its methods, so
     * appends from any thread are serialized.
     */
    Vector<GmsRtViewTroubleshoot.UncaughtExceptionInfo> uncaughtExceptions = new Vector<GmsRtViewTroubleshoot.UncaughtExceptionInfo>();
    /*
	 * Use a global exception handler to allow trapping of exceptions from Timer threads,
	 * which would otherwise not be caught.
	 */
    private void setDefaultUncaughtExceptionHandler() {
        // Makes this object the JVM-wide default handler unless it already is, remembering the
        // default it replaces.
        Thread.UncaughtExceptionHandler h = previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (h != this) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    /* Note: this method may be called on a timer thread or any other thread.
	 */
    @Override
    public void uncaughtException(Thread thread, Throwable err) {

        // During an out-of-memory exit, any further uncaught exception ends the process with
        // status 1. Otherwise the exception first goes to the thread's own handler, then either
        // starts doExit on out-of-memory when enabled and not embedded, or is recorded for
        // troubleshooting.
        if (this.exiting) {
            System.exit(1);
        }
        // The previous default is restored around the call because a thread without its own
        // handler falls back to its ThreadGroup, which looks up the default handler; with this
        // object still installed that lookup would come back here.
        if (previousHandler != this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            thread.getUncaughtExceptionHandler().uncaughtException(thread, err);
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        // Marked as exiting before doExit, so exceptions raised during the shutdown end the
        // process at once.
        if (err instanceof OutOfMemoryError && exitOnOom && ! appManager.embeddedFlag) {
            this.exiting = true;
            System.out.println("");
            System.out.println("Exiting due to OutOfMemoryException.");
            doExit();
        } else if (this.trackExceptions) {
            uncaughtExceptions.add(new GmsRtViewTroubleshoot.UncaughtExceptionInfo(thread, err));
        }
    }
}
