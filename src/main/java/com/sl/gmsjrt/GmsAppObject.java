/*
 * Base class for drawable model objects: it holds an object's position, visibility and redraw
 * flags, plus a large set of g$ drawing attributes that subclasses read while painting. An object
 * resolves its model and panel through its owner, or through the static panel and model set by
 * initialize when there is no owner. Painting goes through paintObjectSuper, which decides from
 * the parent's redraw mode whether to call the subclass's paintObject. Hit testing uses either the
 * sub objects or the extent from getWCExtent. Variables are reached by name through getVarIndex
 * over the subclass's name and type tables, and each set is followed by updateModTime, which
 * compares mod counts taken before and after the set.
 */
package com.sl.gmsjrt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.Serializable;

public abstract class GmsAppObject implements GmsModelVariables, GmsObjRef,
		Serializable, Cloneable {
	/**
	 * Offset added to the extent in getWCExtent and subtracted from the mouse point when hit
	 * testing sub objects.
	 */
	public int x = 0, y = 0;
	/**
	 * paintObjectSuper compares this with lastVisible, so a change to false only removes controls
	 * at the next paint.
	 */
	public boolean visible = true;

	public boolean editMode = false;
	public int index = -1;
	public boolean selected = false;
	protected boolean redrawAlwaysFlag = true; // paint even when the redraw
												// mode asks only for changed
												// objects
	protected boolean redrawFlag = false; // one-time repaint, cleared after
											// painting
	protected boolean redrawBlinkFlag = false;
	public boolean mouseover = false;
	/**
	 * Read by both getWCExtent and getDistanceFromPoint, so extent and hit testing change
	 * together.
	 */
	protected boolean constantSizeFlag = false;
	protected String g$modelheader = null;
	/**
	 * pc2dcy uses g$yloc + g$height as the bottom edge to flip the y axis.
	 */
	protected int g$xloc = 0, g$yloc = 0, g$width = 576, g$height = 352;
	/**
	 * pc2dc* divides by g$xpsf, while g$wc2pch multiplies by g$psf.
	 */
	protected double g$xpsf = 10.0, g$psf = 80.0;
	protected Rectangle g$wcextent = new Rectangle(0, 0, 0, 0);
	/**
	 * Scratch rectangle that getWCExtent overwrites and returns, so every caller of getWCExtent
	 * receives this same instance.
	 */
	protected Rectangle g$wcextent2 = new Rectangle(g$wcextent);
	protected boolean g$vis = false, g$filled = false;
	protected int g$fcolor = 0, g$finter = 1, g$fstyle = 1, g$fdir = 0;
	protected double g$fpct = 0.0;
	protected double g$interp = 0.0;
	protected int g$ecolor = 0, g$estyle = 0, g$ewidth = 0;
	protected int g$mcolor = 0, g$mstyle = 0;
	protected int g$tcolor = 0, g$theight = 0, g$tprec = 0, g$tfont = 0,
			g$tpath = 0, g$talignx = 0, g$taligny = 0;
	protected int g$radius = 0;
	protected double g$startangle = 0.0, g$arclength = 0.0;
	protected String g$tstr = "";
	protected boolean g$paint_static = true;
	protected boolean g$paint_dynamic = true;

	/**
	 * removeFromControlManager does nothing while this is false.
	 */
	protected boolean g$controls_created = false;
	/**
	 * Holds visible as of the last paint, so a hide is acted on once.
	 */
	private boolean lastVisible = visible;

	protected GmsModelCode owner = null; // model that holds this object, can be
											// null
	protected GmsObject[] g$objects = null;
	/**
	 * When set, its extent replaces g$wcextent as the base in getWCExtent.
	 */
	protected GmsObject g$extent_obj = null;
	protected String userData;

	protected GmsModel colorTableModel = null;

	protected long modTime = System.currentTimeMillis();
	/**
	 * 0 paints opaque; for example 30 gives an alpha of 0.7 in applyAlpha.
	 */
	public int transparencyPercent = 0;

	/**
	 * Cached alpha; together with a null composite it forces updateAlphaComposite to build a new
	 * one.
	 */
	private float alpha = 0.0f;
	private AlphaComposite alphaComposite = null;

	/**
	 * Attaches to the static model, which is null if initialize has not run yet.
	 */
	public GmsAppObject() {
		setOwner();
	}

	public GmsAppObject(GmsModelCode owner) {
		setOwner(owner);
	}

	protected static GmsPanelType gpanel;
	protected static GmsModelCode model;

	// Sets the shared panel and model used when an object has no owner.
	public static void initialize(GmsPanelType p, GmsModelCode m) {
		gpanel = p;
		model = m;
	}

	// Creates and returns a copy of this GmsAppObject.
	public synchronized Object clone() {
		// super.clone shares owner and g$objects with the copy; only the two extent rectangles are
		// given new instances, so moving one copy's extent leaves the other's alone.
		try {
			GmsAppObject cp = (GmsAppObject) super.clone(); // shallow copy
			cp.g$wcextent = new Rectangle(this.g$wcextent);
			cp.g$wcextent2 = new Rectangle(this.g$wcextent);
			// the copy rebuilds its own transparency composite on demand
			cp.alpha = 0.0f;
			cp.alphaComposite = null;

			return cp;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not expected to run.
			return null;
		}
	}

	public String toString() {
		return getClass().getName() + ": " + x + " " + y;
	}

	/**
	 * Unlike setOwner(owner), this does not remove controls.
	 */
	public void setOwner() {
		owner = model;
	}

	public void setOwner(GmsModelCode owner) {
		// Removal runs before the new owner is stored, so getPanel still finds the panel through
		// the old owner.
		if (owner == null)
			removeFromControlManager(); // a detached object drops its controls
		this.owner = owner;
	}

	public GmsModelCode getOwner() {
		return this.owner;
	}

	public GmsModelCode getModel() {
		return owner != null ? owner : model;
	}

	/**
	 * Uses the owner's container only when it is a GmsPanelType; otherwise the static panel.
	 */
	public GmsPanelType getPanel() {
		return owner != null && owner.getContainer() instanceof GmsPanelType ? (GmsPanelType) owner
				.getContainer()
				: gpanel;
	}

	public double g$getPixelScaleFactor() {
		return g$psf;
	}

	public double g$getPixelMultiplier() {
		return g$xpsf;
	}

	// when set, the extent is scaled back by the view matrix so the object
	// keeps a constant size
	public void setConstantSizeFlag(boolean constantSizeFlag) {
		this.constantSizeFlag = constantSizeFlag;
	}

	private void removeFromControlManager() {
		if (!g$controls_created)
			return;
		GmsPanelType p = getPanel();
		if (p != null && p.hasControlManager()) {
			p.getControlManager().removeAll(this);
		}
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public void setModelHeader(String s) {
		g$modelheader = s;
	}

	public String getModelHeader() {
		return g$modelheader;
	}

	public void parseDataLine(String dataLine) {
	}

	public void parseDataLine(String dataLine, int recnum) {
		parseDataLine(dataLine);
	}

	public String writeDataLine() {
		return x + " " + y;
	}

	public Rectangle getWCExtentNoTranforms() {
		return g$wcextent;
	}

	/**
	 * The base rectangle is moved by x,y; for example base (10,20,30,40) with x=5, y=7 gives
	 * (15,27,30,40).
	 */
	public Rectangle getWCExtent() {
		Rectangle r = g$extent_obj != null ? g$extent_obj.getWCExtent()
				: g$wcextent;
		g$wcextent2.x = r.x + x;
		g$wcextent2.y = r.y + y;
		g$wcextent2.width = r.width;
		g$wcextent2.height = r.height;

		if (constantSizeFlag) {
			int xt[] = new int[2], yt[] = new int[2];
			// getPanel() is dereferenced directly, so a panel must be resolvable whenever
			// constantSizeFlag is set.
			GmsMatrix modelToPanelMatrix = getPanel()
					.getViewAndWindowMatrix(), panelToModelMatrix;
			if (modelToPanelMatrix != null) {
				panelToModelMatrix = new GmsMatrix(0, 0,
						1 / modelToPanelMatrix.sx, 1 / modelToPanelMatrix.sy);
				// corners relative to the object's position
				xt[0] = g$wcextent2.x - x;
				yt[0] = g$wcextent2.y - y;
				xt[1] = xt[0] + g$wcextent2.width;
				yt[1] = yt[0] + g$wcextent2.height;

				// undo the view scale on both corners
				panelToModelMatrix.xfpt(xt, yt, 0);
				panelToModelMatrix.xfpt(xt, yt, 1);

				// With a view scale of 2, a width of 30 becomes 15, so the object covers the same
				// pixels at any zoom.
				g$wcextent2.x = xt[0] + x;
				g$wcextent2.y = yt[0] + y;
				g$wcextent2.width = xt[1] - xt[0];
				g$wcextent2.height = yt[1] - yt[0];
			}
		}
		return g$wcextent2;
	}

	public Rectangle getCustomExtent() {
		return null;
	}

	// approximate distance without a square root
	protected int fasthypot(Point mouse, int hx, int hy) {
		int xdist = hx - mouse.x, ydist = hy - mouse.y;
		xdist = xdist < 0 ? -xdist : xdist;
		ydist = ydist < 0 ? -ydist : ydist;
		return xdist > ydist ? xdist + (ydist >> 1) : ydist + (xdist >> 1);
	}

	public int getDistanceFromPoint(Point mouse, int tolerance) {
		// fasthypoth starts just over the tolerance and drops with each hit, so the loop keeps the
		// smallest distance.
		int fasthypot = -1, fasthypoth = tolerance + 1;
		if (g$objects != null) { // test the sub objects
			GmsMatrix modelToPanelMatrix;
			// Moves the mouse into the object's local space; constant size multiplies by the view
			// scale, the opposite of the division in getWCExtent.
			Point p = new Point(mouse.x - x, mouse.y - y);

			if (constantSizeFlag) {
				modelToPanelMatrix = getPanel().getViewAndWindowMatrix();
				if (modelToPanelMatrix != null) {
					p.x *= modelToPanelMatrix.sx;
					p.y *= modelToPanelMatrix.sy;
				}
			}

			for (int i = 0, h = -1; i < g$objects.length; i++) {
				h = g$objects[i].hitTest(p, tolerance);
				if (h >= 0 && h <= fasthypoth)
					fasthypot = fasthypoth = h;
			}
			return fasthypot <= tolerance ? fasthypot : -1;
		}

		// no sub objects - use the basic extent
		Rectangle r2 = new Rectangle(getWCExtent());

		// Edges are inclusive; a point inside counts as distance 1.
		boolean hitx = mouse.x >= r2.x && mouse.x <= r2.x + r2.width;
		boolean hity = mouse.y >= r2.y && mouse.y <= r2.y + r2.height;

		if (hitx && hity)
			return 1;

		// A start value of tolerance+1 means no edge was close enough.
		int h2, hypot = tolerance + 1;

		// Inside the vertical band the horizontal gap is the distance: for x from 0 to 10 with the
		// mouse at 13, h2 is 3.
		if (hity) { // off left or right edges:
			h2 = r2.x - mouse.x;
			if (h2 >= 0 && h2 < hypot)
				hypot = h2;
			h2 = mouse.x - r2.x - r2.width;
			if (h2 >= 0 && h2 < hypot)
				hypot = h2;
		}
		if (hitx) { // off top or bottom
			h2 = r2.y - mouse.y;
			if (h2 >= 0 && h2 < hypot)
				hypot = h2;
			h2 = mouse.y - r2.y - r2.height;
			if (h2 >= 0 && h2 < hypot)
				hypot = h2;
		}

		if (hypot <= tolerance)
			return hypot;

		// outside both bands: check the distance to each corner
		fasthypot = fasthypot(mouse, r2.x, r2.y);
		if (fasthypot <= tolerance)
			return fasthypot;

		fasthypot = fasthypot(mouse, r2.x + r2.width, r2.y);
		if (fasthypot <= tolerance)
			return fasthypot;

		fasthypot = fasthypot(mouse, r2.x, r2.y + r2.height);
		if (fasthypot <= tolerance)
			return fasthypot;

		fasthypot = fasthypot(mouse, r2.x + r2.width, r2.y + r2.height);
		if (fasthypot <= tolerance)
			return fasthypot;

		return -1;
	}

	public GmsObject findObject(MouseEvent e, final int tolerance) {
		// Only works when the owner is a GmsModel and sub objects exist; otherwise null.
		return owner != null && g$objects != null && owner instanceof GmsModel ? ((GmsModel) owner)
				.findObject(g$objects, e.getPoint(), tolerance)
				: null;
	}

	public GmsObject[] getObjectArray() {
		return g$objects;
	}

	public void updateObjectValues(int update_flags) {
	}

	public void prePaintObject() {

	}

	public abstract void paintObject(GmsModelCode model, GmsModel parent,
			Graphics g, GmsMatrix panelToModelMatrix);

	public void paintObjectSuper(GmsModelCode model, GmsModel parent,
			Graphics g, GmsMatrix panelToModelMatrix) {
		// Checked before the visibility return so that the hide transition is still seen.
		if (visible != lastVisible) { // if it became hidden, remove its
										// controls
			if (!visible)
				removeFromControlManager();
			lastVisible = visible;
		}

		if (!visible)
			return;

		// decide from the model's redraw mode whether to paint this object
		switch (parent.g$redraw_mode) {
		case 1:
			if (!redrawAlwaysFlag && !redrawFlag && !redrawBlinkFlag)
				return;
			break;
		case 3:
			if (redrawBlinkFlag || g$objects != null)
				break;
			return;
		default:
			break;
		}

		// Copied from the parent before painting so paintObject sees the current static/dynamic
		// choice.
		g$paint_static = parent.g$paint_static;
		g$paint_dynamic = parent.g$paint_dynamic;
		paintObject(model, parent, g, panelToModelMatrix);
		// Cleared only after a real paint; skipped objects keep their pending redraw.
		redrawFlag = false;
	}

	/**
	 * Returns the previous composite for restoreAlpha, or null when nothing changed.
	 * AlphaComposite.getInstance rejects alpha outside 0 to 1, so a percent over 100 leaves the
	 * composite null and painting stays opaque.
	 */
	public Composite applyAlpha(Graphics g) {
		Composite oldComposite = null;
		if (transparencyPercent == 0) {
			alphaComposite = null;
			return oldComposite;
		}
		float alpha = (100 - transparencyPercent) / 100f;
		updateAlphaComposite(alpha);
		if (alphaComposite != null && g != null) {
			try {
				Graphics2D g2 = (Graphics2D) g;
				oldComposite = g2.getComposite();
				g2.setComposite(alphaComposite);
			} catch (Exception ex) {
				// A Graphics that is not a Graphics2D ends here, and restoreAlpha then does
				// nothing.
				oldComposite = null;
			}
		}
		return oldComposite;
	}

	private void updateAlphaComposite(float alpha) {
		// Reuses the cached composite when alpha is unchanged.
		if (alpha == this.alpha && alphaComposite != null)
			return;
		this.alpha = alpha;
		try {
			alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				this.alpha);
		} catch (Exception ex) {
			alphaComposite = null;
		}
	}

	public void restoreAlpha(Graphics g, Composite oldComposite) {
		if (oldComposite != null && g != null) {
			try {
				Graphics2D g2 = (Graphics2D) g;
				g2.setComposite(oldComposite);
			} catch (Exception ex) {
			}
		}
	}

	public static Image getImage(String fileName) {
		return GMS.getImage(fileName);
	}

	public GmsMatrix addOffsetThenInvScaleThenMove(int xOffset,
			int yOffset, int xMov, int yMov, GmsMatrix lmatrix, GmsMatrix tMatrix) {
		// Applies the offset, then the inverse of the view scale, then moves
		// to the required location

		GmsMatrix sm, wm = getPanel().getViewAndWindowMatrix();
		// The view's scale is inverted; when there is no view matrix, scaling is skipped; lmatrix
		// is combined last.
		GmsMatrix offs = new GmsMatrix(xOffset, yOffset);
		GmsMatrix tr = new GmsMatrix(xMov, yMov);

		if (wm != null)
			sm = tr.combine(new GmsMatrix(0, 0, 1.0 / wm.sx, 1.0 / wm.sy))
					.combine(offs);
		else
			sm = tr.combine(offs);
		if (lmatrix != null)
			sm = sm.combine(lmatrix);
		return sm;
	}

	public GmsMatrix addInvScaleThenMove(int xMov, int yMov,
			GmsMatrix lmatrix, GmsMatrix tMatrix) {
		// Applies the inverse of the view scale, then moves to the required
		// location

		GmsMatrix sm, wm = getPanel().getViewAndWindowMatrix();

		// Builds one matrix with the move and the reciprocal view scale.
		if (wm != null)
			sm = new GmsMatrix(xMov, yMov, 1.0 / wm.sx, 1.0 / wm.sy);
		else
			sm = new GmsMatrix(xMov, yMov);
		if (lmatrix != null)
			sm = sm.combine(lmatrix);
		return sm;
	}

	/**
	 * These defaults make getVarIndex return -1, so every name-based accessor is a no-op or
	 * returns 0, "" or null until a subclass overrides them.
	 */
	public String[] getGmsVarNames() {
		return null;
	}

	public int[] getGmsVarTypes() {
		return null;
	}

	public void setGmsVar(int varIndex, int value) {
	}

	public void setGmsVar(int varIndex, double value) {
	}

	public void setGmsVar(int varIndex, String value) {
	}

	public int getGmsIntVar(int varIndex) {
		return 0;
	}

	public double getGmsDoubleVar(int varIndex) {
		return 0;
	}

	public String getGmsStringVar(int varIndex) {
		return null;
	}

	public Object getGmsArrayVar(String varName) {
		return null;
	}

	public void setGmsArrayVar(String varName, Object value) {
	}

	public void updateVariables() {
	}

	public void applyDataField(GmsDataObjectType dataObject, String fieldName) {
	}

	public void applyData(GmsDataObjectType dataObject, int update_flags) {
	}

	public void setGmsVar(String varname, int value) {
		int varIndex = getVarIndex(varname);
		if (varIndex >= 0) {
			// With the default getModCount of -1, updateModTime always stamps the time, provided
			// keepModTimeFlag is set.
			int oldTime = getModCount();
			setGmsVar(varIndex, value);
			updateModTime(oldTime);

		}
	}

	public int getGmsIntVar(String varname) {
		int varIndex = getVarIndex(varname);
		return varIndex >= 0 ? getGmsIntVar(varIndex) : 0;
	}

	public void setGmsVar(String varname, double value) {
		int varIndex = getVarIndex(varname);
		if (varIndex >= 0) {
			int oldTime = getModCount();
			setGmsVar(varIndex, value);
			updateModTime(oldTime);
		}
	}

	public double getGmsDoubleVar(String varname) {
		int varIndex = getVarIndex(varname);
		return varIndex >= 0 ? getGmsDoubleVar(varIndex) : 0;
	}

	public void setGmsVar(String varname, String value) {
		int varIndex = getVarIndex(varname);
		if (varIndex >= 0) {
			int oldTime = getModCount();
			setGmsVar(varIndex, value);
			updateModTime(oldTime);
		}
	}

	public String getGmsStringVar(String varname) {
		int varIndex = getVarIndex(varname);
		// Returns "" for an unknown name, although the index version's default returns null.
		return varIndex >= 0 ? getGmsStringVar(varIndex) : "";
	}

	public int getVarIndex(String varname) {
		String names[] = getGmsVarNames();
		if (names == null)
			return -1;
		// Linear search with varname.equals, so varname must be non-null when names exist; the
		// first match wins if names repeat.
		for (int i = 0; i < names.length; ++i)
			if (varname.equals(names[i]))
				return i;
		return -1;
	}

	public void setGmsVarFromString(final String varName, final String value) {
		final int i = getVarIndex(varName);
		if (i < 0)
			return;
		// The types array must be at least as long as the names array.
		final int type = getGmsVarTypes()[i];
		int oldTime = getModCount();
		switch (type) {
		// Type 2 parses as int: "1.24" falls back to a double and becomes 1, "" becomes 0. A null
		// value returns before updateModTime runs.
		case 2:
			if (value == null)
				return;
			try {
				setGmsVar(i, Integer.valueOf(value).intValue());
			} catch (NumberFormatException e) { // handle strings like 1.24 when
												// dest val is int
				try {
					double d = Double.valueOf(value).doubleValue();
					setGmsVar(i, (int) d);
				} catch (NumberFormatException e1) { // handle possibly empty
														// strings...
					if (value.equals(""))
						setGmsVar(i, 0);
					else
						System.out
								.println("ERROR: setGmsVarFromString, value passed in for "
										+ varName + " must be an integer.");
				}
			}
			break;
		case 0:
			setGmsVar(i, value);
			break;
		// Type 8 parses as double, and "" becomes 0.0.
		case 8:
			if (value == null)
				return;
			try {
				double d = Double.valueOf(value).doubleValue();
				setGmsVar(i, d);
			} catch (NumberFormatException e1) {
				if (value.equals(""))
					setGmsVar(i, 0.0);
				else
					System.out
							.println("ERROR: setGmsVarFromString, value passed in for "
									+ varName + " must be a double.");
			}
			break;
		// Types 0, 256 and any other code pass the string through unchanged.
		case 256:
			setGmsVar(i, value);
			break;
		default:
			setGmsVar(i, value);
			break;
		}
		// Also runs after a rejected value has been printed.
		updateModTime(oldTime);
	}

	public void updateModTime() {
		updateModTime(-1);
	}

	/**
	 * Returns true when tracking is off; returns false only when a positive old count equals the
	 * current count, for example 5 before and 5 after.
	 */
	public boolean updateModTime(int oldTime) {
		if (!keepModTimeFlag)
			return true;
		if (oldTime > 0 && getModCount() == oldTime)
			return false;
		modTime = System.currentTimeMillis();
		GmsPanelType gpanel = getPanel();
		if (gpanel instanceof GmsJPanel)
			((GmsJPanel) gpanel).setModTime(modTime);
		return true;
	}

	public long getModTime() {
		return modTime;
	}

	/**
	 * The default -1 is never positive, so updateModTime never treats a value as unchanged.
	 */
	public int getModCount() {
		return -1;
	}

	public void bumpModCount() {
	}

	public GmsObject[] getGraphTraces() {
		return null;
	}

	public void triggerTrace(int traceIndex) {
	}

	/**
	 * Calls triggerTrace once for each index of the trace array.
	 */
	public void triggerTraces() {
		GmsObject[] traces = getGraphTraces();
		if (traces == null)
			return;
		for (int i = 0; i < traces.length; ++i)
			triggerTrace(i);
	}

	public GmsModel getColorTableModel() {
		// Without a table model the owner is cast, so the owner must be a GmsModel or null.
		return colorTableModel == null ? (GmsModel) owner : colorTableModel;
	}

	public void setColorTableModel(String modelName) {
		if (modelName == null || modelName.equals(""))
			return;
		// Looks in the shared cache first; on a miss it builds the model by class name and caches
		// it. On failure the field stays null and getColorTableModel falls back to the owner.
		colorTableModel = GmsModel.getColorTableModel(modelName);
		if (colorTableModel == null) {
			try {
				colorTableModel = (GmsModel) GMS.newModelByClassName(modelName);
				GmsModel.addColorTableModel(colorTableModel);
			} catch (Exception e) {
				System.out
						.println("ERROR: Cannot load color table model. " + e);
			}
		}
	}

	public static final int APPLY_ALL_DATA = 0;
	public static final int APPLY_INITIAL_DATA = 1;
	public static final int APPLY_UPDATE_DATA = 2;

	public static final String defTblVarName = "valueTable";

	/**
	 * Static, so it turns modification-time stamping on or off for every object at once.
	 */
	public static boolean keepModTimeFlag = false;

	// Copies the points into the destination arrays when they differ, then
	// transforms the destination points in place.
	protected void pta_xfto(GmsMatrix m, int[] p1x, int[] p1y, int npts,
			int[] p2x, int[] p2y) {
		if (p2x != p1x)
			System.arraycopy(p1x, 0, p2x, 0, npts);
		if (p2y != p1y)
			System.arraycopy(p1y, 0, p2y, 0, npts);

		if (m == null)
			return;

		for (int i = 0; i < npts; ++i) {
			m.xfpt(p2x, p2y, i);
		}
	}

	protected void pta_pc2dc(int[] x, int[] y, int np) {
		for (int i = 0; i < np; ++i) {
			x[i] = pc2dcx(x[i]);
			y[i] = pc2dcy(y[i]);
		}
	}

	/**
	 * With g$xpsf 10 and g$xloc 0, x=100 maps to 10.
	 */
	protected int pc2dcx(int x) {
		return (int) Math.round(x / g$xpsf) - g$xloc;
	}

	protected int pc2dcy(int y) {
		// With the defaults, y=100 maps to 352-10=342, because the y axis is flipped.
		return g$yloc + g$height - (int) Math.round(y / g$xpsf);
	}

	protected int pc2dcw(int w) {
		// Adding 0.5 before truncating rounds half up only for non-negative values.
		return (int) (w / g$xpsf + 0.5);
	}

	protected int pc2dch(int h) {
		return (int) (h / g$xpsf + 0.5);
	}

	protected int g$wc2pch(double h) {
		return (int) (h * g$psf + 0.5);
	}

	protected int abs(int ld) {
		return Math.abs(ld);
	}

	protected int abs(double dd) {
		return (int) Math.abs(dd);
	}

	protected double fabs(double ld) {
		return Math.abs(ld);
	}

	protected int g$strlen(String s) {
		return s.length();
	}

	protected int g$strcmp(String s1, String s2) {
		return s1.compareTo(s2);
	}

	/**
	 * Each string is cut to n characters before comparing: "abcX" and "abcY" with n=3 give 0.
	 */
	protected int g$strncmp(String s1, String s2, int n) {
		if (n < s1.length())
			s1 = s1.substring(0, n);
		if (n < s2.length())
			s2 = s2.substring(0, n);
		return s1.compareTo(s2);
	}

	protected boolean g$boolof(int i) {
		// Any non-zero value is true.
		return i != 0 ? true : false;
	}

	protected boolean g$boolof(double d) {
		return d != 0 ? true : false;
	}

	protected double g$atof(String s) {
		// Text that cannot be parsed gives 0; "1.5" gives 1.5.
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected int g$atoi(String s) {
		// Integer parsing rejects a decimal point, so "1.5" gives 0 here.
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
