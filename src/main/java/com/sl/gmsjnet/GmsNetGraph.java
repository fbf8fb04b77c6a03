package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsLayoutManager;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;

public class GmsNetGraph implements Serializable
{
private GmsPanelType panel = null ;
private GmsModelCode model = null ;

private GmsAppObjectArray[] objectArrays = new GmsAppObjectArray[5] ;
private GmsAppObjectArray netNodes = null ;
private GmsAppObjectArray netLinks = null ;
private GmsAppObjectArray infoBoxes = null ;
private GmsAppObjectArray selectedObjects = null ;

public GmsAppObjectArray tool_tips = null ;

private GmsLayoutManager layoutManager = null ;

private int nodeCounter = 0 ;
private int linkCounter = 0 ;

//	Constructor
public GmsNetGraph ()
{
}

//	Constructor
public GmsNetGraph (GmsPanelType panel)
{
	this (panel, null) ;
}

//	Constructor
public GmsNetGraph (GmsPanelType panel, GmsNetLayoutManager netlm)
{
	this.panel = panel ;

	// The model is read before initialize(), which hands it to GmsAppObject.
	model = this.panel.getModel() ;

	initialize() ;

	setGmsLayout (netlm) ;
}

/**
 * create the object arrays and register them with the panel.
 * 	invoked by the panel constructor
 */
public void initialize() {
	GmsAppObject.initialize (panel, model) ;

	netLinks = new GmsAppObjectArray() ;
	netNodes = new GmsAppObjectArray() ;
	// Must follow the creation of netNodes, since the links are given that array.
	GmsNetLink.setNetNodes (netNodes) ;

	selectedObjects = new GmsAppObjectArray() ;
	tool_tips = new GmsAppObjectArray() ;
	infoBoxes = new GmsAppObjectArray() ;

	objectArrays[0] = netLinks ;
	objectArrays[1] = netNodes ;
	objectArrays[2] = selectedObjects ;
	objectArrays[3] = tool_tips ;
	objectArrays[4] = infoBoxes ;

	panel.setAppObjects (objectArrays) ;
}

/**
 * Keeps the existing arrays and counters and points them at the new panel instead of creating new
 * ones.
 */
public void resume (GmsPanelType panel) {
	this.panel = panel ;
	model = this.panel.getModel() ;

	GmsAppObject.initialize (panel, model) ;

	/* register the existing object arrays with the new panel */
	panel.setAppObjects (objectArrays) ;
}

//	Method
public void setGmsLayout (GmsLayoutManager layoutManager)
{
	// The old manager is deactivated before the new one is wired up, and the new one is activated
	// only after netNodes holds it.
	if (this.layoutManager != null)
		this.layoutManager.deactivate() ;

	if (layoutManager != null) {
		// globalLinkVisible is static, so this choice applies to links of every graph. Only a
		// GmsNetLayoutManager is given the links; any other manager hides them, and no manager
		// shows them.
		if (layoutManager instanceof GmsNetLayoutManager) {
			((GmsNetLayoutManager)layoutManager) .setLinkObjects (netLinks) ;
			GmsNetLink.globalLinkVisible = true ;
		}
		else
			GmsNetLink.globalLinkVisible = false ;

		layoutManager.setPanel (panel) ;
		layoutManager.setObjects (netNodes) ;
	}
	else
		GmsNetLink.globalLinkVisible = true ;

	netNodes.setGmsLayout (layoutManager) ;
	this.layoutManager = layoutManager ;

	if (this.layoutManager != null)
		this.layoutManager.activate() ;
}

public GmsLayoutManager getGmsLayout() {
	return layoutManager ;
}

//	Method
public String toString()
{
	return "GmsNetGraph: " + panel ;
}

//	Query
public GmsAppObjectArray getNetNodes()
{
	return netNodes ;
}

//	Query
public GmsAppObjectArray getNetLinks()
{
	return netLinks ;
}

//	Method
public void addNetNode (GmsNetNode netnode)
{
	// Picks the first free name N1, N2, … that no node already has; if N1 and N2 exist, the
	// counter runs on to 3. The counter is never reset, so a number once used is not handed out
	// again.
	if (netnode.name == null || netnode.name.length() == 0)
		do {
			netnode.name = new String ("N" + String.valueOf (++nodeCounter)) ;
		} while (GmsNetNode.indexOfName (netNodes, netnode.name) >= 0) ;

	// With no model (no-arg constructor) the owner is not set.
	if (model != null)
		netnode.setOwner (model) ;
	netNodes.addElement (netnode) ;
}

//	Method
public void removeNetNode (GmsNetNode theNode) {
	removeObject (netNodes, theNode) ;
}

//	Method
public void addNetLink (GmsNetLink theLink) {
	// Same naming scheme for links, with the prefix L and its own counter.
	if (theLink.name == null || theLink.name.length() == 0)
		do {
			theLink.name = new String ("L" + String.valueOf (++linkCounter)) ;
		} while (GmsNetLink.findNodeIndex (netLinks, theLink.name) >= 0) ;

	if (model != null)
		theLink.setOwner (model) ;
	netLinks.addElement (theLink) ;
}

//	Method
public void removeNetLink (GmsNetLink theLink) {
	removeObject (netLinks, theLink) ;
}

/** remove all links, nodes are kept */
public void removeAllLinks() {
	removeAllObjects (netLinks) ;
}

/** remove all links and nodes, together with the selections, tool tips and info boxes */
public void removeAllNodesAndLinks() {
	removeAllObjects (netNodes) ;
	removeAllObjects (netLinks) ;
	removeAllObjects (infoBoxes) ;
	removeAllObjects (selectedObjects) ;
	removeAllObjects (tool_tips) ;
}

/** detach the object from its owner, then remove it from the array */
private static void removeObject (GmsAppObjectArray objectArray, GmsAppObject anObject)
{
	// The owner is cleared before the object leaves the array.
	anObject.setOwner (null) ;

	objectArray.removeElement (anObject) ;
}
private static void removeAllObjects (GmsAppObjectArray objectArray) {
	for (int k = 0; k < objectArray.size(); k++)
		objectArray.elementAt (k) .setOwner (null) ;

	objectArray.removeAllElements() ;
}

public void updateAllAppObjects() {
	netLinks.updateAllAppObjects() ;
	netNodes.updateAllAppObjects() ;
}

/**
 * Order of preference: the node or link that is the selected object or owns it as icon (nodes
 * before links), then the closest node, then the closest link. Every element is cast to
 * GmsNetObject.
 */
public GmsAppObject findClosestAppObject (GmsMouseEvent me)
{
	GmsAppObject selectedAppObj = me.getSelectedAppObj() ;
	GmsAppObject nearestAppObject = null ;

	if (selectedAppObj != null) {
		/**	look through the nodes and the links, to find the one that is the selected object
			or whose icon is the selected object.
		*/
		SEARCH:
		for (int i=0; i < 2; i++) {
			GmsAppObjectArray objects = (i == 0 ? getNetNodes() : getNetLinks()) ;
			for (int k=0, M=objects.size();  k < M; k++) {
				GmsAppObject anAppObj = objects.get (k) ;
				if (selectedAppObj == anAppObj || selectedAppObj == ((GmsNetObject)anAppObj) .getIcon()) {
					nearestAppObject = anAppObj ;
					break SEARCH ;
				}
			}
		}

		/* if not found, nearestAppObject stays null */
	}

	/* nothing found under the cursor - find the closest node */
	if (nearestAppObject == null)
		nearestAppObject = netNodes.findClosestAppObject (panel, me) ;

	/* then the closest link */
	if (nearestAppObject == null)
		nearestAppObject = netLinks.findClosestAppObject (panel, me) ;

	return nearestAppObject ;
}

public void readFromDataFiles (String nodefile, String linkfile) {
	if (nodefile != null && nodefile.length() > 0)
		netNodes.readAppObjectDataFile (nodefile, 0) ;

	if (linkfile != null && linkfile.length() > 0)
		netLinks.readAppObjectDataFile (linkfile, 0) ;

	/* after reading in both nodes and links */
	GmsNetLink.resolveAllNodeNames (netNodes, netLinks) ;

	/**	Links are globally visible when there is no layout manager,
		otherwise hidden, unless the net layout manager lays out the links.
	 */
	if (layoutManager == null)
		GmsNetLink.globalLinkVisible = true ;
	else
		GmsNetLink.globalLinkVisible = false ;

	// A net layout manager that lays out the links (link_layout not 0) makes them visible again.
	if (layoutManager instanceof GmsNetLayoutManager) {
		GmsNetLayoutManager netlm = (GmsNetLayoutManager)layoutManager ;

		if (netlm.link_layout != 0)
			GmsNetLink.globalLinkVisible = true ;
	}
}

public void writeToDataFiles (String nodefile, String linkfile)
{
	netNodes.writeAppObjectDataFile (nodefile) ;
	netLinks.writeAppObjectDataFile (linkfile) ;
}


public void invokeMessage (String str, Object node) {
}

// SELECTED OBJECT array - display a box around each selected object
public void addSelectedObject (GmsAppObject anAppObj) {
	// A new display is added on every call, so one object can be selected twice;
	// removeSelectedObject removes only the first match.
	selectedObjects.addElement (new GmsSelObjDisplay (anAppObj)) ;
	panel.updateGms() ;
}

/** remove the first selection display whose target is the given object */
public void removeSelectedObject (GmsAppObject anAppObj) {
	GmsSelObjDisplay selObjDisplay ;

	for (int k=0; k < selectedObjects.size(); k++) {
		if (GmsSelObjDisplay.getObject (selObjDisplay = (GmsSelObjDisplay) selectedObjects.elementAt (k)) == anAppObj) {
			selectedObjects.removeElementAt (k) ;
			break ;
		}
	}
	panel.redrawGms() ;
}

public void deselectAllObjects() {
	selectedObjects.removeAllElements() ;
	panel.redrawGms() ;
}

// TOOL TIPS array
public void addToolTip (GmsAppObject anAppObj) {
	// Each object appears at most once in the tool tips.
	if (! tool_tips.contains (anAppObj)) {
		tool_tips.addElement (anAppObj) ;
		panel.updateGms() ;
	}
}

public void removeToolTip (GmsAppObject anAppObj) {
	tool_tips.removeElement (anAppObj) ;
	panel.redrawGms() ;
}

public void removeAllToolTips() {
	tool_tips.removeAllElements() ;
	panel.redrawGms() ;
}

///// selected object - draw a box around it, to display that it is "currently selected"
class GmsSelObjDisplay extends GmsAppObject {
	private GmsAppObject target ;
	private Rectangle extent = new Rectangle() ;
	private int style = 1 ; // rect or round
	private GmsSelObjDisplay (GmsAppObject anObject) {
		this.x = anObject.x ;
		this.y = anObject.y ;
		this.target = anObject ;

		setOwner (anObject.getOwner()) ;
	}
	public void paintObject (GmsModelCode model, GmsModel gms, Graphics g, GmsMatrix md_to_dc) {
		if (! target.visible)
			return ;
		/**	outline the whole extent of the target, enlarged by a margin */
		Rectangle r = target.getWCExtent() ;
		// Margin example: getIxpsf() of 10 gives 20; with a view scale sx of 2 it becomes 10, and
		// the extent grows by 20 in width and height. The int cast truncates.
		int extra_mu = 2 * gpanel.getIxpsf() ;

		// divide the margin by the view scale, so the outline keeps its screen size when zooming
		GmsMatrix scaleMatrix = gpanel.getViewMatrix() ;
		if (scaleMatrix != null)
			extra_mu = (int) (extra_mu / scaleMatrix.sx) ;

		this.extent.x = r.x - extra_mu ;
		this.extent.y = r.y - extra_mu ;
		this.extent.width = r.width + 2 * extra_mu ;
		this.extent.height = r.height + 2 * extra_mu ;

		if (style == 1) // rect
			gms.do_rect (g, md_to_dc,
										this.extent.x, this.extent.y, this.extent.width, this.extent.height,
										7, 1, 7, false) ;
		else { // circle
			// Radius comes from the enlarged width only, centred on the target position.
			int radius = this.extent.width / 2 ;
			gms.do_circ (g, md_to_dc,
										target.x, target.y, radius ,
										7, 1, 7, false) ;
		}
	}
	static GmsAppObject getObject (GmsSelObjDisplay obj) { return obj.target ; }
}

// INFO BOX array
public void addInfoBox (GmsAppObject copySampleObj, GmsAppObject emptyGmsObj) {
	// Adds without checking for an existing box for the same object.
	infoBoxes.addElement (new GmsInfoBox (copySampleObj, emptyGmsObj)) ;
	panel.updateGms() ;
}

public void removeInfoBox (GmsAppObject sampleObj, GmsAppObject dummyObj) {
	GmsInfoBox infoBox = findInfoBox (sampleObj) ;
	if (infoBox != null) {
		removeObject (infoBoxes, infoBox) ;
		panel.redrawGms() ;
	}
}

// removes the info box of the object if there is one, otherwise adds one
public void toggleInfoBox (GmsAppObject copySampleObj, GmsAppObject gmsXxx) {
	GmsInfoBox infoBox ;
	if ((infoBox = findInfoBox (copySampleObj)) != null) {
		removeObject (infoBoxes, infoBox) ;
		panel.redrawGms() ;
	}
	else {
		GmsAppObject exemplar = null ;
		// Only nodes and links get an info box; other objects are left unchanged.
		if (copySampleObj instanceof GmsNetNode)
			exemplar = ((GmsNetNode)copySampleObj) .getExemplarInfoBox() ;
		else if (copySampleObj instanceof GmsNetLink)
			exemplar = ((GmsNetLink)copySampleObj) .getExemplarInfoBox() ;
		else
			return ;

		// The exemplar may be null; the box is then kept but paints nothing.
		infoBoxes.addElement (new GmsInfoBox (copySampleObj, exemplar)) ;
		panel.updateGms() ;
	}
}

private GmsInfoBox findInfoBox (GmsAppObject anAppObject) {
	if (anAppObject == null)
		return null ;
	for (int k=0, M=infoBoxes.size(); k < M; k++) {
		GmsInfoBox infoBox = (GmsInfoBox) infoBoxes.elementAt (k) ;
		// Matched by identity, not equals.
		if (anAppObject == GmsInfoBox.getObject (infoBox))
			return infoBox ;
	}
	return null ;
}

public void removeAllInfoBoxes() {
	removeAllObjects (infoBoxes) ;
	panel.redrawGms() ;
}

///// info box - draw information about the object it is attached to
// paintObject draws the exemplar within it.
class GmsInfoBox extends GmsAppObject {
	private GmsAppObject target ;
	private GmsAppObject exemplar ;
	private GmsInfoBox (GmsAppObject anObject, GmsAppObject exemplar) {
		this.x = anObject.x ;
		this.y = anObject.y ;
		this.target = anObject ;
		this.exemplar = exemplar ;

		setOwner (anObject.getOwner()) ;
	}
	public void paintObject (GmsModelCode model, GmsModel gms, Graphics g, GmsMatrix md_to_dc) {
		GmsMatrix viewMatrix = gpanel.getViewMatrix() ;

		if (exemplar == null)
			return ;

		// let the target fill in the exemplar
		if (target instanceof GmsNetNode) {
			GmsNetNode netnode = (GmsNetNode)target ;
			// Values are copied into the exemplar on every paint, so the box shows the target's
			// current state.
			netnode.writeGmsVars (exemplar) ;
		}
		else if (target instanceof GmsNetLink) {
			GmsNetLink netlink = (GmsNetLink)target ;
			netlink.exportToGmsObject (exemplar) ;
		}
		// go to display area (offset, scale) then draw
		GmsMatrix newMatrix = addOffsetThenInvScaleThenMove (
						target.x, target.y, 120, -120, md_to_dc, viewMatrix) ;
		exemplar.paintObject (model, gms, g, newMatrix) ;
	}
	static GmsAppObject getObject (GmsInfoBox obj) { return obj.target ; }
}



}	// end of class
