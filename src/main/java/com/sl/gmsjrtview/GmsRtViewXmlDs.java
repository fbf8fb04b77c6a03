package com.sl.gmsjrtview;

import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTabularDelta;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Cursor;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * XML data source: manages the xml sources and remote data server connections
 * and the data objects that they feed.
 */
public class GmsRtViewXmlDs extends GmsRtViewDs
	implements GmsRtViewXmlDocListener
{
	/** Data objects, keyed by source name and data key */
	private Hashtable<String, GmsRtViewDataObjectType> dataObjects;
	/** The xml sources, keyed by name */
	private Hashtable<String, GmsRtViewXmlSource> xmlSources;
	/** attached to xml sources, receives data */
	GmsRtViewXmlDsHandler handler;

	/** Name of default xml source. */
	public String defaultXmlSource = null;

	/**
	 * remote dsserver host, if specified.
	 */
	public String defaultRemoteXmlHost = null;

	/**
	 * remote dsserver port, if specified.
	 */
	public int defaultRemoteXmlPort = 0;

/*
============================================================================
	remote xml socket server timeout, in milliseconds
	set with the remotexmltimeout or remotedatatimeout property
============================================================================
*/
	public static int defaultDataServerPort = 3278;
	
	public static int remoteXmlTimeout = 15000;
	/**
	 * Time interval in milliseconds to wait, at program startup,
	 * for remote dataserver connections to connect to remote dataservers.
	 */
	public static int remoteConnWait = 10000;
	/**
	 * True if a data socket server is in use.
	 */
	boolean dataSocketServer = false;

	/** set with the noxmlack property or applet parameter */
	boolean noXmlAck = false;
	
	/**
	 * Set by the constructors or by the __set_default_dataserver property. Null when no default
	 * data server is configured.
	 */
	GmsRtViewXmlSource defaultDataServerSource;
	
	/**
	 * The special name which triggers creating the defaultDataServerSource.
	 */
	public static final String DEFAULT_DATA_SERVER_SOURCE_NAME = "__default";

	/**
	 * 0: no redirection
	 * 1: redirect all except http/https sources
	 * greater than 1: redirect all
	 */
	public int xmlRedirect = 0;


	/**
	 * Number of updates we have received.
	 */
	int updateCount;
	
	/** prefix to prefix to every relative URL */
	public String xmlSourcePrefix = "";

	/** True when initializeData has attached to all xml document sources */
	private boolean initialized = false;

	/** The top RunPanel */
	public GmsRunPanel topRunPanel = null;

	/** If true, applets do not attach to sources as they are added */
	private boolean xmlDelay = false;
	/**
	* Passed on to the GmsRtViewXmlDsHandler when this data source is created.
	*/
	public static boolean bufferData = true;

	public static String RTV_STATUS_XML_SRC = "__rtvStatus.xml";
	public static String RTVIEWDS_SRC = "RTViewDs";
	public static String RTVIEWDS_SERVER_SRC = RTVIEWDS_SRC + ".Server";

	private GmsRtViewXmlSource rtViewDsSource;
	private GmsRtViewXmlSource rtViewDsServerSource;

	// Create the Data Source.
	public GmsRtViewXmlDs()
	{
		// useQuickReader is static, so this setting applies to every handler, not only the one
		// created next.
		GmsRtViewXmlDsHandler.useQuickReader = bufferData;
		handler = new GmsRtViewXmlDsHandler(this);
		// Create the hashtable to store the data.
		dataObjects = new Hashtable<String, GmsRtViewDataObjectType>();
		xmlSources = new Hashtable<String, GmsRtViewXmlSource>();
		// This must follow the creation of dataObjects and xmlSources. The MetaSource constructors
		// add data objects and build listener tables from them.
		makeRtViewDsSources();
	}

	/** Creates a new dataserver source with a single source specification */
	public GmsRtViewXmlDs(String resourceName, ArrayList<String> dataServerSpecs)
	{
		this();
		if (resourceName != null)
		{
			GmsRtViewXmlSource gmsRtViewXmlSource;
			if (resourceName.startsWith("//"))
			{
				/** accept host specs without the remote: prefix */
				resourceName = "remote:" + resourceName;
			}
			if (resourceName.startsWith("remote:"))
			{
				if (resourceName.toLowerCase().contains("activate=asneeded"))
				{
					gmsRtViewXmlSource = processDataServerSpec("connect=" + resourceName + ";default=true");
				}
				else
				{
					gmsRtViewXmlSource = addXmlSource("__default", 1, resourceName, true, true, true, false);
				}
			}
			else
			{
				if (resourceName.contains("default=true"))
					gmsRtViewXmlSource = processDataServerSpec(resourceName);
				else
					gmsRtViewXmlSource = addXmlSource(resourceName, 1, null, true, true, true, false);
			}
			// This stays null when the spec was rejected, and then getDefaultDataServerSource
			// returns null.
			defaultDataServerSource = gmsRtViewXmlSource;
		}
		// The extra specs are applied after the default one, so a later spec with the same name
		// replaces its settings.
		if (dataServerSpecs == null)
			return;
		for (int i = 0; i < dataServerSpecs.size(); ++i)
		{
			processDataServerSpec(dataServerSpecs.get(i));
		}
	}

	GmsRtViewXmlSource processDataServerSpec(String dsSpec)
	{
		return processDataServerSpec(dsSpec, -1);
	}
	
	/**
	 * mode 2 reconnects an already connected source, mode 3 removes the source;
	 * any other mode adds or replaces it.
	 */
	GmsRtViewXmlSource processDataServerSpec(String dsSpec, int mode)
	{
		String name = null;
		String connect = null;
		boolean isDefault = false;
		int idleFromSpec = -1;
		String activate = null;

		// Splitting on both "=" and ";" turns "name=ds1;connect=host:3278" into alternating names
		// and values. A trailing unpaired token is ignored.
		StringTokenizer st = new StringTokenizer(dsSpec, "=;");
		try
		{
			while (st.countTokens() > 1)
			{
				String propName = st.nextToken().trim();
				String propVal = st.nextToken().trim();
				if (propName.equals("name"))
					name = propVal;
				else if (propName.equals("connect"))
					connect = propVal;
				else if (propName.equals("default"))
					isDefault = new Boolean(propVal).booleanValue();
				else if (propName.equals("idle"))
					idleFromSpec = new Integer(propVal).intValue();
				else if (propName.equals("activate"))
					activate = propVal;
				else if (propName.equals("query"))
					;
				else
					System.out.println("ERROR: unrecognized field <" + propVal + "> in dataserver specification: " + dsSpec);
			};
		}
		catch (Throwable ex)
		{
			System.out.println("ERROR: invalid dataserver specification: " + dsSpec + ", " + ex.getMessage());
			return null;
		}
		// default=true without a name falls back to the "__default" source name.
		if (isDefault && name == null)
			name = DEFAULT_DATA_SERVER_SOURCE_NAME;
		if (name == null || connect == null)
		{
			System.out.println("ERROR: incomplete dataserver string: " + dsSpec);
			return null;
		}
		// Mode 3 removes the source by name only and never creates it, so the connect value is not
		// used.
		if (mode == 3)
		{
			removeXmlSource(name);
			return null;
		}
		// The connect value may be given without the "remote:" prefix, which saveXmlSourceOption
		// strips when saving.
		if (!connect.startsWith("remote:"))
			connect = "remote:" + connect;
		GmsRtViewXmlSource gmsRtViewXmlSource = addXmlSource(name, 1, connect, true, true, true, false);
		// AsNeeded is matched without regard to case. An idle value applies only in that mode;
		// otherwise addXmlSource's default of 15 seconds stays.
		if ("AsNeeded".equalsIgnoreCase(activate))
		{
			gmsRtViewXmlSource.idleTimeoutFlag = true;
			if (idleFromSpec > -1)
				gmsRtViewXmlSource.idleTimeoutSeconds = idleFromSpec;
		}
		// Mode 2 reconnects only a source that is already connected to its server.
		if (mode == 2 && gmsRtViewXmlSource.connectedToServer())
			gmsRtViewXmlSource.reconnected(false);
		return gmsRtViewXmlSource;
	}
	
	static boolean isDefaultDataServerSpec(String spec)
	{
		spec = spec.trim();
		// A spec is taken as the default server if it is blank, is a bare host spec ("//host" or
		// "remote:"), has no name field, or says default=true.
		if (spec.length() == 0 
				|| spec.startsWith("//") 
				|| spec.startsWith("remote:") 
				|| !spec.contains("name=") 
				|| spec.contains("default=true")
				)
			return true;
		return false;
	}
	
	/**
	 * Returns the default data server source, or null if there is none.
	 */
	public GmsRtViewXmlSource getDefaultDataServerSource()
	{
		return defaultDataServerSource;
	}

	/**
	 * Handle any command line flags required for this DataSource.
	 * @param arg argument from control, e.g. "-xmldstrace:1"
	 * @returns true if flag processed, false flag unknown
	 */
	public boolean processMainArgument(String arg)
	{
		String dsKey = getDsKey();
		if (arg.startsWith("-xmldstrace:"))
		{
			appMgr.setCurrentLogCat(dsKey);
			System.out.println("... processMainArgument: " + dsKey + " " + arg);
			// 12 is the length of "-xmldstrace:".
			String sval = arg.substring(12);
			try
			{
				traceLevel = Integer.valueOf(sval);
			}
			catch(NumberFormatException iex)
			{
				System.out.println("ERROR: value for traceLevel flag must be a positive integer ");
				traceLevel = 0;
			}
			// The trace value packs two settings. Bit 0 of (value + 1) turns on update tracing and
			// the rest is the level. -xmldstrace:2 gives 3, so updates are on and the level is 1.
			// -xmldstrace:3 gives 4, so updates are off and the level is 2. A value that is not a
			// number counts as 0, which turns update tracing on at level 0.
			traceLevel += 1;
			traceUpdates = false;
			if (traceLevel%2 > 0) traceUpdates = true;
			traceLevel /= 2;
			appMgr.setDSTraceValues(getDsKey(), traceLevel, traceUpdates);
			System.out.println("... traceLevel: " + traceLevel + " " + traceUpdates);
			return true;
		}
		else if (arg.startsWith("-dsinit:"))
		{
			// 8 is the length of "-dsinit:".
			addInitXmlSource(arg.substring(8), "1", null, "1", "1");
			return true;
		}
		else if (arg.startsWith("-dsupdate:"))
		{
			// 10 is the length of "-dsupdate:".
			addInitXmlSource(arg.substring(10), "1", null, "1", "1");
			return true;
		}
		else if (arg.startsWith("-xmlsource:"))
		{
			// 11 is the length of "-xmlsource:".
			String src = arg.substring(11);
			String iString = "1";
			// Everything after the first colon is taken as the poll rate. "-xmlsource:data.xml:5"
			// gives source "data.xml" with rate "5".
			int irate_sep = src.indexOf(":");
			if (irate_sep > -1)
			{
				;
				iString = src.substring(irate_sep+1);
				src = src.substring(0, irate_sep);
			}
			addInitXmlSource(src, iString, null, "1", "1");
			return true;
		}
		else if (arg.startsWith("-staledatapurgerate"))
		{
			// A bare -staledatapurgerate means 60 seconds; "-staledatapurgerate:120" sets 120.
			purgeIntervalSec = 60;
			int irate_sep = arg.indexOf(":");
			if (irate_sep > -1)
				purgeIntervalSec = Integer.valueOf(arg.substring(irate_sep+1));
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Handle any applet parameters for this DataSource. For Runtime use.
	 * @param applet applet whose parameters are read
	 */
	public void processAppletParameters(Applet applet)
	{
		/** Check for any initial xml sources */
		String pstring = applet.getParameter("dsinit");
		if (pstring != null && pstring.length() > 0)
			addInitXmlSource(pstring, "1", null, "1", "1");
		pstring = applet.getParameter("dsupdate");
		if (pstring != null && pstring.length() > 0)
			addInitXmlSource(pstring, "1", null, "1", "1");
		pstring = applet.getParameter("xmlsource");
		if (pstring != null && pstring.length() > 0)
		{
			String src = pstring;
			String iString = "1";
			int irate_sep = src.indexOf(":");
			if (irate_sep > -1)
			{
				;
				iString = src.substring(irate_sep+1);
				src = src.substring(0, irate_sep);
			}
			addInitXmlSource(src, iString, null, "1", "1");
		}
		/**
		 * noxmlack parameter turns off xml acknowledgements
		 */
		pstring = applet.getParameter("noxmlack");
		if (pstring != null && (pstring.equals("true") || pstring.equals("1")))
			noXmlAck = true;
		pstring = applet.getParameter("xmldelay");
		if (pstring != null && pstring.equalsIgnoreCase("true"))
			xmlDelay = true;
		pstring = applet.getParameter("staledatapurgerate");
		if (pstring != null && pstring.length() > 0)
			purgeIntervalSec = Integer.valueOf(pstring);
	}

	/**
	 * Parse flags for a property file for this DataSource.
	 * @param option Option identifier - e.g. xmlsource
	 * @param arg Argument/s for the option
	 * @param editFlag
	 * @param configFlag
	 * @return true if an option is recognized.
	 */
	public boolean processProperty(String option, String arg, boolean editFlag, int configFlag)
	{
		if (arg == null) return false;
		
		/**
		 * xmlsource is special
		 */
        if (option.equals("xmlsource"))
		{
			// Format: name [rate] [path] [usePrefix] [read], with defaults rate 1, no path,
			// usePrefix 1, read 1.
			StringTokenizer st = new StringTokenizer(arg);
			if (!st.hasMoreTokens())
				return false;
			String name = nextString(st);
			String rate = "1";
			if (st.hasMoreTokens())
				rate = st.nextToken();
			String path = null;
			if (st.hasMoreTokens())
				path = nextString(st);
			String usePrefix = "1";
			if (st.hasMoreTokens())
				usePrefix = st.nextToken();
			String read = "1";
			if (st.hasMoreTokens())
				read = st.nextToken();
			addInitXmlSource(name, rate, path, usePrefix, read);
			return true;
		}
		// Quotes are removed only for the single-value properties; xmlsource tokens are read by
		// nextString above.
		arg = GmsRtNode.stripQuotes(arg);
        if (option.equals("defaultxmlsource"))
            defaultXmlSource = arg;
        else if (option.equals("xmlsourceprefix"))
			xmlSourcePrefix = arg;
        else if (option.equals("remotexmlserver"))
        	/**
        	 * deprecated, still here for backwards compatibility
        	 */
			defaultRemoteXmlHost = arg;
        else if (option.equals("remotedataserver"))
			defaultRemoteXmlHost = arg;
        else if (option.equals("remotedatahost"))
			defaultRemoteXmlHost = arg;
        else if (option.equals("remotedataport"))
			defaultRemoteXmlPort = new Integer(arg).intValue();
        else if (option.equals("remotedatatimeout"))
			remoteXmlTimeout = new Integer(arg).intValue();
        else if (option.equals("remotexmlhost"))
			defaultRemoteXmlHost = arg;
        else if (option.equals("remotexmlport"))
			defaultRemoteXmlPort = new Integer(arg).intValue();
        else if (option.equals("remotexmltimeout"))
			remoteXmlTimeout = new Integer(arg).intValue();
		else if (option.equals("remoteconnwait"))
			remoteConnWait = new Integer(arg).intValue();
		else if (option.equals("noxmlack"))
			noXmlAck = true;
		else if (option.equals("staledatapurgerate"))
			{ purgeIntervalSec = 60; purgeIntervalSec = Integer.valueOf(arg); }
		else if (option.equals("__set_default_dataserver"))
		{
			if (arg == null || arg.trim().length() == 0 )
				return false;
			/**
			 * Make the named data server the default one, disposing of the previous default.
			 */
			GmsRtViewXmlSource src = xmlSources.get(arg);
			if (src == null)
			{
				System.out.println("ERROR: Cannot set the default Data Server connection to " + arg + " because there is no named Data Server definition by that name.");
				return false;
			}
			// The previous default is disposed but stays in xmlSources under its name.
			if (defaultDataServerSource != null)
				defaultDataServerSource.dispose();
			defaultDataServerSource = src;
		}
		else
		{
			System.out.println("ERROR: unrecongized property: " + option);
			return false;
		}
		return true;
	}

	public String getPropertyPrefix()
	{
		return "sl.rtview.xml.";
	}

	/**
	 * Returns the property keys of this data source, including deprecated ones,
	 * whose deprecationInfo is filled in.
	 */
	public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys()
	{
		if (propertyKeys == null)
			initOptionKeys();
		return propertyKeys;
	}

	Hashtable<String, GmsRtvPropertyInfo> propertyKeys = null;
	private void initOptionKeys()
	{
		propertyKeys = new Hashtable<String, GmsRtvPropertyInfo>();
		propertyKeys.put("xmlsource", new GmsRtvPropertyInfo("xmlsource", true, false));
		propertyKeys.put("defaultxmlsource", new GmsRtvPropertyInfo("defaultxmlsource"));
		propertyKeys.put("xmlsourceprefix", new GmsRtvPropertyInfo("xmlsourceprefix"));
		propertyKeys.put("remotexmlhost", new GmsRtvPropertyInfo("remotexmlhost"));
		propertyKeys.put("remotexmlport", new GmsRtvPropertyInfo("remotexmlport"));
		propertyKeys.put("remotexmltimeout", new GmsRtvPropertyInfo("remotexmltimeout"));
		propertyKeys.put("remoteconnwait", new GmsRtvPropertyInfo("remoteconnwait"));
		propertyKeys.put("noxmlack", new GmsRtvPropertyInfo("noxmlack"));
		propertyKeys.put("staledatapurgerate", new GmsRtvPropertyInfo("staledatapurgerate"));
		
		// mark this one as deprecated, but still process it
		GmsRtvPropertyInfo deprOpt = new GmsRtvPropertyInfo("remotexmlserver");
		deprOpt.isDeprecated = true;
		deprOpt.deprecationInfo = "Use remotedataserver instead.";
		propertyKeys.put("remotexmlserver", deprOpt);
		propertyKeys.put("remotedataserver", new GmsRtvPropertyInfo("remotedataserver"));
		propertyKeys.put("remotedatahost", new GmsRtvPropertyInfo("remotedatahost"));
		propertyKeys.put("remotedataport", new GmsRtvPropertyInfo("remotedataport"));
		propertyKeys.put("remotedatatimeout", new GmsRtvPropertyInfo("remotedatatimeout"));
	}

	/** 
	* Return current option string for an A2 config file.
	* This string does not contain the datasource identifier.
	* blank comment lines, if true, indicate keep alive lines without commented values.
	*/
	public void saveOptionString(PrintWriter out, boolean blankComments)
	{
		Enumeration<GmsRtViewXmlSource> e = (Enumeration<GmsRtViewXmlSource>)getXmlSources();
		while (e != null && e.hasMoreElements())
		{
			GmsRtViewXmlSource src = (GmsRtViewXmlSource) e.nextElement();
			/** Don't save temporary sources (processed xml from a data source) */
			if (src.tempFlag || src.noSaveFlag)
				continue;
			/**
			 * the default data server is not saved here.
			 */
			if (src == defaultDataServerSource)
				continue;
			saveXmlSourceOption(src, out, blankComments);
		}

		/** Write the rest of the persistant options */
		String dsName = getDefaultXmlSourceName();
        if (dsName != null && !dsName.equals(""))
			saveOption(out, blankComments, "defaultxmlsource " + dsName);
		if (xmlSourcePrefix != null && !xmlSourcePrefix.equals(""))
			saveOption(out, blankComments, "xmlsourceprefix " + xmlSourcePrefix);
		if (defaultRemoteXmlHost != null && !defaultRemoteXmlHost.equals(""))
			saveOption(out, blankComments, "remotexmlhost " + defaultRemoteXmlHost);
		// Ports of 1024 or lower are not saved.
		if (defaultRemoteXmlPort > 1024)
			saveOption(out, blankComments, "remotexmlport " + defaultRemoteXmlPort);
		if (noXmlAck)
			saveOption(out, blankComments, "noxmlack");
		if (purgeIntervalSec > 0)
			saveOption(out, blankComments, "staledatapurgerate " + purgeIntervalSec);
	}
	
	/** 
	 * Save a single xml data source.
	 */
	void saveXmlSourceOption(GmsRtViewXmlSource src, PrintWriter out, boolean blankComments)
	{
		String sourceName = src.getName();
		String pathName = src.getPath();
		
		if (sourceName.equals("stdin"))
		{
			saveOption(out, blankComments, "xmlsource stdin");
			return;
		}
		if (src.dataServerSourceFlag)
		{
			String saveStr = "dataserver";
			if (appMgr.dataServerViewerOnlyFlag)
				saveStr += "_vieweronly";
			StringBuilder saveBuf = new StringBuilder(saveStr);
			saveBuf.append(" ");
			/**
			 * default data server is anonymous - just set the connect string.
			 */
			if (src == defaultDataServerSource 
					|| sourceName.equals(DEFAULT_DATA_SERVER_SOURCE_NAME))
			{
				saveBuf.append(pathName);
			}
			else
			{
				String spec = "remote:";
				if (pathName.startsWith(spec))
					pathName = pathName.substring(spec.length());
				if (pathName.startsWith("//"))
					pathName = pathName.substring(2);
				saveBuf.append("name=");
				saveBuf.append(sourceName);
				saveBuf.append(";connect=");
				saveBuf.append(pathName);
			}
			if (!src.idleTimeoutFlag)
			{
				/**
				 * normal behavior - save the connection spec only
				 */
				saveOption(out, blankComments, saveBuf.toString());
				return;
			}
			/**
			 * AsNeeded behavior. Append semicolon-delimited attributes of the
			 * on-demand behavior.
			 */
			saveBuf.append(";activate=AsNeeded");
			int idleSec = src.idleTimeoutSeconds;
			// 15 seconds is what addXmlSource uses when none is given, so it is left out. For
			// example, 30 gives ";activate=AsNeeded;idle=30".
			if (idleSec > -1 && idleSec != 15)
			{
				saveBuf.append(";idle=");
				saveBuf.append(idleSec);
			}
			saveOption(out, blankComments, saveBuf.toString());
			return;
		}

		/**
		* Construct the option string from the triggers
		*/
		if (sourceName.indexOf(" ") > 0)
			sourceName = "'" + sourceName + "'";
		if (pathName.indexOf(" ") > 0)
			pathName = "'" + pathName + "'";
		String usePrefix = "0";
		if (src.getUsePrefixFlag())
			usePrefix = "1";
		String read = "0";
		if (src.getReadFlag())
			read = "1";
		saveOption(out, blankComments, "xmlsource " + sourceName + " " + src.getPollInterval() + " " + pathName + " " + usePrefix + " "  + read);
	}
	
	public boolean setDsAttribute(String name, String att)
	{
		if (traceLevel > 0) outputMessage("setDsAttribute", att);
		if (name != null && att != null)
		{
			System.err.println("WARNING: unrecognized DS Attribute: " + name);
			return true;
		}
		else
			return false;
	}

	/**
	 * Build the data sources necessary to display the current values.
	 */
	public boolean initializeData()
	{
		/**
		* re-set log category in case we are debugging multiple inits
		* and any new log messages have not had their log category set properly.
		*/
		appMgr.setCurrentLogCat(getDsKey());
		if (traceLevel > 0) outputMessage("initializeData", "");
		ArrayList<XmlSourceIniter> xmlSourceIniters = new ArrayList<XmlSourceIniter>();
		for (GmsRtViewXmlSource src : xmlSources.values())
		{
			// Data server connections that connect at start are opened in parallel threads.
			// AsNeeded and file sources are read here on this thread, one after another.
			if (src.dataServerSourceFlag && !src.idleTimeoutFlag)
			{
				XmlSourceIniter xi = new XmlSourceIniter(src);
				xi.start();
				xmlSourceIniters.add(xi);
			}
			else
				updateXmlSource(src);
		}
		// Polls every 200 ms. The loop stops once all connectors are done or the total passes
		// remoteConnWait. With 10000 it gives up after 51 sleeps (10200 ms). A value of 0 or less
		// waits until every connection attempt has returned.
		int waitBase = 200;
		int totalTime = 0;
		while (xmlSourceIniters.size() > 0)
		{
			try
			{
				Thread.sleep(waitBase);
				for (int i = xmlSourceIniters.size()-1; i >=0; --i)
				{
					XmlSourceIniter curIniter = xmlSourceIniters.get(i);
					if (curIniter.done)
						xmlSourceIniters.remove(i);
				}
				totalTime += waitBase;
				if (remoteConnWait > 0 && totalTime > remoteConnWait)
				{
					/**
					 * we have waited for the maximum remote data server connection wait time.
					 */
					break;
				}
			}
			catch (InterruptedException e)
			{
				;
			}
		}
		/**
		 * publish the connection status table, even if not all connections are up yet
		 */
		updateDataServerConnectionStatus(null);
		// Once set, addXmlSource reads new sources right away instead of waiting for
		// initializeData.
		initialized = true;
		return true;
	}
	
	/** inits remote dataserver connections in parallel */
	private class XmlSourceIniter extends Thread
	{
		GmsRtViewXmlSource xmlSource;
		volatile boolean done = false;
		XmlSourceIniter(GmsRtViewXmlSource src)
		{
			super("RtvXmlDsConnector-" + src.getName());
			// Daemon threads, so a connection attempt that is still hanging after the wait does
			// not keep the JVM alive.
			setDaemon(true);
			this.xmlSource = src;
		}
		public void run()
		{
			updateXmlSource(xmlSource);
			done = true;
		}
	}

	
	/**
	 * Read data from the data sources.
	 */
	public boolean updateData()
	{
		return updateData(false);
	}

	/** Time of the last stale data purge */	
	private long lastPurgeTime = System.currentTimeMillis();
	public static int purgeIntervalSec = -1;
	
	public boolean updateData(boolean recheckSources)
	{
		if (!dataEnabled) return false;
		if (traceLevel > 2) outputMessage("updateData", "");
		if (xmlSources.isEmpty())
			return true;
		long curTime = System.currentTimeMillis();
		boolean purgeFlag = false;
		// Purge passes run every half interval, so an object is removed at most 1.5 intervals
		// after it was emptied. With staledatapurgerate 60, the check fires after 30000 ms.
		if (purgeIntervalSec > 0 && (curTime - lastPurgeTime) > purgeIntervalSec*1000/2)
		{
			purgeFlag = true;
			lastPurgeTime = curTime;
		}
		Enumeration<GmsRtViewXmlSource> curSources = new GmsEnumerator<GmsRtViewXmlSource>(xmlSources.elements());
		while (curSources.hasMoreElements())
		{
			GmsRtViewXmlSource src = curSources.nextElement();
			boolean checkFlag = true;
			// Sources without listeners are never read. When rechecking, only invalid sources are
			// read. Sources with a poll interval of 0 or less are read only while invalid.
			if (!src.hasListeners())
				checkFlag = false;
			else if (recheckSources && src.isValid())
				checkFlag = false;
			else if (src.getPollInterval() <= 0 && src.isValid())
				checkFlag = false;
			if (checkFlag)
				updateXmlSource(src);
			// Idle and ping checks run on every pass, whether or not the source was read.
			src.idleCheck();
			src.pingCheck();
			// Data server sources are purged on the timed pass or as soon as purgeDataObj has set
			// closedFlag; the flag is cleared so the forced pass runs once.
			if (src.dataServerSourceFlag && (src.closedFlag || purgeFlag))
			{
				removeObjectsForSource(src.getName(), true);
				src.closedFlag = false;
			}
		}
		return true;
	}
	
	volatile boolean terminating;
	
	public void terminateData()
	{
		// The stdin reader is stopped before any source is disposed.
		handler.stopStdinThread();
		terminating = true;
		ArrayList<XmlSourceDisposer> xmlSourceDisposers = new ArrayList<XmlSourceDisposer>();
		for (GmsRtViewXmlSource src : xmlSources.values())
		{
			if (src.dataServerSourceFlag)
			{
				XmlSourceDisposer xd = new XmlSourceDisposer(src);
				xd.start();
				xmlSourceDisposers.add(xd);
			}
			else
			{
				src.dispose();
			}
		}
		int waitBase = 200;
		int totalTime = 0;
		// Same bounded wait as in initializeData. Disconnects still running after remoteConnWait
		// are left to their daemon threads.
		while (xmlSourceDisposers.size() > 0)
		{
			try
			{
				Thread.sleep(waitBase);
				for (int i = xmlSourceDisposers.size()-1; i >=0; --i)
				{
					XmlSourceDisposer curDispose = xmlSourceDisposers.get(i);
					if (curDispose.done)
						xmlSourceDisposers.remove(i);
				}
				totalTime += waitBase;
				if (remoteConnWait > 0 && totalTime > remoteConnWait)
				{
					/**
					 * we have waited for the maximum remote data server connection wait time.
					 */
					break;
				}
			}
			catch (InterruptedException e)
			{
				;
			}
		}
		terminateRTVLog();
	}
	
	/** disposes remote dataserver connections in parallel */
	private class XmlSourceDisposer extends Thread
	{
		GmsRtViewXmlSource xmlSource;
		volatile boolean done = false;
		XmlSourceDisposer(GmsRtViewXmlSource src)
		{
			super("RtvXmlDsDisconnector-" + src.getName());
			setDaemon(true);
			this.xmlSource = src;
		}
		public void run()
		{
			xmlSource.dispose();
			done = true;
		}
	}
	
	/**
	 * Data passed from xml sources or data server (via xml-source).
	 * This is called from a file reader or socket reader thread.
	 * @param xmlSource name of the xml source
	 * @param key is table identifier
	 * @param dataVal is data value - may be a GmsTabularData, GmsTabularDelta, or other data
	 */
	public void onData(String xmlSource, String key, Object dataVal)
	{
		if (dataVal instanceof GmsTabularData)
		{
			GmsRtViewXmlSource src = getXmlSource(xmlSource);
			// Tables from a data server carry the server name in rtvserver.
			if (src != null && src.dataServerSourceFlag)
			{
				// tag the table with the data server it came from
				((GmsTabularData)dataVal).rtvserver = src.getName();
			}
		}
		GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)getDataObjectByKey(xmlSource+ " " + key);
		if (dobj == null)
		{
			try
			{
				// The first data for a key creates the object already valid. Any failure to build
				// it drops this update silently.
				dobj = new GmsRtViewXmlDataObject(xmlSource, key, dataVal);
				addObject(dobj);
				dobj.isValid = true;
			}
			catch (Exception mfex)
			{
				return;
			}
			return;
		}

		/**
		* Treat this as a copy if it's not a delta.
		*/
		dobj.isValid = true;
		if ( dataVal instanceof GmsTabularData )
		{
			GmsTabularData gmstbl = (GmsTabularData)dataVal;
			GmsTabularData newSubset = gmstbl.newRowSubset(
				((GmsRtViewXmlDataObject)dobj).filterColumn,
				((GmsRtViewXmlDataObject)dobj).filterValue);
			// A full table restarts the delta sequence, so the next delta must be numbered 1 or 0.
			dobj.count = 0;
			dobj.updateDataField(newSubset);
		}
		else if ( dataVal instanceof GmsTabularDelta )
		{
			GmsTabularDelta gmstbld = (GmsTabularDelta)dataVal;
			Object dobjVal = dobj.getDataField();
			/** Do nothing if no previous data object, or sequence doesn't match */
			if (dobjVal instanceof GmsTabularData && (gmstbld.sequenceNum == 0 || gmstbld.sequenceNum == (dobj.count+1)))
			{
				/** apply the delta to the current table */
				gmstbld.applyDelta((GmsTabularData)dobjVal);
				dobj.count = gmstbld.sequenceNum;
			}
		}
		else
		{
			dobj.count = 0;
			dobj.updateDataField(dataVal);
		}
		dobj.lastUpdateTime = System.currentTimeMillis();
		applyData(dobj);

		/** check for filtered objects */
		if (dobj.filterObjects.isEmpty())
			return;
		for (int i=0; i < dobj.filterObjects.size(); i++)
		{
			// filterObjects holds object names, not objects; a name whose object has been removed
			// from dataObjects is skipped.
			GmsRtViewXmlDataObject cdo =
				(GmsRtViewXmlDataObject)dataObjects.get(dobj.filterObjects.elementAt(i));
			if (cdo == null) continue;
			cdo.isValid = true;

			/** got the filtered object, apply filter and send to registered variables */
			if ( dataVal instanceof GmsTabularData )
			{
				// Each filtered child gets its own row subset of the incoming table, cut by its
				// own filter column and value.
				GmsTabularData cdataFilter =
					((GmsTabularData)dataVal).newRowSubset(cdo.filterColumn, cdo.filterValue);
				cdo.updateDataField(cdataFilter);
				applyData(cdo);
			}
			else
			{
				cdo.updateDataField(dataVal);
				applyData(cdo);
			}
		}
		return;
	}

	/**
	 * Called by rtView objects to update the data for a specific variable.
	 * Called when a variable is connected to a new data source or the format is changed or drilldown etc.
	 * resets the data value to the rtobject.
	 * @param rtObj object that owns the variable
	 * @param varName variable name
	 */
	public void applyDataField(GmsRtObject rtObj, String varName)
	{
		if (traceLevel > 2)
		{
			String rname = rtObj == null ? "null" : rtObj.getName();
			outputMessage(2, "applyDataField", "rtobj <" + rname + ">, fieldName <" + varName + ">");
		}
		if (varName == null) return;
		GmsRtViewDataObject dobj = (GmsRtViewDataObject)getDataObject(rtObj, varName);
		if (dobj == null)
		{
			if (traceLevel > 1)
			{
				outputMessage("applyDataField", "data not available for " + rtObj);
				new Throwable().printStackTrace();
			}
			return;
		}
		else
			rtObj.applyDataField(dobj, varName, ((GmsRtViewDataObject)dobj).getColumnNames(rtObj, varName), true);
	}
	/**
	 * Apply the data of a data object to its listeners.
	 * @param dobjt the data object
	 */
	public void applyData(GmsRtViewDataObjectType dobjt)
	{
		if (traceLevel > 2)
		{
			String dname = dobjt == null ? "null" : dobjt.getName();
			outputMessage(2, "applyData", "dataobj <" + dname + ">");
			if (traceLevel > 3)
				outputMessageContinuation(3, "" + dobjt);
		}
		if (dobjt == null) return;
		dobjt.applyDataToListeners(true);
		if (!(dobjt instanceof GmsRtViewXmlDataObject))
			return;
		
		/**
		 * If the object's flag is set, detach all of its listeners once the data has been applied.
		 */
		GmsRtViewXmlDataObject cdataObj = (GmsRtViewXmlDataObject)dobjt;
		// flag comes from addListener's updateFlag and makes the object one-shot. After the first
		// data is applied, every listener is detached and its variable entry cleared.
		if (cdataObj.flag == true)
		{
			/** 
			* don't clear the rtnode table while detaching.
			*/
			boolean ctype = GmsRtNode.clearTableOnVarAttach;
			boolean ltype = GmsRtLink.clearTableOnVarAttach;
			GmsRtNode.clearTableOnVarAttach = false;
			GmsRtLink.clearTableOnVarAttach = false;
			synchronized (cdataObj)
			{
				// Each removeListener call takes one listener off this object, so the loop ends
				// when the object is empty.
				while(!cdataObj.isEmpty())
				{
					GmsRtObject rtObj = (GmsRtObject)cdataObj.getListeners().elementAt(0);
					String vname = (String)cdataObj.getVarNames().elementAt(0);
					removeListener(rtObj, vname);
					/** clear the variable's entry */
					rtObj.updateVarEntry(vname, null);
				}
			}
			GmsRtNode.clearTableOnVarAttach = ctype;
			GmsRtLink.clearTableOnVarAttach = ltype;
		}
		return;
	}
	/**
	 * Get the data for a variable from the main data table.
	 * @param rtObj component of tree, e.g. objects in tree view
	 * @param varName Dataview column or fieldName flag
	 * @return GmsRtViewDataObject - returns null if the source is not found
	 */
	public GmsRtViewDataObjectType getDataObject(GmsRtObject rtObj, String varName)
	{
		if (rtObj == null) return null;
		String dsString = getDsString(rtObj, varName, false);
		
        // getDataObjKey caches its result. addListener reads dataObjKeyCache directly after
        // calling it.
        XmlDsStringProcessor dssp = new XmlDsStringProcessor(dsString, rtObj, varName);
		return getDataObjectByKey(dssp.getDataObjKey());
	}

	private String getDsString(GmsRtObject rtObj, String varName, boolean useDs)
	{
		/** if requested, just return the actual dsstring */
		if (useDs)
			return rtObj.getDsString(varName, true);
		
		/** not a dataserver sourced object */
		if (getDataServerName(rtObj, varName, true) == null)
			return rtObj.getDsString(varName, useDs);
		
		String dsString = rtObj.getDsString(varName, true);
		if (dsString == null)
			return null;
		/** if it was a dataserver variable and is a direct db query, return the direct var source */
		if (dsString.startsWith("sql"))
			return rtObj.getDsString(varName, false, true);
		/** if it was a dataserver variable and is a direct olap request, return the direct var source */
		if (dsString.startsWith("olap"))
			return GmsRtNode.processSubsNQ(dsString, rtObj);
		/** if it was a dataserver variable, return the processed var source */
		return rtObj.getDsString(varName, false);
	}

	/**
	 * Return list of names of all objects in a data source.
	 */
	public Vector getObjectNames(Object glObject)
	{
		if (dataObjects == null) return null;
		Vector<String> vtemp = new Vector<String>();
		Enumeration<GmsRtViewDataObjectType> objects = dataObjects.elements();
		while (objects.hasMoreElements())
		{
			GmsRtViewDataObjectType dto = (GmsRtViewDataObjectType) objects.nextElement();
			if (dto != null)
				vtemp.addElement(dto.getName());
		}
		return vtemp;
	}
	/**
	 * Add a variable to receive updates from a data source.
	 * If variable is from same xml source, and filter col and val also match,
	 * variables have the same data obj
	 *
	 * @param rtObj Object to receive updates on refresh events, e.g. object/var in tree view
	 * @param varName Dataview column or fieldName flag
	 */
	public boolean addListener(GmsRtObject rtObj, String varName)
	{
		return addListener(rtObj, varName, false);
	}
	public boolean addListener(GmsRtObject rtObj, String varName, boolean updateFlag)
	{
		// Get dataobjkey
		String dsString = getDsString(rtObj, varName, false);
		if (traceLevel > 1) outputMessage("addListener", (rtObj != null ? rtObj.getName() : "<null>")
			+ " " + varName + " <" + dsString + ">");
		if (dsString == null) return false;

		XmlDsStringProcessor xdsp = new XmlDsStringProcessor(dsString, rtObj, varName);
		if (xdsp.valid == false) return false;

		String xmlSource = xdsp.sourceName;

		/**
		 * Check validity of xml source value.
		 */
		if (xmlSource == null) return false;
		GmsRtViewXmlSource src = (GmsRtViewXmlSource)xmlSources.get(xmlSource);
		boolean listenerStringFlag = false; 

		/**
		 * Attach to a source that either exists, or viable to create, OR
		 * the source is a special string that indicates that the listener is interested 
		 * in one or more data server connections 
		 */
		if (xmlSource.equals(RTV_STATUS_XML_SRC))
		{
			src = null;
		}
		else if (isMultiServerString(xmlSource) && !(rtObj instanceof GmsRtDsQueryNode))
		{
			listenerStringFlag = true;
		}
		else if (src == null)
		{
			/**
			 * no source exists for this name, create one
			 */
			src = addXmlSource(xdsp.sourceName, 1, null, true, true, xdsp.dataServerRef, false);
			if (xdsp.dataServerRef && src != null)
			{
				/** do not save source name or any options for these - they are created on-the-fly */
				src.noSaveFlag = true;
			}
		}
		/**
		 * If variable is subbed xml url, create a new temporary source with path and the old options
		 */
		else if (xdsp.subbed && !xdsp.dataServerRef)
		{
			xmlSource = xdsp.subbedSourceName;

			GmsRtViewXmlSource subbedSrc = xmlSources.get(xmlSource);
			if (subbedSrc == null)
			{
				int pollInterval = src.getPollInterval();
				boolean usePrefixFlag = src.getUsePrefixFlag();
				// The temporary source takes the poll interval and prefix flag of the source it
				// was derived from. removeListener drops it when its last listener goes.
				subbedSrc = addXmlSource(xmlSource, pollInterval, xdsp.sourcePath, usePrefixFlag, true, false, false);
				subbedSrc.tempFlag = true;
			}
			src = subbedSrc;
		}

		/**
		 *  Add Listener to the source.
		 */
		if (src != null)
			src.addListener(this, rtObj, varName, xdsp.key);
		
		// Check if the data object already exists
		String objectKey = xdsp.getDataObjKey();
		GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)getDataObjectByKey(objectKey);
		if (dobj == null && listenerStringFlag)
		{
			dobj = new GmsRtViewXmlDataObjMultiServer(objectKey, dsString, xmlSource, rtObj);
			addObject(dobj);
		}
		else if (dobj == null)
		{
			try
			{
				dobj = new GmsRtViewXmlDataObject(
					xdsp.dataObjKeyCache, /** might be subbed */
					xmlSource, 
					xdsp.key,
					xdsp.filterColumn,
					xdsp.filterValue);
				addObject(dobj);
				// Only a newly created object takes the one-shot flag; an existing object keeps
				// its own.
				dobj.flag = updateFlag;

				// If the dobject is a filter then create a dataobject
				// for the main XML document.
				if (dobj.filterColumn != null)
				{
					GmsRtViewXmlDataObject parentDObj = (GmsRtViewXmlDataObject)getDataObjectByKey(
						dobj.xmlSource + " " + dobj.key);

					if (parentDObj == null)
					{
						parentDObj = new GmsRtViewXmlDataObject(dobj.xmlSource, dobj.key, null);
						addObject(parentDObj);
					}
					else /* parentDObj  != null */
					{
						// If the parent already holds data, the new filtered listener is served at
						// once instead of waiting for the next update.
						Object dataField = parentDObj.getDataField();
						if (dataField != null)
						{
							dobj.isValid = true;
							if (dataField instanceof GmsTabularData)
							{
								/**
								 * Apply this object's filter to the parent's table.
								 */
								dobj.updateDataField(
									((GmsTabularData)dataField).newRowSubset(
										dobj.filterColumn, dobj.filterValue));
								applyData(dobj);
							}
							else
							{
								dobj.updateDataField(dataField);
								applyData(dobj);
							}
						}
					}
					/** Connect this data object with its parent */
					parentDObj.filterObjects.addElement(dobj.name);
				}
			}
			catch(Exception e)
			{
				System.out.println(e);
				return false;
			}
		}

		/** Add the filter from the rtobject */
		if (xdsp.filters != null && xdsp.filters.equals("-"))
			xdsp.filters = null;
		if (xdsp.filters == null)
		{
			dobj.addListener(rtObj, varName, null);
		}
		else
		{
			StringTokenizer st = new StringTokenizer(xdsp.filters, ";", false);
			String tempString[] = new String[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); i++)
			{
				tempString[i] = st.nextToken();
			}
			dobj.addListener(rtObj, varName, tempString);
		}
		return true;
	}
	
	/**
	 * True if the string names a group of servers: "*", "+" or a semicolon-delimited
	 * list, that is not itself the name of a source.
	 */
	boolean isMultiServerString(String xmlSource)
	{
		if (xmlSource == null)
			return false;
		xmlSource = xmlSource.trim();
		// A real source with the same name wins. A source actually named "a;b" is treated as a
		// single source, not a list.
		return xmlSource.length() > 0 
			&& !xmlSource.equals(RTV_STATUS_XML_SRC) 
			&& xmlSources.get(xmlSource) == null
			&& ("*".equals(xmlSource)
				|| "+".equals(xmlSource)
				|| (xmlSource.contains(";"))
				);
	}
	
	/*
	 * Remove an rtObj and varname listener.
	 * Called on removing Variables or reattaching new URLs.
	 */
	public boolean removeListener(GmsRtObject rtObj, String varName)
	{
		if (traceLevel > 1)
		{
			String dsString = getDsString(rtObj, varName, false);
			outputMessage("remListener", (rtObj != null ? rtObj.getName() : "<null>") +
				" " + varName + " <" + dsString + ">");
		}
		GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)getDataObject(rtObj, varName);
		if (dobj == null)
			return false;
		GmsRtViewXmlSource src = xmlSources.get(dobj.xmlSource);
		if (src != null)
		{
			src.removeListener(rtObj, varName, dobj.key);
			// Temporary sources live only as long as they have listeners.
			if (src.tempFlag && !src.hasListeners())
				removeXmlSource(src.getName());
		}
		// Remove from old data object
		dobj.removeListener(rtObj, varName);
		// Reset the timestamp to the current time
		dobj.timestamp = System.currentTimeMillis();
		// If a filtered data object does not have any listeners then
		// remove it from the data objects list.
		if (dobj.isEmpty())
		{
			// Empty filtered objects are removed right away and unlinked from their parent.
			// Unfiltered ones stay until purged.
			if (dobj.filterColumn != null)
			{
				dataObjects.remove(dobj.name);
				// Now get the main xml data object
				GmsRtViewXmlDataObject vdobj = (GmsRtViewXmlDataObject)getDataObjectByKey(
					dobj.xmlSource + " " + dobj.key);
				if (vdobj != null)
				{
					vdobj.filterObjects.removeElement(dobj.name);
				}
			}
		}
		return true;
	}

	/**
	 * Marks the data object of a variable for the next purge pass if it has no listeners.
	 */
	void purgeDataObj(GmsRtObject rtObj, String varName)
	{
		GmsRtViewXmlDataObject cdataFilter = (GmsRtViewXmlDataObject)getDataObject(rtObj, varName);
		if (cdataFilter != null && cdataFilter.isEmpty())
		{
			// Timestamp 1 makes the object look long expired, so the next purge pass removes it
			// whatever the interval. closedFlag forces that pass for a data server source on the
			// next updateData, without waiting for the purge interval.
			cdataFilter.timestamp = 1;
			GmsRtViewXmlSource src = xmlSources.get(cdataFilter.xmlSource);
			if (src != null)
				src.closedFlag = true;
		}
	}

	/**
	 * Copies the settings of a new source into an existing one and
	 * reattaches the listeners if needed.
	 */
	public void changeXmlSource(GmsRtViewXmlSource oldSrc, GmsRtViewXmlSource newSrc)
	{
		/*
		 * Change poll rate, if necessary.
		 * Affects all variables. Reset filtered and non-filtered.
		 */
		boolean changed = false;
		if (oldSrc.getPollInterval() != newSrc.getPollInterval())
		{
			oldSrc.setPollInterval(newSrc.getPollInterval());
			changed = true;
		}
		if (oldSrc.getUsePrefixFlag() != newSrc.getUsePrefixFlag())
		{
			oldSrc.setUsePrefixFlag(newSrc.getUsePrefixFlag());
			changed = true;
		}
		if (oldSrc.idleTimeoutFlag != newSrc.idleTimeoutFlag)
		{
			oldSrc.idleTimeoutFlag = newSrc.idleTimeoutFlag;
			changed = true;
		}
		// Idle seconds and the read flag are copied without detaching listeners; only the poll
		// rate, prefix flag, idle mode and path trigger that.
		oldSrc.idleTimeoutSeconds = newSrc.idleTimeoutSeconds;
		oldSrc.setReadFlag(newSrc.getReadFlag());
		
		/**
		 * Change pathname.
		 */
		boolean doListenerPurgeAdd = false;
		String oldName = oldSrc.getName();
		String newPath = newSrc.getPath();
		if (!oldSrc.getPath().equals(newPath))
		{
			doListenerPurgeAdd = true;
		}
		
		if (changed || doListenerPurgeAdd)
		{
			/**
			 * reset file status here, so that previous connect errors cannot
			 * block the addition.
			 */
			oldSrc.setFileStatus(0);
			Vector<GmsRtObject> rtObjects = new Vector<GmsRtObject>();
			Vector<String> varNames = new Vector<String>();
			// Listeners are taken off first so that, after a path change, they attach to fresh
			// objects rather than to data from the old path.
			removeListeners(oldName, rtObjects, varNames);
	
			if (doListenerPurgeAdd)
			{
				/** flush the old data objects and change the path */
				removeAllObjectsForSource(oldName);
				oldSrc.setPath(newPath);
			}
	
			/**
			 * After the objects are flushed, add the listeners in again.
			 */
			addListeners(rtObjects, varNames);
		}
	}

	/**
	 * Remove all listeners of a source and keep a 
	 * list of the removed objects and variable names.
	 */
	void removeListeners(String oldName, Vector<GmsRtObject> done_gallii, Vector<String> done_names)
	{
		int oName_length = oldName.length();
		
		// Make a list of the lists of nodes and variable names
		// that need to be connected to a new pathname.
		if (done_gallii == null)
			done_gallii = new Vector<GmsRtObject>();
		if (done_names == null)
			done_names = new Vector<String>();

		done_gallii.clear();
		done_names.clear();
		
		/** get all listener keys that start with the source name */
		ArrayList<GmsRtViewDataObjectType> dataObjectsList = new ArrayList<GmsRtViewDataObjectType>();
		// The snapshot is taken under the table lock because removeListener below changes
		// dataObjects.
		synchronized (dataObjects)
		{
			dataObjectsList.addAll(dataObjects.values());
		}
		for (GmsRtViewDataObjectType curDataObjGmsRtViewDataObjectType : dataObjectsList)
		{
			GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)curDataObjGmsRtViewDataObjectType;
			String objectName = dobj.getName();
			// Same name rule as removeObjectsForSource: the name must start with the source name
			// followed by a space, so "abc" does not match "abcd quotes".
			if ( ! (objectName.startsWith(oldName) && objectName.charAt(oName_length) == ' '))
			{
				continue;
			}
			Vector<GmsRtObject> gallii = dobj.getListeners();
			Vector<String> names = dobj.getVarNames();
			if (gallii == null) continue;
			// The two result vectors are parallel: entry i of done_names belongs to entry i of
			// done_gallii.
			for (int ig=0; ig < gallii.size(); ig++)
			{
				done_gallii.addElement(gallii.elementAt(ig));
				done_names.addElement(names.elementAt(ig));
			}
		}

		// Now we have the old lists of nodes and vars.
		for (int ig=0; ig < done_gallii.size(); ig++)
		{
			GmsRtObject rtObj = done_gallii.elementAt(ig);
			String varName = done_names.elementAt(ig);

			// Got the node so remove the variable from it.
			String dsstring = getDsString(rtObj, varName, false);
			if (dsstring != null && dsstring.length() != 0)
			{
				removeListener(rtObj, varName);
				rtObj.resetVarValue(varName);
			}
		}
	}

	/**
	 * Add listeners based on node - variable pairs and apply their data.
	 * If a pair is not attached to anything, the method ignores it.
	 */
	void addListeners(Vector<GmsRtObject> done_gallii,
					Vector<String> done_names)
	{
		// Validate and get setup info.
		if (done_gallii == null || done_gallii.isEmpty()) return;
		if (done_names == null || done_names.isEmpty()) return;

		for (int ig=0; ig < done_gallii.size(); ig++)
		{
			GmsRtObject rtObj = done_gallii.elementAt(ig);
			String varName = done_names.elementAt(ig);

			// Now add the node back to the data hashtable and
			// then get and reset the value from it.
			String dsstring = getDsString(rtObj, varName, false);
			if (dsstring == null || dsstring.length() == 0)
				continue;
			else if (addListener(rtObj, varName))
			{
				// Pushes any data already held to the variable that was just attached.
				applyDataField(rtObj, varName);
			}
		}
	}

	void removeAllObjectsForSource(String sourceName)
	{
		removeObjectsForSource(sourceName, false);
	}

	/** 
	 * removes unused backing data objects of a source. 
	 * If purgeOnly flag is false, all associated data objects are removed, in order to reset the listeners.
	 */
	private void removeObjectsForSource(String sourceName, boolean purgeOnly)
	{
		int oName_length = sourceName.length();
		// Collect the names first, then remove them from the
		// hashtable after the iteration.
		Vector<String> done_names = new Vector<String>();
		String objectName;
		long curTime = System.currentTimeMillis();
		/**
		* lock the table while iterating over it
		*/
		synchronized (dataObjects)
		{
			for (GmsRtViewDataObjectType curDataObjGmsRtViewDataObjectType : dataObjects.values())
			{
				GmsRtViewXmlDataObject dobj = 
					(GmsRtViewXmlDataObject)curDataObjGmsRtViewDataObjectType;
				/**
				 * If purging and not flagged then skip.
				 */
				if (purgeOnly && dobj.timestamp == 0) continue;
				objectName = dobj.getName();
				// Matches only names of the form "<sourceName> <rest>", so source "abc" never
				// claims the objects of source "abcd". This relies on every object name having a
				// space right after the source name, as getDataObjKey builds it.
				if ( ! (objectName.startsWith(sourceName) && 
					objectName.charAt(oName_length) == ' '))
				{
					continue;
				}
				// Remove regardless of filter.
				if (!purgeOnly)
				{
					done_names.add(objectName);
					continue;
				}
				/** purging */
				/** only purge those empty for longer than the purge interval */
				if (dobj.isEmpty() && dobj.timestamp > 0 && curTime - dobj.timestamp > purgeIntervalSec*1000)
					done_names.add(objectName);
			}
		}
		for ( String curDone_names : done_names)
			dataObjects.remove(curDone_names);
	}
	
	public void executeCommand(String commandText)
	{
		executeCommand(new GmsRtViewCommand(commandText));
	}
	
	/**
	 * Executes a command on the data server(s)
	 */
	public GmsRtViewCommandStatus executeCommand(GmsRtViewCommand rtvc)
	{
		ArrayList<GmsRtViewXmlSource> dataServerSources = new ArrayList<GmsRtViewXmlSource>();
		// Without a server name, the command goes to the default server, and only when a data
		// server is in use.
		if (rtvc.serverName == null || rtvc.serverName.length() == 0)
		{
			/** execute on the default server if none given */
			if (appMgr.dataServerFlag)
				dataServerSources.add(defaultDataServerSource);
		}
		else
		{
			String serverName = rtvc.serverName;
			for (String serverNameFromString : getDataServerNamesFromString(
					serverName, true))
			{
				GmsRtViewXmlSource src = xmlSources.get(serverNameFromString);
				if (isDataServerSource(src))
					dataServerSources.add(src);
				else if ("__none".equals(serverNameFromString))
				{
					/**
					 * run the command locally, on the data source named by the command string.
					 */
					GmsRtViewDs ds = appMgr.getDsByKey(rtvc.commandString);
					if (ds != null)
					{
						ds.executeCommand(rtvc);
					}
				}
			}
		}
		GmsRtViewCommandStatus errorStatus = null;
		if (dataServerSources.size() > 0)
		{
			for (GmsRtViewXmlSource ds : dataServerSources)
			{
				// With several servers, the status of the last one is returned.
				errorStatus = ds.executeCommand(rtvc);
			}
		}
		else
		{
			errorStatus = new GmsRtViewCommandStatus();
			errorStatus.status = -1;
			errorStatus.message = "Unable to execute command: " + rtvc.commandString;
			if (rtvc.serverName != null && rtvc.serverName.length() != 0)
			{
				errorStatus.message += " on " + rtvc.serverName;
			}
		}
		return errorStatus;
	}
	
	GmsRtViewCommandStatus executeCommands(List<GmsRtViewCommand> rtvcs, String serverName)
	{
		GmsRtViewXmlSource ds = xmlSources.get(serverName);
		if (isDataServerSource(ds))
			return ds.executeCommands(rtvcs);
		else
			return null;
	}

	public boolean haveDataSocketServer()
	{
		return dataSocketServer;
	}

	/**
	 * Returns true if it thinks data has arrived.
	 * @param millis maximum time to wait, in milliseconds
	 * @return true if the update count changed while waiting
	 */
	boolean waitForNextUpdateFromDataServer(int millis)
	{
		if (!dataSocketServer)
			return false;
		int oldCnt = updateCount;
		// Sleeps in steps of 100 ms, or of millis if that is smaller. With millis 250 it checks at
		// 100, 200 and 300 ms. With millis 0 it does not wait at all.
		int patience = 100;
		patience = Math.min(millis, patience);
		int timeWaited = 0;
		Cursor tmp = null;
		GmsPanelType lastPanel = GmsRunPanel.getLastEventPanel();
		if (lastPanel != null)
		{
			// The panel's cursor is saved so it can be restored after the wait cursor.
			tmp = ( (Component) lastPanel).getCursor();
			lastPanel.setCursor(Cursor.getPredefinedCursor(Cursor.
				WAIT_CURSOR));
		}
		while (
			oldCnt == updateCount && timeWaited < millis)
		{
			try
			{
				Thread.sleep(patience);
			}
			catch (Exception ex){ }
			timeWaited += patience;
		}
		if (lastPanel != null)
		{
			lastPanel.setCursor(tmp);
		}
		return (updateCount > oldCnt);
	}

	/**
	 * Text describing the sources and data objects
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GmsRtViewXmlDs: ");
		int cnt = 0;
		if (dataObjects != null) cnt = dataObjects.size();
		sb.append(cnt);
		sb.append((cnt == 1 ? " object\n" : " objects\n"));

		sb.append("    Update XML Sources:\n");
		if (xmlSources.isEmpty())
		{
			sb.append("    [no xml sources]\n");
		}
		else
			for (GmsRtViewXmlSource gg : xmlSources.values())
			{
				sb.append("\t" );
				sb.append(gg.getName());
			}
		sb.append("\n");
		sb.append( "   Objects:\n");
		if (cnt == 0)
		{
			sb.append("   [no object data]\n");
		}
		else
		{
			for (GmsRtViewDataObjectType o : dataObjects.values())
			{
				if (o == null) continue;
				sb.append("     ");
				sb.append( (GmsRtViewDataObject) o );
			}
		}
		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Adds the dataobject to the hashtable of data objects.
	 * The object name is used to then retrive the object
	 * from the hashtable when needed.
	 *
	 * @param o the GmsRtViewDataObjectType object to add to the hashtable.
	 */
	public void addObject(GmsRtViewDataObjectType o)
	{
		String objName = o.getName();
		if (dataObjects.containsKey(objName))
		{
			System.out.println("GmsRtViewXmlDs: addObject(" + objName + ") object is already in table, not added.");
			return;
		}
		// A name that is already present is kept; the new object is not stored.
		dataObjects.put(objName, o);
	}

	/** gets a data object value, returns null if the object does not exist */
	public GmsRtViewDataObject getDataObjectByKey(String objKey)
	{
		if (objKey == null) return null;
		if (dataObjects == null) return null;
		return (GmsRtViewDataObject) dataObjects.get(objKey);
	}

	/**
	 * Returns the xml source with the given name, or null.
	 */
	public GmsRtViewXmlSource getXmlSource(String sourceName)
	{
		if (sourceName == null || sourceName.equals("")) return null;
		if (xmlSources == null)
			return null;
		return (GmsRtViewXmlSource) xmlSources.get(sourceName);
	}

	public void removeXmlSource(String sourceName)
	{
		if (sourceName == null || sourceName.equals("")) return;
		GmsRtViewXmlSource newSrc = (GmsRtViewXmlSource) xmlSources.remove(sourceName);
		if (newSrc != null)
			newSrc.dispose();
		if (sourceName.equals(defaultXmlSource) || xmlSources.isEmpty())
			defaultXmlSource = null;
		updateDataServerConnectionStatus(newSrc, true);
	}

	/**
	 * Adds an xml source or updates the one with the same name.
	 */
	public GmsRtViewXmlSource addXmlSource(String sourceName, int pollInterval,
		String pathName, boolean usePrefix, boolean read, boolean network, boolean noSave)
	{
		return addXmlSource(sourceName, pollInterval,
				pathName, usePrefix, read, network, noSave, false, -1);
	}
	
	/**
	 * Adds an xml source with the specified pathname. If a source has been
	 * previously added with the given name, replaces all information but adds
	 * it only once.
	 *
	 * @param sourceName name of the source.
	 * @param network true if this is a data server source.
	 * @param idleTimeout true if the source connects only as needed.
	 * @param secondsToTimeout idle time in seconds, 15 if not positive.
	 */
	GmsRtViewXmlSource addXmlSource(String sourceName, int pollInterval,
		String pathName, boolean usePrefix, boolean read, boolean network, boolean noSave,
		boolean idleTimeout, int secondsToTimeout)
	{
		if (sourceName == null || sourceName.equals("")) 
			return null;
		int rc = 0;
		GmsRtViewXmlSource qsource = xmlSources.get(sourceName);
		if (qsource != null)
		{
			// An existing source is registered and read again only for a data server whose path
			// changed. Otherwise only its settings are updated here.
			if (network && !pathName.equals(qsource.getPath()))
			{
				/** DataServer will always need this as a distinct source */
				rc = 1;
			}
			qsource.setPollInterval(pollInterval);
			qsource.setPath(pathName);
			qsource.setUsePrefixFlag(usePrefix);
			qsource.setReadFlag(read);
		}
		else
		{
			rc = 1;
			qsource = new GmsRtViewXmlSource(sourceName, pollInterval, pathName, usePrefix, read);
		}
		qsource.noSaveFlag = noSave;
		qsource.idleTimeoutFlag = idleTimeout;
		// Idle seconds of 0 or less mean 15, which is also the value saveXmlSourceOption leaves
		// out.
		qsource.idleTimeoutSeconds = secondsToTimeout > 0 ? secondsToTimeout : 15;
		qsource.dataServerSourceFlag = network;
		qsource.dataSource = this;
		if (rc == 0)
			return qsource;
		if (xmlSources.isEmpty() && !network)
			defaultXmlSource = sourceName;
		xmlSources.put(sourceName, qsource);

		if (traceLevel > 1) outputMessage("addXmlSource", "" + qsource);

		/** read the source now if data has already been initialized */
		if (initialized && !idleTimeout && (!GMS.isApplet() || !xmlDelay))
		{
			updateXmlSource(qsource);
		}
		// A new data server is added to every existing multi-server data object.
		if (qsource.dataServerSourceFlag)
			updateMultiServerDataObjects(sourceName);
		return qsource;
	}
	
	/** puts the source into the table directly, replacing any source of the same name */
	public void putXmlSource(GmsRtViewXmlSource src)
	{
		xmlSources.put(src.getName(), src);
	}

	/** Adds a source with the settings of the given one. 
	 * @returns the xml source that was added.
	 */
	public GmsRtViewXmlSource addXmlSource(GmsRtViewXmlSource src)
	{
		return addXmlSource(src.getName(), src.getPollInterval(), src.getPath(), src.getUsePrefixFlag(), src.getReadFlag(), 
				src.dataServerSourceFlag, src.noSaveFlag, src.idleTimeoutFlag, src.idleTimeoutSeconds);
	}

	/** adds a command line argument source */
	private void addInitXmlSource(String name, String rateString, String path, String prefixString, String readString)
	{
		int rate = 1;
		try { rate = new Integer(rateString).intValue(); }
		catch (Exception ex) { }
		addXmlSource(name, rate, path, "1".equals(prefixString), "1".equals(readString), false, false);
	}

	/**
	 * Reads the data of a source
	 */
	private void updateXmlSource(GmsRtViewXmlSource qsource)
	{
		if (!this.dataEnabled) return;
		
		/** don't add dataserver connections in viewer-only mode */
		if (qsource.dataServerSourceFlag && editFlag && appMgr.dataServerViewerOnlyFlag)
		{
			return;
		}
		/**
		 * Read the xml file or url. If unsuccessful and previously was successful, warn once only.
		 */
		int fileStatus = qsource.getFileStatus();
		qsource.update(this);
		if (qsource.getFileStatus() < 0)
		{
			// The error is printed only when the status changes from readable to failed, and never
			// for unsaved sources.
			if (fileStatus >= 0 && !qsource.noSaveFlag)
				System.err.println("ERROR: GmsRtViewXmlDs -- " + qsource.getReadPath() + " not found.");
		}
	}

	public String getDefaultXmlSource()
	{
		return defaultXmlSource;
	}
	public void setDefaultXmlSource(String sourceName)
	{
		defaultXmlSource = sourceName;
	}
	public String getDefaultXmlSourceName()
	{
		if (defaultXmlSource == null)
		{
			/** use the first source that is not temporary, unsaved or a data server */
			for (GmsRtViewXmlSource xmlSource : xmlSources.values())
				if (!xmlSource.tempFlag && !xmlSource.noSaveFlag && !xmlSource.dataServerSourceFlag)
				{
					defaultXmlSource = xmlSource.getName();
					break;
				}
		}
		return defaultXmlSource;
	}
	public void addXmlStringSource(String xmlString)
	{
		// The xml string itself serves as the source name. Poll interval 0 means updateData reads
		// it only while it is invalid.
		addXmlSource(xmlString, 0, null, false, false, false, true);
	}
	public void updateXmlSource(String xmlFileName, String xmlString)
	{
		GmsRtViewXmlSource qsource = xmlSources.get(xmlFileName);
		if (qsource == null) return;

		// Assume if the File editor is sending us data that the file is valid.
		qsource.setFileStatus(1);

		if (!qsource.hasListeners()) return;

		// Do not add xml string to the source, there is no need.
		handler.parseXmlString(xmlFileName, xmlFileName, xmlString);
	}
	
	boolean isDataServerSource(String xmlSourceName)
	{
		return isDataServerSource(getXmlSource(xmlSourceName));
	}
	
	static boolean isDataServerSource(GmsRtViewXmlSource src)
	{
		return src != null && !src.tempFlag && src.dataServerSourceFlag;
	}
	
	/**
	 * Parse a dataserver list - "*" or "+" for all data servers, or a semicolon-delimited list of names.
	 */
	String[] getDataServerNamesFromString(String dataServerList, boolean addNone)
	{
		String[] serverNames;
		if (dataServerList == null || dataServerList.trim().length() == 0)
		{
			serverNames = new String[0];
		}
		else if ((dataServerList = dataServerList.trim()).equals("*"))
		{
			// "*" adds "__none" for local execution when addNone is set; "+" never adds it. "a; b"
			// gives "a" and "b".
			serverNames = getAllDataServerNames(addNone);
		}
		else if ( dataServerList.equals("+") )
		{
			serverNames = getAllDataServerNames(false);
		}
		else
		{
			serverNames = dataServerList.split(";");
			for (int i = 0; i < serverNames.length; i++)
			{
				serverNames[i] = serverNames[i].trim();
			}
		}
		return serverNames;
	}

	private String[] getAllDataServerNames(boolean addNone)
	{
		ArrayList<String> dataServerNames = new ArrayList<String>();
		for (GmsEnumerator<GmsRtViewXmlSource> e = new GmsEnumerator<GmsRtViewXmlSource>(getXmlSources()); e.hasMoreElements();)
		{
			GmsRtViewXmlSource src = e.nextElement();
			if (!isDataServerSource(src))
				continue;
			String loc = src.getPath();
			// Only data server sources with a "remote:" path count.
			if (loc != null && loc.startsWith("remote:"))
				dataServerNames.add(src.getName());
		}
		/**
		 * optionally add the "__none" entry, which stands for local execution.
		 */
		if (addNone)
			dataServerNames.add("__none");
		return dataServerNames.toArray(new String[dataServerNames.size()]);
	}

