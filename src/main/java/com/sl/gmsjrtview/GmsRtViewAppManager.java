package com.sl.gmsjrtview;

import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjproperties.GmsRtvProperties;
import com.sl.gmsjproperties.GmsRtvPropertiesHandler;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsColorManager;
import com.sl.gmsjrt.GmsControl;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsFillPatternManager;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelOptions;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrtvreport.GmsReportHelper;
import com.sl.gmsjrtvreport.GmsReportOptions;
import com.sl.gmsjrtvreport.GmsReportWriter;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import com.sl.gmsjxml.GmsXMLUtil;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The GMS RunTime App Manager is the interface structure
 * between a GMS RunTime application and the GMS RunTime RTView.
 */
// Application manager for runtime views: dispatches messages, executes commands,
// asks for command confirmation and handles command results.
/*
 * The application manager class manages properties and command lines
 * args, applet parameters, etc.
 */
public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener,
        GmsRtvPropertyHandler, GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback,
        GmsRunPopupListener {

    public static boolean redirectingToLogFile = false; // class variable

    private String appName;
    private String baseAppName;

    private String dataServerPassword;
    public String component = "Viewer-Builder";
    private GmsMessageListener messageListener;
    private GmsMouseMotionListener mouseMotionListener;

    private GmsRtViewJmxAgent jmxAgent = null;

    public boolean noError = false;

    public static boolean closeSubPanelsOnClose = true;

    public boolean allowMultipleDisplayPanels = false;

    public String configFileName = "PANELS.ini";
    public String userConfigFileName = null;

    public boolean useTabs = false;

    public boolean useCardPanel = false;
    public String firstCardPanelName = null;

    public boolean useTreePanel = false;

    public String mainWindowTitle = null;

    private boolean renderDebugEnabled = false;

    private Applet applet;
    private Vector<String> extraArguments = new Vector<>();

    private Hashtable<String, String> optionValues = new Hashtable<>();

    int optionCount;
    public String historyDbName = "RTVHISTORY";
    public String historyTableName = "HISTORY";
    public boolean dataServerViewerOnlyFlag;
    public int xmlRedirect;
    private ArrayList<String> dataServerSpecs;

    public String optionFileDir = null;

    public boolean showSaveXmlBtn = false; // If true, show the "Save XML" button
    private boolean modelFlag49 = false;
    GmsRtViewDs dataSource;

    private boolean modelFlag50 = false;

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

    public boolean useAlertDsFlag = true;

    public Vector<GmsRtViewFunctionDescriptor> functionDescriptors;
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
    boolean dateFormatSet = false;
    public String customRtViewManagerClassName = "MyRtViewManager";

    public String customMessageHandlerClassName = "MyMessageHandler";
    private GmsRtViewCustomMessageHandler customMessageHandler = null;
    private boolean customMessageHandlerLoadAttempted = false;

    private static boolean staticInitDone = false;
    private static GmsRtViewModelDesc modelDesc = null;

    public boolean dsEnabled = true;
    private String licenseNamePart2 = "cen";
    private String licenseNamePart3 = "se";
    private String licenseTextSuffix = ".txt";
    private String licenseJaSuffix = "_ja";
    private String licenseFileExtension = ".ini";

    boolean emsMgrEditableFlag = true;
    private String commandPassword = null;

    public boolean swingEnabled = true;

    boolean processingFlag = false;
    GmsUserManager userManager = null;
    private String rtvPass;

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
    private HeartbeatRunner heartbeatRunner;

    private String appTitle = null;

    public String customWindowTitle = "";

    private boolean dataChanged;

    private int resizeMode = 0;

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

    public static final String PROP_PREFIX = "sl.rtview.";

    private Hashtable<String, GmsRtvPropertyInfo> propertyInfoTable = null;
    private GmsTabularData systemPropsTable = null;
    private GmsTabularData propInfoTable = null;

    public static final String UNNAMED_DISPLAY = "unnamed.rtv";

    private boolean globalsLoaded;

    private long lastSynchTime = 0L;

    private long maxSynchRate = 0L;

    private GmsTabularData versionTable = null;

    boolean configLoaded = false;

    private int panelSerial = 0;

    private Stack<GmsRtViewPanel> panelStack = new Stack<>();

    Object lock = new Object();

    private PrintWriter xmlWriter;

    private String xmlFileName;

    private File tempFile;

    static String datasetOpenTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">";

    static String datasetCloseTag = "</dataset>";

    private static String lineSeparator = "\n";

    private Object writeLock = new Object();

    static
    {
        String lineSep = System.getProperty("line.separator");
        if (lineSep != null) lineSeparator = lineSep;
    }

    /**
     * A listener that also implements the mouse interfaces receives mouse events through this
     * manager.
     */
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

        // The static instance is the most recently constructed manager.
        instance = this;
    }

    public static GmsRtViewAppManager getInstance()
    {
        return instance;
    }

    /**
     * When a derived name is present, the derived version lines are printed instead of the base
     * ones.
     */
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

    /**
     * Only "key: value" lines are used and lines starting with # are skipped. initDone is set only
     * when the file opens, so while it is missing every getter retries and gets the defaults.
     */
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

    /**
     * Matches names of "MM" followed by four digits, such as "MM1234". The first match in listing
     * order is returned, or null for applets, with no home, or with no match.
     */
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

    /**
     * The micro version is reported only together with a release type.
     */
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

    /**
     * Returns true when log4j is off or already initialized, which counts as nothing left to do.
     */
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

    /**
     * Returns the file actually used, or null when none was found or configuration failed. As a
     * side effect rtvHome is reset from RTV_HOME.
     */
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

    /**
     * The first registration of a subsystem wins; later calls do not replace it. dsMap is static
     * and shared by all managers.
     */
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

	public String gete9mannocireweiv()
	{
		if (modelDesc.gete9mannocireweiv() != null) return modelDesc.gete9mannocireweiv();
		return "com/sl/gmsjrtview/sl_logo.gif";
	}

	Image loadDefaultImage()
	{
		if (modelDesc.getn9ocilru() != null) return modelDesc.getn9ocilru();
		return GMS.getImageFromPackage("com/sl/gmsjrtview/url.gif");
	}

	public String gete9mannocilru()
	{
		if (modelDesc.gete9mannocilru() != null) return modelDesc.gete9mannocilru();
		return "com/sl/gmsjrtview/url.gif";
	}

	public String gett9hgirypoc()
	{
		return modelDesc.gett9hgirypoc();
	}

	public String get2t9hgirypoc()
	{
		return modelDesc.get2t9hgirypoc();
	}

	public String gett9catnoctuoba()
	{
		if (modelDesc.gett9catnoctuoba() != null) return modelDesc.gett9catnoctuoba();
		return getResourceString("d_About_Label_ForMoreInfo");
	}
	private String licenseSuffix = ".txt";
	private String japaneseSuffix = "_ja";

/** return the configured license file name, or build it based on locale settings */
private String getLicenseFileName()
{
	String logProperties = modelDesc.gete9lifesnecil();
	if (logProperties != null) return logProperties;
	Locale currentLocale = Locale.getDefault();
	// Japanese locales use the _ja variant of the file name
	String log4jFileName;
	if (currentLocale.getLanguage().equals("ja")
			|| currentLocale.getISO3Language().equals("jpn"))
	{
		log4jFileName = licenseNamePart1+licenseNamePart2+licenseNamePart3+japaneseSuffix+licenseSuffix;
	}
	else
	{
		log4jFileName = licenseNamePart1+licenseNamePart2+licenseNamePart3+licenseSuffix;
	}
	return log4jFileName;
}
	String auxiliaryText = null;

	static long numericId = 8780109L;
	private static boolean environmentValidated = false;

	/**
	 * System property overrides are read first because they decide log4j use and file names.
	 * System.out is redirected before RTVLog is created, and log4j is configured last because it
	 * logs through RTVLog.
	 */
	public void preInitialize(String component)
	{	this.component = component;
		readSystemPropertyOverrides();
		initializeDateFormat();
		initializeSystemRedirect();
		rtvLog = new RTVLog(this);
		configureLog4j(log4jFileName, log4jFileDefaultName);
		if (!useLog4j)
		{	System.out.println("Logging redirected for System.out and System.err. Log4j is not in use.");
			if (printTime && dateFormat != null)
				System.out.println("... started at " + dateFormat.format(Long.valueOf(System.currentTimeMillis())));
		}
		if ("Viewer-Builder".equalsIgnoreCase(component))
		{	printVersion(component);
			System.out.println("");
			printUseLimitations();
		}
	}

	/** print the restrictions on use notice */
	private void printUseLimitations()
	{
		System.out.println("Limitations On Use: Use, duplication, or disclosure by the U.S. Government is");
		System.out.println("subject to restrictions as set forth in the Technical Data - Commercial Items ");
		System.out.println("clause at DFARS 252.227-7015, the Rights in Data - General clause at FAR ");
		System.out.println("52.227-14, and any other applicable provisions of the DFARS, FAR, or the ");
		System.out.println("NASA FAR supplement.");
		System.out.println("");
	}

	/**
	 * When setProductName has cleared extensionsLoaded, the environment check waits until
	 * initializeData. The custom app manager is looked up only once; a missing class is silent.
	 */
	public void initialize()
	{	GmsCs.traceTimestampFlag = false;
		GMS.initialize(GmsRtViewAppManager.class);
		GmsNetLink.spreadMultipleLinksFlag = true;
		GmsNetLink.globalLinkType = 0;
		
		resolveRtvHome();
		if (extensionsLoaded) validateEnvironment();
		if (!environmentValidated)
			initNativeSupport();

		// create rtview mbeans
		jmxAgent = null;
		try
		{ jmxAgent = new GmsRtViewJmxAgent(this);
		}
		catch (Exception e)
		{	if (!GMS.isApplet()) System.out.println("ERROR: cannot create RTView MBeans: " + e.getMessage());
		}

		// load the optional class with model-specific customizations
		if (customAppManager == null && !customAppManagerInitAttempted)
		{	customAppManagerInitAttempted = true;
			try
			{	customAppManager = (GmsRtViewCustomRtvAppManager)GMS.newObjectByClassName(customRtvAppManagerClassName);
				customAppManager.initialize(this);
			}
			catch (ClassNotFoundException e) { }
			catch (Exception e) // applet security exception
			{	if (e.getClass().getName().equals("java.security.AccessControlException"))
					System.out.println("ERROR: Unable to load "+customRtvAppManagerClassName+". Pack it into one of your applet jars and restart the browser.");
				else System.out.println("Unable to load "+customRtvAppManagerClassName+": "+e);
			}
		}
		// try to load the custom file handler
		getCustomFileHandler();
		initializeOptions(optionsFileName);
		// set colors
		initializeOptions(colorsFileName);
	}

	// one-time set-up for this process: initialize() runs it until the environment is marked validated
	private void initNativeSupport()
	{	environmentValidated = true;
	}

//----------configure logging support ---------------------------------
	public boolean printTime = true;	/* print time when logging to file */
	public boolean useLog4j = false;	/* if true log4j.jar must be on Java Classpath */
	private	String log4jFileName = "sl.log4j.properties";
	private String log4jFileDefaultName = "sl.log4j.properties";
	boolean customAppManagerInitAttempted = false;

//----------end configure logging support --------------------------
	public void initializeSystemRedirect()
	{
		// route System.err to the same stream as System.out
		try
		{	rtvOut = new GmsRtViewPrintStream(System.out, this);
			System.setOut(rtvOut);
			System.setErr(System.out);
		}
		catch (Exception e)
		{	System.out.println("ERROR: can't set System.out: "+ e);
		}
	}
	
	public void initializeDateFormat()
	{
		//== begin Time Format settings
		try
		{	SimpleDateFormat dateFormatter1 = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS z");
		
			dateFormat = (SimpleDateFormat)dateFormatter1;
			dateFormatter2 = null;
		}
		catch (Exception ex)
		{	dateFormat = new SimpleDateFormat();
		}
			
		dateFormat.setTimeZone(java.util.TimeZone.getDefault());
		//== end Time Format settings
	}

	/**
	 * Each property is read in its own try block, so a security exception on one does not stop the
	 * rest.
	 */
	private void readSystemPropertyOverrides()
	{
		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.optionsFileName");
			if (propertyValueStr != null)
				optionsFileName = propertyValueStr;
		}
		catch (Exception ex)
		{
		}

		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.optionsFileDir");
			if (propertyValueStr != null)
				optionFileDir = propertyValueStr;
		}
		catch (Exception ex)
		{
		}

		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.customRtvAppManagerClassName");
			if (propertyValueStr != null)
				customRtvAppManagerClassName = propertyValueStr;
		}
		catch (Exception ex)
		{
		}

		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.logTime");
			if (propertyValueStr != null)
				printTime = new Boolean(propertyValueStr).booleanValue();
		}
		catch (Exception ex)
		{
		}

		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.showLogCategory");
			if (propertyValueStr != null)
				showLogCat = new Boolean(propertyValueStr).booleanValue();
		}
		catch (Exception ex)
		{
		}

		try
		{
			// redirectingToLogFile is set by redirCheck, which must run before this method for
			// -logfile to take precedence over log4j.
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.useLog4j");
			if (propertyValueStr != null)
			{	if (propertyValueStr.equalsIgnoreCase("true"))
				{	if (!redirectingToLogFile)
						useLog4j = true;
					else
					// -logfile redirection and Log4j should not both be used
					{	useLog4j = false;
						System.out.println("ERROR: log4j configuration ERROR - com.sl.rtview.useLog4j is set to true but -logfile redirection is in use. Log4j will not be used.");
					}
				}	
			}
		}
		catch (Exception ex)
		{
		}
		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.log4jFile");
			if (propertyValueStr != null)
				log4jFileName = new String(propertyValueStr);
			else
			if (useLog4j)
				System.out.println("Log4j Log Properties is not set. The default Log Properties file will be used.");
		}
		catch (Exception ex)
		{
		}
		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.log4jFileDefault");
			if (propertyValueStr != null)
				log4jFileDefaultName = new String(propertyValueStr);
		}
		catch (Exception ex)
		{
		}
