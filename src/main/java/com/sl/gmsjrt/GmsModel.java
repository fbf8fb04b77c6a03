package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * The base class of the generated model classes (m_*): holds the model size,
 * the world coordinate extent, the objects, the colour table and the layers and
 * application objects shown over the model, and draws in device coordinates.
 *
 * World coordinates have y going up; the top of the extent is device row 0 and
 * g$xpsf world units make one pixel.  The drawing primitives keep the argument
 * order of the generated code and are done by a Gms2D renderer.
 */
public class GmsModel implements GmsModelCode {

	// --- model metrics, set by setParams(); swapped by the licence check (GmsViewAUI.getViewUI) ---
	int xloc, yloc, width, height;
	/**
	 * Defaults match the constructor: 10 world units per pixel, 80 pixels per inch.
	 */
	protected double g$xpsf = 10.0;
	protected double g$psf = 80.0;
	protected Rectangle g$wcextent;
	private Rectangle origWCExtent;
	protected Dimension component_size;
	protected int g$update_period;

	// --- drawing state read by the objects and the generated paint code ---
	protected GmsModel g$mod = this;	// the model used for drawing
	protected GmsObject[] g$objects;
	protected boolean g$paint_static = true;
	boolean g$paint_dynamic = true;
	protected boolean g$static_flag;
	int g$redraw_mode;
	int g$background_color;
	boolean transparentUnfillFlag;
	protected int g$fcolor, g$finter;
	protected String g$tstr = "";
	int paintSerial;
	boolean has_gismos;
	/**
	 * Static, so it changes object finding in every model at once.
	 */
	static boolean findGismoFlag;
	static boolean useAdvancedRenderer;
	public static final int CORNER_SIZE = 20;

	// --- colours ---
	private Color[] g$colors;
	GmsModel colorDelegate;		// colour table model of the app object being painted
	/**
	 * Keyed by model class name and shared by all models; a colour table model is created once per
	 * process.
	 */
	private static Hashtable<String, GmsModel> colorTableModels = new Hashtable<String, GmsModel>();
	/**
	 * Null until the first addCustomColor; shared by all models.
	 */
	private static Hashtable<Integer, Color> customColors;
	// the standard GMS colour table, used until the model sets its own
	private static final int[] defaultRed   = { 255, 234,   0, 255,  73, 151,  13,   0, 179, 255, 169, 254, 237, 204, 173, 122,  89,  53, 141, 254, 255, 236, 204, 141,  69, 249, 139, 141, 255, 237, 204, 139 };
	/**
	 * The three tables must be the same length (32 entries); setColorTable takes its size from red
	 * alone.
	 */
	private static final int[] defaultGreen = { 255,   0, 222, 255, 126,   0, 244,   0, 204, 162, 255, 225, 237, 204, 173, 122,  89,  99, 101, 244, 226, 213, 183, 124, 140, 128,  35, 103, 249, 231, 202, 137 };
	private static final int[] defaultBlue  = { 255,   0,  72,   0, 231, 163, 234,   0, 203,  88, 170, 145, 237, 204, 173, 122,  89, 139, 139, 145, 224, 208, 179, 123, 112, 114,  36,  21, 203, 191, 165, 111 };

	// --- fonts: index -> family and style ---
	private static String[] fontNames = { "SansSerif", "SansSerif", "Monospaced", "Monospaced", "Serif", "Monospaced",
		"Serif", "SansSerif", "SansSerif", "Serif", "Serif", "SansSerif", "Monospaced" };
	/**
	 * Parallel to fontNames: entry i is the style of fontNames[i], and setFontIndex grows both
	 * together.
	 */
	private static int[] fontStyles = { Font.PLAIN, Font.PLAIN, Font.BOLD, Font.PLAIN, Font.PLAIN, Font.ITALIC,
		Font.BOLD, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC, Font.ITALIC, Font.BOLD | Font.ITALIC, Font.BOLD | Font.ITALIC };

	// --- what is painted with the model ---
	private Container container;
	private Image gmsBuffer;
	private GmsObjRef[] appObjects;
	private GmsModelCode[] layers;
	private boolean[] layerFlags;
	private Gms2D g$2d;
	private GmsGraphicsManager graphicsManager;

	// --- anchoring and docking state of the GmsRtNode objects ---
	public Hashtable anchorObjs = new Hashtable();
	public boolean reAnchorObjects, moveUnAnchoredObjects;
	public boolean reDockObjects, reDockObjectsNextPass;
	public int dockCount, curDockIndex, gridRows, gridCols;
	public Rectangle availDockSpace, firstFillGridCell;

	// --- licence ---
	static int modelCount;
	private static long modelArea;

	public GmsModel() {
		// Counts every construction; nothing shown here decrements it.
		modelCount++;
		// The extent set next matches this size: 576 x 352 pixels at 10 units per pixel gives 5760
		// x 3520.
		setParams(0, 0, 576, 352, 10.0, 80.0, null, null);
		setWCBounds(0, 0, 5760, 3520);
	}

