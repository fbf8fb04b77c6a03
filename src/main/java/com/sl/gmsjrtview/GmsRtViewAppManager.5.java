package com.sl.gmsjrtview;
import com.sl.gmsjproperties.GmsRtvProperties;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPopupListener;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager 
implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler, GmsMessageListener,
	GmsMouseListener, GmsMouseMotionListener, GmsReportCallback, GmsRunPopupListener {
	// Public objects
	public GmsRtvProperties propertyTable = null;	
	// Public variables	
	public String rtvHome = null;
	public boolean tracePropInfo = false;	
	public GmsRtViewFunctionDs functionDs;
	public GmsRtViewLocalDs localDs;
	public boolean useCacheDsFlag = true;
	public Vector<GmsRtViewFunctionDescriptor> functionDescriptors;
	public boolean dataEnabled = true;
	public boolean historyFlag = true;
	public boolean dataServerFlag;
	public boolean dataServerViewerOnlyFlag;
	public int xmlRedirect;
	public boolean swingEnabled = true;
	public Scheduler scheduler;
	public FontExtender fontExtender;
	// Private objects
	private GmsRtViewUIInt uiInterface;
	private GmsMessageListener messageListener;
	private GmsMouseListener mouseListener;	
	private GmsMouseMotionListener mouseMotionListener;
	private GmsRtViewJmxAgent jmxAgent = null;
	String optionsFileName = "OPTIONS.ini", colorsFileName = "COLORS.ini";
	private Hashtable<String, GmsRtViewPanel> panelTable;
	// Private variables
	private boolean rtvCredentialsSet, debugEnabled;
	private boolean dataUpdating, dataChanged, dumpFormats;
	private int clientType = GmsRtViewDs.NO_LOGIN;
	private String appName, baseAppName, dataServerPassword;
	private Applet applet;
	private Vector<String> mainArguments = new Vector<>(), optionStrings = new Vector<>();
	private String dataServerSpec;
	private ArrayList<String> dataServerSpecs;
	private GmsRtViewDsManager dsManager;
	private String commandUser = null, commandPassword = null;
	GmsRtViewCustomRtvAppManager customAppManager = null;
	boolean fxReplaceFlag;
	boolean emsMgrEditableFlag = true;
	boolean syncFlag = false;
	Object syncLock = new Object();
	
	// Data source enable flags
	private boolean sqlDsEnabled, xmlDsEnabled;

	// License flags
	private boolean agentLicensed, jmsLicensed, emsLicensed, ibmLicensed;
	private boolean lbmLicensed, jmxLicensed, cacheLicensed, alertLicensed;
	private boolean olapLicensed, pipeLicensed;

	// Data source class names and data source keys
	Vector<String> cachedNames = new Vector<>();
	Vector<String> cachedValues = new Vector<>();
	private static boolean extensionsLoaded = true;	
	private boolean addCustomDsToManager;	
	GmsRtViewDs dataSource;	
	GmsRtViewXmlDs xmlDs;

	static int buildId = 16473;
	
	// XML dataset markup
	static String xmlHeader = "<?xml version=\"1.0\"?>";
	static String datasetStartTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">";
	static String datasetEndTag = "</dataset>";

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
		if (xmlDsEnabled || (dataServerSpec != null) || (dataServerSpecs != null)) {
			xmlDs = new GmsRtViewXmlDs(this.dataServerSpec, this.dataServerSpecs);
			xmlDs.xmlRedirect = this.xmlRedirect;
			setupDataSource(xmlDs, xmlDsEnabled);	
			if (!enableDataFlag || !dataServerViewerOnlyFlag)
				dsManager.setDataServerDs(xmlDs);
		}		
		
		// Initialize SQL data source
		if (sqlFlag != 0 && (sqlDsEnabled || historyFlag)) {
			String dsName = "com.sl.gmsjsqlds.GmsRtViewSqlDs";
			try {
				dataSource = (GmsRtViewDs)Class.forName(dsName).newInstance();
			}
			catch(Exception e) {
				if (this.debugEnabled)
					System.out.println("ERROR: Cannot load datasource: " + dsName + ". Caught exception: " + 
					e);
			}
			setupDataSource(dataSource, sqlDsEnabled);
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

}
