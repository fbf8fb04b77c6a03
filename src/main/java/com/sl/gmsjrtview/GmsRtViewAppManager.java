package com.sl.gmsjrtview;

import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjproperties.GmsRtvProperties;
import com.sl.gmsjproperties.GmsRtvPropertiesHandler;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPopupListener;

import java.applet.Applet;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener,
        GmsRtvPropertyHandler, GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback,
        GmsRunPopupListener {

    public static boolean redirectingToLogFile = false; // class variable

    private String appName;
    private String baseAppName;

    private String dataServerPassword;

    public String rtvHome = null;
    public String component = "Viewer-Builder";

    private GmsRtViewUIInt uiInterface;
    private GmsMessageListener messageListener;
    private GmsMouseListener mouseListener;
    private GmsMouseMotionListener mouseMotionListener;

    private GmsRtViewJmxAgent jmxAgent = null;

    public boolean noError = false;

    String optionsFileName = "OPTIONS.ini";

    String colorsFileName = "COLORS.ini";

    public static boolean closeSubPanelsOnClose = true;

    public GmsRtViewPanel mainRtvPanel = null;

    public boolean allowMultipleDisplayPanels = false;

    public String configFileName = "PANELS.ini";
    public String userConfigFileName = null;

    public boolean useTabs = false;

    public boolean useCardPanel = false;
    public String firstCardPanelName = null;

    public boolean useTreePanel = false;

    public String mainWindowTitle = null;

    private Hashtable<String, GmsRtViewPanel> panelTable;

    private boolean dataUpdating = false;
    private boolean synchronizing = false;

    public boolean redrawAlwaysFlag = true;

    public String defaultTimeZone = null;
    private TimeZone timeZone = null;

    private boolean renderDebugEnabled = false;

    public boolean cmdTraceFlag = false;

    private Applet applet;

    private Vector<String> mainArguments = new Vector<>();
    private Vector<String> extraArguments = new Vector<>();

    public boolean dataEnabled = true;

    public boolean displayPaused = false;

    public boolean antiAliasEnabled = true;

    private Hashtable<String, String> optionValues = new Hashtable<>();

    int optionCount;

    public boolean historyFlag = true;
    public String historyDbName = "RTVHISTORY";
    public String historyTableName = "HISTORY";

    public boolean dataServerFlag;
    public boolean dataServerViewerOnlyFlag;
    public int xmlRedirect;
    private ArrayList<String> dataServerSpecs;
    private String dataServerSpec;

    public boolean singleClickFlag = true;

    public int confirmFlag = 0;

    public String optionFileDir = null;

    public boolean showSaveXmlBtn = false; // If true, show the "Save XML" button

    public boolean usePropsInAppOptions = false;

    private GmsRtViewDsManager dsManager;

    Vector<String> cachedNames = new Vector<>();
    Vector<String> cachedValues = new Vector<>();

    private boolean addCustomDsToManager = false;
    public String customDsName = null;
    private boolean modelFlag49 = false;
    GmsRtViewDs dataSource;

    private boolean modelFlag50 = false;
    GmsRtViewXmlDs xmlDs;

    private boolean modelFlag51 = false;
    private boolean jmsLicensed = false;
    private boolean emsLicensed = false;
    private boolean modelFlag54 = false;
    private boolean jmxLicensed = false;
    private boolean modelFlag56 = false;
    private boolean lbmLicensed = false;
    private boolean modelFlag58 = false;
    private boolean cacheLicensed = false;
    private boolean alertLicensed = false;
    private boolean ibmLicensed = false;
    private boolean licensed = false;
    private boolean modelFlag63 = false;
    private boolean modelFlag64 = false;
    private boolean modelFlag65 = false;
    private boolean log4jLicensed = false;
    private boolean modelFlag67 = false;
    private boolean highContrast = false;
    private boolean agentLicensed = false;
    private boolean cmdbLicensed = false;
    private boolean modelFlag71 = false;
    private boolean httpRestLicensed = false;
    private boolean httpLicensed = false;

    public GmsRtViewFunctionDs functionDs;

    public GmsRtViewLocalDs localDs;

    public boolean useCacheDsFlag = true;

    public boolean useAlertDsFlag = true;

    public boolean enableMouseOverListeners = true;

    private Vector<GmsMouseMotionListener> mouseOverListeners = new Vector<>();

    public Vector<GmsRtViewFunctionDescriptor> functionDescriptors;
    private GmsRtViewPanel functionPanel;

    public GmsRtViewGlobalsManager globMgr;

    public boolean printTime = true;

    public boolean useLog4j = false;
    public boolean showLogCat = false;
    public String currentLogCatStr = "rtview";

    public RTVLog rtvLog = null;
    private String log4jPropFile = "sl.log4j.properties";
    private String log4jPropFileAlt = "sl.log4j.properties";
    public RTVLog.RTVLog4jLevel log4jLevel = RTVLog.RTVLog4jLevel.INFO;

    public boolean loggerInitialized = false;

    public static HashMap<String, LogEntry> dsMap = new HashMap<String, LogEntry>();

    public GmsRtViewPrintStream rtvOut = null;

    public DateFormat dateFormat = null;
    public String customRtvAppManagerClassName = "MyRtvAppManager";
    GmsRtViewCustomRtvAppManager customAppManager = null;
    boolean dateFormatSet = false;
    public String customRtViewManagerClassName = "MyRtViewManager";
    boolean initialized = false;

    public String customCommandHandlerClassName = "MyCommandHandler";
    private GmsRtViewCustomCommandHandler customCommandHandler = null;
    private boolean customHandlerLoadAttempted = false;

    public String customMessageHandlerClassName = "MyMessageHandler";
    private GmsRtViewCustomMessageHandler customMessageHandler = null;
    private boolean customMessageHandlerLoadAttempted = false;

    private static boolean staticInitDone = false;
    private static GmsRtViewModelDesc modelDesc = null;

    public boolean dsEnabled = true;

    private String licenseNamePart1 = "li";
    private String licenseNamePart2 = "cen";
    private String licenseNamePart3 = "se";
    private String licenseTextSuffix = ".txt";
    private String licenseJaSuffix = "_ja";
    private String licenseFileExtension = ".ini";

    boolean emsMgrEditableFlag = true;

    private String commandUser = null;
    private String commandPassword = null;

    public boolean swingEnabled = true;

    boolean processingFlag = false;

    private GmsRoleManager roleManager = null;
    GmsUserManager userManager = null;
    private boolean rtvCredentialsSet;

    private String rtvUser;
    private String rtvPass;
    private String rtvSign;
    private String rtvRole;

    private int clientType = GmsRtViewDs.NO_LOGIN;

    private boolean saveUsersFlag = false;

    String lastErrorMessage = null;

    String rolesFileName = null;

    public String subToNotSave = null;

    private static String versionString = "Unknown Version";
    private static String dateString = "Unknown Date";
    private static String unknownConfiguration = "Unknown Configuration";
    private static String releaseTypeValue = null;
    private static String microVersionValue = null;
    private static String buildString = "Unknown Build";
    private static String derivName = null;
    private static String derivVersion = null;
    private static String derivDate = null;
    private static String currentConfiguration = null;
    private static String derivReleaseType = null;
    private static String derivMicroVersion = null;
    private static boolean initDone = false;

    private static boolean extensionsLoaded = true;

    static String defaultTitle = "SL-GMS RTView API";

    static long productBuild = 8780109L;
    static int buildId = 16473;
    public boolean rtvDebugFlag = false;

    private static GmsRtViewAppManager instance = null;

    public static Applet ownerApplet = null;
    public boolean embeddedFlag;
    private boolean exitRequested;

    private String reportDirectory = null;

    private boolean heartbeatEnabled = false;
    private int heartbeatPeriod = 0;
    private String heartbeatCommand = null;
    private HeartbeatRunner heartbeatRunner;

    private String appTitle = null;

    public String customWindowTitle = "";

    public int displayCacheMax = 5;

    private boolean dataChanged;

    private int standbyMode = 0;

    private int resizeMode = 0;

    boolean keepAspectRatio = false;

    public Scheduler scheduler;

    private boolean dumpFormats;

    public FontExtender fontExtender;

    private String[] extraStyleSheets = null;

    public String[] builtInStyleSheets =
            { "rtv_3d.rts", "rtv_darkstyles.rts", "rtv_flat.rts", "rtv_rounded.rts" };

    GmsRtViewStyleSheetHandler styleSheetHandler = new GmsRtViewStyleSheetHandler();

    public boolean applyStylesToEditWindow = true;

    public boolean fxReplace;

    boolean fxReplaceFlag;

    private volatile AtomicBoolean propUpdateInProgress = new AtomicBoolean(false);

    private long propUpdateStartTime = 0L;

    public static final String PROP_PREFIX = "sl.rtview.";

    public GmsRtvProperties propertyTable = null;
    public GmsRtvProperties prevPropertyTable = null;

    public boolean tracePropQueries = false;

    private boolean propTimingFlag = false;

    public boolean tracePropInfo = false;

    GmsRtvPropertiesHandler propertiesHandler = null;

    public GmsRtvPropertyHandler customPropHandler = null;

    private Hashtable<String, GmsRtvPropertyInfo> propertyInfoTable = null;
    private GmsTabularData systemPropsTable = null;
    private GmsTabularData propInfoTable = null;

    private int listVersionsMode = 0;

    public static boolean hmUseOldAdjust = false;

    public static final String UNNAMED_DISPLAY = "unnamed.rtv";

    public static boolean useOldObjectGridStyleSheetBehavior = false;

    private boolean debugEnabled = false;

    private boolean globalsLoaded;

    private long lastSynchTime = 0L;

    private long maxSynchRate = 0L;

    private GmsTabularData versionTable = null;

    boolean configLoaded = false;

    private int panelSerial = 0;

    private Stack<GmsRtViewPanel> panelStack = new Stack<>();

    Object lock = new Object();

    public boolean compactFlag = false;

    private PrintWriter xmlWriter;

    private String xmlFileName;

    private File tempFile;

    static String xmlHeader = "<?xml version=\"1.0\"?>";

    static String datasetOpenTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">";

    static String datasetCloseTag = "</dataset>";

    private static String lineSeparator = "\n";

    private Object writeLock = new Object();

    static
    {
        String lineSep = System.getProperty("line.separator");
        if (lineSep != null) lineSeparator = lineSep;
    }

    public GmsRtViewAppManager(GmsMessageListener listener)
    {
        this.messageListener = listener;
        if (listener instanceof GmsMouseListener)
        {
            mouseListener = (GmsMouseListener) listener;
        }

        if (listener instanceof GmsMouseMotionListener)
        {
            mouseMotionListener = (GmsMouseMotionListener) listener;
        }

        panelTable = new Hashtable<>();

        dsManager = new GmsRtViewDsManager();

        globMgr = new GmsRtViewGlobalsManager(this);

        GmsNetRunPanel.statusPanelEnabled = false;

        if (!staticInitDone) initModelDesc();

        instance = this;
    }

    public static GmsRtViewAppManager getInstance()
    {
        return instance;
    }

    public static void printVersion(String suffix)
    {
        if (!staticInitDone) initModelDesc();

        String title = null;
        String releaseTag;

        if (modelDesc.gete9man() != null)
        {
            releaseTag = modelDesc.getr9tsger();
            if (releaseTag != null)
                title = modelDesc.gete9man() + "(" + releaseTag + ") RTView(R)";
            else
                title = modelDesc.gete9man() + " RTView(TM)";
        }
        else
        {
            title = "RTView(R)";
        }

        if (suffix != null && !suffix.equals("")) title = title + " " + suffix;

        if (!initDone) loadVersionInfo();

        StringBuilder sb = new StringBuilder();
        if (derivName != null && derivName.trim().length() > 0)
        {
            sb.append(title);
            sb.append(" - ");
            sb.append(derivName);
            System.out.println(sb.toString());
            sb.setLength(0);
            sb.append("Version: ");
            sb.append(derivVersion);
            if (derivReleaseType != null)
            {
                sb.append(" ");
                sb.append(derivReleaseType);
                if (derivMicroVersion != null)
                {
                    sb.append(" ");
                    sb.append(derivMicroVersion);
                }
            }
            sb.append(", ");
            sb.append(derivDate);
            System.out.println(sb.toString());
            System.out.println("Build Number: " + buildString);
        }
        else
        {
            sb.setLength(0);
            sb.append(title);
            System.out.println(sb.toString());
            sb.setLength(0);
            sb.append("Version: ");
            sb.append(versionString);
            if (releaseTypeValue != null)
            {
                sb.append(" ");
                sb.append(releaseTypeValue);
                if (microVersionValue != null)
                {
                    sb.append(" ");
                    sb.append(microVersionValue);
                }
            }
            sb.append(", ");
            sb.append(dateString);
            System.out.println(sb.toString());
            System.out.println("Build Number: " + buildString);
        }
        printCopyright();
    }

    public static final void printCopyright()
    {
        if (modelDesc.gett9hgirypoc() != null)
        {
            System.out.println(modelDesc.gett9hgirypoc());
        }
        if (modelDesc.get2t9hgirypoc() != null)
        {
            System.out.println(modelDesc.get2t9hgirypoc());
        }
        System.out
                .println("Copyright (c) 2001-2019 Example Vendor Inc. All Rights Reserved.");
    }

    private static void loadVersionInfo()
    {
        String line;

        BufferedReader reader = GMS.openBufferedReader("version_info.txt");
        if (reader == null) return;

        initDone = true;

        while (true)
        {
            line = null;
            try
            {
                line = reader.readLine();
            }
            catch (IOException ioe)
            {
                // Nothing to do here
            }
            if (line == null) break;
            if (line.startsWith("#")) continue; // Ignore comment lines
            if (line.startsWith("VersionNumber: "))
            {
                versionString = line.substring("VersionNumber: ".length()).trim();
            }
            else if (line.startsWith("VersionDate: "))
            {
                dateString = line.substring("VersionDate: ".length()).trim();

            }
            else if (line.startsWith("ConfigString: "))
            {
                unknownConfiguration = line.substring("ConfigString: ".length()).trim();

            }
            else if (line.startsWith("ReleaseType"))
            {
                releaseTypeValue = line.substring("ReleaseType: ".length()).trim();

            }
            else if (line.startsWith("MicroVersion"))
            {
                microVersionValue = line.substring("MicroVersion: ".length()).trim();

            }
            else if (line.startsWith("DerivName: "))
            {
                derivName = line.substring("DerivName: ".length()).trim();
            }
            else if (line.startsWith("DerivVersion: "))
            {
                derivVersion = line.substring("DerivVersion: ".length()).trim();
            }
            else if (line.startsWith("DerivDate: "))
            {
                derivDate = line.substring("DerivDate: ".length()).trim();
            }
            else if (line.startsWith("DerivConfig: "))
            {
                currentConfiguration = line.substring("DerivConfig: ".length()).trim();

            }
            else if (line.startsWith("DerivReleaseType"))
            {
                derivReleaseType = line.substring("DerivReleaseType: ".length()).trim();

            }
            else if (line.startsWith("DerivMicroVersion"))
            {
                derivMicroVersion = line.substring("DerivMicroVersion: ".length()).trim();

            }
            else if (line.startsWith("BuildNumber: "))
            {
                buildString = line.substring("BuildNumber: ".length()).trim();
                if (buildString == null || buildString.trim().length() == 0)
                    buildString = "Unknown Build";
            }
        }
    }

    public String getMedia()
    {
        if (GMS.isApplet()) return null;
        if (rtvHome == null) return null;
        File homeDir = new File(rtvHome);
        // Accepts names made of "MM" followed by four digits
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name)
            {
                if (name.startsWith("MM") && name.length() == 6)
                {
                    char[] charArr = name.substring(2).toCharArray();
                    for (int i = 0; i < charArr.length; i++)
                    {
                        if (!Character.isDigit(charArr[i])) return false;
                    }
                    return true;
                }

                return false;
            }
        };

        try
        {
            File[] files = homeDir.listFiles(filter);
            if (files == null || files.length < 1) return null;
            return files[0].getName();
        }
        catch (SecurityException se)
        {
        }
        return null;
    }

    public static final String getConfiguration()
    {
        if (!initDone) loadVersionInfo();

        return unknownConfiguration;
    }

    public static final String getVersionNumber()
    {
        if (!initDone) loadVersionInfo();

        return versionString;
    }

    public static final String getReleaseType()
    {
        if (!initDone) loadVersionInfo();

        return releaseTypeValue;
    }

    public static final String getMicroVersion()
    {
        if (!initDone) loadVersionInfo();

        if (releaseTypeValue != null) return microVersionValue;
        return null;
    }

    private static void initModelDesc()
    {
        if (ownerApplet == null) ownerApplet = GMS.getOwnerApplet();
        modelDesc = new GmsRtViewModelDesc(ownerApplet);
        staticInitDone = true;
    }

    public Image getn9ociniw()
    {
        if (modelDesc.getn9ociniw() != null)
        {
            return modelDesc.getn9ociniw();
        }
        return GMS.getImageFromPackage("com/sl/gmsjrt/winicon.gif");
    }

    protected boolean setLog4jPropertyFileFromCP(String log4jPropFileCP)
    {
        boolean bl = true;
        if (useLog4j && !loggerInitialized)
        {
            Class<?> log4jPropertyConfiguratorClass = null;
            URL propertiesFileUrl = this.getClass().getResource(log4jPropFileCP);
            if (propertiesFileUrl != null)
            {
                try
                {
                    log4jPropertyConfiguratorClass =
                            Class.forName("org.apache.log4j.PropertyConfigurator");
                    Method m = log4jPropertyConfiguratorClass.getMethod("configureAndWatch",
                            Class.forName("java.net.URL"));
                    m.invoke(null, propertiesFileUrl);
                }
                catch (Exception exc)
                {
                    bl = false;
                }
            }
            else
            {
                bl = false;
            }
        }
        return bl;
    }

    protected String setLog4jPropertyFileFromFileSystem(String lgfile, String lgfileAlt)
    {
        boolean success = true;
        String propertiesFileName = null;

        try
        {
            rtvHome = System.getProperty("RTV_HOME");
        }
        catch (SecurityException se)
        {
            rtvHome = null;
        }

        if (useLog4j && !loggerInitialized)
        {
            String propertiesFile = lgfile;
            File propFile = new File(lgfile);
            String propertiesFileAlt = lgfileAlt;
            File propFileAlt = null;
            if (lgfileAlt != null) propFileAlt = new File(lgfileAlt);
            String propertiesFileLib = rtvHome + "/lib/" + lgfile;
            File propFileLib = new File(propertiesFileLib);
            Class<?> log4jPropertyConfiguratorClass = null;

            if (propFile != null && propFile.exists())
            {
                propertiesFileName = propertiesFile;
            }
            else if (propFileAlt != null && propFileAlt.exists())
            {
                propertiesFileName = propertiesFileAlt;
            }
            else if (propFileLib != null && propFileLib.exists())
            {
                propertiesFileName = propertiesFileLib;
            }
            else
            {
                success = false;
                System.out.println(
                        "The file: " + lgfile + " could not be found to use as the Log4j Properties file.");
                if (lgfileAlt != null)
                    System.out.println(
                            "The file: " + lgfileAlt + " could not be found to use as the Log4j Properties file.");
                System.out.println(
                        "The file: " + lgfile + " was not in the current directory or the " + rtvHome + "/lib/ directory. Log4j defaults will be used.");
            }

            if (success)
            {
                try
                {
                    log4jPropertyConfiguratorClass =
                            Class.forName("org.apache.log4j.PropertyConfigurator");
                    Method m =
                            log4jPropertyConfiguratorClass.getMethod("configureAndWatch", Class.forName("java.lang.String"));
                    m.invoke(null, propertiesFileName);
                }
                catch (Exception e)
                {
                    success = false;
                    System.out.println("An Exception was thrown when attempting to use " + lgfile + " as the Log4j Properties file. Log4j defaults will be used.");
                    System.out.println(e.getMessage());
                }
            }
        }
        return propertiesFileName;
    }

    //
    // Methods for maintaining subsystem logging
    //

    private LogEntry findLogEntry(String subsystem)
    {
        return dsMap.get(subsystem);
    }

    public void addLoggingEntry(String subsystem, int level, boolean traceOnly, GmsRtViewDs ds)
    {
        LogEntry logEntry = findLogEntry(subsystem);
        if (logEntry == null)
        {
            logEntry = new LogEntry(subsystem, level, traceOnly, ds);
            dsMap.put(subsystem, logEntry);
        }
    }

    public void deleteLoggingEntry(String subsystem)
    {
        LogEntry logEntry = findLogEntry(subsystem);
        if (logEntry != null)
        {
            dsMap.remove(subsystem);
        }
    }

    Image getBigLogoImage()
    {
        if (modelDesc.getn9ocituoba() != null) return modelDesc.getn9ocituoba();
        return GMS.getImageFromPackage("com/sl/gmsjrtview/sl_logo_big.gif");
    }

    Image getSmallLogoImage()
    {
        if (modelDesc.getn9ocireweiv() != null) return modelDesc.getn9ocireweiv();
        return GMS.getImageFromPackage("com/sl/gmsjrtview/sl_logo.gif");
    }
}
