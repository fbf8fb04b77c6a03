/*
 * Binds a GMS drawing panel to the AWT container that holds it. It handles some of the panel's
 * messages, mouse and object events itself and passes the rest to an owner listener. setPanels
 * hooks the listeners and enters the instance into a static registry of weak references under
 * names such as "panel0", and also stores a weak back-reference on the panel so
 * getRunPanelFromPanel can find it. Models are set, stacked and popped on the panel, and each
 * change is reported to the owner as "model_changed". Name/value substitutions form a chain
 * through the parent run panel, and lookups follow that chain with guards against cycles.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsObject;
import com.sl.gmsjrt.GmsObjectListener;
import com.sl.gmsjrt.GmsPanelType;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class GmsRunPanel implements GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsObjectListener, ActionListener {

	public GmsPanelType gmsPanel;
	public Container mainPanel;
	protected String imageName;
	/**
	 * Opaque object handed back to the popup listener's doPopup when a popup trigger arrives; this
	 * class never inspects it.
	 */
	private Object popup;
	/**
	 * Models displaced by stackModel, restored one at a time by closeModel; setModel empties it,
	 * so only models stacked since the last setModel can be restored.
	 */
	private Stack modelStack = new Stack();
	protected String name;
	public GmsMessageListener owner = null;
	/**
	 * The typed views of the owner below are set by setOwner only when the owner implements that
	 * interface; while null, the matching events are not forwarded.
	 */
	protected GmsMouseListener owner_gml = null;
	protected GmsMouseMotionListener owner_gmml = null;
	protected GmsRunPopupListener ownerpl = null;
	private Hashtable<String, String> substitutions;
	/**
	 * Bumped when a new key is inserted, a key is removed or the map is cleared, but not when an
	 * existing key's value is replaced.
	 */
	private int substitutionModCount;
	/**
	 * Substitution lookups fall back to this panel's chain when a key is missing locally;
	 * removeRunPanel clears it.
	 */
	public GmsRunPanel parent = null;
	protected String pathName = null;
	/**
	 * Static, so it applies to all run panels; read through getPackToModelFlag so a subclass can
	 * override it per instance.
	 */
	public static boolean packContainerToModelFlag = true;
    public static boolean trace_flag = false;
	
	// STATICS

	private static Hashtable<String, WeakReference<GmsRunPanel>> runPanels = new Hashtable<String, WeakReference<GmsRunPanel>>();
	/**
	 * Atomic so each registration takes a distinct sequence number even if panels register from
	 * several threads.
	 */
	protected static AtomicInteger runPanelCount = new AtomicInteger();
	
	/**
	 * Updated by the mouse handlers, gmsObjectSelected and the action handlers; actionPerformed
	 * sets only the panel, not the mouse event.
	 */
	protected static GmsPanelType lastEventPanel = null;
	protected static GmsMouseEvent lastMouseEvent = null;
	/**
	 * When false, double-clicks no longer run an object's user data as a command.
	 */
	public static boolean processUserData = true;

	// register a GmsRunPanel created

	protected static void addRunPanel(GmsRunPanel gmsRunPanel) { 
	    // The counter only grows and numbers are never reused: the third registration gets
	    // "panel2" even if earlier panels were removed.
	    String name = "panel" + runPanelCount.getAndIncrement();
	    gmsRunPanel.name = name;
		GmsRunPanel.runPanels.put(name, new WeakReference<GmsRunPanel>(gmsRunPanel));
		
		// setPanels assigns gmsPanel before registering, so the back-reference is normally stored.
		if (gmsRunPanel.gmsPanel != null) {
			gmsRunPanel.gmsPanel.putClientProperty("__grpnl", new WeakReference<GmsRunPanel>(gmsRunPanel));
		}
	}

	protected static GmsRunPanel getRunPanelByName(String name) {
		if (name == null) {
			return null;
		}
		WeakReference<GmsRunPanel> weakRref;
		// Null for an unknown name; a collected referent also yields null through get().
		if ( (weakRref = GmsRunPanel.runPanels.get(name)) == null) {
			return null;
		}
	
		return weakRref.get();
	}

	protected static void removeRunPanel(String name) {
		if (name == null || name == "") {
			return;
		}
		// Unknown or already collected panels are ignored, so a second removal of the same name
		// stops here.
		GmsRunPanel gmsRunPanel = GmsRunPanel.getRunPanelByName(name);
		if (gmsRunPanel == null) {
			return;
		}
		// Detaching the parent removes this panel from any substitution chain, and clearing
		// lastEventPanel keeps getLastEventPanel from returning a panel whose run panel is gone.
		gmsRunPanel.parent = null;
        if (GmsRunPanel.lastEventPanel == gmsRunPanel.gmsPanel) {
            GmsRunPanel.lastEventPanel = null;
        }
		GmsRunPanel.runPanels.remove(name);
		if (gmsRunPanel.gmsPanel != null) {
		    gmsRunPanel.gmsPanel.putClientProperty("__grpnl", null);
		}

	}

	protected static void dumpRunPanels() {
		System.out.println("===============");
		for (Enumeration<GmsRunPanel> e = GmsRunPanel.getAllRunPanels(); e.hasMoreElements();) {
			GmsRunPanel gmsRunPanel = e.nextElement();
			System.out.println("... rp = " + gmsRunPanel.name);
		}
		System.out.println("===============");
	}

	public static Enumeration getAllRunPanels() {
		return new GmsEnumerator<>(runPanels.elements());
	}

	
	public static GmsPanelType getLastEventPanel() {
		return GmsRunPanel.lastEventPanel;
	}

	public static GmsMouseEvent getLastMouseEvent() {
		return GmsRunPanel.lastMouseEvent;
	}

	public static GmsRunPanel getRunPanelFromPanel(GmsPanelType panel) {
		if (panel == null) {
			return null;
		}
		
		Object obj;
		// Fast path through the client property; if it is absent or its referent was collected,
		// the loop below scans the registry and compares panel identity.
		if ( (obj = panel.getClientProperty("__grpnl")) instanceof WeakReference) {
			WeakReference<GmsRunPanel> wordref = (WeakReference<GmsRunPanel>) obj;
			obj = wordref.get();
			if (obj instanceof GmsRunPanel) {
				return (GmsRunPanel) obj;
			}
		}
		
		for (Enumeration<GmsRunPanel> e = GmsRunPanel.getAllRunPanels(); e.hasMoreElements();) {
	    	GmsRunPanel gmsRunPanel;
			if ((gmsRunPanel = e.nextElement()).gmsPanel == panel) {
				return gmsRunPanel;
			}
	    }
		return null;
	}

	public GmsRunPanel() {}

	public void setPath(String path) {
		this.pathName = path;
	}
	
	public String getPath() {
		return pathName;
	}

	/**
	 * Most other methods dereference gmsPanel, so this must run first; each call registers the
	 * instance again under a new name.
	 */
	public void setPanels(Container mp, GmsPanelType g) {
		mainPanel = mp;
		gmsPanel = g;
		gmsPanel.addGmsMessageListener(this);
		gmsPanel.addGmsMouseListener(this);
		gmsPanel.addGmsMouseMotionListener(this);
		gmsPanel.addGmsObjectListener(this);
		GmsRunPanel.addRunPanel(this);
	}
	
	public void setPopup(Object popup) {
		this.popup = popup;
	}

	/**
	 * The owner must be non-null because it is sent "panel_opened" at the end, after the typed
	 * views are set, so it can already receive forwarded events.
	 */
	public void setOwner(GmsMessageListener owner) {
		this.owner = owner;
		if (owner instanceof GmsRunPopupListener) {
			this.ownerpl = (GmsRunPopupListener) owner;
		}
		if (owner instanceof GmsMouseListener) {
			this.owner_gml = (GmsMouseListener) owner;
		}
		if (owner instanceof GmsMouseMotionListener) {
			this.owner_gmml = (GmsMouseMotionListener) owner;
		}
		owner.invokeMessage("panel_opened", this);
	}
	
	public Container getMainPanel() {
		return mainPanel;
	}

	public GmsPanelType getGmsPanel() {
		return gmsPanel;
	}

	public void setImageName(String imageName) {
		this.setImageName(imageName, null);
	}

	/**
	 * Relative names are joined to pathName by plain concatenation, so the path needs its trailing
	 * separator: path "img/" and "map.gif" give "img/map.gif". If loading fails, imageName stays
	 * set but the model is unchanged. If the optional model class cannot be created, the image is
	 * shown without a layer.
	 */
	public void setImageName(String imageName, String modelClassName) {

		this.imageName = imageName;
		if (imageName == null || imageName.equals("")) {
			return;
		}
		
		String gifName;
		File f = new File(imageName);
		if (pathName == null || f.isAbsolute() || imageName.startsWith("http")) {
			gifName = imageName;
		}
		else {
			gifName = pathName + imageName;
		}
	
		GmsImageModel m = null;
		
		try {
			m = new GmsImageModel(gifName, (Component) gmsPanel);
		} catch (Exception ex) {
			System.out.println("ERROR: cannot load <" + imageName + ">");
			return;
		}
		
		if (modelClassName != null && !modelClassName.equals("")) {
			GmsModelCode gc = null;
			try {
				gc = GMS.newModelByClassName(modelClassName);
			} catch (Exception ep) { }
			if (gc != null) {
				// A single layer, with its flag set to true.
				GmsModelCode glist[] = new GmsModelCode[1];
				glist[0] = gc;
				boolean flist[] = new boolean[1];
				flist[0] = true;
				m.setLayers(glist, flist);
			}
		}
		
		setModel(m);
	}
		
	public void setImage(Image image) {
		GmsModelCode model = this.getModel();
	
		if (!(model instanceof GmsImageModel)) {
			return;
		}
	
		((GmsImageModel)model).setImage(image);
	}


	/**
	 * Walks up the parents to the first Applet, which is validated, or Window, which is packed,
	 * and stops there; if neither is found, the panel is only invalidated.
	 */
	public void packContainerToModel() {
		Container cont = null;

	    // re-pack the window to adjust to the new model size
        gmsPanel.invalidate();
        Component c = (Component) gmsPanel;
        cont = c.getParent();

	    while (cont != null) {
	        if (cont instanceof Applet) {
		    	cont.validate();
		    	break;
       	    }
            else if (cont instanceof Window) {
		        Window w = (Window)cont;
		    	w.pack();
				break;
            }
            cont = cont.getParent();
	    }
    }
	
	public String getImageName() {
		return imageName;
	}
	
	/**
	 * The name is trimmed. A null, empty or unloadable name prints a message and leaves the
	 * current model in place.
	 */
	public void setModelName(String modelName) {

		if (modelName != null) {
			modelName = modelName.trim();
		}

		if (gmsPanel == null) {
			return;
		}
		
		gmsPanel.getModel();

		GmsModelCode m;
		if (modelName == null || modelName.equals("")) {
			 m = null;
		}
		else {
			try {
				m = GMS.newModelByClassName(modelName);
			} catch (ClassNotFoundException ex) {
				m = null;
			}
			
			if (m == null) {
				System.out.println("GmsPanel: cannot load model <" + modelName + ">");
				return;
			}
		}
		
		if (m == null) {
			System.out.println("GmsPanel: cannot load model <" + modelName + ">");
			return;
		}
		
		setModel(m);
    }
	
    protected boolean getPackToModelFlag() {
        return packContainerToModelFlag;
    }

	/**
	 * Clears the model stack first, then installs the model and sizes the component to the model's
	 * size. Depending on the pack flag, it packs the window and validates the parent. Finally it
	 * notifies the owner and redraws.
	 */
	public void setModel(GmsModelCode model) {
        if (GmsRunPanel.trace_flag)
            System.out.println("... loading model: " + model.getModelName());
		
		modelStack.removeAllElements();
		
		if (gmsPanel == null) {
			return;
		}
    
		gmsPanel.setModel(model);
    
	    // Sizing is skipped unless both the argument and the model the panel now holds are
	    // non-null.
	    if (model != null && gmsPanel.getModel() != null) {
	        Dimension gmsPanelSize =  model.getModelSize();
	        gmsPanel.setComponentSize(gmsPanelSize);

            if (getPackToModelFlag()) {
                packContainerToModel();
	        }
        }
	    
        if (gmsPanel.getParent() != null && getPackToModelFlag()) {
            gmsPanel.getParent().validate();
        }
	    
		if (owner != null) {
			owner.invokeMessage("model_changed", this);
	    }

		if (gmsPanel.getModel() != null) {
			gmsPanel.redrawGms();
		}
	}

	/**
	 * The name must be non-null because it is trimmed before use; if the class cannot be loaded, a
	 * message is printed and the stack is unchanged.
	 */
	public void stackModel(String modelName) {
		modelName = modelName.trim();
		GmsModelCode m;
		
		try {
			m = GMS.newModelByClassName(modelName);
		} catch (ClassNotFoundException ex) {
			m = null;
		}
		if (m == null) {
			System.out.println("GmsPanel: cannot load model <" + modelName + ">");
			return;
		}
		stackModel(m);

	}
	
	/**
	 * Unlike setModel, this neither resizes the component nor packs the window; it only validates
	 * the parent, notifies the owner and redraws.
	 */
	public void stackModel(GmsModelCode model) {

        if (GmsRunPanel.trace_flag)
            System.out.println("... stacking model: " + model.getModelName());
		if (gmsPanel == null) {
			return;
		}
		// The current model is pushed even if it is null.
		modelStack.push(gmsPanel.getModel());
		gmsPanel.setModel(model);
		
        if (gmsPanel.getParent() != null && getPackToModelFlag()) {
            gmsPanel.getParent().validate();
	    }
	
		if (owner != null) {
			owner.invokeMessage("model_changed", this);
	    }
		
		gmsPanel.redrawGms();
	}
	
	public void closeModel() {

		if (gmsPanel == null) {
			return;
		}
    
		gmsPanel.getModel();
		
		// A popped null entry, for example one stacked while the panel had no model, is consumed
		// and treated like an empty stack: a message is printed and the panel keeps its current
		// model.
		GmsModelCode restoredModel = null;
		if (!modelStack.isEmpty()) {
			restoredModel = (GmsModelCode) modelStack.pop();
		}
		
		if (restoredModel == null) {
			System.out.println("... no models stacked.");
			return;
	    }
    
        if (GmsRunPanel.trace_flag)
            System.out.println("... unstacking model: " + gmsPanel.getModelName() + " restoring: " + restoredModel.getModelName());

		gmsPanel.setModel(restoredModel);

        if (gmsPanel.getParent() != null && getPackToModelFlag()) {
            gmsPanel.getParent().validate();
        }

		if (owner != null) {
			owner.invokeMessage("model_changed", this);
		}
		
		gmsPanel.redrawGms();    
	}
	
	public void newModelWindow(String modelName) {
		 if (owner != null) {
			 owner.invokeMessage("new_model_window", modelName);
		 }
	}
	
	public void newModelWindow(GmsModelCode modelClass) {
		 if (owner != null) {
			 owner.invokeMessage("new_model_window", modelClass);
		 }
	}

	/**
	 * An image model reports null, so callers see no named model while a plain image is shown.
	 */
	public String getModelName() {
		if (gmsPanel == null) {
			return null;
		}
		String className = gmsPanel.getModelName();
		if (className.equals("com.sl.gmsjrun.GmsImageModel")) {
			className = null;
		}
		return className;
	}

	public GmsModelCode getModel() {
		if (gmsPanel == null) {
			return null;
		}
		return gmsPanel.getModel();
	}
	
	/**
	 * Counts the displayed model plus the stacked ones: after two stackModel calls following
	 * setModel, the depth is 3.
	 */
	public int getModelDepth() {
		return modelStack.size() + 1;
	}

	/**
	 * Null names or values and identity mappings such as "a"→"a" are ignored; only a new key bumps
	 * the modification count.
	 */
	public void addSubstitution(String name, String value) {
		if (name == null || value == null) {
			return;
		}
		if (name.equals(value)) {
			return;
		}
		
		boolean insertFlag = false;
		
		if (substitutions == null) {
			substitutions = new Hashtable<String, String>();
		}
		String replaced = substitutions.put(name, value);
		if (replaced == null) {
			insertFlag = true;
		}
		
		if (insertFlag) {
			substitutionModCount++;
		}
	}
	
	public void removeSubstitution(String name) {
		if (substitutions == null) {
			return;
		}
		if (name == null) {
			return;
		}
		
		Object item = substitutions.remove(name);
		if (item != null) {
			substitutionModCount++;
		}
	}

	protected void clearSubs() {
		if (substitutions == null || substitutions.size() == 0) {
			return;
		}
		substitutions.clear();
		substitutionModCount++;
	}

	/**
	 * Merges this panel's keys with the parent chain's keys, dropping parent keys that this panel
	 * overrides. Returns null when neither side has a map. If this panel has keys {a} and the
	 * parent has {a, b}, the result is a, b.
	 */
	public Enumeration<String> getSubStrings() {
		Enumeration<String> ours = getSubStringsSimple();
		
		Enumeration<String> parentStrings = null;
		if (parent != null) {
			parentStrings = parent.getSubStrings();
		}
		
		if (ours == null) {
			return parentStrings;
		}
		else if (parentStrings == null) {
			return ours;
		}
		else {
			@SuppressWarnings("unchecked")  Vector combined = new Vector();
			
			for (;ours.hasMoreElements();) {
				combined.add(ours.nextElement());
			}
			for (;parentStrings.hasMoreElements();) {
				Object element = parentStrings.nextElement();
				// ours is non-null only when substitutions is non-null, so this lookup has a map
				// to query.
				if (!this.substitutions.containsKey(element)) {
					combined.addElement(element);
					}
			}
			return (combined.isEmpty() ? null : new GmsEnumerator<String>(combined.elements()));
		}
	}
	
	public Enumeration<String> getSubStringsSimple() {
		return ((substitutions != null) ? new GmsEnumerator<String>(substitutions.keys()) : null);
	}
		
	/**
	 * Sums the counters along the parent chain, so a change at any level raises the total: own
	 * count 2 and parent count 3 give 5.
	 */
	public int getSubStringListModCount() {
		int total = 0;
		total += substitutionModCount;
		
		if (parent != null) {
			total += parent.getSubStringListModCount() ;
		}
		return total;
	}
	
	public Vector<String> getSubStringVector() {
		return collectSubs(true);
	}

	public Vector<String> getSubValueVector() {
		return collectSubs(false);
	}

	/**
	 * Returns null when this panel has no map; only local entries are collected, never the
	 * parent's.
	 */
	private Vector<String> collectSubs(boolean doKeys) {
		@SuppressWarnings("unchecked") Vector<String> values = null;
		if (substitutions == null) {
			return values;
		}
		Enumeration<String> e = new GmsEnumerator<String>( (doKeys ? substitutions.keys() : substitutions.elements()));
		values = new Vector<String>(substitutions.size());
		for (;e.hasMoreElements();) {
			values.add(e.nextElement());
		}
		return values;
	}

	// follows the substitution chain until it ends or comes back to the start
	public String getSubValue(String substring) {
		
		String value = null;
		String baseString = substring;
		HashSet<String> seen = new HashSet<String>();
		
		for (;;) {
			String nextVal = lookupSubValue(substring);
			if (nextVal != null) {
				value = nextVal;
				substring = nextVal;
				if (!nextVal.equals(baseString) && seen.add(nextVal)) {
					continue;
				}
				break;
			}
			break;
		}
		return value;
	}
	
	/**
	 * Checks the local map first; a parent hit is returned already resolved to the end of the
	 * parent's own chain through getSubValue.
	 */
	private String lookupSubValue(String substring) {
		
		if (substring == null) {
			return null;
		}
		
		String value = null;

		if (substitutions != null) {
			value = substitutions.get(substring);
			if (value != null) {
				return value;
			}
		}
		
		if (parent != null) {
			value = parent.getSubValue(substring);
		}
		
		return value;
	}
	
	/**
	 * Looks only in this panel's map and follows no chain.
	 */
	public String getSubSimple(String substring) {
		
		String value = null;
		
		if (substring != null && substitutions != null) {
			value = substitutions.get(substring);
		}
		
		return value;
	}

	/**
	 * True when substring appears anywhere along the resolution chain of baseString: with a→b→c,
	 * isParentString("c", "a") is true, but isParentString("a", "a") is false unless a cycle leads
	 * back to "a". The seen set ends the loop on a cycle.
	 */
	public boolean isParentString(String substring, String baseString) {
		
		if (substring != null && baseString != null) {
			String val = baseString;
			HashSet<String> seen = new HashSet<String>();
			for (;;) {
				String nextVal = lookupSubValue(val);
				if (nextVal != null) {
					if (nextVal.equals(substring)) {
						return true;
					}
					val = nextVal;
					if (seen.add(nextVal)) {
						continue;
					}
				}
				break;
			}
		}
	
		return false;
	}

	public void dumpSubstitutions() { 
		
		System.out.println("...Outputting subsitutions.");
		
		Enumeration<String> e = this.getSubStrings();
		if (e == null) {
			System.out.println("\t...There are no substitutions.");
			return;
		}
		
		for (;e.hasMoreElements();) {
		    String substring;
			if ((substring = e.nextElement()) != null) {
				System.out.println("\t...substring=" + substring 
						+ " subvalue=" + getSubValue(substring));
			}
		}
	}

	/**
	 * A popup trigger goes to the popup listener and stops further handling, and right-button
	 * presses are dropped. A double-click on an object with non-empty user data runs that text as
	 * a command string before the owner receives the event.
	 */
	public void gmsMousePressed(GmsMouseEvent mouseEvent) {
		lastEventPanel = gmsPanel;
		lastMouseEvent = mouseEvent;
		
		if (mouseEvent.isPopupTrigger() && ownerpl != null) {
			ownerpl.doPopup(popup, mouseEvent, "");
			return;
		}
		
		if ((mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			return;
		}
		
		if (mouseEvent.getClickCount() > 1 && processUserData) {
			GmsObject object = gmsPanel.findObject(mouseEvent, 3);
			if (object != null) {
				String userdata = object.getUserData();
				if (userdata != null && userdata.length() > 0) {
					invokeMessage(userdata);
				}
			}
		}

		if (owner_gml != null) {
			owner_gml.gmsMousePressed(mouseEvent);
		}
	}
	
	/**
	 * Same filtering as for presses, but without the user-data handling.
	 */
	public void gmsMouseReleased(GmsMouseEvent mouseEvent) {
		lastEventPanel = gmsPanel;
		lastMouseEvent = mouseEvent;
		
		if (mouseEvent.isPopupTrigger() && ownerpl != null) {
			ownerpl.doPopup(popup, mouseEvent, "");
			return;
		}
		
		if ((mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			return;
		}
		
		if (owner_gml != null) {
			owner_gml.gmsMouseReleased(mouseEvent);
		}
	}
	
	public void gmsMouseClicked(GmsMouseEvent mouseEvent) {
		lastEventPanel = gmsPanel;
		lastMouseEvent = mouseEvent;
		
		if (owner_gml != null) {
			owner_gml.gmsMouseClicked(mouseEvent);
		}
	}
	
	public void gmsMouseEntered(GmsMouseEvent mouseEvent) {
		if (owner_gml != null) {
			owner_gml.gmsMouseEntered(mouseEvent);
		}
	}
	
	public void gmsMouseExited(GmsMouseEvent mouseEvent) {
		if (owner_gml != null) {
			owner_gml.gmsMouseExited(mouseEvent);
		}
	}
	
	/**
	 * Selection is only recorded as the last event; nothing is forwarded.
	 */
	public void gmsObjectSelected(GmsMouseEvent mouseEvent) {
		lastEventPanel = gmsPanel;
		lastMouseEvent = mouseEvent;
	}
	
	public void gmsMouseMoved(GmsMouseEvent mouseEvent) {
		if (owner_gmml != null) {
			owner_gmml.gmsMouseMoved(mouseEvent);
		}
	}
	
	public void gmsMouseDragged(GmsMouseEvent mouseEvent) {
		 if (owner_gmml != null) {
			 owner_gmml.gmsMouseDragged(mouseEvent);
		 }
	}
	
	/**
	 * View-mode commands are handled on the panel; any other command string is split and
	 * dispatched through invokeMessage.
	 */
	public void actionPerformed(ActionEvent e) {
		lastEventPanel = gmsPanel;
	
		String cmd = e.getActionCommand();
		
		if (cmd.equals("reset_view")) {
			gmsPanel.resetCurrentMode();
			gmsPanel.resetView();
			gmsPanel.redrawGms();
			return;
		}
		else if (cmd.equals("zoominout_mode")) {
			gmsPanel.zoomInOutMode();
			return;
		}
		else if (cmd.equals("zoomout_mode")) {
			gmsPanel.zoomOutMode();
			return;
		}
		else if (cmd.equals("zoomrect_mode")) {
			gmsPanel.zoomRectMode();
			return;
		}
		else if (cmd.equals("pan_grabber_mode")) {
			gmsPanel.panGrabberMode();
			return;
		}
		
		invokeMessage(cmd);
	}

	/**
	 * The hint becomes the message name and the action command its data.
	 */
	public void textActionPerformed(ActionEvent e, String hint) {
		lastEventPanel = gmsPanel;
		invokeMessage(hint, e.getActionCommand());
	}
	
	/**
	 * The first branches handle model messages locally, "close_window" is swallowed, and anything
	 * else goes to the owner.
	 */
	public void invokeMessage(String msg, Object data) {

		if (msg.equals("model_name")) {
			// data must be a String here, or the cast fails.
			setModelName((String) data);
		}
		else if (msg.equals("new_model_window")) {
			if (data instanceof GmsModelCode) {
				newModelWindow((GmsModelCode) data);
			}
			else {
				newModelWindow((String) data);
			}
		}
		else if (msg.equals("stack_model")) {
			if (data instanceof GmsModelCode) {
				stackModel((GmsModelCode) data);
			}
			else {
				stackModel((String) data);
			}
		}
		else if (msg.equals("close_model")) {
			closeModel();
		}
		else if (msg.equals("close_window")) {
			// ignored here, not passed on to the owner
		}
		else if (msg.equals("panel_closed")) {
			if (owner != null) {
				owner.invokeMessage(msg, data);
			}
			// The owner is told first; data must be a GmsRunPanel, whose registry entry is then
			// removed.
			GmsRunPanel.removeRunPanel( ((GmsRunPanel) data).name );
		}
		else {
			if (this.owner != null) {
				this.owner.invokeMessage(msg, data);
			}
		}
	}
	
	/**
	 * Splits at the first space: "stack_model pkg.Map" gives message "stack_model" with data
	 * "pkg.Map". Without a space, the data is "". Because the data is always a String, stack_model
	 * takes the String overload.
	 */
	public final void invokeMessage(String cmd) {
		String name = cmd;
		String value = "";
		
		int index;
		if ((index = cmd.indexOf(" ")) >= 0) {
			name = cmd.substring(0, index);
			value = cmd.substring(index + 1, cmd.length());
		}
		invokeMessage(name, value);

	}
}
