package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AWT counterpart of GmsJScrollPanel: a GmsPanel that fits its model to
 * the panel (resize policy) and shows scroll bars when the view is zoomed.
 */
public class GmsScrollPanel extends GmsPanel implements AdjustmentListener {

	/**
	 * Only 1, 2 and 3 are kept: 1 shows the model unscaled, 2 scales it to the panel, 3 resizes
	 * the model (see resized).
	 */
	private int resizePolicy = 1;

	/* Scrollbar Policies - always visible, visible as needed, never visible - even if needed */
	public static final int SCROLLBARS_NEVER = 0;
	public static final int SCROLLBARS_ALWAYS = 1;
	public static final int SCROLLBARS_AS_NEEDED = 2;
	private int scrollbarPolicy = SCROLLBARS_AS_NEEDED;

	private Scrollbar vScrollBar = null;
	private Scrollbar hScrollBar = null;
	private Label cornerLabel = null;
	/* While greater than zero, scrollbar changes are not fed back into the view */
	private int updatingDepth = 0;
	private GmsModelCode lastModel;

	public GmsScrollPanel(int theScrollbarPolicy, int theResizePolicy) {
		setKeepAspectFlag(true);
		setResizePolicy(theResizePolicy);
		scrollbarPolicy = theScrollbarPolicy;

		/* Scrollbar layout is done by doLayout() */
		vScrollBar = new Scrollbar(Scrollbar.VERTICAL);
		hScrollBar = new Scrollbar(Scrollbar.HORIZONTAL);
		cornerLabel = new Label("");
		add(vScrollBar);
		add(hScrollBar);
		add(cornerLabel);

		// With AS_NEEDED and NEVER, the bars start hidden.
		boolean visFlag = (scrollbarPolicy == SCROLLBARS_ALWAYS);
		vScrollBar.setVisible(visFlag);
		hScrollBar.setVisible(visFlag);
		cornerLabel.setVisible(visFlag);

		vScrollBar.addAdjustmentListener(this);
		hScrollBar.addAdjustmentListener(this);
	}

	@Override
	public void setResizePolicy(int theResizePolicy) {
		if (theResizePolicy != 2 && theResizePolicy != 1 && theResizePolicy != 3)
			theResizePolicy = 1;
		resizePolicy = theResizePolicy;
	}

	@Override
	public int getResizePolicy() {
		return resizePolicy;
	}

	private boolean setScrollbarsVisible(boolean hVisFlag, boolean vVisFlag) {
		// Acts only on a real change, so repeated calls cause no extra layout.
		boolean changed = (hVisFlag != hScrollBar.isVisible()) || (vVisFlag != vScrollBar.isVisible());
		if (changed) {
			vScrollBar.setVisible(vVisFlag);
			hScrollBar.setVisible(hVisFlag);
			cornerLabel.setVisible(vVisFlag && hVisFlag);
			doLayout();
			// resized() can come back here through updateScrollbars. While the depth is raised,
			// nested calls only lay out.
			if (updatingDepth == 0) {
				updatingDepth++;
				resized();
				updatingDepth--;
			}
		}
		return changed;
	}

