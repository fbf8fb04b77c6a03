/*
 * Extends GmsJPanel with a vertical bar, a horizontal bar and a corner filler that it lays out by
 * hand around the drawing area, and keeps them in step with the view of the model. Size changes
 * arrive through setBounds, setModelWCBounds or a "view_changed" message and go to resized, which
 * picks the world-to-panel matrix wtm and then calls alignView or resetModelState. resetModelState
 * maps the model extent and the visible world rectangle onto a fixed 0..10000 scrollbar range and
 * decides which bars show. User drags come back through adjustmentValueChanged and
 * onScrollbarMoved, which turn a bar value into a new view matrix. The shared updatingDepth
 * counter stops these two paths from feeding each other, and every constructor runs init before
 * the bars are used.
 */
package com.sl.gmsjrt;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;

public class GmsJScrollPanel extends GmsJPanel implements GmsPanelType, AdjustmentListener {

   /**
    * Accepted values are 1, 2 and 3 (any other value becomes 1). Under 1 the model keeps its
    * scale, under 2 it is scaled into the client area, and under 3 the model size follows the
    * panel down to a minimum.
    */
   private int resizePolicy = 1;

   /* Scrollbar Policies - always visible, visible as needed, never visible - even if needed */
   public static final int SCROLLBARS_NEVER = 0;
   public static final int SCROLLBARS_ALWAYS = 1;
   public static final int SCROLLBARS_AS_NEEDED = 2;
   private int scrollbarPolicy = SCROLLBARS_AS_NEEDED;

   /**
    * Read only by resized, and only under resize policy 1, where it offsets an unscaled model into
    * the middle of a larger panel.
    */
   private boolean centerFlag = false;

   private JScrollBar vScrollBar = null;
   private JScrollBar hScrollBar = null;
   private JComponent cornerLabel = null;
   /* While greater than zero, scrollbar changes are not fed back into the view */
   private int updatingDepth = 0;
   /**
    * At or below zero this has no effect. A positive value lets resized keep separate x and y
    * scales while their ratio is within this fraction of 1.
    */
   public double relaxedFitPct = -1.0;
   /**
    * Static, so it is shared by all panels; getPreferredSize grows the preferred size to the
    * resize minimum only while it is true.
    */
   public static boolean MINSIZE_CLAMP = true;
   public static boolean OPT_DRAWING_ENABLED = false;
   /**
    * Model seen at the last "view_changed" message, used to tell a switch of model from a plain
    * view change.
    */
   private GmsModelCode lastModel;
   
   public GmsJScrollPanel() {
      init(scrollbarPolicy, resizePolicy);
   }

   public GmsJScrollPanel(int theScrollbarPolicy, int theResizePolicy) {
      init(theScrollbarPolicy, theResizePolicy);
   }

   public GmsJScrollPanel(GmsModelCode model, int theScrollbarPolicy, int theResizePolicy) {
      super(model);
      init(theScrollbarPolicy, theResizePolicy);
   }

   public GmsJScrollPanel(String name, int theScrollbarPolicy, int theResizePolicy)
                                                         throws ClassNotFoundException {
      super(name);
      init(theScrollbarPolicy, theResizePolicy);
   }

   public void setResizePolicy(int theResizePolicy) {
      if (theResizePolicy != 2 && theResizePolicy != 1 && theResizePolicy != 3)
         theResizePolicy = 1;
      resizePolicy = theResizePolicy;
   }

   public int getResizePolicy() {
      return resizePolicy;
   }

   /**
    * Setting the current policy, or an unknown value, returns at once without touching any bar.
    * NEVER and AS_NEEDED both hide the bars at first; resetModelState then shows them again under
    * AS_NEEDED and does nothing under NEVER.
    */
   public void setScrollbarPolicy(int policy) {

      if (policy == scrollbarPolicy)
         return;

      boolean visState;

      switch (policy) {
         case SCROLLBARS_ALWAYS:
            visState = true;
            break;
         case SCROLLBARS_AS_NEEDED:
            visState = false;
            break;
         case SCROLLBARS_NEVER:
            visState = false;
            break;
         default:
            return;
      }

      boolean oldHVisFlag = hScrollBar.isVisible();
      boolean oldVVisFlag = vScrollBar.isVisible();

      scrollbarPolicy = policy;
      setScrollbarsVisible(visState, visState);
      resetModelState();

      // With keep-aspect on, a bar that appears or disappears changes the client size, so the
      // nearest enclosing Window is packed to size itself again around the panel.
      if (getKeepAspectFlag() && ((oldHVisFlag != hScrollBar.isVisible()) ||
                                  (oldVVisFlag != vScrollBar.isVisible()))) {
         /* Visibility of one or more scrollbars has changed.
            We need to resize the whole frame to be aligned. */
         for (Container cont = getParent(); cont != null; cont = cont.getParent())
            if (cont instanceof Window) {
               ((Window)cont).pack();
               break;
            }
      }
   }

