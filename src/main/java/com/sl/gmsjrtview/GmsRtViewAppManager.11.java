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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler,
        GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback, GmsRunPopupListener
{
	private GmsMessageListener messageListener;
	/*
	 * Program options
	 */

	String optionsFileName = "OPTIONS.ini"; // options file name. Default: OPTIONS.ini

	public String userConfigFileName = null;

	public boolean redrawAlwaysFlag = true;                  // default is true. Set it to false using the -optimizeredraw argument

	public String defaultTimeZone= null;                     // value of the configure time zone. null if no configured timezone

	private TimeZone timeZone = null;                        // the time zone restored when -timezone:none is given

	private boolean debugEnabled2 = false; 					 // trace navigation (-navtrace)

	public boolean cmdTraceFlag = false;                     // trace commands when run.

	private Vector<String> mainArguments = new Vector<String>();  // unrecognized main arguments starting with '-'

	private Vector<String> optionStrings = new Vector<String>();

	int optionCount;

	public boolean historyFlag = true;                      // default is true. Set it to false using the -nohistory argument

	public String historyTableName = "HISTORY";

	public boolean dataServerFlag;                          // set to false by -noxmlserver and -nodataserver

	public int xmlRedirect;

	private ArrayList<String> dataServerSpecs;

	public boolean singleClickFlag = true;                  // default is true

	public int confirmFlag = 0;                             // value of -confirm, between -1 and 1

	public boolean showSaveXmlBtn = false;

	public boolean usePropsInAppOptions = false;            // set by -enableprops

	Vector<String> cachedNames = new Vector<String>();      // data source names given with -ds: or -customds:

	Vector<String> cachedValues = new Vector<String>();     // data source names given with -dsenable:

	public String customDsName = null;                      // the custom data provider name

	public boolean useCacheDsFlag = true;                   // indicates whether to use the cached ds

	public boolean useAlertDsFlag = true;

	public boolean enableMouseOverListeners = true;

	public GmsRtViewGlobalsManager globMgr;

	GmsRtViewCustomRtvAppManager customAppManager = null;

	boolean emsMgrEditableFlag = true;

	boolean processingFlag = false;

	private boolean rtvCredentialsSet;					// true if the user credentials for rtview have been set
	private String rtvUser;                             // rtview user and password
	private String rtvPass;
	private String rtvSign;                             // rtview signature
	private String rtvRole;                             // rtview role

	private boolean saveUsersFlag = false;

	public boolean rtvDebugFlag = false;

	private String appTitle = null;

	public String customWindowTitle = "";

	public int displayCacheMax = 5;           // Max number of displays allowed per cache. Default = 5.

	boolean keepAspectRatio = false;          // set to true by the -relaxaspect argument
	//                                        default value is false

	public boolean applyStylesToEditWindow = true;       ///< flag to apply the specified styles to the window when editing

	public boolean fxReplace;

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

	private GmsTabularData systemPropsTable = null;

	private GmsTabularData propInfoTable = null;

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
			refreshDataSource(true, (GmsRtViewDs) en.nextElement());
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
				addDataSourcePropRows((GmsRtViewDs) en.nextElement(), propInfoTable);
		}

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
			keepAspectRatio = true;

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

}