	/** Sets the scrollbar ranges and visibility from the panel size,
	 * scrollbar policy and the visible part of the model. */
	private void updateScrollbars() {
		if (scrollbarPolicy == SCROLLBARS_NEVER || getModel() == null)
			return;

		// Size without the visible bars; an empty panel leaves the bars as they are.
		Dimension panelSize = getClientSize();
		if (panelSize.width < 1 || panelSize.height < 1)
			return;

		/* Get the scroll area, not the visible area */
		Rectangle modelWCClipRect = getModel().getWCExtent();
		double docWidth = modelWCClipRect.width;
		double docHeight = modelWCClipRect.height;

		int boxWidth = 0, boxHeight = 0;
		Rectangle scrollAreaWC;
		if (scrollbarPolicy == SCROLLBARS_ALWAYS) {
			scrollAreaWC = getScrollAreaWC(true);
		}
		else {
			scrollAreaWC = getScrollAreaWC(false);
			/* Take into account the boxing rectangle around the model area */
			if (resizePolicy == 2 || resizePolicy == 3)
				boxWidth = boxHeight = 2 * ixpsf;
		}

		// Fraction of the model in view: 2880 of 5760 gives 0.5, so a bar is shown.
		double viewWidth = (scrollAreaWC.width + boxWidth) / docWidth;
		double viewHeight = (scrollAreaWC.height + boxHeight) / docHeight;
		// The 0.995 tolerance keeps rounding from showing bars for a model that fits: 5740 of 5760
		// is 0.9965, no bar.
		boolean hVisFlag = (viewWidth < 0.995);
		boolean vVisFlag = (viewHeight < 0.995);
		// The box margin only decides visibility; the thumb sizes leave it out.
		if (boxWidth > 0) {
			viewWidth = scrollAreaWC.width / docWidth;
			viewHeight = scrollAreaWC.height / docHeight;
		}

		if (scrollbarPolicy == SCROLLBARS_AS_NEEDED) {
			if (hVisFlag || vVisFlag) {
				/* One bar takes room from the other direction */
				Rectangle scrollAreaContentWC = getScrollAreaWC(true);
				double viewContentWidth = scrollAreaContentWC.width / docWidth;
				double viewContentHeight = scrollAreaContentWC.height / docHeight;
				// No bars when less than ixpsf would remain for the view in either direction.
				if (scrollAreaContentWC.height < ixpsf || scrollAreaContentWC.width < ixpsf)
					vVisFlag = hVisFlag = false;
				// A horizontal bar takes height, which may now need a vertical bar, and the
				// reverse. Each direction is checked once.
				if (hVisFlag) {
					viewHeight = viewContentHeight;
					if (!vVisFlag && viewHeight < 0.995) {
						vVisFlag = true;
						viewWidth = viewContentWidth;
					}
				}
				if (vVisFlag) {
					viewWidth = viewContentWidth;
					if (!hVisFlag && viewWidth < 0.995) {
						hVisFlag = true;
						viewHeight = viewContentHeight;
					}
				}
			}
			setScrollbarsVisible(hVisFlag, vVisFlag);
		}

		// Raised so adjustment events from these calls are not taken as user scrolling.
		updatingDepth++;
		if (!hVisFlag)
			hScrollBar.setValues(0, 0, 0, 0);
		if (!vVisFlag)
			vScrollBar.setValues(0, 0, 0, 0);
		updatingDepth--;
		if (!hVisFlag && !vVisFlag)
			return;

		/* Scrollbar range is 0..10000 over the whole model */
		Rectangle visRect = getVisRectWC();
		double visLeftPct = (visRect.x - modelWCClipRect.x) / docWidth;
		double visBottomPct = (visRect.y - modelWCClipRect.y) / docHeight;

		int hScrollVisAmt = (int)Math.round(viewWidth * 10000.0);
		int hScrollValue  = (int)Math.round(visLeftPct * 10000.0);
		int vScrollVisAmt = (int)Math.round(viewHeight * 10000.0);
		// The bar value counts from the top while world y counts from the bottom. With half the
		// model in view at the bottom, the value is 10000 - 5000 - 0 = 5000.
		int vScrollValue  = 10000 - vScrollVisAmt - (int)Math.round(visBottomPct * 10000.0);

		updatingDepth++;
		vScrollBar.setValues(vScrollValue, vScrollVisAmt, 0, 10000);
		hScrollBar.setValues(hScrollValue, hScrollVisAmt, 0, 10000);
		updatingDepth--;
		// One unit is a tenth of the thumb and one block a whole thumb, at least 1.
		vScrollBar.setUnitIncrement(Math.max(vScrollVisAmt / 10, 1));
		vScrollBar.setBlockIncrement(Math.max(vScrollVisAmt, 1));
		hScrollBar.setUnitIncrement(Math.max(hScrollVisAmt / 10, 1));
		hScrollBar.setBlockIncrement(Math.max(hScrollVisAmt, 1));
	}

