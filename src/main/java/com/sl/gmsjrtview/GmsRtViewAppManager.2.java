package com.sl.gmsjrtview;

import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsControl;
import com.sl.gmsjrt.GmsFillPatternManager;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler, GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback, GmsRunPopupListener
{
	private GmsRtViewUIInt uiInterface;
	private GmsRtViewJmxAgent jmxAgent = null;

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

	private String licenseNamePart1 = "li";
	private String licenseNamePart2 = "cen";
	private String licenseNamePart3 = "se";
	private String licenseSuffix = ".txt";
	private String japaneseSuffix = "_ja";

/** return the configured license file name, or build it based on locale settings */
private String resolveLogPropertiesFile()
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

	boolean emsMgrEditableFlag = true;

	boolean processingFlag = false;

	GmsUserManager userManager = null;

	String lastErrorMessage = null;
	String auxiliaryText = null;

	static long numericId = 8780109L;

	private static boolean extensionsLoaded = true;
	private static boolean environmentValidated = false;

	private static GmsRtViewModelDesc modelDesc = null;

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

	String optionsFileName = "OPTIONS.ini";
	String colorsFileName = "COLORS.ini";
	public GmsRtViewPanel mainRtvPanel = null;
	public boolean allowMultipleDisplayPanels = false;
	public String configFileName = "PANELS.ini";
	public String userConfigFileName = null;
	private boolean debugEnabled2 = false;
	public boolean antiAliasEnabled = true;
	int optionCount;
	public String optionFileDir = null;
	Vector <String> cachedValues = new Vector<>();

//----------configure logging support ---------------------------------
	private GmsRtViewPanel functionPanel;		// base bundle panel for UI functionality

	public boolean printTime = true;	/* print time when logging to file */
	public boolean useLog4j = false;	/* if true log4j.jar must be on Java Classpath */
	public boolean showLogCat = false;
	public RTVLog rtvLog = null;
	private	String log4jFileName = "sl.log4j.properties";
	private String log4jFileDefaultName = "sl.log4j.properties";
	public boolean loggerInitialized = false;
	public static boolean redirectingToLogFile = false;
	public GmsRtViewPrintStream rtvOut = null;
	public DateFormat dateFormat = null;
	public String customRtvAppManagerClassName = "MyRtvAppManager";
	GmsRtViewCustomRtvAppManager customAppManager = null;
	boolean customAppManagerInitAttempted = false;

	public String component = "Viewer-Builder";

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

	private int listVersionsMode = 0;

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
	
	boolean fxReplaceFlag;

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
	GmsRtViewStyleSheetHandler styleSheetHandler = new GmsRtViewStyleSheetHandler();
/** Return the handler for RTView Style Sheets
 * 
 * @return the handler for RTView Style Sheets
 */
	public GmsRtViewStyleSheetHandler getStyleSheetHandler() { return styleSheetHandler; }
	public boolean applyStylesToEditWindow = true;
	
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
		
		if (!canEditPanel(rtvPanel)) return;
		
		String[] styleSheetNameList;
		if (appStyleSheetFlag && !windowStyleSheetFlag)
			styleSheetNameList = appStyleSheetNameList;
		else if (windowStyleSheetFlag && !appStyleSheetFlag)
			styleSheetNameList = panelStyleSheetNameList;
		else // both app and window style sheets exist
		{	// create a style sheet list with both types of style sheets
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
}