	/**
	 * Sets the model location and size (pixels), the world units per pixel (xpsf)
	 * and the pixels per inch (psf).  The last two arguments are the generated
	 * model's point buffers.  The licence check runs here for every model.
	 */
	protected void setParams(int xloc, int yloc, int width, int height, double xpsf, double psf, int[] xs, int[] ys) {
		this.xloc = xloc;
		this.yloc = yloc;
		this.width = width;
		this.height = height;
		g$xpsf = xpsf;
		g$psf = psf;
		// modelArea is static, so it holds the result for the model set up most recently.
		modelArea = GmsViewAUI.getInstance().getViewUI(this);
		component_size = new Dimension(this.width, this.height);
	}

	/** The build id as the licence check uses it. */
	static long scaleArea(long build) {
		return build;
	}

	/** The licensed option bits of the last model check. */
	static long getModelArea() {
		return modelArea;
	}

	/** Sets the world coordinate extent given by the generated code. */
	protected void setWCBounds(int x, int y, int w, int h) {
		g$wcextent = new Rectangle(x, y, w, h);
		// Separate copy, so later resizing of g$wcextent leaves the original extent as generated.
		origWCExtent = new Rectangle(g$wcextent);
	}

	public Rectangle getOrigWCExtent() {
		return origWCExtent;
	}

	public Rectangle getWCExtent() {
		// The live rectangle, not a copy: changing it changes the model's extent.
		return g$wcextent;
	}

	/** Sets a new world coordinate extent; the model size follows it. */
	void setModelWCBounds(int x, int y, int w, int h) {
		g$wcextent.setBounds(x, y, w, h);
		// Both edges are pixels, hence +1: a width of 5760 at 10 units per pixel gives 577 pixels.
		width = (int) Math.round(w / g$xpsf) + 1;
		height = (int) Math.round(h / g$xpsf) + 1;
		// Makes the GmsRtNode objects re-anchor and re-dock on the next paint.
		reAnchorObjects = true;
		reDockObjects = true;
	}

	public Dimension getModelSize() {
		return new Dimension(width, height);
	}

	public void setModelSize(int w, int h) {
		setModelSize(w, h, true);
	}

	/** Resizes the model (pixels) and its extent; the view (component) size too if viewSize is set. */
	void setModelSize(int w, int h, boolean viewSize) {
		width = w;
		height = h;
		// Inverse of setModelWCBounds: 577 pixels at 10 gives (577 - 1) * 10 = 5760. The extent's
		// x and y stay as they are.
		g$wcextent.width = (int) Math.round((w - 1) * g$xpsf);
		g$wcextent.height = (int) Math.round((h - 1) * g$xpsf);
		// GmsScrollPanel passes false because it sets the component size itself.
		if (viewSize) component_size = new Dimension(w, h);
		reAnchorObjects = true;
		reDockObjects = true;
	}

	public void setComponentSize(Dimension size) {
		component_size = size;
	}

	public double g$getPixelScaleFactor() {
		return g$psf;
	}

	public double g$getPixelMultiplier() {
		return g$xpsf;
	}

	public void setContainer(Container c) {
		container = c;
	}

	public Container getContainer() {
		return container;
	}

	public String getModelName() {
		return getClass().getName();
	}

	public GmsColorControl getGmsColorManager() {
		return null;
	}

	public GmsObject[] getObjectArray() {
		return g$objects;
	}

	public void setAppObjects(GmsObjRef[] objs) {
		appObjects = objs;
		// Null clears the application objects; null entries are skipped and get no owner.
		if (objs == null) return;
		for (int i = 0; i < objs.length; i++)
			if (objs[i] != null) objs[i].setOwner(this);
	}

	GmsObjRef[] getAppObjects() {
		return appObjects;
	}

	/** Sets models drawn over this one; a layer whose flag is false is not drawn. */
	public void setLayers(GmsModelCode[] layers, boolean[] flags) {
		// A null or short flags array leaves the layers without a flag visible.
		this.layers = layers;
		layerFlags = flags;
	}

	// ------------------------------------------------------------------
	// painting
	// ------------------------------------------------------------------

	public void setRedrawMode(int mode) {
		g$redraw_mode = mode;
	}

	public int getRedrawMode() {
		return g$redraw_mode;
	}

	/** The panel's offscreen buffer; a new buffer is painted in full. */
	void setBufferImage(Image buf) {
		// Only a different non-null buffer forces a full redraw; setting the same buffer again
		// keeps the pending mode.
		if (buf != null && buf != gmsBuffer) g$redraw_mode = 2;
		gmsBuffer = buf;
	}

	public Image getBufferImage() {
		return gmsBuffer;
	}

	public void clearGmsBuffer() {
		gmsBuffer = null;
	}

	/** Called by GmsModelState with its redraw mode. */
	void repaintInto(int redrawMode, Container c, Graphics g, GmsMatrix m) {
		// A pending full redraw (2) is never lowered, and a mode of 0 keeps whatever is pending.
		if (redrawMode != 0 && g$redraw_mode != 2) g$redraw_mode = redrawMode;
		gmsPaint(c, g, m);
	}