	public void adjustmentValueChanged(AdjustmentEvent evt) {
		if (updatingDepth == 0)
			onScrollbarMoved((Scrollbar)evt.getSource());
	}

	private void onScrollbarMoved(Scrollbar scrollbar) {
		Rectangle modelWCClipRect = getModel().getWCExtent();

		GmsMatrix vmat;
		if (getViewMatrix() != null)
			vmat = new GmsMatrix(getViewMatrix());
		else
			vmat = new GmsMatrix(0, 0, 1.0, 1.0);

		Rectangle mvr = getGmsModelState().getViewRectWC();
		Rectangle visRect = getVisRectWC();

		if (scrollbar == hScrollBar) {
			// Maps 0..10000 onto the extent: value 5000 on a width of 5760 is x + 2880. The offset
			// of the visible rect from the model view rect is taken off.
			double docX = modelWCClipRect.x + (double)scrollbar.getValue() * modelWCClipRect.width / 10000.0;
			double docDX = docX - (visRect.x - mvr.x);
			vmat.dx = modelWCClipRect.x - (int)Math.round(docDX * vmat.sx);
		}
		else {
			// Undoes the top-down flip of updateScrollbars.
			int vVisAmount = (int)Math.round((double)visRect.height / modelWCClipRect.height * 10000.0);
			int value = 10000 - vVisAmount - scrollbar.getValue();
			double docY = modelWCClipRect.y + (double)value * modelWCClipRect.height / 10000.0;
			double docDY = docY - (visRect.y - mvr.y);
			vmat.dy = modelWCClipRect.y - (int)Math.round(docDY * vmat.sy);
		}

		updatingDepth++;
		// A view_changed message during this call skips updateScrollbars, so the bar being dragged
		// is not moved back.
		setViewMatrix(vmat);
		updatingDepth--;
		redrawGms();
	}

	@Override
	public void invokeMessage(String name, Object data) {
		if (name.equals("view_changed")) {
			// A new model is refitted; the first model is only recorded. For the same model the
			// bars follow view changes not made by this panel.
			if (lastModel != model.getModel()) {
				if (lastModel != null)
					resized();
				lastModel = model.getModel();
			}
			else if (updatingDepth == 0)
				updateScrollbars();
		}
		super.invokeMessage(name, data);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		resized();
		redrawGms();
	}