   public int getScrollbarPolicy() {
      return scrollbarPolicy;
   }

   public void setCenterFlag(boolean flag) {
      centerFlag = flag;
   }

   public boolean getCenterFlag() {
      return centerFlag;
   }

   /**
    * Called from every constructor. It must run before any method that touches vScrollBar,
    * hScrollBar or cornerLabel, since those are created only here.
    */
   private void init(int theScrollbarPolicy, int theResizePolicy) {
      setKeepAspectFlag(true);
      setResizePolicy(theResizePolicy);
      scrollbarPolicy = theScrollbarPolicy;

      /* We will handle scrollbar layout manually */
      setLayout(null);
      /* Create the scrollbars in case we need them */
      vScrollBar = new JScrollBar(Adjustable.VERTICAL);
      hScrollBar = new JScrollBar(Adjustable.HORIZONTAL);
      cornerLabel = new JLabel("");
      cornerLabel.setOpaque(true);
      // The three children are added first, so they take indices 0 to 2; add(Component, int) and
      // isOptimizedDrawingEnabled rely on that count of three.
      add(vScrollBar);
      add(hScrollBar);
      add(cornerLabel);

      boolean visFlag = false;

      switch (scrollbarPolicy) {
         case SCROLLBARS_ALWAYS:
            visFlag = true;
            break;
         case SCROLLBARS_AS_NEEDED:
            visFlag = false;
            break;
         case SCROLLBARS_NEVER:
            visFlag = false;
            break;
      }

      vScrollBar.setVisible(visFlag);
      hScrollBar.setVisible(visFlag);
      cornerLabel.setVisible(visFlag);

      resetModelState();

      // Listeners are attached last, so the setup calls above raise no scroll events on this
      // panel.
      vScrollBar.addAdjustmentListener(this);
      hScrollBar.addAdjustmentListener(this);
   }

   /**
    * The corner filler shows only when both bars do. Returns true when either bar changed state.
    */
   private boolean setScrollbarsVisible(boolean hVisFlag, boolean vVisFlag) {
      boolean changed = false;

      if (hVisFlag != hScrollBar.isVisible()) 
         changed = true;
      if (vVisFlag != vScrollBar.isVisible()) 
         changed = true;

      if (changed) {
         vScrollBar.setVisible(vVisFlag);
         hScrollBar.setVisible(hVisFlag);
         cornerLabel.setVisible(vVisFlag && hVisFlag);
         doLayout();
         // resized leads back here through resetModelState, so the counter lets only the outermost
         // call resize, and stops the recursion.
         if (updatingDepth == 0) {
            updatingDepth++;
            resized();
            updatingDepth--;
         }
      }

      return changed;
   }

