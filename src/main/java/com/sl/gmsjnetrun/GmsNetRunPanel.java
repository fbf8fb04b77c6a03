/*
 * Shows a network of nodes and links inside a GMS drawing panel. It keeps one GmsNetGraph built
 * from the panel's model, fills it from node and link data files, arranges it with a layout
 * manager and pans the view so that nodes are visible. setPanels must run before the model, image
 * or data files are set, because those methods read the model from gmsPanel and then create or
 * resume the graph from it. Mouse presses and releases select the object closest to the pointer as
 * the current object and send named messages. invokeMessage passes every message to the optional
 * editor first and then to the superclass.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetEditManager;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLayoutManager;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNullLayoutManager;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsLayoutManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Container;
import java.awt.Rectangle;

public class GmsNetRunPanel extends GmsRunPanel {

    /**
     * Kept so that loadNodeAndLinkData can read the files again and toString can report them; both
     * stay null until setDataFileNames is called.
     */
    protected String nodeFileName, linkFileName;
    /**
     * Status panel that gmsMouseMoved writes the hovered object's name into; when null, hovering
     * updates nothing.
     */
    protected GmsPanelType sPanel;
    protected GmsNetGraph netgraph; // contains the actual data
// current* variables are used by editors
    protected GmsAppObject currentNetObj = null;

