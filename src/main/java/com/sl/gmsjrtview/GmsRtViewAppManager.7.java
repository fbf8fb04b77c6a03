package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager
      implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler, GmsMessageListener
               , GmsMouseListener, GmsMouseMotionListener
	           , GmsReportCallback, GmsRunPopupListener  {

	private String appName;
	private GmsRtViewUIInt uiInterface;
	private GmsMessageListener messageListener;

	String optionsFileName = "OPTIONS.ini";
	String colorsFileName = "COLORS.ini";
	public GmsRtViewPanel mainRtvPanel = null;
	public String userConfigFileName = null;
	public boolean useTabs = false;
	public boolean useCardPanel = false;
	public String firstCardPanelName = null;
	public boolean useTreePanel = false;

	private TimeZone timeZone = null;
	private boolean debugEnabled2 = false;

	int optionCount;
	Vector<String> cachedNames = new Vector<String>();
	Vector<String> cachedValues = new Vector<String>();

	/** Panel used to evaluate the branch functions of drilldown targets. */
	private GmsRtViewPanel functionPanel;

	private static String unknownConfiguration = "Unknown Configuration";
	private static String currentConfiguration = null;
	private boolean dataChanged;
	private GmsTabularData versionTable = null;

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

	boolean configLoaded = false;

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


	private int panelSerial = 0;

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

		if (ddt.panelName.equals("*")) {
			ddt.panelName = "__panel_"+panelSerial++;
		}
		if (!ddt.panelName.equals(".")) {
			rtvPanel = getPanelByName(ddt.panelName);
		} else {
			if (useTabs && (!ddt.rtvName.equals("."))) {
				openAsTab = true;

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

		if (rtvFileName == null || rtvFileName.equals("")) {
			return;
		}

		if (rtvPanel == null) return;

		if (rtvPanel.preventUnload()) return;

		Object[] args = new Object[2];
		args[0] = rtvPanel;
		messageListener.invokeMessage("confirm_panel_change",args);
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
	    		makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
			return;
	    	}


		// make sure the rtview file can be read
		if (!checkRtvFileCanBeRead(rtvPanel, curPanel, rtvFileName)) {
	    	throw new FileNotFoundException();
	    }

		Vector<String> oldStringSubNames = new Vector<String>();
		Vector<String> oldStringSubValues = new Vector<String>();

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

}