   /**
    * Under AS_NEEDED it decides which bars show, then sets value and visible amount on a 0..10000
    * scale. Example: a 2000-unit wide extent with a 500-unit scroll area gives viewWidth 0.25, so
    * the visible amount is 2500. A view whose left edge sits 500 units into the extent gets a
    * value of 2500.
    */
   private void resetModelState() {
      if (scrollbarPolicy == SCROLLBARS_NEVER)
         return;

      if (getModel() == null) {
         return;
      }

      /* Set the scrollbar scales and visibility states based upon
         the panel size, scrollbar policy and model size. */

      Dimension panelSize = getClientSize();
      // Returns with no change while the panel has no usable area, for example before it is first
      // laid out.
      if (panelSize.width < 1 || panelSize.height < 1)
         return;

      double viewWidth = 1.0, viewHeight = 1.0;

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

      viewWidth = (scrollAreaWC.width + boxWidth) / docWidth;
      viewHeight = (scrollAreaWC.height + boxHeight) / docHeight;

      // The 0.995 limit leaves room for rounding, so a model that only just fits does not bring up
      // a bar.
      boolean hVisFlag = (viewWidth < 0.995);
      boolean vVisFlag = (viewHeight < 0.995);

      if (boxWidth > 0) {
         /* Transform back to true value */
         viewWidth = scrollAreaWC.width / docWidth;
         viewHeight = scrollAreaWC.height / docHeight;
      }

      // The first pass used the full panel area. Once one bar shows, the area is measured again
      // with both bar thicknesses removed. That can make the other bar needed too: a horizontal
      // bar eats height, so viewHeight may fall below 0.995.
      if (scrollbarPolicy == SCROLLBARS_AS_NEEDED) {
         if (hVisFlag || vVisFlag) {
            /* Perform update of the visibility states of both
               scrollbars since we did not know them a priori */
            Rectangle scrollAreaContentWC = getScrollAreaWC(true);
            double viewContentWidth = scrollAreaContentWC.width / docWidth;
            double viewContentHeight = scrollAreaContentWC.height / docHeight;

            // When the area left after removing the bars is less than ixpsf in either direction,
            // no bar is shown at all.
            if (scrollAreaContentWC.height < ixpsf || scrollAreaContentWC.width < ixpsf)
               vVisFlag = hVisFlag = false;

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

      // setValues makes JScrollBar fire an adjustment event. The raised counter stops
      // adjustmentValueChanged from treating it as a user drag.
      updatingDepth++;
      if (!hVisFlag)
         hScrollBar.setValues(0, 0, 0, 0);
      if (!vVisFlag)
         vScrollBar.setValues(0, 0, 0, 0);
      updatingDepth--;

      if (!hVisFlag && !vVisFlag)
         return;

      /* Now update the scrollbar's visible range given the */
      /* scale factors and visible area of the drawing      */

      Rectangle visRect = getVisRectWC();
      double visLeft = visRect.x - modelWCClipRect.x;
      double visBottom = visRect.y - modelWCClipRect.y;

      double visLeftPct = visLeft / docWidth;
      double visBottomPct = visBottom / docHeight;

      int hScrollVisAmt = (int)Math.round((double)viewWidth * 10000.0);
      int hScrollValue  = (int)Math.round(visLeftPct * 10000.0);

      int vScrollVisAmt = (int)Math.round((double)viewHeight * 10000.0);
      // World y is measured from the bottom, but a vertical bar's value counts from the top, so
      // the value is inverted. Example: visible amount 2500 with the view at the bottom of the
      // extent (visBottomPct 0) gives a value of 7500.
      int vScrollValue  = 10000 - vScrollVisAmt - (int)Math.round(visBottomPct * 10000.0);

      int vScrollMax    = 10000;
      int hScrollMax    = 10000;

      updatingDepth++;
      vScrollBar.setValues(vScrollValue, vScrollVisAmt, 0, vScrollMax);
      hScrollBar.setValues(hScrollValue, hScrollVisAmt, 0, hScrollMax);
      updatingDepth--;
      // A click on an arrow moves a tenth of the visible amount and a page step moves a whole one,
      // each at least 1 so a bar can always move.
      vScrollBar.setUnitIncrement(Math.max(vScrollVisAmt / 10, 1));
      vScrollBar.setBlockIncrement(Math.max(vScrollVisAmt, 1));
      hScrollBar.setUnitIncrement(Math.max(hScrollVisAmt / 10, 1));
      hScrollBar.setBlockIncrement(Math.max(hScrollVisAmt, 1));
   }

   /**
    * Only changes the user makes count, which is when no update of this panel's own is under way.
    */
   public void adjustmentValueChanged(AdjustmentEvent evt) {
      if (updatingDepth == 0)
         onScrollbarMoved((JScrollBar)evt.getSource());
   }

   /**
    * Undoes the mapping of resetModelState for the bar that moved and changes only that axis of a
    * copy of the view matrix; the other axis keeps its current translation. Without a view matrix
    * it starts from a unit matrix with no offset.
    */
   private void onScrollbarMoved(JScrollBar scrollbar) {
      Rectangle modelWCClipRect = getModel().getWCExtent();

      GmsMatrix vmat = null;
      if (getViewMatrix() != null)
         vmat = new GmsMatrix(getViewMatrix());
      else
         vmat = new GmsMatrix(0, 0, 1.0, 1.0);

      Rectangle mvr = getGmsModelState().getViewRectWC();
      Rectangle visRect = getVisRectWC();
      double visWCXLoc = visRect.x;
      double visWCYLoc = visRect.y;

      if (scrollbar == hScrollBar) {
         int value = scrollbar.getValue();
         // Example: extent x 0 and width 2000 with a value of 2500 gives docX 500. The offset
         // between the visible rectangle and the model view rectangle is removed before scaling by
         // sx.
         double docX = (double)modelWCClipRect.x + (double)value *
                       (double)modelWCClipRect.width / (double)10000.0;
         double docDX = docX - (visWCXLoc - mvr.x);
         vmat.dx = modelWCClipRect.x - (int)Math.round(docDX * vmat.sx);
      }
      else if (scrollbar == vScrollBar) {
         // The visible amount is computed again from the current visible height, so the inversion
         // matches the one resetModelState used.
         int vVisAmount = (int)Math.round(((double)visRect.height / (double)modelWCClipRect.height * 10000.0));
         int value = 10000 - vVisAmount - scrollbar.getValue();
         double docY = (double)modelWCClipRect.y + (double)value *
                       (double)modelWCClipRect.height / (double)10000.0;
         double docDY = docY - (visWCYLoc - mvr.y);
         vmat.dy = modelWCClipRect.y - (int)Math.round(docDY * vmat.sy);
      }

      // setViewMatrix may lead back to resetModelState through a "view_changed" message. The
      // raised counter leaves the bar the user is dragging alone.
      updatingDepth++;
      setViewMatrix(vmat);
      updatingDepth--;
      redrawGms();
   }

   public void invokeMessage(String name, Object data) {
      // When the model object has changed, the full resized runs, except on the first message,
      // which only records the model. Otherwise only the bars are refreshed, and not while this
      // panel is updating them itself.
      if (name.equals("view_changed")) {
         if (lastModel != model.getModel()) {
            if (lastModel != null)
               resized();
            lastModel = model.getModel();
         }
         else {
            if (updatingDepth == 0)
               resetModelState();
         }
      }
      super.invokeMessage(name, data);
   }

   /**
    * Each new size recomputes the matrix and the bars before redrawing.
    */
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      resized();
      redrawGms();
   }

   /** Recomputes the world-to-panel matrix after the panel size changed.
    * With resize policy 3 and a minimum model size the model size follows
    * the panel.  Otherwise the model is scaled to the client area (keeping
    * the aspect ratio if requested), or shown unscaled, optionally centered. */
   protected void resized() {
      if (model == null)
         return;

      // Returns without change while the client area is empty.
      model.no_clamp = true;
      Dimension cps = getClientSize();

      if (cps.width < 1 || cps.height < 1) {
         return;
      }

      boolean useModelSize = false;

      Dimension modelSize = model.getModelSize();
      Dimension resizeModelSize = null;
      resizeModelSize = getModelResizeMin();

      if (MINSIZE_CLAMP) {
      }

      // Under policy 3 the model follows the panel whenever the panel and model sizes differ and a
      // resize minimum exists or no view matrix is set. With equal sizes it also happens when the
      // panel is smaller than the minimum.
      if (resizePolicy == 3) {
         /* If a resize min is set (or there is no view matrix), use modelSize */
         if (!cps.equals(modelSize) && (resizeModelSize != null || getViewMatrix() == null))
            useModelSize = true;
         /* Also when the panel is smaller than the resize min */
         else if (resizeModelSize != null) {
            if (cps.width < resizeModelSize.width ||
                cps.height < resizeModelSize.height)
               useModelSize = true;
         }
      }

      if (useModelSize) {
         /* Resize the model itself to follow the panel,
            but not below the minimum size. */
         wtm = null;
         setComponentSize(cps);
         int width = cps.width;
         int height = cps.height;
         // Example: a 300x200 panel with a 400x300 minimum resizes the model to 400x300, and the
         // bars then scroll over the part that is cut off.
         if (resizeModelSize != null) {
            width = Math.max(width, resizeModelSize.width);
            height = Math.max(height, resizeModelSize.height);
         }
         if (width != modelSize.width || height != modelSize.height) {
            /* Only change model size, not view size */
            ((GmsModel)model.getModel()).setModelSize(width, height, false);
            updateModelMetrics();
         }
         // alignView returns false when it did not set a view matrix. The bars are refreshed only
         // then.
         if (!alignView()) resetModelState();
         return;
      }

      if (!cps.equals(modelSize) && resizePolicy != 1) {
         double xScale = (double)cps.width / modelSize.width;
         double yScale = (double)cps.height / modelSize.height;
         boolean override = false;

         // With override false, keep-aspect uses the smaller scale so the whole model fits.
         // Example: panel 800x400, model 400x400 gives scales 2 and 1, so both become 1; with
         // relaxedFitPct 0.1 and scales 1.05 and 1 the gap of 0.05 is within range and both are
         // kept.
         if (getKeepAspectFlag() && !(relaxedFitPct > 0.0 && (Math.abs(1.0 - (xScale/yScale)) < relaxedFitPct))) {
            if (override)
               xScale = yScale = Math.max(xScale, yScale);
            else
               xScale = yScale = Math.min(xScale, yScale);
         }

         /* use the position of the upper-left corner of the model extent */
         Rectangle rect = model.getModel().getWCExtent();
         double x1 = (double)rect.x;
         // y + height is used as the top edge, matching the bottom-up world y used elsewhere in
         // this class.
         double y1 = (double)rect.y + (double)rect.height;

         /* create the new scale and translation matrix */
         wtm = new GmsMatrix(x1, y1, xScale, yScale);
         setComponentSize(cps);
         if (!alignView()) resetModelState();
         return;
      }

      wtm = null;

      /* The client size matches the model size, or resize policy 1
         is set: the model is displayed in its current position
         and scale. */
      setComponentSize(cps);

      if (centerFlag && resizePolicy == 1) {
         int xOffset = 0;
         // Offsets are half the spare panel pixels times xpsf. Example: a 1000-wide panel with an
         // 800-wide model and xpsf 1 gives xOffset 100; the y offset is stored negated.
         if (cps.width > modelSize.width) {
            xOffset = (int)Math.round(xpsf * (cps.width - modelSize.width) / 2.0);
         }
         int yOffset = 0;
         if (cps.height > modelSize.height) {
            yOffset = (int)Math.round(xpsf * (cps.height - modelSize.height) / 2.0);
         }
         if (yOffset > 0 || xOffset > 0) {
            wtm = new GmsMatrix(xOffset, -yOffset);
         }
      }
      if (!alignView()) resetModelState();
   }

   /**
    * Returns null unless resize policy is 3 and a nonzero resizeWidthMin or resizeHeightMin is set
    * on the model.
    */
   public Dimension getModelResizeMin() {
      if (model == null ||
          resizePolicy != 3)
         return(null);

      int width = model.getGmsIntVar("resizeWidthMin");
      int height = model.getGmsIntVar("resizeHeightMin");
      if (width == 0 && height == 0)
         return(null);

      /* If the min size is larger than the original size,
         then the resize min setting is ignored. */
      Rectangle origWCExtent = ((GmsModel)model.getModel()).getOrigWCExtent();
      if (origWCExtent != null) {
         // The original extent is turned into pixels with xpsf. A minimum larger than that in
         // either direction is ignored.
         int origWidth = (int)Math.round(origWCExtent.width / xpsf);
         int origHeight = (int)Math.round(origWCExtent.height / xpsf);
         if (origWidth < width || origHeight < height)
            return(null);  // don't use, too large
      }
      return(new Dimension(width, height));
   }

   /**
    * Moves the view back over the extent when it sticks out on one side only, keeping the scale.
    * Example: extent x 0..1000 and view 600..1100 gives xTarget 500. If the view is wider than the
    * extent and sticks out on the left, its right edge is lined up with the extent's right edge
    * instead. Returns true only when a new view matrix was set.
    */
   public boolean alignView() {
      GmsMatrix mat = getViewMatrix();
      if (mat == null)
         return(false);

      boolean changed = false;

      Rectangle vr = getVisRectWC();
      Rectangle clipRect = model.getModel().getWCExtent();
      Rectangle mvr = model.getViewRectWC();

      int xMin = vr.x;
      int xMax = vr.x;
      int clipXMin = clipRect.x;
      int clipXMax = clipRect.x;
      xMax += vr.width;
      clipXMax += clipRect.width;

      int xTarget = 0;
      boolean xChanged = false;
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
         double dx = xTarget - (xMin - mvr.x);             // delta from the viewRect to target X value
         double sx = mat.sx;                              // acquire scale
         dx *= sx;                                        // expand according to scale
         dx = Math.round(dx);                             // now round properly
         dx -= clipXMin;                                  // and remove the base model shift
         mat.dx = -(int)dx;
         changed = true;
      }

      int yMin = vr.y;
      int yMax = vr.y;
      int clipYMin = clipRect.y;
      int clipYMax = clipRect.y;
      yMax += vr.height;
      clipYMax += clipRect.height;

      int yTarget = 0;
      boolean yChanged = false;

      // Same rule as for x. World y grows upward, so yMin is the bottom edge of the view.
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
         double dy = yTarget - (yMin - mvr.y);                    // delta from the viewRect to target Y value
         double sy = mat.sy;                             // acquire scale
         dy *= sy;                                       // expand to scale
         dy = Math.round(dy);                            // round it properly
         dy -= clipYMin;                                 // and remove the clip's base shift
         mat.dy = -(int)dy;
         changed = true;
      }