	/** Recomputes the world-to-panel matrix after the panel size changed.
	 * With resize policy 3 and a minimum model size the model size follows
	 * the panel.  Otherwise the model is scaled to the client area (keeping
	 * the aspect ratio if requested), or shown unscaled. */
	protected void resized() {
		if (model == null)
			return;

		model.no_clamp = true;
		Dimension cps = getClientSize();
		// A panel of zero size keeps its current matrix.
		if (cps.width < 1 || cps.height < 1)
			return;

		Dimension modelSize = model.getModelSize();
		Dimension resizeModelSize = getModelResizeMin();

		boolean useModelSize = false;
		if (resizePolicy == 3) {
			// Policy 3 resizes the model when the panel size differs and there is a minimum or no
			// zoom; otherwise only when the panel is below the minimum.
			if (!cps.equals(modelSize) && (resizeModelSize != null || getViewMatrix() == null))
				useModelSize = true;
			else if (resizeModelSize != null &&
			         (cps.width < resizeModelSize.width || cps.height < resizeModelSize.height))
				useModelSize = true;
		}

		if (useModelSize) {
			/* Resize the model itself to follow the panel, but not below the minimum size. */
			wtm = null;
			setComponentSize(cps);
			// Example: a 400x300 panel with minimum 500x350 gives a 500x350 model, and scroll bars
			// show the rest.
			int width = cps.width;
			int height = cps.height;
			if (resizeModelSize != null) {
				width = Math.max(width, resizeModelSize.width);
				height = Math.max(height, resizeModelSize.height);
			}
			// Resizes only on change, since setModelSize flags every object for re-anchoring and
			// re-docking.
			if (width != modelSize.width || height != modelSize.height) {
				((GmsModel)model.getModel()).setModelSize(width, height, false);
				updateModelMetrics();
			}
			// When alignView changes the matrix, the scroll bars are not updated here.
			if (!alignView()) updateScrollbars();
			return;
		}

		if (!cps.equals(modelSize) && resizePolicy != 1) {
			// Example: a 1152x352 panel with a 576x352 model gives 2.0 and 1.0; keeping the aspect
			// makes both 1.0.
			double xScale = (double)cps.width / modelSize.width;
			double yScale = (double)cps.height / modelSize.height;
			if (getKeepAspectFlag())
				xScale = yScale = Math.min(xScale, yScale);

			/* use the position of the upper-left corner of the model extent */
			Rectangle rect = model.getModel().getWCExtent();
			// Origin at the top-left of the extent (y + height, since world y goes up).
			wtm = new GmsMatrix((double)rect.x, (double)rect.y + rect.height, xScale, yScale);
			setComponentSize(cps);
			if (!alignView()) updateScrollbars();
			return;
		}

		/* Same size, or resize policy 1: model shown in its own position and scale */
		wtm = null;
		setComponentSize(cps);
		if (!alignView()) updateScrollbars();
	}

	private Dimension getModelResizeMin() {
		if (model == null || resizePolicy != 3)
			return null;

		int width = model.getGmsIntVar("resizeWidthMin");
		int height = model.getGmsIntVar("resizeHeightMin");
		// Both zero means no minimum; a single zero leaves that direction without one.
		if (width == 0 && height == 0)
			return null;

		/* A minimum larger than the original size is ignored. */
		Rectangle origWCExtent = ((GmsModel)model.getModel()).getOrigWCExtent();
		if (origWCExtent != null) {
			// Original size in pixels: an extent width of 5760 at 10 gives 576, so a minimum width
			// of 600 is ignored.
			int origWidth = (int)Math.round(origWCExtent.width / xpsf);
			int origHeight = (int)Math.round(origWCExtent.height / xpsf);
			if (origWidth < width || origHeight < height)
				return null;
		}
		return new Dimension(width, height);
	}

	/** Keeps a zoomed view inside the model extent. */
	@Override
	public boolean alignView() {
		GmsMatrix mat = getViewMatrix();
		if (mat == null)
			return false;

		boolean changed = false;
		Rectangle vr = getVisRectWC();
		Rectangle clipRect = model.getModel().getWCExtent();
		Rectangle mvr = model.getViewRectWC();

		int xMin = vr.x, xMax = vr.x + vr.width;
		int clipXMin = clipRect.x, clipXMax = clipRect.x + clipRect.width;
		int xTarget = 0;
		boolean xChanged = false;
		// Only a view that sticks out on one side is moved: its edge is put on that side of the
		// extent. If the view is wider than the extent, the other edge is aligned. Example: view
		// 5000..7000 in extent 0..5760 moves to 3760.
		if (xMin > clipXMin && xMax > clipXMax) {
			xTarget = clipXMax - Math.min(vr.width, clipRect.width);
			xChanged = true;
		}
		else if (xMin < clipXMin && xMax < clipXMax) {
			xTarget = clipXMin;
			if (vr.width > clipRect.width)
				xTarget -= (vr.width - clipRect.width);
			xChanged = true;
		}
		if (xChanged) {
			// World target to matrix offset: scaled by sx, then negated.
			double dx = Math.round((xTarget - (xMin - mvr.x)) * mat.sx) - clipXMin;
			mat.dx = -(int)dx;
			changed = true;
		}

		int yMin = vr.y, yMax = vr.y + vr.height;
		int clipYMin = clipRect.y, clipYMax = clipRect.y + clipRect.height;
		int yTarget = 0;
		boolean yChanged = false;
		// Same rule for y, with world y going up.
		if (yMax < clipYMax && yMin < clipYMin) {
			yTarget = clipYMin;
			if (vr.height > clipRect.height)
				yTarget -= (vr.height - clipRect.height);
			yChanged = true;
		}
		else if (yMax > clipYMax && yMin > clipYMin) {
			yTarget = clipYMax - Math.min(vr.height, clipRect.height);
			yChanged = true;
		}
		if (yChanged) {
			double dy = Math.round((yTarget - (yMin - mvr.y)) * mat.sy) - clipYMin;
			mat.dy = -(int)dy;
			changed = true;
		}

		if (changed) {
			setViewMatrix(mat);
			return true;
		}
		return false;
	}

