package com.sl.gmsjrtview;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsColorManager;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The GMS RunTime App Manager is the interface structure
 * between a GMS RunTime application and the GMS RunTime RTView.
 */

public class GmsRtViewAppManager extends GmsAppManager   
	implements GmsRtvPropertiesUpdateListener,
		GmsRtvPropertyHandler, GmsMessageListener,
		GmsMouseListener, GmsMouseMotionListener, 
		GmsReportCallback, GmsRunPopupListener {

	private GmsRtViewUIInt uiInterface;

	String optionsFileName = "OPTIONS.ini";
	String colorsFileName = "COLORS.ini";

	/**
	 * The topmost RTView panel.
	 */
	public GmsRtViewPanel mainRtvPanel = null;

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
	 * A vector of the main() arguments.
	 */
	private Vector<String> mainArguments = new Vector<String>();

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
	 * List of cached filenames
	 */
	Vector<String> cachedNames = new Vector<String>();

	/**
	 * Flag to add custom datasources to the ds manager.
	 */
	private boolean addCustomDsToManager = false;

	/**
	 * XML Data Source object.
	 */
	GmsRtViewXmlDs xmlDs;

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

	private boolean dataChanged;

	//STANDBY_MODE
	private int standbyMode = 0;
	
	//DEBUG
	private boolean debugEnabled = false;

	private boolean globalsLoaded;

	private long lastSynchTime = 0;
	private long maxSynchRate = 0;
	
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
	
}//end class