      if (changed) {
         setViewMatrix(mat);
         return(true);
      }
      return(false);
   }

   /**
    * Starts from the superclass size, grows it to the resize minimum, and under policy 2 or 3 with
    * keep-aspect shrinks one side to the model's aspect. Example: model 400x200 (ratio 2) and a
    * 500x500 preference gives 500x250. Then the thickness of each visible bar is added on.
    */
   public Dimension getPreferredSize() {
      Dimension pref = new Dimension(super.getPreferredSize());
      Dimension resizeMin = getModelResizeMin();
      if (resizeMin != null && MINSIZE_CLAMP) {
         pref.width = Math.max(pref.width, resizeMin.width);
         pref.height = Math.max(pref.height, resizeMin.height);
      }

      if (model != null && getKeepAspectFlag() &&
          (resizePolicy == 2 || resizePolicy == 3)) {
         Dimension dim = getModelSize();
         if (!pref.equals(dim)) {
            double ratio = (double)dim.width / (double)dim.height;
            int width = pref.width;
            int height = pref.height;
            if (width > height * ratio) {
               pref.width = (int)Math.round(height * ratio);
            }
            else if (height > width / ratio) {
               pref.height = (int)Math.round(width / ratio);
            }
         }
      }

      pref.width += findFocusRootPanel();
      pref.height += initFocusPolicy();
      return(pref);
   }

   /**
    * Pixel (0, h-1) is the bottom-left corner and (w-1, 0) the top-right, so the rectangle's y is
    * its bottom edge in world units.
    */
   public Rectangle getVisRectWC() {
      Dimension cps = getClientSize();
      Point p1 = getWCPoint(0, cps.height - 1);
      Point p2 = getWCPoint(cps.width - 1, 0);

      return(new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y));
   }

   /**
    * Starts from the full bounds. When asked, it subtracts the preferred thickness of both bars
    * whether or not they are visible, giving the area that would remain if both showed.
    */
   private Rectangle getScrollAreaWC(boolean excludeScrollbars) {
      Dimension cps = collectTabStops();

      if (excludeScrollbars) {
         cps.height -= hScrollBar.getPreferredSize().height;
         cps.width -= vScrollBar.getPreferredSize().width;
      }

      Point p1 = getWCPoint(0, cps.height - 1);
      Point p2 = getWCPoint(cps.width - 1, 0);

      return(new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y));
   }

   /**
    * The panel bounds minus the thickness of each bar that is currently visible.
    */
   public Dimension getClientSize() {
      Rectangle bRect = getBounds();
      int width = bRect.width - findFocusRootPanel();
      int height = bRect.height - initFocusPolicy();
      return(new Dimension(width, height));
   }

   public Dimension getScrollBarSizes() {
      // Read once and cached, so later changes in the bars' preferred sizes do not show up here.
      if (scrollBarSizes == null) {
         scrollBarSizes = new Dimension(vScrollBar.getPreferredSize().width,
                                        hScrollBar.getPreferredSize().height);
      }
      return(scrollBarSizes);
   }

   /**
    * The horizontal bar's preferred height while it is visible, else 0; null is allowed while the
    * bars do not exist yet.
    */
   private int initFocusPolicy() {
      if ((hScrollBar != null) && (hScrollBar.isVisible())) {
         return(hScrollBar.getPreferredSize().height);
      }
      else
         return(0);
   }

   /**
    * The vertical bar's preferred width while it is visible, else 0.
    */
   private int findFocusRootPanel() {
      if ((vScrollBar != null) && (vScrollBar.isVisible())) {
         return(vScrollBar.getPreferredSize().width);
      }
      else
         return(0);
   }

   /**
    * The full bounds size, with no bar space removed.
    */
   private Dimension collectTabStops() {
      Rectangle bRect = getBounds();
      int height = bRect.height;
      int width = bRect.width;
      return(new Dimension(width, height));
   }

   public Component add(Component component, int index) {
      // Other components are moved past the three scrolling children that sit at indices 0 to 2.
      if (component != hScrollBar && component != vScrollBar && component != cornerLabel) {
         index += 3;
      }
      return super.add(component, index);
   }

   public void removeAll() {
      super.removeAll(); 
      // Nothing is re-added while the bars do not exist yet. Otherwise they are put back, so
      // clearing the panel keeps its bars.
      if (vScrollBar != null) {
         add(vScrollBar);
         add(hScrollBar);
         add(cornerLabel);
      }
   } 
   
   /**
    * The new cursor applies to the drawing area only, while the bars and the corner keep the
    * default cursor.
    */
   public void setCursor(Cursor c) {
      super.setCursor(c);
      Cursor use = Cursor.getDefaultCursor();
      hScrollBar.setCursor(use);
      vScrollBar.setCursor(use);
      cornerLabel.setCursor(use);
   }
   
   /**
    * The horizontal bar runs along the bottom and is shortened by the vertical bar's width, so the
    * two meet at the corner filler. Hidden bars are not moved.
    */
   public void doLayout() {
      Rectangle bRect = getBounds();

      /* scrollbar dimensions */
      int boxHeight = 0;
      if (hScrollBar != null && hScrollBar.isVisible()) {
         boxHeight = hScrollBar.getPreferredSize().height;
      }
      int boxWidth = 0;
      if (vScrollBar != null && vScrollBar.isVisible()) {
         boxWidth = vScrollBar.getPreferredSize().width;
      }

      if (boxHeight > 0) {
         hScrollBar.setBounds(0, bRect.height - boxHeight, bRect.width - boxWidth, boxHeight);
      }

      if (boxWidth > 0) {
         vScrollBar.setBounds(bRect.width - boxWidth, 0 , vScrollBar.getPreferredSize().width, bRect.height - boxHeight);
      }

      if (boxWidth > 0 && boxHeight > 0) {
         cornerLabel.setBounds(bRect.width - boxWidth, bRect.height - boxHeight, boxWidth, boxHeight);
      }
   }

   public boolean isOptimizedDrawingEnabled() {
      if (OPT_DRAWING_ENABLED)
         return true;

      // True while only the three scrolling children are present, or while OPT_DRAWING_ENABLED is
      // set.
      if (getComponentCount() <= 3)
         return(true);

      return(false);
   }

   public void setModelWCBounds(int x, int y, int width, int height) {
      super.setModelWCBounds(x, y, width, height);
      resized();
   }

   /**
    * Centres the view on world point (x, y) at the current scale, with no view matrix meaning
    * scale 1. alignView then pulls the result back inside the extent.
    */
   public void panToPoint(int x, int y) {
      Rectangle visRect = getVisRectWC();
      int offX = x - visRect.width / 2;
      int offY = y - visRect.height / 2;

      Rectangle mvr = getGmsModelState().getViewRectWC();
      offX -= visRect.x - mvr.x;
      double deltaY = visRect.y - mvr.y;
      offY -= deltaY;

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

      setViewMatrix(new GmsMatrix(-offX, -offY, sx, sy));
      alignView();
   }

   public void parentResized(Container p) {
   }

   /**
    * All start false, so restoreScrollbars called before any hideScrollbars hides all three.
    */
   private boolean vScrollWasVisible = false, hScrollWasVisible = false, cornerWasVisible = false;
   /**
    * Records the current visibility of each child before hiding it, so restoreScrollbars can bring
    * back the same state. A second call before a restore records the hidden state.
    */
   public void hideScrollbars() {
      vScrollWasVisible = vScrollBar.isVisible(); 
      hScrollWasVisible = hScrollBar.isVisible();    
      cornerWasVisible = cornerLabel.isVisible();
      vScrollBar.setVisible(false);
      hScrollBar.setVisible(false);
      cornerLabel.setVisible(false);
   }

   public void restoreScrollbars() {
      vScrollBar.setVisible(vScrollWasVisible);
      hScrollBar.setVisible(hScrollWasVisible);
      cornerLabel.setVisible(cornerWasVisible);
   }

   public String toString() {
      return("GmsJScrollPanel: " + super.toString());
   }

   /**
    * Returns this same panel, not a new one.
    */
   public Component sizedPanelCopy() {
      return this;
   }

}
