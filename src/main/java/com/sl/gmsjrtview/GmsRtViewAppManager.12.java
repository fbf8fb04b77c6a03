package com.sl.gmsjrtview;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/*
 * The application manager class manages properties and command lines
 * args, applet parameters, etc.
 */

public class GmsRtViewAppManager
	extends GmsAppManager
    implements
	GmsRtvPropertiesUpdateListener, 
	GmsRtvPropertyHandler, 
	GmsMessageListener, 
	GmsMouseListener, 
	GmsMouseMotionListener,
    	GmsReportCallback,
    	GmsRunPopupListener {

    public static boolean redirectingToLogFile = false;

    private GmsMessageListener messageListener;

    String optionsFileName = "OPTIONS.ini";
    public String userConfigFileName = null;
    public boolean redrawAlwaysFlag = true;
    public String defaultTimeZone = null;
    private TimeZone timeZone = null;

    private Applet applet;

    private Vector<String> optionStrings = new Vector<String>();
    private Hashtable<String,String> optionValues = new Hashtable<String,String>();
    int optionCount;

    public boolean historyFlag = true;
    public String historyTableName = "HISTORY";

    // data server properties
    public boolean dataServerFlag;
    public boolean dataServerViewerOnlyFlag;
    public int xmlRedirect;
    
    private ArrayList<String> dataServerSpecs;
    private String dataServerSpec;

    public boolean singleClickFlag = true;
    public int confirmFlag = 0;


    // ds protocol cache properties
    Vector<String> cachedNames = new Vector<String>();	// cached data server names
    Vector<String> cachedValues = new Vector<String>();	// cached data servers from dsenable
    public String customDsName = null;
    GmsRtViewXmlDs xmlDs;
    public boolean useCacheDsFlag = true;
    public boolean enableMouseOverListeners = true;
    
    
    GmsRtViewCustomRtvAppManager customAppManager = null;
    boolean emsMgrEditableFlag = true;


    boolean processingFlag = false;

    private boolean rtvCredentialsSet;
    private String rtvUser, rtvPass, rtvSign, rtvRole;
    private String reportDirectory = null;

    public String customWindowTitle = "";
    
    public int displayCacheMax = 5;
    private int resizeMode = 0;
    boolean keepAspectRatio = false;
    
   // property table
   public GmsRtvProperties propertyTable = null;
   private boolean propTimingFlag = false;
   public boolean tracePropInfo = false;

   GmsRtvPropertiesHandler propertiesHandler = null;

   public GmsRtvPropertyHandler customPropHandler = null;
   private Hashtable<String,GmsRtvPropertyInfo> propertyInfoTable = null;
 
   
   private int listVersionsMode = 0;

   private boolean debugEnabled = false;

   // public access methods

    public String getDataServerName() {
	return xmlDs.defaultDataServerSource != null ? xmlDs.defaultDataServerSource.getPath() : null;
    }

    public void setResizeMode(int resizeMode) {
	switch (resizeMode) {
	case 0:
	case 2: {
		this.resizeMode = resizeMode;
		keepAspectRatio = false;
		break;
	}

	case 1:
	case 3: {
		this.resizeMode = resizeMode;
		keepAspectRatio = true;
		break;
	}

	default: {
		System.out.println("ERROR: invalid resize mode: " + resizeMode);
		break;
	}

	} /* end switch */
    }

    public int getResizeMode() {
	return (resizeMode == 0)
		    ? 2
		    : resizeMode;
    }

    public int getResizeModeValue() { return resizeMode; }

    public void setResizeModeFromString(String modeStr) {
	if (modeStr == null || modeStr.length() == 0) return;

	if (modeStr.equalsIgnoreCase("crop")) {
	    this.resizeMode = 1;
	    keepAspectRatio = true;
	}

	else if (modeStr.equalsIgnoreCase("layout")) {
	    this.resizeMode = 3;
	    keepAspectRatio = true;
	}

	else if (modeStr.equalsIgnoreCase("scale")) {
	    this.resizeMode = 2;
	    keepAspectRatio = false;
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

	for (int i = 1; i < 30; ++i) {
	    s = applet.getParameter("dataserver" + i);
	    if (s != null) addDataServerSpec(s);
	}


	if (dataServerFlag) {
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
	if (s != null && s.length() > 0) keepAspectRatio = true;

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
    boolean processPropertyArg(String arg) {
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

 }