// allow overriding of RTVLog level from System Property
		try
		{
			String propertyValueStr = (String) System.getProperties().getProperty("com.sl.rtview.RTVLog4jLevel");
			if (propertyValueStr != null)
			{	if (!redirectingToLogFile)
				{	String levelStr = applyLog4jLevel(propertyValueStr);
					// warn if level does not show all the info from RTVLog messages
					if (!levelStr.equalsIgnoreCase("INFO"))
						System.out.println("When the Log4j RTVLog4jLevel is set to other than INFO, be sure to change the log4j.properties (or similar) appender filter level to the same or higher.");
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Configuration order: a classpath resource, then the file system (name, alternate,
	 * RTV_HOME/lib), then a reflective console appender. Reflection keeps log4j optional on the
	 * classpath. Any failure in the fallback turns log4j off.
	 */
	private void configureLog4j(String log4jFileNameArg, String log4jFileDefaultNameArg)
	{
		if (useLog4j && !loggerInitialized)
		{
			RTVLog.appMgr = this;
			
			// set from file in classpath as first priority
			if (setLog4jPropertyFileFromCP(log4jFileNameArg))
			{
				this.log4jFileName = log4jFileNameArg;
				loggerInitialized = true;
				RTVLog.log("[rtview] ", "Log4j is being used with "+log4jFileNameArg+" from the Classpath as the configuration file.");
				return;
			}
			// otherwise set from a file in the file system
			else
			{
				this.log4jFileName = log4jFileNameArg;
				String activeLog4jFileName = setLog4jPropertyFileFromFileSystem(log4jFileName, log4jFileDefaultNameArg);
				if (activeLog4jFileName != null) // success
				{
					this.log4jFileName = activeLog4jFileName;
					loggerInitialized = true;
					RTVLog.log("[rtview] ", "Log4j is being used with "+activeLog4jFileName+" as the configuration file.");
					return;
				}
			}
			
			// fall back to a console appender configured through reflection
			try
			{	Class patternLayoutClass = Class.forName("org.apache.log4j.PatternLayout");
				Class[] params = new Class[1];
				params[0] = Class.forName("java.lang.String");
				Constructor patternLayoutConstr = patternLayoutClass.getConstructor(params);
				Object[] args = new Object [1];
				args[0] = new String("%d %-5p - rtv_default %m%n");
				Object patternLayoutObj = patternLayoutConstr.newInstance(args);

				Class consoleAppenderClass = Class.forName("org.apache.log4j.ConsoleAppender");
				Class[] params2 = new Class[1];
				params2[0] = Class.forName("org.apache.log4j.Layout");
				Constructor consoleAppenderConstr = consoleAppenderClass.getConstructor(params2);
				Object[] args2 = new Object [1];
				args2[0] = patternLayoutObj;
				Object consoleAppenderObj = consoleAppenderConstr.newInstance(args2);

				Method setNameMethod = consoleAppenderClass.getMethod("setName", Class.forName("java.lang.String") );
				if (setNameMethod != null)
				{
					try
					{
						Object[] argsStr = new Object [1];
						argsStr[0] = "rtv_stdout";
						setNameMethod.invoke(consoleAppenderObj, argsStr); 
					}
					catch (Exception ex)
					{
						System.out.println("ERROR: there was a problem invoking setName('rtv_stdout'): "+ ex);
					}

					Class basicCongifuratorClass = Class.forName("org.apache.log4j.BasicConfigurator");
					Method basicConfigMethod = basicCongifuratorClass.getMethod("configure",Class.forName("org.apache.log4j.Appender") );
					basicConfigMethod.invoke(null, new Object []{consoleAppenderObj});

					// use INFO as the default level
					RTVLog.setDefaultINFOLevel(RTVLog.RTVLog4jLevel.INFO);
					loggerInitialized = true;

					RTVLog.logError("The file: "+ log4jFileNameArg +" could not be found to use as the Log4j configuration file. Log4j defaults to console only will be used.");
				}
				else
					System.out.println("ERROR: log4j default setNameMethod is not configured.");
			}
			catch (Exception ex)
			{
				System.out.println("ERROR: there was a problem initializing log4j: "+ex.getMessage());
				System.out.println("ERROR: is the log4j.jar on the Java Classpath?");
				useLog4j = false;	// just use System.out.print
				System.out.println("Log4j logging will not be used.");
			}
		}
	}

	/**
	 * List mode 3 prints the versions and exits before any panel is built.
	 */
	public void initApplication()
	{
		if (listVersionsMode != 0)
		{	printPackageVersions(listVersionsMode == 2);
			if (listVersionsMode == 3)
				System.exit(0);
		}
		
		GmsControl.noEditBoxUpdatesWhileFocused = true;
		
		GmsRunPanel.packContainerToModelFlag = false;
		
		// apply anti-alias option
		GMS.doAntiAlias = antiAliasEnabled;
		GmsFillPatternManager.gradientCacheEnabled = true;		// enable gradient caching
		GMS.setMaxZoomScale(2.0d);
		
		if (allowMultipleDisplayPanels)
			loadConfigFile();
		
		// create a function model panel
		functionPanel = new GmsRtViewPanel(this, "__functionPanel");
		uiInterface.makePanels(functionPanel);
		functionPanel.setModelName("com.sl.gmsjrtview.m_basemodel");

		if (customAppManager != null)
			customAppManager.initApplication();
	}
	
	/** Load the ini file for multiple panels support */
	private void loadConfigFile()
	{
		// Check for a user config ini file
		if (userConfigFileName != null && !userConfigFileName.equals(""))
		{
			configFileName = userConfigFileName;
			// Notify the user
			System.out.println("... using config file <"+ configFileName +">");
		}
		uiInterface.readConfigFile(configFileName);
	}

	public void startApplication()
	{
		Enumeration dsEnum = getDataSources();
		while (dsEnum.hasMoreElements())
		{	GmsRtViewDs dataSource = (GmsRtViewDs)dsEnum.nextElement();
			dataSource.startData();
		}
		startHeartbeat();
		
		if (customAppManager != null)
			customAppManager.startApplication();
	}

	private String[] styleSheetNames = null;
	public void setStyleSheetNamesFromString(String nameListStr)
	{	styleSheetNames = nameListStr.split(",");
	}
	public void setStyleSheetName(String[] styleNamesIn)
	{	styleSheetNames = styleNamesIn;
	}
	public String[] getStyleSheetName() { return styleSheetNames; }
/** Return a comma separated list of style sheet names
 * 
 * @return the names of the application style sheets
 */
	public String getStyleSheetNamesString()
	{	if (styleSheetNames == null || styleSheetNames.length == 0) return null;
		StringBuilder nameBuf = new StringBuilder();
		
		for (int inx = 0; inx < styleSheetNames.length; inx++)
		{	if (inx > 0) nameBuf.append(",");
			nameBuf.append(styleSheetNames[inx]);
		}
		return nameBuf.toString();
	}
/** Return the handler for RTView Style Sheets
 * 
 * @return the handler for RTView Style Sheets
 */
	public GmsRtViewStyleSheetHandler getStyleSheetHandler() { return styleSheetHandler; }
	
	/** apply all style sheets to the panel using any model classes or objects */
	public void applyStyleSheet(GmsRtViewPanel rtvPanel)
	{	String[] panelStyleSheetNameList = rtvPanel.getStyleSheetNamesWithPath();
		
		// count the total number of style sheets
		int styleCount = 0;
		String[] appStyleSheetNameList = null;
		boolean appStyleSheetFlag = false;
		boolean windowStyleSheetFlag = false;
		appStyleSheetNameList = getAppStyleSheetsForPanel(rtvPanel);
		if (appStyleSheetNameList != null)
		{	styleCount = appStyleSheetNameList.length;
			appStyleSheetFlag = true;
		}
		if (panelStyleSheetNameList != null && panelStyleSheetNameList.length > 0)
		{	styleCount += panelStyleSheetNameList.length;
			windowStyleSheetFlag = true;
		}
		if (styleCount == 0) return;
		
		// Returns before any sheet is applied when styles are off for the builder's main edit
		// panel.
		if (!canEditPanel(rtvPanel)) return;
		
		String[] styleSheetNameList;
		if (appStyleSheetFlag && !windowStyleSheetFlag)
			styleSheetNameList = appStyleSheetNameList;
		else if (windowStyleSheetFlag && !appStyleSheetFlag)
			styleSheetNameList = panelStyleSheetNameList;
		else // both app and window style sheets exist
		{	// create a style sheet list with both types of style sheets
			// App sheets come first, then panel sheets: app {a, b} and panel {c} give {a, b, c}.
			styleSheetNameList = new String[styleCount];
			for (int inx = 0; inx < appStyleSheetNameList.length; inx++)
				styleSheetNameList[inx] = appStyleSheetNameList[inx];
			int appStyleCount = appStyleSheetNameList.length;
			for (int inx = 0; inx < panelStyleSheetNameList.length; inx++)
				styleSheetNameList[appStyleCount+inx] = panelStyleSheetNameList[inx];
		}
		
		if (styleSheetNameList != null && styleSheetNameList.length > 0)
		{
			if (debugEnabled2)
			{	String trace = "";
				for (int nx = 0; nx < styleSheetNameList.length; nx++)
				{	if (nx > 0)
						trace += ", ";
					trace += styleSheetNameList[nx];
				}
				System.out.println("applying style sheet(s): "+ trace);
			}
			
			styleSheetHandler.applyStyleSheet(rtvPanel, styleSheetNameList);
		}
	}

	protected String[] getAppStyleSheetsForPanel(GmsRtViewPanel rtvPanel)
	{
		if (styleSheetNames == null || styleSheetNames.length == 0) return null;
    	if (rtvPanel != null && !rtvPanel.getUseAppStyleSheet()) return null;	// don't apply app style sheet to this panel
    	return styleSheetNames;
	}


/** Apply the application style sheets to the given panel/graph.
 * @param panel
 * @param graph
 */
	public void applyStyleSheet(GmsJPanel panel, GmsNetGraph graph)
	{	if (!applyStylesToEditWindow) return;
		if (styleSheetNames != null && styleSheetNames.length > 0)
			styleSheetHandler.applyStyleSheet(panel, graph, styleSheetNames, null);
	}
	
	public void applyStyleSheet(GmsRtObject rtObject, boolean fromEdit)
	{
		applyStyleSheet(rtObject, fromEdit, null);
	}
	/** apply all style sheets to the object using any model classes or objects */
	public void applyStyleSheet(GmsRtObject rtObject, boolean fromEdit, GmsRtViewPanel rtvPanelIn)
	{	// quick exit if editing and styleSheet would not be applied
		if (fromEdit && !applyStylesToEditWindow) return;
		
		String[] styleSheetNameList;
		GmsRtViewPanel rtvPanel = rtvPanelIn != null ? rtvPanelIn : (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(rtObject.getPanel());
		if (rtvPanel == null) rtvPanel = mainRtvPanel;
		// no panel to take the style sheets from
		if (rtvPanel == null) return;
		
		String[] panelStyleSheetNameList = rtvPanel.getStyleSheetNamesWithPath();
		int styleCount = 0;
		String[] appStyleSheetNameList = null;
		boolean appStyleSheetFlag = false;
		boolean windowStyleSheetFlag = false;
		if (rtvPanel.getUseAppStyleSheet() && (styleSheetNames != null && styleSheetNames.length > 0))
		{	// apply the common style sheet to this object
			appStyleSheetNameList = styleSheetNames;
			styleCount = appStyleSheetNameList.length;
			appStyleSheetFlag = true;
		}
		if (panelStyleSheetNameList != null && panelStyleSheetNameList.length > 0)
		{	styleCount += panelStyleSheetNameList.length;
			windowStyleSheetFlag = true;
		}
		if (styleCount == 0) return;
		
		if (!canEditPanel(rtvPanel)) return;
		
		if (appStyleSheetFlag && !windowStyleSheetFlag)
			styleSheetNameList = appStyleSheetNameList;
		else if (windowStyleSheetFlag && !appStyleSheetFlag)
			styleSheetNameList = panelStyleSheetNameList;
		else // both app and window style sheets exist
		{	// create a style sheet list with both types of style sheets
			styleSheetNameList = new String[styleCount];
			for (int inx = 0; inx < styleSheetNames.length; inx++)
				styleSheetNameList[inx] = styleSheetNames[inx];
			int appStyleCount = styleSheetNames.length;
			for (int inx = 0; inx < panelStyleSheetNameList.length; inx++)
				styleSheetNameList[appStyleCount+inx] = panelStyleSheetNameList[inx];
		}
		
		if (styleSheetNameList != null)
			styleSheetHandler.applyStyleToObject(rtObject, styleSheetNameList);

	}
	

	// === BEGIN methods to get property value from the style sheet
	
/** get the available style sheet properties for the object's class
 * @param rtObject the object to have property values for
 * @return Vector that contains the list of class property labels
 */
	public Vector <String> getStyleSheetPropertiesForClass(GmsRtObject rtObject)
	{
		// get the style sheet properties for this object
		String[] panelStyleSheetNameList = mainRtvPanel.getStyleSheetNamesWithPath();

		int styleCount = 0;
		String[] appStyleSheetNameList = null;
		boolean appStyleSheetFlag = false;
		boolean windowStyleSheetFlag = false;
		if (mainRtvPanel.getUseAppStyleSheet() && (styleSheetNames != null && styleSheetNames.length > 0))
		{	// apply the common style sheet to this object
			appStyleSheetNameList = styleSheetNames;
			styleCount = appStyleSheetNameList.length;
			appStyleSheetFlag = true;
		}
		if (panelStyleSheetNameList != null && panelStyleSheetNameList.length > 0)
		{	styleCount += panelStyleSheetNameList.length;
			windowStyleSheetFlag = true;
		}
		if (styleCount == 0) return null;

		String[] styleSheetNameList;
		if (appStyleSheetFlag && !windowStyleSheetFlag)
			styleSheetNameList = appStyleSheetNameList;
		else if (windowStyleSheetFlag && !appStyleSheetFlag)
			styleSheetNameList = panelStyleSheetNameList;
		else // both app and window style sheets exist
		{	// create a style sheet list with both types of style sheets
			styleSheetNameList = new String[styleCount];
			for (int inx = 0; inx < styleSheetNames.length; inx++)
				styleSheetNameList[inx] = styleSheetNames[inx];
			int appStyleCount = styleSheetNames.length;
			for (int inx = 0; inx < panelStyleSheetNameList.length; inx++)
				styleSheetNameList[appStyleCount+inx] = panelStyleSheetNameList[inx];
		}

		if (styleSheetNameList != null)
			return styleSheetHandler.getStyleSheetPropertiesForClass(rtObject, styleSheetNameList);
		else
			return null;
	}

  private String dataServerSpec; // an override for the server url

  // Login
  private GmsRoleManager roleManager = null;
  private static String derivInfo0 = null;
  private static String derivInfo1 = null;
  private static String derivInfo2 = null;
  private static String derivInfo4 = null;
  private static String derivInfo5 = null;
  private String heartbeatCommand = null; // command to run

  /**
   * The listener answers through msgCmd[1]; false is preset so a listener that does not answer
   * leaves the panel editable.
   */
  private boolean canEditPanel(GmsRtViewPanel chosen) {
    if (applyStylesToEditWindow) {
      return true;
    }
    if (chosen == mainRtvPanel) {
      Object msgCmd[] = new Object[2];
      msgCmd[0] = chosen;
      msgCmd[1] = false;
      messageListener.invokeMessage("is_main_builder_panel",
                                    msgCmd);
      boolean ret = ((Boolean)msgCmd[1]).booleanValue();

      return !ret;
    }
    return true;
  }

  /**
   * Runs only when enabled, with a period above zero, and with a non-empty command. The period is
   * in milliseconds.
   */
  public void startHeartbeat() {
      if (!heartbeatEnabled) {
          return;
      }
      if (heartbeatPeriod <= 0) {
          return;
      }
      if (heartbeatCommand == null || heartbeatCommand.length() == 0) {
          return;
      }
      try {
          heartbeatRunner = new HeartbeatRunner(heartbeatCommand, heartbeatPeriod);
          heartbeatRunner.start();
      } catch (Exception e) {
          // do nothing
      } catch (Error e) {
          // do nothing
      }
  }

  public void stopHeartbeat() {
      if (heartbeatRunner != null) {
          heartbeatRunner.stop();
          heartbeatRunner = null;
      }
  }

  public String getHeartbeatCommand() {
      return heartbeatCommand;
  }

  public boolean isHeartbeatEnabled() {
      return heartbeatEnabled;
  }

  public int getHeartbeatPeriod() {
      return heartbeatPeriod;
  }

  /**
   * A null command keeps the current one. The runner is restarted only when something actually
   * changed.
   */
  public void updateHeartbeatOptions(boolean enabled, int period, String command) {
      boolean changedOptions = false;
      if (command != null && !command.equals(heartbeatCommand)) {
          changedOptions = true;
          heartbeatCommand = command;
      }
      if (enabled != heartbeatEnabled) {
          changedOptions = true;
          heartbeatEnabled = enabled;
      }
      if (period != heartbeatPeriod) {
          changedOptions = true;
          heartbeatPeriod = period;
      }
      if (changedOptions) {
          if (heartbeatRunner != null) {
              stopHeartbeat();
          }
          if (enabled) {
              startHeartbeat();
          }
      }
  }

  /**
   * Any unknown level, and null, falls back to INFO.
   */
  private String applyLog4jLevel (String level) {
    String msg ="INFO";
        if (level == null) {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          return msg;
        }
        if (level.equalsIgnoreCase("INFO")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          msg ="INFO";
        }
        else if (level.equalsIgnoreCase("OFF")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.OFF;
          msg ="OFF";
        }
        else if (level.equalsIgnoreCase("FATAL")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.FATAL;
          msg ="FATAL";
        }
        else if (level.equalsIgnoreCase("ERROR")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.ERROR;
          msg ="ERROR";
        }
        else if (level.equalsIgnoreCase("WARN")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.WARN;
          msg ="WARN";
        }
        else if (level.equalsIgnoreCase("DEBUG")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.DEBUG;
          msg ="DEBUG";
        }
        else if (level.equalsIgnoreCase("TRACE")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.TRACE;
          msg ="TRACE";
        }
        else if (level.equalsIgnoreCase("ALL")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.ALL;
          msg ="ALL";
        }
        else  {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          msg ="INFO";
        }
        return msg;
  }

  public void setDSTraceValues(String dsName, int traceLevel, boolean tracePerf) {
    LogEntry found = findLogEntry(dsName);
    if(found != null) {
        found.setTraceLevel(traceLevel);
       found.setTraceUpdates(tracePerf);
    }
  }


  public void setCurrentLogCat (String str) {
	   if (showLogCat) {
	       currentLogCatStr = "rtview";
	   }
  }


  public void stopApplication() {
      if (customAppManager != null) {
          try {
              customAppManager.stopApplication();
          } catch (Throwable e) {
              System.out.println("WARNING: customRtvAppManager failed to shutdown cleanly: " + e);
          }
      }

      stopHeartbeat();

      Enumeration allPanels = GmsRunPanel.getAllRunPanels();
      while (allPanels.hasMoreElements()) {
          GmsRunPanel aPanel = (GmsRunPanel)allPanels.nextElement();
          if (aPanel instanceof GmsRtViewPanel) {
              aPanel.gmsPanel.setVisible(false);
              GmsRtViewPanel theRtViewPanel = (GmsRtViewPanel)aPanel;
              theRtViewPanel.removeAllListeners();
              theRtViewPanel.deleteAllObjects();
          }
      }
      Enumeration allDataSources = getDataSources();
      while (allDataSources.hasMoreElements()) {
          GmsRtViewDs aDataSource = (GmsRtViewDs)allDataSources.nextElement();
          String dsKey = aDataSource.getDsKey();
          try {
              aDataSource.terminateData();
          } catch (Throwable e) {
              System.out.println("WARNING: data source <" + dsKey + "> failed to shutdown cleanly: " + e);
          }
      }
      closeAllPanels();

      GmsRtViewPanel.clearDisplayCache();
      if (functionPanel != null) {
          functionPanel.invokeMessage("panel_closed", functionPanel);
          functionPanel = null;
      }
      if (jmxAgent != null) {
          try {
              jmxAgent.unregister();
          } catch (Throwable e) {
          }
      }
  }

    private void closeAllPanels() {
        if (panelTable != null) {
            Enumeration enumeration = panelTable.keys();

            while (enumeration.hasMoreElements()) {
                String panelName = (String)enumeration.nextElement();
                GmsRtViewPanel panel = panelTable.get(panelName);
                if (panel != null) {
                    panel.invokeMessage("panel_closed", panel);
                }
                panelTable.remove(panelName);
            }
        }

    }

    public void setUI(GmsRtViewUIInt mainUIInterface) {
        uiInterface = mainUIInterface;
    }

    public GmsRtViewUIInt getUI() {
        return uiInterface;
    }

    /**
     * Set the application name.
     *
     * @param name the application name
     */
    public void setAppName(String name) {
        appName = name;
        baseAppName = name;
        if (modelDesc.gete9man() != null) {
            appName = modelDesc.gete9man() + " " + appName;
        }
    }

    /**
     * The decorated name is computed once and cached in dataServerPassword. A later setAppName
     * does not change what getAppName(true) returns.
     */
    public String getAppName(boolean decorate) {
        if (decorate) {
            if (dataServerPassword == null) {
                dataServerPassword = decorateAppName(appName);
            }

            return dataServerPassword;
        } else {
            return appName;
        }
    }

    public String [] getDerivInfo() {
        if (derivInfo0 == null || derivInfo0.trim().length() == 0) {
            return null;
        }

        return new String [] {derivInfo0, derivInfo1, derivInfo2, currentConfiguration, derivInfo4,
                              derivInfo4 != null ? derivInfo5 : null};
    }

    public String getBuildNumber() {
        return buildString;
    }

    // Insert the trademark symbol after "RTView" in the app name

    private String decorateAppName (String appName) {
        if (appName == null) {
            return appName;
        }

        // get trademark and format

        String tmSymbol;

        if (modelDesc.gete9man() != null) {
            String e9sp = modelDesc.getr9tsger();

            if (e9sp != null) {
                appName = modelDesc.gete9man() + "(" + e9sp + ") " + baseAppName;
                tmSymbol = "(R)";
            } else {
                tmSymbol = "(TM)";
            }
        } else {
            tmSymbol = "(R)";
        }

        int ix = appName.indexOf("RTView");

        if (ix < 0) {
            return appName;
        }

        return appName.substring(0,ix+6) + tmSymbol + appName.substring(ix+6);
    }


    private void resolveRtvHome() {
        if (GMS.isApplet()) {
            return;
        }

        rtvHome = null;

        try {
            rtvHome = System.getProperty("RTV_HOME");
        } catch (SecurityException ex ) {
            rtvHome = null;
        }

        if (rtvHome == null) {
            try {
                rtvHome = System.getProperty("user.home");
            } catch (SecurityException ex ) {
                rtvHome = null;
            }
        }

        if (rtvHome == null) {
            rtvHome = ".";       // worst case
        }
    }

    /**
     * clientType values below 2 are raised to single-client login. lastErrorMessage holds the
     * users file name set through setLF, with users.xml and roles.xml as defaults. A failed login
     * exits the VM, or in an applet stops the application and throws.
     */
    private void initLogin() {
        if (clientType < 2) {
            clientType = GmsRtViewDs.SINGLE_CLIENT_LOGIN;
        }
        String userSpec = lastErrorMessage;
        if (userSpec == null) {
            userSpec = "users.xml";
        }

        String roleSpec = rolesFileName;
        if (roleSpec == null) {
            roleSpec = "roles.xml";
        }

        userManager = new GmsUserManager(userSpec, uiInterface, this);
        if (rtvCredentialsSet) {
            if (rtvSign != null) {
                userManager.setSignOnInfo(null, rtvSign, rtvRole);
            } else {
                userManager.setSignOnInfo(rtvUser, rtvPass, rtvRole);
            }
        }
        if (dataServerSpec != null) {
            userManager.setServerUrl(dataServerSpec);
        }
        if (!userManager.activate()) {
            if (GMS.isApplet()) {
                stopApplication();
                throw new SecurityException("ERROR: Invalid login.");
            } else {
                System.exit(0);
            }
        } else {
            roleManager = new GmsRoleManager(roleSpec, userManager.getCurrentRole());
            if (!roleManager.activate()) {
                if (!GMS.isApplet()) {
                    System.exit(0);
                } else {
                    makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
                    stopApplication();
                }
            }
        }

        commandUser = userManager.getCurrentUser();
        commandPassword = userManager.getPassword(commandUser);

        Vector[] opVec = userManager.getCurrentSubstitutions();
        for (int i = 0; i < opVec[0].size(); i++) {
            optionValues.put(opVec[0].elementAt(i).toString(),
                             opVec[1].elementAt(i).toString());
            optionCount++;
        }

        // Role substitutions are put after user substitutions, so a role value replaces a user
        // value with the same key. optionCount is bumped for every entry as a change counter.
        opVec = roleManager.getSubstitutions(userManager.getCurrentRole());
        for (int i = 0; i < opVec[0].size(); i++) {
            optionValues.put(opVec[0].elementAt(i).toString(), opVec[1].elementAt(i).toString());
            optionCount++;
        }
        if (securityOk() && saveUsersFlag && !GMS.isApplet()) {
            userManager.saveUsers();
        }

        if (processingFlag) {
            if (!securityOk()) {
                emsMgrEditableFlag = false;
            }
        }
    }

    public boolean securityOk() {
        if (userManager == null || userManager.getCurrentRole() == null) {
            return false;
        }
        return userManager.getCurrentRole().equals("admin") ? true : false;
    }

    public boolean emsMgrEditable() {
        if (!emsMgrEditableFlag) {
            return true;
        }
        return userManager.getCurrentRole().equals("admin") ? true : false;
    }

    public boolean isAllowed(String action) {
        if (roleManager != null) {
            return roleManager.isAllowed(action);
        }
        return true;
    }

    public boolean isAllowed(String s1, String s2, String fName) {
        if (roleManager != null) {
            return roleManager.isAllowed(s1, s2, fName);
        }
        return true;
    }

    public String[] getLoginFiles() {
        String userSpec = lastErrorMessage;
        if (userSpec == null) {
            userSpec = "users.xml";
        }

        String roleSpec = rolesFileName;
        if (roleSpec == null) {
            roleSpec = "roles.xml";
        }
        return new String[] {userSpec, roleSpec};
    }

    /**
     * Refused when there is no login, when the role is unchanged, and in a data or display server.
     * Keys that only the old role defines are removed, and the new role's keys are then put.
     */
    public boolean changeRole(String newRole, String fileName) {
    if (userManager == null || newRole == null || roleManager == null) {
      return false;
    }
    if (GmsRtViewDs.isDataServer() || GmsRtViewDs.isDisplayServer()) {
      return false;
    }

        String oldRole = userManager.getCurrentRole();
        if (newRole.equals(oldRole)) {
            return false;
        }

        Vector [] oldSubs = roleManager.getSubstitutions(oldRole);

        if (!userManager.selectRole(newRole, roleManager)) {
            return false;
        }

        Vector [] newSubs = roleManager.getSubstitutions(newRole);

        // remove all optionVal for the sub vars that belong to
        // the old role but not the new role
        for (Iterator itr = oldSubs[0].iterator();
             itr.hasNext(); ) {
            String oldKey = (String)itr.next();
            if (!newSubs[0].contains(oldKey)) {
                optionValues.remove(oldKey);
                optionCount++;
            }
        }

        // update all optionVal for the new vars
        // or existing vars that share between two roles

        for (int i = 0; i < newSubs[0].size(); i++) {
            // Here optionCount only moves for keys that did not exist before; replaced values do
            // not count.
            String oldVal = (String)((Hashtable)optionValues).put(newSubs[0].get(i), newSubs[1].get(i));
            if (oldVal == null) {
                optionCount++;
            }
        }

        // Only the Swing UI reloads data and panels for the new role; other UIs return after the
        // substitutions change.
        if (!(uiInterface instanceof GmsJRtViewUI)) {
            return true;
        }

    // refresh for new role's data source list
    updateData();

    if (fileName != null && fileName.length() > 0) {
      configFileName = fileName;
    }

    GmsJRtViewUI jrtvui = (GmsJRtViewUI)uiInterface;
    if (!jrtvui.configFileRead || !(jrtvui.reloadPanels(configFileName))) {
      if (mainRtvPanel != null && !isAllowed(mainRtvPanel.rtvFileName)) {
        makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
      }
    }


    return true;
    }

    protected void setLF(String userSpec, String roleSpec) {
        if (userSpec != null && userSpec.length() > 0) {
            lastErrorMessage = userSpec;
        }
        if (roleSpec != null && roleSpec.length() > 0) {
            rolesFileName = roleSpec;
        }
    }

    public void setClientType(int xxx) {
        clientType = xxx;
    }

    public String gpwfu(String u) {
        if (userManager == null) {
            return null;
        }

        return userManager.getPassword(u);
    }

    public void sum(GmsUserManager um) {
        userManager = um;
    }

    public String getUserName() {
        return commandUser;
    }

    public String getRole() {
        return userManager == null ? null : userManager.getCurrentRole();
    }

    public String getSignOnString() {
        if (commandUser == null) {
            return null;
        }
        String pw = commandPassword;
        if (pw == null) {
            pw = "";
        }

        return GmsTextUtil.scramble(commandUser + " " + pw, null);
    }

    protected String getSessionIdForPanel(GmsPanelType aPanelType) {
        return "";
    }

    protected void setPanelHasGlobalRefs(GmsPanelType aPanelType) {
    }


    /**
     * Clearing extensionsLoaded moves the environment check from initialize to initializeData.
     */
    public static void setProductName(String name) {
        defaultTitle = name;
        extensionsLoaded = false;
    }


    public static void setProductBuild(long build) {
        productBuild = build;
    }


    public static void setProductOnly(int productId) {
        buildId = productId;
    }

    public static String getVersion() {
        if (!initDone) {
            loadVersionInfo();
        }
        return defaultTitle + ": " + versionString + ", " + dateString;
    }


    public static long getBuild() {
        return productBuild;
    }

    private void setModelFlags(boolean queryModel) {
        if (queryModel) {
            queryModelFlags();
        } else {
            enableAllModelFlags();
        }
    }

    // Each flag is set when the model focus for its option code is available
    private void queryModelFlags() {
        // After a failed check has requested exit, the flags are not queried again.
        if (exitRequested) {
            return;
        }
        // Each flag is true when setModelFocus returns zero or more for its code.
        modelFlag50 = GmsModelOptions.setModelFocus(16984) >= 0;
        modelFlag49 = GmsModelOptions.setModelFocus(17496) >= 0;
        addCustomDsToManager = GmsModelOptions.setModelFocus(49240) >= 0;
        modelFlag51 = GmsModelOptions.setModelFocus(20568) >= 0;
        jmsLicensed = GmsModelOptions.setModelFocus(82008) >= 0;
        emsLicensed = GmsModelOptions.setModelFocus(16473) >= 0;
        modelFlag54 = GmsModelOptions.setModelFocus(147544) >= 0;
        jmxLicensed = GmsModelOptions.setModelFocus(278616) >= 0;
        modelFlag56 = GmsModelOptions.setModelFocus(1065048) >= 0;
        lbmLicensed = GmsModelOptions.setModelFocus(2113624) >= 0;
        modelFlag58 = GmsModelOptions.setModelFocus(4210776) >= 0;
        ibmLicensed = GmsModelOptions.setModelFocus(540760) >= 0;
        licensed = GmsModelOptions.setModelFocus(540760) >= 0;
        modelFlag63 = GmsModelOptions.setModelFocus(-1073741824) >= 0;
        modelFlag64 = GmsModelOptions.setModelFocus(-2139078568) >= 0;
        modelFlag65 = GmsModelOptions.setModelFocus(-2147458984) >= 0;
        log4jLicensed = GmsModelOptions.setModelFocus(-2147466664) >= 0;
        modelFlag67 = GmsModelOptions.setModelFocus(-2147336104) >= 0;
        highContrast = GmsModelOptions.setModelFocus(-2147467174) >= 0;
        agentLicensed = GmsModelOptions.setModelFocus(-2147401640) >= 0;
        cmdbLicensed = GmsModelOptions.setModelFocus(-1879031720) >= 0;
        modelFlag71 = GmsModelOptions.setModelFocus(-2147467172) >= 0;
        httpRestLicensed = GmsModelOptions.setModelFocus(-2130689960) >= 0;
        httpLicensed = GmsModelOptions.setModelFocus(-2147463080) >= 0;
        cacheLicensed = true;
        alertLicensed = true;
    }

    private void enableAllModelFlags() {
        modelFlag50 = true;
        modelFlag49 = true;
        addCustomDsToManager = true;
        modelFlag51 = true;
        jmsLicensed = true;
        emsLicensed = true;
        modelFlag54 = true;
        jmxLicensed = true;
        ibmLicensed = true;
        licensed = true;
        modelFlag56 = true;
        lbmLicensed = true;
        modelFlag58 = true;
        modelFlag63 = true;
        modelFlag64 = true;
        modelFlag65 = true;
        log4jLicensed = true;
        modelFlag67 = true;
        highContrast = true;
        agentLicensed = true;
        cmdbLicensed = true;
        modelFlag71 = true;
        httpRestLicensed = true;
        httpLicensed = true;
        cacheLicensed = true;
        alertLicensed = true;
    }
	private boolean tibcoLicensed = false;
	private boolean streamBaseLicensed = false;
	private boolean piLicensed = false;
	private boolean rrdLicensed = false;
	private boolean splunkLicensed = false;
	private boolean snmpLicensed = false;
	private boolean wmiLicensed = false;

	// The license acceptance file name is assembled from parts
	private String licenseNamePart1 = "li"; //$NON-NLS-1$
	boolean syncFlag = false;
	Object syncLock = new Object();
	static String datasetStartTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">"; //$NON-NLS-1$
	static String datasetEndTag = "</dataset>"; //$NON-NLS-1$

	private void validateEnvironment() {
		Applet app = GMS.getOwnerApplet();
		if (app != null) {
			String theApplet = app.getCodeBase().toString();
			if (theApplet != null) {
				if (theApplet.startsWith("file:")) { //$NON-NLS-1$
					setModelFlags(false);
					return;
				}
			}
		}

		// A file: codebase enables every flag without the check. When the check fails, a
		// standalone run shows the message and exits, an embedded run throws after stopping, and
		// an applet just enables all flags.
		boolean modelFocusSuccessful = GmsModelOptions.setModelFocus(buildId) >= 0;

		if (!modelFocusSuccessful) {
			if (app == null) {
				String title = appName;
				if (appName == null)
					title = defaultTitle;
				String message = unescapeString(GmsRtViewAUI.getState(title, modelDesc.getr9orreesnecil()));
				if (uiInterface != null)
					uiInterface.invokeMessageDialog(message);
				else
					System.out.println(message);
				exitRequested = true;
				if (embeddedFlag) {
					stopApplication();
					// Embedded: report the failure to the host instead of exiting the VM
					throw new SecurityException(message);
				} else
					System.exit(0);
			} else
				setModelFlags(false);
			return;
		} else
			setModelFlags(true);


	}

	/**
	 * Collapses escapes: backslash-n becomes a newline, a doubled backslash becomes one backslash,
	 * and a backslash before any other character is dropped. For example, a\nb gives "a", newline,
	 * "b", and a\xb gives "axb". A trailing lone backslash is dropped. Null and "" are returned as
	 * given.
	 */
	private String unescapeString(String value) {
		StringBuffer sb = null;
		StringBuffer sb2 = null;
		if (value == null)
			return value;
		if (value.equals("")) //$NON-NLS-1$
			return value;
		if (sb == null) {
			sb = new StringBuffer();
			sb2 = new StringBuffer();
		}

		sb.setLength(0);
		sb.append(value);
		int length = value.length();
		sb2.setLength(length);
		boolean backslashFound = false;
		String backslash = "\\"; //$NON-NLS-1$
		String endofline = "\n"; //$NON-NLS-1$
		String endofline2 = "n"; //$NON-NLS-1$
		char slChar = backslash.charAt(0);
		char eolChar = endofline.charAt(0);
		char eol2Char = endofline2.charAt(0);
		int index = 0;
		for (int i = 0; i < length; i++) {
			char nextChar = sb.charAt(i);
			if (nextChar == slChar) {
				if (backslashFound) {
					backslashFound = false;
					sb2.setCharAt(index++, slChar);
				} else {
					backslashFound = true;
				}
			} else {

				if (backslashFound) {
					backslashFound = false;
					if (nextChar == eol2Char)
						nextChar = eolChar;
				}
				sb2.setCharAt(index++, nextChar);
			}

		}
		sb2.setLength(index);

		return sb2.toString();
	}

	/**
	 * The acceptance file is looked for in RTV_HOME/lib, or in RTV_HOME when lib does not exist.
	 * Its first line must match the sentence exactly; anything else, or no file, leads to the
	 * prompt.
	 */
	public boolean checkLicense() {
      if (GMS.isApplet() || (!dsEnabled)) return true;

		String rtvHome = this.rtvHome;
		if (rtvHome == null) {
			messageListener.invokeMessage("msg_RTV_HOMENotDefined", null); //$NON-NLS-1$
			return false;
		}
		
		String licenseFileName = licenseNamePart1 + licenseNamePart2 + licenseNamePart3 + licenseFileExtension;
		
		String licenseFilePath = rtvHome + "/lib/"; //$NON-NLS-1$
		BufferedReader reader;
		File file = new File(licenseFilePath);
		if (!file.exists()) {
			licenseFilePath = rtvHome + "/"; //$NON-NLS-1$
		}
		reader = GMS.openBufferedReaderFromFile(licenseFilePath + licenseFileName);
		
		if (reader == null) {
			return promptLicenseAgreement();
		}
		else {
			String lawFlag = null;
			try {
				lawFlag = reader.readLine();
			} catch (IOException ex2) {
			}
			if (lawFlag == null) {
				return promptLicenseAgreement();
			}
			if (!lawFlag.equals("I agree to the terms of the Example Corp License Agreement.")) { //$NON-NLS-1$
				return promptLicenseAgreement();
			}
		}
		return true;
	}

	private boolean promptLicenseAgreement() {

		String rtvHome = this.rtvHome;
		if (rtvHome == null) {
			messageListener.invokeMessage("msg_RTV_HOMENotDefined", null); //$NON-NLS-1$
			return false;
		}

		String licenseFileName = getLicenseFileName();
		BufferedReader reader;		
		reader = GMS.openBufferedReaderFromPackage(licenseFileName);
		if (reader == null) 
			reader = GMS.openBufferedReaderFromPackage("com/sl/gmsjrtview/" + licenseFileName);
		
		if (reader == null) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		
		String string = ""; //$NON-NLS-1$
		 String str = null;
		String compString = ""; //$NON-NLS-1$
		while(true) {
		 try {
				str = reader.readLine();
			} catch (IOException ex2) {
				str = null;
			}
			if (str == null) break;
			string += str + "\n"; //$NON-NLS-1$
			if (str.startsWith("#")) //$NON-NLS-1$
				continue;
			compString += str;
		}
		
		if (string == null) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		// The checksum covers only non-comment lines, so lines starting with # can change without
		// failing it.
		if (!modelDesc.isChecksumValid(compString)) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		// The last six characters of the text are not shown in the dialog.
		string = string.substring(0, string.length() - 6);
		String title = ""; //$NON-NLS-1$
		
		if (modelDesc.gete9man() != null) {
			title = modelDesc.gete9man();
		}
		String licenseAgreementTitle = title + " RTView License Agreement"; //$NON-NLS-1$
		String yesString = "I AGREE"; //$NON-NLS-1$
		String noString = "I DO NOT AGREE"; //$NON-NLS-1$
		String values[] = new String[] {
	            "d_LicenseAgreement_Title", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	if (modelDesc.gete9man() == null)
        		licenseAgreementTitle =  values[1];
        }

        values = new String[] {
	            "d_LicenseAgreement_Button_IAGREE", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	yesString =  values[1];
        }
        values = new String[] {
	            "d_LicenseAgreement_Button_IDONOTAGREE", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	noString =  values[1];
        }
		
		boolean result = uiInterface.invokeInformationDialog(string, licenseAgreementTitle, yesString, noString); 
		if (result) {
			String licenseFileName2 = licenseNamePart1 + licenseNamePart2 + licenseNamePart3 + licenseFileExtension;
			
			String licenseFilePath = rtvHome + "/lib/"; //$NON-NLS-1$
			File file = new File(licenseFilePath);
			if (!file.exists()) {
				licenseFilePath = rtvHome + "/"; //$NON-NLS-1$
			}
			PrintWriter writer = GMS.openBufferedPrintFileWriter(licenseFilePath + licenseFileName2);
			// If the acceptance file cannot be written, acceptance still holds for this run, and
			// the prompt returns on the next start.
			if (writer == null) {
				return true;
			}
			writer.println("I agree to the terms of the Example Corp License Agreement.");  //$NON-NLS-1$
			writer.close();
			writer = null;
			return true;
		}
		return false;
	}



	
	/**
	 * Returns null when not licensed or when the class cannot be created; nothing is registered
	 * then.
	 */
	private GmsRtViewDs loadDataSource(String dsClassName, boolean licensed) {
		GmsRtViewDs dsObject = null;
		if (!licensed) {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
			return dsObject;
		}

		try {
			dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
		} catch (Exception e) {
			if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			dsObject = null;
			return dsObject;
		}
		initializeDs(dsObject);
		return dsObject;
	}

	private void loadRvDataSource() {
		String dsClassName = "com.sl.gmsjrvds.GmsRtViewRvDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (tibcoLicensed) {
			// A probe class is loaded first, so a missing client library gives a message instead
			// of a failure inside the data source.
			icanRun = true;
			// Check if TIBCO Rendezvous is installed.
			String testString = "com.tibco.tibrv.TibrvException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". TIBCO Rendezvous installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadHawkDataSource() {
		String dsClassName = "com.sl.gmsjhawkds.GmsRtViewHawkDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (tibcoLicensed) {
			icanRun = true;
			// Check if TIBCO Hawk is installed
			String testString = "com.tibco.tibrv.TibrvException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
				testString = "COM.TIBCO.hawk.talon.MicroAgentException"; //$NON-NLS-1$
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". TIBCO Hawk installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadStreamBaseDataSource() {
		String dsClassName = "com.sl.gmsjsbds.GmsRtViewSbDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (streamBaseLicensed) {
			icanRun = true;
			// Check if StreamBase Server is installed.
			String testString = "com.streambase.sb.StreamBaseException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". StreamBase installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}
	
	private void loadPiDataSource() {
		String dsClassName = "com.sl.gmsjpids.GmsRtViewPiDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (piLicensed) {
			icanRun = true;
			// Check if PI is installed
			try {
				// A missing native library throws an Error, which is caught so that only this data
				// source is skipped.
				System.loadLibrary("piapi32"); //$NON-NLS-1$
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". PI installation not found.");
			} catch (Error e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". PI installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadRrdDataSource() {
		String dsClassName = "com.sl.gmsjrrdds.GmsRtViewRRDDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, rrdLicensed);
	}
	
	private void loadSplunkDataSource() {
		String dsClassName = "com.sl.gmsjsplunkds.GmsRtViewSplunkDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (splunkLicensed) {
			icanRun = true;
			// Check if Splunk jars is installed.
			try {
				fileName = "opencsv-2.3.jar";
				className = "au.com.bytecode.opencsv.CSVParser";
				Class.forName(className);
				fileName = "commons-cli-1.2.jar";
				className = "org.apache.commons.cli.CommandLine";
				Class.forName(className);
				fileName = "splunk-sdk-java-1.5.0.jar";
				className = "com.splunk.Args";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". Splunk installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadSnmpDataSource() {
		String dsClassName = "com.sl.gmsjsnmpds.GmsRtViewSnmpDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (snmpLicensed) {
			icanRun = true;
			// Check if SNMP jars is installed.
			try {
				fileName = "snmp.jar";
				className = "snmp.SNMPObject";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". SNMP installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadLog4jDataSource() {
		String dsClassName = "com.sl.gmsjlog4jds.GmsRtViewLog4jDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (log4jLicensed) {
			icanRun = true;
			// Check if Log4j jars is installed.
			try {
				fileName = "log4j.jar";
				className = "org.apache.log4j.spi.LoggingEvent";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". Log4j installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}
	
	private void loadWmiDataSource() {
		String dsClassName = "com.sl.gmsjwmids.GmsRtViewWMIDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, wmiLicensed);
	}
	
	private void loadHttpRestDataSource() {
		String dsClassName = "com.sl.gmsjhttprestds.GmsRtViewHttpRestDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, httpRestLicensed);
	}
	
	private void loadHttpDataSource() {
		String dsClassName = "com.sl.gmsjhttpds.GmsRtViewHttpDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, httpLicensed);
	}
	
	private GmsRtViewDs loadCmdbDataSource() {
		String dsClassName = "com.sl.gmsjcmdbds.GmsRtViewCmdbDs"; //$NON-NLS-1$
		return loadDataSource(dsClassName, cmdbLicensed);
	}
	
	public void initializeData() {
		validateEnvironment();
		
	}
	// Private objects
	private GmsRtViewUIInt uiInterface;
	
	// Data source enable flags
	private boolean sqlDsEnabled, xmlDsEnabled;

	// License flags
	private boolean olapLicensed, pipeLicensed;
	
	// XML dataset markup
	static String xmlHeader = "<?xml version=\"1.0\"?>";

	/********************
	 * Initialization methods
	 ********************/

	
	/*
	 * initializeData()
	 * Initializes all of the appl related data and components.	 
	 */
	public void initializeData(boolean enableDataFlag) {
		int sqlFlag, jmsFlag, emsFlag, olapFlag, jmxFlag, ibmAdmFlag, ibmMqFlag,
			lbmFlag, streamBaseFlag, piFlag, cacheFlag, rrdFlag, splunkFlag,
			snmpFlag, log4jFlag, wmiFlag, agentFlag, cmdbFlag, pipeFlag, httpRestFlag,
			httpFlag;
		boolean alertFlag;
		GmsRtViewDs[] dsList;
		GmsRtViewDs cmdbDs, cacheDs, alertDs;
				
		// Validate the environment if not yet done
		if (!extensionsLoaded) validateEnvironment();

		// Log in, if necessary
		if (swingEnabled && (emsMgrEditableFlag || rtvCredentialsSet)) initLogin();		
		
		sqlFlag = jmsFlag = emsFlag = olapFlag = jmxFlag = ibmAdmFlag = ibmMqFlag = 
			streamBaseFlag = lbmFlag = piFlag = cacheFlag = rrdFlag = splunkFlag = 
			snmpFlag = log4jFlag = wmiFlag = agentFlag = cmdbFlag = pipeFlag = httpRestFlag =
			httpFlag = 0;
		alertFlag = false;
		
		// The Cache data source is enabled by useCacheDsFlag.
		if (useCacheDsFlag) cacheFlag = 1;
		if (useAlertDsFlag) alertFlag = true;
		
		// Check datasource names
		for (String dsName : cachedNames) {
			if (dsName.equals("com.sl.gmsjsqlds.GmsRtViewSqlDs"))
				sqlFlag = 1;
			else if (dsName.equals("com.sl.gmsjjmsds.GmsRtViewJmsDs"))
				jmsFlag = 1;
			else if (dsName.equals("com.sl.gmsjjmsadmds.GmsRtViewJmsAdmDs"))
				emsFlag = 1;
			else if (dsName.equals("com.sl.gmsjolapds.GmsRtViewOlapDs"))
				olapFlag = 1;
			else if (dsName.equals("com.sl.gmsjjmxds.GmsRtViewJmxDs"))
				jmxFlag = 1;
			else if (dsName.equals("com.sl.gmsjibmadmds.GmsRtViewIbmAdmDs"))
				ibmAdmFlag = 1;
			else if (dsName.equals("com.sl.gmsjibmmqds.GmsRtViewIbmMqDs"))
				ibmMqFlag = 1;
			else if (dsName.equals("com.sl.gmsjsbds.GmsRtViewSbDs"))
				streamBaseFlag = 1;
			else if (dsName.equals("com.sl.gmsjlbmds.GmsRtViewLbmDs")) 
				lbmFlag = 1;
			else if (dsName.equals("com.sl.gmsjpids.GmsRtViewPiDs"))
				piFlag = 1;
			else if (dsName.equals("com.sl.gmsjcacheds.GmsRtViewCacheDs"))
				cacheFlag = 1;
			else if (dsName.equals("com.sl.gmsjalertds.GmsRtViewAlertDs"))
				alertFlag = true;
			else if (dsName.equals("com.sl.gmsjrrdds.GmsRtViewRRDDs"))
				rrdFlag = 1;
			else if (dsName.equals("com.sl.gmsjsplunkds.GmsRtViewSplunkDs"))
				splunkFlag = 1;
			else if (dsName.equals("com.sl.gmsjsnmpds.GmsRtViewSnmpDs"))
				snmpFlag = 1;
			else if (dsName.equals("com.sl.gmsjlog4jds.GmsRtViewLog4jDs"))
				log4jFlag = 1;
			else if (dsName.equals("com.sl.gmsjwmids.GmsRtViewWMIDs"))
				wmiFlag = 1;
			else if (dsName.equals("com.sl.gmsjagentds.GmsRtViewAgentDs"))
				agentFlag = 1;
			else if (dsName.equals("com.sl.gmsjcmdbds.GmsRtViewCmdbDs"))
				cmdbFlag = 1;
			else if (dsName.equals("com.sl.gmsjpipeds.GmsRtViewPipeDs"))
				pipeFlag = 1;
			else if (dsName.equals("com.sl.gmsjhttprestds.GmsRtViewHttpRestDs"))
				httpRestFlag = 1;
			else if (dsName.equals("com.sl.gmsjhttpds.GmsRtViewHttpDs"))
				httpFlag = 1;
			else if (dsName.equals("com.sl.gmsjrvds.GmsRtViewRvDs")) {
				loadRvDataSource();
			}
			else if (dsName.equals("com.sl.gmsjhawkds.GmsRtViewHawkDs")) {
				loadHawkDataSource();
			}
			else if (addCustomDsToManager) {
				GmsRtViewDs ds = null;
				try {
					ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					System.out.println("ERROR: Cannot load datasource: " + dsName + ". Caught exception: " + 
						e);
					continue;					
				}
				initializeDs(ds);
			}
			else
				System.out.println("WARNING: Not licensed to use custom datasource " + dsName);
		}
		
		// Initialize XML data source
		if (modelFlag50 || (dataServerSpec != null) || (dataServerSpecs != null)) {
			xmlDs = new GmsRtViewXmlDs(this.dataServerSpec, this.dataServerSpecs);
			xmlDs.xmlRedirect = this.xmlRedirect;
			setupDataSource(xmlDs, modelFlag50);	
			if (!enableDataFlag || !dataServerViewerOnlyFlag)
				dsManager.setDataServerDs(xmlDs);
		}		
		
		// Initialize SQL data source
		if (sqlFlag != 0 && (modelFlag49 || historyFlag)) {
			String dsName = "com.sl.gmsjsqlds.GmsRtViewSqlDs";
			try {
				dataSource = (GmsRtViewDs)Class.forName(dsName).newInstance();
			}
			catch(Exception e) {
				if (this.debugEnabled)
					System.out.println("ERROR: Cannot load datasource: " + dsName + ". Caught exception: " + 
					e);
			}
			setupDataSource(dataSource, modelFlag49);
		}

		// Initialize OLAP data source
		if (olapFlag != 0) {
			String dsName = "com.sl.gmsjolapds.GmsRtViewOlapDs";			
			if (olapLicensed) {
				GmsRtViewDs ds = null;
				try {
					ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + ". Caught exception: " + 
						e);
				}
				initializeDs(ds);				
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);
		}
			
		// Initialize JMS data source
		if (jmsFlag != 0) {
			String dsName = "com.sl.gmsjjmsds.GmsRtViewJmsDs";			
			if (jmsLicensed) {
				try {
					Class.forName("javax.jms.JMSException");
				}
				catch(Exception e) {
					jmsFlag = 0;
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load " + dsName +
							". JMS installation not found.");
				}
				if (jmsFlag != 0) {
					GmsRtViewDs ds = null;
					try {
						ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
					}
					catch(Exception e) {
						if (this.debugEnabled)
							System.out.println("ERROR: Cannot load datasource: " + dsName + ". Caught exception: " + 
							e);
					}
					initializeDs(ds);				
				}
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);
		}
		
		// Initialize JMS Admin data source
		if (emsFlag != 0) {
			String dsName = "com.sl.gmsjjmsadmds.GmsRtViewJmsAdmDs";			
			if (emsLicensed) {
				try {
					Class.forName("com.tibco.tibjms.admin.TibjmsAdminException");					
				}
				catch(Exception e) {
					emsFlag = 0;
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load " + dsName + 
						". EMS installation not found.");
				}
				if (emsFlag != 0) {			
					GmsRtViewDs ds = null;
					try {
						ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
					}
					catch(Exception e) {
						if (this.debugEnabled)
							System.out.println("ERROR: Cannot load datasource: " + 
							dsName + ". Caught exception: " + e);
					}
					initializeDs(ds);					
				}
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);
		}
		
		// Initialize JMX data source
		if (jmxFlag != 0) {
			String dsName = "com.sl.gmsjjmxds.GmsRtViewJmxDs";
			loadDataSource(dsName, jmxLicensed);
		}
		
		// Initialize IBM Admin data source
		if (ibmAdmFlag != 0) {
			initIbmAdmDs();
		}
	
		// Initialize IBM MQ data source
		if (ibmMqFlag != 0) {
			loadIbmMqDs();
		}
	
		// Initialize StreamBase data source
		if (streamBaseFlag != 0) {
			loadStreamBaseDataSource();
		}

		// Initialize LBM data source
		if (lbmFlag != 0) {
			String dsName = "com.sl.gmsjlbmds.GmsRtViewLbmDs";
			if (lbmLicensed) {
				GmsRtViewDs ds = null;
				try {
					ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + 
							". Caught exception: " + e);
				}
				initializeDs(ds);				
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);				
		}

		// Initialize PI data source
		if (piFlag != 0) {
			loadPiDataSource();
		}
			
		// Initialize RRD data source
		if (rrdFlag != 0) {
			loadRrdDataSource();
		}
			
		// Initialize SPLUNK data source
		if (splunkFlag != 0) {
			loadSplunkDataSource();
		}
			
		// Initialize SNMP data source
		if (snmpFlag != 0) {
			loadSnmpDataSource();
		}
		
		// Initialize Log4j data source
		if (log4jFlag != 0) {
			loadLog4jDataSource();
		}
		
		// Initialize WMI data source
		if (wmiFlag != 0) {
			loadWmiDataSource();
		}
		
		// Initialize Agent data source
		if (agentFlag != 0) {
			String dsName = "com.sl.gmsjagentds.GmsRtViewAgentDs";
			loadDataSource(dsName, agentLicensed);
		}
		
		// Initialize Pipe data source
		if (pipeFlag != 0) {
			String dsName = "com.sl.gmsjpipeds.GmsRtViewPipeDs";
			loadDataSource(dsName, pipeLicensed);
		}
		
		// Initialize HttpRest data source
		if (httpRestFlag != 0) {
			loadHttpRestDataSource();
		}
		
		// Initialize Http data source
		if (httpFlag != 0) {
			loadHttpDataSource();
		}
		
		// Initialize CMDB data source
		cmdbDs = null;
		if (cmdbFlag != 0)
			cmdbDs = loadCmdbDataSource();
			
		// Initialize Function data source
		int i;
		functionDs = new GmsRtViewFunctionDs(enableDataFlag);
		initializeDs(functionDs);
		
		GmsAppObject gfo = null;
		boolean loaded = false;
		try {
			gfo = GMS.newAppObjectByClassName("com.sl.gmsjrtview.obj_function");
			loaded = true;
			functionDescriptors = (Vector)gfo.getGmsArrayVar("functionDescriptors");
		}
		catch (Exception e) {
			if (loaded) {
				if (e.getClass().getName().equals("java.security.AccessControlException"))
					System.out.println("ERROR: Unable to load MyFunctionHandler.class. " +
						"Pack it into one of your applet jars and restart the browser.");
				else
					System.out.println("Unable to load MyFunctionHandler.class: " + e);
				functionDescriptors = (Vector)gfo.getGmsArrayVar("functionDescriptors");
			}
			else {
				System.out.println("Unable to load MyFunctionHandler.class: " + e);
				functionDescriptors = new Vector<>();
			}
		}
		
		// Initialize Local data source
		localDs = new GmsRtViewLocalDs(enableDataFlag);
		initializeDs(localDs);
	
		// Initialize Cache data source
		cacheDs = null;
		if (cacheFlag != 0) {
			String dsName = "com.sl.gmsjcacheds.GmsRtViewCacheDs";
			if (cacheLicensed) {
				try {
					cacheDs = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + 
							". Caught exception: " + e);
				}
				initializeDs(cacheDs);				
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);
		}
		
		// Initialize Alert data source
		alertDs = createAlertDs(alertFlag);
		initializeDs(alertDs);		
		
		// Collect all registered data sources
	
		Enumeration enumDs = getDataSources();
		// The array is sized from the manager's count, so no data source may be added between
		// these two calls.
		dsList = new GmsRtViewDs[getDsManager().getDataSourceCount()];
		
		i=0;
		while (enumDs.hasMoreElements())
			dsList[i++] = (GmsRtViewDs)enumDs.nextElement();
			
		// Set credentials in data source objects
		if (this.clientType > 0) {
			for (i=0; i < dsList.length; i++) {
				dsList[i].loginMode = this.clientType;
				dsList[i].loginUserName = commandUser;
				dsList[i].loginPassword = commandPassword;
			}	
		}
	
		// Load the configuration options
		ArrayList<GmsRtViewDs> optionDsList = new ArrayList<>();
		
		// A data source with its own option file reads it. Data sources without one share the
		// leftover lines from the main options file, and each line goes to the first of them that
		// accepts it.
		for (GmsRtViewDs ds : dsList) {
			String fName;
			fName = ds.getOptionFileName();			
			if (fName != null)
				loadOptionsFile(fName, ds);
			else
				optionDsList.add(ds);
		}	
		
		// Load in any additional options
		boolean found;
		for (String optionStr : optionStrings) {
			found = false;
			if (optionStr != null && !optionStr.equals("")) {
				for (GmsRtViewDs ds : optionDsList) {
					if (ds.parseOptionString(optionStr)) {
						found = true;
						break;
					}
				}
				if (!found)
					System.out.println("Option <" + optionStr + "> in file " + optionsFileName + 
						" not recognized.");		
			}
		}
		
		// The collected option lines are used up once here.
		optionStrings = null;		
		
		// Load properties
		if (propertyTable !=  null) {
			// Trace starting properties
			if (this.tracePropInfo) {
				for (GmsRtViewDs ds : dsList)
					GmsRtViewAppManager.this.traceProperties(ds);		
			}			
			// Process properties of each data source
			for (GmsRtViewDs ds: dsList)
				GmsRtViewAppManager.this.processHandlerPropertiesAndLog(false, ds);		
		}
	
		// Process RtView main arguments
		if (GMS.isApplet()) {
			for (i=0; i<dsList.length; i++) 
				dsList[i].processAppletParameters(applet);			
			applet = null;
		}
		else {
			for (String mainArg : mainArguments) {
				for (GmsRtViewDs ds : dsList) {
					if (ds.processMainArgument(mainArg)) {
						break;
					}
				}				
			}
		}		
	
		// Mark data sources as updating while they are initialized
		dataUpdating = true;
				
		// Connection, home, edit and enable flags are set on every data source, cmdb and alert
		// included, before any of them initializes.
		for (i=0; i<dsList.length; i++) {
			dsList[i].connectToDatasource = !this.dataServerFlag || 
				cachedValues.contains(dsList[i].getDsKey());
			dsList[i].rtvHome = this.rtvHome;
			dsList[i].editFlag = enableDataFlag;
			dsList[i].dataEnabled = this.dataEnabled;
			
			// Alert and cmdb data sources are initialized last
			if (dsList[i] == alertDs || dsList[i] == cmdbDs)
				continue;
			
			// If cacheDs is present and custom code has been added, 
			// let it preload the cache	
			if ((dsList[i] == cacheDs) && (customAppManager != null))
				customAppManager.preloadCacheDs();
				
			// Each regular source is initialized and polled in registration order. Globals load
			// after all of them, and cmdb and alert go last so they can see that data.
			dsList[i].initializeData();
			
			// Poll data sources
			dsList[i].updateData();
		}			

		dataUpdating = false;
		
		loadGlobalsOnce();				
		
		// Poll cmdb and alert data source last
		if (cmdbDs != null) {
			cmdbDs.initializeData();
			cmdbDs.updateData();
		}			
				
		if (alertDs != null) {
			alertDs.initializeData();
			alertDs.updateData();
		}			
		
		scheduler = new Scheduler(this);
		if (dumpFormats) Schedule.dumpFormats();
		fontExtender = new FontExtender();		
		dataChanged = true;		
	}
	
	/**
	 * Returns null when the flag is off, the source is unlicensed, or the class fails to load.
	 */
	private GmsRtViewDs createAlertDs(boolean alertFlag) {
		String dsName;
		GmsRtViewDs alertDs = null;
		if (alertFlag) {
			dsName = "com.sl.gmsjalertds.GmsRtViewAlertDs";
			if (alertLicensed) {
				try {
					alertDs = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + 
							". Caught exception: " + e);
				}
			}
			else if (this.debugEnabled)
				System.out.println("WARNING: Not licensed to run " + dsName);
		}
		return alertDs;
	}

	private void initIbmAdmDs() {
		GmsRtViewDs ds;
		String dsName = "com.sl.gmsjibmadmds.GmsRtViewIbmAdmDs";
    	String classname = "";
    	boolean classFound = false;
    	if (ibmLicensed) {
    		try {
    			classname = "com.ibm.mq.MQException";
				Class.forName(classname);	
				classFound = true;
			} 
    		catch (Exception e) {
				if (this.debugEnabled)
					System.out.println("ERROR: datasource " + dsName + " cannot load " + classname +
						". IBM MQ Client jar(s) not found. " + e);
			}
    		catch (Error e) {
				if (this.debugEnabled)
					System.out.println("ERROR: Cannot load " + dsName + 
					". IBM installation not found. " + e);
			}

			if (classFound) {
				ds = null;
				try {
					ds = (GmsRtViewDs)Class.forName(dsName).newInstance();
				}
				catch(Exception e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + 
						". Caught exception: " + e);
				}
				catch(Error e) {
					if (this.debugEnabled)
						System.out.println("ERROR: Cannot load datasource: " + dsName + 
						". Caught error: " + e);
				}
				initializeDs(ds);				
			}
		}
		else if (this.debugEnabled)
			System.out.println("WARNING: Not licensed to run " + dsName);
	}

    /**
	 * Table of all GmsRtViewPanels by name.
	 */
	private Hashtable<String, GmsRtViewPanel> panelTable;

	/**
	 * The data strobe is running.
	 */
	private boolean dataUpdating = false;

	/**
	 * The strobe is synchronizing.
	 */
	private boolean synchronizing = false;

	/**
	 * If true, redrawGms() will be called on every update,
	 * otherwise updateGms().
	 */
	public boolean redrawAlwaysFlag = true;

	/**
	 * Whether data updates are enabled.
	 */
	public boolean dataEnabled = true;

	/**
	 * Whether display updates are enabled.
	 */
	public boolean displayPaused = false;

	/**
	 * Anti aliasing enabled flag.  setAntiAliasEnabled also
	 * sets GMS.doAntiAlias.
	 */
	public boolean antiAliasEnabled = true;

	/**		
	 * Data server flag, passed on when looking up the data source for a variable.
	 */
	public boolean dataServerFlag;

	/**
	 * The DataSourceManager for this application.
	 */
	private GmsRtViewDsManager dsManager;

	/**
	 * Flag to add custom datasources to the ds manager.
	 */
	private boolean addCustomDsToManager = false;

	/**
	 * Whether the licensed data sources may be loaded.
	 */
	private boolean licensed = false;

	/**
	 * Function data source.
	 */
	public GmsRtViewFunctionDs functionDs;

	/**
	 * To access RTView global variables.
	 */
	public GmsRtViewGlobalsManager globMgr;

	/**
	 * For custom actions related to the application.
	 */
	GmsRtViewCustomRtvAppManager customAppManager = null;

	//STANDBY_MODE
	private int standbyMode = 0;
	
	//-------------------------------------------
	//------------------- Load Data Sources -----
	//-------------------------------------------
	
	/**
	 * Load the IBM WebSphere MQ datasource if license enabled is true.
	 */
	private void loadIbmMqDs() {
		String clsName = "com.sl.gmsjibmmqds.GmsRtViewIbmMqDs";
		Class cls;
		String connID = "";
		String error = "";
		boolean useIbmMQ = false;
		
		// This source is gated on the general licensed flag.
		if (licensed == false) {
			if (debugEnabled)	System.out.println("WARNING: Not licensed to run " + clsName);
			return;
		}

		// check that the IBM MQ client classes are available
		try {
			error = "com.ibm.mq.MQException";
			cls = Class.forName(error);
			useIbmMQ = true;
		} catch (java.lang.Exception e) {
			useIbmMQ = false;
			if (debugEnabled)	System.out.println("ERROR: datasource "
					+ clsName 
					+ " cannot load "
					+ error
					+ ". IBM MQ Client jar(s) not found. "
					+ e);
		} catch (java.lang.Error e) {
			useIbmMQ = false;
			if (debugEnabled)	System.out.println("ERROR: Cannot load " 
					+ clsName
					+ ". IBM installation not found. "
					+ e);
		}
		if (useIbmMQ == false)
			return;

		GmsRtViewDs ds = null;
		try{
			// load data source class
			ds = (GmsRtViewDs) Class.forName(clsName).newInstance();
			
		} catch (java.lang.Exception e) {
			if (debugEnabled)	System.out.println("ERROR: " 
					+ "Cannot load datasource: "+clsName
					+ ". Caught exception: "
					+e);
		} catch (java.lang.Error e) {
			if (debugEnabled)	System.out.println("ERROR: " 
					+ "Cannot load datasource: "+clsName
					+ ". Caught error: "
					+e);
		}
		initializeDs(ds);		
	}
		
	//-------------------------------------------
	//-------------- main DATA thread methods ---
	//-------------------------------------------

	/**
	 * Updates the data source controls and then updates the displayed objects.
	 */
	public void updateData() {
		// The same flag is held during initializeData, so update calls made while data sources
		// initialize are dropped rather than queued.
		if (dataUpdating || !dataEnabled)	return;
		dataUpdating = true;

		GmsRtViewDs ds;
		Enumeration dataSources = getDataSources();
		while (dataSources.hasMoreElements()) {
			ds = (GmsRtViewDs) dataSources.nextElement();
			ds.updateData();
		}

		synchDataSources();

		updateFunctionDs( null );

		dataUpdating = false;

		updateDebugData();
	}

	/**
	 * Updates the data source controls used in the updated panel.
	 */
	public void updateDataForNewListeners(GmsRtViewDs ds) {
		// xmlDs and sources not connected are skipped. Pending functions run both before and after
		// the update, so functions see the refreshed data.
		if (dataUpdating || !dataEnabled)	return;
		dataUpdating = true;

		GmsRtViewDs ds2;
		Enumeration dataSources;

		updateFunctionDs( null );

		if ( ds != null ) {
			// update specified datasource
			if (( ds != xmlDs ) && ds.connectToDatasource) {
				ds.updateData(true);
			}
		} else {
			dataSources = getDataSources();
			while (dataSources.hasMoreElements()) {
				ds2 = (GmsRtViewDs) dataSources.nextElement();
				if (( ds2 == xmlDs ) || ! ds2.connectToDatasource) {
					continue;
				}
				ds2.updateData(true);
			}
		}

		synchDataSources();

		updateFunctionDs( null );

		dataUpdating = false;

		updateDebugData();
	}

    /**
     * Standby mode 1 returns without marking globals as loaded, so a later call (for example when
     * leaving standby) can still load them.
     */
    private void loadGlobalsOnce() {
		if ( globalsLoaded )	return;
		if (standbyMode == 1)	return;
		globalsLoaded = true;
		globMgr.loadFiles();
    }

    /**
	 * Set current standby mode.
	 * @param mode standby mode
	 * <ul>
	 * <li> 0: 	Main, fully functional
	 * <li> 1:	Standby
	 * <li> 2: 	Active standby
	 * </ul>
	 * @param initFlag Flag passed on to the data sources; forced to false when entering standby.
	 */
	public void setStandbyMode(int mode, boolean initFlag) {
		// Only transitions to or from mode 0 are honored; a change between 1 and 2 is ignored. The
		// mode is recorded even before initializeData has run (dataChanged false), but globals and
		// data sources are then left alone.
		String message = "";
		int oldMode;
		oldMode = standbyMode;
		if (mode == oldMode)			return;
		if (mode > 0 && oldMode > 0)	return;
		
		boolean load = false;
		boolean keepAlertDs = false;

		switch (mode) {
		case 0:
			message = "leaving standby mode";
			keepAlertDs = true;
			load = true;
			break;
		case 1:
			message = "entering standby mode";
			initFlag = false;
			keepAlertDs = false;
			load = false;
			break;
		case 2:
			message = "entering active standby mode";
			initFlag = false;
			keepAlertDs = false;
			load = true;
			break;
		default:
			return;
		}
		
		System.out.println(message);
		standbyMode = mode;
		
		if ( ! dataChanged )	return;
		
		if (load) {
			globMgr.loadFiles();
		} else {
			globMgr.unload();
		}
			
		GmsRtViewDs ds;
		Enumeration dataSources = getDataSources();
		while (dataSources.hasMoreElements()) {
			ds = (GmsRtViewDs) dataSources.nextElement();
			// The alert data source is replaced rather than notified. The fresh instance copies
			// the login and flags of the old one and has its options file, properties and main
			// arguments applied again, because it was created after those were first processed.
			if ( ! keepAlertDs && ds.getDsKey().equals("alert") ) {
				// replace old alert DS with an alert DS in standby mode
				ds.terminateData();
				GmsRtViewDs alertDs = createAlertDs( true );
				dsManager.replaceDataSource( alertDs );
				//open dummy panel
				GmsRtViewPanel dummyPanel = new GmsRtViewPanel( this, "tt" );
				GmsNullPanel dummyPanel2 =  new GmsNullPanel();
				dummyPanel.setPanels(dummyPanel2, dummyPanel2, null );
				dummyPanel.setOwner(this);
				dummyPanel.setModelName( "com.sl.gmsjrtview.m_basemodel" );
				invokeMessage("panel_closed", dummyPanel);
				// set up new one
				alertDs.appMgr = this;
				GmsRtViewDs.defaultAppManager = this;
				alertDs.initializeRTVLog();

				alertDs.loginMode = ds.loginMode;
				alertDs.loginUserName = ds.loginUserName;
				alertDs.loginPassword = ds.loginPassword;
				loadOptionsFile ( alertDs.getOptionFileName(), alertDs);
				processHandlerPropertiesAndLog(false, alertDs);
				if ( ! GMS.isApplet() ) {
					for (String propStr : mainArguments ) {
						alertDs.processMainArgument( propStr ); 
					}
				}					
				alertDs.connectToDatasource = ds.connectToDatasource;
				alertDs.rtvHome = ds.rtvHome;
				alertDs.editFlag = ds.editFlag;
				alertDs.dataEnabled = ds.dataEnabled;
				alertDs.initializeData();
				continue;
			}
			ds.standbyModeChanged(oldMode, mode, initFlag);
		}

		// notify the custom application manager.
		if ( customAppManager != null ) {
			customAppManager.standbyModeChanged( oldMode, mode, initFlag );
		}
    }

    /**
	 * Get current standby mode.
	 * @return int standby mode
	 * <ul>
	 * <li> 0: 	Main, fully functional
	 * <li> 1:	Standby
	 * <li> 2: 	Active standby
	 * </ul>
	 */
    public int getStandbyMode() {
		return standbyMode;
    }
	
	//-------------------------------------------
	//-------------- main DISPLAY thread methods --
	//-------------------------------------------

	/**
	 * Updates all panels.
	 */
	public void updateGmsOnAllPanels() {
		updateRtViewPanels();
	}

	/**
	 * Updates all RTV panels.
	 */
	public void updateRtViewPanels() {
		if ( displayPaused )	return;
		GmsRunPanel runPanel;
		GmsRtViewPanel thisPanel;

		Enumeration runPanels = GmsRunPanel.getAllRunPanels();
		while(runPanels.hasMoreElements()) {
			runPanel = (GmsRunPanel) runPanels.nextElement();
			if ( ! (runPanel instanceof GmsRtViewPanel ) )	
				continue;
			thisPanel = (GmsRtViewPanel) runPanel;
			if ( ! thisPanel.isActivated() )	
				continue;

			thisPanel.doCustomUpdate();
			if ( redrawAlwaysFlag) {
				runPanel.getGmsPanel().redrawGms();
			} else {
				runPanel.getGmsPanel().updateGms();
			}
		}
	}

	/**
	 * The function datasource has functions that have been queued up 
	 *	to be executed at a later time.
	 *	When executed, data is set for function that may cause objects
	 *	to be marked for hide, show, redraw.  Now that it is time to
	 *	update panels, see if any are marked for one of these actions.
	 */
	void updatePendingFunctionsOnPanels()
	{
		if ( displayPaused )	return;
		GmsRunPanel runPanel;
		GmsRtViewPanel thisPanel;

		Enumeration runPanels = GmsRunPanel.getAllRunPanels();
		while(runPanels.hasMoreElements()) {
			runPanel = (GmsRunPanel) runPanels.nextElement();
			if ( ! (runPanel instanceof GmsRtViewPanel ) )	
				continue;
			thisPanel = (GmsRtViewPanel) runPanel;
			if ( ! thisPanel.isActivated() )	
				continue;

			// see if visibility status changed
			updatePendingFunctions( thisPanel.getGmsPanel() );

			// if any functions updated, need to redraw
			thisPanel.getGmsPanel().redrawIfMarked();
		}
	}

	/**
	 * Synchronizes all data sources.
	 * This is done once per strobe.
	 */
	public void synchDataSources() {
		if (synchronizing || !dataEnabled)	return;
		if ( ! isSynchDue() ) {
			return;
		}
		synchronizing = true;

		GmsRtViewDs ds;
		Enumeration dataSources = getDataSources();
		while (dataSources.hasMoreElements()) {
			ds = (GmsRtViewDs) dataSources.nextElement();
			ds.synchData();
		}
		synchronizing = false;
		lastSynchTime = System.currentTimeMillis();
	}

	/**
	 * To set maximum synch rate
	 */
	public void setMaxSynchRate( long rateSeconds ) {
		maxSynchRate = rateSeconds;
	}
	/**
	 * maxSynchRate is compared against a millisecond difference: with 5000, a synch within 5000 ms
	 * of the last one is skipped. Zero or negative means always due.
	 */
	private boolean isSynchDue() {
		if ( maxSynchRate <= 0 )	return true;
		long time = System.currentTimeMillis();
		if ( time - lastSynchTime < maxSynchRate ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The function datasource has functions that have been queued up 
	 *	to be executed at a later time.
	 *	Now is the time to execute any visibility functions.
	 */
	public void updatePendingFunctions( GmsPanelType gmsPanel ) {
		if (dataUpdating)	return;
		updateFunctionDs( gmsPanel );
	}

	/**
	 * Update the pending functions of the function ds for the given panel.
	 */
	private void updateFunctionDs( GmsPanelType gmsPanel ) {
		if ( functionDs != null ) {
			functionDs.updatePendingFuncs( gmsPanel );
		}
	}

	/**
	 * Sets anti-alias status.
	 * Propagate to all panels.
	 */
	public void setAntiAliasEnabled(boolean flag) {
		if (flag == antiAliasEnabled)	return;
		antiAliasEnabled = flag;
		GMS.doAntiAlias = flag;
		GmsRunPanel runPanel;

		Enumeration runPanels = GmsRunPanel.getAllRunPanels();
		while(runPanels.hasMoreElements()) {
			runPanel = (GmsRunPanel) runPanels.nextElement();
			if ( ! (runPanel instanceof GmsRtViewPanel ) ){
				runPanel.invokeMessage("redraw_all_panels",new Boolean(redrawAlwaysFlag));
				continue;
			}
			if (redrawAlwaysFlag)	{
				runPanel.getGmsPanel().redrawGms();
			} else {
				runPanel.getGmsPanel().updateGms();
			}
		}
	}
	
	/**
	 * Set data enabled for manager and all data sources.
	 */
	public void setDataEnabled( boolean flag ) 
	{
		if ( dataEnabled == flag )	return;
		dataEnabled = flag;
		GmsRtViewDs ds;
		Enumeration dataSources = getDataSources();
		while ( dataSources.hasMoreElements() ) {
			ds = (GmsRtViewDs) dataSources.nextElement();
			ds.dataEnabled = flag;
		}
	}

	//-------------------------------------------
	//-------------- panel methods ----------------
	//-------------------------------------------

	/**
	 * Adds a panel to the manager's panel table.
	 */
	public void addPanel(GmsRtViewPanel panel) {
		String name;

		name = panel.getName();
		if ( ! isPanelNameValid(name) )	return;
		panelTable.put(name, panel);
	}
	/**
	 * Names must be non-empty and unique in the panel table.
	 */
	private boolean isPanelNameValid( String name ) {
		if ( (name == null)  ||  name.equals("") ) {
			System.out.println("ERROR: Cannot add panel with no name.");
			return false;
		}
		if (panelTable.containsKey(name)) {
			System.out.println(
			"ERROR: Cannot add multiple panels with the same name: " + name);
			return false;
		}
		return true;
	}

	/**
	 * Removes a panel from the manager's panel table and the GmsRunPanelTable.
	 */
	public void removePanel(String name) {
		removePanel( getPanelByName(name) );
	}
	public void removePanel(GmsRtViewPanel rtvPanel) {
		if (rtvPanel == null)	return;
		String name;

		name = getPanelName(rtvPanel);
		if ( name != null )	{
			panelTable.remove(name);
		}
		rtvPanel.removeFromRunPanelTable();
	}

	/**
	 * Finds a panel by name.
	 */
	public GmsRtViewPanel getPanelByName(String name) {
		if (name == null)	return null;
		GmsRtViewPanel panel = panelTable.get(name);
		return panel;
	}

	/**
	 * Find name associated with panel.
	 */
	public String getPanelName(GmsRtViewPanel panel) {
		if (panel == null)	return null;
		return panel.getName();
	}

	/**
	 * Return enumeration of named panel names.
	 */
	public Enumeration<String> getPanelNames() {
		return new GmsEnumerator<String>(panelTable.keys());
	}

	/**
	 * Return enumeration of named panels.
	 */
	public Enumeration<GmsRtViewPanel> getNamedPanels() {
		return new GmsEnumerator<GmsRtViewPanel>(panelTable.elements());
	}

	/**
	 * Dumps the names of all named panels.
	 * Useful during debugging.
	 */
	public void dumpNamedPanels() {
		Enumeration keys;
		GmsRtViewPanel rtvPanel;
		String name;

		System.out.println("********************************************");
		System.out.println("====> Named Panels:");
		keys = panelTable.keys();
		while(keys.hasMoreElements()) {
			name = (String)keys.nextElement();
			rtvPanel = (GmsRtViewPanel)panelTable.get(name);
			System.out.println("  <" + name + "> <" + rtvPanel.rtvFileName + "> <"
				+ ((rtvPanel.rtvManager == null)? 0 : rtvPanel.rtvManager.id) + ">");
		}
		System.out.println("********************************************");
	}

	/**
	 * Creates an empty RTView panel with the given name,
	 * or with a generated name if the name is null.
	 */
	public GmsRtViewPanel createRtViewPanel(String name) {
		// Generated names are Panel_1, Panel_2, and so on; the first one not in use is taken.
		if ( name == null ) {
			int i = 1;
			name ="Panel_" + i;
			while ( getPanelByName( name ) != null ) {
				i++;
				name = "Panel_" + i;
			}
		} else {
			if (! isPanelNameValid(name) )	return null;
		}

		// Create empty GmsRtViewPanel
		GmsRtViewPanel panel = new GmsRtViewPanel(this, name);
		// add GmsPanels 
		((GmsJRtViewUI)uiInterface).makeSimplePanels( panel );

		return panel;
	}

	/**
	 * Opens an RTV file as a named panel in a new frame.
	 * A name is generated if the given name is null.
	 */
	public GmsRtViewPanel openRtViewPopup(
		String name, String rtvFile, String macro, GmsRtViewPanel parent ) 
	{
		String realName = name;
		if ( name == null ) {
			int i = 1;
			realName ="Panel_" + i;
			while ( getPanelByName( realName ) != null ) {
				i++;
				realName = "Panel_" + i;
			}
		} else {
			if (! isPanelNameValid(realName) ) {
				return null;
			}
		}

		if ( parent == null )	parent = mainRtvPanel;

		newRtViewPanelInNewFrame( parent, rtvFile, realName, macro, null, null );

		return getPanelByName(realName);
	}

	/**
	 * Deactivates a panel, deletes its objects and removes it from the
	 * manager's panel table and the GmsRunPanelTable.
	 */
	public void closeRtViewPanel(GmsRtViewPanel panel) {
		if (panel == null)	return;

		panel.deactivate();
		panel.deleteAllObjects();

		GmsModel model = (GmsModel) panel.getModel();
		if ((model != null) && (model.getGmsColorManager() != null)) {
			GmsColorManager cm = (GmsColorManager) model.getGmsColorManager();
			cm.removeGmsModel(model);
		}
		removePanel(panel);
	}

	public void closeSubPanels( GmsRtViewPanel parent ) {
		if ( parent == null )	return;
		parent.closeSubPanels();
	}
	
	//-------------------------------------------------------------------
	//-------------------- Data Source Management --------------------
	//-------------------------------------------------------------------
	
	private void initializeDs( GmsRtViewDs ds ) {
		setupDataSource( ds, true );
	}

	/**
	 * To add custom datasources.
	 */
	public void addCustomDataSource( GmsRtViewDs ds ) {
		setupDataSource( ds, addCustomDsToManager );
	}
	
	/**
	 * Do all non-replicated data source startup operations.
	 * Ensure RTVLog messages from datasources get routed to correct appManager.
	 */
	private void setupDataSource( GmsRtViewDs ds, boolean manage ) {
		if ( ds == null )	return;
		if (manage == true) {
			dsManager.addDataSource(ds);
		}
		ds.appMgr = this;
		GmsRtViewDs.defaultAppManager = this;
		ds.initializeRTVLog();
	}

	/**
	 * Returns the DataSourceManager for this appManager.
	 */
	public GmsRtViewDsManager getDsManager() {
		return dsManager;
	}
	
	/**
	 * Return enumeration of DS keys.
	 */
	public Enumeration getDsKeys() {
		return dsManager.getDsKeys();
	}

	/**
	 * Return enumeration of data sources.
	 */
	public Enumeration getDataSources() {
		return dsManager.getDataSources();
	}

	/**
	 * Return given data source.
	 * @return GmsRtViewDS  or null if no DS by that key
	 */
	public GmsRtViewDs getDsByKey(String key) {
		return dsManager.getDsByKey(key);		
	}

	/**
	 * Return data source (or replication source) for given variable.
	 * @param An objectRef variable belonging to the specified GmsRtObject.
	 * @return GmsRtViewDS
	 */
	public GmsRtViewDs getDsForVar(GmsRtObject obj, String tag) {
		return dsManager.getDsForVar(obj, tag, dataServerFlag);
	}

	/**
	 * Return file names for given datasource key.
	 * @param dsKey  data source key
	 * @return Vector of file names, or null if no DS by that key
	 */
	public Vector<String> getDsFilesByKey(String dsKey) {
		GmsRtViewDs ds = getDsByKey(dsKey);
		if ( ds == null )	return null;
		return ds.getDsFileNames();
	}

	/**
	 * Returns the data server connection table of the XML data source,
	 * or null if there is no XML data source.
	 */
	public GmsTabularData getDataServerConnections() {
		if (xmlDs != null) {
			return xmlDs.statusTable;
		} else {
			return null;
		}
	}

	/**
	 * Return the name of a define command dialog for the specified Ds.
	 * @param index 0 or 1, selecting which dialog class name to return
	 * @param dsKey data source key
	 */
	public String getDefineCommandDialogName(int index, String dsKey) {
		if ( dsKey.equals("system") ) {
			if ( index == 0 ) 
				return "com.sl.gmsjrtvbuild.GmsJRtViewSysCommandDialog";
			if ( index == 1 ) 
				return "com.sl.gmsjrtvbuild.GmsRtViewCommandDialog";
		} else if ( dsKey.equals("multiple") ) {
			if ( index == 0 )
				 return "com.sl.gmsjrtvbuild.GmsJRtViewMultiCommandDialog";
			if ( index == 1 ) return "com.sl.gmsjrtvbuild.GmsRtViewCommandDialog";
		} 
		GmsRtViewDs ds = getDsByKey( dsKey );
		if ( ds != null ) {
			return ds.getDefineCommandDialogName( index );
		}
		return null;
	}
	
	/**
	 * This method returns valid DS tags that have a defineCommandDialog for this DS.
	 */
	public Enumeration<String> getDefineCommandDsKeys() {
		Enumeration keys;
		Vector<String> v = new Vector<String>();
		String key;

		v.addElement("system");
		keys = getDsKeys();
		while ( keys.hasMoreElements() ) {
			key = (String) keys.nextElement();
			if ( getDefineCommandDialogName( 0 /* dialog class */, key ) != null ) {
				v.addElement( key );
			}
		}
		v.addElement("multiple");
		return v.elements();
	}
	
	//------------------------------------------
	// -- JAR FILE RELATED
	//------------------------------------------
	
	/**
	 * print jar file versions and other package details for all classes used at runtime
	 */
	public void printPackageVersions( boolean diffsOnly ) {
		printPackageVersionInfo( diffsOnly, true, null );
	}
	private void printPackageVersionInfo( boolean diffsOnly, boolean logIt, GmsTabularData table ) {
		String counters = "";
		if ( logIt == true ) {
			if ( diffsOnly ) {
				counters = " (differences)";
			}
			System.out.println("VERSION INFORMATION:"+counters);
		}
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		
		Vector<String> jarNames = new Vector<String>();
		String classpath = null;
		try {
			classpath = System.getProperty( "java.class.path" ); 
		} catch ( Exception e ) {
			System.out.println("ERROR: Cannot get class path."+e);
			classpath = null;
			jarNames.add( "gmsjmodels" );
			jarNames.add( "gmsjrtvreport" ); 
			jarNames.add( "gmsjflash" ); 
			jarNames.add( "gmsjext" ); 
		}
		
		String tag = "gmsj"; 
		addJarNamesMatching( classpath, tag, jarNames );
		tag = "rtvapm_";
		addJarNamesMatching( classpath, tag, jarNames );
		String realPath;
		
		String shortName = null;
		for (String jarName : jarNames) {
			// Example: jar rtvapm_foo is read from package com/sl/rtvapm/foo; other jars from
			// com/sl/<jar name>.
			if ( jarName.startsWith("rtvapm_") ) {
				shortName = jarName.substring( tag.length() );
				realPath = "com/sl/rtvapm/" + shortName;
			} else {
				realPath = "com/sl/" + jarName;
			}
			if ( readVersionInfo( realPath, diffsOnly , sb, true, logIt, table ) )	
				found = true;
		}
		
		Class c;
		Enumeration dataSources = dsManager.getDataSources();
		GmsRtViewDs ds;
		String dsName;
		String pkgName;
		String pkgPath;
		while ( dataSources.hasMoreElements() ) {
			ds = (GmsRtViewDs) dataSources.nextElement();
			
			c = ds.getClass();
			dsName = c.getName();
			pkgName = dsName.substring( 0, dsName.lastIndexOf(".") );
			if ( (pkgName == null)  ||  pkgName.equals("com.sl.gmsjrtview") ) continue; 
			if ( pkgName.startsWith("com.sl.gmsj") ) { 
				pkgPath = pkgName.replace( ".", "/" );
				if ( readVersionInfo( pkgPath, diffsOnly, sb, true, logIt, table ) )	
					found = true;
				if ( pkgPath.equals("com/sl/gmsjjmsadmds") ) {
					if ( readVersionInfo( "com/sl/gmsjtibjmsadmin", diffsOnly, sb, true, logIt, table ) ) {		
						found = true;
					}
				}
				if ( pkgPath.equals("com/sl/gmsjpids") ) {
					if ( readVersionInfo( "com/sl/gmsjpi", diffsOnly, sb, true, logIt, table ) )	
						found = true;
				}
			}
		}
		if ( found == false ) {
			printlnNoDate("\t <None>");
		}
	}
	/**
	 * Each match runs from the tag up to the next ".jar": "lib/gmsjrtview.jar" gives gmsjrtview.
	 * Names ending in "ds" and the two helper jars are skipped here because they are handled
	 * through the data source loop. Duplicates are ignored.
	 */
	private void addJarNamesMatching( 	
		String classpath, String tag, Vector<String> jarNames ) 
	{
		if (classpath==null)	return;
		int loc, loc2;
		loc = classpath.indexOf( tag );
		String nm;
		int tagLen = tag.length();
		String jar = ".jar";
		loc2 = -1;

		while ( loc > -1 ) {
			loc2 = classpath.indexOf(jar, loc ); 
			if ( loc > -1 && loc2 > -1 ) {
				nm = classpath.substring( loc, loc2 );
				if ( nm != null ) {
					if ( ! nm.endsWith("ds") ) {
						if ( ! nm.equals("gmsjpi") ) {
							if ( ! nm.equals("gmsjtibjmsadmin") ) {
								if ( ! jarNames.contains( nm ) ) {
									jarNames.add( nm );
								}	
							}	
						}		
					}		
				}
			}
			loc = classpath.indexOf( tag, loc+tagLen );
			loc2 = -1;
		}		

	}

	/** Panel used to evaluate the branch functions of drilldown targets. */
	private GmsRtViewPanel functionPanel;

	/**
	* Read a package-specific version_info.txt file and either put its contents
	* in a new row of the version table or log it, formatted in the buffer 'info'.
	* @param packagePath The package to read version from.
	* @param checkDbattach When true, a package with an unknown configuration whose
	* derived configuration matches the current one is skipped (returns false).
	* @param info A buffer to store the formatted version. (Required when logOnly==true)
	* @param printNonAttach To see if we should log packages that have no version file.
	* @param logOnly To see if we'll put values to the version table or just log it.
	* @param versionTable A table to hold version info. (Required when logOnly==false)
	*/
	private boolean readVersionInfo(String packagePath, boolean checkDbattach,
		StringBuilder info, boolean printNonAttach, boolean logOnly, GmsTabularData versionTable)
	{
		if (!logOnly && versionTable == null) {return false;}

		int tableRow = 0;

		String fileName = packagePath+"/version_info.txt"; //get version num from package.version_info.txt file

		String sVersionNumber = null;
		String sVersionDate = null;
		String dVersionNumber = null;
		String dVersionDate = null;
		String configTestString = null;
		String dVonfigTestString = null;
		String sReleaseType = null;
		String dReleaseType = null;
		String sMicroVersion = null;
		String dMicroVersion = null;
		BufferedReader reader = GMS.openBufferedReaderFromPackage(fileName);

		// Example: com/sl/rtvapm/foo becomes rtvapm_foo.
		String packageAbbrev = packagePath.substring("com/sl/".length());
		if (packageAbbrev.contains("/")) {
			packageAbbrev = packageAbbrev.replace("/", "_");
		}

		if (!logOnly) {
			// insert package and version info in version table row
			tableRow = versionTable.getNumRows();
			versionTable.addRow("");
			versionTable.setCellValue(getAppName(false), tableRow, 0);
			versionTable.setCellValue(getConfiguration(), tableRow, 1);
			versionTable.setCellValue(packageAbbrev+".jar", tableRow, 2);
		}

		if (reader == null) {
			if (!logOnly) {
				versionTable.setCellValue("<no version available>", tableRow, 3); //jar_configuration
			} else if (printNonAttach) {
				printlnNoDate("\t"+packageAbbrev+": <no version available>");
			} else {
				return false;
			}
			return true;
		}

		String line;

		while (true) {
			try {
				line = reader.readLine();
			} catch(IOException ex) {
				line = null;
			}
			if (line == null) {break;}
			else if (line.startsWith("#")) {/*skip comment lines*/}
			else if (line.startsWith("ConfigString: ")) {
				configTestString = line.substring("ConfigString: ".length()).trim();
			}
			else if (line.startsWith("VersionNumber: ")) {
				sVersionNumber = line.substring("VersionNumber: ".length()).trim();
			}
			else if (line.startsWith("VersionDate: ")) {
				sVersionDate = line.substring("VersionDate: ".length()).trim();
			}
			else if (line.startsWith("ReleaseType")) {
				sReleaseType = line.substring("ReleaseType: ".length()).trim();
			}
			else if (line.startsWith("MicroVersion")) {
				sMicroVersion = line.substring("MicroVersion: ".length()).trim();
			}
			else if (line.startsWith("DerivVersion: ")) {
				dVersionNumber = line.substring("DerivVersion: ".length()).trim();
			}
			else if (line.startsWith("DerivDate: ")) {
				dVersionDate = line.substring("DerivDate: ".length()).trim();
			}
			else if (line.startsWith("DerivConfig: ")) {
				dVonfigTestString = line.substring("DerivConfig: ".length()).trim();
			}
			else if (line.startsWith("DerivReleaseType")) {
				dReleaseType = line.substring("DerivReleaseType: ".length()).trim();
			}
			else if (line.startsWith("DerivMicroVersion")) {
				dMicroVersion = line.substring("DerivMicroVersion: ".length()).trim();
			}
		}

		if (!logOnly) {
			int col = 3; //Start at column 3
			versionTable.setCellValue(configTestString, tableRow, col++);	

			versionTable.setCellValue(sVersionNumber, tableRow, col++);
			versionTable.setCellValue(sVersionDate, tableRow, col++);
			versionTable.setCellValue(sReleaseType, tableRow, col++);
			versionTable.setCellValue(sMicroVersion, tableRow, col++);
			return true;
		}

		// A package whose base and derived configurations both equal the application's is not
		// printed when only differences are asked for.
		if (checkDbattach && isSameOrBothNull(configTestString, unknownConfiguration)
				&& isSameOrBothNull(dVonfigTestString, currentConfiguration)) {
			return false; //because unknown == non-attached
		}

		boolean derivPresent = false;

		if (dVonfigTestString != null ||  currentConfiguration != null) {
			derivPresent = true;
		}

		info.setLength(0);
		info.append(configTestString.substring(0,3)); //first 3 characters
		info.append(" ");
		info.append(sVersionNumber);
          if (sReleaseType != null) {
			info.append(" ");
			info.append(sReleaseType);
			if (sMicroVersion != null) {
				info.append(" ");
				info.append(sMicroVersion);
			}
		}
		info.append(", ");
		info.append(sVersionDate);

		String currentVersion = info.toString();

		info.setLength(0);
		info.append("\t");
		info.append(packageAbbrev);
		info.append(": ");

		if (derivPresent) {
			info.append(dVonfigTestString != null ? dVonfigTestString.substring(0,3) : "null");
			info.append(" ");
			info.append(dVersionNumber);
			if (dReleaseType != null) {
				info.append(" ");
				info.append(dReleaseType);
				if (dMicroVersion != null) {
					info.append(" ");
					info.append(dMicroVersion);
				}
			}
			info.append(", ");
			info.append(dVersionDate);
			info.append(" (");
		}

		info.append(currentVersion);

		if (derivPresent) {
			info.append(")");
		}

		//print package name followed by version
		printlnNoDate(info.toString());

		return true;
	}

      /** Returns cached (or upon request, newly generated) version table */
	GmsTabularData getVersionTable() {
		// The table is rebuilt on first use and whenever configLoaded is false. configLoaded then
		// copies dataChanged, so a table built before data initialization is rebuilt on the next
		// call.
		if (versionTable==null || !configLoaded) {
			versionTable = new GmsTabularData(11);
			versionTable.addColumn("ApplicationName", 256);
			versionTable.addColumn("ApplicationConfiguration", 256);
			versionTable.addColumn("JarName", 256);
			versionTable.addColumn("JarConfiguration", 256);
			versionTable.addColumn("JarVersionNumber", 256);
			versionTable.addColumn("JarVersionDate", 256);
			versionTable.addColumn("JarReleaseType", 256);
			versionTable.addColumn("JarMicroVersion", 256);
			printPackageVersionInfo(false, false, versionTable);
		}
		configLoaded = dataChanged;
		return versionTable;
	}

	private boolean isSameOrBothNull(String string1,String string2) {
		if (string1 == null && string2 == null) return true;
		if (string1 != null && string1.equals(string2)) return true;
		return false;
	}

	// begin GmsRunPopupListener implementation
	@Override
	public void doPopup(Object widget, MouseEvent e, String popupMenuName) {
		if (uiInterface == null) return;
		uiInterface.doPopup(widget, e, popupMenuName);
	}
	public boolean isEditMode() {
		boolean[] isBuilderArray = new boolean[] {false};
		messageListener.invokeMessage("is_edit_mode", isBuilderArray);
		return isBuilderArray[0];
	}
	public boolean isMainBuilderPanel(GmsRtViewPanel panel) {
		if (panel == null) return false;
		Object[] builderPanelArray = new Object[] {panel, false};
		messageListener.invokeMessage("is_main_builder_panel", builderPanelArray);
		return ((Boolean)builderPanelArray[1]).booleanValue();
	}

	public boolean isConfigUtil() {
		if (appName == null) return false;
		return appName.endsWith("Configuration Utility");
    	}

	public void setCurrentNetObject(GmsNetObject netObject) {
		messageListener.invokeMessage("set_current_netobj", netObject);
	}

	public GmsNetObject getCurrentNetObject() {
		GmsNetObject[] netObjectArray = new GmsNetObject[1];
		messageListener.invokeMessage("get_current_netobj", netObjectArray);
		return netObjectArray[0];
	}

	public void doDrillDownTarget(String ddTarget, GmsNetObject netObj) {
		if (ddTarget == null) return;
		GmsRtViewDrillDownTarget ddt = new GmsRtViewDrillDownTarget(ddTarget);
		if (!ddt.valid) return;

		GmsRunPanel curRunPanel = null;

		GmsPanelType curPanel = null;

		// Use the panel associated with the netobject passed in, if it is present.
		// If not, then use the last mouse event.
		if (netObj != null) {
			curPanel = netObj.getPanel();
		} else {
			curPanel = GmsRunPanel.getLastEventPanel();
		}

		if (curPanel != null) {
			curRunPanel = GmsRunPanel.getRunPanelFromPanel(curPanel);
		}
		if (curRunPanel == null) {
			curRunPanel = mainRtvPanel;
		}
		GmsRtViewPanel rtvPanel = null;
		boolean openAsTab = false;
		boolean openInCard = false;

		// "*" gets a fresh name "__panel_0", "__panel_1", and so on. The counter is never reused,
		// so each "*" drilldown opens a new frame.
		if (ddt.panelName.equals("*")) {
			ddt.panelName = "__panel_"+panelSerial++;
		}
		if (!ddt.panelName.equals(".")) {
			rtvPanel = getPanelByName(ddt.panelName);
		} else {
			if (useTabs && (!ddt.rtvName.equals("."))) {
				openAsTab = true;

				// Tab and card panels are named after the display: "cpu.rtv" with subs "$h:a" is
				// looked up as "cpu $h:a". The same display with other subs therefore gets its own
				// panel.
				ddt.panelName = ddt.rtvName;
				if (ddt.panelName.endsWith(".rtv")) {
					ddt.panelName = ddt.panelName.substring(0, ddt.panelName.length()-4);
				}

				// Consider case of the rtview being open, with a different substString,
				// and allow both of them with different panels

				String xpanelName = ddt.panelName;
				if (ddt.substString != null && !ddt.substString.equals("")) {
					xpanelName += " " + ddt.substString;
				}
				rtvPanel = getPanelByName(xpanelName);
				if (rtvPanel == null) {
					rtvPanel = (GmsRtViewPanel) curRunPanel;
					ddt.panelName = getPanelName(rtvPanel);
				}
			} else if (useCardPanel && (!ddt.rtvName.equals("."))) {
				openInCard = true;

				ddt.panelName = ddt.rtvName;
				if (ddt.panelName.endsWith(".rtv")) {
					ddt.panelName = ddt.panelName.substring(0, ddt.panelName.length()-4);
				}

				// Consider case of the rtview being open, with a different substString,
				// and allow both of them with different panels

				String xpanelName = ddt.panelName;
				if (ddt.substString != null && !ddt.substString.equals("")) {
					xpanelName += " " + ddt.substString;
				}
				rtvPanel = getPanelByName(xpanelName);
				if (rtvPanel == null) {
					// If the first card panel is known, use that one,
					// else use current rtv
					if (firstCardPanelName != null) {
						rtvPanel = this.getPanelByName(firstCardPanelName);
					} else {
						rtvPanel = (GmsRtViewPanel) curRunPanel;
					}
					ddt.panelName = getPanelName(rtvPanel);
				}
			} else if (useTreePanel
                          && (netObj == null)
                          && !ddt.rtvName.equals(".")
                          && mainRtvPanel != null) {

				// Open the rtview on the main panel.

				rtvPanel = mainRtvPanel;
				ddt.panelName = getPanelName(rtvPanel);

			} else {                  // set the panel name to the current panel, the default case
				rtvPanel = (GmsRtViewPanel) curRunPanel;
				ddt.panelName = getPanelName(rtvPanel);
			}
		}


		if (ddt.rtvName.equals(".")) {
			if (rtvPanel != null) {
				// use the real rtview name instead of "."
				ddt.rtvName = new File(rtvPanel.rtvFileName).getName();
			} else {
				ddt.rtvName = new File(((GmsRtViewPanel) curRunPanel).rtvFileName).getName();
			}
		}

		if (!ddt.branchFunctionName.equals("")) {
        		ddt.appendToRtvName(
        			functionPanel.getFunctionStringResult((GmsRtViewPanel)curRunPanel, ddt.branchFunctionName,
              ddt.substString, netObj));
		}

		// enforce file access permission
		boolean isAllowed = isAllowed(ddt.rtvName);
		if (!isAllowed) {
			String msg = getResourceString("msg_CannotOpenFile") + " <"
				+ ddt.rtvName + ">\n"
				+ getResourceString("msg_PermissionDenied");

			if (uiInterface != null) {
				uiInterface.invokeMessageDialog(msg);
			}

			System.out.println("ERROR: Cannot open display <" + ddt.rtvName + ">. Permission Denied.");
			return;
		}

		// If no matching panel found, open a new frame
		if (rtvPanel == null) {
			if (debugEnabled2) {
				System.out.println("==> create new frame/panel: " + ddt.panelName +
					", new rtview: " + ddt.rtvName);
			}
			openDrillDownRtv(curRunPanel, netObj, ddt);
			return;
		}

		boolean changeRtv = true;

		// The display counts as unchanged when the names match directly, or when the panel path
		// plus the target name matches: path "disp/" plus "cpu.rtv" equals "disp/cpu.rtv". In that
		// case only the substitutions are updated.
		if (ddt.rtvName.equals(rtvPanel.rtvFileName)) {
			changeRtv = false;	// Same rtview display file name
		} else if (rtvPanel.getPath() != null) {
                 	if ((rtvPanel.getPath()+ddt.rtvName).equals(rtvPanel.rtvFileName)) {
                 		changeRtv = false;	//only update substitutions when rtv file name is the same
                 	}
		}

		if (changeRtv) {
			if (debugEnabled2) {
				System.out.println("==> existing panel: " + ddt.panelName +
					", new rtview: " + ddt.rtvName);
			}
			Object[] args = new Object[2];
			args[0] = rtvPanel;
			args[1] = new Boolean(true);
			messageListener.invokeMessage("pack_window",args);

			try {
				boolean updateTitle = true;

				// If user specified window title is fixed, no need to update it when changing RTV
            			if (rtvPanel.isTitleFixed()) {
            				updateTitle = false;
            			}

                 	// Change rtview in existing panel
					setRtvFileOnExistingPanel(rtvPanel, curRunPanel,
						ddt.rtvName, ddt.substString, ddt.clearSubs, netObj,
                 		((Boolean)args[1]).booleanValue(), updateTitle);
			} catch (Exception e) {
               		System.out.println("Exception: " + e);
               	}

			if (openAsTab) {
				uiInterface.selectTab(rtvPanel);
			}
			if (openInCard) {
				if (debugEnabled2) {
					System.out.println("    ... select card: " + ddt.panelName);
				}
				uiInterface.selectCard(rtvPanel);
			}
			if (useTreePanel &&
				(rtvPanel == mainRtvPanel ||		// use main panel
				 mainRtvPanel == null)) {
				uiInterface.selectTreeNode(rtvPanel);
			}
		} else {
			if (debugEnabled2) {
				System.out.println("==> existing panel: " + ddt.panelName +
					", same rtview: " + ddt.rtvName);
			}
			// If "same" rtview, don't reload it.  Make sure substitutions
			// are the same, and substitute widgets as necessary.
               	setStringAndTableSubs(rtvPanel, ddt.substString, ddt.clearSubs, netObj);

               	// select the tab
			if (openAsTab) {
				if (debugEnabled2) {
					System.out.println("    ... select tab: " + ddt.panelName);
				}
				uiInterface.selectTab(rtvPanel);
			}

			if (openInCard) {
				if (debugEnabled2) {
					System.out.println("    ... select card: " + ddt.panelName);
				}
				uiInterface.selectCard(rtvPanel);
				if (useTreePanel) {
					uiInterface.selectTreeNode(rtvPanel);
				}
              		this.setTitleOnFrame(this.getTopWindow(rtvPanel), rtvPanel.rtvFileName);
			}
			uiInterface.raiseWindow(getTopWindow(rtvPanel));
		}

		updateDebugData();
		return;
	}

	public void makeNewRtViewInPanel(GmsRtViewPanel rtvPanel, boolean clearSubs, String defaultModel) {
		makeNewRtViewInPanel(rtvPanel, clearSubs, defaultModel, true);
	}

	public void makeNewRtViewInPanel(GmsRtViewPanel rtvPanel, boolean clearSubs, String defaultModel,
			boolean updateTitle) {

		if (rtvPanel == null) return;

		makeNewRtViewInPanelNoTitle(rtvPanel, clearSubs, defaultModel, updateTitle);

		if (updateTitle) {
			updateFrameTitle(rtvPanel, rtvPanel.rtvFileName);
		} else {
			setTitleOnFrame(this.getTopWindow(rtvPanel), rtvPanel.rtvFileName);
		}
	}

	public void makeNewRtViewInPanelNoTitle(GmsRtViewPanel rtvPanel, boolean clearSubs, String defaultModel) {
		makeNewRtViewInPanelNoTitle(rtvPanel, clearSubs, defaultModel, true);
	}

	/**
	 * The empty display uses a 737x545 model and clears style sheets, data files and layout before
	 * it is activated again.
	 */
	public void makeNewRtViewInPanelNoTitle(GmsRtViewPanel rtvPanel, boolean clearSubs, String defaultModel,
			boolean packToModel) {
		if (rtvPanel == null) return;

		if (rtvPanel.preventUnload()) return;

		rtvPanel.deactivate();

		rtvPanel.deleteAllObjects();

		if (clearSubs) {
			rtvPanel.removeAllSubstitutions();
		}

		rtvPanel.rtvFileName = "unnamed.rtv";
		rtvPanel.setImageName(null);
		rtvPanel.setModelName(defaultModel);
		rtvPanel.setModelSize(737, 545);
		rtvPanel.setDockFillProps(1, 0);
		rtvPanel.setResizeMode(0);
		rtvPanel.setStyleSheetNames(null);
		rtvPanel.setUseAppStyleSheet(true);

		if (packToModel) {
			rtvPanel.packContainerToModel();
		}
		// Set __dataFileNames and __userDataFileNames
		rtvPanel.setDataFileNames(null, null);
		rtvPanel.setLayoutClassName(null);

		rtvPanel.activate();

		messageListener.invokeMessage("rtview_changed", rtvPanel);
		return;
	}

	public void setRtvFileOnExistingPanel (GmsRtViewPanel rtvPanel,
		GmsRunPanel curPanel, String rtvFileName, String substitutions,
		boolean clearSubs, GmsNetObject netObj, boolean packToModel,
		boolean updateTitle)
		throws FileNotFoundException {

		setRtvFileOnExistingPanel(rtvPanel, curPanel, rtvFileName, substitutions,
			clearSubs, netObj, packToModel, updateTitle, false, true);
	}
	/**
	 * Set the rtview on the existing rtv panel object.
	 *
	 * @param 		rtvPanel		existing rtv panel
	 * @param 		curPanel		current panel object
	 * @param 		rtvFileName		rtview file name
	 * @param 		substitutions	string substitutions
	 * @param 		clearSubs		if true, clear all subs
	 * @param 		netObj			current netobj
	 * @param 		packToModel		if true, pack the model
	 * @param 		updateTitle		if true, update the title
	 * @param 		append2FileName	passed on to setRtViewNameOnRunPanel
	 * @param 		reset			passed on to setRtViewNameOnRunPanel
	 * @throws		FileNotFoundException	if the rtview file cannot be read
	 */
	public void setRtvFileOnExistingPanel (GmsRtViewPanel rtvPanel,
		GmsRunPanel curPanel, String rtvFileName, String substitutions,
		 boolean clearSubs, GmsNetObject netObj, boolean packToModel,
		 boolean updateTitle, boolean append2FileName, boolean reset)
	throws FileNotFoundException {

		// A name without an extension gets ".rtv": "cpu" becomes "cpu.rtv".
		if (rtvFileName == null || rtvFileName.equals("")) {
			return;
		}

		if (rtvPanel == null) return;

		if (rtvPanel.preventUnload()) return;

		Object[] args = new Object[2];
		args[0] = rtvPanel;
		messageListener.invokeMessage("confirm_panel_change",args);
		// A listener that does not answer lets the change go ahead; only an explicit false cancels
		// it.
		if (args[1] != null) {
			if (!((Boolean)args[1]).booleanValue()) return;
		}

		if (!rtvFileName.endsWith(".rtv")) {
			rtvFileName += ".rtv";
		}

		String baseName = new File(rtvFileName).getName();

		// enforce file access permission
	    	boolean isAllowed = isAllowed(baseName);
	    	if (!isAllowed) {

			String msg = getResourceString("msg_CannotOpenFile") + " <"
				+ baseName + ">\n"
				+ getResourceString("msg_PermissionDenied");

	    		if (userConfigFileName == null) { // not user_config
				if (uiInterface != null) {
		      			uiInterface.invokeMessageDialog(msg);
				} else {
	        			System.out.println(msg);
				}
	    		}
	    		// On denied access the main panel, not the target, is reset to an empty display.
	    		makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
			return;
	    	}


		// make sure the rtview file can be read
		if (!checkRtvFileCanBeRead(rtvPanel, curPanel, rtvFileName)) {
	    	throw new FileNotFoundException();
	    }

		Vector<String> oldStringSubNames = new Vector<String>();
		Vector<String> oldStringSubValues = new Vector<String>();

		// Substitutions are resolved before objects are deleted, while the net object they may
		// refer to is still valid.
		rtvPanel.getStringAndTableSubs(substitutions, netObj, oldStringSubNames, oldStringSubValues);

		rtvPanel.rtvFileName = "unnamed.rtv";
		if (updateTitle) {
			setTitleOnFrame(this.getTopWindow(rtvPanel), "unnamed.rtv");
		}

		messageListener.invokeMessage("rtview_changed",rtvPanel);

        	rtvPanel.deactivate();

        	rtvPanel.deleteAllObjects();
       	rtvPanel.setImageName(null);

     	 	if (clearSubs) {
        		 rtvPanel.removeAllSubstitutions();
       	}

       	 rtvPanel.applySubstitutionsNoListeners(oldStringSubNames, oldStringSubValues);

        	try {
        		rtvPanel.setRtViewNameOnRunPanel(curPanel, rtvFileName,
        			append2FileName, reset);
        	} catch (FileNotFoundException e) {
			throw e;
        	}

        	rtvPanel.activate();

		 if (updateTitle) {
			setTitleOnFrame(getTopWindow(rtvPanel), baseName);
		 }

		 if (packToModel) {
			 rtvPanel.packContainerToModel();
  		 }
		 messageListener.invokeMessage("rtview_changed",rtvPanel);

		   return;
		}


	private void setModal(boolean isModal) {
		uiInterface.setModalFlag(isModal);
	}
	private boolean isModal() {
		return uiInterface.getModalFlag();
	}

	private void setDialogFlag(boolean isDialogUp) {
		boolean[] isDialogUpArray = new boolean[] {isDialogUp};
		messageListener.invokeMessage("set_dialog_flag", isDialogUpArray);
	}

	private boolean getDialogFlag() {
		boolean[] isDialogUpArray = new boolean[] {false};
		messageListener.invokeMessage("get_dialog_flag", isDialogUpArray);
		return isDialogUpArray[0];
	}

	/** Notify any listening drilldown panels of a new drilldown from panel */
	void notifyDrillDownPanel(GmsRtViewPanel panel, boolean isSecondary) {
		GmsRtViewPanel navPanel = this.getPanelByName("nav");
		if (navPanel==panel) {return;}
		if (navPanel==null || navPanel.getNetGraph()==null) {return;}

		GmsAppObjectArray nodes = navPanel.getNetGraph().getNetNodes();

		if (nodes==null) {
			return;
		}

		for (int i=0; i<nodes.size(); i++) {
			GmsRtNode node = (GmsRtNode)nodes.get(i);
			if (node.isControl()) {
				node.setGmsArrayVar(isSecondary?"__ddPanelNotify2":
					"__ddPanelNotify", panel);
			}

		}
	}

    	/* This method creates a rtv panel in new frame
    	*  NetObject drill down
    	*
    	*/
    	public void newRtViewPanelInNewFrame(GmsRunPanel currentRtvPanel,String rtviewFileName,String panelIdentifier,String substitutions,GmsNetObject netObject,String funcString){
          GmsRtViewDrillDownTarget drillDownTarget = new GmsRtViewDrillDownTarget(null);
          drillDownTarget.rtvName = rtviewFileName;
          drillDownTarget.panelName = panelIdentifier;
          drillDownTarget.substString = substitutions;
          drillDownTarget.branchFunctionName = funcString;
          this.openDrillDownRtv(currentRtvPanel,netObject,drillDownTarget);

    	}
	
	/* panel associated with the main frame of the application */
	public GmsRtViewPanel mainRtvPanel = null;

	// openDrillDownRtv: opens the target display in a new frame, honoring the
	// target's window mode, position and title
	private void openDrillDownRtv(GmsRunPanel parent, GmsNetObject netObject,
			GmsRtViewDrillDownTarget target) {
		if (target == null)
			return;

		String rtvName = target.rtvName, panelName = target.panelName,
				substString = target.substString;
		String branchFunctionName = target.branchFunctionName;

		if (rtvName != null && !rtvName.equals("")) {
			String noExt = new File(rtvName).getName();
			if (!isAllowed(rtvName)) {
				System.out.println("ERROR: Cannot open display <" + noExt
						+ ">. Permission Denied.");
				return;
			}

			if (!checkRtvFileCanBeRead(null, parent, rtvName))
				return;

			boolean wasDialig = false, wasModal = false;
			// win=1: the new frame is created as a modal dialog
			if (target.win == 1) {
				wasDialig = this.getDialogFlag();
				wasModal = this.isModal();
				this.setDialogFlag(true);
				this.setModal(true);
			}

			GmsRunFrame frame = newNetRunFrame(panelName);

			if (target.win == 1) {
				// make frame an alwaysOnTop Window
				Window w = frame.getWindow();
				if (w != null)
					try {
						w.setAlwaysOnTop(true);
					} catch (SecurityException se) {
						se.printStackTrace();
					}
				// restore the previous dialog and modal settings
				this.setDialogFlag(wasDialig);
				this.setModal(wasModal);
			}

			GmsRtViewPanel child = (GmsRtViewPanel) frame.getRunPanel();
			if (child == null)
				return;
			GmsPanelType childpanel = child.getGmsPanel();
			if (childpanel == null)
				return;

			childpanel.addGmsMessageListener(child);
			child.parent = parent;
			child.applyStringAndTableSubs(substString, netObject);
			boolean failed = false;
			try {
				child.setRtViewNameOnRunPanel(parent, rtvName);

				child.activate();

				initDrillDownFrame(frame, noExt, target);
			} catch (FileNotFoundException e) {
				failed = true;
			}

			if (failed) {
				if (frame != null)
					frame.getWindow().dispose();
				frame = null;
				messageListener.invokeMessage("msg_CannotOpenFile", noExt);
				return;
			}
			((Component) child.getGmsPanel()).requestFocus();
			return;
		}
	}
	
	// applyDrillDownTarget: Apply position, always-on-top mode and title from
	// target to window
	private void applyDrillDownTarget(Window w, GmsRtViewDrillDownTarget target,
			GmsRunFrame frame) {
		if (w == null || target == null || frame == null)
			return;

		// pos=0 keeps the current window position
		if (target.pos != 0) {
			positionDrillDownWindow(w, target, frame);
		}

		// win=2: keep the window on top
		if (target.win == 2) {
			Window owner = w;
			if (owner != null)
				try {
					owner.setAlwaysOnTop(true);
				} catch (SecurityException se) {
					se.printStackTrace();
				}
		}

		// Apply title from target if specified
		if (target.title != null && target.title.length() != 0) {
			frame.setTitle(target.title);
			// ensure fixed title is not overridden by RtViewPanel logic
			GmsRunPanel rp = frame.getRunPanel();
			if (rp instanceof GmsRtViewPanel) {
				((GmsRtViewPanel) rp).setTitleFixed(true);
			}
		}
	}

	// positionDrillDownWindow: pos values: 1=center on the parent's screen,
	// 2=center over the parent window, 3=screen origin plus target offsets,
	// 4=parent window origin plus target offsets
	private void positionDrillDownWindow(Window w, GmsRtViewDrillDownTarget target,
			GmsRunFrame frame) {
		Window parentWindow = getWindowForPanel(((GmsRtViewPanel) frame.getRunPanel()).parent);
		switch (target.pos) {
			case 1: {
				Rectangle screen = parentWindow.getGraphicsConfiguration().getBounds();
				Rectangle bounds = w.getBounds();
				w.setLocation(screen.x + (screen.width - bounds.width) / 2,
						screen.y + (screen.height - bounds.height) / 2);
				break;
			}
			case 2: {
				Rectangle parentBounds = parentWindow.getBounds();
				Rectangle bounds = w.getBounds();
				w.setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
						parentBounds.y + (parentBounds.height - bounds.height) / 2);
				break;
			}
			case 3: {
				Rectangle screen = parentWindow.getGraphicsConfiguration().getBounds();
				int x = screen.x;
				int y = screen.y;
				w.setLocation(x + target.offsetX, y + target.offsetY);
				break;
			}
			case 4: {
				int x = parentWindow.getX();
				int y = parentWindow.getY();
				w.setLocation(x + target.offsetX, y + target.offsetY);
				break;
			}
			default:
				break;
		}
	}

	public void newRtViewPanelInParent(GmsRunPanel parent, GmsRtViewPanel panel,
			String rtvName, String panelName, String substString,
			GmsNetObject netObject, String branchFunctionName) {
		newRtViewPanelInParent(parent, panel, rtvName, panelName, substString,
				netObject, branchFunctionName, false);
	}

	public void newRtViewPanelInParent(GmsRunPanel parent, GmsRtViewPanel panel,
			String rtvName, String panelName, String substString,
			GmsNetObject netObject, String branchFunctionName, boolean reload) {
		if (rtvName == null || rtvName.equals(""))
			return;

		if (!checkRtvFileCanBeRead(panel, parent, rtvName))
			return;
		if (panel == null)
			return;

		panel.getGmsPanel().addGmsMessageListener(panel);
		panel.parent = parent;
		panel.applyStringAndTableSubs(substString, netObject);
		String noExt = new File(rtvName).getName();
		try {
			panel.setRtViewNameOnRunPanel(parent, rtvName, reload);
			panel.activate();
		} catch (FileNotFoundException e) {
			messageListener.invokeMessage("msg_CannotOpenFile", noExt);
		}
	}

	// applies the given substitution string to the panel, re-registering
	// listeners only for the substitutions that changed
	public void setStringAndTableSubs(GmsRtViewPanel panel, String subs,
			boolean replaceAll, GmsNetObject netObject) {
		if (panel == null)
			return;

		Vector names = new Vector();
		Vector values = new Vector();
		panel.getStringAndTableSubs(subs, netObject, names, values);
		if (!replaceAll && names.size() == 0)
			return;

		Vector changed = new Vector();
		panel.getDiffSubs(replaceAll, names, values, changed);
		if (changed.size() == 0)
			return;

		if (debugEnabled2)
			System.out.println("... reset listeners for <" + changed.size()
					+ "> substitutions.");
		panel.deactivate(changed);
		panel.deactivateChildPanels(changed);
		if (replaceAll)
			panel.removeAllSubstitutions(names);
		panel.applySubstitutionsNoListeners(names, values);
		panel.activate(changed);
		panel.activateChildPanels(changed);
		panel.getGmsPanel().redrawGms();
		messageListener.invokeMessage("rtview_subs_changed", panel);
	}

	public void subChangedAdded(GmsRtViewPanel panel, String key, String value) {
		if (key == null || key.equals(""))
			return;

		// optionCount moves only when a new key is added.
		if (!optionValues.containsKey(key))
			optionCount++;
		if (panel == null) {
			optionValues.put(key, value);
			return;
		}

		Vector changed = new Vector();
		changed.addElement(key);
		if (debugEnabled2)
			System.out.println("... top sub added: " + key);
		panel.deactivate(changed);
		panel.deactivateChildPanels(changed);
		optionValues.put(key, value);
		panel.activate(changed);
		panel.activateChildPanels(changed);
		panel.getGmsPanel().redrawGms();
		messageListener.invokeMessage("rtview_subs_changed", panel);
	}

	public void subChangedRemoved(GmsRtViewPanel panel, String key) {
		if (key == null || key.equals(""))
			return;

		if (optionValues.containsKey(key))
			optionCount++;
		if (panel == null) {
			optionValues.remove(key);
			return;
		}

		Vector changed = new Vector();
		changed.addElement(key);
		if (debugEnabled2)
			System.out.println("... top sub removed: " + key);
		panel.deactivate(changed);
		panel.deactivateChildPanels(changed);
		optionValues.remove(key);
		panel.activate(changed);
		panel.activateChildPanels(changed);
		panel.getGmsPanel().redrawGms();
		messageListener.invokeMessage("rtview_subs_changed", panel);
	}

	// checks that the rtv file can be read, either directly or as a class
	// path resource; reports an error message if it cannot
	public boolean checkRtvFileCanBeRead(GmsRunPanel existingPanel,
			GmsRunPanel parent, final String rtvFullPath) {
		boolean isApplet = false;
		Object[] appletMessage = new Object[2];
		appletMessage[0] = existingPanel;
		messageListener.invokeMessage("check_file_for_applet", appletMessage);
		if (appletMessage[1] != null)
			isApplet = (Boolean) appletMessage[1];

		boolean exists = GmsRtViewPanel.rtvFileCanBeRead(parent, rtvFullPath,
				isApplet, customFileHandler);

		if (!exists) {
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					rtvFullPath);
			if (is != null) {
				exists = true;
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (!exists) {
				final String noExt = new File(rtvFullPath).getName();

				messageListener.invokeMessage("msg_CannotOpenFile", noExt);
				return false;
			}
		}

		return true;
	}

	// initDrillDownFrame: set the title, then show the window
	private void initDrillDownFrame(GmsRunFrame frame, String noExt,
			GmsRtViewDrillDownTarget target) {
		if (frame == null)
			return;

		Window w = frame.getWindow();
		setTitleOnFrame(w, noExt);

		showDrillDownWindow(w, target, frame);
	}

	// updateFrameTitle: Update frame title and size the window to the model
	private void updateFrameTitle(GmsRtViewPanel panel, String noExt) {
		Window w = getTopWindow(panel);
		setTitleOnFrame(w, noExt);
		panel.packContainerToModel();
	}

	// showDrillDownWindow: Configure size and position, then make visible.
	private void showDrillDownWindow(Window w, GmsRtViewDrillDownTarget target,
			GmsRunFrame frame) {
		if (w == null)
			return;

		if (w.isShowing())
			uiInterface.raiseWindow(w);
		if (frame != null && frame.rp != null)
			frame.rp.packContainerToModel();

		if (target != null)
			applyDrillDownTarget(w, target, frame);

		w.setVisible(true);
	}

	// honor custom window title, then application title (main window only),
	// then application name plus display name, in that order
	public void setTitleOnFrame(Window w, String noExt) {
		if (w == null)
			return;

		if (customWindowTitle != null && customWindowTitle.length() > 0) {
			if (w instanceof Dialog)
				((Dialog) w).setTitle(customWindowTitle);
			else
				((Frame) w).setTitle(customWindowTitle);
			return;
		}

		// appTitle has higher priority than noExt
		if (appTitle != null && appTitle.length() != 0
				&& w == getTopWindow(mainRtvPanel)) {
			if (w instanceof Dialog)
				((Dialog) w).setTitle(appTitle);
			else
				((Frame) w).setTitle(appTitle);
			return;
		}

		String title = " ";
		if (appName != null)
			title += appName;
		if (noExt != null && !noExt.equals("")) {
			title += " ";
			title += noExt;
		}
		if (w instanceof Dialog)
			((Dialog) w).setTitle(title);
		else
			((Frame) w).setTitle(title);
	}

	// get frame for panel
	public Window getTopWindow(GmsRtViewPanel panel) {
		if (panel == null)
			return null;
		GmsPanelType gmsPanel = panel.getGmsPanel();
		if (gmsPanel == null)
			return null;
		Container parent = (Container) gmsPanel;
		while (parent != null) {
			parent = parent.getParent();
			if (parent instanceof java.awt.Window)
				return (java.awt.Window) parent;
		}
		return null;
	}

	public GmsRunFrame newNetRunFrame(String nodeName) {
		if (uiInterface == null)
			return null;

		GmsRtViewPanel childPanel = new GmsRtViewPanel(this, nodeName);
		uiInterface.makePanels(childPanel);
		GmsRunFrame frame = new GmsRunFrame();
		frame.setRunPanel(childPanel);
		Object[] parentMessage = new Object[2];
		parentMessage[0] = childPanel;
		messageListener.invokeMessage("get_dialog_parent", parentMessage);
		uiInterface.makeFrame(frame, (Frame) parentMessage[1]);
		if (relaxAspect)
			childPanel.getGmsPanel().setKeepAspectFlag(false);
		return frame;
	}

	public Frame getDialogParent() {
		Object[] parentMessage = new Object[2];
		messageListener.invokeMessage("get_dialog_parent", parentMessage);
		return (Frame) parentMessage[1];
	}

	public String getResourceString(String fname) {
		String[] gmsResources = new String[2];
		gmsResources[0] = fname; // pass desired resource name
		gmsResources[1] = null; // receives the resource string
		messageListener.invokeMessage("get_resource_string", gmsResources);
		return gmsResources[1];
	}

	// getDisplayOverride: returns a display value for a string starting with
	// a $, looked up in the local name/value vectors, then the global ones,
	// then the current substitutions, then the custom app manager; any other
	// string is returned unchanged
	public String getDisplayOverride(String value, String proc,
			Vector<String>[] disNames, Vector<String>[] disValues) {
		if (value != null && value.startsWith("$")) {
			String displayValue = null;
			boolean lastChance = false;

			if (disNames != null && disNames.length > 1 && disNames[0] != null
					&& disNames[1] != null) {
				int index = disNames[0].indexOf(value);
				if (index >= 0) {
					if (index < disNames[1].size()) {
						displayValue = (String) disNames[1].elementAt(index);
						lastChance = true;
					}
				}
			}

			if (!lastChance && disValues != null && disValues.length > 1
					&& disValues[0] != null && disValues[1] != null) {
				int index = disValues[0].indexOf(value);
				if (index >= 0) {
					if (index < disValues[1].size()) {
						displayValue = (String) disValues[1].elementAt(index);
						lastChance = true;
					}
				}
			}

			if (!lastChance) {
				String checkForSub;
				checkForSub = getSubValue(value);

				// Disregard empty values
				if (checkForSub != null && checkForSub.trim().length() > 0) {
					displayValue = checkForSub;
					lastChance = true;
				}
			}

			if (lastChance && displayValue != null) {
				return displayValue;
			}

			if (customAppManager != null) {
				displayValue = customAppManager.getDisplayOverride(value, proc,
						disNames, disValues);
			}

			if (displayValue != null) {
				return displayValue;
			}

			return value;
		} else {
			return value;
		}
	}

	/**
	 * Nothing happens when the key equals the value or the value is unchanged.
	 */
	public void addSubstitution(String key, String value) {
		if (key == null || value == null)
			return;

		if (key.equals(value))
			return;

		String existingOption = this.getSubValue(key);
		if (existingOption != null && existingOption.equals(value))
			return;

		subChangedAdded(mainRtvPanel, key, value);

		Vector<String> options = new Vector<String>();
		options.addElement(key);
		if (xmlDs != null) {
			xmlDs.validateXmlSources(options);
		}

		if (mainRtvPanel != null) {
			if (mainRtvPanel.getSubSimple(key) != null) {
				mainRtvPanel.addSubstitution(key, value);
			}
		}
	}

	public void removeSubstitution(String substitutionString) {
		if (substitutionString == null)
			return;

		String existingOption = this.getSubValue(substitutionString);
		if (existingOption == null)
			return;

		subChangedRemoved(mainRtvPanel, substitutionString);

		Vector<String> options = new Vector<String>();
		options.addElement(substitutionString);
		if (xmlDs != null) {
			xmlDs.validateXmlSources(options);
		}
	}

	// returns null if key not found
	public String getSubValue(String key) {
		if (key == null)
			return null;

		return (String) optionValues.get(key);
	}

	public Enumeration<String> getSubStrings() {
		return new GmsEnumerator<String>(optionValues.keys());
	}

	public Enumeration getSubStringsWithoutLoginSubs() {
		if (userManager == null)
			return optionValues.keys();

		Vector[] usernames = userManager.getCurrentSubstitutions();
		Vector[] rolesubs = roleManager
				.getSubstitutions(userManager.getCurrentRole());
		Enumeration e = optionValues.keys();
		Vector<String> filteredList = new Vector<String>();
		while (e.hasMoreElements()) {
			String next = (String) e.nextElement();
			if (!usernames[0].contains(next) && !rolesubs[0].contains(next)) {
				if (!(subToNotSave != null && subToNotSave.equals(next))) {
					filteredList.addElement(next);
				}
			}
		}

		return filteredList.elements();
	}

	// add subs without a message to the main runpanel
	public void addToMainSubs(String subs) {
		if (subs == null || subs.equals(""))
			return;

		Vector<String> keyNames = new Vector<String>();
		Vector<String> keyValues = new Vector<String>();
		GmsRtViewPanel.parseSubStrings(subs, keyNames, keyValues);
		for (int i = 0; i < keyNames.size(); i++) {
			String key = (String) keyNames.elementAt(i);
			String value = (String) keyValues.elementAt(i);

			if (!optionValues.contains(key)) {
				optionCount++;
			}
			optionValues.put(key, value);
		}
	}

	// returns the panel's subs as key,value pairs, excluding role subs and,
	// if requested, login subs
	public String[] getSubsForPanel(GmsRtViewPanel panel, boolean excludeLogin) {
		Enumeration subs = panel.getSubStrings();
		if (subs == null)
			return new String[0];

		ArrayList<String> replacementSubList = new ArrayList<String>();
		Vector[] usernames = null;
		Vector[] rolesubs = null;
		if (userManager != null)
			usernames = userManager.getCurrentSubstitutions();
		if (roleManager != null && userManager.getCurrentRole() != null)
			rolesubs = roleManager
					.getSubstitutions(userManager.getCurrentRole());
		while (subs.hasMoreElements()) {
			String key = (String) subs.nextElement();
			boolean isLoginSub = false;
			if (excludeLogin) {
				// exclude login keys
				if (usernames != null && usernames[0].contains(key))
					isLoginSub = true;
			}

			if (!isLoginSub) {
				if (rolesubs != null && rolesubs[0].contains(key))
					continue;

				replacementSubList.add(key);
				replacementSubList.add(panel.getSubValue(key));
			}
		}

		String[] subsForPanel = (String[]) replacementSubList
				.toArray(new String[replacementSubList.size()]);
		return subsForPanel;
	}

	public String processMainSubs(String s, boolean casesen) {
		int keys = optionValues.keySet().size();
		Vector<String> keyVect = new Vector<String>(keys);
		Vector<String> valVect = new Vector<String>(keys);
		for (String key : optionValues.keySet()) {
			keyVect.add(key);
			valVect.add(optionValues.get(key));
		}

		if (casesen)
			return GmsRtNode.processSubs(s, keyVect, valVect);
		else
			return GmsRtNode.processSubsNQ(s, keyVect, valVect);
	}

	// adds a pattern to the shared list of custom tabular data patterns
	private void addCustomPattern(String pattern) {
		if (pattern == null)
			return;

		pattern = pattern.trim();
		if (pattern.length() <= 0)
			return;

		// remove the escape char in front of escaped quotes
		pattern = GmsRtViewDs.removeEscapeOnQuotes(pattern);
		ArrayList<String> cp = GmsTabularData.customPatterns;
		if (!cp.contains(pattern))
			cp.add(pattern);
	}

	// set the variable "name" to "value" on all nodes of the main panel
	public void setVariable(String name, String value) {
		setVariableOnNodes(mainRtvPanel, name, value);
	}

	private void setVariableOnNodes(GmsRtViewPanel parentPanel, String name,
			String value) {
		GmsNetGraph graph = parentPanel.getNetGraph();
		if (graph == null)
			return;

		GmsAppObjectArray nodes = graph.getNetNodes();
		for (int e = 0; e < nodes.size(); e++) {
			GmsRtObject nodedata = (GmsRtObject) nodes.elementAt(e);
			GmsAppObject c = nodedata.getIcon();

			if (c != null) {
				// Iterate through all the variables and look for one named
				// by this string and change its value.
				Enumeration varNames = nodedata.getVarNames();
				while (varNames != null && varNames.hasMoreElements()) {
					String aVar = (String) varNames.nextElement();
					String tmpStr = nodedata.getDsString(aVar, false);
					// the variable name follows the second space
					String varName = tmpStr.substring(tmpStr.indexOf(" ",
							tmpStr.indexOf(" ") + 1) + 1);

					if (varName.equals(name)) {
						setNodeIconVariable(nodedata.getName(), c, aVar,
								varName, value);
					}
				}
			}
		}
	}

	private void setNodeIconVariable(String nodeName, GmsAppObject icon,
			String aVar, String name, String value) {
		icon.setGmsVarFromString(aVar, value);
	}
  String messageText = null;

  /**
   * A custom handler that consumes a message stops all further handling. Otherwise the listener is
   * always told first, and then the manager handles the message.
   */
  @Override
  public void invokeMessage(String message, Object cookie) {

    if (invokeCustomMessage(message, cookie))
      return;

    messageListener.invokeMessage(message, cookie);

    if (message.equals("execute_command")) {
      if (cookie instanceof String) {
        executeCommand((String)cookie, null, null, false);
        return;
      }

      // Cookie forms: {cmd, obj} runs without confirmation; {cmd, obj, text} asks for
      // confirmation; {cmd, obj, text, Boolean} confirms unless the Boolean is true.
      Object cmd_cookie[] = (Object[])cookie;
      String command_string = (String)cmd_cookie[0];

      if (command_string == null || command_string.length() == 0)
        return;

      GmsRtObject rtobj = findRtObject((GmsAppObject)cmd_cookie[1]);
      if (rtobj != null) {
        // Drilldown commands keep their substitution strings unresolved here.
        if (!command_string.startsWith("system dd"))
          command_string = rtobj.processSubs(command_string, true);

        command_string = rtobj.processDsStrings(command_string, true);
      }

      if (cmd_cookie.length < 3)
        dispatchCommand(command_string, rtobj, null, true, false);
      else if (cmd_cookie.length == 3)
        executeCommand(command_string, rtobj, (String)cmd_cookie[2], false);
      else {
        boolean override_conf_flag = ((Boolean)cmd_cookie[3]).booleanValue();
        dispatchCommand(command_string, rtobj, (String)cmd_cookie[2], false, !override_conf_flag);
      }
    }

    else if (message.equals("do_command2")) {
      GmsRtObject rtobj = findRtObject((GmsAppObject)cookie);
      if (rtobj != null)
        doCommand(rtobj);
    }

    else if (message.equals("remote_cmd_status")) {
      handleCommandStatus((GmsRtViewCommandStatus)((Object[])cookie)[0], (GmsRtObject)((Object[])cookie)[1], true);
    }

    else if (message.equals("panel_closed")) {
      if (cookie instanceof GmsRtViewPanel) {
        closeRtViewPanel((GmsRtViewPanel)cookie);
        if (closeSubPanelsOnClose)
          closeSubPanels((GmsRtViewPanel)cookie);
      }
    }

    else if (message.equals("update_all_gms_panels")) {
      updateGmsOnAllPanels();
    }

    else if (message.equals("get_command_confirmation")) {
      Object objs[] = (Object[])cookie;
      boolean c_flag = confirmCommand((String)objs[0], (GmsRtObject)objs[1], (String)objs[2]);
      objs[3] = new Boolean(c_flag);
    }

    else if (message.equals("checkHC")) {
      ((boolean[])cookie)[0] = highContrast;
    }

    else if (message.equals("register_mouseoverlistener")) {
      if (!mouseOverListeners.contains(cookie)) {
        if (cookie instanceof GmsMouseMotionListener) {
          mouseOverListeners.addElement((GmsMouseMotionListener)cookie);
        }
      }
    }

    else if (message.equals("unregister_mouseoverlistener")) {
      if (mouseOverListeners.contains(cookie)) {
        if (cookie instanceof GmsMouseMotionListener) {
          mouseOverListeners.removeElement((GmsMouseMotionListener)cookie);
        }
      }
    }

    else if (message.equals("applyStyleToObject")) {
      if (cookie instanceof Object[]) {
        Object objs[] = (Object[])cookie;
        applyStyleSheet((GmsRtObject)objs[0], false, (GmsRtViewPanel)objs[1]);
      } else if (cookie instanceof GmsRtObject) {
        applyStyleSheet((GmsRtObject)cookie, false);
      }
    }
  }
  private boolean customHandlerLoadAttempted2 = false;

  /**
   * The handler class is tried once. After a missing class or a load error, every message goes on
   * to normal handling.
   */
  boolean invokeCustomMessage(String msg, Object cookie) {
    if (msg == null)
      return false;

    if (msg.equals(""))
      return false;

    // the custom handler class is only looked up once
    if ((customMessageHandler == null) & !customHandlerLoadAttempted2) {
      customHandlerLoadAttempted2 = true;
      try {
        customMessageHandler = (GmsRtViewCustomMessageHandler)GMS.newObjectByClassName(customMessageHandlerClassName);
        customMessageHandler.initialize(this);
      } catch (ClassNotFoundException cnfe) {
        return false;
      } catch (Exception e) {
        if (e.getClass().getName().equals("java.security.AccessControlException")) {
          System.out.println("ERROR: Unable to load " + customMessageHandlerClassName
              + ". Pack it into one of your applet jars and restart the browser.");
        } else {
          System.out.println("Unable to load " + customMessageHandlerClassName + ": " + e);
        }
        return false;
      }
    }

    if (customMessageHandler != null) {
      return customMessageHandler.invokeMessage(msg, cookie);
    } else
      return false;
  }

  public void doCommand(GmsRtObject rtobj) {
    if (rtobj == null)
      return;
    GmsRtObject iconobj = (GmsRtObject)rtobj.getIcon().getGmsArrayVar("__actionObj");
    if (iconobj != null)
      rtobj = iconobj;

    runObjectCommand(rtobj, false);
  }

  private void runObjectCommand(GmsRtObject rtobj, boolean override_confirm_flag) {
    if (rtobj == null)
      return;

    String cs = rtobj.getCommandString(true);
    if (cs != null && cs.length() != 0) {
      if (cs.startsWith("multiple ")) {
        runMultipleCommands(rtobj, cs);
      } else {
        cs = rtobj.getCommandString(false);
        cs = processIconTableSubs(cs, rtobj, true);
        // For drilldowns, data source strings are processed on the raw command, so icon table
        // substitutions are not applied.
        if (cs.startsWith("system dd")) {
          cs = rtobj.processDsStrings(rtobj.getCommandString(true), true);
        }
        cs = substituteControlValue(rtobj, cs, true);
        dispatchCommand(cs, rtobj, null, false, !override_confirm_flag);
      }
    } else
      return;
  }

  private String substituteControlValue(GmsRtObject rtobj, String s, boolean quote_flag) {
    if (rtobj == null || s == null)
      return s;
    if (!s.contains("$value"))
      return s;
    int ctrlvalVarIndex = rtobj.getVarIndex("__ctrlValue");
    if (ctrlvalVarIndex < 0)
      return s;
    String ctrlValue = rtobj.getGmsStringVar(ctrlvalVarIndex);
    if (ctrlValue == null)
      return s;
    Vector names = new Vector(1);
    Vector values = new Vector(1);
    names.add("$value");
    values.add(ctrlValue);
    if (quote_flag) {
      return GmsRtNode.processSubs(s, names, values);
    } else {
      return GmsRtNode.processSubsNQ(s, names, values);
    }
  }

  /**
   * Confirms once for the whole list, then runs each part without asking. The original command
   * string is always restored.
   */
  private void runMultipleCommands(GmsRtObject rtobj, String command) {
    String origCommand = rtobj.getCommandString(true);

    if (!confirmCommand("multiple", rtobj, rtobj.getConfirmText()))
      return;

    try {
      String individualCommands[] = GmsRtViewCommand.getIndividualCommands(command).toArray(new String[0]);
      for (int i = 0; i < individualCommands.length; i++) {
        try {
          rtobj.setCommandString(individualCommands[i]);
          runObjectCommand(rtobj, true);
        } catch (Exception e) {
          logMessage("Error: " + e);
        } catch (java.lang.Error e) {
          logMessage("Error: " + e);
        }
      }
    } catch (Exception e) {
      logMessage("Error: " + e);
    } catch (java.lang.Error e) {
      logMessage("Error: " + e);
    } finally {
      rtobj.setCommandString(origCommand);
    }
  }

  private String processIconTableSubs(String s, GmsRtObject rtobj, boolean quote_flag) {
    if (!(rtobj.getIcon() instanceof GmsTableVariables)) {
      return (s);
    }
    Vector names = new Vector();
    Vector values = new Vector();
    GmsRtViewPanel rtviewPanel = (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(rtobj.getPanel());
    rtviewPanel.getIconTableSubs(rtobj, names, values);
    if (rtobj instanceof GmsRtNode && ((GmsRtNode)rtobj).isFlex() && !names.contains("$value")) {
      String ctrlValue = rtobj.getGmsStringVar("__ctrlValue");
      if (ctrlValue != null) {
        names.add("$value");
        values.add(ctrlValue);
      }
    }
    if (quote_flag) {
      return GmsRtNode.processSubs(s, names, values);
    } else {
      return GmsRtNode.processSubsNQ(s, names, values);
    }
  }

  /**
   * confirmFlag -1 never asks, 1 always asks, and 0 asks only for objects marked for confirmation.
   */
  private boolean confirmCommand(String command_string, GmsRtObject rtobj, String confirm_text) {
    boolean do_confirm = false;
    boolean confirmed = true;

    switch (confirmFlag) {
      case -1:
        do_confirm = false;
        break;
      case 1:
        do_confirm = true;
        break;
      default:
        if (rtobj != null && rtobj.getCommandConfirm()) {
          do_confirm = true;
        }
        break;
    }
    if (!do_confirm) {
      return true;
    }
    if (rtobj != null) {
      if (confirm_text == null) {
        confirm_text = rtobj.getConfirmText();
      }
      if (confirm_text != null && confirm_text.length() > 0) {
        confirm_text = GmsRtNode.processSubsNQ(confirm_text, rtobj);
        confirm_text = replaceEscapedNewlines(processIconTableSubs(confirm_text, rtobj, false));
      }
    }

    Object confirm_cookie[] = new Object[3];
    confirm_cookie[0] = command_string;
    confirm_cookie[2] = confirm_text;

    messageListener.invokeMessage("confirm_command", confirm_cookie);

    // A listener that leaves the answer null counts as confirmed.
    if (confirm_cookie[1] != null) {
      confirmed = ((Boolean)confirm_cookie[1]).booleanValue();
    }
    return confirmed;
  }

  /**
   * Unlike unescapeString, only backslash-n is converted here, and a backslash before any other
   * character is kept. "x\ny" becomes "x", newline, "y". Input without any backslash-n is returned
   * as the same object.
   */
  static String replaceEscapedNewlines(String in) {
    if (in.indexOf("\\n") == -1)
    {
        return in;
    }
    char[] tmp = in.toCharArray();
    char[] tmp2 = new char[tmp.length];
    int count = 0;
    for (int i = 0; i < tmp.length; i++) {
      char thischar = tmp[i];
      if (thischar == '\\' && i + 1 < tmp.length && tmp[i + 1] == 'n') {
        thischar = '\n';
        i++;
      }
      tmp2[count++] = thischar;
    }

    return new String(tmp2, 0, count);
  }

  /**
   * "system " commands run locally, "multiple " commands are split up, and anything else goes to
   * the data source chosen from the command.
   */
  private void dispatchCommand(String cs, // for a new command, must do the sub processing before calling this
      GmsRtObject rtobj, String confirm_text, boolean is_already_null_terminated, boolean confirm)
  {

    if (cs == null)
      return;

    if (confirm) {
      if (!confirmCommand(cs, rtobj, confirm_text))
        return;
    }

    if (cmdTraceFlag)
      System.out.println("executeCommand: " + cs);

    GmsRtViewCommandStatus cmdstatus = null;

    if (cs.startsWith("system ")) {
      GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cs);
      rtvcmd.rtobj = rtobj;
      cmdstatus = executeCommand(rtvcmd);
    } else if (cs.startsWith("multiple ")) {
      GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cs);
      rtvcmd.user = commandUser;
      rtvcmd.pwd = commandPassword;
      rtvcmd.rtobj = rtobj;
      runMultipleSystemCommands(rtvcmd, confirm, is_already_null_terminated);
      return;
    } else {
      GmsRtViewDs scdd = getDsForCommand(cs);
      if (scdd == null) {
        System.out.println("ERROR: Invalid command: " + cs);
        return;
      }
      cmdstatus = scdd.exec_command(cs, commandUser, commandPassword, rtobj);
    }
    handleCommandStatus(cmdstatus, rtobj, !is_already_null_terminated);
  }
  
  /**
   * A server key of "__none" forces lookup by the command itself. Any other key, or no key while
   * dataServerFlag is set, routes the command to xmlDs.
   */
  public GmsRtViewDs getDsForCommand(String cs) {
    
    String dsKey = getDsKeyFromCommand(cs);
    if (dsKey != null) {
      if (dsKey.trim().equals("__none"))
        return getDsByKey(cs);
      return xmlDs;
    } else if (dataServerFlag) {
      return xmlDs;
    } else {
      return getDsByKey(cs);
    }
  }

  /**
   * Example: "x <_rtvDsrv>'srv1'</_rtvDsrv> y" gives srv1 once quotes are stripped. A missing end
   * tag or a blank value gives null.
   */
  static String getDsKeyFromCommand(String cs) {
    int tagPos = cs.indexOf("<_rtvDsrv>");
    if (tagPos < 0) return null;
    int tagEndPos = tagPos + "<_rtvDsrv>".length();
    int endTagPos = cs.indexOf("</_rtvDsrv>", tagEndPos);
    if (endTagPos < 0) return null;
    String tagValue = cs.substring(tagEndPos, endTagPos).trim();
    tagValue = GmsRtNode.stripQuotes(tagValue);
    return tagValue.length() > 0 ? tagValue : null;
  }

  protected void executeCommand(String command_string, GmsRtObject rtobj, String confirm_text, boolean is_already_null_terminated) {
    dispatchCommand(command_string, rtobj, confirm_text, is_already_null_terminated, true);
  }

  protected void executeCommand(String command, GmsRtViewPanel panel) {
    if (command == null || command.length() == 0)
      return;

    if (command.startsWith("multiple ")) {
      try {
        String individualCommands[] = GmsRtViewCommand.getIndividualCommands(command).toArray(new String[0]);
        for (int i = 0; i < individualCommands.length; i++) {
          try {
            executeCommand(individualCommands[i], panel);
          } catch (Throwable e) {
            logMessage("Error: " + e);
          }
        }
      } catch (Throwable e) {
        logMessage("Error: " + e);
      }
    }

    else {
      command = GmsRtNode.processSubs(command, panel);
      panelStack.push(panel);
      if (isRecursiveDrillDown(command, panelStack)) {
        System.out.println("ERROR: Unable to execute recursive command: " + command);
      } else {
        invokeMessage("execute_command", command);
      }
      panelStack.pop();
    }
  }

  /**
   * A drilldown to "." or to any display already on the panel stack counts as recursive.
   */
  private boolean isRecursiveDrillDown(String command, Stack<GmsRtViewPanel> panelStack) {
    if (command == null || command.length() == 0)
      return false;
    if (!command.startsWith("system "))
      return false;
    String cmdpart = command.substring(7);
    StringTokenizer st = new StringTokenizer(cmdpart);
    if (!st.hasMoreTokens())
      return false;
    String cmd2 = GmsRtViewDs.nextString(st);
    if (!st.hasMoreTokens())
      return false;
    if (!cmd2.equals("dd"))
      return false;
    String drilldowncmd = normalizeCommand(cmdpart.substring(3));
    GmsRtViewDrillDownTarget ddt = new GmsRtViewDrillDownTarget(drilldowncmd);
    if (!ddt.valid)
      return false;
    if (ddt.rtvName.equals(".")) {
      return true;
    } else {
      for (GmsRtViewPanel gmsRtViewPanel : panelStack) {
        if (ddt.rtvName.equals(gmsRtViewPanel.rtvFileName)) {
          return true;
        }
        String path = gmsRtViewPanel.getPath();
        if (path != null) {
          if ((path + ddt.rtvName).equals(gmsRtViewPanel.rtvFileName)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Status 1 does nothing. Status 0 may close the object's window and refreshes all panels. A
   * message is printed, and shown in a dialog unless headless.
   */
  private void handleCommandStatus(GmsRtViewCommandStatus cmdstatus, GmsRtObject rtobj, boolean dialog) {
    if (cmdstatus == null)
      return;

    if (cmdstatus.status == 1)
      return;

    if (cmdstatus.status == 0) {
      if (rtobj != null) {
        if (rtobj.getCloseWinOnCmdSuccess())
          executeCloseCommand(null, (GmsNetObject)rtobj);
      }
    }

    // Refresh all panels after a successful command.
    if (cmdstatus.status == 0)
      updateGmsOnAllPanels();

    if (cmdstatus.message != null && cmdstatus.message.length() > 0) {
      System.out.println(cmdstatus.message);
      if (dialog && !GraphicsEnvironment.isHeadless())
        uiInterface.invokeMessageDialog(cmdstatus.message);
    }
  }

  public boolean executeSystemCommand(String cmd, GmsRtObject rtobj) {
    if (cmd != null && !cmd.startsWith("system "))
      cmd = "system " + cmd;

    GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cmd);
    rtvcmd.rtobj = rtobj;
    GmsRtViewCommandStatus cmdstatus = runSystemCommand(rtvcmd);
    handleCommandStatus(cmdstatus, rtobj, true);
    // Only status -1 or no status counts as failure.
    return cmdstatus == null || cmdstatus.status == -1 ? false : true;
  }

  private void runMultipleSystemCommands(GmsRtViewCommand rtvcmd, boolean confirm, boolean is_already_null_terminated) {
    String origCommand = rtvcmd.rtobj.getCommandString(true);

    if (!is_already_null_terminated && confirm)
      if (!confirmCommand("multiple", rtvcmd.rtobj, rtvcmd.rtobj.getConfirmText()))
        return;

    try {
      String individualCommands[] = GmsRtViewCommand.getIndividualCommands(rtvcmd.commandString).toArray(new String[0]);
      for (int i = 0; i < individualCommands.length; i++) {
        try {
          String ccs = individualCommands[i];
          if (GmsRtNode.strContainsInternalVar(ccs))
            ccs = rtvcmd.rtobj.processDsStrings(ccs, true);
          rtvcmd.rtobj.setCommandString(ccs);
          dispatchCommand(ccs, rtvcmd.rtobj, null, is_already_null_terminated, false);

        } catch (Exception e) {
          logMessage("Error: " + e);
        } catch (java.lang.Error e) {
          logMessage("Error: " + e);
        }
      }
    } catch (Exception e) {
      logMessage("Error: " + e);
    } catch (java.lang.Error e) {
      logMessage("Error: " + e);
    } finally {
      rtvcmd.rtobj.setCommandString(origCommand);
    }
  }

  private GmsRtViewCommandStatus runSystemCommand(GmsRtViewCommand rtvcmd) {
    GmsRtViewCommandStatus cmdstatus;
    String cs;
    GmsRtObject rtobj;

    if (rtvcmd == null || rtvcmd.commandString == null)
      return null;

    if (cmdTraceFlag)
      System.out.println("run_system_command: " + rtvcmd.commandString);

    String cmd = rtvcmd.commandString;
    if (cmd.startsWith("system "))
      cmd = cmd.substring(7);

    StringTokenizer st = new StringTokenizer(cmd);
    if (!st.hasMoreTokens())
      return null;

    cmdstatus = new GmsRtViewCommandStatus();
    cmdstatus.status = -1;

    String cmd2 = GmsRtViewDs.nextString(st);

    // "system system beep" is accepted the same as "system beep".
    if (cmd2.equals("system") && st.hasMoreTokens()) {
      // accept a repeated "system" prefix
      cmd2 = st.nextToken();
    }

    if (cmd2.equals("beep")) {
      try {
        Toolkit.getDefaultToolkit().beep();
      } catch (Exception e) {
        cmdstatus.message = e.toString();
        return cmdstatus;
      }
      cmdstatus.status = 0;
      return cmdstatus;
    }

    if (cmd2.equals("updateProps")) {
      if (updateProperties())
        cmdstatus.status = 0;
      else
        cmdstatus.message = "ERROR: Unable to update properties.";
      return cmdstatus;
    }

    if (cmd2.startsWith("propeditor_")) {
      GmsRtViewPropCommands propCommands = new GmsRtViewPropCommands(this);
      return propCommands.executeCommand(cmd, cmdstatus);
    }

    if (cmd2.equals("restart")) {
      invokeMessage("restart", cmdstatus);
      return cmdstatus;
    }

    // beep, updateProps, propeditor_* and restart need no argument; every other command type needs
    // at least one more token.
    if (!st.hasMoreTokens()) {
      cmdstatus.message = "Invalid command: " + cmd;
      return cmdstatus;
    }

    rtobj = rtvcmd.rtobj;

    cs = GmsRtViewDs.nextString(st);

    if (cmd2.equals("cmd")) {
      return GmsRtViewCommand.execSysCmd(cs, this);
    } else if (cmd2.equals("url")) {
      return GmsRtViewCommand.execUrlCmd(cs, this);
    } else if (cmd2.equals("email")) {
      return GmsRtViewCommand.execEmailCmd(cmd, this, rtobj);
    } else if (cmd2.equals("dd")) {
      String drilldownCommand = cmd.substring(3);
      drilldownCommand = normalizeCommand(drilldownCommand);
      doDrillDownTarget(drilldownCommand, (GmsNetObject)rtobj);
      cmdstatus.status = 0;
      return cmdstatus;
    } else if (cmd2.equals("close")) {
      executeCloseCommand(cs, (GmsNetObject)rtobj);
      cmdstatus.status = 0;
      return cmdstatus;

    } else if (cmd2.equals("cust")) {
      // Example: "system cust doit a b" gives commandString "doit" and commandArg "a b". With a
      // single word after doit, commandArg is that word. Any earlier commandArg is first moved to
      // alertTable.
      rtvcmd.commandString = cs;
      if (rtvcmd.commandArg != null)
        rtvcmd.alertTable = rtvcmd.commandArg;
      if (st.hasMoreTokens()) {
        rtvcmd.commandArg = GmsRtViewDs.nextString(st);
        if (st.hasMoreTokens()) {
          rtvcmd.commandArg = cmd.substring(cmd.indexOf(cs) + cs.length() + 1);
        }
      }
      cmdstatus = executeSystemCommand2(rtvcmd);
      if (cmdstatus == null)
        System.out.println("ERROR: Unable to execute custom command: " + cs);
      return cmdstatus;
    } else if (cmd2.equals("browseUrl")) {
      String target = "_blank";
      if (st.hasMoreTokens())
        target = GmsRtViewDs.nextString(st);
      return GmsRtViewCommand.browseURL(cs, rtobj, target);
    } else if (cmd2.equals("audio")) {
      return GmsRtViewCommand.playAudio(cs, uiInterface, rtobj);
    } else if (cmd2.equals("snmp")) {
      return GmsRtViewCommand.execSNMPCmd(cmd.substring(5), rtobj);
    }

    else {
      // unrecognized command type
      cmdstatus.message = "ERROR: Unrecognized command type: " + cmd2;
      return cmdstatus;
    }
  }

  //
  //  Miscellaneous instance variables -
  //
  private GmsMouseListener mouseListener;
  String colorsFileName = "COLORS.ini";    // file containing colors

  //
  //  Data sources.
  //
  GmsRtViewXmlDs xmlDs;	    // in-line XML data source, used when a command names a server
  public GmsRtViewLocalDs localDs;  // holds local data, e.g. from edited tables

  //
  //  Mouse-over listener controls.
  //
  public boolean enableMouseOverListeners = true;  // controlling variable

  private Vector<GmsMouseMotionListener> mouseOverListeners = new Vector<>();  // listeners to be run when mouse is over

  //
  //  Miscellaneous instance variables -
  //
  boolean initialized = false;

  //
  //  Custom command handling.
  //
  public String customCommandHandlerClassName = "MyCommandHandler";

  private GmsRtViewCustomCommandHandler customCommandHandler = null;  // if a custom handler is defined
  private boolean customHandlerLoadAttempted = false;                 // set true if we've tried to load handler

  //
  //  User and password applied to commands that give none.
  //
  private String commandUser = null;

  //
  //  Quotes the value part of any "name:value" argument that contains a space.
  //
  private String normalizeCommand(String cmd) {
  
    StringTokenizer st = new StringTokenizer(cmd);
    if (! st.hasMoreTokens()) return cmd;
  
    String word = st.nextToken();
    if (! st.hasMoreTokens()) return cmd;
  
    StringBuffer buf = new StringBuffer();
    buf.append(word);
  
    //
    //  Compress tags into single token.
    //
    if (word.startsWith("$")) {
      buf.append(" ");
      buf.append(st.nextToken());
    }
  
    if (! st.hasMoreTokens()) return cmd;
  
    while (st.hasMoreTokens()) {
      word = GmsRtViewDs.nextString(st);
      if (word.indexOf(" ") > 0) {
        int ind = word.indexOf(":");
        if (ind >= 0) {
          word = word.substring(0, ind+1) + "'" + word.substring(ind+1) + "'";
        }
      }
      buf.append(" ");
      buf.append(word);
    }
  
    return buf.toString();
  }

  public boolean executeShellCommand(String cmd) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execSysCmd(cmd, this);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }
  
  public boolean executeUrlCommand(String cmd) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execUrlCmd(cmd, this);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }

  public boolean executeEmailCommand(String cmd, GmsRtObject object) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execEmailCmd(cmd, this, object);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }

  /**
   * A target of null, "" or "-" means the object's panel or the last event panel. The main window
   * is never closed this way.
   */
  public boolean executeCloseCommand(String targetPanel, GmsNetObject object) {
    GmsPanelType panel = null;
    if ((targetPanel == null) || (targetPanel.equals("")) || (targetPanel.equals("-"))) {
      if (object != null) panel = object.getPanel();
      else {
        panel = GmsRunPanel.getLastEventPanel();
      }
    } else {
      GmsRtViewPanel runPanel = getPanelByName(targetPanel);
      if (runPanel != null) panel = runPanel.getGmsPanel();
    }
  
    GmsRunPanel runPanel = null;
    if (panel != null) runPanel = GmsRunPanel.getRunPanelFromPanel(panel);
  
    Window window = getWindowForPanel(runPanel);
    if (window == null) return false;
  
    //
    //  Do not close main window.
    //
    if (window == getWindowForPanel((GmsRunPanel)mainRtvPanel)) {
      System.out.println("ERROR: The main window may not be closed by a Close Window command.");
      return false;
    }
  
    //
    //  Invoke message letting application know which panel is being closed.
    //
    invokeMessage("panel_closed", runPanel);
  
    //
    //  Get rid of window.
    //
    window.dispose();
  
    return true;
  }

  //
  //  If serverName is not blank, then executes command using the
  //  in-line XML data source.
  //
  public GmsRtViewCommandStatus executeCommand(GmsRtViewCommand command) {

    GmsRtViewCommandStatus status = new GmsRtViewCommandStatus();

    if (command == null) return status;
    status.status = -1;

    String commandString = command.commandString;
    String serverName = command.serverName;
    // A server name of "" or "__none" is treated as no server.
    if ((serverName != null) && (serverName.length() == 0 || serverName.equals("__none"))) {
      serverName = null;
    }

    //
    //  Handle any system command.
    //
    if (commandString.startsWith("system ") && (serverName == null)) {
      status = runSystemCommand(command);
      return status;
    }

    //
    //  Determine data source for command.
    //
    GmsRtViewDs ds = null;
    if (serverName != null) {
      ds = xmlDs;      // provided by in-line XML
    } else {
      ds = getDsForCommand(commandString);
    }
    if (ds == null) {
      status.message = "ERROR: Invalid command: " + commandString;
      return status;
    }

    //
    //  Set user and password in command if possible.
    //
    if ((commandUser != null) && (command.user == null)) {
      command.user = commandUser;
      command.pwd = commandPassword;
    }

    status = ds.executeCommand(command);
    return status;
  }

  /**
   * Commands go as one batch to xmlDs only when there is more than one and a real server is named.
   */
  public GmsRtViewCommandStatus executeCommands(List<GmsRtViewCommand> commandArray, String serverName) {

    GmsRtViewCommandStatus status = new GmsRtViewCommandStatus();
    if ((commandArray == null) || (commandArray.size() == 0)) return status;

    //
    //  A single command, or commands without a server name, are executed one by one.
    //
    if ((commandArray.size() == 1) || (serverName == null) || (serverName.length() == 0) ||
        serverName.equals("__none")) {
      for (GmsRtViewCommand command : commandArray) {
        command.serverName = serverName;
        status = executeCommand(command);
      }
      return status;
    }

    status = xmlDs.executeCommands(commandArray, serverName);
    return status;
  }

  //
  //  Locates window that owns the given runPanel.
  //
  private Window getWindowForPanel(GmsRunPanel runPanel) {
    Container container = null;
    if (runPanel != null) {
      container = (Container)runPanel.getGmsPanel();
      while ((container != null) && (!(container instanceof Dialog)) && (!(container instanceof Frame))) {
        container = container.getParent();
      }
    }
    return (Window)container;
  }
  
  private GmsRtViewCommandStatus executeSystemCommand2(GmsRtViewCommand command) {

    if ((command == null) || (command.commandString == null)) return null;
    String cmd = command.commandString;

    //
    //  Handle old style special system commands.
    //
    if (cmd.startsWith("system cust ")) {
      command.commandString = cmd.substring("system cust ".length());
    }
    if (command.commandString.equals("rtvapm_change_role"))
      return GmsRtViewCommand.execChangeRole(command, this);
    if (command.commandString.equals("rtvapm_logout")) {
      invokeMessage("exit", null);
      return new GmsRtViewCommandStatus();
    }

    //
    //  Load the custom handler once.
    //
    synchronized(lock) {
      if ((customCommandHandler == null) && (!customHandlerLoadAttempted)) {
        customHandlerLoadAttempted = true;

        try {
          customCommandHandler = (GmsRtViewCustomCommandHandler) GMS.newObjectByClassName(customCommandHandlerClassName);
          customCommandHandler.initialize(this);
        } catch(ClassNotFoundException ex1) {
          return null;   // no handler so nothing to do here
        } catch(Exception ex2) {
          if (ex2.getClass().getName().equals("java.security.AccessControlException"))
            System.out.println("ERROR: Unable to load " + customCommandHandlerClassName +
                               ". Pack it into one of your applet jars and restart the browser.");
          else
            System.out.println("Unable to load " + customCommandHandlerClassName + ": " + ex2);
          return null;
        }
      }
    }

    if (customCommandHandler == null) return null;  // nothing to do
    return customCommandHandler.invokeCommand(command);   // give command to handler if there is one
  }

  //
  //  Massages properties defined in a JSON formatted string before going to JSON handling.
  //
  public String preProcessJsonProps(String string, String rootPath, boolean caseFlag) {
    return GmsRtViewPropCommands.preProcessJsonProps(string, rootPath, caseFlag, this);
  }


  //
  //  Converts Color to hex string suitable for html.
  //
  public static String colorToHexString(Color color) {
    // Example: Color(10, 200, 5) gives "#0ac805"; components below 16 are padded to two digits.
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    String string = "#";
    if (r < 16) string = string + "0";
    string += Integer.toHexString(r);
    if (g < 16) string = string + "0";
    string += Integer.toHexString(g);
    if (b < 16) string = string + "0";
    string += Integer.toHexString(b);
    return string;
  }

  //
  //  Hunts for rtobject corresponding to the given gms object.
  //  Requires proper assignment of the icon variable for the rtobject.
  //
  //  If it fails to find the rtobject in the current hierarchy,
  //  it returns null.
  //
  public GmsRtObject findRtObject(GmsAppObject gmsObject) {

    GmsRtObject rtObject = null;
    GmsRtViewPanel panel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(gmsObject.getPanel());

    if (panel == null) return null;
    GmsNetGraph netGraph = panel.getNetGraph();
    if (netGraph == null) return null;

    GmsAppObjectArray array = netGraph.getNetNodes();
    int num = array.size();
    for (int i=0; i<num; i++) {
      rtObject = (GmsRtObject)array.elementAt(i);
      if ((rtObject != null) && (rtObject.getIcon() == gmsObject)) return rtObject;
    }

    array = netGraph.getNetLinks();
    num = array.size();
    for (int i=0; i<num; i++) {
      rtObject = (GmsRtObject)array.elementAt(i);
      if ((rtObject != null) && (rtObject.getIcon() == gmsObject)) return rtObject;
    }
    return null;
  }
  
  //
  //  Copies the selected cell's value to the system clipboard.
  //
  public void copyCellValueToClipboard(GmsNetObject netObj) {
  
    if (netObj == null) return;
    GmsAppObject obj = netObj.getIcon();
  
    // A column of -1 stands for the row label, which is copied only when rowLabelMode is above 0.
    int index     = obj.getGmsIntVar("__selectedIndex");
    int column    = obj.getGmsIntVar("__selectedColumn");
  
    if ((index < 0) || (column < -1)) return;
    if ((column == -1) && (obj.getGmsIntVar("rowLabelMode") <= 0)) return;
  
    String[] varNames = obj.getGmsVarNames();
    int[] varTypes = obj.getGmsVarTypes();
    if ((varNames == null) || (varTypes == null)) return;
  
    String value = null;
    for (int i=0; i<varTypes.length; i++) {
      if (varTypes[i] == 32768) {   // tabular data variable
        if (((GmsRtObject)netObj).getDsString(varNames[i], true) != null) {
  
          //
          //  We have a data source. If user selects a column use that value, otherwise
          //  use row name for selected row.
          //
          GmsTabularData tabularData = (GmsTabularData)obj.getGmsArrayVar(varNames[i]);
          if (tabularData == null) continue;
  
          if (column == -1) {
            value = tabularData.getRowNames()[index];
            if (value != null) break;
          } else {
            if (column >= tabularData.getNumColumns()) continue;
            if (index >= tabularData.getNumRows()) continue;
            value = tabularData.getCellValue(index, column);
            if (value != null) break;
          }
        }
      }
    }
  
    if (value == null) return;
  
    //
    //  Place the name onto the system clipboard.
    //
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
    } catch(Exception ex) {
      System.out.println("ERROR: Unable to access the system clipboard. " +
                         "To enable access, add an AWTPermission for \"accessClipboard\" using your policytool.");
    }
  
  }

  //
  //  Copies the column names and all values of the table to the system clipboard.
  //
  public void copyTableValuesToClipboard(GmsNetObject netObj) {
  
    if (netObj == null) return;
    GmsAppObject obj = netObj.getIcon();
  
    String[] varNames = obj.getGmsVarNames();
    int[] varTypes = obj.getGmsVarTypes();
    if ((varNames == null) || (varTypes == null)) return;
  
    GmsTabularData tabularData = null;
    for (int i=0; i<varTypes.length; i++) {
      if (varTypes[i] == 32768) {   // tabular data variable
        if (((GmsRtObject)netObj).getDsString(varNames[i], true) != null) {
          tabularData = (GmsTabularData)obj.getGmsArrayVar(varNames[i]);
          if (tabularData != null) break;
        }
      }
    }
  
    if (tabularData == null) return;
  
    //
    //  For now use tabs to be compatible with grid.
    //
    StringBuffer buf = new StringBuffer();
  
    int numCols = tabularData.getNumColumns();
    String[] colNames = tabularData.getColumnNames();
  
    for (int i=0; i<numCols; i++) {
      buf.append(colNames[i]);
      if (i == numCols-1)
        buf.append("\n");
      else
        buf.append("\t");
    }
  
    String[] values = tabularData.getStringArray(null);
    for (int i=0; i<values.length; i++) {
      buf.append(values[i]);
      // Rows follow the header row, tab-separated: two columns give "a\tb\n1\t2\n".
      if (i % numCols == numCols-1)
        buf.append("\n");
      else
        buf.append("\t");
    }
  
    if (buf.length() > 0) {
      try {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(buf.toString()), null);
      } catch(Exception ex) {
        System.out.println("ERROR: Unable to access the system clipboard. " +
                           "To enable access, add an AWTPermission for \"accessClipboard\" " +
                           " using your policytool.");
      }
    }
  
  }
  
  //
  //  Simply sets the object's edit flag to agree w. given type of message.
  //
  public void setEditTableFlag(String messageId, GmsNetObject netObject) {

    if (netObject == null) return;

    // Any other message id sets -1.
    int flag = -1;
    if (messageId.equals("edit_table_start")) flag = 1;
    else if (messageId.equals("edit_table_save")) flag = 0;
    else if (messageId.equals("edit_table_cancel")) flag = -1;

    GmsAppObject object = netObject.getIcon();
    object.setGmsVar("__editTableFlag", flag);
  }


  //
  //  Stores edited table data in the local data source before passing
  //  the message on.
  //
  public void processTableEditMessage(String messageId, Object data) {

    if (! (data instanceof Object[])) return;  // should be triplet

    // Other message ids are still forwarded. The prefix is always cut, so "obj_table_edit_save"
    // becomes "table_edit_save".
    if ((messageId.equals("obj_table_edit_start")) ||
        (messageId.equals("obj_table_edit_save")) ||
        (messageId.equals("obj_table_edit_cancel"))) {

      Object[] objects = (Object [])data;
      GmsAppObject object = (GmsAppObject)objects[0];
      String fieldName = (String)objects[1];
      GmsTabularData tabularData = (GmsTabularData)objects[2];

      if ((localDs != null) && (fieldName != null) && (fieldName.length() > 0)) {
        if (tabularData != null) {
          GmsRtViewLocalDataObject ldo = (GmsRtViewLocalDataObject)localDs.getDataObjectByKey
                                                              (object.getPanel(), fieldName);
          if (ldo != null) {
            ldo.updateDataField(tabularData);
            localDs.applyData(ldo);
          } else {
            ldo = new GmsRtViewLocalDataObject(fieldName, tabularData, true, localDs);
            localDs.addObject(object.getPanel(), ldo);
          }
        }
      }

    }

    //
    //  Strip the 'obj_' prefix off the message before passing it on.
    //
    invokeCustomMessage(messageId.substring("obj_".length()), data);
  }


/////////////////////////////////////////////////////////////////////////
//
//  Mouse listener methods. Events are passed on to the registered
//  mouse and mouse motion listeners, and moved/exited events also to
//  the mouse-over listeners.
//

  @Override
  public void gmsMousePressed(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMousePressed(event);
  }

  @Override
  public void gmsMouseReleased(GmsMouseEvent e) {
    if (mouseListener != null) mouseListener.gmsMouseReleased(e);
  }
  
  @Override
  public void gmsMouseClicked(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseClicked(event);
  }

  @Override
  public void gmsMouseMoved(GmsMouseEvent event) {
    if (mouseMotionListener != null) mouseMotionListener.gmsMouseMoved(event);

    //  See if we want to also broadcast to mouse-over listeners...

    if ((! mouseOverListeners.isEmpty()) && enableMouseOverListeners && isAnyFrameFocused()) {
      for (GmsMouseMotionListener listener : mouseOverListeners) {
        if (listener instanceof GmsAppObject) {

          //  If listener object doesn't have owner, skip it.

          if (((GmsAppObject)listener).getOwner() == null) {
            continue;   // skip this listener
          }
        }

        listener.gmsMouseMoved(event);
        if (event.isConsumed()) break;
      }
    }
  }

  @Override
  public void gmsMouseDragged(GmsMouseEvent event) {
    if (mouseMotionListener != null) mouseMotionListener.gmsMouseDragged(event);
  }

  @Override
  public void gmsMouseEntered(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseEntered(event);
  }

  //
  //  Mouse-over listeners are only told when some frame is focused.
  //
  @Override
  public void gmsMouseExited(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseExited(event);

    //  See if we want to also broadcast to mouse-over listeners...

    if ((! mouseOverListeners.isEmpty()) && enableMouseOverListeners && isAnyFrameFocused()) {
      for (GmsMouseMotionListener listener : mouseOverListeners) {
        if (listener instanceof GmsAppObject) {

          //  If listener object doesn't have owner, skip it.

          if (((GmsAppObject)listener).getOwner() == null) {
            continue;   // skip this listener
          }
        }

        if (listener instanceof GmsMouseListener)
          ((GmsMouseListener)listener).gmsMouseExited(event);

        if (event.isConsumed()) break;
      }
    }
  }

  //
  //  True when running as an applet or when any run frame has focus.
  //
  private boolean isAnyFrameFocused() {

    if (GMS.isApplet()) return true;

    Enumeration frames = GmsRunFrame.getAllRunFrames();
    while (frames.hasMoreElements()) {
      GmsRunFrame frame = (GmsRunFrame)frames.nextElement();
      if (frame.w.isFocused()) return true;
    }
  
    return false;
  }


  //
  //  Sets up the properties handler from the command line arguments and loads the properties.
  //
  public void processPropertiesForApplication(String[] cmdLineArgs) {
    if (cmdLineArgs == null) return;

    cmdLineArgs = preProcessMainArguments(cmdLineArgs);
    propertiesHandler = new GmsRtvPropertiesHandler(this);
    propertiesHandler.cmdLineArgs = cmdLineArgs;

    for (int i=0; i<cmdLineArgs.length; i++) {

      if (cmdLineArgs[i].startsWith("-properties:")) {
        String propFilename = cmdLineArgs[i].substring("-properties:".length());
        propertiesHandler.addPropertiesFile(propFilename);
      } else if (cmdLineArgs[i].equals("-traceProperties")) {
        GmsRtvPropertiesHandler.tracingEnabled = true;
      } else if (cmdLineArgs[i].equalsIgnoreCase("-tracePropInfo")) {
        tracePropInfo = true;
        GmsRtvPropertiesHandler.traceProperties();
      } else if (cmdLineArgs[i].startsWith("-propfilter:")) {
        propertiesHandler.addFilter(cmdLineArgs[i].substring("-propfilter:".length()));
      } else if (cmdLineArgs[i].startsWith("-propgroup:")) {
        propertiesHandler.addGroup(cmdLineArgs[i].substring("-propgroup:".length()));
      } else if (cmdLineArgs[i].equals("-tracePropertyQueries")) {
        tracePropQueries = true;
        GmsRtvPropertiesHandler.tracePropQueries = true;
      }

      //  option to time properties loading
      else if (cmdLineArgs[i].equalsIgnoreCase("-tracePropTimes")) {
        propTimingFlag = true;
        GmsRtvPropertiesHandler.traceTime = true;
      }
    }
    loadProperties(false);
  }

 
  //
  //  Sets up the properties handler from the applet parameters and loads the properties.
  //
  public void processPropertiesForApplet(Applet applet) {

    //
    //  Read parameters from the applet tag.
    //
    String propFilenames = applet.getParameter("properties");

    if (propFilenames == null || propFilenames.length() == 0) return;

    propertiesHandler = new GmsRtvPropertiesHandler(this);
    StringTokenizer st = new StringTokenizer(propFilenames, ",", false);

    while (st.hasMoreTokens()) {
      String propFilename = st.nextToken();
      propertiesHandler.addPropertiesFile(propFilename);
    }

    //
    //  Trace properties handling if specified.
    //
    String propTraceFlag = applet.getParameter("traceProperties");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      GmsRtvPropertiesHandler.tracingEnabled = true;
    }

    //
    //  Set flag to print info about properties loaded.
    //
    propTraceFlag = applet.getParameter("tracePropInfo");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      tracePropInfo = true;
      GmsRtvPropertiesHandler.traceProperties();
    }

    //
    //  Add property filters.
    //
    propTraceFlag = applet.getParameter("propfilter");
    if (propTraceFlag != null && propTraceFlag.length() > 0) {
      String[] words = propTraceFlag.split(",");
      for (String word : words) {
        propertiesHandler.addFilter(word);
      }
    }

    //
    //  Traces service requests for properties if specified
    //
    propTraceFlag = applet.getParameter("tracePropertyQueries");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      tracePropQueries = true;
      GmsRtvPropertiesHandler.tracePropQueries = true;
    }

    //  option to time properties loading
    propTraceFlag = applet.getParameter("tracePropTimes");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      propTimingFlag = true;
      GmsRtvPropertiesHandler.traceTime = true;
    }
    loadProperties(false);
  }
	/*
	 * Program options
	 */

	String optionsFileName = "OPTIONS.ini"; // options file name. Default: OPTIONS.ini

	public String defaultTimeZone= null;                     // value of the configure time zone. null if no configured timezone

	private TimeZone timeZone = null;                        // the time zone restored when -timezone:none is given

	private boolean debugEnabled2 = false; 					 // trace navigation (-navtrace)

	public boolean cmdTraceFlag = false;                     // trace commands when run.

	private Vector<String> mainArguments = new Vector<String>();  // unrecognized main arguments starting with '-'

	private Vector<String> optionStrings = new Vector<String>();

	public boolean historyFlag = true;                      // default is true. Set it to false using the -nohistory argument

	public boolean singleClickFlag = true;                  // default is true

	public int confirmFlag = 0;                             // value of -confirm, between -1 and 1

	public boolean usePropsInAppOptions = false;            // set by -enableprops

	Vector<String> cachedValues = new Vector<String>();     // data source names given with -dsenable:

	public String customDsName = null;                      // the custom data provider name

	public boolean useCacheDsFlag = true;                   // indicates whether to use the cached ds

	private boolean rtvCredentialsSet;					// true if the user credentials for rtview have been set
	private String rtvUser;                             // rtview user and password
	private String rtvSign;                             // rtview signature
	private String rtvRole;                             // rtview role

	public int displayCacheMax = 5;           // Max number of displays allowed per cache. Default = 5.

	boolean relaxAspect = false;          // set to true by the -relaxaspect argument

	/**
	 * Flag indicating that property updates are in progress so that new checks for updated properties will not be started.
	 */
	private volatile AtomicBoolean propUpdateInProgress = new AtomicBoolean(false);

	/**
	 * Time in ms when the last asynchronous properties load started.
	 * This is used in timing the processing of properties.
	 */
	private long propUpdateStartTime = 0;

	/**
	 * Set of properties provided via the properties files.
	 */
	public GmsRtvProperties propertyTable = null;

	/**
	 * The previous set of properties, kept when a new set is read.
	 */
	public GmsRtvProperties prevPropertyTable = null;

	/**
	 * Flag indicating that property queries should be traced.  This will
	 * indicate when property files are read.
	 */
	public boolean tracePropQueries = false;

	/**
	 * If true, timing information will be displayed when reading properties.
	 */
	private boolean propTimingFlag = false;

	/**
	 * Flag indicating that information about each set property should be displayed.
	 */
	public boolean tracePropInfo = false;

	/**
	 * Property handler that supplied property information.
	 */
	GmsRtvPropertiesHandler propertiesHandler = null;

	public GmsRtvPropertyHandler customPropHandler = null;          ///< custom prop handler

	private int listVersionsMode = 0;       ///< flag to list versions. 0=none, 1 = all, 2 = different, 3 = all and exit

	public static boolean hmUseOldAdjust=false;              ///< set by -hmuseoldadjust

	public static boolean useOldObjectGridStyleSheetBehavior=false; ///< set by -objgriduseoldss

	private boolean debugEnabled = false;	// trace data source failures (-dsfailtrace)

	/**
	 * Routine for loading properties.
	 * @param asyncMode If true, properties are loaded in background while the application continues to run.
	 *                  The application makes periodic checks for updated properties.
	 */
	private void loadProperties(boolean asyncMode)
	{

		long start;

		if (propertiesHandler == null)
			return;

		if (propertiesHandler.getPropertiesFileCount() == 0)
		{
			if (!asyncMode && (GmsRtvPropertiesHandler.tracingEnabled || tracePropInfo ||
			                   tracePropQueries || propTimingFlag))
				System.out.println("No properties files specified.");
			return;
		}

		start = 0;
		if (propTimingFlag)
			start = System.currentTimeMillis();

		// In async mode the table is swapped later by propUpdateFinished, not here.
		if (asyncMode)
		{
			if (tracePropQueries)
				System.out.println("Reading properties for update.");
			propertiesHandler.processPropertyUpdates(this);
			return;
		}

		prevPropertyTable = propertyTable;					// save the previous set of properties
		propertiesHandler.processInitialProperties();
		propertyTable = propertiesHandler.getPropertyTable();

		if (propTimingFlag && propertyTable != null)
			System.out.println("Total property file read time: " + (System.currentTimeMillis() - start) + "ms.");

		processPropertyTable(asyncMode);
	}

	/**
	 * For asynchronous property updates, this method should be called when
	 * properties have been updated.
	 */
	@Override
	public void propUpdateFinished(GmsRtvProperties props)
	{
		Enumeration en;

		if (propTimingFlag && propertyTable != null)
			System.out.println("Total property file read time (async): " +
			                   (System.currentTimeMillis() - propUpdateStartTime) + "ms.");

		if (tracePropQueries)
			System.out.println("Checking for updated properties.");

		prevPropertyTable = propertyTable;					// save the most recent set of properties
		propertyTable = props;
		processPropertyTable(true);

		// update property values for datasources
		en = getDataSources();
		while (en.hasMoreElements())
		{
			processHandlerPropertiesAndLog(true, (GmsRtViewDs) en.nextElement());
		}

		// clear the flag only after all updates are done
		propUpdateInProgress.set(false);
	}

	/**
	 * Returns the data source table for the given tags.
	 */
	@Override
	public GmsTabularData getDbProps(String tag, String dbTag, int csvFlag)
	{
		return getDsTable(tag, dbTag, csvFlag);
	}

	/**
	 * Check for changed properties. This method checks if property
	 * updates are already in progress and if not calls loadProperties() to
	 * start another asynchronous update to read properties files.
	 */
	public boolean updateProperties()
	{
		// Only one update may run at a time; a concurrent call returns false instead of waiting.
		if (!propUpdateInProgress.compareAndSet(false, true))
		{
			if (tracePropQueries)
				System.out.println("Cannot update properties while they are being updated.");
			return false;
		}

		if (propTimingFlag)
			propUpdateStartTime = System.currentTimeMillis();

		loadProperties(true);

		return true;
	}

	/**
	 * Build the proper table for properties info requests based on tag name.
	 */
	public GmsTabularData getPropertyInfoTable(String propTag)
	{
		if ("PropInfo".equals(propTag))
			return buildPropInfoTable();

		if ("System".equals(propTag))
			return buildSystemPropsTable();

		return propertiesHandler.getPropInfoTable(propTag);
	}

	/**
	 * Build the PropInfo table.
	 */
	private GmsTabularData buildPropInfoTable()
	{
		GmsRtvPropertyHandler custHandler;

		if (propInfoTable == null)
		{
			propInfoTable = new GmsTabularData();
			propInfoTable.addColumn("Handler", 256);
			propInfoTable.addColumn("Property", 256);
			propInfoTable.addColumn("Multi", 32);
			propInfoTable.addColumn("Updates", 32);
			propInfoTable.addColumn("Deprecated", 32);
			propInfoTable.addColumn("Deprecation Info", 256);

			custHandler = null;
			if (messageListener instanceof GmsRtvPropertyHandler)
				custHandler = (GmsRtvPropertyHandler) messageListener;

			addLauncherAndHandlerRows(propInfoTable);
			addHandlerPropRows(this, propInfoTable);
			if (customPropHandler != null)
				addHandlerPropRows(customPropHandler, propInfoTable);
			if (custHandler != null)
				addHandlerPropRows(custHandler, propInfoTable);
			if (customAppManager != null)
				addHandlerPropRows(customAppManager, propInfoTable);

			Enumeration en = getDataSources();
			while (en.hasMoreElements())
				addHandlerPropRows((GmsRtViewDs) en.nextElement(), propInfoTable);
		}

		// A clone is returned so callers cannot change the cached table.
		return (GmsTabularData) propInfoTable.clone();
	}

	/**
	 * Add rows for properties belonging to the launcher and property handlers.
	 */
	private void addLauncherAndHandlerRows(GmsTabularData table)
	{
		Vector<GmsRtvPropertyInfo> infos;

		infos = GmsRtvPropertiesHandler.getLauncherPropInfos();
		int row = table.getNumRows();
		for (GmsRtvPropertyInfo info : infos)
			row = addPropInfoRow(table, "Launcher", info.key, info.supportsMulti, row);

		for (GmsRtvPropertyInfo info : GmsRtvPropertiesHandler.getPropHandlerPropInfos())
			row = addPropInfoRow(table, "PropHandler", info.key, info.supportsMulti, row);
	}

	/**
	 * Add a row with the property information to a table.
	 */
	private int addPropInfoRow(GmsTabularData table, String handler, String key,
	                           boolean multiFlag, int row)
	{
		int col = 0;
		table.addRow("");
		table.setCellValue(handler, row, col++);
		table.setCellValue(key, row, col++);
		table.setCellValue(multiFlag, row, col++);
		table.setCellValue(false, row, col++);
		table.setCellValue(false, row, col++);
		table.setCellValue("", row, col++);

		return row + 1;
	}

	/**
	 * Add rows to the properties table about the properties provided by this handler.
	 */
	private void addHandlerPropRows(GmsRtvPropertyHandler handler, GmsTabularData table)
	{
		if (handler == null)
			return;

		Hashtable<String,GmsRtvPropertyInfo> keyTable = handler.getPropertyKeys();
		if (keyTable == null)
			return;

		String prefix, key;
		GmsRtvPropertyInfo info;
		Enumeration<String> en;
		int i, row;

		String handlerName = handler.getPropHandlerName();
		prefix = handler.getPropertyPrefix();

		row = table.getNumRows();

		en = keyTable.keys();
		while (en.hasMoreElements())
		{
			key = en.nextElement();
			info = keyTable.get(key);
			i = 0;
			table.addRow("");
			table.setCellValue(handlerName, row, i++);
			table.setCellValue(prefix + key, row, i++);
			table.setCellValue(info.supportsMulti, row, i++);
			table.setCellValue(info.supportsUpdates, row, i++);
			table.setCellValue(info.isDeprecated, row, i++);
			table.setCellValue(info.deprecationInfo, row, i++);
			row++;
		}
	}

	/**
	 * Create a GmsTabularData table containing all current
	 * system properties.
	 */
	private GmsTabularData buildSystemPropsTable()
	{

		if (systemPropsTable == null)
		{
			systemPropsTable = new GmsTabularData();
			systemPropsTable.addColumn("Property", 256);
			systemPropsTable.addColumn("Value", 256);

			try
			{
				Properties props = System.getProperties();
				if ((props == null) || props.isEmpty())
					return systemPropsTable;

				int i = 0;
				Enumeration<Object> en = props.keys();
				while (en.hasMoreElements())
				{
					Object key = en.nextElement();

					systemPropsTable.addRow("");
					systemPropsTable.setCellValue(String.valueOf(key), i, 0);
					systemPropsTable.setCellValue(String.valueOf(props.get(key)), i, 1);
					i++;
				}
			}
			catch (Exception e)
			{
				System.out.println("ERROR retreiving System properties: " + e);
			}
		}

		return (GmsTabularData) systemPropsTable.clone();
	}

	/**
	 * Process a single command line argument.
	 */
	public void processMainArgument(String arg)
	{
		String value;
		int i;

		if (arg == null)
			return;

		if (arg.startsWith("-confirm:"))
		{

			value = arg.substring(9);

			try
			{
				confirmFlag = Integer.valueOf(value);
			}

			catch (NumberFormatException e)
			{
				System.out.println("ERROR: value for confirm flag must be an integer  between -1 and 1.");
			}

			// Values outside -1..1 reset the flag to 0.
			if (confirmFlag < -1 || confirmFlag > 1)
			{
				System.out.println("ERROR: value for confirm flag must be an integer  between -1 and 1.");
				confirmFlag = 0;
			}

		}

		else if (arg.equals("-disable_alertds"))
			useAlertDsFlag = false;

		else if (arg.equals("-disable_cacheds"))
			useCacheDsFlag = false;

		else if (arg.equals("-rtvdebug"))
			rtvDebugFlag = true;

		else if (arg.equals("-dumpSystemProps"))
			dumpSystemProperties();

		else if (arg.equals("-rtvEmailDebug"))
			GmsRtViewCommand.rtvEmailDebug = true;

		else if (arg.equals("-rtvDateDebug"))
			GmsTabularData.debugDateConversions = true;

		else if (arg.equals("-nohistory"))
			historyFlag = false;

		else if (arg.startsWith("-historytablename:"))
			historyTableName = arg.substring(18);

		else if (arg.equals("-singleclick"))
			singleClickFlag = true;

		else if (arg.equals("-nosingleclick"))
			singleClickFlag = false;

		else if (arg.startsWith("-xmlserver:"))
			addDataServerSpec(arg.substring(11));

		else if (arg.startsWith("-dataserver:"))
			addDataServerSpec(arg.substring(12));

		else if (arg.equals("-xmlserver") || arg.equals("-dataserver"))
			addDataServerSpec("");

		else if (arg.startsWith("-noxmlserver"))
		{
			dataServerFlag = false;
		}

		else if (arg.startsWith("-nodataserver"))
			dataServerFlag = false;

		else if (arg.startsWith("-xmlredirect"))
		{
			if (arg.endsWith(":all"))
				xmlRedirect = 2;
			else
				xmlRedirect = 1;
		}

		else if (arg.equals("-saveusers"))
			saveUsersFlag = true;

		else if (arg.equals("-relaxaspect"))
			relaxAspect = true;

		else if (arg.startsWith("-resizeMode:"))
			setResizeModeFromString(arg.substring(12));

		else if (arg.equals("-clickformouseover"))
			enableMouseOverListeners = false;

		else if (arg.equals("-hmuseoldadjust"))
			hmUseOldAdjust = true;

		else if (arg.equals("-objgriduseoldss"))
			useOldObjectGridStyleSheetBehavior = true;

		else if (arg.equals("-enableprops"))
			usePropsInAppOptions = true;

		else if (arg.startsWith("-sub:"))
		{
			// Example: -sub:$host:my box gives "$host:'my box'", and -sub:$url:a:b gives
			// "$url:'a:b'". A value with no space and no second colon stays unquoted.
			String substr = arg.substring(5);
			int sepPos = substr.indexOf(":");
			int sep2Pos = -1;

			if (sepPos > 0)
				sep2Pos = substr.indexOf(":", sepPos + 1);

			//  Quote the value if it contains a space or another colon.
			if ((substr.indexOf(" ") > -1 || sep2Pos > -1) && sepPos >= 0)
				substr = substr.substring(0, sepPos + 1) + "'" + substr.substring(sepPos + 1) + "'";

			addToMainSubs(substr);
		}

		else if (arg.startsWith("-global:"))
			globMgr.addRtvFile(arg.substring(8), "", false);

		// collect data source names.
		else if (arg.startsWith("-ds:"))
		{
			value = arg.substring(4);
			if (!cachedNames.contains(value))
				cachedNames.add(value);
		}

		else if (arg.startsWith("-dsenable:"))
		{
			value = arg.substring(10);
			if (!cachedValues.contains(value))
				cachedValues.add(value);
		}

		else if (arg.startsWith("-customds:"))
		{
			customDsName = arg.substring(10);
			if (!cachedNames.contains(customDsName))
				cachedNames.add(customDsName);
		}

		else if (arg.startsWith("-dstrace"))
		{
			int level = 1;
			if (arg.startsWith("-dstrace:"))
			{
				value = arg.substring(9);
				try
				{
					level = Integer.valueOf(value);
				}

				catch (NumberFormatException e)
				{
					System.out.println("ERROR: Invalid ds trace level: " + value + ". Setting trace level to 1.");
				}
			}

			RTVLog.traceLevel = level;
			System.out.println("... ds.traceLevel = " + level);
		}

		else if (arg.startsWith("-logtrace"))
		{
			int level = 1;
			if (arg.startsWith("-logtrace:"))
			{
				value = arg.substring("-logtrace:".length());
				try
				{
					level = Integer.valueOf(value);
				}

				catch (NumberFormatException e)
				{
					System.out.println("ERROR: Invalid log trace level: " + value + ". Setting trace level to 1.");
				}
			}

			RTVLog.traceLevel = level;
			RTVLog.log("... log.traceLevel = " + level);
		}

		else if (arg.startsWith("-timetrace:"))
		{
			value = arg.substring(11);
			try
			{
				GmsRtViewDs.timeTrace = Integer.valueOf(value);
			}

			catch (NumberFormatException e)
			{
				System.out.println("ERROR: Invalid time trace level: " + value + ". Setting trace level to 1.");
				GmsRtViewDs.timeTrace = 1;
			}

			System.out.println("... ds.timeTrace = " + GmsRtViewDs.timeTrace);
		}

		else if (arg.startsWith("-propmaptrace:"))
		{

			value = arg.substring("-propmaptrace:".length());
			try
			{
				GmsRtViewPropCommands.debugLevel = Integer.valueOf(value);
			}

			catch (NumberFormatException e)
			{
				System.out.println("ERROR: Invalid prop map trace level: " + value + ". Setting trace level to 1.");
				GmsRtViewPropCommands.debugLevel = 1;
			}

			System.out.println("... prop map trace level = " + GmsRtViewPropCommands.debugLevel);
		}

		else if (arg.startsWith("-jsessionid:"))
		{
			value = arg.substring(12);
			if (value == null || value.equals(""))
				return;

			GMS.setSessionId("JSESSIONID=" + value);
		}

		else if (arg.startsWith("-jwssessionid:"))
		{
			value = arg.substring(14);
			if (value == null || value.equals(""))
				return;

			GMS.setSessionId("jwssessionid=" + value);
		}

		else if (arg.startsWith("-panelconfig:"))
		{
			value = arg.substring(13);
			userConfigFileName = "";
			if (value == null || value.equals(""))
				return;

			userConfigFileName = value;
		}

		else if (arg.equals("-navtrace"))
			debugEnabled2 = true;

		else if (arg.equals("-tracecommands"))
			cmdTraceFlag = true;

		else if (arg.equals("-dsfailtrace"))
			debugEnabled = true;

		else if (arg.equals("-login"))
		{
			if (!emsMgrEditableFlag)
				processingFlag = true;
			emsMgrEditableFlag = true;
		}

		else if (arg.equals("-optimizeredraw"))
			redrawAlwaysFlag = false;

		else if (arg.startsWith("-timezone:"))
		{
			defaultTimeZone = arg.substring(10);
			if (defaultTimeZone == null || defaultTimeZone.equalsIgnoreCase("none"))
			{
				defaultTimeZone = null;
				// The zone restored here is recorded only by the timezone property.
				if (timeZone != null)
					TimeZone.setDefault(timeZone);
			}

			else
				TimeZone.setDefault(TimeZone.getTimeZone(defaultTimeZone));
		}

		else if (arg.startsWith("-max_displays_in_cache:"))
		{
			try
			{
				displayCacheMax = Integer.valueOf(arg.substring(23));
			}

			catch (NumberFormatException e)
			{
				System.out.println("ERROR: invalid value for max_displays_in_cache.");
			}
		}

		else if (arg.startsWith("-rtvuser:"))
		{
			rtvUser = arg.substring(9);
			rtvCredentialsSet = true;
		}

		else if (arg.startsWith("-rtvpass:"))
		{
			rtvPass = arg.substring(9);
			rtvCredentialsSet = true;
		}

		else if (arg.startsWith("-rtvsign:"))
		{
			rtvSign = arg.substring(9);
			rtvCredentialsSet = true;
		}

		else if (arg.startsWith("-rtvrole:"))
			rtvRole = arg.substring(9);

		else if (arg.startsWith("-appTitle:"))
			appTitle = arg.substring("-appTitle:".length());

		else if (arg.startsWith("-customWindowTitle:"))
			customWindowTitle = arg.substring("-customWindowTitle:".length());

		else if (arg.startsWith("-stylesheet:"))
			setStyleSheetNamesFromString(arg.substring("-stylesheet:".length()));

		else if (arg.startsWith("-applyStylesToEditWindow:"))
			applyStylesToEditWindow = arg.substring("-applyStylesToEditWindow:".length()).equalsIgnoreCase("true");

		else if (arg.equals("-showSaveXmlBtn"))
			showSaveXmlBtn = true;

		else if (arg.equalsIgnoreCase("-fxreplace"))
			fxReplace = true;
		else if (arg.startsWith("-rowfiltersubs"))
			GmsTabularData.ROW_FILTER_SUBS_FLAG = arg.equals("-rowfiltersubs") || arg.endsWith("true");
		else if (arg.equalsIgnoreCase("-nofxreplace"))
			fxReplace = false;

		else if (arg.startsWith("-funclib:"))
			addFunctionLib(arg);

		else if (arg.equals("-listversions"))
			listVersionsMode = 1;

		else if (arg.equals("-listdiffversions"))
			listVersionsMode = 2;

		else if (arg.equals("-listversionsandexit"))
			listVersionsMode = 3;

		else if (arg.startsWith("-propkey:"))
			GmsRtViewPropCommands.propKey = arg.substring("-propkey:".length());

		else if (!processCommandLineOption(arg))
		{

			// Unrecognized arguments starting with '-' are kept for the data sources.
			if (arg.startsWith("-"))
				mainArguments.add(arg);

			if (customAppManager != null)
				customAppManager.processMainArgument(arg);
		}
	}

	/**
	 * Handles -ppa (preprocess arguments). If the first argument is -ppa, arguments
	 * that start with a double quote followed by '-' are joined with the following
	 * arguments up to the one ending with a double quote, and the quotes are removed.
	 * Otherwise the array is returned unchanged.
	 */
	public String[] preProcessMainArguments(String [] argArray)
	{
		// Example: {-ppa, "-title:My, App", -x} becomes {-ppa, -title:My App, -x}; the parts are
		// joined with one space. -ppa itself is kept. A quoted argument that never gets its
		// closing quote is dropped.
		if (argArray == null || argArray.length == 0)
			return argArray;
		if (!"-ppa".equals(argArray[0]))
			return argArray;

		String tempStr;
		boolean inQuote = false;        // when an argument starts with a " , we enter quoted text state

		Vector<String> arguments = new Vector<String>();

		StringBuilder arg = new StringBuilder();        // needed for quoted text handling

		for (String st : argArray)
		{

			if (st.startsWith("\"-"))     //  must be before next if
			{

				if (st.endsWith("\""))      // a full argument
				{
					tempStr = st.substring(1, st.length() - 1);
					arguments.addElement(tempStr);             // store parameter or key
				}

				else
				{
					arg.setLength(0);				// start of a quoted string
					arg.append(st.substring(1));
					inQuote = true;
				}				// nxt iteration will continue the quoted string.
			} //quoted stuff

			// in a quoted argument but this
			// isn't the first portion of the argument
			else if (inQuote)
			{
				if (st.endsWith("\""))
				{
					arg.append(" ");
					arg.append(st.substring(0, st.length() - 1));
					arguments.addElement(arg.toString());
					inQuote = false;
				} //string completed

				else      // it's still in a quoted string
				{
					arg.append(" ");
					arg.append(st);
				}
			} //in quotes

			else      // standard argument
			{
				arguments.addElement(st);
			}
		}

		return (String []) arguments.toArray(new String[arguments.size()]);
	}


    // ds protocol cache properties
    Vector<String> cachedNames = new Vector<String>();	// cached data server names

   // public access methods

    public String getDataServerName() {
	return xmlDs.defaultDataServerSource != null ? xmlDs.defaultDataServerSource.getPath() : null;
    }

    /**
     * Modes 1 and 3 relax the aspect ratio; 0 and 2 keep it. Other values are reported and
     * ignored.
     */
    public void setResizeMode(int resizeMode) {
	switch (resizeMode) {
	case 0:
	case 2: {
		this.resizeMode = resizeMode;
		relaxAspect = false;
		break;
	}

	case 1:
	case 3: {
		this.resizeMode = resizeMode;
		relaxAspect = true;
		break;
	}

	default: {
		System.out.println("ERROR: invalid resize mode: " + resizeMode);
		break;
	}

	} /* end switch */
    }

    public int getResizeMode() {
	// Mode 0 is reported as 2.
	return (resizeMode == 0)
		    ? 2
		    : resizeMode;
    }

    public int getResizeModeValue() { return resizeMode; }

    public void setResizeModeFromString(String modeStr) {
	if (modeStr == null || modeStr.length() == 0) return;

	if (modeStr.equalsIgnoreCase("crop")) {
	    this.resizeMode = 1;
	    relaxAspect = true;
	}

	else if (modeStr.equalsIgnoreCase("layout")) {
	    this.resizeMode = 3;
	    relaxAspect = true;
	}

	else if (modeStr.equalsIgnoreCase("scale")) {
	    this.resizeMode = 2;
	    relaxAspect = false;
	}

	else {
	    System.out.println("ERROR: Invalid resize mode: " + modeStr);
	}
    }

    public String getResizeModeString() {
	switch (resizeMode) {
	case 1: return "crop";
	case 2: return "scale";

	default: return "layout";
	}

    }

    /* process applet parameters */
    public void processAppletParameters(Applet applet) {

       String s = applet.getParameter("test");;
       if ((s != null) && (s.length() > 0)) System.out.println("... app manager test: " + s);

	// xmlserver option 
	s = applet.getParameter("xmlserver");
	if (s != null) addDataServerSpec(s);

	s = applet.getParameter("dataserver");
        if (s != null) addDataServerSpec(s);

	// Numbered parameters dataserver1 to dataserver29 are read in order.
	for (int i = 1; i < 30; ++i) {
	    s = applet.getParameter("dataserver" + i);
	    if (s != null) addDataServerSpec(s);
	}


	if (dataServerFlag) {
	    // xmlredirect is read only when a data server flag is already set.
	    s = applet.getParameter("xmlredirect");
	    if (s != null) {
		if (s.equalsIgnoreCase("true")) xmlRedirect = 1;
		else if (s.equalsIgnoreCase("all")) xmlRedirect = 2;
		else try { xmlRedirect = Integer.valueOf(s);} catch (NumberFormatException e) {}
	    }
	}

	s = applet.getParameter("singleclick");
	if (s != null && s.length() > 0) singleClickFlag = s.equalsIgnoreCase("true") ? true : false;

	s = applet.getParameter("confirm");
	if (s != null && s.length() > 0) {
	    try {
		confirmFlag = Integer.valueOf(s);
	    }
	    catch (NumberFormatException e) {
		System.out.println("ERROR: value for confirm flag must be an integer between -1 and 1.");
	    }

	    if (confirmFlag < -1 || confirmFlag > 1) {
		System.out.println("ERROR: value for confirm flag must be an integer between -1 and 1.");
		confirmFlag = 0;
	    }
	}

	s = applet.getParameter("rtvEmailDebug");
	if ((s != null) && (s.length() > 0)) GmsRtViewCommand.rtvEmailDebug = true;

	s = applet.getParameter("rtvDateDebug");
	if ((s != null) && (s.length() > 0)) GmsTabularData.debugDateConversions = true;

	s = applet.getParameter("dumpSystemProps");
	if ((s != null) && (s.length() > 0)) dumpSystemProperties();
	
	s = applet.getParameter("history");
	if (s != null && s.length() > 0) historyFlag = true;

	s = applet.getParameter("nohistory");
	if (s != null && s.length() > 0) historyFlag = !(s.equalsIgnoreCase("true"));

	s = applet.getParameter("historytablename");
	if (s != null && s.length() > 0) historyTableName = s;

	// cached data servers from applet parameters
	s = applet.getParameter("ds");
	if (s != null && s.length() > 0) {
	    StringTokenizer matcher = new StringTokenizer(s, ";", false);
	    while (matcher.hasMoreElements()) {
		String name = (String)matcher.nextToken();
		if (!cachedNames.contains(name)) cachedNames.add(name);
	    }
	}

	// custom cached server 
	s = applet.getParameter("customds");
	if (s != null && s.length() > 0) {
	    if (!cachedNames.contains(s)) cachedNames.add(s);
	    customDsName = s;
	}

	s = applet.getParameter("dsenable");
	if (s != null && s.length() > 0) {
	    StringTokenizer matcher = new StringTokenizer(s, ";", false);
	    while (matcher.hasMoreElements()) {
		String name = (String)matcher.nextToken();
		if (!cachedValues.contains(name)) cachedValues.add(name);
	    }
	}

	s = applet.getParameter("disable_cacheds");
	if (s != null) useCacheDsFlag = false;

	// set title for window that shows the panel
	s = applet.getParameter("customWindowTitle");
	if (s != null) this.customWindowTitle = s;

	s = applet.getParameter("clickformouseover");
	if (s != null) enableMouseOverListeners = false;
	
	
	s = applet.getParameter("sub");
	if (s != null && s.length() > 0) addToMainSubs(s);


	s = applet.getParameter("dstrace");
	if (s != null && s.length() > 0) {
	    try {
		RTVLog.traceLevel = Integer.valueOf(s);
	    } catch (NumberFormatException e) {
		System.out.println("ERROR: Invalid ds trace level: " + s + ". Setting trace level to 1.");
		RTVLog.traceLevel = 1;
	    }
	    System.out.println("... ds.traceLevel = " + RTVLog.traceLevel);
	}

	s = applet.getParameter("logtrace");
	if (s != null && s.length() > 0) {
	    try {
		RTVLog.traceLevel = Integer.valueOf(s);
	    } catch (NumberFormatException e) {
		System.out.println("ERROR: Invalid log trace level: " + s + ". Setting trace level to 1.");
		RTVLog.traceLevel = 1;
	    }
	    RTVLog.log("... log.traceLevel = " + RTVLog.traceLevel);
	}

	s = applet.getParameter("timetrace");
	if (s != null && s.length() > 0) {
	    try {
		GmsRtViewDs.timeTrace = Integer.valueOf(s);
	    } catch (NumberFormatException e) {
		System.out.println("ERROR: Invalid time trace level: " + s + ". Setting trace level to 1.");
		GmsRtViewDs.timeTrace = 1;
	    }
	    System.out.println("... ds.timeTrace = " + GmsRtViewDs.timeTrace);
	}

	s = applet.getParameter("jsessionid");
	if (s != null && s.length() > 0 && s.length() > 0) GMS.setSessionId("JSESSIONID=" + s);

	s = applet.getParameter("jwssessionid");
	if (s != null && s.length() > 0 && s.length() > 0) GMS.setSessionId("jwssessionid=" + s);
	
	s = applet.getParameter("panelconfig");
	if (s != null) userConfigFileName = s;

	s = applet.getParameter("dsfailtrace");
	if (s != null && s.length() > 0) debugEnabled = s.equalsIgnoreCase("true");

	s = applet.getParameter("optimizeredraw");
	if (s != null && s.length() > 0) redrawAlwaysFlag = !s.equalsIgnoreCase("true");

	s = applet.getParameter("timezone");
	if (s != null && s.length() > 0) {
	    if (!s.equalsIgnoreCase("none")) {
		defaultTimeZone = s;
		TimeZone.setDefault(TimeZone.getTimeZone(defaultTimeZone));
	    }
	    else {
		defaultTimeZone = null;
		if (timeZone != null) TimeZone.setDefault(timeZone);
	    }
	}

	s = applet.getParameter("max_displays_in_cache");
	if (s != null && s.length() > 0) {
	    try {
		displayCacheMax = Integer.valueOf(s);
	    }
	    catch (NumberFormatException e) {
		System.out.println("ERROR: invalid value for max_displays_in_cache.");
	    }
	}

	s = applet.getParameter("relaxaspect");
	if (s != null && s.length() > 0) relaxAspect = true;

	s = applet.getParameter("resizeMode");
	if (s != null && s.length() > 0) {
	    setResizeModeFromString(s);
	}

	/* rtv account information */

	s = applet.getParameter("rtvuser");
	if (s != null && s.length() > 0) {
	    rtvUser = s;
	    rtvCredentialsSet = true;
	}

	s = applet.getParameter("rtvpass");
	if (s != null && s.length() > 0) {
	    rtvPass = s;
	    rtvCredentialsSet = true;
	}

	s = applet.getParameter("rtvsign");
	if (s != null && s.length() > 0) {
	    rtvSign = s;
	    rtvCredentialsSet = true;
	}

	s = applet.getParameter("rtvrole");
	if (s != null && s.length() > 0) {
	    rtvRole = s;
	}

	s = applet.getParameter("stylesheet");
	if (s != null && s.length() > 0) {
	    setStyleSheetNamesFromString(s);
	}

	s = applet.getParameter("listversions");
	if (s != null && s.equalsIgnoreCase("true")) listVersionsMode = 1;

	s = applet.getParameter("listdiffversions");
	if (s != null && s.equalsIgnoreCase("true")) listVersionsMode = 2;

	s = applet.getParameter("rtvreport_url");
	if (s != null && s.length() > 0) reportDirectory = s;

	if (customAppManager != null) customAppManager.processAppletParameters(applet);

	// The applet is kept until initializeData passes its parameters to the data sources.
	this.applet = applet;

    } /* end processAppletParameters */

    protected void initializeOptions(String optionsFileName) {
	loadOptionsFile(optionsFileName, null);
    }

    private void loadOptionsFile(String optionsFileName, GmsRtViewDs dataServer) {

        BufferedReader br = openOptionsFile(optionsFileName, true);
	if (br == null) {
	    if (dataServer != null && dataServer.traceLevel > 0) 
		System.out.println("... cannot find <" + optionsFileName + ">.");
	    return;
	}

        readOptions(optionsFileName, br, dataServer);
	try { br.close(); } catch (Exception e) {} // nothing to do
    }

       // read in options from the supplied options file
    private void readOptions(String optionsFileName, BufferedReader br, GmsRtViewDs dataServer) {
        String line = null;
	do {
	    try { line = br.readLine();} catch (IOException e) {line = null;}
	    if (line == null) return;
	    if (line.startsWith("#")) continue;		// # signals a comment
	    if (line.trim().length() == 0) continue;	// skip blank line

	    if (dataServer != null) {
		if (!dataServer.parseOptionString(line))
		    System.out.println("Option <" + line + "> in file " + optionsFileName + " not recognized.");
	    }
	    else parseOptionString(line);

	} while(true);
    }

    /**
     * The listener sees each line first. A line starting with one of this manager's property keys
     * is applied as that property: "singleclick false" gives the value "false". Other lines the
     * listener did not handle are saved for the data sources.
     */
    protected void parseOptionString(String line) {
	StringTokenizer st = new StringTokenizer(line);
	if (!st.hasMoreTokens()) return;

	boolean handled = false;
	Object[] args = new Object[2];
	args[0] = line;
	messageListener.invokeMessage("parse_option_string", args);
	if (args[1] != null) {
	    Boolean result = (Boolean)args[1];
	    handled = result.booleanValue();
	}

	String token = st.nextToken();	// check first token

	if(propertyInfoTable == null) initPropertyInfos();

	if (token != null && propertyInfoTable.containsKey(token)) {
	    if (st.hasMoreTokens()) processProperty(token, line.substring(token.length() + 1), false, 2);
	    else processProperty(token, "", false, 2);
	}

	else if (!handled) optionStrings.add(line);
    }

    /**
     * Order: owner pre-processing, custom app manager pre-processing, custom property handler,
     * listener, this manager, then the custom app manager.
     */
    protected void processPropertyTable(boolean initialFlag) {
	long t = 0;
	if (propTimingFlag) t = System.currentTimeMillis();

	messageListener.invokeMessage("pre_process_property_table", propertyTable);

	if (propTimingFlag) {
	    t = System.currentTimeMillis() - t;
	    if (t > 5) System.out.println("\towner pre-process property table time: " + t);
	    t = System.currentTimeMillis();
	}

	if (customAppManager != null) {

	    customAppManager.preProcessPropertyTable(propertyTable, propertiesHandler.cmdLineArgs);

	    if (propTimingFlag) {
		t = System.currentTimeMillis() - t;
		if (t > 5) System.out.println("\t" + customAppManager.getPropHandlerName() + " pre-process property table time: " + t);
	    }
	}

	GmsRtvPropertyHandler handler = null;
	if (messageListener instanceof GmsRtvPropertyHandler) {
	    handler = ((GmsRtvPropertyHandler)messageListener);
	}


	// trace property info, if requested.

	if (!initialFlag && tracePropInfo) {
	    if (tracePropInfo) {
		traceProperties(this);
		if (customPropHandler != null) traceProperties(customPropHandler);
		if (handler != null) traceProperties(handler);
		if (customAppManager != null) traceProperties(customAppManager);
	    }
	}

	// process custom property handlers
	if (customPropHandler != null) processHandlerPropertiesAndLog(initialFlag, customPropHandler);

	if (messageListener instanceof GmsRtvPropertyHandler) {
	    processHandlerPropertiesAndLog(initialFlag, (GmsRtvPropertyHandler)messageListener);
	}

	// process standard properties
	processHandlerPropertiesAndLog(initialFlag, this);

	// call custom app manager
	if (customAppManager != null) { 
	    if (!initialFlag) customAppManager.processPropertyTable(propertyTable);
	    processHandlerPropertiesAndLog(initialFlag, customAppManager);
	}
    }

    // handle a "-name:value" argument as a property of this manager or of the message listener
    boolean processCommandLineOption(String arg) {
	if (!arg.startsWith("-")) return false;

	int colon = arg.indexOf(':');
	if (colon < 2) return false;

	String name = arg.substring(1, colon);
	if (getPropertyKeys().containsKey(name) && processProperty(name, arg.substring(colon + 1), false, 2)) return true;

	if (messageListener instanceof GmsRtvPropertyHandler
		&& ((GmsRtvPropertyHandler)messageListener).getPropertyKeys().containsKey(name)) {
	    String value = arg.substring(colon + 1);
	    if (((GmsRtvPropertyHandler)messageListener).processProperty(name, value, false, 2)) return true;
	}

	return false;
    }

    /**
     * -version prints and exits even when other arguments follow. The directory and file are
     * joined with one separator. "DDDD" in the name is replaced by a yyMMdd_HHmmss timestamp.
     */
    public static boolean redirCheck(String[] args) {
	String filename = null;
	String directory = null;
	boolean append = false;

	for (String s: args) {
	    if (s.equals("-version")) {
		printVersion(null);
		System.exit(0);
	    }

	    if (s.startsWith("-logfile:")) {
		filename = s.substring("-logfile:".length());
	    }

	    else if (s.startsWith("-logdir:")) {
		directory = s.substring("-logdir:".length());
	    }

	    else if (s.startsWith("-logappend")) {
		if (s.endsWith(":false")) append = false;
		else append = true;
	    }
	}

	// no logging requested
	if (filename == null) return false;
	
	// adjust directory and file name

	if (directory != null && directory.length() > 0) {
	    if (!directory.endsWith(File.separator) && !filename.startsWith(File.separator)) {
		directory += File.separator;
	    }

	    filename = directory + filename;
	}

	String canonicalFileName = filename;

	if (canonicalFileName.contains("DDDD")) {
	    SimpleDateFormat dateFormatter = new SimpleDateFormat();
	    dateFormatter.applyPattern("yyMMdd'_'HHmmss");
	    canonicalFileName = canonicalFileName.replace("DDDD", dateFormatter.format(new Date(System.currentTimeMillis())));
	}

	// invoke redirect.

	File logFile = new File(canonicalFileName);
	// Without -logappend the old log file is deleted first. Stderr is then sent to the same file.
	if (!append) logFile.delete();

	try {
	    logFile.createNewFile();
	    FileOutputStream f = new FileOutputStream(logFile, true);
	    if (f == null) return false;

	    System.setOut(new PrintStream(f));
	    System.setErr(System.out);
	} catch (IOException e) {
	    System.out.println("ERROR: Cannot create log file <" + canonicalFileName + ">: " + e);

	    return false;
	}

	redirectingToLogFile = true;

	return true;
    }

    private void addFunctionLib(String option) {
	String cName = option.substring("-funclib:".length());
	if (cName == null || cName.length() == 0) return;

	GmsRtViewCustomFunctionHandlerLib.addFunctionHandlerClass(cName);
    }
    private void addDataServerSpec(String optionValue) {
	handleDataServerSpec(optionValue, false, 0);
    }

    /**
     * A blank spec is ignored. A default spec turns on the data server. Others are collected,
     * unless they come from a property, which xmlDs then processes directly.
     */
    private void handleDataServerSpec(String optionValue, boolean xmlOption, int line) {
	String spec = optionValue.trim();
	if (spec.length() == 0) return;

	if (GmsRtViewXmlDs.isDefaultDataServerSpec(spec)) {

	    dataServerFlag = true;

	    dataServerSpec = spec.length() > 0 ? spec : "rtvdata.xml";
	    
	    dataServerViewerOnlyFlag = false;
	}

	else if (!xmlOption) {
	    // only record data server if it isn't the default xml. data server file.
	    if (dataServerSpecs == null) dataServerSpecs = new ArrayList<String>();
	    dataServerSpecs.add(spec);
	}

	else xmlDs.processDataServerSpec(spec, line);
    }

    public String rtvHome = null; // like the user's 'RTVHOME' variable:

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
            // On a full load, missing properties are skipped. On an update, only a property
            // missing from both the old and the new table is skipped, so a removal still reaches
            // the handler.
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
                // This counts applications attempted; a handler that returns false is still
                // counted.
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
                // Example of a multi-valued update: old [a, b] and new [b, c] remove a (mode 3)
                // and add c (mode 2); b is not applied again.
                if (oldLabels != null) {
                    int mode = 3;   // an 'old' label has disappeared...
                    if (labels == null) {
                        // special handling of case where all existing labels have now disappeared...
                        for (String singleLabel : oldLabels)
                            applyProperty(prophandler, prop_prefix, pname, null, singleLabel, updatesOnly, mode, now);
                        // Losing every label counts as one applied event, however many removals
                        // are issued.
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
        // A null value is rejected; all other values are trimmed first.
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
                // Values outside -1..1 are ignored but still reported as applied.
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
            // Removing the property during an update clears the title.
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
                // The current default zone is saved before it changes so that "-timezone:none" can
                // restore it.
                timeZone = TimeZone.getDefault ();
                TimeZone.setDefault (TimeZone.getTimeZone(defaultTimeZone));
            }
            return true;
        }

        // Example: "disp.rtv a b" gives the file "disp.rtv" with options "a b".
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
        // Example: "5001 255 0 0" adds index 5001 as red. With fewer than four numbers nothing is
        // added.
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
            relaxAspect = changedValue.equalsIgnoreCase ("true");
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
            // A non-numeric period throws here; applyProperty catches it and reports the property
            // as not applied.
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
        this.declareProperty("rowfiltersubs");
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

    /**
     * Search order: optionFileDir, the current directory, then RTV_HOME/lib (or RTV_HOME). Applets
     * stop before RTV_HOME.
     */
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

	private ArrayList<String> stringList;
    public boolean compactFlag = false;			// controls formatting

	// --------------------------------------------------------------------
	public void dumpVarDefs(GmsRtObject gro)
	// --------------------------------------------------------------------
	{
		if (gro == null)
			return;

		System.out.println("********************************************");
		System.out.println("===>> Dumping VarDefs for: " + gro);
		System.out.println("... varTable: " + gro.varTableToString());

		System.out.println("... vardefs on object: ");
		Enumeration en1;
		Enumeration en = gro.getVarNames();
		if (en == null)
			return;
			
		while (en.hasMoreElements()) {
			String varname = (String) en.nextElement();
			System.out.println("... ... varname: " + varname);

			String dss0 = gro.getDsString(varname, false);
			System.out.println("... ... dss0: " + dss0);
			String dss1 = gro.getDsString(varname, true);
			System.out.println("... ... dss1: " + dss1);
		}
		
		System.out.println("... dsstrings on object: ");
		en1 = gro.getDsStrings();
		if (en1 == null)
			return;
			
		while (en1.hasMoreElements()) {
			String dss = (String) en1.nextElement();
			System.out.println("... ... dsstring: " + dss);
		}

		System.out.println("********************************************");
		
	}
	// --------------------------------------------------------------------
	// Dump the DataObjects for a specified data source.
	public void dumpDataObjects(String key)
	// --------------------------------------------------------------------
	{
        if (key == null || key.equals(""))
			return;

		System.out.println("********************************************");
        System.out.println("===>> Dumping DataObjects for Ds: " + key);

        GmsRtViewDs ds = getDsByKey(key);
        if (ds != null) {
			Vector objectNames = ds.getObjectNames(null);
			for (int i = 0; i < objectNames.size(); i++) {
				String objectName = (String) objectNames.elementAt(i);
				System.out.println("... ... <" + objectName + ">");
				Vector listeners = ((GmsRtViewXmlDs)ds).getDataObjectByKey(objectName).getListeners();

				int listenerCount = 0;
				if (listeners != null)
					listenerCount = listeners.size();

				System.out.println("... ... ... # listeners = " + listenerCount);
			}
		}
		System.out.println("********************************************");
	}
	// --------------------------------------------------------------------
	// Dump all run panels to System.out.
	// --------------------------------------------------------------------
	public static void dumpRunPanels()
	// --------------------------------------------------------------------
	{
		System.out.println("===============");
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while (en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			System.out.println("... rp = " + rp);

			GmsPanelType gmsPanel = rp.getGmsPanel();
			System.out.println("... gp2 hash: " + (gmsPanel != null ? gmsPanel.hashCode() : 0));
			System.out.println("... gp2: " + gmsPanel);
		}
		System.out.println("===============");
	}
	// --------------------------------------------------------------------
	// Dump the specified components in the container to System.out.
	// --------------------------------------------------------------------
	public static void dumpContainer(Component c, int level)
	// --------------------------------------------------------------------
	{
		if (!(c instanceof Container))
			return;
				
		Container container = (Container) c;
		for (int i = 0; i < level; i++)
			System.out.print("  ");

		System.out.println(" " + c.hashCode() + ":" + c.getClass().getName());

		// Don't dig into popup menu; multiple parents causes recursion.
		if (c.getClass().getName().endsWith("PopupMenu"))
			return;
				
		// Dig into the children.
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component subc = container.getComponent(i);
			dumpContainer(subc, level + 1);
		}
	}
	// --------------------------------------------------------------------
	// Dump the System Properties.
	// --------------------------------------------------------------------
	private void dumpSystemProperties()
	// --------------------------------------------------------------------
	{
		System.out.println("===============");
		System.out.println("Dump System Properties: ");
		
		try {
			Properties props = System.getProperties();
			if (props == null || props.isEmpty()) {
				printlnNoDate("No System Properties");
				printlnNoDate("===============");
				return;
			}
			
			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				printlnNoDate(key + "=" + props.get(key));
			}
		}
		catch (Exception e) {
			System.out.println("ERROR: Can't print System properties: " + e);
		}	
		printlnNoDate("===============");
	}
	// --------------------------------------------------------------------
	public void printlnNoDate(String str)
	// --------------------------------------------------------------------
	{
		if (rtvOut != null)
			rtvOut.println(str, false);			//false -> no date
		else
			System.out.println(str);
	}
	// --------------------------------------------------------------------
	public void printlnWithPrefix(String prefix, String str)
	// --------------------------------------------------------------------
	{
		if (rtvOut != null)
			rtvOut.println(prefix, str);
		else
			System.out.println(prefix + str);
	}

	// --------------------------------------------------------------------
	protected void updateDebugData()
	// Dump out the tables that make up debug XML data.
	// This method uses the tabular xml format.
	// --------------------------------------------------------------------
	{
		if (!rtvDebugFlag)
			return;

		openXMLFile("__RTVDEBUG.xml");

    	updateRunPanelData();
    	updateRunPanelSubstData();
    	updateDisplayCacheData();
		updateXmlDsData();
		updateFctnDsData();
		closeXMLFile();
	}
	// --------------------------------------------------------------------
	public void updateRunPanelData() 
	// Dump out the panel data.
    // <table key="RtViewPanels">
    // 		<tc name="Panel Name" type="string" index="false" />
    // 		<tc name="RTView Name" type="string" index="false" />
    // 		<tc name="Parent Name" type="string" index="false" />
    // 		<tr name="1">
    // 			<data key="Panel Name" value="Process Metrics" />
    // 			<data key="RTView Name" value="/tmp/gms/_rtview/nonservertomcatstats_RecordsPerSecond.rtv" />
    // 			<data key="Parent Name" value="Data Recorder Summary" />
    // 		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "RtViewPanels");
		appendTableColumn(sb, "Panel Name", "string", false);
		appendTableColumn(sb, "RTView Name", "string", false);
		appendTableColumn(sb, "Parent Name", "string", false);
		int rowCount = 0;
		Enumeration en = GmsRunPanel.getAllRunPanels();
        while(en.hasMoreElements()) {
            GmsRunPanel rp = (GmsRunPanel) en.nextElement();
            if (!(rp instanceof GmsRtViewPanel))
				continue;

			GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
			rowCount++;
			appendTableRowBegin(sb, "" + rowCount);
    		appendTableData(sb, rtvPanel.getName());
			appendTableData(sb, rtvPanel.rtvFileName);
			GmsRtViewPanel rtvParent = (GmsRtViewPanel) rp.parent;
            if (rtvParent != null)
				appendTableData(sb, rtvParent.getName());
            else
				appendTableData(sb, "");
			appendTableRowEnd(sb);
        }
		appendTableEnd(sb);
		writeData(sb);
    }
	// --------------------------------------------------------------------
	public void updateRunPanelSubstData() 
	// Dump out the substitution property data.
    // <table key="Substitutions">
    // 		<tc name="Panel Name" type="string" index="false" />
    // 		<tc name="Subst String" type="string" index="false" />
    // 		<tc name="Subst Value" type="string" index="false" />
    // 		<tr name="1">
    // 			<data key="Panel Name" value="*" />
    // 			<data key="Subst String" value="dr_tss_interval" />
    // 			<data key="Subst Value" value="300000" />
    // 		</tr>
    // 		<tr name="2">
    //			<data key="Panel Name" value="GMS:RUN_TOMCAT_STAT_FUNCTIONS.rtv" />
    //			<data key="Subst String" value="dr_server_name" />
    //			<data key="Subst Value" value="" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "Substitutions");
		appendTableColumn(sb, "Panel Name", "string", false);
		appendTableColumn(sb, "Subst String", "string", false);
		appendTableColumn(sb, "Subst Value", "string", false);
		
		int rowCount = 0;
		
		// Global substitution strings (not tied to a panel).
		Enumeration en2 = getSubStrings();
	  	while (en2.hasMoreElements()) {
			String varName = (String)en2.nextElement();
					
			String value = getSubValue(varName);
			rowCount++;
			appendTableRowBegin(sb, "" + rowCount);
			appendTableData(sb, "*");								// all Panels (so, not specific to a panel)
			appendTableData(sb, varName);							// subst string name
			appendTableData(sb, value);								// subst string value
			appendTableRowEnd(sb);
		}
				
		// Substitutions defined on each RTView Panel.
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();

            if (!(rp instanceof GmsRtViewPanel))
                continue;

			GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
		  	Enumeration en0 = rtvPanel.getSubStringsSimple();
	    	if (en0 == null)
		    	continue;

			while (en0.hasMoreElements()) {
				String varName = (String)en0.nextElement();
				String value = rtvPanel.getSubSimple(varName);
				rowCount++;
				appendTableRowBegin(sb, "" + rowCount);
				appendTableData(sb, rtvPanel.getName());			// panel name
				appendTableData(sb, varName);						// subst string name
				appendTableData(sb, value);							// subst string value
				appendTableRowEnd(sb);
			}
        }
		appendTableEnd(sb);
		writeData(sb);
    }
	// --------------------------------------------------------------------
	public void updateDisplayCacheData() 
	// Dump out the display cache data.
    // --------------------------------------------------------------------
    {
		GmsRtViewPanel.updateDisplayCacheData(this);
	}
	// --------------------------------------------------------------------
	public void updateXmlDsData() 
	// Dump out the xmlDs temporal data.
    // <table key="XmlDs DataObjects">
    // 		<tc name="Name" type="string" index="false" />
    // 		<tc name="Listeners" type="string" index="false" />
    // 		<tr name="0">
    //			<data key="Name" value="table:device_io_mbps.timeseries" />
    //			<data key="Listeners" value="2 - ChartDisks, ChartDisks_AIX" />
    //		</tr>
    // 		<tr name="1">
    //			<data key="Name" value="table:drs1_status.tabular" />
    //			<data key="Listeners" value="0" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    if (xmlDs == null)
		    return;

	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "XmlDs DataObjects");
		appendTableColumn(sb, "Name", "string", false);
		appendTableColumn(sb, "Listeners", "string", false);
		Vector objectNames = xmlDs.getObjectNames(null);
		for (int i = 0; i < objectNames.size(); i++) {
			String objectName = (String) objectNames.elementAt(i);
			Vector listeners = xmlDs.getDataObjectByKey(objectName).getListeners();

			int listenerCount = 0;
			if (listeners != null)
				listenerCount = listeners.size();

			String listenerStr = "" + listenerCount;
			for (int j = 0; j < listenerCount; j++) {
				if (j == 0)
					listenerStr += " - ";
				else
					listenerStr += ", ";
				GmsRtObject gro = (GmsRtObject) listeners.elementAt(j);
				listenerStr += gro.getName();
			}

			appendTableRowBegin(sb, "" + i);
			appendTableData(sb, objectName);
			appendTableData(sb, listenerStr);
			appendTableRowEnd(sb);
       	}
		appendTableEnd(sb);
		writeData(sb);
	}
	// --------------------------------------------------------------------
	public void updateFctnDsData()
	// Dump out the function temporal data.
    // <table key="FctnDs DataObjects">
    // 		<tc name="Panel" type="string" index="false" />
    // 		<tc name="Name" type="string" index="false" />
    // 		<tc name="Listeners" type="string" index="false" />
    //		<tr name="0">
    //		    <data key="Panel" value="Process Metrics" />
    //		    <data key="Name" value="aDisplayTime@Process Metrics" />
    //		    <data key="Listeners" value="2 - Function:aDisplayTime, Function:aDisplayTime@Process Metrics" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
	{
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "FctnDs DataObjects");
		appendTableColumn(sb, "Panel", "string", false);
		appendTableColumn(sb, "Name", "string", false);
		appendTableColumn(sb, "Listeners", "string", false);
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			if (!(rp instanceof GmsRtViewPanel))
				continue;

            GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
            GmsNetGraph ng = rtvPanel.getNetGraph();
            if (ng == null)
                continue;

            GmsAppObjectArray aoa = ng.getNetNodes();
            if (aoa == null)
                continue;

            for (int i = 0; i < aoa.size(); i++) {
                GmsRtObject gro = (GmsRtObject) aoa.elementAt(i);
                if (gro.isFunction()) {
			        GmsAppObject go = gro.getIcon();
					String resultName = go.getGmsStringVar("resultName");

					Vector dataObjects = functionDs.getDataObjectsForFunction(rtvPanel.getGmsPanel(), resultName);
					if (dataObjects == null)	
						continue;

					for (GmsRtViewFunctionDataObject dataObj : (Vector<GmsRtViewFunctionDataObject>)dataObjects) {
						Vector listeners = dataObj.getListeners();

						int listenerCount = (listeners != null ? listeners.size() : 0);
						String listenerStr = "" + listenerCount;
						for (int j = 0; j < listenerCount; j++) {
							listenerStr += (j == 0 ? " - " : ", ");
							listenerStr += ((GmsRtObject)listeners.get(j)).getName();
						}

						appendTableRowBegin(sb, "" + i);
						GmsRtViewPanel rvDt = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(dataObj.panelType);
						appendTableData(sb, rvDt != null ? rvDt.getName() : "?");
						appendTableData(sb, dataObj.getName());
						appendTableData(sb, listenerStr);
						appendTableRowEnd(sb);
					}
                }
            }
        }
		appendTableEnd(sb);
		writeData(sb);
	}
	// --------------------------------------------------------------------
	public GmsTabularData getFunctionStatistics()
	// Get the function statistics data for all functions.
	// --------------------------------------------------------------------
	{
		GmsTabularData td = new GmsTabularData();
		td.addColumn("Panel Name", 256);
		td.addColumn("Function Name", 256);
		td.addColumn("Function Type", 256);
		td.addColumn("Execution Count", 3);
		td.addColumn("Last Row Count", 2);
		td.addColumn("Last Column Count", 2);
		td.addColumn("Last Execution Time", 8);
		td.addColumn("Avg Execution Time", 8);

		int rowCount = 0;
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			if (!(rp instanceof GmsRtViewPanel))
				continue;

            GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
			String panelName = (rtvPanel != null ? rtvPanel.getName() : "?");
            GmsNetGraph ng = rtvPanel.getNetGraph();
            if (ng == null)
				continue;

            GmsAppObjectArray aoa = ng.getNetNodes();
            if (aoa == null)
				continue;

            for (int i = 0; i < aoa.size(); i++) {
                GmsRtObject gro = (GmsRtObject) aoa.elementAt(i);
                if (gro.isFunction()) {
			        GmsAppObject go = gro.getIcon();
					String function = go.getGmsStringVar("function");
					String resultName = go.getGmsStringVar("resultName");
					long executionCount = (long) go.getGmsDoubleVar("__executionCount");
					int lastRowCount = (int) go.getGmsDoubleVar("__lastRowCount");
					int lastColCount = go.getGmsIntVar("__lastColCount");
					long lastExecutionNanos = (long) go.getGmsDoubleVar("__executionNanos");
					long totalExecutionNanos = (long) go.getGmsDoubleVar("__totalExecutionNanos");
					// seconds, rounded to 5 decimals
					double lastTime = (int) (((double)lastExecutionNanos) / 1000000000 * 100000 + 0.5) / 100000.0;
					double avgTime = (int) (((double)totalExecutionNanos) / 1000000000 / executionCount * 100000 + 0.5) / 100000.0;

					td.addRow("");
					int col = 0;
					td.setCellValue(panelName, rowCount, col++);
					td.setCellValue(resultName, rowCount, col++);
					td.setCellValue(function, rowCount, col++);
					td.setCellValue(executionCount, rowCount, col++);
					td.setCellValue(lastRowCount, rowCount, col++);
					td.setCellValue(lastColCount, rowCount, col++);
					td.setCellValue(lastTime, rowCount, col++);
					td.setCellValue(avgTime, rowCount, col++);
					rowCount++;
				}
			}
		}

		return td;
	}
    // --------------------------------------------------------------------
	public boolean openXMLFile(String   outputFileName)
	// open the XML file
	// --------------------------------------------------------------------
	{
	    if (outputFileName == null)
		    return false;

        if (xmlWriter != null)
	        closeXMLFile();
		
		try {
			tempFile = File.createTempFile("gms", null, new File("."));
			OutputStreamWriter oswriter = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
			xmlWriter = new PrintWriter(new BufferedWriter(oswriter));
		}
		catch (IOException e) {
			tempFile = null;
			System.err.println("ERROR: cannot create temp file:" + e);
			return false;
		}

		writeDatasetHeader();
        xmlFileName = outputFileName;
		return true;
	}

	// --------------------------------------------------------------------
	public boolean closeXMLFile()
	// close the XML file (and then rename temp file to output)
	// --------------------------------------------------------------------
	{
		writeDatasetTrailer();

		if (xmlWriter == null)
			return false;

		xmlWriter.close();
		xmlWriter = null;

		if (tempFile == null)
			return true;

		// move temp file to the permanent location
		File ofile;
		try {
			ofile = new File(xmlFileName);
		}
		catch (Exception e) {
			System.err.println("ERROR: cannot write "  + xmlFileName);
			tempFile.delete();
			tempFile = null;
			return false;
		}
		boolean moved = false;
		// Up to four attempts 300 ms apart, deleting the target before each rename.
		for (int i = 0; !moved && i <= 3 && tempFile != null; i++) {
			ofile.delete();
			moved = tempFile.renameTo(ofile);

			if (!moved) {
				try {
					Thread.sleep(300L);			// sleep of 0.3s
				} catch (Exception e) {}
			}
		}
		tempFile = null;
		return moved;
	}

    // --------------------------------------------------------------------
	public void writeData(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		if (sb == null)
			return;

		writeData(sb.toString());
	}

	// --------------------------------------------------------------------
	public void writeData(String str)
	// --------------------------------------------------------------------
	{
		if (str == null || xmlWriter == null)
			return;

		xmlWriter.print(str);
	}

	// --------------------------------------------------------------------
	public void writeDatasetHeader()
	// --------------------------------------------------------------------
	{
		if (xmlWriter == null)
			return;
		
		xmlWriter.println(xmlHeader);
		xmlWriter.println(datasetOpenTag);
	}

	// --------------------------------------------------------------------
	public void writeDatasetTrailer()
	// --------------------------------------------------------------------
	{
		if (xmlWriter == null)
			return;

		xmlWriter.println(datasetCloseTag);
	}

    // --------------------------------------------------------------------
	public void appendDatasetHeader(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append(xmlHeader);
		sb.append(lineSeparator);
		sb.append(datasetOpenTag);
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendDatasetTrailer(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append(lineSeparator);
		sb.append(datasetCloseTag);
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, int dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(dataValue);
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, double dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(dataValue);
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, String dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataValue));
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableBegin(StringBuffer sb, String tableKey)
	// --------------------------------------------------------------------
	{
		sb.append("<table key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(tableKey));
		sb.append("\">");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableEnd(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append("</table>");
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableColumn(StringBuffer sb, String cName, String cType, boolean cIndex)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("<tc name=\"" + GmsXMLUtil.escapeXMLChars(cName) + "\"");

		if (!compactFlag)
			sb.append(lineSeparator + "\t\t");

		sb.append(" type=\"" + cType + "\"");

		if (!compactFlag)
			sb.append(lineSeparator + "\t\t");

		sb.append(" index=\"" + cIndex + "\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableRowBegin(StringBuffer sb, String rowName)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("<tr name=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(rowName));
		sb.append("\">");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableRowEnd(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("</tr>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

   
    public void appendTableData(StringBuffer buffer, String value) {
    	String s = (value == null) ? "" : GmsXMLUtil.escapeXMLChars(value);
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(s);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    	
    }
    
    public void appendTableData(StringBuffer buffer, int i) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(i);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }
    
    public void appendTableData(StringBuffer buffer, double d) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(d);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }
    
    public void appendTableData(StringBuffer buffer, long l) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(l);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }

    /**
     * Known type codes map to names, and other columns keep their own type string. Cell values are
     * read row-major from one flat array.
     */
    public void appendTable(StringBuffer buffer, String tableName, GmsTabularData table) {
    	appendTableBegin(buffer, tableName);
    	
    	for (int c = 0; c < table.getNumColumns(); ++c) {
    		String colName = GmsXMLUtil.escapeXMLChars(table.getColumnNames()[c]);
    		String colType;
    		int typeCode = table.getColumnTypeCodes()[c];
        	if (typeCode == 2) {
        		colType = "int";
        	} else if (typeCode == 8) {
        		colType = "double";
        	} else if (typeCode == 3) {
        		colType = "long";
        	} else if (typeCode == 4) {
        		colType = "float";
        	} else if (typeCode == 256) {
        		colType = "string";
        	} else if (typeCode == 32) {
        		colType = "boolean";
        	} else if (typeCode == 16) {
        		colType = "date";
        	} else {
        		colType = table.getColumnTypes()[c];
        	}
    		
    		appendTableColumn(buffer, colName, colType, false);
    	}
    	String[] tableData = table.getStringArray(null, true);
    	int i = 0;
    	for (int r = 0; r < table.getNumRows(); ++r) {
    		appendTableRowBegin(buffer, table.getRowNames()[r]);
	    	for (int c = 0; c < table.getNumColumns(); ++c) {
	    		appendTableData(buffer, tableData[i]);
	    		++i;
	        }
        	appendTableRowEnd(buffer);
	    }

    	appendTableEnd(buffer);

    }
	

	protected String tpy9rcne(String s) {
		return GmsTextUtil.tpy9rcne(s);
	}
	

	/**
	 * Null, "" and "-" give null. A length that is a multiple of five is read as five-digit
	 * groups, each minus 1234 giving one character: "01299" gives 1299 - 1234 = 65, which is 'A'.
	 * Any other length is returned as given.
	 */
	protected String tpy9rced(String s) {
		if (s == null || s.equals("") || s.equals("-")) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			// Each character is stored as a five-digit code offset by 1234
			if (s.length() % 5 == 0) {
				for (int i = 0; i < s.length(); i += 5) {
					int c = 0;
					try {
						c = Integer.valueOf(s.substring(i, i + 5));
					} catch (Exception e) {
						sb.append(s);
						return sb.toString();
					}
					c -= 1234;
					sb.append((char) c);
				}
			} else {
				sb.append(s);
			}
			return sb.toString();
		}
	}
	
	
	//----------------------------------------------------------------------------------------------
	// Reporting
	
	private Component getPanelComponent(GmsRtViewPanel rtvPanel) {
		Component comp = (Component) rtvPanel.getGmsPanel();
		if (comp instanceof GmsJScrollPanel) {
			comp = ((GmsJScrollPanel) comp).sizedPanelCopy();
		}
		return comp;
	}

	public void exportPdfDisplay(GmsRtViewPanel rtvPanel, Frame parentFrame) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportHelper.exportPdfDisplay(
			reportWriter,
			rtvPanel,
			rtvPanel.getRtvFileName(),
            rtvPanel.getRtvFilePath(),
			parentFrame,
			reportDirectory
		);
	}

	public void exportPdfReport(GmsRtViewPanel rtvPanel, Frame parentFrame) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportHelper.exportPdfReport(
			reportWriter,
			rtvPanel,
			rtvPanel.getRtvFileName(),
            rtvPanel.getRtvFilePath(),
			parentFrame,
			reportDirectory
		);
	}

	private GmsAppObjectArray getPanelNetNodes(GmsRtViewPanel rtvPanel) {
		if (rtvPanel == null) {
			return null;
		}
		GmsNetGraph netGraph = rtvPanel.getNetGraph();
		if (netGraph == null) {
			return null;
		}
		return netGraph.getNetNodes();
	}

	private boolean addPanelToReport(
		GmsRtViewPanel rtvPanel,
		GmsReportOptions reportOptions,
		boolean withNetNodes,
		GmsReportWriter reportWriter,
		boolean initReport
	) {
		if (reportWriter == null) {
			return false;
		}

		String displayName = rtvPanel.getRtvFileName();
		Component comp = getPanelComponent(rtvPanel);

		if (withNetNodes) {
			GmsReportHelper.realizeReportComponents(comp);

			GmsReportHelper.addReportSection(
				reportWriter,
				displayName,
				comp,
				GmsReportHelper.getReportComponents(getPanelNetNodes(rtvPanel)),
				reportOptions
			);

		} else {
			GmsReportHelper.addDisplaySection(
				reportWriter,
				displayName,
				comp,
				reportOptions
			);
		}
		return true;
	}

	/**
	 * Depending on the writer, panels are closed after each section or all together after the
	 * report.
	 */
	public boolean exportPDF(
		String[] displayNames,
		GmsReportOptions[] options,
		String[] displayPaths,
		String reportFileName,
		boolean createTOC,
		boolean encrypt,
		int[] delays,
		boolean withNetNodes,
		GmsReportWriter reportWriter,
		boolean initReport,
		boolean quiet
	) {
		boolean ok = true;
		// Execution of this method can open and close multiple .rtv panels. Accumulate panels that are closed.
		List listOfPanelsClosed = new ArrayList(displayNames.length);

		if(!quiet) {
			System.out.println("... generating report: " + reportFileName);
		}
		reportWriter.startReport(initReport);

		for (int i = 0; i < displayNames.length; ++i) {
			try {
				String displayName = displayNames[i];
				String displayPath = displayPaths[i];

				if(!quiet) {
					System.out.println("      ... adding: " + displayName);
				}

				String fileName = "reportPanel_" + i;
				GmsRtViewPanel rtpanel = new GmsRtViewPanel(this, fileName);

				// Panels are kept here when the writer closes them only after the whole report is written
				if (reportWriter.allPanelsClosedAfterReport()) {
					listOfPanelsClosed.add(rtpanel);
				}

				rtpanel.setPanels(
					GmsReportHelper.makeHeadlessContainer(),
					new GmsJPanel(),
					null
				);

				rtpanel.initMainRTV2(displayName, displayPath);
				rtpanel.fxReplace(true);

				waitSeconds(delays[i], initReport);

				ok = addPanelToReport(rtpanel, options[i], withNetNodes, reportWriter, initReport);

				if (reportWriter.isPanelClosedAfterSection()) {
					invokeMessage("panel_closed", rtpanel);
				}

			} catch (Exception exception) {
				ok = false;
				exception.printStackTrace();
			}
		}

		try {
			reportWriter.endReport(reportFileName, createTOC, encrypt);

		} catch (Exception exception) {
			ok = false;
			exception.printStackTrace();
		}
		if(!quiet) {
			System.out.println("... finished report: " + reportFileName);
		}

		if (reportWriter.allPanelsClosedAfterReport()) {
			for (GmsRtViewPanel rtpPanelToClose : (List<GmsRtViewPanel>) listOfPanelsClosed) {
				invokeMessage("panel_closed", rtpPanelToClose);
			}
		}

		return ok;
	}

	private void waitSeconds(int seconds, boolean verbose) {
		if (seconds <= 0) {
			if (verbose) {
				System.out.println("No timeout to wait for.");
			}
			return;
		}
		try {
			if (verbose) {
				System.out.println("About to wait for " + seconds + " seconds.");
			}
			// The delay is given in seconds and converted to milliseconds.
			Thread.sleep(seconds*1000);
			if (verbose) {
				System.out.println("Timeout completed.");
			}
		} catch (InterruptedException e) {
		}
	}

	public boolean exportPDF(
			String reportFileName,
			boolean importOnly,
			boolean quiet) {
		if (importOnly) {
			System.out.println("Export PDF called with reportFileName = [" + reportFileName + "]");
		}
		if (reportFileName == null || reportFileName.length() == 0) {
			if (importOnly) {
				System.out.println("Export PDF called with empty report file name");
			}
			return false;
		}
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			if (importOnly) {
				System.out.println("Export PDF unable to create report writer.");
			}
			return false;
		}
		return reportWriter.exportPDF(this, reportFileName, importOnly, quiet);
	}


	public void exportPdfFromRtvPanel(GmsRtViewPanel rtvPanel,
			String fileName,
			double horizontalMarginInches,
			double verticalMarginInches,
			double horizontalMarginFooterInches,
			double verticalMarginFooterInches,
			String displayTitle,
			boolean pdfIsA,
			boolean pdfIsX,
			boolean includeNetNodes,
			boolean importOnly) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			System.out.println("Export PDF unable to create report writer.");
			return;
		}
		Component comp = getPanelComponent(rtvPanel);
		List currList = null;
		if (includeNetNodes) {
			currList = GmsReportHelper.getReportComponents(getPanelNetNodes(rtvPanel));
		}
		String rtvName = rtvPanel.getRtvFileName();
		rtvPanel.fxReplace(false);

		GmsReportHelper.exportPdf(
				reportWriter,
				comp,
				currList,
				rtvName,
				fileName,
				horizontalMarginInches,
				verticalMarginInches,
				horizontalMarginFooterInches,
				verticalMarginFooterInches,
				displayTitle,
				pdfIsA,
				pdfIsX,
				includeNetNodes,
				importOnly
			);

		rtvPanel.fxRestore();
	}


	public void exportPdfFromRtvPanel(GmsRtViewPanel rtvPanel, boolean reportPdf) {
		if (reportPdf) {
			exportPdfReport(rtvPanel, getParentFrame(rtvPanel));
		} else {
			exportPdfDisplay(rtvPanel, getParentFrame(rtvPanel));
		}
	}


	public void exportPdfFromDisplayList(
		String[] displayNames,
		String[] displayPaths,
		int[] delays,
		String reportTitle,
		double horizontalMarginInches,
		double verticalMarginInches,
		double horizontalMarginFooterInches,
		double verticalMarginFooterInches,
		String reportFileName,
		boolean createTOC,
		boolean encrypt,
		boolean withNetNodes,
		boolean importOnly,
		boolean quiet
	) {
		if((displayNames == null) || (displayNames.length == 0)) {

			return;
		}
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportOptions[] options = GmsReportHelper.makeReportOptions(
			displayNames,
			reportTitle,
			horizontalMarginInches,
			verticalMarginInches,
			horizontalMarginFooterInches,
			verticalMarginFooterInches
		);

		 exportPDF(
			displayNames,
			 options,
			displayPaths,
			reportFileName,
			 createTOC,
			 encrypt,
			delays,
			 withNetNodes,
			reportWriter,
			 importOnly,
			quiet
		);
	}


	
	public void exportPdfFromConfig(String reportConfigFile) {
		exportPDF(reportConfigFile, false, true);
	}


	private Frame getParentFrame(GmsRtViewPanel rtvPanel) {
		Container c = ((Component) rtvPanel.getGmsPanel()).getParent();
		while (c != null) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
			c = c.getParent();
		}
		return null;
	}
	
	

    private void logMessage(String s) {

    }
    

    public GmsTabularData getDsTable(String dsName, String dsCommand, int updateInterval) {
        return getDsTable(dsName, dsCommand, updateInterval, false);
    }
    

    public GmsTabularData getDsTable(String dsName, String dsCommand, int updateInterval, boolean isUnicode) {
        GmsTabularData tableData = null;
        GmsRtDsQueryNode queryNode = new GmsRtDsQueryNode();
        Object result = queryNode.getTable(this, dsName, dsCommand, updateInterval, isUnicode);
        if (result instanceof GmsTabularData) {
            tableData = (GmsTabularData) result;
        } else {
            tableData = null;
        }
        return tableData;
    }
    


    /**
     * Runs the heartbeat command on its own single-thread scheduler, so a slow command does not
     * block the caller.
     */
    private class HeartbeatRunner implements Runnable {
        
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
        private ScheduledFuture<?> scheduledTask;
        private final String command;
        private final int periodMillis;

        public HeartbeatRunner( String command, int periodMillis ) {
            this.command = command;
            this.periodMillis = periodMillis;
        }

        @Override
        public void run() {
            try {
                executeHeartbeatCommand(command);
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }
        
        private void executeHeartbeatCommand( String aCommand ) {	

            if (!GmsRtViewAppManager.isInitDone()) {
            	GmsRtViewAppManager.initializeOnce();
            }

            try {
                if (aCommand != null && aCommand.startsWith("multiple ")) {
                    executeMultipleHeartbeatCommand(aCommand);
                    return;
                }
                aCommand = processMainSubs(aCommand, true);

            	//
            	// Replace $appName and $appVersion token in the command string
            	//
            	aCommand = aCommand.replaceAll("\\$appName", GmsRtViewAppManager.getAppName2(GmsRtViewAppManager.this));
            	aCommand = aCommand.replaceAll("\\$appVersion", "V: " + GmsRtViewAppManager.getVersion2() + " Date: " + GmsRtViewAppManager.getDate());
            	GmsRtViewAppManager.forwardCommand(GmsRtViewAppManager.this, aCommand, null, null, false, false);

            
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }
        
        private void executeMultipleHeartbeatCommand( String aCommand ) {
            try {
                for ( String lone : GmsRtViewCommand.getIndividualCommands( aCommand ) ) {
                    try {
                        executeHeartbeatCommand(lone);
                    } catch (Exception ex) {
                    	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
                    } catch (Error err) {
                    	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
                    }
                }
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }

        public void start() {
            // The first run starts at once, then repeats every periodMillis.
            scheduledTask =  executor.scheduleAtFixedRate(this, 0L, periodMillis, TimeUnit.MILLISECONDS);
        }

        public void stop() {
             try {
                // cancel(false) lets a run in progress finish.
                scheduledTask.cancel( false );
                executor.shutdown();
            } catch (Exception e) {
            } catch (Error e) {
            }
        }


    }
    
    /**
     * Trace settings for one subsystem. The setters also push the values to the target data source
     * when there is one.
     */
    public class LogEntry {

    	private String key;
    	private int traceLevel = 0;
    	private boolean traceUpdates = false;
    	private GmsRtViewDs targetDs = null;
    	
    	public LogEntry() {
    	}

    	public LogEntry(String key, int traceLevel, boolean traceUpdates, GmsRtViewDs targetDs) {
    		this();
    		this.key = key;
    		this.traceLevel = traceLevel;
    		this.targetDs = targetDs;
    		this.traceUpdates = traceUpdates;
    	}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public int getTraceLevel() {
			return traceLevel;
		}

		public void setTraceLevel(int traceLevel) {
			this.traceLevel = traceLevel;
			if (targetDs != null) {
				targetDs.traceLevel = traceLevel;
			}
		}

		public boolean getTraceUpdates() {
			return traceUpdates;
		}

		public void setTraceUpdates(boolean traceUpdates) {
			this.traceUpdates = traceUpdates;
			if (targetDs != null) {
				targetDs.traceUpdates = traceUpdates;
			}
		}
    	
    }

    static void forwardLogMessage(GmsRtViewAppManager aManager, String aMessage) {
    	aManager.logMessage(aMessage);
    }
    
    static boolean isInitDone() {
    	return GmsRtViewAppManager.initDone;
    }
    
    static void initializeOnce() {
        GmsRtViewAppManager.loadVersionInfo();
    }
    
    static String getAppName2(GmsRtViewAppManager aManager) {
    	return aManager.appName;
    }
    
    static String getVersion2() {
    	return versionString;
    }
    
    static String getDate() {
    	return dateString;
    }
    
    static void forwardCommand(GmsRtViewAppManager aManager, String aCommand, GmsRtObject aRtObject, 
			  String aSubject, boolean createPanel, boolean viewPopup) {
    	aManager.dispatchCommand(aCommand, aRtObject, aSubject, createPanel, viewPopup);
    }
}
