package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsCustomFileHandler;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrun.GmsImageModel;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A run panel bound to one GmsRtViewAppManager; only the two-argument constructor registers the
 * panel with the manager through addPanel.
 */
public class GmsRtViewPanel extends GmsNetRunPanel
{
	/**
	 * Returned by getName() and used as the fallback layout panel name; template panels get names
	 * of the form "__template_N".
	 */
	private String panelName; 
	public GmsRtViewAppManager appMgr;
	/**
	 * Path of the display now loaded; it is also published to the panel's own objects as the
	 * "$currentDisplay" substitution.
	 */
	public String rtvFileName;
	/**
	 * File name recorded when a display is loaded through the cache path, on this panel and on
	 * each template panel.
	 */
	private String cachedFileName;
	
	/**
	 * When set, setModelName, setImageName and setModelSize keep the component's current size
	 * across the model change instead of letting the new model resize it.
	 */
	public boolean retainSizeFlag = false;
	
	public GmsRtModelVars modelVars;
	/**
	 * Custom hook object, created on first pre-activation from the class name configured on the
	 * app manager; stays null if that class cannot be created.
	 */
	public GmsRtViewCustomRtViewManager rtvManager = null;
	/**
	 * True between a completed activate and the next deactivate; while true, each substitution
	 * change triggers a data update, and only then does deactivate run the onCloseCommand.
	 */
	private boolean activated;

	/**
	 * Set only during a full addAllListeners(null) pass; substitution changes made during that
	 * pass update this panel only, not its child panels.
	 */
	private boolean addingListeners;
	/**
	 * Objects that have already received listeners in the current full pass, so that substitution
	 * changes during the pass touch only those objects.
	 */
	private Vector<GmsRtObject> listenerObjects;

	/**
	 * Top-level include records keyed by file name; nested includes hang off their parent record
	 * instead of being stored here.
	 */
	private HashMap<String, GmsRtInclude> includedFiles;
	int counter;

	/**
	 * Shared by every panel in the process, so all reads and writes go through synchronized blocks
	 * on this table; each value holds a template panel, its file's modification time and a user
	 * count.
	 */
	private static Hashtable<String, RTVPanelInfo> displayCache = new Hashtable <String, RTVPanelInfo>();
		// key: path+filename, value: RTVPanelInfo
	private static AtomicInteger templateCounter = new AtomicInteger();
	
	private boolean titleFixed = false;
	private String extraString = "";

	/**
	 * Dock fill settings of the current display, reset to one row and zero columns by
	 * clearPanelProps before a new display is read.
	 */
	private int dockFillRows = 1;
	private int dockFillColumns = 0;
	
	/**
	 * 0 defers to the app manager's resize mode; 1 to 3 override it (2 also keeps the aspect
	 * ratio, 3 also scales an image model).
	 */
	private int resizeMode = 0;
	/**
	 * Set while a deferred drill-down notification is queued, so repeated navNotify calls collapse
	 * into one.
	 */
	private boolean navNotifyPending;

	/**
	 * Style sheet names as given, and the same names resolved against the panel path; both are
	 * recomputed together by makeStyleSheetNamesWithPath.
	 */
	private String styleSheetNames[] = null;
	private String styleSheetNamesWithPath[] = null;

	private boolean useAppStyleSheet = true;

	private String layoutPanelName;

	public static boolean showSelection = true;

	/**
	 * Prefix put before a time in milliseconds inside generated history queries; see
	 * formatQueryTimeString.
	 */
	public static final String SQL_TIME_MSEC_TAG = "__rtvTiMeMS:";
	/**
	 * Component size captured by recordPanelSize and consumed by restorePanelSize; non-null only
	 * between those two calls.
	 */
	private Dimension retainedSize;

	/**
	 * Key list built by getAllVisSubs, reused until the substitution modification count changes.
	 */
	private Vector<String> cachedSubStrings;

	/**
	 * Registers itself with the app manager, which the other constructor does not do.
	 */
	public GmsRtViewPanel(GmsRtViewAppManager am, String name)
	{
		appMgr = am;
		modelVars = new GmsRtModelVars();
		panelName = name;
		setOwner(am);
		appMgr.addPanel(this);
	}
	
	public GmsRtViewPanel(GmsRtViewAppManager am, boolean generateNames, String name)
	{
		super(generateNames);
		appMgr = am;
		modelVars = new GmsRtModelVars();
		panelName = name;
		setOwner(am);
	}
	
	public String getName(){ return panelName; }

	/**
	 * With showSelection off, the current object is only stored and the superclass handling of the
	 * new selection is skipped.
	 */
	@Override
	public void setCurrentNetObject(GmsNetObject netObj)
	{
		if (showSelection)
			super.setCurrentNetObject(netObj);
		else
			currentNetObj = netObj;
	}

	@Override
	public String toString()
	{
		return "GmsRtViewPanel: " + panelName + " " + rtvFileName; 
	}
	
	/**
	 * Loads a main display. Old listeners and objects are removed first so that nothing from the
	 * previous display stays attached, and any name not ending in ".rtv" falls back to the base
	 * model.
	 */
	public void initMainRTV(String fname, String subsString, boolean redrawPanelFlag)
	{
		removeAllListeners();
        deleteAllObjects();
		if (fname == null || !fname.endsWith(".rtv"))
		{
			System.out.println("ERROR: rtv file not specified correctly.");
			newRtView("com.sl.gmsjrtview.m_basemodel");
			return;
		}		
		else
		{
			// Takes whichever separator comes last, so mixed paths work: "a/b\c.rtv" gives i=1 and
			// j=3, and the path becomes "a/b\".
			int i = -1;
			i = fname.lastIndexOf("/");
			int j = fname.lastIndexOf("\\");
			i = i > j ? i : j;
			
			if (i > -1) {
				setPath(fname.substring(0, i+1));
			}else {
				setPath(null);
			}
			
			// Substitutions are stored before the file is read so that the XML handler already
			// sees them while building objects.
			if (subsString != null) {
				applyStringSubs(subsString);
			}
			
			rtvFileName = fname;
			addSubstitution("$currentDisplay", rtvFileName);
		
			// Local variables exist only after the display is read, so mapping substitutions to
			// them must come after initView; listeners are attached only when a redraw was
			// requested.
			GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(fname);
			try {
				xmlHandler.initView(this, redrawPanelFlag);
				mapSubsToLocals();
				if (redrawPanelFlag)
					addAllListeners();
			} catch (FileNotFoundException ex) {
				System.out.println("ERROR: cannot open <" + fname + ">"); 
		        newRtView("com.sl.gmsjrtview.m_basemodel");
		        return;
			}

	        // Marks the panel active without calling activate(), so no custom hooks, style sheet
	        // or onOpenCommand run on this path.
	        initAnchorObjects(this);

	        activated = true;
		}
	}

	/**
	 * Like initMainRTV, but it resets panel properties before reading, always goes through
	 * activate() and applies the resize mode; for names starting with "_blank" a missing file
	 * falls back to the base model without an error message.
	 */
	public void initMainRTV2(String fname, String subsString)
	{
		removeAllListeners();
        deleteAllObjects();
		if (fname == null || !fname.endsWith(".rtv"))
		{
			System.out.println("ERROR: rtv file not specified correctly.");
			newRtView("com.sl.gmsjrtview.m_basemodel");
			return;
		}		
		else
		{
			int i = -1;
			i = fname.lastIndexOf("/");
			int j = fname.lastIndexOf("\\");
			i = i > j ? i : j;
			
			if (i > -1) {
				setPath(fname.substring(0, i+1));
			}else {
				setPath(null);
			}

			if (subsString != null) {
				applyStringSubs(subsString);
			}
			
			rtvFileName = fname;
			addSubstitution("$currentDisplay", rtvFileName);

			clearPanelProps();
			GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(fname);
			try {
				xmlHandler.initView(this, true);
			} catch (FileNotFoundException ex) {
				if (!fname.startsWith("_blank"))
				{
					System.out.println("ERROR: cannot open <" + fname + ">"); 
				}
		        newRtView("com.sl.gmsjrtview.m_basemodel");
		        return;
			}

	        initAnchorObjects(this);
	        applyResizeModeToPanel();
	        activate();
		}
	}
	
	/**
	 * Opens the drill-down target of an object in this panel. Paths are resolved against the panel
	 * where the last event happened, and table-selection substitutions from the object are added
	 * before the file is read.
	 */
	public void initRTV(GmsNetObject obj) {
		if (obj == null)
			return;

		String targetFile = obj.getDrillDownTarget();		
		if (targetFile == null)
			return;
		
		targetFile = targetFile.trim();
		
		String subString = null;
		// Splits the target into file and substitutions. "sub a:1 b:2" gives file "sub" and subs
		// "a:1 b:2". A target starting with "$" has the file as its second token: "$x sub.rtv a:1"
		// gives "sub.rtv" and "a:1".
		int i = targetFile.indexOf(" ");
		if (i < 0) {
			targetFile = targetFile;
		} else if (targetFile.startsWith("$")) {
			// the file name is the second token, substitutions follow it
			int j = targetFile.indexOf(" ", i+1);
			if (j < 0) {
				targetFile = targetFile.substring(i+1);
			} else {
				subString = targetFile.substring(j+1);
				targetFile = targetFile.substring(i+1, j);
			}
		} else {
			subString = targetFile.substring(i+1);
			targetFile = targetFile.substring(0, i);
		}
		
		if (targetFile == null || targetFile.equals(""))
			return;

		if (!targetFile.endsWith(".rtv"))
			targetFile += ".rtv";

		// The last event panel becomes the parent; this decides the relative path base and which
		// panel counts as this one's ancestor.
		GmsPanelType evtPanel = GmsRunPanel.getLastEventPanel();
		if (evtPanel != null) {
			parent = GmsRunPanel.getRunPanelFromPanel(evtPanel);
		}
		
		if (subString != null) {
			applyStringSubs(subString);
		}
		
		String fname = targetFile;
		File fpath = new File(targetFile);
		// Only relative names are joined to the parent's path; absolute paths are used as given.
		if (parent != null) {
			if (parent.getPath() != null && !fpath.isAbsolute()) { 
				fname = parent.getPath() + targetFile;
			}
		}

		rtvFileName = fname;

		i = -1;
		i = fname.lastIndexOf("/");
		int j = fname.lastIndexOf("\\");
		i = i > j ? i : j;
		
		// Unlike initMainRTV, the path is left unchanged when the name has no separator.
		if (i > -1) {
			setPath(fname.substring(0, i+1));
		}

		// Substitutions go in without listeners because addAllListeners runs right after the
		// display is read, which attaches everything once.
		Vector subs = new Vector();
		Vector vals = new Vector();
		subs.add("$currentDisplay");
		vals.add(rtvFileName);
		getIconTableSubs((GmsRtObject)obj, subs, vals);
		addSubstitutionsNoListeners(subs, vals);
		
		GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(fname);
		try {
			xmlHandler.initView(this);
			addAllListeners();
		} catch (FileNotFoundException ex) {
			System.out.println("ERROR: cannot open <" + targetFile + ">"); 

			newRtView("com.sl.gmsjrtview.m_basemodel");
			return;
		}
		
		activated = true;
	}
	
	/**
	 * Reloads the current file in place. The substitutions survive, because only listeners and
	 * objects are cleared.
	 */
	public void refreshRTV()
	{
		removeAllListeners();
        deleteAllObjects();
		GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(rtvFileName);
		try {
			xmlHandler.initView(this);
			addAllListeners();
		}
		catch (FileNotFoundException ex) {
			System.out.println("ERROR: cannot open <" + rtvFileName + ">"); 
			newRtView("com.sl.gmsjrtview.m_basemodel");
			return;
		}
	}
	
	/**
	 * Fallback used on every load failure, so the panel shows the base model instead of the stale
	 * display.
	 */
	private void newRtView(String modelName)
	{
		this.setModelName(modelName);
	}
	
	public void setRetainSizeFlag(boolean f) {
		retainSizeFlag = f;
	}
	
	public boolean getRetainSizeFlag() {
		return retainSizeFlag;
	}
	
    /**
     * Set Model name
     */
    @Override
    public void setModelName(String name)
    {   
        // The size is recorded before the model changes and put back afterwards, so a retained
        // panel does not grow or shrink to the new model's size.
        if (retainSizeFlag)
        	recordPanelSize();
        
        super.setModelName(name);
        
        if (retainSizeFlag)
        	restorePanelSize();
    }
	
    /**
     * Set image name
     */
	@Override
	public void setImageName(String name)
	{
		// A null image skips the size retention.
		if (name == null) {
			super.setImageName(null);
		}
		else {
	        if (retainSizeFlag)
	        	recordPanelSize();
	        
	        super.setImageName(name);
	        // Resize mode 3 makes the new image model scale its image.
	        if (getResizeModeForPanel() == 3)
	        	((GmsImageModel)getModel()).setImageScaleFlag(true);
	        
	        if (retainSizeFlag)
	        	restorePanelSize();
		}
	}
	
    /**
     * Set the model size
     */
	public void setModelSize(int width, int height)
	{
        if (retainSizeFlag)
        	recordPanelSize();
        
		gmsPanel.setModelSize(width, height);
        
        if (retainSizeFlag)
        	restorePanelSize();
	}

	/**
	 * Keeps only a positive size. A component that has not been laid out yet (0x0) leaves
	 * retainedSize null, so the following restore does nothing.
	 */
	private void recordPanelSize()
	{
		retainedSize = null;
		if (gmsPanel == null) return;
		Dimension dim = ((Container)gmsPanel).getBounds().getSize();
        if (dim != null && dim.width > 0 && dim.height > 0)
        	retainedSize = dim;
	}

	/**
	 * Clearing the field afterwards ends the window in which getPackToModelFlag suppresses
	 * packing.
	 */
	private void restorePanelSize()
	{
		if (retainedSize != null)
			gmsPanel.setComponentSize(retainedSize);
		
		retainedSize = null;
	}
	
	@Override
	protected boolean getPackToModelFlag()
	{
      // pack to the size of the model only if no size has been retained
      if (retainSizeFlag && retainedSize != null) return false;
      return packContainerToModelFlag;
	}
	   
	/**
	 * Package-level accessors for the titleFixed flag.
	 */
	boolean isTitleFixed() {
    	return titleFixed;
    }

    void setTitleFixed(boolean f) {
    	titleFixed = f;
    }
    
    public void activate()
    {
    	activate(null);
    }
    
	/**
	 * Runs the activation sequence. activated is false until the end, so substitution changes made
	 * by the steps below do not each trigger a data update; a single update is requested after the
	 * listeners are in place.
	 */
	void activate(Vector updatedVars)
	{
		activated = false;
		
		mapSubsToLocals();
		
		doCustomPreActivate();
		// The style sheet is applied before listeners attach, so the initial data is applied to
		// styled objects.
		appMgr.applyStyleSheet(this);
		addAllListeners(updatedVars);
		updateDataForNewListeners();
		
		doCustomActivate();
		if (appMgr.historyFlag) {
			loadHistoryData(appMgr.historyDbName, appMgr.historyTableName);
		}
		
	      // The main builder panel never runs onOpenCommand.
	      if (modelVars != null)
	      {
	         String command = modelVars.getGmsStringVar("onOpenCommand");
	         if (command != null && command.length() != 0)
	         {
	            if (!appMgr.isMainBuilderPanel(this))
	            {
	               executePanelCommand(command);
	            }
	         }
	      }

	      activated = true;
	}