	@Override
	public Dimension getPreferredSize() {
		// Copy, so the dimension returned by super is not changed.
		Dimension pref = new Dimension(super.getPreferredSize());
		Dimension resizeMin = getModelResizeMin();
		if (resizeMin != null) {
			pref.width = Math.max(pref.width, resizeMin.width);
			pref.height = Math.max(pref.height, resizeMin.height);
		}

		if (model != null && getKeepAspectFlag() && (resizePolicy == 2 || resizePolicy == 3)) {
			Dimension dim = getModelSize();
			if (!pref.equals(dim)) {
				// Example: model 576x352 (ratio 1.636) with a preferred 800x352 narrows to
				// 576x352.
				double ratio = (double)dim.width / (double)dim.height;
				if (pref.width > pref.height * ratio)
					pref.width = (int)Math.round(pref.height * ratio);
				else if (pref.height > pref.width / ratio)
					pref.height = (int)Math.round(pref.width / ratio);
			}
		}

		// Bars are added after the aspect fit, so they do not skew the ratio.
		pref.width += vScrollWidth();
		pref.height += hScrollHeight();
		return pref;
	}

	@Override
	public Rectangle getVisRectWC() {
		Dimension cps = getClientSize();
		// World y goes up, so the bottom-left pixel gives the minimum corner and the top-right
		// pixel the maximum. The size spans pixel to pixel, one pixel short of the full edge.
		Point p1 = getWCPoint(0, cps.height - 1);
		Point p2 = getWCPoint(cps.width - 1, 0);
		return new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
	}

	private Rectangle getScrollAreaWC(boolean excludeScrollbars) {
		Rectangle bRect = getBounds();
		Dimension cps = new Dimension(bRect.width, bRect.height);
		if (excludeScrollbars) {
			// Uses the bars' preferred sizes even when the bars are hidden.
			cps.height -= hScrollBar.getPreferredSize().height;
			cps.width -= vScrollBar.getPreferredSize().width;
		}
		Point p1 = getWCPoint(0, cps.height - 1);
		Point p2 = getWCPoint(cps.width - 1, 0);
		return new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
	}

	/** The panel size less the visible scroll bars. */
	private Dimension getClientSize() {
		Rectangle bRect = getBounds();
		return new Dimension(bRect.width - vScrollWidth(), bRect.height - hScrollHeight());
	}

	@Override
	public Dimension getScrollBarSizes() {
		// Cached on first call; later changes in bar size are not seen.
		if (scrollBarSizes == null)
			scrollBarSizes = new Dimension(vScrollBar.getPreferredSize().width, hScrollBar.getPreferredSize().height);
		return scrollBarSizes;
	}

	private int hScrollHeight() {
		if (hScrollBar != null && hScrollBar.isVisible())
			return hScrollBar.getPreferredSize().height;
		return 0;
	}

	private int vScrollWidth() {
		if (vScrollBar != null && vScrollBar.isVisible())
			return vScrollBar.getPreferredSize().width;
		return 0;
	}