// when set, mouse moves show the closest object in the status panel
    public static boolean statusPanelEnabled = true;

    // gmsEdit
    public GmsMessageListener netEditor = null;

    static {
	// Runs once when the class loads, so these link settings apply to every panel of this type:
	// fixed link type and width, and several links between the same pair of nodes are allowed and
	// spread apart.
	GmsNetLink.globalLinkType = 3;
	GmsNetLink.globalLinkWidth = 4;
	GmsNetLink.setSpreadMultipleLinksFlag(true);
	GmsNetEditManager.multipleLinksAllowedFlag = true;
    }

    /**
     * Stores the panels and registers this panel with the run-panel superclass.
     */
    public void setPanels(Container mainPanel, GmsPanelType gmsPanel, GmsPanelType sPanel) {
	this.mainPanel = mainPanel;
	this.gmsPanel = gmsPanel;
	this.sPanel = sPanel;

	// The panel listens to its own mouse, motion and object events only when no editor was
	// created.
	if (netEditor == null) {
	    // gmsEdit
	    this.gmsPanel.addGmsMouseListener(this);
	    this.gmsPanel.addGmsMouseMotionListener(this);
	    this.gmsPanel.addGmsObjectListener(this);
	}
	// register as a run panel
	addRunPanel(this);
    }

    public GmsNetRunPanel() {
    }

    /**
     * Loads the editor by class name and hands it this panel. If creating or casting it throws,
     * the error is printed and netEditor stays null, so setPanels will register the mouse
     * listeners itself.
     */
    public GmsNetRunPanel(boolean createEditor) {
	this();
	if (createEditor) {
	    try {
		netEditor = (GmsMessageListener) GMS.newObjectByClassName(
			"com.sl.gmsjnetrun.GmsNetEditor");
		netEditor.invokeMessage("set_netrunpanel", this);
	    } catch (Exception e) {
		System.out.println("ERROR: Cannot create editor");
	    }
	}
    }

    public void setModelName(String modelName) {
	super.setModelName(modelName);
    }

    /**
     * Does nothing further when the panel has no model. Otherwise the first call builds the graph
     * and installs the null layout through setLayoutClassName(""), and later calls resume the
     * existing graph on the panel. The editor is told that the model changed.
     */
    public void setModel(GmsModelCode code) {
	super.setModel(code);
	GmsModelCode model;
	if ((model = gmsPanel.getModel()) == null){
            return;
        }

	if (netgraph == null) {
	    netgraph = new GmsNetGraph(gmsPanel);
	    setLayoutClassName("");
	} else {
	    netgraph.resume(gmsPanel);
	}
	if (netEditor != null){
            netEditor.invokeMessage("model_changed", code);
        }
    }

    /**
     * Same graph setup as setModel, except that a newly built graph is not resumed and the editor
     * gets no message.
     */
    public void setImageName(String imageName) {

	super.setImageName(imageName);

	GmsModelCode model;
	if ((model = gmsPanel.getModel()) == null) {
            return;
        }

	if (netgraph == null) {
	    netgraph = new GmsNetGraph(gmsPanel);
	    setLayoutClassName("");
	    return;
	}
	netgraph.resume(gmsPanel);

    }

    /**
     * The names are stored even when the panel has no model yet, but nothing is loaded until a
     * model exists.
     */
    public void setDataFileNames(String nodeFileName, String linkFileName) {

	this.nodeFileName = nodeFileName;
	this.linkFileName = linkFileName;

	GmsModelCode model;
	if ((model = gmsPanel.getModel()) == null){
            return;
        }

	if (netgraph == null) {
	    netgraph = new GmsNetGraph(gmsPanel);
	    setLayoutClassName("");
	}

	// Clearing first means reloading the same files replaces the nodes and links instead of adding
	// a second copy.
	netgraph.removeAllNodesAndLinks();

	loadNodeAndLinkData();

    }

    protected void loadNodeAndLinkData() {
	if (netgraph == null) {
            return;
        }

	// Binds GmsAppObject to the current panel and model before any node or link objects are read
	// from the files.
	GmsAppObject.initialize(gmsPanel, gmsPanel.getModel());
	netgraph.readFromDataFiles(nodeFileName, linkFileName);
    }

    public String getNodeDataFileName() {
	return (nodeFileName);
    }

    public String getLinkDataFileName() {
	return (linkFileName);
    }

    public GmsNetGraph getNetGraph() {
	return (netgraph);
    }

    /**
     * Spreads links that share the same end nodes, working on the graph's current link and node
     * arrays.
     */
    public void doMultipleLinkLayout() {
	if (netgraph == null) {
            return;
        }
	GmsNetLink.doMultipleLinkLayout(netgraph.getNetLinks(), netgraph.getNetNodes());
    }

    public String toString() {
	return (super.toString() + " " + nodeFileName + " " + linkFileName);
    }

    // NET LAYOUT METHODS

    public void setLayoutClassName(String layoutClassName) {

	GmsNetLayoutManager manager;
	if ((manager = lookupSubValue(layoutClassName)) == null) {
            return;
        }
	setLayoutClass(manager);

    }

    /**
     * Swaps in the new manager, then either keeps the current positions or runs applyLayout. The
     * location policy is set last, followed by a redraw. A null manager is ignored, and a missing
     * graph is created here.
     */
    public void setLayoutClass(GmsNetLayoutManager manager) {
	if (manager == null) {
            return;
        }

	if (netgraph == null) {
	    netgraph = new GmsNetGraph(gmsPanel);
	}
	GmsLayoutManager gmsLayout = netgraph.getGmsLayout(); // get old layout

	netgraph.setGmsLayout(manager);

	if (isLayoutNamed(manager, "GmsNetNullLayoutManager") && gmsLayout != null
		&& !isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    // new layout is the null layout and the old one was a real
	    // layout: keep the current positions and mark as valid
	    manager.markLayoutAsValid();
	} else {
	    applyLayout();
	}

	// Set after applyLayout has run, so the layout pass itself uses the policy the manager was
	// created with.
	manager.setLocationPolicy(3);
	gmsPanel.redrawGms();
    }

    public String getGmsLayoutClassName() {
	if (netgraph == null) {
            return (null);
        }
	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) == null) {
            return (null);
        }

	return (gmsLayout.getClass().getName());

    }

    /**
     * Does nothing when there is no graph or no nodes. The node count is read here and reused by
     * the visibility check further down.
     */
    public void applyLayout() {
	if (netgraph == null) {
            return;
        }
	GmsAppObjectArray netNodes;
	if ((netNodes = netgraph.getNetNodes()) == null) {
            return;
        }
	int size;
	if ((size = netNodes.size()) <= 0) {
            return;
        }

	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) != null) {
	    // Invalidating before validating forces the manager to recompute node positions even if it
	    // thinks the layout is already valid.
	    gmsLayout.invalidate();
	    gmsLayout.validate();
	    // pan to a point depending on the layout kind
	    if (!isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
		if (isLayoutNamed(gmsLayout, "GmsNetGridLayoutManager")) {

		    // Pans to the leftmost x and the largest y among the nodes. For example, nodes at
		    // (10,5), (40,90) and (70,20) give a pan point of (10,90).
		    int ncount = 0;
		    double x, ylarge;
		    x = Double.POSITIVE_INFINITY;
		    ylarge = Double.NEGATIVE_INFINITY;
		    GmsAppObjectArray netNodes1;
		    if ((netNodes1 = netgraph.getNetNodes()) != null) {
			GmsAppObject object;
			int lsize = netNodes1.size();
			for (int i = 0; i < lsize; i++) {
			    if ((object = netNodes1.elementAt(i)) == null) {
                                continue;
                            }
			    if (object.x < x) {
                                x = object.x;
                            }
			    if (object.y > ylarge) {
                                ylarge = object.y;
                            }
			    ncount++;
			}
			if (ncount > 0) {
                            gmsPanel.panToPoint((int) x, (int) ylarge);
                        }
		    }

		} else if (isLayoutNamed(gmsLayout, "GmsNetHierLayoutManager")) {
		    // Pans to the average x and the largest y. For example, nodes at x 10, 30 and 50 with
		    // y 5, 80 and 20 give (30,80).
		    int ncount = 0;
		    double xavg, ylarge;
		    xavg = 0;
		    ylarge = Double.NEGATIVE_INFINITY;
		    GmsAppObjectArray netNodes1;
		    if ((netNodes1 = netgraph.getNetNodes()) != null) {
			GmsAppObject object;
			int lsize = netNodes1.size();
			for (int i = 0; i < lsize; i++) {
			    if ((object = netNodes1.elementAt(i)) == null) {
                                continue;
                            }
			    xavg += object.x;
			    if (object.y > ylarge) {
                                ylarge = object.y;
                            }
			    ncount++;
			}
			if (ncount > 0) {
                            gmsPanel.panToPoint((int) (xavg / ncount), (int) ylarge);
                        }
		    }
		} else if (isLayoutNamed(gmsLayout, "GmsNetSpringLayoutManager")) {
		    panToNodesCenter();
		} else if (isLayoutNamed(gmsLayout, "GmsNetCircLayoutManager")) {
		    panToNodesCenter();
		}
	    }

	}

	// checks if something is in the current view, otherwise pans to the first node
	Rectangle r = gmsPanel.getVisRectWC(); // area in world coords that
	// is visible currently on
	// gmsPanel
	if (r == null) {
            return;
        }
	boolean found = false;
	GmsAppObject object;
	// Stops at the first node that lies inside the visible world rectangle. Only if none does is
	// the view panned to the first non-null node.
	for (int i = 0; i < size; i++) {
	    if ((object = netNodes.elementAt(i)) != null) {
		if (r.contains(object.x, object.y)) {
		    found = true;
		    break;
		}
	    }
	}
	if (!found) {
	    for (int i = 0; i < size; i++) {
		if ((object = netNodes.elementAt(i)) != null) {
		    gmsPanel.panToPoint(object.x, object.y);
		    return;
		}
	    }
	}

    }

    /**
     * When the current layout is the null layout, or there is none, the grid layout is run once
     * through setLayoutClass. The previous manager is then put back and marked valid, so the new
     * positions stay and the null layout's behaviour returns. When grid is already the current
     * layout, it is simply run again. Any other current layout is left alone.
     */
    public void doGridLayout() {
	if (netgraph == null) {
            return;
        }
	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) == null) {
            gmsLayout = lookupSubValue("com.sl.gmsjnet.GmsNetNullLayoutManager");
        }
	if (gmsLayout == null || isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    setLayoutClass(lookupSubValue("com.sl.gmsjnet.GmsNetGridLayoutManager"));
	    // gmsLayout is never null here, because lookupSubValue always returns a manager.
	    netgraph.setGmsLayout(gmsLayout);
	    gmsLayout.markLayoutAsValid();
	} else if (isLayoutNamed(gmsLayout, "GmsNetGridLayoutManager")) {
	    applyLayout();
	}
    }

    /**
     * Same pattern as doGridLayout, using the hierarchical layout.
     */
    public void doHierLayout() {
	if (netgraph == null) {
            return;
        }
	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) == null) {
            gmsLayout = lookupSubValue("com.sl.gmsjnet.GmsNetNullLayoutManager");
        }
	if (gmsLayout == null || isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    setLayoutClass(lookupSubValue("com.sl.gmsjnet.GmsNetHierLayoutManager"));
	    netgraph.setGmsLayout(gmsLayout);
	    gmsLayout.markLayoutAsValid();
	} else if (isLayoutNamed(gmsLayout, "GmsNetHierLayoutManager")) {
	    applyLayout();
	}
    }

    /**
     * Same pattern as doGridLayout, using the spring layout.
     */
    public void doSpringLayout() {
	if (netgraph == null) {
            return;
        }
	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) == null) {
            gmsLayout = lookupSubValue("com.sl.gmsjnet.GmsNetNullLayoutManager");
        }
	if (gmsLayout == null || isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    setLayoutClass(lookupSubValue("com.sl.gmsjnet.GmsNetSpringLayoutManager"));
	    netgraph.setGmsLayout(gmsLayout);
	    gmsLayout.markLayoutAsValid();
	} else if (isLayoutNamed(gmsLayout, "GmsNetSpringLayoutManager")) {
	    applyLayout();
	}
    }

    /**
     * Same pattern as doGridLayout, using the circular layout.
     */
    public void doCircLayout() {
	if (netgraph == null) {
            return;
        }
	GmsLayoutManager gmsLayout;
	if ((gmsLayout = netgraph.getGmsLayout()) == null) {
            gmsLayout = lookupSubValue("com.sl.gmsjnet.GmsNetNullLayoutManager");
        }
	if (gmsLayout == null || isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    setLayoutClass(lookupSubValue("com.sl.gmsjnet.GmsNetCircLayoutManager"));
	    netgraph.setGmsLayout(gmsLayout);
	    gmsLayout.markLayoutAsValid();
	} else if (isLayoutNamed(gmsLayout, "GmsNetCircLayoutManager")) {
	    applyLayout();
	}
    }

    // private methods
    private GmsNetLayoutManager lookupSubValue(String className) {
	// Builds and configures a layout manager by class name. An empty name, a null name or a failed
	// creation all fall back to a null layout manager, so the result is never null.
	GmsNetLayoutManager manager = null;
	if (className != null && !(className.equals(""))) {
	    // short names are taken from the com.sl.gmsjnet package
	    if (className.startsWith("GmsNet")) {
                // For example, "GmsNetGridLayoutManager" becomes
                // "com.sl.gmsjnet.GmsNetGridLayoutManager". Fully qualified names pass through
                // unchanged.
                className = "com.sl.gmsjnet." + className;
            }
	    try {
		manager = (GmsNetLayoutManager) GMS.newObjectByClassName(className);
	    } catch (Exception e1) {
		System.out.println("... invalid Layout class: " + className
			+ " -- using GmsNetNullLayoutManager");
	    }
	}
	if (manager == null) {
            manager = new GmsNetNullLayoutManager(); // error or empty
        }

	GmsLayoutManager gmsLayout = manager; // for convenience convert
	// to gmsLayout

	boolean gis = true;
	String test;
	// The panel counts as gis when it has a non-empty image name, or when its model is anything
	// other than the base model. The choice decides which of the two resize and fit policy pairs
	// is used.
	if ((test = getImageName()) != null && !test.equals("")) {
	    gis = true;
	} else if ((test = getModelName()) != null
		&& test.equals("com.sl.gmsjrun.m_basemodel")) {
	    gis = false; // base model without an image is not gis

	} else {
            gis = true;
        }
	int rows, cols;
	// The grid layout uses a 1-by-4 alignment; every other layout uses 2-by-2.
	if (isLayoutNamed(gmsLayout, "GmsNetGridLayoutManager")) {
	    rows = 1;
	    cols = 4;
	} else {
	    rows = 2;// hier, spring layouts
	    cols = 2;
	}

	int resizePolicy, fitPolicy;
	if (gis) {
	    resizePolicy = 3;
	    fitPolicy = 2;
	} else {
	    resizePolicy = 2;
	    fitPolicy = 3;
	}

	// The null layout always gets fit policy 1, whatever the gis choice was.
	if (isLayoutNamed(gmsLayout, "GmsNetNullLayoutManager")) {
	    fitPolicy = 1;
	}

	int insetTop, insetBottom, insetLeft, insetRight;
	insetTop = insetBottom = insetLeft = insetRight = 50;
	manager.setMargins(insetTop, insetBottom, insetLeft, insetRight);

	int cellw, cellh;
	// A cell size of zero means the size is not used; the spacing is then set separately to 100 in
	// each direction.
	cellw = cellh = 0; // means not used

	manager.setCellSize(cellw, cellh);
	cellw = cellh = 100; // default blank space
	manager.setCellSpacing(cellw, cellh);
	manager.setAlignment(rows, cols);

	manager.setModelResizePolicy(resizePolicy);
	manager.setFitPolicy(fitPolicy);

	// lets listeners configure the new layout
	invokeMessage("configure_layout", manager);

	return (manager);
    }

    /**
     * Matching is done on the manager's toString, which must equal the short name exactly; a null
     * manager never matches.
     */
    private static boolean isLayoutNamed(GmsLayoutManager manager, String name) {
	if (manager != null && manager.toString().equals(name)) {
            return (true);
        }
	return (false);
    }

    /**
     * Pans to the mean position of all non-null nodes and does nothing when there are none. For
     * example, nodes at (0,0) and (100,50) give (50,25).
     */
    private void panToNodesCenter() {
	int ncount = 0;
	double xavg, yavg;
	xavg = yavg = 0;
	GmsAppObjectArray netNodes1;
	if ((netNodes1 = netgraph.getNetNodes()) != null) {
	    GmsAppObject object;
	    int lsize = netNodes1.size();
	    for (int i = 0; i < lsize; i++) {
		if ((object = netNodes1.elementAt(i)) == null) {
                    continue;
                }
		xavg += object.x;
		yavg += object.y;
		ncount++;
	    }
	    if (ncount > 0) {
                gmsPanel.panToPoint((int) (xavg / ncount), (int) (yavg / ncount));
            }
	}
    }

    /**
     * A popup trigger selects the closest object, sends "right_click" and still lets the
     * superclass handle the press. When modifier bit 4 is set, the event is ignored.
     */
    public void gmsMousePressed(GmsMouseEvent event) {
	lastEventPanel = gmsPanel;
	lastMouseEvent = event;
	if (event.isPopupTrigger()) {
	    selectClosestObject(event);
	    invokeMessage("right_click", getCurrentNetObject());
	    super.gmsMousePressed(event);
	    return;
	}
	if ((event.getModifiers() & 4) != 0) {
            return;
        }
	// A click count of one or less sends "single_click"; anything higher sends "double_click".
	boolean found = selectClosestObject(event);
	if (event.getClickCount() <= 1) {
	    invokeMessage("single_click", getCurrentNetObject());
	} else {
	    invokeMessage("double_click", getCurrentNetObject());
	}
	// When an object was hit, the press goes to owner_gml, if there is one, instead of the
	// superclass, so panning or other default handling is skipped.
	if (found) {
	    if (owner_gml != null) {
		owner_gml.gmsMousePressed(event);
	    }
	} else {
	    super.gmsMousePressed(event);
	}
    }

    /**
     * Mirrors gmsMousePressed for popups and modifier bit 4. Otherwise it reselects the closest
     * object and always passes the release to the superclass.
     */
    public void gmsMouseReleased(GmsMouseEvent event) {
	lastEventPanel = gmsPanel;
	lastMouseEvent = event;
	if (event.isPopupTrigger()) {
	    selectClosestObject(event);
	    invokeMessage("right_click", getCurrentNetObject());
	    super.gmsMouseReleased(event);
	    return;
	}
	if ((event.getModifiers() & 4) != 0) {
            return;
        }
	selectClosestObject(event);
	super.gmsMouseReleased(event);
    }

    public void gmsMouseMoved(GmsMouseEvent event) {
	if (!statusPanelEnabled) {
	    super.gmsMouseMoved(event);
	    return;
	}
	if (netgraph == null) {
	    super.gmsMouseMoved(event);
	    return;
	}
	// Both status values are reset to empty strings when nothing is close. The drill-down target
	// is shown only when it is set.
	GmsNetObject object = (GmsNetObject) netgraph.findClosestAppObject(event);
	if (sPanel != null) {
	    String slotName = "";
	    String info = "";
	    if (object != null) {
		slotName = " " + object.getName();
		if (object.drillDownTarget != null) {
		    info = " " + object.drillDownTarget;
		}
	    }
	    sPanel.setGmsVar("slotname", slotName);
	    sPanel.setGmsVar("infostring", info);
	    sPanel.updateGms();
	}
	super.gmsMouseMoved(event);
    }

    // selects the object closest to the event; true if one was found
    private boolean selectClosestObject(GmsMouseEvent event) {
	if (netgraph == null) {
            return (false);
        }
	GmsNetObject object = (GmsNetObject) netgraph.findClosestAppObject(event);
	setCurrentNetObject(object);
	gmsPanel.redrawGms();
	if (object == null) {
            return (false);
        }
	return (true);
    }

    /**
     * Selection is exclusive: every other object is deselected first. Passing null clears both the
     * selection and the current object.
     */
    public void setCurrentNetObject(GmsNetObject currentNetObj) {
	if (netgraph == null) {
            return;
        }
	netgraph.deselectAllObjects();
	if (currentNetObj != null) {
	    netgraph.addSelectedObject(currentNetObj);
	}
	this.currentNetObj = currentNetObj;
    }

    public GmsNetObject getCurrentNetObject() {
	return ((GmsNetObject) currentNetObj);
    }

    /**
     * The editor always receives the original argument.
     */
    public void invokeMessage(String s, Object o) {
	if (netEditor != null) {
	    netEditor.invokeMessage(s, o);
	}
	// For "do_drilldown", "edit_properties" and "acknowledge", the superclass receives the current
	// object instead of the argument given. Every other message is passed through unchanged.
	if (s.equals("do_drilldown")) {
	    super.invokeMessage(s, currentNetObj);
	    return;
	}
	if (s.equals("edit_properties")) {
	    super.invokeMessage(s, currentNetObj);
	    return;
	}
	if (s.equals("acknowledge")) {
	    super.invokeMessage(s, currentNetObj);
	    return;
	}
	super.invokeMessage(s, o);
    }

    /**
     * Both effect hooks are empty in this class.
     */
    public void fxReplace(boolean enabled) {
    }

    public void fxRestore() {
    }
}