	/**
	 * Makes this panel the last event panel while the command runs, so commands that look at the
	 * event panel act on this one; the previous value is put back afterwards.
	 */
	private void executePanelCommand(String command)
	{
		GmsPanelType savePanel = lastEventPanel;
		lastEventPanel = getGmsPanel();
		appMgr.executeCommand(command, this);
		lastEventPanel = savePanel;
	}

	/**
	 * Activates and redraws every descendant panel found by getAllChildPanels, not only direct
	 * children.
	 */
	void activateChildPanels(Vector updatedVars)
	{
		Vector panels = getAllChildPanels();
		for (int i=0;i<panels.size();++i)
		{
			GmsRtViewPanel rp = (GmsRtViewPanel)panels.elementAt(i);
			rp.activate(updatedVars);
			rp.getGmsPanel().redrawGms();
		}
	}

	/**
	 * Creates the custom manager on first use. A ClassNotFoundException sets the app manager's
	 * initialized flag, after which this and every other doCustom method returns at once for all
	 * panels of that manager. Other failures only print a message, and creation is tried again on
	 * the next activation.
	 */
	void doCustomPreActivate() {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager == null) {
    		try {
    			rtvManager = (GmsRtViewCustomRtViewManager) GMS.newObjectByClassName(appMgr.customRtViewManagerClassName);
    			rtvManager.initialize(appMgr, this);
    		} catch (ClassNotFoundException ex) {
    			((GmsRtViewAppManager)appMgr).initialized = true;
    		} catch (Exception ex) {
    			if (ex.getClass().getName().equals("java.security.AccessControlException")) {
    					System.out.println("ERROR: Unable to load " + appMgr.customRtViewManagerClassName + ". Pack it into one of your applet jars and restart the browser.");
    			} else {
    				System.out.println("Unable to load " + appMgr.customRtViewManagerClassName + ": " + ex);
    			}
    		}
    	}
    	if (rtvManager != null) {
    		rtvManager.preActivate();
    	}
    }

	void doCustomActivate() {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager != null) {
    		rtvManager.activate();
    	}
    }

	/**
	 * Reports the activated flag.
	 */
	public boolean isActivated() {
    	return activated;
    }

    public void deactivate()
    {
    	deactivate(null);
    }

    /**
     * Null keys remove all listeners. The close command runs first, while the panel is still
     * active and its data still attached; the custom hooks then run around the listener removal.
     */
    void deactivate(Vector keys)
	{
    	if (activated && modelVars != null)
        {
	        String command = modelVars.getGmsStringVar("onCloseCommand");
	        if (command != null && command.length() != 0)
	        {
	        	if (!appMgr.isMainBuilderPanel(this))
	        	{
	               executePanelCommand(command);
	        	}
	    	}
	    }

    	activated = false;
    	doCustomDeactivate();
    	removeAllListeners(keys);
    	doCustomPostDeactivate();
    }
    
    /**
     * Deactivates every descendant panel with the same key filter.
     */
    void deactivateChildPanels(Vector keys) {
		Vector panels = getAllChildPanels();
    	for (int i=0;i<panels.size();i++) {
    		GmsRtViewPanel rp = (GmsRtViewPanel)panels.elementAt(i);
    		rp.deactivate(keys);
    	}
    }

    void doCustomDeactivate() {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager != null) {
    		rtvManager.deactivate();
    	}
    }

	void doCustomPostDeactivate() {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager != null) {
    		rtvManager.postDeactivate();
    	}
    }
	
	void doCustomUpdate() {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager != null) {
    		rtvManager.update();
    	}
    }
	
	/**
	 * Null when there is no custom manager or it supplies no message.
	 */
	public String getPreventUnloadMessage()
	{
		String msg = rtvManager != null ? rtvManager.getPreventUnloadMessage() : null;
		return msg;
	}

	/**
	 * Blocks unloading only for an active panel in the interactive UI with a displayable Swing
	 * panel, and only when the custom manager returns a non-empty message; that message is then
	 * shown in a dialog.
	 */
	protected boolean preventUnload()
	{
	   if (!activated) return false;

	   // no popups in command line mode
	   //
	   if (!(appMgr.getUI() instanceof GmsJRtViewUI) || GraphicsEnvironment.isHeadless())
	   {
	      return false;
	   }
	   
	   if (!(gmsPanel instanceof GmsJPanel) || !((GmsJPanel)gmsPanel).isDisplayable())
	   {
	      return false;
	   }
	   
	   final String msg = getPreventUnloadMessage();
	   if (msg != null && msg.length() != 0)
	   {
	      appMgr.getUI().invokeMessageDialog(msg);
	      return true;
	   }
	   
	   return false;
	}
	
    /**
     * Forwards a control-driven local variable change to the custom manager, unless custom
     * handling is disabled.
     */
    public void localVarUpdatedFromControl(String varName)
    {
    	if (((GmsRtViewAppManager)appMgr).initialized)
    		return;
    	
    	if (rtvManager != null) {
    		rtvManager.localVarUpdatedFromControl(varName);
    	}
    }

    /**
    * return an enumeration of the substitutions in the panel,
    * or null if none.
    */
    @Override
    public Enumeration getSubStrings()
    {
    	// Enumerates the cached key list from getAllVisSubs.
    	Vector subs = getAllVisSubs();
        return subs != null ? new GmsEnumerator(subs.elements()) : null;
    }

  	/**
  	 * Starts at a value that the first comparison is not expected to match, so the first call
  	 * builds the key list.
  	 */
  	private int cachedSubStringsModCount = -100;

    /**
     * Rebuilds the cached list only when the modification count changes. Because the count also
     * includes the app manager's option count for top-level panels, a change in the options
     * invalidates the cache as well.
     */
    private Vector<String> getAllVisSubs()
    {
        // cache the key list 
    	int currModCount = getSubStringListModCount();
        Vector<String> subs = cachedSubStrings;
        if (!(cachedSubStringsModCount == currModCount && subs != null))
        {
        	subs = new Vector<String>();
        	Enumeration enumSubs = _getSubStrings();
        	if (enumSubs != null)
        	{
        		while (enumSubs.hasMoreElements())
        		{
        			subs.add((String)enumSubs.nextElement());
        		}
        	}
        	cachedSubStrings = subs;
        	cachedSubStringsModCount = currModCount;
        }
        
        return subs;
    }

  	/**
  	 * @return the number of modifications to the key list
  	 */
  	@Override
  	public int getSubStringListModCount() {
  	   int count = super.getSubStringListModCount();
  	   if (parent == null) count += ((GmsRtViewAppManager)appMgr).optionCount;
   	   return count;
  	}

     /**
      * Child panels see only their own keys. A top-level panel lists its own keys first, then
      * option keys it does not define itself: panel {$a} and options {$a, $b} give $a, $b.
      */
     private Enumeration<String> _getSubStrings()
    {
    	Enumeration panelSubs = super.getSubStrings();
    	if (parent != null)
    		return panelSubs;
    	
        Enumeration optionSubs = appMgr.getSubStrings();
        
    	if (panelSubs != null && panelSubs.hasMoreElements())
    	{
    		if (optionSubs != null && optionSubs.hasMoreElements())
    		{
    			// combine substitutions from panel and options
    			Vector subs = new Vector();
    			while (panelSubs.hasMoreElements())
    			{
    				subs.addElement(panelSubs.nextElement());
    			}
    			
    			while (optionSubs.hasMoreElements())
    			{
    				String key = (String)optionSubs.nextElement();
    				if (getSubSimple(key) == null) {
    					subs.addElement(key);
    				}
    			}
    			
    	   		return new GmsEnumerator(subs.elements());
    		}
    		else
    		{
    			// use panel substitutions
    			return panelSubs;
    		}
    	}
    	else
    	{
    		// use options substitutions
    		return optionSubs;
    	}
    }
     
    @Override
    public String getSubValue(String key)
    {
       return getSubValue(key, true);
    }
    
    /**
     * Child panels look only at their own table. A top-level panel tries its own table, then a
     * mapped global variable (which marks the panel as having global references), then the app
     * manager.
     */
    private String getSubValue(String key, boolean checkGlobals)
    {
    	if (parent != null)
    		return super.getSubValue(key);
    	
    	// get substitution from panel if exists or else from global variables or options
    	String value1 = super.getSubValue(key);
    	if (value1 != null)
    		return value1;

    	// if searching for subs, we don't want to count this as a global ref.
        if (checkGlobals) {
        	// get substitution from global variable options
        	String value2;
        	if ((value2 = appMgr.localDs.getMappedGlobalVarValue(key, getGmsPanel())) != null) {
        		appMgr.setPanelHasGlobalRefs(getGmsPanel());
            	return value2;
            }
        }
    	
    	// get substitution from the application
    	return appMgr.getSubValue(key);
    }
    
    String getSubValueSuper(String key) {
    	return super.getSubValue(key);
    }

    /**
     * Compares without the global-variable lookup, so a plain equality check does not mark the
     * panel as holding global references; two nulls count as equal.
     */
    private boolean subValueEquals(String key, String value)
    {
    	String subValue = getSubValue(key, false);
    	return value == subValue || subValue != null && subValue.equals(value);
    }
    
    /**
     * Add a key-value pair to the substitution list
     * @param key The substitution string
     * @param value The string to substitute
     */
    @Override
    public void addSubstitution(String key, String value)
    {
    	// Default: update listeners here and in all child panels, and map the value to local and
    	// global variables.
    	addSub(key, value, ListenerUpdateMode.PANEL_AND_CHILDREN, VarMapMode.ALL);
    }

    /**
     * Stores the value and maps it to variables, but leaves every listener alone.
     */
    public void addSubstitutionNoListeners(String key, String value)
    {
       addSub(key, value, ListenerUpdateMode.NONE, VarMapMode.ALL);
    }

    /**
     * Updates only this panel's listeners and does not touch local variables.
     */
    public void addSubstitutionNoLocalVar(String key, String value)
    {
       addSub(key, value, ListenerUpdateMode.PANEL, VarMapMode.NONE);
    }

    void addSubstitutionNoLocalVarOnAll(String key, String value)
    {
       addSub(key, value, ListenerUpdateMode.PANEL_AND_CHILDREN, VarMapMode.NONE);
    }

    /**
     * While the current thread is flagged by setCompoSetVarFlag, only panel-local variables are
     * updated and globals are left alone.
     */
    void addSubFromComposite(String key, String value)
    {
       long xThreadId = Thread.currentThread().getId();
       boolean xThreadFlag = compoSetThreadIds.contains(xThreadId);
       addSub(key, value,
          ListenerUpdateMode.PANEL_AND_CHILDREN,
          xThreadFlag ? VarMapMode.LOCAL_ONLY : VarMapMode.ALL);
    }
    
    public void addSubSimple(String key, String value) {
        super.addSubstitution(key, value);
    }
    
    private enum ListenerUpdateMode { NONE, PANEL, PANEL_AND_CHILDREN }
    
    private enum VarMapMode { NONE, LOCAL_ONLY, ALL }

    /**
     * A null key or value is ignored.
     */
    private void addSub(String key, String value,
          ListenerUpdateMode lumode, VarMapMode mmode)
    {
        if (key == null || value == null) return;
    	
    	Vector keys = new Vector(1);
    	keys.add(key);
    	Vector values = new Vector(1);
    	values.add(value);
    	
    	addSubs(keys, values, lumode, mmode);
    }

    /**
     * Add Vectors of key-value pairs to the substitution list
     * @param keys The Vector of substitution strings
     * @param values The Vector of strings to substitute
     */
    public void addSubstitutions(Vector<String> keys, Vector<String> values)
    {
    	addSubs(keys, values, ListenerUpdateMode.PANEL_AND_CHILDREN, VarMapMode.ALL);
    }

    /** add substitution vector without changing any listeners in the system. */
    public void addSubstitutionsNoListeners(Vector keys, Vector values)
    {
    	addSubs(keys, values, ListenerUpdateMode.NONE, VarMapMode.ALL);
    }

    /** add substitution vector to panel only without changing any listeners. */
    void applySubstitutionsNoListeners(Vector keys, Vector values)
    {
    	addSubstitutionsNoListeners(keys, values);
    }

    /**
     * Keys and values are read pairwise, so values must be at least as long as keys, and each key
     * must be non-null. Pairs whose value equals the key or equals the current value are dropped:
     * for keys [$a, $b] and values [$a, 2] with $b already 2, nothing remains and the method
     * returns before touching any listener.
     */
    private void addSubs(Vector<String> keys, Vector<String> values,
    		ListenerUpdateMode lumode, VarMapMode mmode)
    {
        if (keys == null) return;
        if (values == null) return;
        
        int keysSize = keys.size();
        Vector newKeys1 = null, newValues1 = null;
        for (int i=0;i<keysSize;++i)
        {
        	String key = keys.get(i);
			String value = values.get(i);
			if ( !key.equals(value)
					&& !subValueEquals(key, value) )
			{
				if (newKeys1 == null) {
					newKeys1 = new Vector(keysSize);
					newValues1 = new Vector(keysSize);
				}
				newKeys1.add(key);
				newValues1.add(value);
			}
        }
        
        if (newKeys1 == null) return;
        keys = newKeys1;
        values = newValues1;

        // while listeners are being added, only update this panel
        if (addingListeners && lumode == ListenerUpdateMode.PANEL_AND_CHILDREN)
        	lumode = ListenerUpdateMode.PANEL;

        // remove existing listeners
        Vector panels = null;
        // Listeners are detached while the old values are still in place and reattached after the
        // new values are stored, for this panel's affected objects and, when asked, for every
        // child panel.
        if (lumode != ListenerUpdateMode.NONE)
        {
            removeAffectedListeners(keys);
            
        	if (lumode == ListenerUpdateMode.PANEL_AND_CHILDREN)
        		panels = getAllChildPanels();
        	if (panels != null) {
        		for (GmsRtViewPanel panel : (Vector<GmsRtViewPanel>)panels) {
        			panel.removeAllListeners(keys);
        		}
            }
        }

        Vector<GmsRtViewLocalDataObject> vars = null;
        
        // ALL includes global variables; LOCAL_ONLY maps to panel variables only; NONE leaves
        // variables as they are.
        if (mmode == VarMapMode.ALL)
        {
        	vars = getLocalVars(true);
        }
        else if (mmode == VarMapMode.LOCAL_ONLY)
        {
        	vars = getLocalVars(false);
        }
        
        for (int i = 0; i < keys.size(); i++)
        {
        	 String key = (String)keys.get(i);
        	 String value = (String)values.elementAt(i);
        	 
             super.addSubstitution(key, value);

             if (vars != null)
             {
                mapSubToLocalVar(key, value, vars);
             }
        }

        // add listeners
        if (lumode != ListenerUpdateMode.NONE)
        {
            addAffectedListeners(keys);
            
        	if (panels != null) {
        		for (GmsRtViewPanel panel : (Vector<GmsRtViewPanel>)panels) {
        			panel.addAllListeners(keys);
        		}
            }
        }

        // Only an active panel asks for new data; during loading or activation the caller requests
        // it once.
        if (activated)
           updateDataForNewListeners();
    }

    /**
     * Asks the app manager to fetch data for listeners that have just been attached.
     */
    private void updateDataForNewListeners()
    {
       appMgr.updateDataForNewListeners(null);
    }

    /**
     * Returns early when getSubValue finds nothing, and that lookup includes globals and app
     * options. Listeners for the key are detached here and in all child panels, the entry is
     * removed, and the listeners are reattached so that they pick up the fallback value.
     */
    @Override
    public void removeSubstitution(String key)
    {
        if (key == null) return;
        if (getSubValue(key) == null) return;
        
		Vector keys = new Vector();
		keys.addElement(key);

		removeAllListeners(keys);
		Vector panels = getAllChildPanels();
		for (int i=0;i<panels.size();++i)
		   ((GmsRtViewPanel)panels.elementAt(i)).removeAllListeners(keys);

		removeSubstitutionNoListeners(key);

		addAllListeners(keys);
		for (int i=0;i<panels.size();++i)
		   ((GmsRtViewPanel)panels.elementAt(i)).addAllListeners(keys);
    }

    /**
     * Removes only this panel's entry and changes no listeners.
     */
    public void removeSubstitutionNoListeners(String key)
    {
        if (key == null) return;
        if (getSubValue(key) == null) return;
		super.removeSubstitution(key);
    }

    /**
     * Only keys that currently resolve to a value get their listeners refreshed; every key in the
     * list is still passed on for removal.
     */
    public void removeSubstitutions(Vector keys)
    {
    	if (keys == null) return;
    	
    	// collect keys that currently have a substitution
        Vector usedKeys = new Vector();
        for (int i=0;i<keys.size(); ++i)
        {
        	String key = (String)keys.elementAt(i);
            if (getSubValue(key) != null) usedKeys.addElement(key);
        }
 
		// remove listeners for removed substitutions
		removeAllListeners(usedKeys);
		Vector panels = getAllChildPanels();
		for (int i=0;i<panels.size();++i)
	   		((GmsRtViewPanel)panels.elementAt(i)).removeAllListeners(usedKeys);

		// remove substitutions
		for (int i=0;i<keys.size();++i)
		{
			String key = (String)keys.elementAt(i);
			removeSubstitutionNoListeners(key);
		}

		// add listeners
		addAllListeners(usedKeys);
		for (int i=0;i<panels.size();++i)
	   		((GmsRtViewPanel)panels.elementAt(i)).addAllListeners(usedKeys);
    }


    /** remove substitution vector without changing any listeners in the system. */
    public void removeSubstitutionsNoListeners(Vector keys)
    {
    	if (keys == null) return;
   		for (int i=0;i<keys.size();++i)
		{
			String key = (String)keys.elementAt(i);
            if (getSubValue(key) != null)
            {
               super.removeSubstitution(key);
            }
		}
    }

    /**
     * Remove all substitutions from the list.
     */
  public void removeAllSubstitutions()
  {
     removeAllSubstitutions(null);
  }

  /**
   * After all entries are cleared, local variables go back to their initial values, except "__x"
   * for each key x in the list: keeping ["$h"] leaves "__$h" at its current value.
   */
  void removeAllSubstitutions(Vector subsToKeepKeys)
  {
    clearSubs();

     // reset local vars to their initial values
      restoreAllLocalVarInitValues(subsToKeepKeys);
  }

    /**
     * Parses "key:value" pairs and stores them without changing listeners.
     */
    private void applyStringSubs(String strSubs)
    {
        Vector subs = new Vector();
        Vector values = new Vector();
        parseSubStrings(strSubs, subs, values);
    	addSubstitutionsNoListeners(subs, values);
    }

    public void applyStringAndTableSubs(String strSubs, GmsNetObject obj) {
        Vector subs = new Vector();
        Vector values = new Vector();
        getStringAndTableSubs(strSubs, obj, subs, values);
    	addSubstitutionsNoListeners(subs, values);
    }
    
    /**
     * Builds substitutions for a drill-down from obj's table selection and then from the string.
     * Values that name another key in the list take that key's value: "$a:$b $b:5" turns $a into
     * 5. Any other value that is a substitution key of obj's panel takes that panel's value. A key
     * whose value is its own name, as in "$a:$a", skips the first rule.
     */
    public void getStringAndTableSubs(String strSubs, GmsNetObject obj, Vector subs, Vector values) {
        GmsRtViewPanel parentPanel = this;
    	if (obj != null) {
    		parentPanel = (GmsRtViewPanel) getRunPanelFromPanel(obj.getPanel());
    		if (parentPanel == null)
    			parentPanel = this;
            getIconTableSubs((GmsRtObject)obj, subs, values);
    	}

        if (strSubs != null)
        	parseSubStrings(strSubs, subs, values);
		// Find chained or unconnected subs
        for (int i=0; i<subs.size(); ++i)
        {
        	String key = (String)subs.elementAt(i);
        	String val = (String)values.elementAt(i);

        	boolean usedGblSub = false;
        	int idx = getIndexOfValue(subs, values, val);
        	if (idx >= 0) {
        		// alias to substitution provided - make sure it's not an alias to itself
        		String v = (String)values.elementAt(idx);
        		if (!key.equals(v)) {
        			values.setElementAt(v, i);
        			usedGblSub = true;
            	}
        	}
        	if (!usedGblSub) {
	        	// otherwise resolve the value as a substitution of the object's panel
	        	String newVal = parentPanel.getSubValue(val);
	        	if (newVal != null) {
	        		values.setElementAt(newVal, i);
	        	}
        	}
        }
    }
    
    /**
     * Returns the index of the first key equal to val, or -1.
     */
    private int getIndexOfValue(Vector subs, Vector values, String val) {
    	if (subs == null) return -1;
    	if (val == null || subs.size() == 0) return -1;
    	
        for (int i=0; i<subs.size(); ++i) {
        	String key = (String)subs.elementAt(i);
        	String v = (String)values.elementAt(i);

        	if (val.equals(key))
        		return i;
        }
    	
    	return -1;
    }
    
    /**
     * Reads "key:value key:value" text. Delimiters come back as tokens, so extra spaces are
     * skipped before a key, the colon is discarded, and GmsRtViewDs.nextString reads the value. A
     * key is kept only when a token follows its colon.
     */
    public static void parseSubStrings(String str, Vector subs, Vector values)
    {
    	if (str == null || str.equals(""))
    		return;
    	
    	str = str.trim();
    	
    	StringTokenizer st = new StringTokenizer(str, ": ", true);
    	String tok = null;

    	while (st.hasMoreTokens()) {
    		tok = (String) st.nextToken();
    		if (tok.equals(" ")) {
    			while (st.hasMoreTokens()) {
    				tok = (String) st.nextToken();
    				if (!tok.equals(" "))
    					break;
    			}
    		}
   		
    		if (st.hasMoreTokens())
    			st.nextToken();    			// ignore ':'
    		if (st.hasMoreTokens()) {
    			subs.addElement(tok);
				values.addElement(GmsRtViewDs.nextString(st, true));
    		}
    		if (st.hasMoreTokens())
    			tok = (String) st.nextToken();    			// ' '
   		}
    	
    }

    /**
     * Inverse of parseSubStrings for alternating names and values. A trailing unpaired name is
     * dropped; empty or null values become ''; values with ':' or a space are quoted, with inner
     * single quotes escaped first. {"$a","x y","$b",""} gives "$a:'x y' $b:''".
     */
    public static String formatSubStrings(String[] nameAndValues)
    {
    	if (nameAndValues == null || nameAndValues.length < 2)
    		return "";
    	
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i+1 < nameAndValues.length; i+=2) {
    		if (i > 0) sb.append(" ");
    		
    		String name = nameAndValues[i];
    		String value = nameAndValues[i+1];
    		sb.append(name);
    		sb.append(":");
    		
    		if (value == null || value.length() == 0) {
    			value = "''";
    		} else {
    			if (value.contains(":") || value.contains(" ")) {
    				if (value.contains("'")) {
    					value = GmsRtViewDs.escapeSingleQuotes(value);
    				}
    				value = "'" + value +"'";
    			}
    		}
    		sb.append(value);

    	}
    	return sb.toString();
    }
    
    /**
     * When the icon names a selected table, subs come only from that table. If the table data is
     * missing, drill-down select mode 2 still lets the selected value be used. Otherwise each
     * variable of the type below that has both a data attachment string and table data adds its
     * own subs.
     */
    public void getIconTableSubs(GmsRtObject obj, int[] selectedRows, int selectedColumn, Vector subs, Vector values) {
    	GmsAppObject icon = obj.getIcon();
    	if (!(icon instanceof GmsTableVariables) || selectedRows == null)
    		return;
    	
    	String drilldownColumnSubsAttr = ((GmsAppObject)icon).getGmsStringVar("drillDownColumnSubs");
    	String tableVar = ((GmsAppObject)icon).getGmsStringVar("__selectedTableName");
    	if (tableVar != null && tableVar.length() > 0) {
        	String drilldownSrc = obj.getDsString(tableVar, true);
		    GmsTabularData tableData = (GmsTabularData)((GmsAppObject)icon).getGmsArrayVar(tableVar);
		    boolean usesSelectedValue = false;
		    if (tableData == null) {
		    	usesSelectedValue = ((GmsAppObject)icon).getGmsIntVar("drillDownSelectMode") == 2;
		    }
		    if (tableData != null || usesSelectedValue) {
		    	GmsRtViewDs._getTableSubs(drilldownSrc, tableData, selectedRows, selectedColumn, drilldownColumnSubsAttr, subs, values, usesSelectedValue);
		    	return;
		    }
        }
        
        String varNames[] = ((GmsAppObject)icon).getGmsVarNames();
        int varTypes[] = ((GmsAppObject)icon).getGmsVarTypes();
        if (varNames == null || varTypes == null)
        	return;
        
        for(int v=0;v<varTypes.length; ++v) {
        	// tabular data variables only
        	if (varTypes[v] != 32768)
        		continue;

    		tableVar = varNames[v];
        	String drilldownSrc = obj.getDsString(tableVar, true);
        	if (drilldownSrc == null) {
        		continue;
        	}
			GmsTabularData tableData = (GmsTabularData)((GmsAppObject)icon).getGmsArrayVar(tableVar);
			if (tableData == null) {
				continue;
			}
		    GmsRtViewDs.getTableSubs(drilldownSrc, tableData, selectedRows, selectedColumn, drilldownColumnSubsAttr, subs, values);
        }
    }
    
    /**
     * Without a selectedRows array, the single __selectedIndex row stands in for the selection.
     */
    public void getIconTableSubs(GmsRtObject obj, Vector subs, Vector values) {
    	GmsAppObject icon = obj.getIcon();
    	if (!(icon instanceof GmsTableVariables))
    		return;
    	
    	int selectedColumn = ((GmsAppObject)icon).getGmsIntVar("__selectedColumn");
		int selectedRows[] = (int[]) ((GmsAppObject)icon).getGmsArrayVar("selectedRows");
    	if (selectedRows == null || selectedRows.length == 0) {
    		selectedRows = new int[] { ((GmsAppObject)icon).getGmsIntVar("__selectedIndex") };
    	}

    	getIconTableSubs(obj, selectedRows, selectedColumn, subs, values);
    }
        
    /**
     * Drill-down subs come first; keys of obj's own panel are then added only where the drill-down
     * did not set them, so drill-down values win. obj must be non-null and belong to a runtime
     * panel.
     */
    public void getDrilldownAndPanelSubs(String strSubs, GmsNetObject obj, Vector subs, Vector values) {
    	
    	getStringAndTableSubs(strSubs, obj, subs, values);
        for (int i=0; i<subs.size(); ++i) {
        	String key = (String)subs.elementAt(i);
        	String val = (String)values.elementAt(i);
        }
        
        GmsRtViewPanel objPanel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(obj.getPanel());
    	Enumeration pitr = objPanel.getSubStrings();
    	
    	while(pitr.hasMoreElements()) {
    		String key = (String)pitr.nextElement();
    		String val = (String)objPanel.getSubValue(key);

    		if (subs.contains(key))
        		continue;
    			
    		subs.addElement(key);
    		values.addElement(val);
    	}
    }
    
    /**
     * Collects keys whose given value differs from the current one; null values are skipped. With
     * addAllParentSubs, every key of this panel is listed first. The result is false whenever keys
     * is empty, even if keys were added that way.
     */
    boolean getDiffSubs(boolean addAllParentSubs, Vector<String> keys, Vector<String> values, Vector<String> diffSubs) {
    	if (addAllParentSubs) {
        	Enumeration itr = getSubStringsSimple();
        	if (itr != null)
	        	while (itr.hasMoreElements()) {
	        		((Vector)diffSubs).add(itr.nextElement());
	    		}
    	}
    	
    	int numItems = 0;
    	if (keys != null) numItems = keys.size();
    	if (numItems == 0)
    		return false;
    	
        for (int i=0; i<numItems; ++i) {
        	String key = keys.get(i);
        	String val = values.get(i);
        	
        	if (val != null) {
	        	String value = getSubValue(key);
	        	boolean diff = (value == null || !val.equals(value));
	        	if (diff && !diffSubs.contains(key))
	        		diffSubs.add(key);
        	}
        }

        return diffSubs.size() > 0;
    }
    
    public void addAllListeners()
    {
    	addAllListeners(null);
    }
    
    /*
     * Add all data-attached listeners to the model variables and the objects of the panel.
     */
    public void addAllListeners(Vector subs)
    {
    	try {
	    	if (subs == null) {
	    		addingListeners = true;
	    		if (listenerObjects == null)
	    			listenerObjects = new Vector();
	    	}
    	
	    	if (modelVars != null)
	    		modelVars.addListenersAndApplyData(subs, appMgr.getDsManager(), appMgr.dataServerFlag);
	    	
	    	GmsNetGraph ng = getNetGraph();
	    	if (ng == null) return;
	
	    	addListeners(ng.getNetNodes(), subs, appMgr.getDsManager(), appMgr.dataServerFlag);
	    	addListeners(ng.getNetLinks(), subs, appMgr.getDsManager(), appMgr.dataServerFlag);
    	}
    	finally {
    		addingListeners = false;
    		listenerObjects = null;
    	}
    }
    
    /**
     * Each object is recorded once, so later substitution changes within the pass update it only
     * once.
     */
    private void addListeners(Vector objs, Vector subs, GmsRtViewDsManager mds, boolean dataServerFlag)
    {
       if (objs == null) return;
       for (int i = 0; i < objs.size(); i++)
       {
          GmsRtObject obj = (GmsRtObject)objs.get(i);
          obj.addListenersAndApplyData(subs, mds, dataServerFlag);
          if (listenerObjects != null && !listenerObjects.contains(obj))
        	  listenerObjects.add(obj);
       }
    }
    
    /**
     * Attaches listeners for every key on a single object.
     */
    public void addListenersAndApplyData(GmsRtObject obj)
    {
    	if (obj == null) return;
    	obj.addListenersAndApplyData(null, appMgr.getDsManager(), appMgr.dataServerFlag);
    }

    /*
     * Remove all data-attached listeners from the model variables and the objects of the panel.
     */
    public void removeAllListeners()
    {
    	removeAllListeners((Vector)null);
    }

    /**
     * Null keys remove every listener from the model variables, nodes and links.
     */
    public void removeAllListeners(Vector keys)
    {
    	if (modelVars != null)
    		modelVars.removeListeners(keys, appMgr.getDsManager(), appMgr.dataServerFlag);

    	GmsNetGraph ng = getNetGraph();
    	if (ng == null) return;
    	
    	removeListeners(ng.getNetNodes(), keys, appMgr.getDsManager(), appMgr.dataServerFlag);
    	removeListeners(ng.getNetLinks(), keys, appMgr.getDsManager(), appMgr.dataServerFlag);
    }
    
    private void removeListeners(Vector objs, Vector keys, GmsRtViewDsManager mds, boolean dataServerFlag)
    {
       if (objs == null) return;
       for (int i = 0; i < objs.size(); i++)
       {
          ((GmsRtObject)objs.get(i)).removeListeners(keys, mds, dataServerFlag);
       }
    }
    
    /**
     * Detaches all listeners from a single object.
     */
    public void removeAllListeners(GmsRtObject obj)
    {
    	if (obj == null) return;
		obj.removeListeners((Vector)null, appMgr.getDsManager(), appMgr.dataServerFlag);
    }
    
    /**
     * During a full pass only the objects already attached are affected; at any other time the
     * whole panel is.
     */
    private void removeAffectedListeners(Vector keys) {
    	if (listenerObjects != null) {
    		removeListeners(listenerObjects, keys, appMgr.getDsManager(), appMgr.dataServerFlag);
        } else {
        	removeAllListeners(keys);
        }
    }
    
    private void addAffectedListeners(Vector keys) {
    	if (listenerObjects != null) {
	  	   addListeners(listenerObjects, keys, appMgr.getDsManager(), appMgr.dataServerFlag);
        } else {
        	addAllListeners(keys);
        }
    }
    
    /**
     * Mouse and object listeners are added only when no net editor is present; message listeners
     * always are, and the panel joins the global run-panel table.
     */
    @Override
    public void setPanels(Container mainPanel, GmsPanelType gmsPanel)
    {
        this.mainPanel = mainPanel;
        this.gmsPanel = gmsPanel;
        if (netEditor == null)
        {
            this.gmsPanel.addGmsMouseListener(this);
            this.gmsPanel.addGmsMouseMotionListener(this);
            this.gmsPanel.addGmsObjectListener(this);
        }
        this.gmsPanel.addGmsMessageListener(this);
        addRunPanel(this);
    }
    
    @Override
    public void setPanels(Container mainPanel, GmsPanelType gmsPanel, GmsPanelType sPanel)
    {
        this.mainPanel = mainPanel;
        this.gmsPanel = gmsPanel;
        this.sPanel = sPanel;
        if (netEditor == null)
        {
            this.gmsPanel.addGmsMouseListener(this);
            this.gmsPanel.addGmsMouseMotionListener(this);
            this.gmsPanel.addGmsObjectListener(this);
        }
        this.gmsPanel.addGmsMessageListener(this);
        addRunPanel(this);
    }
    
    /*
     * Gets all opened display panels that are dependent on this panel.
     */
    public Vector<GmsRtViewPanel> getAllChildPanels()
    {
    	Vector panels = new Vector();
    	Enumeration enumRunPanels = GmsRunPanel.getAllRunPanels();
    	while (enumRunPanels.hasMoreElements())
    	{
    		GmsRunPanel runPanel = (GmsRunPanel)enumRunPanels.nextElement();
    		if (!(runPanel instanceof GmsRtViewPanel)) 
    			continue;
    		GmsRtViewPanel rtvPanel = (GmsRtViewPanel) runPanel;
    		if (rtvPanel == this) 
    			continue;
    		if (rtvPanel.hasParent(this)) {
    			panels.addElement(rtvPanel);
    		}
    	}    	
    	return panels;
    }
    
    /**
     * A null argument matches any panel. The walk casts each parent, so every ancestor must be a
     * GmsRtViewPanel.
     */
    private boolean hasParent(GmsRtViewPanel parentPanel)
    {
    	if (parentPanel == null)
    		return true;
    	GmsRtViewPanel child = this;
    	while (child.parent != null)
    	{
    		if (parentPanel == child.parent)
    			return true;
    		
    		child = (GmsRtViewPanel)child.parent;
    	}
    	
    	return false;
    }

    // close all forms opened from this form
    public void closeSubPanels()
    {

    	Enumeration runPanels = GmsRunPanel.getAllRunPanels();
        while (runPanels.hasMoreElements())
        {
           GmsRunPanel runPanel = (GmsRunPanel)runPanels.nextElement();
           
           if (!(runPanel instanceof GmsRtViewPanel)) continue;
           
           GmsRtViewPanel rtvPanel = (GmsRtViewPanel) runPanel;
           if (rtvPanel.parent == this)
              rtvPanel.closeParentFrame();
        }

    }

    /**
     * Climbs the container hierarchy to the first Dialog or Frame and disposes that window;
     * nothing happens if there is none.
     */
    public void closeParentFrame()
    {
       GmsPanelType panel = getGmsPanel();
       if (panel == null) return;
       
       Container parent = (Container)panel;
       do
       {
          parent = parent.getParent();
       } while ((parent != null) && !((parent instanceof Dialog) || (parent instanceof Frame)));

       if (parent != null)
       {
    	   ((Window)parent).dispose();
       }
    }

    /**
     * Same climb as closeParentFrame; returns null when no Dialog or Frame encloses the panel.
     */
    public Window getParentWindow()
    {
    	GmsPanelType panel = getGmsPanel();
    	if (panel == null) return null;

    	Container parent = (Container)panel;
    	do {
    		parent = parent.getParent();
    	} while ((parent != null) && !((parent instanceof Dialog) || (parent instanceof Frame)));

    	return (Window)parent;
    }
    
	/**
	 * Resolves the name as setRtViewNameOnRunPanel does: a URL is used as given, a URL base path
	 * is simply concatenated with the name, and anything else is a File relative to rp's path. A
	 * custom file handler decides first. An applet returns true when readability is not required;
	 * URLs, applets and Web Start are tested by opening a reader; everything else by File.canRead.
	 */
	public static boolean rtvFileCanBeRead(GmsRunPanel rp, String rtvFile, boolean mustBeReadable, GmsCustomFileHandler fileHandler) {
	    if (rtvFile == null)
		    return false;
	
	    File file1 = null;
	    String newFilename = null;
	    String rpPath = null;
	    
	    rpPath = rp != null ? rp.getPath() : null;
	    
	    if (isURL(rtvFile))
	    {
	    	newFilename = rtvFile;
	    }
	    else if (isURL(rpPath))
	    {
	    	newFilename = rpPath + rtvFile;
	    }
	    else
	    {
		    file1 = new File(rtvFile);
	        if (!file1.isAbsolute() && rpPath != null)
	        {
	      	  file1 = new File(rpPath,rtvFile);
	        }
		    newFilename = file1.getPath();
	    }
	    
	    boolean readable = false;
		if (fileHandler != null && fileHandler.isFileHandled(newFilename)) {
			readable = fileHandler.isFileReadable(newFilename);
		}
		else if (GMS.isApplet() && !mustBeReadable)
		{
			readable = true;
		}
	    else if (isURL(newFilename) || GMS.isApplet() || GMS.getJWSCodeBase() != null)
	    {
	    	// For URLs, applets and Web Start, try opening a buffered reader
	    	BufferedReader reader = GMS.openBufferedReader(newFilename);  // need to try reading file
	        if (reader != null) {
	        	GMS.closeBufferedReader(reader);
	            readable = true;
	        }
	    }
	    else
	    {
	    	try {
	    	    readable = file1.canRead();
	    	} catch (Exception ex) {
	    		System.out.println("ERROR: " + ex);
	    	}
	    }
	    
        return readable;
	}

    public void setRtViewNameOnRunPanel(GmsRunPanel rtv, String rtvFile)
        throws java.io.FileNotFoundException
    {
    	this.setRtViewNameOnRunPanel(rtv, rtvFile, false);
    }

    public void setRtViewNameOnRunPanel(GmsRunPanel rtv, String rtvFile, boolean reuseOldTemplate)
        throws java.io.FileNotFoundException
    {
    	this.setRtViewNameOnRunPanel(rtv, rtvFile, reuseOldTemplate, true);
    }

    /**
     * Three of the overloads fill in defaults: no template reuse, resizing on, and no substitution
     * string.
     */
    public void setRtViewNameOnRunPanel(GmsRunPanel panel, String runPanelFile, boolean templateFlag, boolean resizePanel)
        throws java.io.FileNotFoundException
    {
    	setRtViewNameOnRunPanel(panel, runPanelFile, null, templateFlag, resizePanel);
    }
    
    /**
     * Resolves the name, sets this panel's path and loads from a substitution string, from the
     * template cache or from the file. If the resolved name is not found, the raw name is tried
     * once; if that fails too, the first exception is rethrown.
     */
    public void setRtViewNameOnRunPanel(GmsRunPanel panel, String runPanelFile,
    		String subsString, boolean templateFlag, boolean resizePanel)
    	throws java.io.FileNotFoundException
    {
        if (runPanelFile == null) return;
        
        clearPanelProps();
        
        String osFilename = runPanelFile;
        
        String rpPath = null;
        File file1 = null;
        
        if (panel != null)
        	rpPath = panel.getPath();
    	String newFilename = null;
        
        if (isURL(runPanelFile))
        {
        	newFilename = runPanelFile;
        	setPath(getURLPath(newFilename));
        }
        else if (isURL(rpPath))
        {
        	newFilename = rpPath + runPanelFile;
        	setPath(getURLPath(newFilename));
        }
        else
        {
    	    file1 = new File(runPanelFile);
            if (!file1.isAbsolute() && rpPath != null)
            {
            	file1 = new File(rpPath, runPanelFile);
            }
            // With a parent directory the path gets a trailing separator and the recorded name
            // becomes the resolved path; a bare name clears the path.
            if (file1.getParent() != null)
            {
               setPath(file1.getParent() + File.separator);
               runPanelFile = file1.getPath();
            }
            else
            {
            	setPath(null);
            }
    	    newFilename = file1.getPath();
        }
        
        try {
        	if (subsString != null) {
			     loadDisplayFromString(newFilename, this, subsString);
        	}
        	else {
	        	// modTime stays 0 for URLs and applets, and 0 is not greater than any cached time,
	        	// so any cached entry counts as current there.
	        	if (templateFlag) {
	        		long modTime = 0;
	        		if (!GMS.isApplet()) {
		        		if (file1 != null)
		        			modTime = file1.lastModified();
	        		}
	        		loadDisplayFromCacheOrFile(modTime, newFilename);
	        	} else {
	        		loadDisplayFromFile(newFilename, this);
	        	}
        	}
	    } catch (FileNotFoundException ex) {
		    try {	    
	        	if (templateFlag) {
	        		loadDisplayFromCacheOrFile(0, osFilename);
	        	} else {
	        		loadDisplayFromFile(osFilename, this);
	        	}
		    	runPanelFile = osFilename;
		    } catch (FileNotFoundException ex2) {
		    	throw ex;
		    }
	    }
        
        rtvFileName = runPanelFile;
        addSubstitutionNoListeners("$currentDisplay", rtvFileName);

        // alignment calculation for all multiple link networks
        GmsNetGraph netGraph = getNetGraph();
        // Links between the same pair of nodes are laid out again after each load.
        GmsNetLink.doMultipleLinkLayout(
        		netGraph.getNetLinks(),
				netGraph.getNetNodes());
        
        if (resizePanel) {
	        applyResizeModeToPanel();
        }
        
        // Only the main panel notifies; when a deferred navNotify is queued, that notification
        // covers this one.
        if (this == appMgr.mainRtvPanel && !navNotifyPending) {
        	appMgr.notifyDrillDownPanel(this, false);
        }
    }

    /**
     * Puts every per-display property back to its default before another display's properties are
     * read.
     */
    private void clearPanelProps() {
        dockFillColumns = 0;
        dockFillRows = 1;
        resizeMode = 0;
        styleSheetNames = null;
        styleSheetNamesWithPath = null;
        useAppStyleSheet = true;
        modelVars.removeAllStyleOverrides();
	}

	/**
	 * Only http, https and ftp prefixes count as URLs; null is not a URL.
	 */
	static boolean isURL(String name)
    {
     return name != null && (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("ftp:"));
    }

    /**
     * Keeps everything up to and including the last '/': "x/y/z.rtv" gives "x/y/"; a name without
     * '/' gives null.
     */
    static String getURLPath(String name)
    {
       if (name == null) return null;
       int i = name.lastIndexOf("/");
       if (i < 0) return null;
       return name.substring(0, i + 1);
    }

    /**
     * Model variables are detached from the data manager before being bound to the new model, so
     * no listener still points at the old owner.
     */
    @Override
    public void setModel(GmsModelCode model)
    {
       modelVars.removeListeners(null, appMgr.getDsManager(), appMgr.dataServerFlag);
       modelVars.setOwner(model);
       super.setModel(model);
       if (gmsPanel instanceof GmsJScrollPanel)
       {
          GmsJScrollPanel scrollPanel = (GmsJScrollPanel) gmsPanel;
          if (scrollPanel.getCenterFlag())
          {
             model.setGmsVarFromString("__shadowFlag", "1");
          }
       }
    }

    /**
     * set the display contained in this panel to a new one
     *
     * @param rtv the new display (.rtv) name
     * @param subsString substitutions for the new display
     * @param reuseOldTemplate whether a cached template may be used
     * @exception java.io.FileNotFoundException
     */
    public void setDisplay(String rtv, String subsString, boolean reuseOldTemplate)
    	throws FileNotFoundException
    {
    	appMgr.setRtvFileOnExistingPanel(this, null,
             rtv, subsString, reuseOldTemplate, null, false, false);
    }

    /**
     * Sends "panel_closed" to this panel, which falls through to the superclass message handling.
     */
    public void dispose()
    {
       invokeMessage("panel_closed", this);
    }
    
    /* Map substitution variables to local variables and back.
     */
    public void mapSubsToLocals()
    {
    	Vector<GmsRtViewLocalDataObject> vars = getLocalVars(true);
    	if (vars == null)
    		return;
    	
    	Enumeration e = getSubStrings();
    	while(e != null && e.hasMoreElements()) {
    		String name = (String)e.nextElement();
    		mapSubToLocalVar(name, getSubValue(name), vars);
    	}

    	// Now map local vars back to substitutions,
    	// skipping globals that are hidden by a local var of the same name
    	for (GmsRtViewLocalDataObject varObj : vars) {
    		if (!varObj.isGlobal() || getLocalVar(vars, varObj.getName()).isGlobal()) {
        		mapLocalVarToSub(varObj);
    		}
    	}
    }

	/**
	 * Only a variable named "__" + key is touched ("$host" maps to "__$host"), and only when its
	 * value differs, which avoids needless applyData calls.
	 */
	private void mapSubToLocalVar(String key, String value, Vector<GmsRtViewLocalDataObject> vars) {
		if (key == null || key.length() == 0 || value == null || vars == null)
			return;
		
		GmsRtViewLocalDataObject var = getLocalVar(vars, "__" + key);
		if (var != null) {
			if (!value.equals(getLocalVarValue(var))) {
				setLocalVarValue(var, value);
			}
		}
	}
	
	/**
	 * Maps "__$host" back to "$host". The substitution is stored without listener updates or
	 * variable mapping, so the value does not bounce back into the variable.
	 */
	private void mapLocalVarToSub(GmsRtViewLocalDataObject var) {
		String varName = var.getName();
		if (!varName.startsWith("__"))
			return;
		
		String key = varName.substring(2, varName.length());
		String value = getLocalVarValue(var);
		if (subValueEquals(key, value)) return;
		
		addSub(key, value, ListenerUpdateMode.NONE, VarMapMode.NONE);
	}
	
    /*
     * Local Variable Datasource
     */
	public GmsRtViewLocalDs getLocalDs() {
		return appMgr.localDs;
	}

    public Vector<GmsRtViewLocalDataObject> getLocalVars() {
    	return getLocalVars(false);
    }
	
    /**
     * Null when the app manager has no local data source.
     */
    public Vector<GmsRtViewLocalDataObject> getLocalVars(boolean includeGlobals) {
    	if (getLocalDs() == null) return null;
    	return getLocalDs().getDataObjectsForPanel(getGmsPanel(), includeGlobals);
    }
    
    /**
     * A name starting with "$" that has no variable of its own falls back to "__" + name: "$host"
     * is found as "__$host".
     */
    public GmsRtViewLocalDataObject getLocalVar(String varName)
    {
    	if (varName == null || varName.equals("")) 
    		return null;
    	
    	GmsRtViewLocalDs ds = getLocalDs();
    	if (ds == null) 
    		return null;
    	
    	GmsRtViewLocalDataObject dsObj = (GmsRtViewLocalDataObject) ds.getDataObjectByKey(getGmsPanel(), varName, false);
    	if (dsObj == null && varName.startsWith("$")) {
        	dsObj = (GmsRtViewLocalDataObject) ds.getDataObjectByKey(getGmsPanel(), "__" + varName, false);    		
    	}
    	return dsObj;
    }

    public GmsRtViewLocalDataObject getLocalVar(Vector<GmsRtViewLocalDataObject> vars, String varName)
    {
    	if (varName == null || varName.equals("") || vars == null)
    		return null;
    	
    	for (GmsRtViewLocalDataObject varObj : vars) {
    		if (varName.equals(varObj.getName()))
    			return varObj;
    	}
    	return null;
    }

    public String getLocalVarValue(String varName) {
    	if (varName == null || varName.equals("")) 
    		return null;
    	
    	GmsRtViewLocalDataObject varObj = getLocalVar(varName);
    	return getLocalVarValue(varObj);
    }
    
    /**
     * Returns the data field as a string, or null for a null variable or null data.
     */
    public String getLocalVarValue(GmsRtViewLocalDataObject varObj) {
    	if (varObj == null)
    		return null;
    	
    	Object value = varObj.getDataField();
    	return value != null ? value.toString() : null;
    }

    public void setLocalVarValue(GmsRtViewLocalDataObject varObj, String value) {
    	setLocalVarValue(varObj, (Object)value);
    }
    
    public void setLocalVarValue(String varName, String value) {
    	GmsRtViewLocalDataObject varObj = getLocalVar(varName);
    	setLocalVarValue(varObj, value);
    }
    
    /**
     * Stores the value and then has the local data source apply it, which pushes it to attached
     * objects; a null variable is ignored.
     */
    public void setLocalVarValue(GmsRtViewLocalDataObject varObj, Object value) {
    	if (varObj == null) return;
    	
    	varObj.updateDataField(value);
    	getLocalDs().applyData(varObj);
    }

    // ids of the threads that are currently setting vars from 
    // a composite, so that vars are not remapped to local.
    private Vector<Long> compoSetThreadIds = new Vector<Long>();

    /**
     * Replace modes for fxReplace: OFF does nothing, ALL replaces, CHECK replaces with the check
     * flag set.
     */
    protected static final int FXREPLACE_OFF = 0;
    protected static final int FXREPLACE_ALL = 1;
    protected static final int FXREPLACE_CHECK = 2;
    
    /**
     * The set is per thread, so flagging one thread does not change how another thread's composite
     * updates are mapped.
     */
    public void setCompoSetVarFlag(boolean f) {
       long id = Thread.currentThread().getId();
       if (!f) {
    	   compoSetThreadIds.remove(Long.valueOf(id));
       } else if (!compoSetThreadIds.contains(id)) {
    	   compoSetThreadIds.add(Long.valueOf(id));
       }
    }
	
    /**
     * Creates the variable in the shared local data source under this panel; empty names are
     * ignored.
     */
    public void addLocalVar(String varName, String value, boolean isTable)
    {
    	if (varName == null || varName.equals("")) return;
        GmsRtViewLocalDataObject obj = new GmsRtViewLocalDataObject(varName, value, isTable, appMgr.localDs);
        getLocalDs().addObject(getGmsPanel(), obj);
    }
	
	/**
	 * Resets only this panel's own variables, not globals, skipping "__x" for each key x listed in
	 * removedSubs.
	 */
	void restoreAllLocalVarInitValues(Vector removedSubs) {
        Vector vars = getLocalVars();
        if (vars == null) return;
        for (int i = 0; i < vars.size(); i++) {
            GmsRtViewLocalDataObject liObj = (GmsRtViewLocalDataObject) vars.elementAt(i);
            if (removedSubs != null && liObj.getName().startsWith("__") && removedSubs.contains(liObj.getName().substring(2))) {
                continue;
            }
            setLocalVarValue(liObj, liObj.getInitialValue());
        }
    }
	
		/**
		 * Uses this panel as a scratch area to compute one function result of fromPanel. It clears
		 * its substitutions, copies fromPanel's local variables with their current values, applies
		 * the given subs, and temporarily takes fromPanel as parent and display name. Then it
		 * clones every function, waits for the function data source to finish, reads the result
		 * and clears everything again. Returns "" when no function has that result name.
		 */
		public String getFunctionStringResult(GmsRtViewPanel fromPanel, String resultName, String subs, GmsNetObject toObject) {
			if (resultName == null || resultName.length() == 0)
				return "";
			
			GmsRtObject func = fromPanel.findFunction(resultName);
			if (func == null) {
				return "";
			}
			
			removeAllSubstitutions();
			
		    Vector vars = appMgr.localDs.getDataObjectsForPanel(fromPanel.gmsPanel);
		    if (vars != null)
		    {
		       for (int i = 0; i < vars.size(); i++)
		       {
		          GmsRtViewLocalDataObject var = (GmsRtViewLocalDataObject)vars.elementAt(i);
		 
		          if (var != null)
		          {
		             GmsRtViewLocalDataObject newVar =
		                new GmsRtViewLocalDataObject(var.getName(), var.getInitialValue(), var.isTable(), appMgr.localDs);
		             newVar.updateDataField(var.getDataField());
		             
		             appMgr.localDs.addObject(gmsPanel, newVar);
		          }
		       }
	        }

			applyStringAndTableSubs(subs, toObject);
	    	
	    	GmsRunPanel saveParentPanel = parent;
	    	parent = fromPanel;
	    	rtvFileName = fromPanel.rtvFileName;
	    	
			Vector nodes = fromPanel.getAllFunctions();
			if ( nodes == null || nodes.size() == 0 )
				return "";
			
	    	// sort functions by their nesting depth
			Collections.sort(nodes, new Comparator<GmsRtNode>() {
			    @Override
			    public int compare(GmsRtNode o1, GmsRtNode o2) {
			    	int o1nest = GmsRtViewFunctionDs.getFuncNestDepth(o1);
			    	int o2nest = GmsRtViewFunctionDs.getFuncNestDepth(o2);
			    	return o1nest - o2nest;
			    }
			});

			for (int i=0;i<nodes.size();++i) {
				GmsRtObject funcSource = (GmsRtObject)nodes.elementAt(i);
				GmsAppObject funcIcon = funcSource.getIcon();
				funcIcon = (GmsAppObject) funcIcon.clone();
	
				// add a copy of the function to this panel
				GmsRtNode newNode = new GmsRtNode();
				newNode.setIcon(funcIcon);
				getNetGraph().addNetNode(newNode);
				newNode.pasteStaticProperties(funcSource);
				newNode.pasteDataAttachments(funcSource, appMgr.getDsManager(), appMgr.dataServerFlag);
				appMgr.functionDs.addOwner(funcIcon);
			}
			
			// wait until all pending functions have been evaluated
		    while (true)
		    {
		       // Polls every 100 ms until the function data source reports no pending work for
		       // this panel; an interrupt stops the wait early.
		       if (appMgr.functionDs.updatePendingFuncs(gmsPanel)) break;
		       try { Thread.sleep(100); } catch (InterruptedException ex) {break;}
		    }
			
			String result = getFunctionResult(resultName);
			parent = saveParentPanel;
            removeAllListeners();
            deleteAllObjects();
			removeAllSubstitutions();
			return result;
		}

	/**
	 * Null when the panel has no graph or no function nodes.
	 */
	private Vector getAllFunctions() {
		GmsNetGraph netGraph = getNetGraph();
		if (netGraph == null) return null;
		GmsAppObjectArray nodes = netGraph.getNetNodes();
		if (nodes == null) return null;
		Vector v = new Vector();
		
		for (int i=0;i<nodes.size();++i)
		{
			GmsRtObject node = (GmsRtObject)nodes.elementAt(i);
			if (!node.isFunction()) continue;
			v.addElement(node);
		}
	   
		return (v.isEmpty()) ? null : v;
	}

	/**
	 * Returns the first function node whose resultName equals the argument.
	 */
	public GmsRtObject findFunction(String resultName) {
		GmsNetGraph netGraph = getNetGraph();
		if (netGraph == null) return null;
		GmsAppObjectArray nodes = netGraph.getNetNodes();
		if (nodes == null) return null;
		
		for (int i=0;i<nodes.size();++i)
		{
			GmsRtObject node = (GmsRtObject)nodes.elementAt(i);
			if (!node.isFunction()) continue;
			GmsAppObject icon = node.getIcon();
			if (icon.getGmsStringVar("resultName").equals(resultName))
				return node;
		}
		
	    return null;
	}

    /**
     * Tabular and missing results give "". An empty result with data-server mode on waits up to
     * 3000 ms for the next server update and reads again; without an XML data source it reads
     * again at once.
     */
    private String getFunctionResult(String resultName)
    {
    	GmsRtViewDataObject obj = appMgr.functionDs.getDataObjectByKey(gmsPanel, resultName);
        if (obj == null) {
        	return "";
        }
        
        Object value = obj.getDataField();
        if (value instanceof GmsTabularData) {
        	return "";
        }
        
   	    String result = String.valueOf(value);
	    if (result.length() > 0) {
	    	return result;
	    }
	    
	    if (!appMgr.dataServerFlag) {
	    	return "";
	    }
	    	
	    if (((GmsRtViewAppManager)appMgr).xmlDs == null || ((GmsRtViewAppManager)appMgr).xmlDs.waitForNextUpdateFromDataServer(3000))
	    {
	    	value = obj.getDataField();
	        if (value instanceof GmsTabularData) {
	        	return "";
	        }
	    	    
		    return String.valueOf(value);
	    }
	    else {
	    	return "";
	    }
    }

    /**
     * This panel's local variables are removed first, even if there is no graph. Then all nodes
     * and links go, along with the include records and the replacer from fxReplace.
     */
    public void deleteAllObjects()
    {
       fxReplacer = null;
       GmsRtViewLocalDs localDs = null;
       if (appMgr.getDsManager() != null)
       {
          localDs = (GmsRtViewLocalDs)appMgr.getDsManager().getDsByKey("local");
       }

       if (localDs != null)
       {
          localDs.removeAllObjectsForPanel(gmsPanel);
       }
       
       GmsNetGraph netGraph = getNetGraph();
       if (netGraph == null) return;
       GmsAppObjectArray nodes = netGraph.getNetNodes();
       if (nodes == null) return;
       
       GmsRtObject node = null;
       for (int i=0;i<nodes.size(); ++i) 
       {
    	   node = (GmsRtObject)nodes.elementAt(i);
       }
       
       netGraph.removeAllNodesAndLinks();
       clearIncludedFiles();
    }

	/**
	 * Searches nodes before links and returns the first object with that exact name.
	 */
	public GmsRtObject findNodeOrLink(String objName) 
	{
		if (objName == null) return null;
		GmsNetGraph netGraph = getNetGraph();
		if (netGraph == null) return null;
          
		for (int k=0;k<2;++k)
		{
			GmsAppObjectArray netObjectsArr = k == 0 ? netGraph.getNetNodes() : netGraph.getNetLinks();
			if (netObjectsArr == null) continue;
			
			for (int i = 0; i < netObjectsArr.size(); i++)
			{
				GmsRtObject node = (GmsRtObject)netObjectsArr.elementAt(i);
				String name = node.getName();
				
				if (objName.equals(name))
				{
					return node;
				}
			}
		}
		
		return null;
    }

    /**
     * @return buttons from the button enabler object
     */
    @SuppressWarnings("unchecked")
    List<GmsRtNode> getButtonsForObj(GmsRtObject enablerObj, boolean forEnabler)
    {
       GmsNetGraph netGraph = getNetGraph();
       if (netGraph == null) return null;

       final GmsAppObjectArray nodes = netGraph.getNetNodes();
       if (nodes == null) return null;
       
       String menuItemGroup = "";
       if (enablerObj != null)
       {
          // no buttons from trees without a selection or disabled trees
          //
          if ("obj_c1tree".equals(enablerObj.getIconName()))
          {
             int index = enablerObj.getGmsIntVar("__selectedIndex");
             int enabled = enablerObj.getGmsIntVar("enabledFlag");
             if (index < 0 || enabled == 0)
             {
                return null;
             }
          }
          
          menuItemGroup = enablerObj.getGmsStringVar("menuItemGroup");
       }
       
       List<GmsRtNode> buttons = new ArrayList<GmsRtNode>();
       GmsRtNode node;
       for (GmsAppObject object : nodes)
       {
          if (!(object instanceof GmsRtNode)) continue;
          node = (GmsRtNode) object;

          if (node.getIcon() == null || !node.getIcon().visible)
             continue;

          // recursively get buttons from subform panels
          if (node.isComposite())
          {
             // Buttons from the subpanel are added before this node itself is tested.
             GmsRtViewPanel childPanel =
                (GmsRtViewPanel)node.getGmsArrayVar("__rtvPanel");
             
             if (childPanel != null)
             {
                List<GmsRtNode> buttons2 =
                   childPanel.getButtonsForObj(enablerObj, forEnabler);
                if (buttons2 != null)
                   buttons.addAll(buttons2);
             }
          }
          
          if (!node.getIconName().equals("obj_c1button")) continue;

          if (node.getGmsIntVar("menuItemIndex") == 0) continue;

          final String buttonGroup = node.getGmsStringVar("menuItemGroup");

          final boolean enabled = node.getGmsIntVar("enabledFlag") != 0;
          if (!enabled && forEnabler) continue;
          if (buttonGroup.length() != 0 && !buttonGroup.equals(menuItemGroup)) continue;

          // found a valid button
          //
          buttons.add(node);
       }
       
       return buttons.size() > 0 ? buttons : null;
    }

    /**
     * Orders by menuItemIndex, then by group name with ungrouped items last: index 1 "b", index 1
     * "", index 0 "" sorts as 0 "", 1 "b", 1 "". With forEnabler, a second stable sort groups
     * buttons by submenu in order of first appearance while keeping the index order inside each
     * submenu: submenus [A, B, A] become A, A, B.
     */
    @SuppressWarnings("unchecked")
    static void sortButtonNodes(List<GmsRtNode> buttonNodes, boolean forEnabler)
    {
       // sort first on menuItemIndex and then on menuItemGroup
       // (alphabetically except for items with no group)
       //
       {
          Collections.sort(buttonNodes, new Comparator<GmsRtNode>()
          {
             @Override
             public int compare(GmsRtNode node1, GmsRtNode node2)
             {
                int compareInt = node1.getGmsIntVar("menuItemIndex") - node2.getGmsIntVar("menuItemIndex");
                if (compareInt != 0) return compareInt;
                
                final String group1 = node1.getGmsStringVar("menuItemGroup");
                final String group2 = node2.getGmsStringVar("menuItemGroup");
                
                if (group1.length() == 0 && group2.length() > 0) return 1;
                if (group1.length() > 0 && group2.length() == 0) return -1;
                
                return group1.compareTo(group2);
             }
          });
       }
    
       if (!forEnabler) return;
       
       // collect list of submenu names
       //
       final ArrayList<String> submenuNames = new ArrayList<String>();
       for (GmsRtNode node : buttonNodes)
       {
          String submenuName = node.getGmsStringVar("menuItemSubmenu");
          if (!submenuNames.contains(submenuName)) submenuNames.add(submenuName);
       }
       
       // group buttons by submenu and keep results also sorted on menuItemIndex
       //
       Collections.sort(buttonNodes, new Comparator<GmsRtNode>()
             {
                @Override
                public int compare(GmsRtNode node1, GmsRtNode node2)
                {
                   final String submenuName1 = node1.getGmsStringVar("menuItemSubmenu");
                   final String submenuName2 = node2.getGmsStringVar("menuItemSubmenu");

                   int index1 = submenuNames.indexOf(submenuName1);
                   int index2 = submenuNames.indexOf(submenuName2);
                   
                   return index1 - index2;
                }
             });
    }
    
    /**
     * Non-null after fxReplace; while it is set, a request with replace false does nothing, and
     * fxRestore clears it.
     */
    private GmsFxReplacer fxReplacer;

    /**
     * Attaches history queries to the panel's objects. Data-server mode uses the XML data source
     * when it has a socket server; otherwise the SQL data source is used with its connect flag
     * forced on. Objects attached to SQL are filled by one synchronous update at the end.
     */
    public void loadHistoryData(String dbName, String tblName)
    {
       if (dbName == null || dbName.equals("")) return;

       if (appMgr.getDsManager() == null) return;

       GmsRtViewDs sqlDs = null;
       GmsRtViewXmlDs xmlDs = null;
       boolean dsConnect = false;
       
       ArrayList multiDsObjects = new ArrayList();
       ArrayList multiDsSubObjects = new ArrayList();

       if (appMgr.dataServerFlag)
       {
          xmlDs = ((GmsRtViewAppManager)appMgr).xmlDs;
          if (xmlDs != null && !xmlDs.haveDataSocketServer()) xmlDs = null;
       }
       
       if (xmlDs == null)
       {
          sqlDs = ((GmsRtViewAppManager)appMgr).dataSource;
          if (sqlDs == null) return;

          dsConnect = sqlDs.connectToDatasource;
          // The old connect setting is put back at the end only when data-server mode is on and
          // some object was attached.
          sqlDs.connectToDatasource = true;
       }
          

       if (RTVLog.isLogEnabled()) System.out.println("... load history for " + panelName);
       GmsNetGraph netGraph = getNetGraph();
       if (netGraph == null) return;
       
       // prepare for time range
       //
       long querySetupTime = System.currentTimeMillis();

       GmsAppObjectArray nodes = netGraph.getNetNodes();
       int histFlag;
       
       for (int i = 0; i < nodes.size(); i++)
       {
          GmsRtObject obj = (GmsRtObject)nodes.elementAt(i);
          GmsAppObject ctrl = obj.getIcon();
          if (ctrl == null) continue;
          // Cache controls are recognized by their class name and get table queries; all other
          // controls get one query for each variable that has a positive "<name>HistoryFlag".
          boolean queryServer = ctrl.getClass().getName().startsWith("com.sl.gmsjcacheds.obj_cache");
          
          if (!queryServer)
          {
             Enumeration e = obj.getVarNames();
             if (e == null) continue;
             
             e = new GmsEnumerator(e);
             while (e.hasMoreElements())
             {
                String name = (String)e.nextElement();
                histFlag = ctrl.getGmsIntVar(name + "HistoryFlag");
                if (histFlag <= 0) continue;

                String objectName = obj.getDsString(name, false);
                String encodedExp = encodeTag(objectName);  // replace single quotes

                StringBuffer sql = new StringBuffer("sql ");

                sql.append(dbName);
                sql.append(" -2 -1 @query:select TIME_STAMP_LS,VAR_VALUE from ");
                sql.append(tblName); 
                sql.append(" where 'var_name='");
                sql.append(encodedExp);
                sql.append("''");
				
                // add time limit
                double timeRange = ctrl.getGmsDoubleVar("timeRange");
                double timeRangeHist = ctrl.getGmsDoubleVar("timeRangeOfHistory");
                if (timeRange > 0 || timeRangeHist > 0)
                {
                   long startTime = 0;
                   long endTime = 0;
                   double minTimeValue = ctrl.getGmsDoubleVar("___min_time_value0");
                   startTime = (long)minTimeValue;
                   endTime = 0;
                   
                   // Example: timeRange 60 and no minimum time gives start = now - 60000. With a
                   // minimum time T, start = T and end = T + 60000. If timeRangeOfHistory is 120,
                   // start becomes end - 120000 (or now - 120000 when there is no end).
                   long timeRangeMSec = Math.round(timeRange * 1000);
                   long timeRangeHistMSec = Math.round(timeRangeHist * 1000);
                   
                   // build an interval
                   if (timeRangeMSec > 0)
                   {
                      if (startTime <= 0)
                      {
                         startTime = querySetupTime - timeRangeMSec;
                      }
                      else
                      {
                         endTime = startTime + timeRangeMSec;
                      }
                   }

                   // limit interval to span timeRangeHist
                   if (timeRangeHistMSec > timeRangeMSec)
                   {
                      if (endTime > 0)
                      {
                         startTime = endTime - timeRangeHistMSec;
                      }
                      else
                      {
                         startTime = querySetupTime - timeRangeHistMSec;
                      }
                   }

                   // be conservative since value can be older than sample
                   long timeHardLimit = 10000L;
                   // 10 s of slack on both ends: the start is lowered by 10000 and the end clause
                   // uses end + 10000.
                   startTime -= timeHardLimit;
                   
                   // add additional time limits to sql query
                   sql.append(" AND 'TIME_STAMP_LS>'");
                   sql.append(startTime);
                   sql.append("''");
                   
                   if (endTime > startTime)
                   {
                      sql.append(" AND 'TIME_STAMP_LS<'");
                      sql.append(endTime + timeHardLimit);
                      sql.append("''");
                   }
                }
                
                sql.append(" ORDER BY ");
                sql.append("TIME_STAMP_LS");
                sql.append(" ASC");

                String value = sql.toString();
                
                // Results go into "__<name>Table", which the control reads as its history table.
                String dbVarName = "__" + name + "Table";
                
                if (sqlDs != null)
                   attachToSql(obj, dbVarName, value,
                         sqlDs, multiDsObjects, multiDsSubObjects);
                else if (xmlDs != null)
                {
                	obj.updateVarEntry(dbVarName, value);
                   xmlDs.addListener(obj, dbVarName, true);
                }
             }
          }
          
          // Only cache controls with __runtime set and a non-empty cacheName get table queries.
          if (queryServer && ctrl.getGmsIntVar("__runtime") != 0)
          {
             String cacheName = ctrl.getGmsStringVar("cacheName");
             if (cacheName == null || cacheName.length() == 0) continue;
             
             String dbVarName;
             
             String tblName0 = obj.getHistoryTableName();
             tblName0 = GmsRtNode.processSubsNQ(tblName0, obj);
             String dbName0 = ctrl.getGmsStringVar("databaseName");
             dbName0 = GmsRtNode.processSubsNQ(dbName0, obj);
             // An empty database name on the control falls back to the name passed in.
             if (dbName0 == null || dbName0.length() == 0) dbName0 = dbName; // fall back to the given database

             // check if database name is the 'No Database' value
     		if (noName(dbName0)) continue;

     	    int maxHistRows = ctrl.getGmsIntVar("maxNumberOfHistoryRows");
            String timestampField = ctrl.getGmsStringVar("timestampColumnName");
            boolean quoteNames = ctrl.getGmsIntVar("quoteColumnNamesFlag") != 0 ? true : false;
            
            // attach history table data
            if (maxHistRows > 0 && !noName(tblName0) &&
                    timestampField != null && timestampField.length() > 0 && obj.getDsString("initialTable", true) == null)
            {
                StringBuffer sql = new StringBuffer("sql ");

                sql.append(dbName0);
                sql.append(" -2 ");
                sql.append(maxHistRows);
                sql.append(" @query:select * from ");
                sql.append(quoteID(tblName0, quoteNames));

                if (timestampField.length() > 0)
                {
                   timestampField = quoteID(timestampField, quoteNames);
                   double timeSpanSec = ctrl.getGmsDoubleVar("__timeSpanSec");
                   if (timeSpanSec > 0)
                   {
                      // be conservative since value can be older than sample
                      long limitMsec = querySetupTime - (long)(timeSpanSec * 1000) - 10000L;

                      String limitExpStr = formatQueryTimeString(limitMsec);
                      
                      if (limitExpStr != null)
                      {
                         sql.append(" where ");
                         sql.append(timestampField);
                         sql.append(">");
                         sql.append(limitExpStr);
                      }
                   }
                   
                   sql.append(" ORDER BY ");
                   sql.append(timestampField);
                   sql.append(" DESC");
                }

                dbVarName = "initialTable";
                String trxValue = sql.toString();
                
                attachToSql(obj, dbVarName, trxValue,
                      sqlDs, multiDsObjects, multiDsSubObjects);
            }

            // attach current table data
            //
            String tblName1 = obj.getGmsStringVar("currentTableName");
            tblName1 = GmsRtNode.processSubsNQ(tblName1, obj);
            if (!noName(tblName1))
            {
                // The current-table row limit defaults to the history limit; a non-numeric setting
                // is ignored.
                int maxCurrRows = maxHistRows;
	            String maxCurrRowsStr = ctrl.getGmsStringVar("maxNumberOfCurrentRows");
	            if (maxCurrRowsStr != null && maxCurrRowsStr.length() > 0)
	            {
	               try
	               {
	                  maxCurrRows = Integer.valueOf(maxCurrRowsStr).intValue();
	               }
	               catch (Exception ex)
	               {
	               }
	            }
        
                StringBuffer sql2 = new StringBuffer("sql ");

                sql2.append(dbName0);
                sql2.append(" -2 ");
                sql2.append(maxCurrRows);
                sql2.append(" @query:select * from ");
                sql2.append(quoteID(tblName1, quoteNames));
                
                dbVarName = "__initialCurrentTable";
                String trxValue = sql2.toString();
                
                attachToSql(obj, dbVarName, trxValue,
                      sqlDs, multiDsObjects, multiDsSubObjects);
            }
          }
       }

       if (sqlDs != null && multiDsObjects.size() > 0)
       {
          sqlDs.setDsAttribute("queryMode", "synch_next");
          sqlDs.updateData(true);

          // Table clearing on attach is off while the fetched data is pushed, so loading each
          // value does not empty the tables already filled, and it is turned back on afterwards.
          GmsRtNode.clearTableOnVarAttach = false;
          GmsRtLink.clearTableOnVarAttach = false;
          
          // set data on panels
          for (int i=0; i<multiDsObjects.size(); ++i)
          {
        	  ((GmsRtObject)multiDsObjects.get(i)).updateVarEntry((String)multiDsSubObjects.get(i), null);
          }

          GmsRtNode.clearTableOnVarAttach = true;
          GmsRtLink.clearTableOnVarAttach = true;

          if (appMgr.dataServerFlag && sqlDs != null)
             sqlDs.connectToDatasource = dsConnect;  // restore previous connect setting
       }
    }

    /**
     * Null, blank and "__none" all mean no name.
     */
    private boolean noName(String dbName2) {
		return dbName2 == null || dbName2.trim().length() == 0 || dbName2.equals("__none"); 
	}

	/**
	 * Wraps the name in double quotes when asked to or when it contains a space or '-', unless it
	 * already starts with one: "my table" becomes "\"my table\"". The name must not be empty.
	 */
	private String quoteID(String tblName, boolean quoteNames) {
		if (tblName == null) return null;
		if ((tblName.charAt(0) != '"') && (quoteNames || tblName.indexOf(' ') > -1 || tblName.indexOf('-') > -1)) {
			return '"' + tblName + '"';
		}
		return tblName;
	}


	/**
	 * Puts the tag in front of the raw millisecond value, for the query layer to read.
	 */
	private String formatQueryTimeString(long tval) {
		// NOTE: internal encoding of a time in milliseconds
		return GmsRtViewPanel.SQL_TIME_MSEC_TAG + tval;
	}

	/**
	 * An object with a query server name is served by the XML data source. Otherwise it uses the
	 * SQL source and is recorded for the batched update; with neither, nothing is attached.
	 */
	private void attachToSql(GmsRtObject obj, String propName,
            String cmd, GmsRtViewDs ds, ArrayList dbAttachedObjects, ArrayList dbAttachedNames)
    {
		String serverName = getQueryServerName(obj);
		if (serverName != null) {
			obj.updateVarEntry(propName, cmd, serverName);
	    	((GmsRtViewAppManager)appMgr).xmlDs.addListener(obj, propName, true);
		} 
		else if (ds != null) {
            obj.updateVarEntry(propName, cmd);
	    	ds.addListener(obj, propName);

	    	dbAttachedObjects.add(obj);
	    	dbAttachedNames.add(propName);
		}
	}

	/**
	 * Substitutions are applied first; an empty result counts as no server.
	 */
	private String getQueryServerName(GmsRtObject obj) {
		String queryServerName = obj.getGmsStringVar("queryServerName");
		queryServerName = GmsRtNode.processSubsNQ(queryServerName, obj);
		if (queryServerName != null && queryServerName.length() == 0) {
			queryServerName = null;
		}
		return queryServerName;
	}

	/**
	 * Replaces each single quote with a backquote and trims the result: "it's " becomes "it`s".
	 * Strings without a quote come back unchanged and untrimmed.
	 */
	String encodeTag(String objectName)
    {
        if (objectName == null) return objectName;
        if (objectName.equals("")) return objectName;
           
        if (objectName.indexOf("'") < 0) return objectName;

        StringBuffer str1 = new StringBuffer(objectName);
        StringBuffer str2 = new StringBuffer();
        str2.setLength(str1.length());
        
        String escape = "\\";
        String ws = " "; 
        String quote = "\"";
        String squote = "'";
        String bquote = "`";
        
        char escapeChar = escape.charAt(0);
        char wsChar = ws.charAt(0);
        char quoteChar = quote.charAt(0);
        char sQuoteChar = squote.charAt(0);
        char bQuoteChar = bquote.charAt(0);
        
        int lenDb = 0;

        // replace single quotes with back quotes
        for (int index = 0; index < objectName.length(); index++)
        {
           char c = str1.charAt(index);
           if (c == sQuoteChar)
           {
              str2.setCharAt(lenDb++, bQuoteChar);
           }
           else
              str2.setCharAt(lenDb++, c);
        }

        return str2.toString().trim();
    }

    /**
     * Handles messages sent to this panel.
     *
     * @param message A string identifying the event that occurred
     * @param data non-standard data for this object
     */
	@Override
	public void invokeMessage(String message, Object data)
	{
		if (message.equals("get_path_for_panel")) {
			if (data != null)
				((Object[])data)[1] = getPath();
			return;
		}
		else if (message.equals("deflexify")) {
			fxReplace(true);
		} else {
			super.invokeMessage(message, data);
		}
	}

	/**
	 * This method responds to mouse release events and passes the information
	 * to the current object.
	 */
	@Override
	public void gmsMouseReleased(GmsMouseEvent e)
	{
	    if (e.isPopupTrigger())
	        super.gmsMouseReleased(e);
	    else
	    {
	        lastEventPanel = gmsPanel;
	        int mouseid = e.getModifiers();
	        if ((mouseid & InputEvent.BUTTON3_MASK) != 0) return;
	    
	        gmsPanel.redrawGms();
	                    
	        if (owner_gml != null)
	            owner_gml.gmsMouseReleased(e);
	    }
	}

    /**
     * print vectors containing substitutions to stdout
     */
    public static void dumpSubVectors(String msg, Vector subs, Vector values)
    {
       System.out.println("  --> dump sub vectors for: " + msg);
       if (subs == null || values == null)
          return;
       for (int i = 0; i < subs.size(); i++)
       {
           String sub = (String)subs.elementAt(i);
           String val = (String)values.elementAt(i);
           System.out.println("     " + sub + ":'" + val + "'");
       }
    }

    /**
     * Returns rtvFileName unchanged.
     */
    public String getRtvFileName()
    {
        return rtvFileName;
    }
    
    /**
     * Without a panel path, outside applet and Web Start modes, the working directory is used, or
     * "." if reading it fails.
     */
    public String getRtvFilePath()
    {
    	String path = getPath();
        if (path == null && !GMS.isApplet() && GMS.getJWSCodeBase() == null)
        {
            try
            {
                path = System.getProperty("user.dir");
            }
            catch (Exception ex)
            {
                path = ".";
            }
        }
        return path;
    }

    /**
     * The rtvRefreshInterval setting after substitutions, as an integer; -1 when it is unset,
     * blank or not a number.
     */
    public int getRefreshInterval()
    {
    	if (modelVars == null) return -1;
    	
    	String str = modelVars.getGmsStringVar("rtvRefreshInterval");
    	if (str == null || str.trim().length() == 0) return -1;
    	
		str = GmsRtNode.processSubsNQ(str.trim(), this);
		int value;
		try {
			value = Integer.valueOf(str).intValue();
		} catch (Exception ex) {
			value = -1;
		}
		
		return value;
    }
    
	/**
	 * Removes the entry stored under the inherited name field, not panelName.
	 */
	void removeFromRunPanelTable() {
		removeRunPanel(name);
	}
	
	/**
	 * Queues one drill-down notification for the main panel on the event thread; further calls are
	 * ignored until it has run and cleared the flag.
	 */
	public void navNotify() {
		if (this == appMgr.mainRtvPanel && !navNotifyPending) {
			navNotifyPending = true;
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					appMgr.notifyDrillDownPanel(appMgr.mainRtvPanel, true);
					navNotifyPending = false;
				}
			});
		}
	}
	
	/**
	 * Walks up through runtime panel parents to the top one, which asks the app manager; getRole
	 * does the same.
	 */
	public String getUserName() {
		if (!(parent instanceof GmsRtViewPanel))
			return appMgr.getUserName();
		
		GmsRtViewPanel pnl = (GmsRtViewPanel)parent;
		return pnl.getUserName();
	}
	
	public String getRole() {
		if (!(parent instanceof GmsRtViewPanel))
			return appMgr.getRole();
		
		GmsRtViewPanel pnl = (GmsRtViewPanel)parent;
		return pnl.getRole();
	}
	
	/**
	 * Checks the top-level keys first, then asks each top-level include whether it contains the
	 * name further down.
	 */
	public boolean fileIsIncluded(String filename) {
		if (includedFiles == null) { 
			return false;
		}
		
		if (includedFiles.containsKey(filename)) {
			return true;
		}
		
		for (GmsRtInclude include : includedFiles.values()) {
			if (include.contains(filename)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * After a top-level include has loaded, substitutions are mapped to its new local variables
	 * and listeners are attached to everything.
	 */
	public boolean includeFile(String filename) {
    	if (!includeFile(filename, null)) {
    		return false;
    	}
    	
    	mapSubsToLocals();
    	addAllListeners();
    	
    	return true;
    }

	/**
	 * Refuses empty names and names already included. In file-system mode an unreadable path falls
	 * back to the classpath, and a file that resolves to the current display is rejected. The
	 * include is registered before its file is read.
	 */
	boolean includeFile(String filename, GmsRtInclude parent) {
    	if (filename == null || filename.length() == 0) 
			return false;
		
		if (fileIsIncluded(filename))
			return false;

		GmsRtInclude include = new GmsRtInclude(this, filename, parent);
		
		String path = include.getReadPath(false);
		if (!GMS.isApplet() && GMS.getJWSCodeBase() == null) {
			File f = new File(path);
			if (!f.canRead()) {
				// Also check on the classpath
				String newpath = include.getReadPath(true);
				java.net.URL url = this.getClass().getClassLoader().getResource(newpath);
				if (url == null) {
					System.out.println("ERROR: can't read include file " + filename + ", (path=" + path + ")");
					return false;
				} else {
					path = newpath;
				}
			}
			
			if (rtvFileName != null && new File(rtvFileName).getAbsolutePath().equals(f.getAbsolutePath())) {
				System.out.println("ERROR: file includes itself.");
				return false;
			}
		}
		
		if (parent != null) {
			parent.addChild(include);
		} else {
			if (includedFiles == null) {
				includedFiles = new LinkedHashMap<String, GmsRtInclude>();
			}
			includedFiles.put(include.getFilename(), include);
		}
		
		GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(path);
		xmlHandler.includeContext = include;
		try {
			xmlHandler.initView(this);
		} catch (FileNotFoundException ex) {
			System.out.println("ERROR: can't find include file: " + filename); 

			return false;
		}
		
		return true;
	}
	
	/**
	 * Removes a top-level include record only.
	 */
	public boolean removeIncludedFile(String filename) {
		return includedFiles != null && includedFiles.remove(filename) != null;
	}
	
	/**
	 * Drops all include records.
	 */
	void clearIncludedFiles() {
    	includedFiles = null;
    }
    
	/**
	 * Returns the top-level include names in insertion order, as a new list.
	 */
	public ArrayList<String> getTopIncludedFilenames() {
		if (includedFiles == null) {
			return new ArrayList<String>();
		}
		
		return new ArrayList<String>(includedFiles.keySet());
	}
	
    /*
     * Load a display into a panel from a cache of previously loaded displays, kept in
     * template panels. A cached display that is older than the file is loaded again.
     */
    private void loadDisplayFromCacheOrFile(long modTime, String filename) 
    	throws FileNotFoundException
    {
    	RTVPanelInfo rtvInfo = getCachedRTVPanelInfo(modTime, filename);
    	if (rtvInfo != null) {
    		rtvInfo.loadDisplayFromPanel(this);
    		rtvInfo.lastRequestedTime = System.currentTimeMillis();
    		rtvInfo.decrementUserCount();
    	}
    	else {
    	   loadDisplayFromFile(filename, this);
    	}
    	cachedFileName = filename;

    	trimDisplayCache();
    }
    
    /**
     * Returns null when the cache maximum is below 1. The first lookup is done under the lock; the
     * template is then loaded outside the lock, since reading the file can be slow, and the table
     * is checked again. If another thread stored a current entry meanwhile, that entry is used and
     * the new template is closed. The returned entry always carries one added user.
     */
    private RTVPanelInfo getCachedRTVPanelInfo(long modTime, String filename) 
    	throws FileNotFoundException
    {
    	if (appMgr.displayCacheMax < 1) return null;
    	
        synchronized (displayCache)
        {
            // return existing info if not modified
        	RTVPanelInfo rtvInfo = (RTVPanelInfo)displayCache.get(filename);
    		if (rtvInfo != null && modTime <= rtvInfo.modifiedTime) {
   				rtvInfo.incrementUserCount();
   				return rtvInfo;
   			}
        }
		
		GmsRtViewPanel panel = new GmsRtViewPanel(appMgr, "__template_" + templateCounter.getAndIncrement());
		// The template gets its own container and panel objects, which are not added to any window
		// here.
		panel.setPanels(new Container(), new GmsJPanel(), null);
		loadDisplayFromFile(filename, panel);
		panel.cachedFileName = filename;
		// remove listeners for all mouseover items
		unregMouseover(panel.getNetGraph().getNetNodes());
		unregMouseover(panel.getNetGraph().getNetLinks());
		
		boolean dup = false;
		RTVPanelInfo rtvInfo;
	    synchronized (displayCache)
	    {
            RTVPanelInfo dummyInfo = (RTVPanelInfo)displayCache.get(filename);
    		if (dummyInfo != null && modTime <= dummyInfo.modifiedTime)
    		{
    			dup = true;
    			rtvInfo = dummyInfo;
    		} else {
				rtvInfo = new RTVPanelInfo(filename, panel, modTime);
				displayCache.put(filename, rtvInfo);
    		}

			rtvInfo.incrementUserCount();
	   	}
	    
	    if (dup) {
	    	closeTemplatePanel(panel);
		}

	    return rtvInfo;
    }

	private void unregMouseover(GmsAppObjectArray objs) {
		for(int i=0; i<objs.size(); ++i) {
            appMgr.invokeMessage("unregister_mouseoverlistener", ((GmsNetObject)objs.get(i)).getIcon());
		}
	}

	/**
	 * Starts recording listener objects on this panel before the read and clears the list if the
	 * file is missing; anchors are set up on the target panel afterwards.
	 */
	private void loadDisplayFromFile(String filename, GmsRtViewPanel rptgt) 
		throws FileNotFoundException
    {
    	GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(filename);
		if (listenerObjects == null) {
			listenerObjects = new Vector();
    	}
		try {
			xmlHandler.initView(rptgt);
		} catch (FileNotFoundException ex) {
			listenerObjects = null;
			throw ex; // rethrow
		}
        initAnchorObjects(rptgt);
    }

	/**
	 * Same as loadDisplayFromFile, but the substitution string is passed to the XML handler.
	 */
	private void loadDisplayFromString(String filename, GmsRtViewPanel rptgt, String subsString) 
			throws FileNotFoundException
    {
    	GmsRtViewXmlHandler xmlHandler = new GmsRtViewXmlHandler(filename);
		if (listenerObjects == null) {
			listenerObjects = new Vector();
    	}
		try {
			xmlHandler.initView(rptgt, true, subsString);
		} catch (FileNotFoundException ex) {
			listenerObjects = null;
			throw ex; // rethrow
		}
        initAnchorObjects(rptgt);
    }

    /**
     * Each call evicts at most one entry: among those with no users, the one requested least
     * recently. Nothing is evicted if every entry is in use. Its template panel is closed after
     * the lock is released.
     */
    private void trimDisplayCache()
    {
        RTVPanelInfo lastObj = null, rtvInfo;
        synchronized (displayCache)
        {
            if (displayCache.size() <= appMgr.displayCacheMax)
                return;
            
            Enumeration panels = getCacheDisplaysEnum();
    		while (panels.hasMoreElements()) {
    			rtvInfo = (RTVPanelInfo)panels.nextElement();
		        if (!rtvInfo.hasUsers() && (lastObj == null || rtvInfo.lastRequestedTime < lastObj.lastRequestedTime)) {
		        	lastObj = rtvInfo;
		        }
    		}
   		
    		if (lastObj == null)
    			return;

    		displayCache.remove(lastObj.panelKey);
        }
        if (lastObj != null) {
            closeTemplatePanel(lastObj.panel);
        }
    }
    
	private void closeTemplatePanel(GmsRtViewPanel rtvPanel)
	{
        appMgr.invokeMessage("panel_closed", rtvPanel);
	}

	/**
	 * Enumerates the cache values through the shared table.
	 */
	private static Enumeration<RTVPanelInfo> getCacheDisplaysEnum()
	{
		return new GmsEnumerator<RTVPanelInfo>(displayCache.elements());
	}
	
    /**
     * Empties the table without closing the template panels.
     */
    static void clearDisplayCache()
    {
        displayCache.clear();
    }
    
	/**
	 * Writes a "CachedDisplays" table with one row per entry, numbered from 1, giving the file
	 * name and its last-requested and last-modified times.
	 */
	static void updateDisplayCacheData(GmsRtViewAppManager appMgr)
    {
		StringBuffer strBuf = new StringBuffer();
		appMgr.appendTableBegin(strBuf, "CachedDisplays");

		// Add columns
		appMgr.appendTableColumn(strBuf, "RTView Name", "string", false);
		appMgr.appendTableColumn(strBuf, "Last Requested", "date", false);
		appMgr.appendTableColumn(strBuf, "Last Modified", "date", false);
    	
        int i = 0;
        RTVPanelInfo rtvInfo;
		Enumeration panels = getCacheDisplaysEnum();
		while (panels.hasMoreElements()) {
			rtvInfo = (RTVPanelInfo)panels.nextElement();
			i++;
		
			appMgr.appendTableRowBegin(strBuf, "" + i);

			appMgr.appendTableData(strBuf, rtvInfo.panelKey);
			appMgr.appendTableData(strBuf, rtvInfo.lastRequestedTime);
			appMgr.appendTableData(strBuf, rtvInfo.modifiedTime);
			
			appMgr.appendTableRowEnd(strBuf);
		}
		
		appMgr.appendTableEnd(strBuf);    	
		appMgr.writeData(strBuf);
    }
	
	/**
	 * Cache entry. userCount is atomic because it is decremented outside the cache lock.
	 */
	class RTVPanelInfo
	{
	   String panelKey;
	   GmsRtViewPanel panel = null;
	   long modifiedTime = 0;
	   long lastRequestedTime = 0;
	   private AtomicInteger userCount = new AtomicInteger();
	
	   private RTVPanelInfo(String filename, GmsRtViewPanel panel, long modTime) {
		   this.panelKey = filename;
		   this.panel = panel;
		   this.modifiedTime = modTime;
	   }
	   
	   private void incrementUserCount() {
	      userCount.incrementAndGet();
	   }
	
	   private void decrementUserCount() {
	      userCount.decrementAndGet();
	   }
	
	   private boolean hasUsers() {
	      return userCount.get() > 0;
	   }
	   
	   /**
	    * Copies model name, size, image, model variables, local variables and every node and link
	    * into rpTo. Each node is registered by its kind: controls and "obj_table02" get the local
	    * data source, functions join the function data source, and anchor objects join the model's
	    * anchor table. Nodes are added in template order, so each link's node indexes can be
	    * mapped to the copied nodes by name.
	    */
	   void loadDisplayFromPanel(GmsRtViewPanel rpTo)
	   {
		    GmsModelCode fromModel = panel.getModel();
		    
			String names[] = fromModel.getGmsVarNames();
			int types[] = fromModel.getGmsVarTypes();
		                  
		    Dimension d = fromModel.getModelSize();
		    rpTo.setModelName(fromModel.getModelName());
		    rpTo.setModelSize(d.width, d.height);
		    rpTo.setImageName(panel.getImageName());
		    rpTo.modelVars.pasteStaticProperties(panel.modelVars);
		    rpTo.modelVars.pasteDataAttachments(panel.modelVars, null, false);

		    // copy all local variables
		    //   (but without event listeners)
		    //
		    Vector localVars = panel.getLocalVars(false);
		    if (localVars != null)
		    {
		       for (int i = 0; i < localVars.size(); i++)
		       {
		    	  GmsRtViewLocalDataObject obj = (GmsRtViewLocalDataObject)localVars.elementAt(i);
		    	  rpTo.appMgr.localDs.addObject(rpTo.gmsPanel, obj.clone());
		       }
		    }
	        
	        GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes();
	
	        // copy all nodes
	        //   (but without event listeners)
	        //
	        for (int i = 0; i < nodes.size(); i++)
	        {
	      	  GmsRtNode objFrom = (GmsRtNode)nodes.elementAt(i);
	      	  GmsRtNode objTo = (GmsRtNode)makeClone(objFrom, rpTo.appMgr, false);
	      	  
	      	  rpTo.getNetGraph().addNetNode(objTo);
	                
			  if (objTo.isControl() || objTo.getIconName().equals("obj_table02"))
			  {
				  objTo.getIcon().setGmsArrayVar("__localDs", rpTo.appMgr.localDs);
			  }
			  else
	      	  if (objTo.isFunction()) {
	      	      appMgr.functionDs.addOwner(objTo.getIcon());
	      	  }
			  else if (objTo.isAnchorObject())
			  {
				 ((GmsModel)rpTo.getModel()).anchorObjs.put(objTo.name, objTo);
	      	  }
	      	  
	        }
	        
	        GmsAppObjectArray links = panel.getNetGraph().getNetLinks();

	        // copy all links
	        //
	        for (int i = 0; i < links.size(); i++)
	        {
	      	  GmsRtLink objFrom = (GmsRtLink)links.elementAt(i);
	      	  GmsRtLink objTo = (GmsRtLink)makeClone(objFrom, rpTo.appMgr, false);
	      	  rpTo.getNetGraph().addNetLink(objTo);
	      	  
	      	  int index1 = objFrom.getNodeIndex1();
	      	  int index2 = objFrom.getNodeIndex2();
	            GmsNetNode node1 = (GmsNetNode)nodes.elementAt(index1);
	            GmsNetNode node2 = (GmsNetNode)nodes.elementAt(index2);
	            objTo.setNodeNames(node1.getName(), node2.getName(), rpTo.getNetGraph());
	        }
	   }
	   
	   @Override
		public String toString() {
			return this.panelKey + " lastModified: " + this.modifiedTime +
				" lastRequested: " + this.lastRequestedTime + 
	                " rtvPanel: " + this.panel;
		}
	}

	/**
	 * The icon name prefix "link_" decides between link and node. Functions return right after
	 * their variables are copied and register with the function data source only in editor mode.
	 * Editor copies skip variables for other objects, keep no name and are put in edit mode.
	 */
	public static GmsRtObject makeClone(GmsRtObject objFrom, GmsRtViewAppManager appMgr, boolean forEditor)
	{
		if (objFrom == null) return null;
		
	    boolean linkFlag = objFrom.getIconName().startsWith("link_");
	    GmsRtObject objTo = linkFlag ? new GmsRtLink() : new GmsRtNode();

	    GmsAppObject fromCtrl = objFrom.getIcon();
		GmsAppObject ctrl = (GmsAppObject) fromCtrl.clone();
	      	  
		objTo.setIcon(ctrl);
	        
		if (!forEditor || objTo.isFunction())
		{
	        // copy all object variables - regardless of datasource attachment or open run time mode
			objTo.copyGmsVars(objFrom);
		}

	      // set all miscellaneous attributes
	      
	      // do all configuration stuff for functions in other method
		if (objTo.isFunction()) {
			if (forEditor) {
				appMgr.functionDs.addOwner(objTo.getIcon());
			}
			return objTo;
		}
		
	      if (!forEditor)
	      {
		    objTo.setName(objFrom.getName());
	      }
	      
	      objTo.setScale(objFrom.getScaleX(), objFrom.getScaleY());
	      objTo.setCommandString(objFrom.getCommandString(true));
	      objTo.setCommandConfirm(objFrom.getCommandConfirm());
	      objTo.setConfirmText(objFrom.getConfirmText());
	      objTo.setCloseWinOnCmdSuccess(objFrom.getCloseWinOnCmdSuccess());
	      objTo.setAnchor(objFrom.getAnchor());
		  objTo.setIsAnchorObject(objFrom.isAnchorObject());
	      objTo.setDock(objFrom.getDock());
		  objTo.setHistoryTableRowNameFlag(objFrom.getHistoryTableRowNameFlag());
		  objTo.setHistoryTableName(objFrom.getHistoryTableName());
		  objTo.setStyleClassName(objFrom.getStyleClassName());

	      objTo.setConstantSizeFlag(false);
	      objTo.setEditMode(forEditor);
	      objTo.setDrillDownTarget(objFrom.getDrillDownTarget());
	      objTo.setTransparencyPercent(objFrom.getTransparencyPercent());
	
	      if (!linkFlag) {
	          GmsRtNode node1 = (GmsRtNode)objFrom;
	          GmsRtNode node2 = (GmsRtNode)objTo;
	          node2.x = node1.x;
	          node2.y = node1.y;
	          node2.leftAnchorObj = node1.leftAnchorObj;
	          node2.rightAnchorObj = node1.rightAnchorObj;
	          node2.topAnchorObj = node1.topAnchorObj;
	          node2.bottomAnchorObj = node1.bottomAnchorObj;
	      }
	      
	      Vector styles = objFrom.getStyleOverrides();
	      if (styles != null) {
	    	  for (int i=0; i<styles.size(); ++i) {
	    		  objTo.addStyleOverride((String)styles.elementAt(i));
	    	  }
	      }
	      
	      return objTo;
	}

	@Override
	public void fxReplace(boolean replace) {
    	fxReplace(replace, FXREPLACE_ALL);
	}
	
	/**
	 * OFF does nothing, and so does a request with replace false while a replacer exists;
	 * otherwise a new replacer is made each time, with the check flag set for CHECK.
	 */
	public void fxReplace(boolean replace, int replaceMode) {
        if (replaceMode <= FXREPLACE_OFF) return;
	    
        if (fxReplacer != null && !replace) return;
        
        fxReplacer = new GmsFxReplacer(this);
        fxReplacer.replaceFxObjects(replace, replaceMode == FXREPLACE_CHECK);
	}

	/**
	 * Restores the replaced objects and drops the replacer, so the next fxReplace(false) works
	 * again.
	 */
	@Override
	public void fxRestore() {
	  	if (fxReplacer != null) {
	  		fxReplacer.restoreFxObjects();
	  		fxReplacer = null;
	       }
	  }


	/**
	 * True only when a replacer exists and has replaced at least one object.
	 */
	public boolean fxReplaced() {
		return fxReplacer != null && fxReplacer.getReplacedObjectCount() > 0;
	}
	
	/**
	 * ALL when the app manager asks for replacement or the code runs as an applet, otherwise OFF.
	 */
	public int getFxReplaceMode()
	{
		return appMgr.fxReplace || GMS.isApplet()
				? FXREPLACE_ALL
				: FXREPLACE_OFF;
	}

	void applyFxReplaceMode()
	{
		fxReplace(true, getFxReplaceMode());
	}


	/**
	 * Only a real change flags the model to re-dock its objects on the next layout pass.
	 */
	public void setDockFillProps(int fillRows, int fillCols) {
		if (dockFillRows == fillRows && dockFillColumns == fillCols)
			return;
		
		dockFillRows = fillRows; 
		dockFillColumns = fillCols;
		GmsModel mdl = (GmsModel)gmsPanel.getModel();
		mdl.reDockObjectsNextPass = true;
	}
	
	public int getDockFillRows() {
		return dockFillRows;
	}
	
	public int getDockFillColumns() {
		return dockFillColumns;
	}
	
	/**
	 * Accepts 0 to 3; other values are reported and ignored.
	 */
	public void setResizeMode(int mode) {
    	if (mode >= 0 && mode <= 3)
    		resizeMode = mode;
    	else
    		System.out.println("ERROR: Invalid resize mode for <" + panelName + ">: " + mode);
	}
	
	public int getResizeMode() {
		return resizeMode;
	}
	
	/**
	 * The main builder panel is left alone. Mode 2 keeps the aspect ratio, and mode 3 makes an
	 * image model scale its image.
	 */
	private void applyResizeModeToPanel() {
		if (appMgr.isMainBuilderPanel(this)) return;
		
    	int mode = getResizeModeForPanel();
        gmsPanel.setResizePolicy(mode);
        gmsPanel.setKeepAspectFlag(mode == 2);
        if (getModel() instanceof GmsImageModel) {
        	((GmsImageModel) getModel()).setImageScaleFlag(mode == 3);
        }
	}
	
	/**
	 * 0 defers to the app manager's mode.
	 */
	private int getResizeModeForPanel() {
		return resizeMode != 0 ? resizeMode : appMgr.getResizeMode();
	}

	/**
	 * Initialize the anchor objects for the panel: register the anchor objects and remove invalid anchors. 
	 * @param rp
	 */
	public void initAnchorObjects(GmsRtViewPanel rp)
	{
    	GmsNetGraph ng = rp.netgraph;
    	GmsAppObjectArray nodes = ng.getNetNodes();
    	GmsRtNode node;
		
		StringBuilder sb = new StringBuilder();
    	
    	boolean hasAnchors = false;
   		GmsModel mdl = (GmsModel)rp.getModel();
    	for (int i=0;i<nodes.size();++i)
    	{
    		node = (GmsRtNode)nodes.elementAt(i);
    		if (node.isAnchorObject())
    		{
    			mdl.anchorObjs.put(node.name, node);
    		}
    		
    		if (node.getAnchors() != null)
    			hasAnchors = true;
    	}
    	
    	if (!hasAnchors || mdl.anchorObjs == null)
    		return;
    	
    	for (int i=0; i<nodes.size(); ++i) {
    		node = (GmsRtNode)nodes.elementAt(i);
        	
        	String a[] = node.getAnchors();
    		if (a == null || a.length <= 0) 
    			continue;
    		
    		for (String name : a) {
    			sb.setLength(0);
    			
    			GmsRtNode objRef; 
    			if ( (objRef = (GmsRtNode)mdl.anchorObjs.get(name)) == null)
    			{
    				node.invalideAnchor(name);			
    				sb.append("ERROR: Invalid anchor object <");
    				sb.append(name);
    				sb.append("> specified in the anchors property on object <");
    				sb.append(node.getName());
    				sb.append("> in display <");
    				sb.append(rtvFileName);
    				sb.append(">. Anchor object is either missing or it does not have the isAnchorObject property set to true.");
    				System.out.println(sb.toString());
    				continue;
    			}
    			
    			if (isCircularAnchor(node.name, name, mdl))
    			{
    				node.invalideAnchor(name);			
    				sb.append("ERROR: Circular anchor object reference <");
    				sb.append(name);
    				sb.append("> specified in the anchors property on object <");
    				sb.append(node.getName());
    				sb.append("> in display <");
    				sb.append(rtvFileName);
    				sb.append(">. An object cannot be directly or indirectly anchored to itself.");
    				System.out.println(sb.toString());
    			}
    		}
    	} 
	}
	
	/**
	 * A node naming itself is not reported here. Otherwise the anchor's own anchors are followed:
	 * if A anchors to B and B anchors to A, checking A's anchor B finds A and returns true.
	 */
	private boolean isCircularAnchor(String nodeName, String a, GmsModel mdl) {
		if (nodeName.equals(a)) return false;
		
		GmsRtNode anchor = (GmsRtNode)mdl.anchorObjs.get(a);
		return checkAnchorsForName(nodeName, anchor.getAnchors(), mdl);
	}
	
	/**
	 * Depth-first search for nodeName along anchor chains; an unregistered name ends the search at
	 * once with false, skipping the remaining names in that list.
	 */
	private boolean checkAnchorsForName(String nodeName, String a[], GmsModel mdl) {
		if (a == null) return false;
		
		for (String name : a) {
			if (name.equals(nodeName))
				return true;
			
			GmsRtNode objRef; 
			if ( (objRef = (GmsRtNode)mdl.anchorObjs.get(name)) == null) {
				return false;
			}
			
			if (checkAnchorsForName(nodeName, objRef.getAnchors(), mdl))
				return true;
		}
		
		return false;
	}

	/**
	 * Null or empty names are ignored; getLayoutPanelName falls back to getName() while none is
	 * set.
	 */
	protected void setLayoutPanelName(String name) {
		if (name != null && name.length() > 0) {
			layoutPanelName = name;
		}
	}
	
	public String getLayoutPanelName() {
		return layoutPanelName != null ? layoutPanelName : getName();
	}

	public String[] getStyleSheetNames() {
		return styleSheetNames;
	}
	
	public String[] getStyleSheetNamesWithPath() {
		return styleSheetNamesWithPath;
	}

	/**
	 * Comma-joined names, or null when there are none.
	 */
	public String getStyleSheetNamesString() {
		if (styleSheetNames == null || styleSheetNames.length == 0) 
			return null;
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<styleSheetNames.length; i++) { 
			if (i > 0) sb.append(",");
			sb.append(styleSheetNames[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits on commas without trimming; the string must be non-null.
	 */
	public void setStyleSheetNamesFromString(String ssStr) {
		styleSheetNames = ssStr.split(",");
		makeStyleSheetNamesWithPath();
	}

	public void setStyleSheetNames(String[] names) {
		styleSheetNames = names;
		makeStyleSheetNamesWithPath();
	} 

	public boolean getUseAppStyleSheet() {
		return useAppStyleSheet;
	}
	
	public void setUseAppStyleSheet(boolean f) {
		useAppStyleSheet = f;
	}

	/**
	 * Absolute names and names starting with "rtv_" stay as given; others get the panel path with
	 * a trailing '/': path "disp" and "a.rss" give "disp/a.rss". The resolution uses the path at
	 * call time, so a later setPath does not update it.
	 */
	private void makeStyleSheetNamesWithPath() {
		if (styleSheetNames == null) {
			styleSheetNamesWithPath = null;
			return;
		}
		
		styleSheetNamesWithPath = new String[styleSheetNames.length];
		String path = getPath();
		if (path == null) {
			path = "";
		} else if (!path.endsWith("/")) {
			path += "/";
		}
		for (int i=0; i<styleSheetNames.length; ++i) {
			if (new File(styleSheetNames[i]).isAbsolute() || styleSheetNames[i].startsWith("rtv_")) {
				styleSheetNamesWithPath[i] = styleSheetNames[i];
			} else {
				styleSheetNamesWithPath[i] = path + styleSheetNames[i];
			}
		}
	}
}