	/** Keeps the scroll bars ahead of the other components (controls). */
	@Override
	public Component add(Component component, int index) {
		// The bars and corner label sit at indexes 0..2, so other indexes shift by 3. An index of
		// -1 becomes 2, inserting after the bars instead of appending.
		if (component != hScrollBar && component != vScrollBar && component != cornerLabel)
			index += 3;
		return super.add(component, index);
	}

	@Override
	public void removeAll() {
		super.removeAll();
		// Null until this class's constructor has made the bars. They are added back first so they
		// keep indexes 0..2.
		if (vScrollBar != null) {
			add(vScrollBar);
			add(hScrollBar);
			add(cornerLabel);
		}
	}

	@Override
	public void setCursor(Cursor c) {
		super.setCursor(c);
		// The bars and corner keep the default cursor whatever the panel's cursor is.
		Cursor use = Cursor.getDefaultCursor();
		hScrollBar.setCursor(use);
		vScrollBar.setCursor(use);
		cornerLabel.setCursor(use);
	}

	@Override
	public void doLayout() {
		Rectangle bRect = getBounds();
		int boxHeight = hScrollHeight();
		int boxWidth = vScrollWidth();
		// Laid out in the panel's own coordinates; the corner label fills the square between the
		// two bars.
		if (boxHeight > 0)
			hScrollBar.setBounds(0, bRect.height - boxHeight, bRect.width - boxWidth, boxHeight);
		if (boxWidth > 0)
			vScrollBar.setBounds(bRect.width - boxWidth, 0, boxWidth, bRect.height - boxHeight);
		if (boxWidth > 0 && boxHeight > 0)
			cornerLabel.setBounds(bRect.width - boxWidth, bRect.height - boxHeight, boxWidth, boxHeight);
	}

	@Override
	public void setModelWCBounds(int x, int y, int width, int height) {
		super.setModelWCBounds(x, y, width, height);
		resized();
	}

	/** Centers the view on the given WC point, staying inside the model. */
	@Override
	public void panToPoint(int x, int y) {
		Rectangle visRect = getVisRectWC();
		// Offsets that put x, y in the middle of the visible rect.
		int offX = x - visRect.width / 2;
		int offY = y - visRect.height / 2;

		Rectangle mvr = getGmsModelState().getViewRectWC();
		offX -= visRect.x - mvr.x;
		offY -= visRect.y - mvr.y;

		double sx = 1.0, sy = 1.0;
		GmsMatrix m = getViewMatrix();
		if (m != null) {
			sx = m.sx;
			sy = m.sy;
			offX = (int)Math.round(offX * sx);
			offY = (int)Math.round(offY * sy);
		}

		Rectangle clipRect = getModel().getWCExtent();
		offX -= clipRect.x;
		offY -= clipRect.y;

		// The offsets go in negated, so the point moves to the centre; alignView then pulls the
		// view back inside the model.
		setViewMatrix(new GmsMatrix(-offX, -offY, sx, sy));
		alignView();
	}

	/** The panel follows its own bounds (setBounds), not the parent's. */
	@Override
	public void parentResized(Container p) {
	}

	private boolean vScrollWasVisible = false, hScrollWasVisible = false, cornerWasVisible = false;

	@Override
	public void hideScrollbars() {
		// A second call before restoreScrollbars records the bars as hidden.
		vScrollWasVisible = vScrollBar.isVisible();
		hScrollWasVisible = hScrollBar.isVisible();
		cornerWasVisible = cornerLabel.isVisible();
		vScrollBar.setVisible(false);
		hScrollBar.setVisible(false);
		cornerLabel.setVisible(false);
	}

	@Override
	public void restoreScrollbars() {
		vScrollBar.setVisible(vScrollWasVisible);
		hScrollBar.setVisible(hScrollWasVisible);
		cornerLabel.setVisible(cornerWasVisible);
	}

	public String toString() {
		return "GmsScrollPanel: " + super.toString();
	}
}