	public void gmsUpdate(Container c, Graphics g) {
		// An update repaints at least in mode 1, so it never just copies an old buffer.
		if (g$redraw_mode == 0) g$redraw_mode = 1;
		gmsPaint(c, g, null);
	}

	public void gmsPaint(Container c, Graphics g, GmsMatrix m) {
		gmsPaint(c, g, m, false);
		// Drawn after the model so it lies on top; only when a container is given.
		if (c != null) GmsViewAUI.getInstance().paint(g, c);	// an unlicensed view shows the licence message
	}

	/**
	 * Paints the model into the buffer as the redraw mode asks (2 all, 1 all again as
	 * the static parts read model variables too, 3 only changed objects, 0 nothing)
	 * and copies the buffer to g.
	 * Without a buffer, or for a transparent model when g is given, all is drawn on g.
	 */
	protected void gmsPaint(Container c, Graphics g, GmsMatrix m, boolean transparent) {
		// Drawing straight on g keeps nothing between paints, so everything must be drawn.
		if (gmsBuffer == null || (transparent && g != null)) {
			// Returns before the mode is reset to 0, so the requested redraw stays pending.
			if (g == null) return;
			g$redraw_mode = 2;
			paintModel(g, m);
		} else {
			// Mode 0 reuses the buffer contents as they are.
			if (g$redraw_mode != 0) {
				Graphics bg = gmsBuffer.getGraphics();
				paintModel(bg, m);
				bg.dispose();
			}
			if (g != null) g.drawImage(gmsBuffer, 0, 0, null);
		}
		// Reset after each paint, so the next paint only copies the buffer unless a redraw is
		// asked for.
		g$redraw_mode = 0;
	}

	private void paintModel(Graphics g, GmsMatrix m) {
		// Only mode 3 skips the static parts; every other mode repaints them.
		g$paint_static = g$redraw_mode != 3;
		g$paint_dynamic = true;
		paintObjects(g, m);
	}

	/** A model without generated code shows its layers and application objects. */
	public void paintObjects(Graphics g, GmsMatrix m) {
		// When painted as a layer, g$mod is the owning model, so a layer never fills over the
		// layers below it.
		if (g$paint_static && container != null && g$mod == this) {
			g.setColor(container.getBackground());
			g.fillRect(0, 0, component_size.width, component_size.height);
		}
		// Layers are static content and are painted only on static passes; application objects are
		// painted on every pass.
		if (g$paint_static) paintLayers(g$mod, g, m);
		paintAppObjects(g$mod, g, m);
	}

	protected void paintLayers(Graphics g, GmsMatrix m) {
		paintLayers(g$mod, g, m);
	}