/**
 * Called when a data server source is added; adds the server to all multi-server data objects.
 * @param xmlSourceName
 */
	private void updateMultiServerDataObjects(String xmlSourceName)
	{
		if (xmlSourceName == null || xmlSourceName.length() == 0)
		{
			return;
		}
		Enumeration<GmsRtViewDataObjectType> e = new GmsEnumerator<GmsRtViewDataObjectType>(
			dataObjects.elements());
		while (e.hasMoreElements())
		{
			GmsRtViewDataObjectType dobj = e.nextElement();
			if (dobj instanceof GmsRtViewXmlDataObjMultiServer)
			{
				((GmsRtViewXmlDataObjMultiServer)dobj).addServer(xmlSourceName);
			}
		}
	}
	
	// Support methods for GmsRtViewDataDialog
	
	/** Name of "Attach Data ..." dialog - Needed for Viewer mode */
    public String getAttachDataDialogName(int mode)
	{	
    	if (mode == 1)
    		return "com.sl.gmsjrtvbuild.GmsRtViewXmlDataDialog";
    	else
    		return "com.sl.gmsjrtvbuild.GmsJRtViewXmlDataDialog";
	}
	
    /** Name of "Display Options" property page tab */
	public String getOptionTabClassName()
	{
		return "com.sl.gmsjrtview.GmsJRtViewXmlOptionTab";
	}
	
	/** String to identify this ds in variable dataserver strings */
    public String getDsKey()
	{
		return "xml";
	}
	/** Description for this type of data source */
    public String getDsDescription()
	{
		return "XML";
	}
	/** Optional list of XML source Filenames, for Viewer mode */
    public Vector<String> getDsFileNames()
	{
		return null;
	}

	/** 
	 * Returns true if this datasource's dsString contains this substring.
	 * Used for substitution functions and name substitution in general.
	 */
	boolean dsStringContainsSub(String dsString, String sub)
	{
		if (dsString == null || sub == null || dsString.length() == 0) return false;
		if (super.dsStringContainsSub(dsString, sub)) return true;
        StringTokenizer st = new StringTokenizer(dsString);
		if (!st.hasMoreTokens()) return false;
        String command = nextString(st);
		if (command == null || !command.equals("xml")) return false;
        String srcName = nextString(st);
		if (srcName == null) return false;
		GmsRtViewXmlSource xmlSrc = (GmsRtViewXmlSource)xmlSources.get(srcName);
		if (xmlSrc == null) return false;
		String path = xmlSrc.getPath();
		return super.dsStringContainsSub(path, sub);
	}

	/**
	 * Update sql ds strings saved by older program versions.
	 */
	protected String fixDsStringForVersion(String dsString, String version)
	{
		double version_double = 0.0;
		// A missing or unreadable version counts as 0.0, so both conversions apply.
		if (version == null)
		{ } // old, will do the conversion
		else
			try {version_double = new Double(version).doubleValue();} catch (Exception e) { version_double = 0.0; }
		
		if (dsString != null && dsString.startsWith("sql "))
		{
			/**
			 * before 2.0: insert the -1 count after the table name
			 */
			if (version_double < 2.0)
			{
				int numIdx = 0;
				/** allow for quoted table names */
				if (dsString.indexOf("'") == 4)
					numIdx = dsString.indexOf("' ", 5) + 2;
				else
					numIdx = dsString.indexOf(" ", 5) + 1;
				// "sql mytable select x" becomes "sql mytable -1 select x".
				dsString = dsString.substring(0, numIdx) + "-1 " + dsString.substring(numIdx);
			}
			/** before 3.1: escape single quotes in the query part */
			if (version_double < 3.1)
			{
				// Only the part from "@query" on, or if that is absent from "where" on, has its
				// quotes escaped. A string with neither is left unchanged.
				int qIdx = dsString.indexOf("@query");
				if (qIdx < 0)
				{
					qIdx = dsString.indexOf("where");
				}
				if (qIdx < 0)
				{
					return dsString;
				}
				String querySql = dsString.substring(qIdx);
				querySql = GmsRtViewDs.escapeSingleQuotes(querySql);
				dsString = dsString.substring(0, qIdx) + querySql;
			}
		}

		return dsString;
	}

	/** Return list of all available xml sources */
    public Enumeration getXmlSources() { return xmlSources.elements(); }

	/** Validate any invalid xml sources as appropriate */
	public void validateXmlSources()
	{
		for (GmsRtViewXmlSource curSrc : xmlSources.values())
		{
			if (curSrc.tempFlag) continue;
			if (curSrc.isValid()) continue;
			updateXmlSource(curSrc);
		}
	}
	
	/** Validate any xml sources that match the list, i.e. have been changed */
	void validateXmlSources(Vector done_names)
	{
		for (GmsRtViewXmlSource curSrc : xmlSources.values())
		{
			if (curSrc.tempFlag) continue;
			String pathName = curSrc.getPath();
			for (int i=0; i < done_names.size(); i++)
			{
				String sval = (String) done_names.elementAt(i);
				if (sval != null && pathName.indexOf(sval) > -1)
				{
					/** keeps source from being added twice */
					removeAllObjectsForSource(curSrc.getName());
					updateXmlSource(curSrc);
					break;
				}
			}
		}
	}

	/** Return list of names of all user-specified xml sources */
    public Enumeration getXmlSourceNames()
	{
        if (xmlSources.isEmpty()) return null;
		Vector<String> vtemp = new Vector<String>();
		for (GmsRtViewXmlSource gg : xmlSources.values())
		{
			if (gg.tempFlag || gg.dataServerSourceFlag) continue;
			vtemp.addElement(gg.getName());
		}
		if (vtemp.isEmpty()) return null;
		return vtemp.elements();
	}
	
	/** Return list of all data keys (i.e. objects) for an xml source */
	public Enumeration getDataKeys(String sourceName)
	{
		if (sourceName == null || sourceName.equals("")) return null;
		Vector<String> vtemp = new Vector<String>();
		for (GmsRtViewDataObjectType dobji : dataObjects.values())
		{
			GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)dobji;
			if (dobj.xmlSource.equals(sourceName) && 
				dobj.isValid && !vtemp.contains(dobj.key))
			{
				vtemp.addElement(dobj.key);
			}
		}
		return vtemp.elements();
	}

	/** Return list of all columns for an xml source and key */
	public Enumeration getColumns(String sourceName, String objKey)
	{
		GmsRtViewDataObject dobj = (GmsRtViewDataObject)getDataObjectByKey(sourceName + " " + objKey);
		if (dobj == null) return null;
		if (!(dobj.getDataField() instanceof GmsTabularData))
			return null;
		int cval = ((GmsTabularData)dobj.getDataField()).getNumColumns();
		if (cval < 1) return null;
		Vector<String> vtemp = new Vector<String>();
		for (int i = 0; i < cval; i++)
			vtemp.addElement( ((GmsTabularData)dobj.getDataField()).getColumnNames()[i]);
		return vtemp.elements();
	}

	/*
	 * Given an XML Source name and key - validates that these are correct according to the source.
	 * If xml source or key is blank, do NOT flag as error.
	 * NOTE: Only GmsTabularData objects have their columns validated.
	 */
	public GmsRtViewXmlDataKeyValidator validateKey(GmsRtViewXmlDataKeyValidator vkey)
	{
		String xmlSource = vkey.getXmlSource();

		// xmlSource is null so don't validate it.
		if (xmlSource == null)
		{
			vkey.setXmlSourceValid(1);
			vkey.setDataKeyValid(1); // invalid source might just be temp error
			return vkey;
		}
		// Xml source name not found in table
		GmsRtViewXmlSource xsrc = xmlSources.get(xmlSource);
		if (xsrc == null)
		{
			vkey.setXmlSourceValid(1);
			vkey.setDataKeyValid(1); // invalid source might just be temp error
			return vkey;
		}
		// Xml source may be null from fetch failure or incomplete xml
		if (!xsrc.isValid())
		{
			vkey.setXmlSourceValid(4);
			vkey.setDataKeyValid(1); // invalid source might just be temp error
			return vkey;
		}
		vkey.setXmlSourceValid(0);
		String objKey = vkey.getDataKey();
		// objKey is null so don't validate it.
		if (objKey == null)
		{
			// The source is valid but no key was given; the key is reported with code 2.
			vkey.setDataKeyValid(2); // temp error
			return vkey;
		}
		GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)dataObjects.get(xmlSource + " " + objKey);
		/**
		 * Key is not in hash table, but if xml source is valid then it is just a temp error.
		 */
		if (dobj != null && dobj.isValid)
			vkey.setDataKeyValid(0);
		else
		{
			vkey.setDataKeyValid(2); // temp error
			return vkey;
		}
		// Now check if columns are correct for this key.
		Object objz = dobj.getDataField();
		if (!(objz instanceof GmsTabularData))
		{
			vkey.setColumnsValid(3); // invalid - source is not tabular
			return vkey;
		}
		GmsTabularData cdata = (GmsTabularData)objz;
		/**
		* if the table has no columns yet, it is probably only temporarily
		* invalid pending an update.
		*/
		if (cdata == null || cdata.getNumColumns() == 0)
		{
			vkey.setColumnsValid(1); // temp error
			vkey.setFilterColumnValid(1); // temp error
			vkey.setFilterValueValid(1); // temp error
			return vkey;
		}
		/* table has columns so validate them */
		if (cdata.validateColumnNames(vkey.getColumns()))
			vkey.setColumnsValid(0);
		else
			vkey.setColumnsValid(2);
		// Now check the filter columns.
		String fcols = vkey.getFilterColumn();
		// A blank or "*" filter column means no filter, so both filter checks pass.
		if (fcols == null || fcols.trim().length() == 0 || fcols.equals("*"))
		{
			vkey.setFilterColumnValid(0);
			vkey.setFilterValueValid(0);
			return vkey;
		}

		if (cdata.validateColumnNames(fcols))
			vkey.setFilterColumnValid(0);
		else
		{
			vkey.setFilterColumnValid(2);
			vkey.setFilterValueValid(1);
			return vkey;
		}

		// Now check the filter value
		String fvals = vkey.getFilterValue();
		if (fvals == null || fvals.equals("") || fvals.equals("*"))
		{
			vkey.setFilterValueValid(0);
			return vkey;
		}

		if (cdata.validateFilterValues(fcols, fvals))
			vkey.setFilterValueValid(0);
		else
			vkey.setFilterValueValid(2);
		return vkey;
	}

	/**
	 * Trace output, with optional indentation
	 */
	private void outputMessage(String methName, String message)
	{
		appMgr.setCurrentLogCat(getDsKey());
		System.out.println("... xmlDs." + methName + ": " + message);
	}

	private void outputMessageContinuation(String message)
	{
		System.out.println("      " + message);
	}

	private void outputMessage(int tab, String methName, String message)
	{
		// Indents tab-1 times: tab 2 gives one "  ".
		while (--tab > 0)
			System.out.print("  ");
		outputMessage(methName, message);
	}

	private void outputMessageContinuation(int tab, String message)
	{
		while (--tab > 0)
			System.out.print("  ");
		outputMessageContinuation(message);
	}

	
	/**
	 * @param url
	 * @return true if this should be replaced with the default dataserver url.
	 */
	boolean redirectCheck(String url)
	{
		// xmlRedirect 0 or no default server means no redirection. Level 1 keeps http and https
		// URLs, levels above 1 redirect all, and the status and RTViewDs sources are never
		// redirected. A null URL is redirected whenever redirection is on.
		if (appMgr.dataServerFlag == false || xmlRedirect < 1)
			return false;
		if (defaultDataServerSource == null)
			return false;
		if (url != null)
		{
			if (RTV_STATUS_XML_SRC.equals(url))
				return false;
			if (RTVIEWDS_SRC.equals(url))
				return false;
			if (xmlRedirect > 1)
				return true;
			if (url.startsWith("http:") || url.startsWith("https:"))
				return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @param src source whose prefix flag is checked, may be null
	 * @return false if the source uses an http/https prefix in redirect mode 1, else whether redirection is on.
	 */
	private boolean redirectCheckPrefix(GmsRtViewXmlSource src)
	{
		// In level 1, a source that uses an http or https prefix is not redirected, even if its
		// own path is relative.
		if (xmlRedirect == 1 && src != null && src.getUsePrefixFlag() 
			&& xmlSourcePrefix != null 
			&& (xmlSourcePrefix.startsWith("http:") || xmlSourcePrefix.startsWith("https:")))
			return false;
		return xmlRedirect > 0;
	}
	
	/**
	 * Returns the data server name set on the variable, with substitutions applied,
	 * or, if applyPath is true, the name of the default data server source.
	 * Returns null in viewer-only edit mode or if there is none.
	 * @param node
	 * @param varName
	 * @param applyPath
	 */
	String getDataServerName(GmsRtObject node, String varName, boolean applyPath)
	{
		if (editFlag && appMgr.dataServerViewerOnlyFlag) return null;
		String nodeVar = node.getVarServerName(varName);
		/**
		 * not blank.
		 */
		if (nodeVar != null && nodeVar.length() > 0 )
		{
			// Substitutions may leave only blanks, which count as no name. The default server is
			// then used when applyPath is set.
			String retVar = GmsRtNode.processSubsNQ(nodeVar, node).trim();
			if (retVar.length() > 0) // might have spaces
				return retVar;
		}
		if (applyPath && defaultDataServerSource != null)
			return defaultDataServerSource.getName();
		return null;
	}
	
	/** 
	 * Returns an encoded string. This is a convenience method for RTView users.
	 */
	public String getec(String toEncode)
	{
		return ec(toEncode);
	}
	
	GmsTabularData statusTable = new GmsTabularData();
	
	int proxyColumn = -1;
	/** 
	 * table with one line per source 
	 */
	void updateDataServerConnectionStatus(GmsRtViewXmlSource src)
	{
		updateDataServerConnectionStatus(src, false);
	}
	void updateDataServerConnectionStatus(GmsRtViewXmlSource src, boolean purge)
	{
		GmsTabularData dd = statusTable;
		int rowNum = 0;
		int colNum = 0;
		boolean needNew = false;
		dd.writeLock();
		int numCols = dd.getNumColumns();
		// The columns are created on first use. A call with a null source publishes the table only
		// at that first creation.
		if (numCols == 0)
		{
			needNew = true;
			dd.addColumn("Name", 256);
			dd.addColumn("Connected", 32);
			dd.addColumn("Status", 256);
			dd.addColumn("ConnectionString", 256);
			dd.addColumn("ReceiveCount", 2);
			dd.addColumn("ReceiveTime", 16);
			dd.addColumn("Config", 256);
		}
		dd.writeUnlock();
		if (src == null)
		{
			if (needNew)
				onData(RTV_STATUS_XML_SRC, "DataServerConnections", statusTable);
			return;
		}

		// Sources without connection status are left out of the table.
		GmsRtViewXmlSource.GmsClientStatus ss = src.connectionStatus;
		if (ss == null)
			return;
		dd.writeLock();
		try
		{
			int rowIdx = -1;
			/**
			 * 1. find correct row, add a new one if no match.
			 */
			int numRows = dd.getNumRows();
			for (rowNum = 0; rowNum < numRows; rowNum++)
			{
				if (dd.getCellValue(rowNum,0).equals(src.getName()))
				{
					rowIdx = rowNum;
					break;
				}
			}
			if (purge)
			{
				// Purging a source that has no row changes nothing and publishes nothing.
				if (rowIdx < 0)
					return;
				dd.removeRowAt(rowIdx);
				onData(RTV_STATUS_XML_SRC, "DataServerConnections", statusTable);
				return;
			}
			if (rowIdx < 0)
			{
				/**
				 * add a new row
				 */
				rowNum = dd.getNumRows();
				dd.addRow("");
				colNum = 0;
				rowIdx = rowNum;
				dd.setCellValue(src.getName(), rowIdx, colNum++);
			}
			else 
			{
				// Column 0 already holds the name, so an existing row is written from column 1 on.
				colNum = 1;
			}
			
			dd.setCellValue(ss.ready, rowIdx, colNum++);
			dd.setCellValue(ss.statusText, rowIdx, colNum++);
			dd.setCellValue(ss.connectionString, rowIdx, colNum++);
			dd.setCellValue(ss.failureCount, rowIdx, colNum++);
			dd.setCellValue(ss.checkTime, rowIdx, colNum++);
			dd.setCellValue(ss.configString, rowIdx, colNum++);
			String prim = src.dsPrimary;
			if (prim != null && prim.length() > 0 && proxyColumn < 0)
			{
				/**
				 * add the column the first time a source has a primary
				 */
				proxyColumn = colNum++;
				dd.addColumn("ProxyFor", 256);
			}
			if (proxyColumn > -1)
			{
				if (prim == null)
					prim = "";
				dd.setCellValue(prim, rowIdx, proxyColumn);
			}
		}
		finally
		{
			dd.writeUnlock();
		}
		onData(RTV_STATUS_XML_SRC, "DataServerConnections", statusTable);
	}

	/** 
	 * table with one line per listener key and filters 
	 */
	GmsTabularData getListenerTable(boolean getCacheVars)
	{
		GmsTabularData dd = new GmsTabularData();
		dd.addColumn("Source", 256);
		if (!getCacheVars)
		{
			dd.addColumn("Local", 32);
			dd.addColumn("Adapter", 256);
		}
		dd.addColumn("Key", 256);
		dd.addColumn("Listeners", 2);
		dd.addColumn("Updated", 16);
		if (getCacheVars)
		{
			dd.addColumn("Cache", 256);
			dd.addColumn("Table", 256);
			dd.addColumn("Columns", 256);
			dd.addColumn("Filter Column", 256);
			dd.addColumn("Filter Value", 256);
			dd.addColumn("Once", 32);
		}
		else
		{
			dd.addColumn("Filter Column", 256);
			dd.addColumn("Filter Value", 256);
		}

		try
		{
			Enumeration<GmsRtViewDataObjectType> e = dataObjects.elements();
			int rowJj = 0;
			int colIt = 0;
			String[] cachefields = null;
			while (e.hasMoreElements())
			{
				GmsRtViewDataObjectType dobjt = e.nextElement();
				if (!(dobjt instanceof GmsRtViewXmlDataObject)) continue;
				GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)dobjt;
				// The RTViewDs objects are skipped, so the listener tables do not list their own
				// listeners.
				if (RTVIEWDS_SRC.equals(dobj.xmlSource)) continue;
				Vector<GmsRtObject> listeners = dobj.getListeners();
				int numListeners = listeners == null ? 0 : listeners.size(); 
				if (numListeners == 0) continue;
				boolean isLocalSource = false;
				if (dobjt instanceof GmsRtViewXmlDataObjMultiServer)
					isLocalSource = true;
				else
				{
					GmsRtViewXmlSource src = xmlSources.get(dobj.xmlSource);
					if (src == null) continue;
					/** true if the source is a data server */
					isLocalSource = src.dataServerSourceFlag;
				}
				String adapterName = "xml";
				boolean isLocal = true;
				String dataKey = dobj.key;
				// For sources from a data server or a server group, Local is false. The key is
				// "<adapter> <rest>", and the adapter name goes in its own column.
				if (isLocalSource)
				{
					isLocal = false;
					/** 
					 * the adapter name is everything up to the first space
					 */
					int spIdx = dataKey.indexOf(' ');
					// A key with no space keeps adapter "xml". The whole key is then used, since
					// substring(0) returns it unchanged.
					if (spIdx > 0)
						adapterName = dataKey.substring(0, spIdx);
					if (getCacheVars && !"cache".equals(adapterName))
					{
						/** only cache adapter keys go into the cache table */
						continue;
					}
					dataKey = dataKey.substring(spIdx+1);
					if (GmsRtNode.hasXMLStart(dataKey))
					{
						// Drops everything up to and including the first '>'.
						spIdx = dataKey.indexOf('>');
						if (spIdx > 0)
							dataKey = dataKey.substring(spIdx+1);
					}
					else if (GmsRtNode.hasAttrValue1Format(dataKey))
					{
						// Attribute-value keys are shown URL-decoded as UTF-8, with the format
						// marker removed.
						dataKey = URLDecoder.decode(GmsRtNode.getFieldsFromAttrValue1String(dataKey)
							.replace(" __fmt=av1", ""), "UTF-8");
					}
				}
				else if (getCacheVars)
				{
					/**
					 * only data server keys go into the cache table
					 */
					continue;
				}
				dd.addRow("");
				colIt = 0;
				dd.setCellValue(dobj.xmlSource, rowJj, colIt++);
				if (!getCacheVars)
				{
					dd.setCellValue(isLocal, rowJj, colIt++);
					dd.setCellValue(adapterName, rowJj, colIt++);
				}
				dd.setCellValue(dataKey, rowJj, colIt++);
				dd.setCellValue(numListeners, rowJj, colIt++);
				dd.setCellValue(dobj.lastUpdateTime, rowJj, colIt++);
				if (getCacheVars)
				{
					// The array is reused between rows. All six entries are rewritten for each
					// row, in the order of the six cache columns added above.
					cachefields = getCacheListenerFields(dataKey, cachefields);
					String[] rawfields = cachefields;
					for (String cField : rawfields)
					{
						dd.setCellValueFromString(cField, rowJj, colIt++);
					}
				}
				else
				{
					dd.setCellValue(isLocalSource ? "n/a" : dobj.filterColumn, rowJj, colIt++);
					dd.setCellValue(isLocalSource ? "n/a" : dobj.filterValue, rowJj, colIt++);
				}
				rowJj++;
			}
		}
		catch (Exception ex)
		{
		}
		return dd;
	}

	private static String[] getCacheListenerFields(String dataKey,
		String[] returnValue)
	{
		if (returnValue == null || returnValue.length < 6)
			returnValue = new String[6];
		returnValue[0] = getFieldFromXmlString(dataKey, "<Cache>", "</Cache>");
		returnValue[1] = getFieldFromXmlString(dataKey, "<Table>", "</Table>");
		returnValue[2] = getFieldFromXmlString(dataKey, "<Cols>", "</Cols>");
		returnValue[3] = getFieldFromXmlString(dataKey, "<FCol>", "</FCol>");
		returnValue[4] = getFieldFromXmlString(dataKey, "<FVal>", "</FVal>");
		// The Once column is "true" only when the Upd tag holds exactly "once".
		returnValue[5] = "once".equals(getFieldFromXmlString(dataKey, "<Upd>", 
				"</Upd>")) ? "true" : "false";
		return returnValue;
	}

	private static String getFieldFromXmlString(String dataKey, 
		String openTag, String closeTag)
	{
		int spIdx = dataKey.indexOf(openTag, 0);
		if (spIdx < 0)
			return null;
		spIdx += openTag.length();
		int lastTag = dataKey.indexOf(closeTag, spIdx);
		// Returns null when either tag is missing, or when the close tag only appears before the
		// open tag.
		if (lastTag < 0)
			return null;
		return dataKey.substring(spIdx, lastTag);
	}
	
	/** 
	* creates sublisteners for tables specific to rtview and rtserver datasources 
	*/
	private void makeRtViewDsSources()
	{
		rtViewDsSource = new MetaSource(RTVIEWDS_SRC, true);
		xmlSources.put(RTVIEWDS_SRC, (GmsRtViewXmlSource)rtViewDsSource);
		rtViewDsServerSource = new MetaSource(RTVIEWDS_SERVER_SRC, false);
		xmlSources.put(RTVIEWDS_SERVER_SRC, (GmsRtViewXmlSource)rtViewDsServerSource);
	}
 	
	public class MetaSource extends GmsRtViewXmlSource
	{
		
		private GmsRtViewXmlDataObject listenersObject;
		private GmsRtViewXmlDataObject cacheListenersObject;
		private boolean listenerTablesEnabled;
		
		MetaSource(String name, boolean genListenerTables)
		{
			// Meta sources have no path, are never saved, and are not temporary, so removeListener
			// never drops them. Status 1 marks them readable from the start.
			super(name, 1, null, false, false);
			listenerTablesEnabled = genListenerTables; 
			this.noSaveFlag = true;
			this.tempFlag = false;
			this.setFileStatus(1);
			try
			{
				// RTViewDs.Server gets data objects with no table, and its update does nothing.
				GmsTabularData listenerTable = genListenerTables ? GmsRtViewXmlDs.this.getListenerTable(false) : null;
				listenersObject = new GmsRtViewXmlDataObject(name, "listeners", listenerTable);
				GmsRtViewXmlDs.this.addObject(listenersObject);
				listenersObject.isValid = true;
				GmsTabularData cacheListenerTable = genListenerTables ? GmsRtViewXmlDs.this.getListenerTable(true) : null;
				cacheListenersObject = new GmsRtViewXmlDataObject(name, "cacheListeners", cacheListenerTable);
				GmsRtViewXmlDs.this.addObject(cacheListenersObject);
				cacheListenersObject.isValid = true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		public boolean update(GmsRtViewXmlDs ds)
		{
			// The tables are rebuilt on every read of the source, and only for the objects that
			// have listeners.
			if (!listenerTablesEnabled)
				return true;
			/**
			 * rtviewds sources are not read from a server - they are generated here
			 */
			if (hasListeners() == false)
				return true;
			if (listenersObject.hasListeners())
				GmsRtViewXmlDs.this.onData(getName(), listenersObject.key, GmsRtViewXmlDs.this.getListenerTable(false));
			if (cacheListenersObject.hasListeners())
				GmsRtViewXmlDs.this.onData(getName(), cacheListenersObject.key, GmsRtViewXmlDs.this.getListenerTable(true));
			return true;
		}
	}

	class XmlDsStringProcessor 
	{
		boolean valid = false;
		boolean dataServerRef = false;
        String sourceName = "";
        String sourcePath;
		boolean subbed;
		String subbedSourceName;
        String key;
        String filters;
        String filterColumn;
        String filterValue;
		final boolean noCache = false;

		private String dataObjKeyCache = null;
				
		/**
		 * Calculates the data object key 
		 */
		private String getDataObjKey()
		{
			if (dataObjKeyCache != null) return dataObjKeyCache;
			if (!valid) return null;

			StringBuffer dataObjKey = new StringBuffer();
			if (subbedSourceName != null)
			{
				dataObjKey.append(subbedSourceName);
			}
			else
			{
				dataObjKey.append(sourceName);
			}
			dataObjKey.append(" ");
			dataObjKey.append(key);
			if (filterColumn != null)
			{
				dataObjKey.append(" ");
				dataObjKey.append(filterColumn);
			}
			if (filterValue != null)
			{
				dataObjKey.append(" ");
				dataObjKey.append(filterValue);
			}

			/** save new object key */
			dataObjKeyCache = dataObjKey.toString();
			return dataObjKeyCache;
		}
		
        XmlDsStringProcessor(String dsString, GmsRtObject node, String varName) 
		{
            if (dsString == null) return;
            
            // Token order after "xml" is: source, key, filters, filter column, filter value. "xml
            // stocks quotes - sym IBM" has no filters and a filter on sym = IBM.
            boolean isXmlDs = dsString.startsWith("xml ");
            if (!isXmlDs)
            {
            	// Client-side ds strings never reach a server; they leave the processor invalid.
            	if (GmsRtViewDsManager.isClientSideDs(dsString))
            		return;
				String serverOverride = getDataServerName(node, varName, true);
				if (serverOverride == null)
				{
					return;
				}
				/** the whole ds string is the key on the data server */
				sourcePath = serverOverride;
				sourceName = sourcePath;
				key = dsString;
				dataServerRef = true;
				valid = true;
        		return;
            }

            StringTokenizer st;
            if (!isXmlDs)
            {
				st = new StringTokenizer(dsString);
            }
            else
            {
                st = new StringTokenizer(dsString.substring(4));
                if (!st.hasMoreTokens()) return;
                sourceName = nextString(st);
				if (sourceName == null) return;
				sourcePath = sourceName;
				GmsRtViewXmlSource origSrc = xmlSources.get(sourceName);
				/** check to see if a subbed source, if the variable has a subbed name */
				if (origSrc != null && node != null)
				{
					sourcePath = origSrc.getPath();
					String varSubbedPath = origSrc.getSubbedPath(node);
					if (varSubbedPath != null)
					{
						subbed = true;
						// A variable whose source path has substitutions gets its own source name,
						// "__<source>_<path>". For example, "__stocks_/data/a.xml".
						subbedSourceName = "__" + sourceName + "_" + varSubbedPath;
						sourcePath = varSubbedPath;
					}
				}
				GmsRtViewXmlSource defaultDsXmlSrc = GmsRtViewXmlDs.this.defaultDataServerSource;
				boolean swapNow = GmsRtViewXmlDs.this.redirectCheck(sourcePath) 
					&& GmsRtViewXmlDs.this.redirectCheckPrefix(origSrc);

				/**
				 * If the variable names a data server, point to that one.
				 */
				String serverDsName = getDataServerName(node, varName, false);
				if (serverDsName != null)
				{
					serverDsName = GmsRtNode.processSubsNQ(serverDsName, node);
					GmsRtViewXmlSource serverDsSrc = GmsRtViewXmlDs.this.xmlSources.get(serverDsName);
					if (serverDsSrc != null)
					{
						// A server named on the variable overrides the redirect settings. A server
						// group leaves defaultDsXmlSrc null, so sourceName becomes the group
						// string.
						swapNow = true;
						defaultDsXmlSrc = GmsRtViewXmlDs.this.xmlSources.get(serverDsName);

					}
					else if (GmsRtViewXmlDs.this.isMultiServerString(serverDsName))
					{
						swapNow = true;
						defaultDsXmlSrc = null;
					}
				}
				/**
				 * The RTViewDs server source is redirected whenever a data server is in use.
				 */
				if (!swapNow && sourcePath.equals(GmsRtViewXmlDs.RTVIEWDS_SERVER_SRC))
				{
					// RTViewDs.Server is redirected whenever a data server is in use, even with
					// xmlRedirect at 0.
					swapNow = GmsRtViewXmlDs.this.appMgr.dataServerFlag;
				}

				if (swapNow)
				{
					/**
					 * redirect to the data server: the original ds string becomes the key.
					 */
					sourcePath = sourceName;
					/** set it to either the default one or the one specified */
					if (defaultDsXmlSrc != null)
						sourceName = defaultDsXmlSrc.getName();
					else
						/** set source name to specified one */
						sourceName = serverDsName;
					subbedSourceName = null;
					dataServerRef = true;
					valid = true;
					// Tokens holding spaces are quoted again, so the server receives the same
					// tokens as the original string.
					if (sourcePath.indexOf(' ') > -1 && !sourcePath.startsWith("'"))
						sourcePath = '\'' + sourcePath + '\'';
					key = "xml " + sourcePath;
					while (st.hasMoreTokens())
					{
						String token = nextString(st);
						if (token.indexOf(' ') > -1)
							token = '\'' + token + '\'';
						key = key + " " + token;
					}
					return;
				}
            }

            key = nextString(st);
			
            if (key == null) return;

            if (st.hasMoreTokens())
                filters = nextString(st);
		
            if (st.hasMoreTokens())
                filterColumn = nextString(st);
		
            if (st.hasMoreTokens())
                filterValue = nextString(st);
           
            valid = true;
        }
    }
}
