/*
 * Runs the RTView display viewer: it builds the main frame and run panel, loads a .rtv display
 * into the main panel, drives a periodic timer, and dispatches UI messages, mouse events and menu
 * changes. Almost all real work is delegated to the GmsRtViewAppManager held in appMgr, which is
 * created in the constructor and shares mainRtvPanel with this class. makeMainFrame must run
 * before initApplication, because initApplication reads runPanel and mainRtvPanel.
 * currentNetObject is the selection shared by the click, drill-down and mouse-forwarding paths.
 * The most-recently-used file list lives in mruList, is read from user.home by restoreSettings and
 * is written back by saveSettings during stopApplication.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunBody;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunUIInt;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class GmsRtViewBody extends GmsNetRunBody implements GmsRtvPropertyHandler {

	public boolean simdataEnabled = true;
	/**
	 * Name of the file shown in the main panel. It is refreshed from mainRtvPanel.rtvFileName
	 * after each load and on "rtview_changed", and set directly by the "set_rtvfilename" message.
	 */
	public String rtvFileName = null;

	/**
	 * The selected object across all RTView panels. setCurrentNetObject keeps the panels' own
	 * selections consistent with it, and the mouse handlers forward events to its icon.
	 */
	protected GmsNetObject currentNetObject = null;
	public GmsRtViewUIInt rtvui;
	public GmsRtViewPanel mainRtvPanel = null;

	private String fragmentE = "e";
	private String fragmentA = "a";
	private String fragmentI = "i";
	private String noticeText = "Th"+fragmentE+" d"+fragmentE+"mo l"+fragmentI+"c"+fragmentE+"ns"+fragmentE+" h"+fragmentA+"s "+fragmentE+"xp"+fragmentI+"r"+fragmentE+"d.";
	public String displayViewerTitle = "RTView";
	public GmsRtViewAppManager appMgr;

	/**
	 * Starts at 0, so the first timer tick that passes the rate checks in gmsTimerFired always
	 * synchronizes.
	 */
	private long lastSyncTime; // for limiting the synch rate
	/**
	 * Minimum milliseconds between the extra synchronizations in gmsTimerFired. A value of 0 or
	 * less turns them off, and so does any value not smaller than the update period.
	 */
	private int maxRedrawRate = 500;

	/**
	 * Bare file name. restoreSettings and saveSettings prefix it with the user.home directory, or
	 * use it relative to the working directory if that property cannot be read.
	 */
	protected String settingsFile = ".rtview";
	/**
	 * Upper bound on mruList. addToMruList trims to it, and parseSetting stops adding entries once
	 * it is reached.
	 */
	protected int mruListSize = 4;
	/**
	 * Most recent file first. Paths added through addToMruList are made absolute; entries read
	 * from the settings file are kept exactly as written.
	 */
	protected Vector<String> mruList = new Vector<String> ();
	/**
	 * Last event seen by the press, release, move and drag handlers, and cleared on exit.
	 * skipDrillDown checks whether it was consumed, and doActionOnRightClick hands it to the icon.
	 */
	private GmsMouseEvent lastMouseEvent;

	/**
	 * Mode value passed to invokeFileDialog by openFileDialog.
	 */
	public static final int OPEN = 0;
	static boolean debugFlag = false;


	/**
	 * Stays null when the bundle cannot be loaded; getResourceString then falls back to
	 * GmsRtViewCustomRtViewManager.
	 */
	private static ResourceBundle resourceBundle = null;
	/**
	 * Only created when the default locale's display language is not "English"; otherwise it
	 * remains null.
	 */
	public static Collator collator = null;

	private static long productBuild = 12586136;

	/**
	 * True only while the confirm dialog for a "confirm_command" message is open.
	 */
	boolean confirmDialogShowing;

	//-----------------------------------------------------------------------
	public GmsRtViewBody () {
		// The manager has to exist before anything else, because nearly every method here forwards
		// to it.
		appMgr = new GmsRtViewAppManager (this);
		appMgr.preInitialize ("Viewer-Builder");
		// Default period of 2000 ms for the timer created in startApplication; the update_period
		// property can replace it.
		setUpdatePeriod (2000);
	}
	//-----------------------------------------------------------------------
	public void initialize () {
		// Product name and build are set on the manager's static fields before the manager's own
		// initialize call runs.
		setApplicationInfo ();
		appMgr.initialize ();
		initializeResourceBundle ();

		// Has an effect only on Mac OS X and outside an applet.
		registerForMacOSXEvents();
	}
	//-----------------------------------------------------------------------
	protected void setApplicationInfo () {
		GmsRtViewAppManager.setProductName ("SL-GMS Enterprise RTView Display Viewer");
		GmsRtViewAppManager.setProductBuild (productBuild);
		
		GmsRtViewAppManager.setProductOnly (16474);
		appMgr.setAppName (displayViewerTitle);
	}
	//-----------------------------------------------------------------------
	public void setUI (GmsRunUIInt ui) {
		// The cast requires a GmsRtViewUIInt; any other UI type throws ClassCastException here.
		super.setUI (ui);
		this.rtvui = (GmsRtViewUIInt) ui;
		appMgr.setUI ((GmsRtViewUIInt) ui);
	}
	//-----------------------------------------------------------------------
	public static void printVersion () {
		GmsRtViewAppManager.printVersion (null);
	}
	//-----------------------------------------------------------------------
	public String getMedia () {
		return appMgr.getMedia ();
	}
	//-----------------------------------------------------------------------
	public final static String getConfiguration () {
		return GmsRtViewAppManager.getConfiguration ();
	}
	//-----------------------------------------------------------------------
	protected GmsRunPanel makeMainRunPanel () {
		// Without a UI no panel is made, and makeMainFrame then returns null as well.
		if (ui == null) return null;
		runPanel = new GmsRtViewPanel (appMgr, "main");
		// The same panel object is kept both as runPanel and as mainRtvPanel, and is handed to the
		// manager, so all three refer to one panel.
		mainRtvPanel = (GmsRtViewPanel) runPanel;
		appMgr.mainRtvPanel = mainRtvPanel;
		ui.makePanels (runPanel);
		// The run panel receives the messages raised by its own GMS panel.
		runPanel.getGmsPanel ().addGmsMessageListener (runPanel);
		return runPanel;
	}
	//-----------------------------------------------------------------------
	public Frame makeMainFrame () {
		GmsRunFrame frame = new GmsRunFrame ();
		rtvui.makeMainFrame (frame);
		mainFrame = frame.getFrame ();
		makeMainRunPanel ();
		// If makeMainRunPanel produced nothing, the frame is left without a panel and null is
		// returned.
		if (runPanel == null) return null;
		frame.setRunPanel (runPanel);
		ui.makeFrame (frame,null);
		Image image = appMgr.getn9ociniw ();
		if (image != null) mainFrame.setIconImage (image);
		// The frame's default window listener is swapped for one that calls doExit, so closing the
		// window saves settings and stops the application before the process ends.
		mainFrame.removeWindowListener (frame.getWindowListener ());
		mainFrame.addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent evnt) {
				doExit ();
			}
		});
		// When the manager's relaxAspect is set, the display stretches freely instead of keeping
		// its aspect ratio.
		if (appMgr.relaxAspect) runPanel.getGmsPanel ().setKeepAspectFlag (false);
		return mainFrame;
	}
	//-----------------------------------------------------------------------
	public void initApplication () {
		GmsRtViewPanel.showSelection = false;
		// Needs makeMainRunPanel to have run already; runPanel is dereferenced without a null
		// check.
		gmsPanel = runPanel.getGmsPanel ();
		appMgr.allowMultipleDisplayPanels = true;
		initializeData ();

		if (!GMS.isApplet ()) {
			// The license check is skipped in applets; elsewhere a failed check ends the process
			// with status 0.
			if (!appMgr.checkLicense ()) System.exit (0);
		}

		appMgr.initApplication ();
			
		// A file name already set on the main panel by the manager takes precedence over
		// model_name.
		if (mainRtvPanel.rtvFileName != null) model_name = mainRtvPanel.rtvFileName;

		loadMainRtvPanel ();
		
		if (appMgr.mainWindowTitle != null) {
			appMgr.setTitleOnFrame (appMgr.getTopWindow (appMgr.mainRtvPanel),"- " + appMgr.mainWindowTitle);
		}
				
		// Settings are read after the first file was added, so restored entries go after it.
		// Example with size 4: loading A gives [A]; settings listing B,C,D,E add B,C,D and then
		// stop at four.
		restoreSettings ();		
	}
	//-----------------------------------------------------------------------
	public void loadMainRtvPanel () {

		boolean error = false;
		// With no file given, init.rtv is tried. noError suppresses the "msg_CannotOpenFile"
		// dialog during this probe, because invokeMessage returns early while it is set.
		if (model_name == null) {
			appMgr.noError = true;
			if (appMgr.checkRtvFileCanBeRead (null, null, "init.rtv")) model_name = "init.rtv";
			appMgr.noError = false;
		}

		if (model_name != null) {		
			
			// Names without the extension get it added, so "display" becomes "display.rtv".
			if (!model_name.endsWith (".rtv")) model_name = model_name + ".rtv";
			rtvFileName = model_name;
			
			try {
				appMgr.setRtvFileOnExistingPanel (mainRtvPanel, null, rtvFileName, "",
					false, null, false, true);
			} catch (Exception e) {
				// A load failure is logged, and the file is dropped from the MRU list so it is not
				// offered again.
				doErrorFailedToLoad (rtvFileName,e);
				error = true;
				removeFromMruList (rtvFileName);
			}
		}

		// If nothing could be loaded, the main panel gets a new display built from the base model
		// instead.
		if (model_name == null || error) newRtView ("com.sl.gmsjrtview.m_basemodel");
		else addToMruList (rtvFileName);

		// Re-read from the panel, because loading or newRtView can set a different name than the
		// one requested.
		rtvFileName = mainRtvPanel.rtvFileName;

	}
	//-----------------------------------------------------------------------
	private void doErrorFailedToLoad (String rtvFileName, Exception e) {
		// Logs only when RTVLog is enabled; no dialog is shown for the failure.
		if (RTVLog.isLogEnabled()) RTVLog.logError("ERROR: failed to load file: " + rtvFileName, e);
	}
	//-----------------------------------------------------------------------
	public boolean getDialogFlag () {return dialogFlag;}
	public void setDialogFlag (boolean flag) {dialogFlag = flag;}
	//-----------------------------------------------------------------------
	protected void initializeResourceBundle () {
		try {
			// Any failure is ignored and leaves resourceBundle null.
			resourceBundle = ResourceBundle.getBundle ("com.sl.gmsjrtview.rtview");
		} catch (Exception ee) {
		}
		if (Locale.getDefault () == null || Locale.getDefault ().getDisplayLanguage ().equals ("English")) return;
		collator = Collator.getInstance ();

	}
	//-----------------------------------------------------------------------
	public static String getResourceString (String key) {
		// Tries the bundle first and swallows a missing-key exception, then asks the custom
		// manager. The result can still be null.
		String value = null;
		try {
			if (resourceBundle != null) value = resourceBundle.getString (key);
		} catch (Exception ee) {;}
		if (value == null) value = GmsRtViewCustomRtViewManager.getResourceString (key, null);
		return value;
	}
	//-----------------------------------------------------------------------
	public void addSubstitution (String key, String value) {
		appMgr.addSubstitution (key,value);
	}
	//-----------------------------------------------------------------------
	public void removeSubstitution (String key) {
		appMgr.removeSubstitution (key);
	}
	//-----------------------------------------------------------------------
	public void setVariable (String varName, String varValue) {
		appMgr.setVariable (varName,varValue);
	}
	//-----------------------------------------------------------------------
	public void startApplication () {
		// No timer is created when the period is 0 or negative, and stopApplication then skips the
		// superclass stop.
		if (update_period > 0) {
			timer = new GmsTimer (update_period,this);
			timer.setName ("GmsTimer-RtViewBody");
			timer.startTimer ();
		}
		// Compares class names rather than using instanceof, so a UI subclass with a different
		// name keeps the current flag.
		if (ui.getClass ().getName ().endsWith ("GmsRtViewUI")) dialogFlag = true;
		appMgr.startApplication ();
	}
	//-----------------------------------------------------------------------
	public void stopApplication () {
		// The MRU list is saved before the manager is stopped.
		saveSettings ();
		appMgr.stopApplication ();
		if (timer != null) super.stopApplication ();
	}
	//-----------------------------------------------------------------------
	public void initializeData () {
		appMgr.initializeData (false);
	}
	//-----------------------------------------------------------------------
	public void updateData () {
		appMgr.updateData ();
	}
	//-----------------------------------------------------------------------
	protected void updateGmsOnAllPanels () {
		appMgr.updateGmsOnAllPanels ();
	}
	//-----------------------------------------------------------------------
	public void updateGmsOnAllPanels2 () {
		updateGmsOnAllPanels ();
	}
	//-----------------------------------------------------------------------
	public void setDataEnabled (boolean enabled) {
		appMgr.setDataEnabled (enabled);
	}

	//-----------------------------------------------------------------------
	//  GmsTimerListener
	//-----------------------------------------------------------------------
	public void gmsTimerFired (GmsTimerEvent evnt) {
		super.gmsTimerFired (evnt);
		// Example: with a period of 2000 and a rate of 500, ticks arrive about 2000 ms apart, so
		// each one synchronizes. With a rate of 2000 or more the method returns here.
		if (maxRedrawRate <= 0 || maxRedrawRate >= this.getUpdatePeriod ()) return;
		long time = System.currentTimeMillis ();
		if ((time - lastSyncTime) >= maxRedrawRate) {
			appMgr.synchDataSources ();
			appMgr.updatePendingFunctionsOnPanels ();
			lastSyncTime = time;
		}
	}
	//-----------------------------------------------------------------------
	public void setMaxDataRedrawRate (int rate) {
		maxRedrawRate = rate;
		// The manager gets the same rate for its own synchronization limit.
		appMgr.setMaxSynchRate (rate);
	}
	//-----------------------------------------------------------------------
	public int getMaxDataRedrawRate () {
		// Negative settings are reported as 0, which also means disabled.
		return (maxRedrawRate <= 0) ? 0 : maxRedrawRate;
	}
	//-----------------------------------------------------------------------
	public Enumeration getDsKeys () {
		return appMgr.getDsKeys ();
	}
	//-----------------------------------------------------------------------
	public Enumeration getDataSources () {
		return appMgr.getDataSources ();
	}
	//-----------------------------------------------------------------------
	public GmsRtViewDs getDsByKey (String key) {
		return appMgr.getDsByKey (key);
	}
	//-----------------------------------------------------------------------
	protected void setDsTopRunPanel (GmsRunPanel tpanel) {
		// Has no effect unless the manager has an xmlDs.
		if (((GmsRtViewAppManager)appMgr).xmlDs != null) ((GmsRtViewAppManager)appMgr).xmlDs.topRunPanel = tpanel;
	}
	//-----------------------------------------------------------------------
	// file commands
	//-----------------------------------------------------------------------
	public boolean doExit () {
		// stopApplication runs first so the MRU list reaches disk before the process exits.
		stopApplication ();
		System.exit (0);
		return true;
	}
	//-----------------------------------------------------------------------
	public void newRtView (String modelName) {
		// The main panel's content is replaced with a new display built from the named model.
		appMgr.makeNewRtViewInPanel (mainRtvPanel, true, modelName);
	}
	//-----------------------------------------------------------------------
	public void openFileDialog () {
		// gmsPanel is set in initApplication, so nothing opens before then. A null result from the
		// dialog means it was cancelled.
		if (this.gmsPanel == null) return;
		String fileText = rtvui.invokeFileDialog (OPEN,getDialogParent (),runPanel.getPath ());
		if (fileText == null) return;
		openFileNameFromFileDialog (fileText);
	}
	//-----------------------------------------------------------------------
	public void openFileNameFromFileDialog (String fileText) {
		if (fileText == null) return;
		boolean readOk = true;

		try {
			// Unlike openFileName, a failure here reopens the file dialog, so the user is asked
			// again until a load succeeds or the dialog is cancelled.
			appMgr.setRtvFileOnExistingPanel (mainRtvPanel, mainRtvPanel, fileText, "",
					true, null, true, true);
		} catch (Exception e) {
			doErrorFailedToLoad (fileText,e);
			readOk = false;
			removeFromMruList (fileText);
			openFileDialog ();
		}
		if (readOk) addToMruList (fileText);
	}
	//-----------------------------------------------------------------------
	public void openFileName (String fileText) {
		if (fileText == null) return;
		boolean readOk = true;
		try {
			// Used for MRU entries; a failure removes the entry and does not retry.
			appMgr.setRtvFileOnExistingPanel (mainRtvPanel, mainRtvPanel, fileText, "",
					true, null, true, true);
		} catch (Exception e) {
			doErrorFailedToLoad (fileText,e);
			readOk = false;
			removeFromMruList (fileText);
		}
		if (readOk) addToMruList (fileText);
	}
	//-----------------------------------------------------------------------
	public static String getRelPath (String fileText, String currentDirectory) {
		// Relative paths are built against the user.dir property when no directory is given,
		// except in applets.
		if (currentDirectory == null && !GMS.isApplet ()) try {currentDirectory = System.getProperty ("user.dir");} catch (Exception e) {}

		// Falls back to "." plus the separator. A directory without a trailing separator gets one
		// added so the prefix test below matches whole directory names.
		if (currentDirectory == null) currentDirectory = "." + File.separator;
		else if (!currentDirectory.endsWith (File.separator)) currentDirectory = currentDirectory + File.separator;

		File file = new File (fileText);
		String parent = file.getParent ();
		// A bare file name with no directory part is returned unchanged.
		if (parent == null) return fileText;
		if (!parent.endsWith (File.separator)) parent = parent + File.separator;

		// Case-insensitive prefix test. Example: with current "/home/u/" and file
		// "/home/u/d/a.rtv", the result is "d/a.rtv", with any backslashes turned into '/'.
		if (parent.toUpperCase ().startsWith (currentDirectory.toUpperCase ())) {
			char[] changed = fileText.substring (currentDirectory.length ()).toCharArray ();
			for (int c=0;c<changed.length;c++) if (changed [c] == '\\') changed [c] = '/';
			fileText = new String (changed);
		}
		else {
			// Walks up from the current directory until it reaches the file's directory. Example:
			// from "/home/u/x/y/" to "/home/u/a.rtv", parentsUp ends at 2, giving "../../a.rtv".
			int parentsUp = -1;
			boolean foundParent = false;
			File pfile = file.getParentFile ();
			File currentDirFile = null;
			for (currentDirFile = new File (currentDirectory);(currentDirFile != null) && (!foundParent);currentDirFile=currentDirFile.getParentFile ()) {
				foundParent = currentDirFile.equals (pfile);
				++parentsUp;
			}

			// If the file's directory is not an ancestor of the current directory, for instance a
			// sibling directory, the path is returned as given.
			if (foundParent) {
				String str = "";
				while (parentsUp-- > 0) str = str + "../";
				fileText = str + file.getName ();
			}

		}
		return fileText;
	}
	//-----------------------------------------------------------------------
	public void bringUpErrorDialog (String errorMessage) {
		ui.invokeMessageDialog (errorMessage);
	}
	//-----------------------------------------------------------------------
	protected void restoreSettings () {
		// The settings file is neither read nor written in applets.
		if (GMS.isApplet ()) return;

		String fn = settingsFile;
		try {
			String slash = System.getProperty ("file.separator");
			fn = System.getProperty ("user.home") + slash + settingsFile;
		} catch (Exception e) {
			System.out.println ("Cannot access system property 'user.home'");
		}
		// A missing or unreadable settings file leaves the MRU list as it is.
		BufferedReader in = GMS.openBufferedReaderFromFile (fn);
		if (in == null) return;
		String line = null;
		while (true) {
			// An IOException ends reading the same way the end of the file does.
			try {line = in.readLine ();} catch (IOException e) {line = null;}
			if (line == null) break;
			parseSetting (line);
		}
		try {in.close ();} catch (IOException e) {}
		in = null;
		// Asks the UI to refresh using code 5, the same call that every MRU change makes.
		if (mruList.size () > 0) rtvui.updateUI (5);
	}
	//-----------------------------------------------------------------------
	protected void parseSetting (String line) {
		// Only "mruFile" lines are understood; all other keys are ignored.
		StringTokenizer strtok = new StringTokenizer (line);
		if (!strtok.hasMoreTokens ()) return;
		String key = strtok.nextToken ();
		if (key.equals ("mruFile")) {
			// The path is everything after the first space, so paths containing spaces survive.
			// Example: "mruFile C:/My Displays/a.rtv" gives "C:/My Displays/a.rtv".
			String fileText = line.substring (line.indexOf (' ')+1);
			// Duplicates and entries beyond mruListSize are dropped.
			if ((mruList.size () < mruListSize) && (!mruList.contains (fileText))) mruList.add (fileText);
		}
	}
	//-----------------------------------------------------------------------
	protected void saveSettings () {
		if (GMS.isApplet ()) return;

		String fn = settingsFile;
		try {
			String slash = System.getProperty ("file.separator");
			fn = System.getProperty ("user.home") + slash + settingsFile;
		} catch (Exception e) {
			System.out.println ("Cannot access system property 'user.home'");
		}
		// If the file cannot be opened, the message goes both to the console and to an error
		// dialog, and nothing is written.
		PrintWriter out = GMS.openBufferedPrintFileWriter (fn);
		if (out == null) {
			String msg = getResourceString ("msg_FileNotWritable") + " <" + fn + ">";
			System.out.println (msg);
			bringUpErrorDialog (msg);
			return;
		}
		// One line per entry, in list order, so restoreSettings reads them back in the same order.
		for (int i=0;i<mruList.size ();i++) out.println ("mruFile " + mruList.get (i));
		out.close ();
	}
	//-----------------------------------------------------------------------
	public void addToMruList (String fileText) {
		if (GMS.isApplet ()) return;

		// Always add the absolute path
		File file = new File (fileText);
		// Paths are made absolute so that the same file reached through different relative names
		// counts as one entry.
		if (!file.isAbsolute()) {
			fileText = file.getAbsolutePath();
		}

		mruList.remove (fileText);
		mruList.insertElementAt (fileText,0);
		if (mruList.size () > mruListSize) mruList.removeElementAt (mruListSize);
		rtvui.updateUI (5);
	}
	//-----------------------------------------------------------------------
	public void removeFromMruList (String fileText) {
		// Uses the same absolute-path step as addToMruList, otherwise a relative name would never
		// match a stored entry.
		if (GMS.isApplet ()) return;

		// Make sure the path is absolute
		File file = new File (fileText);
		if (!file.isAbsolute()) {
			fileText = file.getAbsolutePath();
		}

		// The UI is refreshed only when an entry was actually removed.
		if (mruList.remove (fileText)) rtvui.updateUI (5);
	}
	//-----------------------------------------------------------------------
	public int getDefaultMruListSize () {
		// -1 marks the MRU feature as unavailable in applets.
		return GMS.isApplet () ? -1 :  4;
	}
	//-----------------------------------------------------------------------
	public int getMruListSize () {
		return GMS.isApplet () ? -1 :  mruListSize;
	}
	//-----------------------------------------------------------------------
	public Vector<String> getMruList () {
		// Returns the field itself, so changes made by a caller alter the list that gets saved.
		return mruList;
	}
	//-----------------------------------------------------------------------
	public void doDrillDown (GmsNetObject netObj) {
		if (netObj == null) return;
		// An icon can point at another object through __actionObj, and the drill-down uses that
		// object.
		netObj = getActionObj (netObj);
		String drillDownTarget;
		if (netObj instanceof GmsRtObject) drillDownTarget = ((GmsRtObject) netObj).getDrillDownTarget (false);
		else drillDownTarget = netObj.drillDownTarget;

		appMgr.doDrillDownTarget (drillDownTarget, netObj);
	}
	//-----------------------------------------------------------------------
	// interface: ItemListener
	//-----------------------------------------------------------------------
	public void itemStateChanged (ItemEvent evnt) {
		String menuName;
		// CheckboxMenuItem is a MenuComponent rather than a Component, so it needs its own branch
		// to read the name.
		if (evnt.getSource () instanceof CheckboxMenuItem) menuName = ((CheckboxMenuItem) evnt.getSource ()).getName();
		else menuName = ((Component) evnt.getSource ()).getName();
		boolean flag = (evnt.getStateChange () == ItemEvent.SELECTED);

		// Only pause_display is handled here; every other item goes to the superclass.
		if (menuName.equals ("pause_display")) appMgr.displayPaused = flag;								// pause_display
		else super.itemStateChanged (evnt);
	}
	//-----------------------------------------------------------------------
	// interface: GmsMessageListener
	//-----------------------------------------------------------------------
	public void invokeMessage (String msgType, Object data) {

		// Dispatches on the message string, and the type of data depends on the message. Unmatched
		// messages go to the superclass.
		if (msgType.equals ("single_click")) {
			setCurrentNetObject ((GmsNetObject)data);
			// never do a drill down on single click
		}
		else if (msgType.equals ("right_click")) {
			GmsNetObject netObj = (GmsNetObject)data;
			setCurrentNetObject (netObj);
			// A right click runs a command or drill-down only when doActionOnRightClick allows it.
			if (doActionOnRightClick (netObj)) doCommandOrDrillDown (netObj);
		}
		else if (msgType.equals ("double_click")) {
			setCurrentNetObject ((GmsNetObject) data);
			doCommandOrDrillDown ((GmsNetObject) data);
		}
		else if (msgType.equals ("do_command")) {							// do_command
			appMgr.doCommand (((GmsRtObject)currentNetObject));
		}
		else if (msgType.equals ("confirm_command")) {							// confirm_command
			// The data array carries the command at [0] and an optional question at [2]. The
			// answer is written to [1] as true when the dialog returns a value above 1.
			Object[] sa = (Object[])data;
			String commandString = (String) sa [0];
			String queryString = (String) sa [2];
			// An empty or blank question is replaced by the localized confirmation text followed
			// by the command.
			if (queryString == null || queryString.trim ().length () == 0) queryString = getResourceString ("confirm_ExecuteCommand") + "\n" + commandString;
			confirmDialogShowing = true;
			sa [1] = new Boolean ((rtvui.invokeConfirmDialog (queryString) > 1));
			confirmDialogShowing = false;
		}

		else if (msgType.equals ("do_drilldown")) {							// do_drilldown
			setCurrentNetObject ((GmsNetObject)data);
			this.doDrillDown (this.currentNetObject);
		}
		else if (msgType.equals ("do_drilldown_target")) {							// do_drilldown_target
			String target = (String) data;
			appMgr.doDrillDownTarget (target,null);
		}
		else if (msgType.equals ("set_drilldown")) {						// set_drilldown
			String target = (String) data;
			if (currentNetObject != null) currentNetObject.drillDownTarget = target;
		}
		else if (msgType.startsWith ("obj_table_edit_")) {							// obj_table_edit_v and _a
			appMgr.processTableEditMessage (msgType,data);
		}
		else if (msgType.equals ("copy_table_values")) appMgr.copyTableValuesToClipboard (this.currentNetObject);	// copy_table_values
		else if (msgType.equals ("copy_cell_value")) appMgr.copyCellValueToClipboard (this.currentNetObject);	// copy_cell_value
		else if (msgType.startsWith ("edit_table_")) {							// edit_table_
			appMgr.setEditTableFlag (msgType,this.currentNetObject);
		}
		else if (msgType.equals ("table_selection_changed")) {
			GmsAppObject obj = (GmsAppObject) data;
			// A table selection acts immediately in single-click mode, or whenever the table is
			// not in edit mode.
			if (appMgr.singleClickFlag || !obj.editMode) doCommandOrDrillDown ((GmsNetObject)findRtObject(obj));
		}
		else if (msgType.equals ("export_pdf_display")) appMgr.exportPdfDisplay (rtvui.getDefaultPrintPanel (),getDialogParent ());
		else if (msgType.equals ("export_pdf_report")) appMgr.exportPdfReport (rtvui.getDefaultPrintPanel (),getDialogParent ());
		else if (msgType.equals ("export_pdf_display_panel")) {
			// Exports the panel that received the last event, not the default print panel.
			GmsRtViewPanel panel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel (GmsRunPanel.getLastEventPanel ());
			appMgr.exportPdfDisplay (panel,getDialogParent ());
		}
		else if (msgType.equals ("export_pdf_report_panel")) {
			GmsRtViewPanel panel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel (GmsRunPanel.getLastEventPanel ());
			appMgr.exportPdfReport (panel,getDialogParent ());
		}
		else if (msgType.equals ("about_dialog")) rtvui.invokeAboutDialog ();					// about_dialog
		else if (msgType.equals ("set_dialog_flag")) {
			// Boolean arrays are used so callers can pass the flag in and read it back out.
			boolean[] dflag = (boolean[]) data;
			if (dflag != null && dflag.length > 0) dialogFlag = dflag [0];
		}
		else if (msgType.equals ("get_dialog_flag")) {								// get_dialog_flag
			boolean[] dflag = (boolean[]) data;
			if (dflag != null && dflag.length > 0) dflag [0] = dialogFlag;
		}
		else if (msgType.equals ("set_rtvfilename")) rtvFileName = (String) data;	// set_rtvfilename
		else if (msgType.equals ("new_rtview")) newRtView ("com.sl.gmsjrtview.m_basemodel");														// new_rtview
		else if (msgType.equals ("open_MRU_file")) openFileName ((String) data);	// open_MRU_file
		else if (msgType.equals ("panel_closed")) {
			// Closing a panel clears the shared selection whenever that panel had a current
			// object.
			if (data instanceof GmsRtViewPanel) {
				GmsNetObject obj = ((GmsRtViewPanel)data).getCurrentNetObject ();
				if (obj != null) setCurrentNetObject (null);
				super.invokeMessage (msgType,data);
			}
			else super.invokeMessage (msgType,data);
		}
		else if (msgType.equals ("rtview_changed")) {
			GmsRtViewPanel panel = (GmsRtViewPanel) data;
			// A null panel stands for the main panel, whose file name is copied into rtvFileName.
			if (panel == null) panel = mainRtvPanel;
			if (panel == mainRtvPanel) {
				rtvFileName = mainRtvPanel.rtvFileName;
				GmsNetObject obj = mainRtvPanel.getCurrentNetObject ();
				if (obj != null) setCurrentNetObject (null);
			}
			else setCurrentNetObject (null);
		}
		else if (msgType.equals ("rtview_subs_changed")) {		
		}
		else if (msgType.equals ("get_dialog_parent")) {
			((Object[])data) [1] = (dialogFlag) ? getDialogParent () : null;
		}
		else if (msgType.equals ("get_resource_string")) {
			String[] resData = (String[]) data;
			// Arrays with fewer than two slots are left untouched.
			if (resData != null && resData.length > 1) resData [1] = getResourceString (resData [0]);
		}
		else if (msgType.equals ("parse_option_string")) {
			Object[] resData = (Object[]) data;
			// Puts parseOptionString's result at [1] as a Boolean.
			resData [1] = new Boolean (parseOptionString ((String) resData [0]));
		}
		else if (msgType.equals ("set_current_netobj")) setCurrentNetObject ((GmsNetObject)data);
		else if (msgType.equals ("get_current_netobj")) {
			GmsNetObject[] resData = (GmsNetObject[]) data;
			if (resData != null && resData.length > 0) resData [0] = getCurrentNetObject ();
		}
		else if (msgType.equals ("msg_CannotOpenFile")) {
			// Stays silent during the init.rtv probe in loadMainRtvPanel, which sets noError.
			if (appMgr.noError) return;
			System.out.println (getResourceString ("msg_CannotOpenFile") + data);
			bringUpErrorDialog (getResourceString ("msg_CannotOpenFile") + data);
		}
		else if (msgType.equals ("msg_RTV_HOMENotDefined")) {
			System.out.println (getResourceString ("msg_RTV_HOMENotDefined"));
			bringUpErrorDialog (getResourceString ("msg_RTV_HOMENotDefined"));
		}
		else if (msgType.equals ("msg_LicenseFileModified")) {
			System.out.println (getResourceString ("msg_LicenseFileModified"));
			bringUpErrorDialog (getResourceString ("msg_LicenseFileModified"));
		}
		else if (msgType.equals ("select_mode")) {
			// Swallowed here instead of being passed to the superclass.
			return;
		}
		else if (msgType.equals ("exit")) doExit ();
		else super.invokeMessage (msgType,data);
	}
	//-----------------------------------------------------------------------
	// falls back to the frame that contains the main panel
	//-----------------------------------------------------------------------
	public Frame getDialogParent () {
		// When the superclass has no parent, walks up from the main panel to the first enclosing
		// Frame, if there is one.
		Frame parent = super.getDialogParent ();		
		if (parent != null) return parent;
		
		if (this.runPanel == null || this.runPanel.mainPanel == null) return null;
		
		Container container = this.runPanel.mainPanel.getParent ();
		while (container != null) {
			if (container instanceof Frame) return (Frame) container;
			container = container.getParent ();
		}
		return null;
	}
	//-----------------------------------------------------------------------
	private boolean skipDrillDown (GmsNetObject obj, boolean forDblClick) {
		// Returns true when no action should happen. Controls are skipped except on double click,
		// and so are hidden icons and clicks whose mouse event was already consumed.
		if (obj == null || !(obj instanceof GmsRtObject)) return true;
		GmsAppObject o = obj.getIcon ();
		if (o == null) return true;
		if (((GmsRtObject)obj).isControl () && !forDblClick) return true;
		if (!o.visible) return true;
		if (EventQueue.getCurrentEvent () instanceof MouseEvent && lastMouseEvent != null && lastMouseEvent.isConsumed ()) return true;
		// Tables in drillDownSelectMode 1 act only on a real selection. Example: __selectedIndex
		// -1 with no selectedRows is skipped. A flex node with a __ctrlValue always proceeds.
		if ((o instanceof GmsTableVariables) && o.getGmsIntVar ("drillDownSelectMode") == 1) {
		 	if (obj instanceof GmsRtNode && ((GmsRtNode)obj).isFlex ()) {
		 		String value = o.getGmsStringVar ("__ctrlValue");
		 		if (value != null) return false;
			}
			int selectedIndex = o.getGmsIntVar ("__selectedIndex");
			int selectedColumn = o.getGmsIntVar ("__selectedColumn");
			return (selectedIndex < 0 || selectedColumn < 0) && o.getGmsArrayVar ("selectedRows") == null;
		}
		return false;
	}
	//-----------------------------------------------------------------------
	public GmsRtObject findRtObject (GmsAppObject aobj) {
		return appMgr.findRtObject (aobj);
	}
	//-----------------------------------------------------------------------
	public GmsNetObject getCurrentNetObject () {
		return currentNetObject;
	}
	//-----------------------------------------------------------------------
	public void setCurrentNetObject (GmsNetObject obj) {
		// Focus is moved first because it needs both the old and the new object.
		setIconFocus (currentNetObject,obj);
		currentNetObject = obj;
		
		GmsNetObject currentMainObj = mainRtvPanel.getCurrentNetObject ();
		// Clears the main panel's selection if it is a different object, then marks the new object
		// there when it belongs to the main GMS panel.
		if (currentMainObj != null && currentMainObj != obj) mainRtvPanel.setCurrentNetObject (null);
		if (obj != null && (obj.getPanel ().equals (runPanel.gmsPanel))) mainRtvPanel.setCurrentNetObject (obj);

		java.util.Enumeration en = GmsRunFrame.getAllRunFrames ();
		while (en.hasMoreElements ()) {
			GmsRunPanel rpanel = ((GmsRunFrame)en.nextElement ()).getRunPanel ();
			// Every other RTView frame also drops a selection that differs from the new object, so
			// at most one object stays selected across frames.
			if (rpanel == runPanel || !(rpanel instanceof GmsRtViewPanel)) continue;
			GmsNetObject currentObj = ((GmsRtViewPanel)rpanel).getCurrentNetObject ();
			if (currentObj != null && currentObj != obj) ((GmsRtViewPanel)rpanel).setCurrentNetObject (null);
		}
		
	}
	//-----------------------------------------------------------------------
	public void setIconFocus (GmsNetObject currentObj, GmsNetObject obj) {
		// An object counts as focusable when it is not in edit mode and its icon has __focusable
		// set to 1.
		if (currentObj == obj) return;
		boolean currentFocusable = (currentObj != null && !currentObj.editMode && currentObj.getIcon ().getGmsIntVar ("__focusable") == 1);
		boolean objFocusable = (obj != null && !obj.editMode && obj.getIcon ().getGmsIntVar ("__focusable") == 1);
		// Moving from a focusable object to a non-focusable one hands focus back to the old
		// object's panel. Otherwise a focusable new object gets __requestFocus set on its icon.
		if (currentFocusable && !objFocusable) 
			((Component)currentObj.getPanel ()).requestFocus ();
		else if (objFocusable) 
			obj.getIcon ().setGmsVar ("__requestFocus",1);
	}			
	//-----------------------------------------------------------------------
	// GmsMouseListener interface - forwarded to the current object's icon
	//-----------------------------------------------------------------------
	public void gmsMousePressed (GmsMouseEvent evnt) {
		// The event is stored before anything else so that skipDrillDown and doActionOnRightClick
		// see it. It is forwarded only to icons that have an owner.
		lastMouseEvent = evnt;
		super.gmsMousePressed (evnt);
		if (currentNetObject == null) return;
		if (currentNetObject.getIcon () instanceof GmsMouseListener && 
			currentNetObject.getIcon ().getOwner () != null) {
			((GmsMouseListener)currentNetObject.getIcon ()).gmsMousePressed (evnt);
		}
	}
	//-----------------------------------------------------------------------
	public void gmsMouseReleased (GmsMouseEvent evnt) {
		lastMouseEvent = evnt;
		super.gmsMouseReleased (evnt);
		if (currentNetObject == null) return;
		if (currentNetObject.getIcon () instanceof GmsMouseListener && 
			currentNetObject.getIcon ().getOwner () != null) {
			((GmsMouseListener)currentNetObject.getIcon ()).gmsMouseReleased (evnt);
		}
		// In single-click mode one click acts and two clicks run doDblClick; three or more clicks
		// do nothing. Otherwise any multiple click acts.
		int clickCount = evnt.getClickCount ();
		if (clickCount == 1) {
			if (appMgr.singleClickFlag) doCommandOrDrillDown (currentNetObject);
		}
		else if (clickCount > 1) {
			if (!appMgr.singleClickFlag) {
				doCommandOrDrillDown (currentNetObject);
			}
			else {
				if (clickCount == 2) doDblClick (currentNetObject);
			}
		}
	}
	//-----------------------------------------------------------------------
	public GmsNetObject getActionObj (GmsNetObject obj) {
		if (obj == null) return null;
		// Falls back to the object itself when __actionObj is not a GmsNetObject.
		Object actObj = obj.getIcon ().getGmsArrayVar ("__actionObj");
		if (actObj instanceof GmsNetObject) return (GmsNetObject)actObj;
		else return obj;
	}	
	//-----------------------------------------------------------------------
	protected boolean doActionOnRightClick (GmsNetObject obj) {
		// Needs a GmsRtNode whose icon has rightClickActionFlag above 0, and, for controls, an
		// enabledFlag other than 0.
		obj = getActionObj (obj);		
		if (!(obj instanceof GmsRtNode)) return false;		
		GmsRtNode rtObj = (GmsRtNode) obj;
		GmsAppObject aobj = rtObj.getIcon ();
		if (aobj == null) return false;
		if (aobj.getGmsIntVar ("rightClickActionFlag") <= 0) return false;
		if (rtObj.isControl ()) {
			int enabledFlag = aobj.getGmsIntVar ("enabledFlag");
			if (enabledFlag == 0) return false;
		}
		// The mouse event is passed to the icon through __setSelIndex before the action runs.
		if (lastMouseEvent != null) aobj.setGmsArrayVar ("__setSelIndex", lastMouseEvent);		
		return true;
	}
	//-----------------------------------------------------------------------
	protected void doCommandOrDrillDown (GmsNetObject netObj) {
 		if (netObj == null) return;
 		netObj = getActionObj (netObj);
 		// skipDrillDown has already rejected anything that is not a GmsRtObject, so the casts
 		// below hold.
 		if (skipDrillDown (netObj,false)) return;
 		String commandString = ((GmsRtObject)netObj).getCommandString (true);
 		// A non-empty command string takes precedence over the drill-down target.
 		if (commandString != null && commandString.length () > 0) appMgr.doCommand (((GmsRtObject)netObj));
 		else doDrillDown (netObj);
	}
	//-----------------------------------------------------------------------
	// doDblClick - drills down if a command and a target are set, otherwise
	// clicks the first enabled button for the object
	//-----------------------------------------------------------------------
	private boolean doDblClick (GmsNetObject netObj) {
		if (netObj == null) return false;
		netObj = getActionObj (netObj);
		if (!(netObj instanceof GmsRtNode)) return false;
		GmsRtNode rtObj = (GmsRtNode)netObj;
		// An icon with rightClickActionFlag set to 0 blocks double-click actions entirely.
		if (rtObj.getIcon ().getGmsIntVar ("rightClickActionFlag") == 0) return false;
		if (skipDrillDown (rtObj,true)) return false;
		String command;
		// Controls take their command from actionCommand; other objects use the command string.
		if (rtObj.isControl ()) command = rtObj.getGmsStringVar ("actionCommand");
		else command = rtObj.getCommandString (true);
		if (command != null && command.length () > 0) {
			String target = rtObj.getDrillDownTarget (true);
			if (target != null && target.trim ().length () > 0) {
				doDrillDown (rtObj);
				return true;
			}
		}
		List buttons = ((GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(rtObj.getPanel ())).getButtonsForObj (rtObj,false);
		if (buttons == null || buttons.size ()==0) return false;
		// After sorting, only the first button is considered, and a disabled first button means
		// nothing is clicked.
		GmsRtViewPanel.sortButtonNodes (buttons,false);
		GmsRtNode nextButton = (GmsRtNode) buttons.get (0);
		if (nextButton.getGmsIntVar ("enabledFlag") == 0) return false;
		nextButton.getIcon ().setGmsVar ("__doClick",1);
		return true;
	}
	//-----------------------------------------------------------------------
	// GmsMouseMotionListener interface - forwarded to the current object's icon
	//-----------------------------------------------------------------------
	public void gmsMouseMoved (GmsMouseEvent evnt) {
		lastMouseEvent = evnt;
		super.gmsMouseMoved (evnt);
		if (currentNetObject == null) return;
		if (currentNetObject.getIcon () instanceof GmsMouseMotionListener && 
			currentNetObject.getIcon ().getOwner () != null) {			
			// ignore moves over components other than the icon's panel
			if (evnt.getComponent () != currentNetObject.getIcon ().getPanel ()) return;
			((GmsMouseMotionListener)currentNetObject.getIcon ()).gmsMouseMoved (evnt);
		}
	}
	//-----------------------------------------------------------------------
	public void gmsMouseDragged (GmsMouseEvent evnt) {
		lastMouseEvent = evnt;
		super.gmsMouseDragged (evnt);
		if (currentNetObject == null) return;
		if (currentNetObject.getIcon () instanceof GmsMouseMotionListener && 
			currentNetObject.getIcon ().getOwner () != null) {
			((GmsMouseMotionListener)currentNetObject.getIcon ()).gmsMouseDragged (evnt);
		}
	}
	//-----------------------------------------------------------------------
	public void gmsMouseExited (GmsMouseEvent evnt) {
		// Cleared so that the consumed-event test in skipDrillDown does not apply once the pointer
		// has left.
		lastMouseEvent = null;
		super.gmsMouseExited (evnt);
		if (currentNetObject == null) return;
		if (currentNetObject.getIcon () instanceof GmsMouseListener && 
			currentNetObject.getIcon ().getOwner () != null) {
			((GmsMouseListener)currentNetObject.getIcon ()).gmsMouseExited (evnt);
		}
	}
	//-----------------------------------------------------------------------
	public void processPropertiesForApplication (String[] arg) {
		appMgr.processPropertiesForApplication (arg);
	}
	//-----------------------------------------------------------------------
	public void processPropertiesForApplet (Applet applet) {
		appMgr.processPropertiesForApplet (applet);
	}
	//-----------------------------------------------------------------------
	public void processMainArguments (String[] args) {

		// The manager may rewrite the arguments first, and the superclass then receives the
		// rewritten array.
		if (args.length == 0) return;

		args = appMgr.preProcessMainArguments (args);

		for (int a=0;a<args.length;a++) {
			String arg = args [a];
			// Example: "-redraw_rate:250" sets the rate to 250. A non-numeric value throws
			// NumberFormatException.
			if (arg.startsWith ("-redraw_rate:")) setMaxDataRedrawRate (Integer.valueOf (arg.substring ("-redraw_rate:".length ())).intValue ());
			else appMgr.processMainArgument (arg);
		}
		super.processMainArguments (args);
	}
	//-----------------------------------------------------------------------
	public void processAppletParameters (Applet applet) {
		// An rtv_filename parameter becomes the model that loadMainRtvPanel opens.
		String param = applet.getParameter ("rtv_filename");
		if (param != null && param.length () > 0) {
			model_name = param;
			if (RTVLog.isLogEnabled()) RTVLog.log("[rtview]","... rtv filename: " + model_name);
		}
		param = applet.getParameter ("redraw_rate");
		if (param != null && param.length () > 0) {
			// A non-numeric redraw_rate throws NumberFormatException.
			setMaxDataRedrawRate (Integer.valueOf (param).intValue ());
		}

		appMgr.processAppletParameters (applet);
		super.processAppletParameters (applet);
	}
	//-----------------------------------------------------------------------
	//GmsRtvPropertyHandler interface
	//-----------------------------------------------------------------------
	protected Hashtable<String, GmsRtvPropertyInfo> optKeys = null;
	//-----------------------------------------------------------------------
	protected void initOptionKeys () {
		// The users and roles keys are stored in the form returned by edocne, and processProperty
		// compares them in that same form.
		optKeys = new Hashtable<String, GmsRtvPropertyInfo> ();
		addProp ("nodialog");
		addProp ("update_period");
		addProp ("redraw_rate");
		addProp (edocne ("users"));
		addProp (edocne ("roles"));
		addProp ("tabcomposites");
	}
	//-----------------------------------------------------------------------
	protected GmsRtvPropertyInfo addProp(String str) {
		GmsRtvPropertyInfo prop = new GmsRtvPropertyInfo(str,false,false);
		optKeys.put(str,prop);
		return prop;
	}
	//-----------------------------------------------------------------------
	protected boolean parseOptionString (String buf) {
		// A known key with a value goes to processProperty with menuState 2. A known key with no
		// value returns true and changes nothing.
		if (optKeys == null) initOptionKeys ();
		StringTokenizer strtok = new StringTokenizer (buf);
		if (!strtok.hasMoreTokens ()) return false;
		String key = strtok.nextToken ();
		if (!optKeys.containsKey (key)) {
			if (!strtok.hasMoreTokens ()) return false;
			// For unknown keys both tokens are passed through edoced, and the pair is rejected if
			// either comes back unchanged.
			String tokey = edoced (key); 
			String nameVal = strtok.nextToken ();
			String nvVal = edoced (nameVal);
			if (tokey.equals (key) || nameVal.equals (nvVal)) return false;
			// The users and roles branches pass the raw second token on, and setUserFile and
			// setRoleFile apply edoced to it again.
			if (tokey.startsWith ("users")) {
				setUserFile (nameVal);
				return true;
			}
			else if (tokey.startsWith ("roles")) {
				setRoleFile (nameVal);
				return true;
			}
			else return false;
		}
		if (strtok.hasMoreTokens ()) processProperty (key,strtok.nextToken (),false,2);
		return true;

	}
	//-----------------------------------------------------------------------
	public boolean processProperty(String propKey, String propVal, boolean editable, int menuState) {
		// Returns false for an empty or unknown key, so callers can try other handlers.
		if(propKey == null || propKey.length() == 0) return false;
		if (propKey.equals ("nodialog")) {
			// Any value other than "true", including null, turns dialogs on.
			if (propVal != null && propVal.equalsIgnoreCase ("true")) dialogFlag = false;
			else dialogFlag = true;
		}
		else if (propKey.equals ("update_period")) {
			// A non-numeric value throws NumberFormatException.
			if (propVal != null) setUpdatePeriod (Integer.valueOf (propVal).intValue ());
		}
		else if (propKey.equals ("redraw_rate")) {
			if (propVal != null) setMaxDataRedrawRate (Integer.valueOf (propVal).intValue ());
		}
		else if (propKey.equals (edocne ("users"))) {
			if (propVal != null) setUserFile (edoced (propVal));
		}
		else if (propKey.equals (edocne ("roles"))) {
			if (propVal != null) setRoleFile (edoced (propVal));
		}
		else if (propKey.equals ("tabcomposites")) {
			// A null value counts as true.
			GmsJPanel.TAB_INTO_SUBPANELS = (propVal == null || propVal.equalsIgnoreCase ("true"));
		}
		else return false;
		return true;
	}
	//-----------------------------------------------------------------------
	public String getPropHandlerName() {
		return "Viewer";
	}
	//-----------------------------------------------------------------------
	public String getPropertyPrefix() {
		return "sl.rtview.";
	} 
	//-----------------------------------------------------------------------
	public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys() {
		// Built lazily, like in parseOptionString, so whichever of the two runs first creates the
		// table.
		if (optKeys == null) initOptionKeys ();
		return optKeys;
	}
	//-----------------------------------------------------------------------
	// Non-interface methods
	//-----------------------------------------------------------------------
	protected String edocne (String word) {
		// Forwards to the manager; the result is used both to build option keys and to match them.
		return appMgr.tpy9rcne (word);
	}
	//-----------------------------------------------------------------------
	protected String edoced (String word) {
		return appMgr.tpy9rced (word);
	}
	//-----------------------------------------------------------------------
	protected String getUserFile () {
		// Reads the manager's lastErrorMessage field, which is the field setUserFile writes.
		return ((GmsRtViewAppManager)appMgr).lastErrorMessage;
	}
	//-----------------------------------------------------------------------
	protected String getRoleFile () {
		return ((GmsRtViewAppManager)appMgr).rolesFileName;
	}
	//-----------------------------------------------------------------------
	protected boolean loginEnabled () {
		return ((GmsRtViewAppManager)appMgr).emsMgrEditableFlag;
	}
	//-----------------------------------------------------------------------
	protected String[] getSecurity () {
		// Three strings: the login flag, the user value and the role value. A null value is shown
		// as the text "null".
		String[] str = new String [3];
		str [0] = loginEnabled () ? "true" : "false";
		str [1] = (getUserFile () == null) ? "null" : getUserFile ();
		str [2] = (getRoleFile () == null) ? "null" : getRoleFile ();
		return str;
	}
	//-----------------------------------------------------------------------
	protected void setSecurity (boolean en, String userFile, String roleFile) {
		setLoginEnabled (en);
		setUserFile (userFile);
		setRoleFile (roleFile);
	}
	//-----------------------------------------------------------------------
	protected void setLoginEnabled (boolean en) {
		((GmsRtViewAppManager)appMgr).emsMgrEditableFlag = en;	
	}
	//-----------------------------------------------------------------------
	protected void setUserFile (String str) {
		// The value passes through edoced before it is stored, and null is stored as an empty
		// string.
		str = edoced (str);
		((GmsRtViewAppManager)appMgr).lastErrorMessage = (str == null) ? "" : str;
	}
	//-----------------------------------------------------------------------
	protected void setRoleFile (String str) {
		// The value passes through edoced before it is stored, and null is stored as an empty
		// string.
		str = edoced (str);
		((GmsRtViewAppManager)appMgr).rolesFileName = (str == null) ? "" : str;
	}
	//-----------------------------------------------------------------------
	public void registerForMacOSXEvents() {
		// getDeclaredMethod searches only the runtime class, so a subclass must declare about and
		// quit itself or registration fails and the error is printed.
		if (System.getProperty ("os.name").toLowerCase ().startsWith ("mac os x") && !GMS.isApplet ()) {
			try {
				// Register the about and quit handlers with the OSXAdapter
				OSXAdapter.setAboutHandler (this,getClass ().getDeclaredMethod ("about",(Class[])null));
				OSXAdapter.setQuitHandler (this,getClass ().getDeclaredMethod ("quit",(Class[])null));
						  
			} // There were problems registering the OSXAdapter 
			catch (Exception e) {
				System.err.println ("Error while loading the OSXAdapter:");
				e.printStackTrace ();
			}
			return;
		}
	}
	//-----------------------------------------------------------------------
	// These are used by the Apple OS X handlers
	//-----------------------------------------------------------------------
	public void about () {
		// Does nothing when no RTView UI has been set.
		if (rtvui != null) rtvui.invokeAboutDialog ();
	}
	//-----------------------------------------------------------------------
	public boolean quit () {
		// Goes through doExit so the settings are saved before the process ends.
		return doExit ();
	}

}