	/** Paints the layers with this model's paint state, drawing through mod. */
	protected void paintLayers(GmsModel mod, Graphics g, GmsMatrix m) {
		if (layers == null) return;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] == null || (layerFlags != null && i < layerFlags.length && !layerFlags[i])) continue;
			if (layers[i] instanceof GmsModel) {
				// The layer is painted with the owner's container, size and paint state, and it
				// draws through mod. Its own g$mod is put back afterwards, but the container and
				// size stay set.
				GmsModel lm = (GmsModel) layers[i];
				GmsModel lmod = lm.g$mod;
				lm.container = container;
				lm.component_size = component_size;
				lm.g$redraw_mode = g$redraw_mode;
				lm.g$paint_static = g$paint_static;
				lm.g$paint_dynamic = g$paint_dynamic;
				lm.g$mod = mod;
				lm.paintObjects(g, m);
				lm.g$mod = lmod;
			} else {
				// A layer that is not a GmsModel paints with its own state.
				layers[i].paintObjects(g, m);
			}
		}
	}

	/**
	 * Paints the application objects: a pre-pass (anchors, dock counts), then the
	 * objects.  A docking pass that asks for another one gets a redraw.
	 */
	protected void paintAppObjects(GmsModel mod, Graphics g, GmsMatrix m) {
		if (appObjects == null) return;
		// Cleared before the pre-pass, so prePaintObject counts the docked objects from zero on
		// each pass.
		dockCount = 0;
		curDockIndex = 0;
		availDockSpace = null;
		firstFillGridCell = null;
		for (int i = 0; i < appObjects.length; i++)
			if (appObjects[i] != null) appObjects[i].prePaintObject();
		for (int i = 0; i < appObjects.length; i++)
			if (appObjects[i] != null) appObjects[i].paintObject(this, mod, g, m);
		// The next pass re-docks only if an object asked for it during this pass. Only a
		// GmsPanelType container gets the extra redraw.
		reDockObjects = reDockObjectsNextPass;
		if (reDockObjectsNextPass) {
			reDockObjectsNextPass = false;
			if (container instanceof GmsPanelType) ((GmsPanelType) container).redrawGms();
		}
	}

	/** Paints a shadow below and right of the model extent, offset by dx, dy pixels. */
	protected void paintShadow(Graphics g, GmsMatrix m, int dx, int dy) {
		// Copy, so converting does not change the model extent.
		Rectangle r = new Rectangle(g$wcextent);
		convertRect(m, r);
		g.setColor(Color.gray);
		g.fillRect(r.x + dx, r.y + dy, r.width, r.height);
	}

	// ------------------------------------------------------------------
	// coordinates
	// ------------------------------------------------------------------

	protected int pc2dcx(int x) {
		// With extent x 0 and 10 units per pixel, x = 5760 maps to column 576.
		return (int) Math.round((x - g$wcextent.x) / g$xpsf);
	}

	protected int pc2dcy(int y) {
		// World y goes up: with extent y 0 and height 3520, y = 3520 maps to row 0 and y = 0 to
		// row 352.
		return (int) Math.round((g$wcextent.y + g$wcextent.height - y) / g$xpsf);
	}

	public int pc2dcw(int w) {
		// Truncation after adding 0.5 rounds positive sizes to nearest. Negative sizes move toward
		// zero: -16 at 10 gives -1.
		return (int) (w / g$xpsf + 0.5);
	}

	public int pc2dch(int h) {
		return (int) (h / g$xpsf + 0.5);
	}

	/** Copies the points into the destination arrays and transforms them by m (if any). */
	protected void pta_xfto(GmsMatrix m, int[] p1x, int[] p1y, int npts, int[] p2x, int[] p2y) {
		// The source may also be the destination; then nothing is copied and m transforms the
		// points in place. npts must not exceed any array's length.
		if (p2x != p1x) System.arraycopy(p1x, 0, p2x, 0, npts);
		if (p2y != p1y) System.arraycopy(p1y, 0, p2y, 0, npts);
		if (m == null) return;
		for (int i = 0; i < npts; i++)
			m.xfpt(p2x, p2y, i);
	}

	/** Converts the points to device coordinates in place. */
	protected void pta_pc2dc(int[] x, int[] y, int np) {
		for (int i = 0; i < np; i++) {
			x[i] = pc2dcx(x[i]);
			y[i] = pc2dcy(y[i]);
		}
	}

	/** Converts a world rectangle (x, y at the bottom left) to a device rectangle. */
	public void convertRect(GmsMatrix m, Rectangle r) {
		// Corner x and y are the bottom left, x + width and y + height the top right. min/abs give
		// a normal rectangle even when m mirrors or the y flip reverses the order. With extent
		// 0,0,5760,3520 at 10, world (100,200,1000,500) becomes device (10,282,100,50).
		int[] xs = { r.x, r.x + r.width };
		int[] ys = { r.y, r.y + r.height };
		pta_xfto(m, xs, ys, 2, xs, ys);
		pta_pc2dc(xs, ys, 2);
		r.setBounds(Math.min(xs[0], xs[1]), Math.min(ys[0], ys[1]), Math.abs(xs[1] - xs[0]), Math.abs(ys[1] - ys[0]));
	}

	/** Transforms the two points (elements 2..5) of a gradient array by m. */
	void fgradient_ctm(GmsMatrix m, int[] grad) {
		// Elements 2..5 are two x,y points and are changed in place; elements 0 and 1 are not
		// touched.
		if (grad == null || m == null) return;
		int[] xs = { grad[2], grad[4] };
		int[] ys = { grad[3], grad[5] };
		pta_xfto(m, xs, ys, 2, xs, ys);
		grad[2] = xs[0]; grad[3] = ys[0];
		grad[4] = xs[1]; grad[5] = ys[1];
	}

	/** Converts the two points of a gradient array to device coordinates. */
	void fgradient_convert(int[] grad) {
		if (grad == null) return;
		grad[2] = pc2dcx(grad[2]); grad[3] = pc2dcy(grad[3]);
		grad[4] = pc2dcx(grad[4]); grad[5] = pc2dcy(grad[5]);
	}

	/** The angle (degrees) of the vector dx, dy. */
	public double zzangle(int dy, int dx) {
		// Argument order is dy, dx, as in atan2; the result is in -180..180.
		return Math.toDegrees(Math.atan2(dy, dx));
	}

	public static void setClip(Graphics g, Rectangle r) {
		g.setClip(r);
	}

	// ------------------------------------------------------------------
	// colours and fonts
	// ------------------------------------------------------------------

	protected void setColorTable(int[] red, int[] green, int[] blue) {
		// green and blue must be at least as long as red.
		g$colors = new Color[red.length];
		for (int i = 0; i < red.length; i++)
			g$colors[i] = new Color(red[i], green[i], blue[i]);
	}

	void setColorIndex(int index, int red, int green, int blue) {
		if (g$colors != null && index >= 0 && index < g$colors.length)
			g$colors[index] = new Color(red, green, blue);
	}

	/** Uses the colour table of the named model (loaded once and kept by name). */
	protected void shareColorTable(String modelName) {
		GmsModel ct = getColorTableModel(modelName);
		// Loaded at most once per key. The key stored is the loaded model's class name, so only a
		// fully qualified modelName finds it again. On failure this model keeps its own table.
		if (ct == null) {
			try {
				ct = (GmsModel) GMS.newModelByClassName(modelName);
				addColorTableModel(ct);
			} catch (Exception e) {
				System.out.println("ERROR: Cannot load color table model. " + e);
				return;
			}
		}
		// The array is shared, not copied: setColorIndex on any model sharing it changes the
		// colour for all of them. If the table model has no table yet, this one falls back to the
		// default table on first use.
		g$colors = ct.g$colors;
	}

	static GmsModel getColorTableModel(String modelName) {
		return colorTableModels.get(modelName);
	}

	static void addColorTableModel(GmsModel model) {
		if (model != null) colorTableModels.put(model.getModelName(), model);
	}

	public static Hashtable<Integer, Color> getCustomColors() {
		return customColors;
	}

	public static void addCustomColor(int index, int red, int green, int blue) {
		// A custom colour is only used for an index outside the model's table (0..31 with the
		// default table).
		if (customColors == null) customColors = new Hashtable<Integer, Color>();
		customColors.put(Integer.valueOf(index), new Color(red, green, blue));
	}

	public static void removeCustomColor(Integer index) {
		if (customColors != null) customColors.remove(index);
	}

	/** The colour of a colour index: table, then custom colours, else black. */
	public Color getColor(int index) {
		// Forwards to the colour table model of the app object being painted; the check against
		// this avoids calling itself.
		if (colorDelegate != null && colorDelegate != this) return colorDelegate.getColor(index);
		// The default table is loaded on first use, so a model that never sets a table still gets
		// 32 colours.
		if (g$colors == null) setColorTable(defaultRed, defaultGreen, defaultBlue);
		if (index >= 0 && index < g$colors.length) return g$colors[index];
		Color c = customColors != null ? customColors.get(Integer.valueOf(index)) : null;
		return c != null ? c : Color.black;
	}

	Color get_color(int index) {
		return getColor(index);
	}

	protected void set_color(Graphics g, int index) {
		g.setColor(getColor(index));
	}

	public static void setFontIndex(int index, String fontname, int style) {
		// Negative indexes are ignored. The font table is static and shared by all models.
		if (index < 0) return;
		if (index >= fontNames.length) {
			// Grows to index + 1. Slots in between get null names and style 0; getFont maps those
			// to font 1.
			String[] names = new String[index + 1];
			int[] styles = new int[index + 1];
			System.arraycopy(fontNames, 0, names, 0, fontNames.length);
			System.arraycopy(fontStyles, 0, styles, 0, fontStyles.length);
			fontNames = names;
			fontStyles = styles;
		}
		fontNames[index] = fontname;
		fontStyles[index] = style;
	}

	/** The font of a font index at the given size; unknown indexes use font 1. */
	public Font getFont(int size, int index) {
		// Index 0 also maps to 1. With 13 entries, getFont(12, 20) gives SansSerif plain 12.
		if (index < 1 || index >= fontNames.length || fontNames[index] == null) index = 1;
		return new Font(fontNames[index], fontStyles[index], size);
	}

	GmsGraphicsManager getGraphicsManager() {
		if (graphicsManager == null) {
			// Chosen on first use; a later change of useAdvancedRenderer does not affect this
			// model.
			graphicsManager = useAdvancedRenderer ? new GmsFillPatternManager2D() : new GmsFillPatternManager();
			graphicsManager.init(this);
		}
		return graphicsManager;
	}

	private Gms2D g2d() {
		if (g$2d == null) {
			// Created once per model; the argument depends on useAdvancedRenderer at first use.
			g$2d = new Gms2D(useAdvancedRenderer ? "" : "NOAA");
			g$2d.setModel(this);
		}
		return g$2d;
	}

	// ------------------------------------------------------------------
	// drawing primitives (world coordinates; m transforms them first)
	// ------------------------------------------------------------------

	public void do_line(Graphics g, GmsMatrix m, int x1, int y1, int x2, int y2, int color, int style) {
		g2d().do_line_2d(g, m, x1, y1, x2, y2, color, style);
	}

	public void do_line(Graphics g, GmsMatrix m, int x1, int y1, int x2, int y2, int color, int style, int width) {
		g2d().do_line_2d(g, m, x1, y1, x2, y2, color, style, width);
	}

	public void do_rect(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int fcolor, boolean filled) {
		g2d().do_rect_2d(g, m, x, y, w, h, ecolor, style, fcolor, filled);
	}

	public void do_rect(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int width, int fcolor, boolean filled) {
		g2d().do_rect_2d(g, m, x, y, w, h, ecolor, style, width, fcolor, filled);
	}

	public void do_rect(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int width, int fcolor, boolean filled,
			int finter, int fmethod) {
		g2d().do_rect_2d(g, m, x, y, w, h, ecolor, style, width, fcolor, filled, finter, fmethod);
	}

	public void do_rect(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int width, int fcolor, boolean filled,
			int finter, int fmethod, int[] gradient) {
		g2d().do_rect_2d(g, m, x, y, w, h, ecolor, style, width, fcolor, filled, finter, fmethod, gradient);
	}

	public void do_rect(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int width, int fcolor, boolean filled,
			int finter, int[] gradient) {
		g2d().do_rect_2d(g, m, x, y, w, h, ecolor, style, width, fcolor, filled, finter, gradient);
	}

	/** A rectangle filled pct percent from the side dir, basecolor behind the rest. */
	public void do_rect_fpct(Graphics g, GmsMatrix m, int x, int y, int w, int h, int ecolor, int style, int width, int fcolor, boolean filled,
			double pct, int dir, int basecolor) {
		g2d().do_rect_fpct_2d(g, m, x, y, w, h, ecolor, style, width, fcolor, filled, pct, dir, basecolor);
	}

	public void do_circ(Graphics g, GmsMatrix m, int cx, int cy, int r, int ecolor, int style, int fcolor, boolean filled) {
		// Defaults: line width 1, fill interior 1, no gradient.
		do_circ(g, m, cx, cy, r, ecolor, style, fcolor, filled, 1, 1, null);
	}

	public void do_circ(Graphics g, GmsMatrix m, int cx, int cy, int r, int ecolor, int style, int fcolor, boolean filled,
			int width, int finter, int[] gradient) {
		g2d().do_circ_2d(g, m, cx, cy, r, ecolor, style, width, fcolor, filled, finter, 1, gradient);
	}

	public void do_sect_or_pie(Graphics g, GmsMatrix m, int cx, int cy, int r, int ecolor, int style, int fcolor, boolean filled,
			int finter, int fmethod, double start, double sweep, int pie) {
		g2d().do_sect_or_pie_2d(g, m, cx, cy, r, ecolor, style, 1, fcolor, filled, finter, fmethod, start, sweep, pie);
	}

	public void do_pline(Graphics g, GmsMatrix m, int[] xs, int[] ys, int n, int ecolor, int style, int fcolor, boolean closed) {
		g2d().do_pline_2d(g, m, xs, ys, n, ecolor, style, fcolor, closed);
	}

	public void do_pline(Graphics g, GmsMatrix m, int[] xs, int[] ys, int n, int ecolor, int style, int width, int fcolor, boolean closed) {
		g2d().do_pline_2d(g, m, xs, ys, n, ecolor, style, width, fcolor, closed);
	}

	public void do_pline(Graphics g, GmsMatrix m, int[] xs, int[] ys, int n, int ecolor, int style, int width, int fcolor, boolean closed,
			int finter, int fmethod) {
		g2d().do_pline_2d(g, m, xs, ys, n, ecolor, style, width, fcolor, closed, finter, fmethod);
	}

	public void do_pline(Graphics g, GmsMatrix m, int[] xs, int[] ys, int n, int ecolor, int style, int width, int fcolor, boolean closed,
			int finter, int fmethod, int[] gradient) {
		g2d().do_pline_2d(g, m, xs, ys, n, ecolor, style, width, fcolor, closed, finter, fmethod, gradient);
	}

	/** A polyline whose segment i (point i to i+1) has colour colors[i] and line style styles[i]. */
	public void do_pline(Graphics g, GmsMatrix m, int[] xs, int[] ys, int n, int[] colors, int[] styles) {
		// Draws n - 1 segments, so colors and styles need n - 1 entries; n < 2 draws nothing.
		for (int i = 0; i + 1 < n; i++)
			do_line(g, m, xs[i], ys[i], xs[i + 1], ys[i + 1], colors[i], styles[i]);
	}

	/** A polyline whose points are packed x in the high, y in the low 32 bits. */
	void do_pline_packed(Graphics g, GmsMatrix m, long[] pts, int n, int ecolor, int style, int width, int fcolor, boolean filled) {
		int[] xs = new int[n];
		int[] ys = new int[n];
		for (int i = 0; i < n; i++) {
			// The y value must be packed masked to 32 bits, or a negative y spreads into the x
			// bits. Example: x 3, y -1 packed as (3L << 32) | 0xFFFFFFFFL unpacks to 3 and -1.
			xs[i] = (int) (pts[i] >> 32);
			ys[i] = (int) pts[i];
		}
		// filled is passed on as the closed flag, with fill interior and method 1.
		do_pline(g, m, xs, ys, n, ecolor, style, width, fcolor, filled, 1, 1);
	}

	/** Draws an image into the world rectangle x, y, w, h. */
	protected void do_bitmap(Graphics g, GmsMatrix m, Image img, int x, int y, int w, int h, ImageObserver observer) {
		Rectangle r = new Rectangle(x, y, w, h);
		convertRect(m, r);
		// +1 covers both edge pixels, as in the model size formula: a world width of 1000 at 10
		// units per pixel draws 101 pixels wide.
		g.drawImage(img, r.x, r.y, r.width + 1, r.height + 1, observer);
	}

	/** Text of the given height and colour, justified hjust/vjust about x, y, in a font index and precision. */
	public void do_text_just(Graphics g, GmsMatrix m, String s, int x, int y, int theight, int tcolor, int hjust, int vjust, int font) {
		g2d().do_text_just_2d(g, m, s, x, y, theight, tcolor, hjust, vjust, font);
	}

	public void do_text_just(Graphics g, GmsMatrix m, String s, int x, int y, int font, int theight, int hjust, int vjust, int tcolor, int prec) {
		// Argument order differs from the other overloads: font comes before theight and tcolor
		// comes last. All are ints, so a swap still compiles.
		do_text_just(g, m, s, x, y, theight, tcolor, hjust, vjust, prec, font, 1);
	}

	public void do_text_just(Graphics g, GmsMatrix m, String s, int x, int y, int theight, int tcolor, int hjust, int vjust,
			int prec, int font, int path) {
		g2d().do_text_just_2d(g, m, s, x, y, theight, tcolor, hjust, vjust, prec, font, path);
	}

	/** The model's own text drawing (precision 1); bounds, if given, receives the text's device bounds. */
	void do_text_just(Graphics g, GmsMatrix m, String s, int x, int y, int theight, int tcolor, int hjust, int vjust,
			int prec, int font, int path, Rectangle bounds) {
		g2d().do_text_just_2d(g, m, s, x, y, theight, tcolor, hjust, vjust, font, bounds);
	}

	public void do_text_in_rect(Graphics g, GmsMatrix m, String s, int x, int y, int w, int h,
			int theight, int tcolor, int hjust, int vjust, int prec, int font, int clip) {
		g2d().do_text_in_rect_2d(g, m, s, x, y, w, h, theight, tcolor, hjust, vjust, prec, font, clip);
	}

	public void do_text_in_rect(Graphics g, GmsMatrix m, String s, int x, int y, int w, int h,
			int theight, int tcolor, int hjust, int vjust, int prec, int font, int clip, int path) {
		g2d().do_text_in_rect_2d(g, m, s, x, y, w, h, theight, tcolor, hjust, vjust, prec, font, clip, path);
	}

	/**
	 * Places text in the world rectangle x, y, w, h: returns the reference point
	 * for do_text_just and, when clip is 1, clips g to the rectangle and returns
	 * the previous clip (to be given back to setClip).
	 */
	Object[] layoutText(Graphics g, GmsMatrix m, String s, int x, int y, int w, int h,
			int theight, int tcolor, int hjust, int vjust, int prec, int font, int clip, int path) {
		// Margin of a quarter of the text height: theight 40 gives a 10-unit inset.
		int mrgn = theight / 4;
		// hjust 2 centres, 3 aligns right inside the margin, any other value aligns left.
		int rx = hjust == 2 ? x + w / 2 : (hjust == 3 ? x + w - mrgn : x + mrgn);
		int ry;
		// World y goes up: vjust 3 centres, 4 and 5 sit the margin above the bottom, any other
		// value the margin below the top.
		switch (vjust) {
			case 3:
				ry = y + h / 2;
				break;
			case 4:
			case 5:
				ry = y + mrgn;
				break;
			default:
				ry = y + h - mrgn;
		}
		Rectangle oldClip = null;
		if (clip == 1) {
			// Null when g had no clip; passing null back to setClip clears the clip again.
			oldClip = g.getClipBounds();
			Rectangle r = new Rectangle(x, y, w, h);
			convertRect(m, r);
			// clipRect intersects with the current clip rather than replacing it.
			g.clipRect(r.x, r.y, r.width, r.height);
		}
		// Layout: [Integer x, Integer y, previous clip or null].
		return new Object[] { Integer.valueOf(rx), Integer.valueOf(ry), oldClip };
	}

	/** prefix + value + suffix; the format code is not used for strings. */
	public String fmtstr(String value, Object fmt, String prefix, String suffix, int code) {
		return (prefix == null ? "" : prefix) + (value == null ? "" : value) + (suffix == null ? "" : suffix);
	}

	/** prefix + value + suffix, the value with up to code decimals (code < 0: as is). */
	public String fmtstr(double value, Object fmt, String prefix, String suffix, int code) {
		String s;
		if (code < 0) s = String.valueOf(value);
		else s = new DecimalFormat(code > 0 ? "0." + "#".repeat(code) : "0").format(value);
		return fmtstr(s, fmt, prefix, suffix, code);
	}

	// ------------------------------------------------------------------
	// objects
	// ------------------------------------------------------------------

	public GmsObject findObject(MouseEvent e, int tolerance) {
		return findObject(g$objects, e.getPoint(), tolerance);
	}

	/** The object nearest to p within tolerance (world units); gismos only while findGismoFlag is set. */
	GmsObject findObject(GmsObject[] objs, Point p, int tolerance) {
		if (objs == null) return null;
		GmsObject found = null;
		// A negative distance means a miss. With <=, the later object in the array wins a tie.
		int best = tolerance + 1;
		for (int i = 0; i < objs.length; i++) {
			// While findGismoFlag is set, only objects with gismoID > 0 can be found.
			if (objs[i] == null || (findGismoFlag && objs[i].gismoID <= 0)) continue;
			int d = objs[i].hitTest(p, tolerance);
			if (d >= 0 && d <= best) {
				found = objs[i];
				best = d;
			}
		}
		return found;
	}

	/** Runs the mouse action of a gismo; generated models with gismos (has_gismos) override this. */
	void procGismo(GmsObject obj) {
	}

	public GmsObject[] getGraphTraces() {
		return null;
	}

	public void triggerTrace(int traceIndex) {
	}

	public void triggerTraces() {
		GmsObject[] traces = getGraphTraces();
		if (traces == null) return;
		// Calls triggerTrace with the index, 0..length-1, not with the object.
		for (int i = 0; i < traces.length; i++)
			triggerTrace(i);
	}

	// ------------------------------------------------------------------
	// variables (the generated models override the indexed accessors)
	// ------------------------------------------------------------------

	public String[] getGmsVarNames() {
		return null;
	}

	public int[] getGmsVarTypes() {
		return null;
	}

	public void setGmsVar(int i, int val) {
	}

	public void setGmsVar(int i, double val) {
	}

	public void setGmsVar(int i, String val) {
	}

	public int getGmsIntVar(int i) {
		return 0;
	}

	public double getGmsDoubleVar(int i) {
		return 0.0;
	}

	public String getGmsStringVar(int i) {
		return null;
	}

	public Object getGmsArrayVar(String name) {
		return null;
	}

	public void setGmsArrayVar(String name, Object val) {
	}

	public void updateVariables() {
	}

	/**
	 * Linear search; the first equal name wins. A null key throws NullPointerException when there
	 * are names.
	 */
	public int getVarIndex(String key) {
		String[] names = getGmsVarNames();
		if (names == null) return -1;
		for (int i = 0; i < names.length; i++)
			if (key.equals(names[i])) return i;
		return -1;
	}

	public void setGmsVar(String varName, int val) {
		int i = getVarIndex(varName);
		if (i >= 0) setGmsVar(i, val);
	}

	public void setGmsVar(String varName, double val) {
		int i = getVarIndex(varName);
		if (i >= 0) setGmsVar(i, val);
	}

	public void setGmsVar(String varName, String val) {
		int i = getVarIndex(varName);
		if (i >= 0) setGmsVar(i, val);
	}

	public int getGmsIntVar(String varName) {
		int i = getVarIndex(varName);
		// An unknown name gives 0; the string getter gives "", not null.
		return i >= 0 ? getGmsIntVar(i) : 0;
	}

	public double getGmsDoubleVar(String varName) {
		int i = getVarIndex(varName);
		return i >= 0 ? getGmsDoubleVar(i) : 0.0;
	}

	public String getGmsStringVar(String varName) {
		int i = getVarIndex(varName);
		return i >= 0 ? getGmsStringVar(i) : "";
	}

	/** Sets a variable by name from its text, parsed by the variable's type code (2 int, 8 double, else string). */
	public void setGmsVarFromString(String varName, String value) {
		int i = getVarIndex(varName);
		if (i < 0) return;
		// getGmsVarTypes must be non-null and cover every index of getGmsVarNames.
		switch (getGmsVarTypes()[i]) {
			case 2:
				// Null is ignored for number variables; string variables get the null.
				if (value == null) return;
				try {
					setGmsVar(i, Integer.valueOf(value).intValue());
				} catch (NumberFormatException e) {	// a value like 1.24 for an int
					try {
						// Truncates toward zero: "1.24" gives 1 and "-1.9" gives -1. Out-of-range
						// values clamp, so "1e20" gives Integer.MAX_VALUE. Surrounding spaces are
						// accepted here.
						setGmsVar(i, (int) Double.valueOf(value).doubleValue());
					} catch (NumberFormatException e1) {
						// An empty string sets 0; other text leaves the variable unchanged.
						if (value.equals("")) setGmsVar(i, 0);
						else System.out.println("ERROR: setGmsVarFromString, value passed in for " + varName + " must be an integer.");
					}
				}
				break;
			case 8:
				if (value == null) return;
				try {
					setGmsVar(i, Double.valueOf(value).doubleValue());
				} catch (NumberFormatException e1) {
					if (value.equals("")) setGmsVar(i, 0.0);
					else System.out.println("ERROR: setGmsVarFromString, value passed in for " + varName + " must be a double.");
				}
				break;
			default:
				setGmsVar(i, value);
				break;
		}
	}

	static int g$atoi(String s) {
		try {
			// Null, "" and text with spaces all give 0, because Integer.valueOf does not trim.
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double g$atof(String s) {
		try {
			// Surrounding spaces are trimmed here, and "NaN" parses. A null string throws
			// NullPointerException, which is not caught.
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
