package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener,GmsRtvPropertyHandler,GmsMessageListener, GmsMouseListener,
		GmsMouseMotionListener,GmsReportCallback, GmsRunPopupListener {
	
	private String appName;
	private GmsRtViewUIInt uiInterface;
	private GmsMessageListener messageListener;
	String optionsFileName = "OPTIONS.ini";
	String colorsFileName = "COLORS.ini";
	
	/* panel associated with the main frame of the application */
	public GmsRtViewPanel mainRtvPanel = null;
	private TimeZone timeZone = null;
	private boolean debugEnabled2 = false;
	private Hashtable<String, String> optionValues = new Hashtable<String, String>();
	int optionCount;
	Vector<String> cachedNames = new Vector<String>();
	GmsRtViewXmlDs xmlDs;
	GmsRtViewCustomRtvAppManager customAppManager = null;
	boolean dateFormatSet = false;
	private GmsRoleManager roleManager = null;
	GmsUserManager userManager = null;
	public String subToNotSave = null;
	private String appTitle = null;
	public String customWindowTitle = "";
	boolean keepAspectRatio = false;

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
		Window parentWindow = getParentWindow(((GmsRtViewPanel) frame.getRunPanel()).parent);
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

		if (!optionValues.contains(key))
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

		if (optionValues.contains(key))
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
		if (keepAspectRatio)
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

}
