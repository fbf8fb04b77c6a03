package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;

/**
 * GmsEventState is an EventListener state object maintained with a GmsPanel.
 * It is a means for the GMS framework to implement programmatic and interactive
 * zooming and panning operations. It is primarily used as a mouse listener
 * object.
 *
 */
public class GmsEventState
    implements MouseListener, MouseMotionListener, Serializable
{

    private GmsPanelType panel;
    private GmsModelState modelState;

    // -- for processing mouse dragging & panning interactions
    private int anchorX = 0; // anchor point for Pan operation
    private int anchorY = 0;

    // listeners for GmsObjects & mouse events
    protected GmsObjectListener gol = null;
    protected GmsMouseListener gml = null;
    protected GmsMouseMotionListener gmml = null;

    // -- for interactive rectangle zooming
    private MouseEvent dragStartEvent;
    private Rectangle zoomRect;

    // one of the following usermode values should be active at any time
    public int usermode = SELECT_OBJ;

    // flag for disabling area panning/dragging (graphics buffer may be too
    // small)
    public boolean noDrag = false;

    private Cursor savedCursor;

    // interactive user modes
    public static final int SELECT_OBJ = 1;
    public static final int ZOOMIN_PT = 2;
    public static final int PAN_PT = 3; // click & drag (using pt as center)
    public static final int PAN_GRABBER = 4; // drag
    public static final int ZOOM_RECT = 5; // rectangle dragging
    public static final int ZOOMOUT_PT = 6;

    private static double maxZoomScale = 100.0;
    private static double minZoomScale = 1.0;

    /// set default object selection "aperture" to 3 pixels
    public static int G_DEFAULT_APERTURE = 3;

    /// used to enable popup triggering for non-SELECT_OBJ user modes
    public static boolean passAllPopupTriggers = false;

    /// controls auto reset of user-mode on popup trigger
    public static boolean resetOnPopupTrigger = true;

    /// allow use of .dat file gismos (initIndependent() subroutines)
    public static boolean processGismosFlag = true;

    /// enables zoomRect operations to persist after zoomRect completion
    public static boolean zoomRectModalFlag = false;

    /// last Gismo object (for gismo mouse tracking)
    static GmsObject lastGismo;

    /**
     * Default (no parameter) constructor.
     */
    public GmsEventState()
    {
    }

    /**
     * Initializes this GmsEventState object. Since GmsEventState is a
     * MouseListener, it is necessary that the mouse events from the
     * GmsPanel object be handled by this GmsEventState object.
     *
     * @param cc The panel object for which this event handler is in effect.
     * @param gol The GmsObjectListener to use.
     * @param gml The GmsMouseListener to use.
     * @param gmml The GmsMouseMotionListener to use.
     */
    public GmsEventState(GmsPanelType cc, GmsObjectListener gol,
            GmsMouseListener gml, GmsMouseMotionListener gmml)
    {
        panel = cc;
        modelState = cc.getGmsModelState();
        this.gol = gol;
        this.gml = gml;
        this.gmml = gmml;
        cc.addMouseListener(this);
        cc.addMouseMotionListener(this);
    }

    /**
     * Adds a GmsObject mouseListener.
     *
     * @param gol The mouseListener to add.
     */
    public void addGmsObjectListener(GmsObjectListener gol)
    {
        this.gol = gol;
    }

    /**
     * Adds a GmsMouseListener listener mouseListener.
     *
     * @param gml The mouseListener to add.
     */
    public void addGmsMouseListener(GmsMouseListener gml)
    {
        this.gml = gml;
    }

    /**
     * Adds a GmsMouseMotionListener listener mouseListener.
     *
     * @param gmml The mouseListener to add.
     */
    public void addGmsMouseMotionListener(GmsMouseMotionListener gmml)
    {
        this.gmml = gmml;
    }

    /**
     * Sets a maximum system zoom scale factor. Note that this is a static
     * mutator method which applies to all instances of GmsEventState.
     *
     * @param z The maximum scale factor.
     */
    public static void setMaxZoomScale(double z)
    {
        if (z < 1.0)
            return;

        maxZoomScale = z;
    }

    /**
     * Returns the current maximum System scaling factor.
     */
    public static double getMaxZoomScale()
    {
        return maxZoomScale;
    }

    /**
     * Sets a minimum system zoom scale factor. Note that this is a static
     * mutator method which applies to all instances of GmsEventState.
     *
     * @param z The minimum scale factor.
     */
    public static void setMinZoomScale(double z)
    {
        if (z > 1.0)
            return;

        minZoomScale = z;
    }

    /**
     * Returns the current minimum System scaling factor.
     */
    public static double getMinZoomScale()
    {
        return minZoomScale;
    }

    /**
     * Sets the means by which the GmsEventState will handle mouse dragging on
     * its associated GmsPanelType.
     *
     * @param i = SELECT_OBJ (no panning or zooming) <br>
     *            = ZOOMIN_PT (zoom in, centered on mouse click point)<br>
     *            = ZOOMOUT_PT (zoom out, centered on mouse click point)<br>
     *            = PAN_PT (pan such that input point becomes center of view)<br>
     *            = PAN_GRABBER (press & drag to move system)<br>
     *            = ZOOM_RECT (draw a zoom rectangle)
     */
    public void setUserMode(int i)
    {
        if (usermode != i && panel.hasControlManager())
        {

            // disable system control handle when not in SELECT_OBJ mode
            panel.getControlManager().setEnabled(i == SELECT_OBJ);
        }

        if (usermode == SELECT_OBJ)
        {
            savedCursor = ((Container) panel).getCursor();
        }

        usermode = i;

        if (usermode == SELECT_OBJ)
        {
            if (savedCursor != null)
            {
                panel.setCursor(savedCursor);
            }
            else
            {
                panel.setCursor(Cursor.getPredefinedCursor(0));
            }
        }
        else if (usermode == PAN_GRABBER)
        {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
        else if (usermode == ZOOMIN_PT)
        {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
        else if (usermode == ZOOM_RECT)
        {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            dragStartEvent = null;
            zoomRect = null;
        }
        else if (usermode == ZOOMOUT_PT)
        {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

    /**
     * Checks current zoom (magnification) factor of the view matrix and
     * clamps it to its maximum or minimum limit if it has been exceeded.
     *
     * @return true if scale factor had to be clamped 
     */
    private boolean applyZoomLimits()
    {
        GmsMatrix m = panel.getViewMatrix();
        if (m == null)
            return false;

        double sx = m.sx;
        double sy = m.sy;
        boolean max = false;
        boolean min = false;

        if (sx > maxZoomScale)
        {
            sx = maxZoomScale;
            max = true;
        }

        if (sy > maxZoomScale)
        {
            sy = maxZoomScale;
            max = true;
        }

        if (sx < minZoomScale)
        {
            sx = minZoomScale;
            min = true;
        }

        if (sy < minZoomScale)
        {
            sy = minZoomScale;
            min = true;
        }

        if (max)
            System.out.println("... max zoom scale reached!");

        else if (min)
            System.out.println("... min zoom scale reached!");

        else
            return false; // no need to change anything!

        if (panel.getKeepAspectFlag())
            sy = sx; // keep things square

        // -- now must work backwards to find new wind & view extents with the
        // -- clamped zoom scale

        Rectangle newVis = panel.getVisRectWC(); // get present vis ext
        Rectangle modExt = panel.getModel().getWCExtent(); // get model ext
        int cx, cy;

        cx = newVis.x + (int) Math.round(newVis.width / 2.0);
        cy = newVis.y + (int) Math.round(newVis.height / 2.0);

        int newWx0 = cx - (int) Math.round(newVis.width * m.sx / sx / 2.0);
        int newWy0 = cy - (int) Math.round(newVis.height * m.sy / sy / 2.0);

        int vxdisp = (int) Math.round(modExt.x - newWx0 * sx);
        int vydisp = (int) Math.round(modExt.y - newWy0 * sy);

        // -- new viewMatrix with clamped scaling factor
        GmsMatrix vm = new GmsMatrix(vxdisp, vydisp, sx, sy);
        panel.setViewMatrix(vm);
        return true;
    }

    /**
     * ************************ EVENT HANDLERS
     * **********************************
     */
    public void mouseEntered(MouseEvent e)
    {
        if (gml != null)
        {
            GmsMouseEvent gme = makeGmsMouseEvent(e, null, null);
            gml.gmsMouseEntered(gme);
        }
    }

    public void mouseExited(MouseEvent e)
    {
        if (gml != null)
        {
            GmsMouseEvent gme = makeGmsMouseEvent(e, null, null);
            gml.gmsMouseExited(gme);
        }

        endZoomRect();
    }

    public void mouseClicked(MouseEvent e)
    {
        if (gml != null)
        {
            GmsMouseEvent gme = makeGmsMouseEvent(e, panel.getWCPoint(e), null);
            gml.gmsMouseClicked(gme);
        }
    }

    /**
     * Performs any documented popup trigger processing that may be required.
     *
     * @param e The mouse event to handle.
     * @return true if the event was handled here, false otherwise.
     */
    protected boolean handlePopupTrigger(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            endZoomRect();
            // -- Reset to select_ob mode for popup menu processing

            boolean reset = (usermode == SELECT_OBJ);

            if (!reset && resetOnPopupTrigger)
            {
                setUserMode(SELECT_OBJ);
                panel.invokeMessage("viewmgr_done", panel);
            }

            // -- Process GmsMouse[Pressed/Released] events
            if (passAllPopupTriggers || reset)
            {
                if (gml != null)
                {
                    GmsMouseEvent gme = makeGmsMouseEvent(e, panel.getWCPoint(e), null);
                    if (e.getID() == MouseEvent.MOUSE_PRESSED)
                    {
                        gml.gmsMousePressed(gme);
                    }
                    else if (e.getID() == MouseEvent.MOUSE_RELEASED)
                    {
                        gml.gmsMouseReleased(gme);
                    }
                }
            }

            return true;
        }
        else
        {
            if ((usermode != SELECT_OBJ) && ((e.getModifiers() & java.awt.event.InputEvent.BUTTON3_MASK) != 0))
            {
                endZoomRect();
                return true;
            }
        }
        return false;
    }

    public void mousePressed(MouseEvent e)
    {
        if (handlePopupTrigger(e))
            return;

        Point p = panel.getWCPoint(e);
        panel.invokeMessage("location_string", p);

        if (usermode == PAN_GRABBER)
        {
            anchorX = p.x; // record mouse position as anchor
            anchorY = p.y;
        }
        else if (usermode == ZOOMIN_PT)
        {

            // -- shift-click zooms out instead
            boolean zoomOut = false;
            if ((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0)
                zoomOut = true;

            GmsMatrix vm = panel.getViewMatrix();
            double s = 1.0;
            if (vm != null)
                s = vm.sx;

            if (zoomOut)
            {
                panel.getGmsModelState().zoomOutToPoint(p.x, p.y);
                applyZoomLimits();
            }
            else
            {
                panel.getGmsModelState().zoomInToPoint(p.x, p.y);
                applyZoomLimits();
            }

            anchorX = p.x; // record mouse position as anchor
            anchorY = p.y; // & 2 point are same mouse pos. in this mode

            // -- calculate pan after zoom effect
            Point p2 = panel.getWCPoint(e);

            // -- pan model by 2 point delta
            int ddx = p2.x - anchorX;
            int ddy = p2.y - anchorY;
            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
        else if (usermode == SELECT_OBJ)
        {
            // -- process a mouse click
            if (gol != null)
            {
                GmsObject obj = panel.findObject(e, G_DEFAULT_APERTURE);
                GmsMouseEvent gme = makeGmsMouseEvent(e, p, obj);
                gol.gmsObjectSelected(gme);
            }
            if (gml != null)
            {
                GmsMouseEvent gme = makeGmsMouseEvent(e, p, null);
                gml.gmsMousePressed(gme);
            }
            selectGismoAt(e, p);
        }
        else if (usermode == ZOOM_RECT)
        {
            dragStartEvent = e;
            zoomRect = null;
            panel.getGmsModelState().freeze(true);
        }
        else if (usermode == ZOOMOUT_PT)
        {
            GmsMatrix vm = panel.getViewMatrix();
            double s = 1.0;
            if (vm != null)
                s = vm.sx;

            panel.getGmsModelState().zoomOutToPoint(p.x, p.y);
            applyZoomLimits();

            anchorX = p.x; // record mouse position as anchor
            anchorY = p.y; // & 2 point are same mouse pos. in this mode

            // -- calculate pan after zoom effect
            Point p2 = panel.getWCPoint(e);

            // -- pan model by 2 point delta
            int ddx = p2.x - anchorX;
            int ddy = p2.y - anchorY;
            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (handlePopupTrigger(e))
            return;

        Point p = panel.getWCPoint(e);
        panel.invokeMessage("location_string", p);
        int ddx = p.x - anchorX;
        int ddy = p.y - anchorY;

        if (usermode == PAN_GRABBER)
        {
            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
        else if (usermode == ZOOMOUT_PT || usermode == ZOOMIN_PT)
        {
            if (noDrag)
                return;

            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
        else if (usermode == SELECT_OBJ)
        {
            if (gml != null)
            {
                GmsMouseEvent gme = makeGmsMouseEvent(e, p, null);
                gml.gmsMouseReleased(gme);
            }
            selectGismoAt(e, p);
        }
        else if (usermode == ZOOM_RECT)
        {
            if (dragStartEvent != null)
            {
                // -- process view change...

                Rectangle r = makeZoomRect(panel.getWCPoint(dragStartEvent), p);

                panel.setWindXY(r.x, r.y, r.x + r.width, r.y + r.height);
                applyZoomLimits();

                if (!zoomRectModalFlag)
                    panel.invokeMessage("viewmgr_done", null);

                endZoomRect();
            }
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        if ((usermode != SELECT_OBJ)
                && ((e.getModifiers() & java.awt.event.InputEvent.BUTTON3_MASK) != 0))
        {
            return;
        }

        Point p = panel.getWCPoint(e);
        panel.invokeMessage("location_string", p);
        int ddx = p.x - anchorX;
        int ddy = p.y - anchorY;

        if (usermode == PAN_GRABBER)
        {
            if (noDrag)
                return;

            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
        // -- ZOOMOUT_PT & ZOOMIN_PT shouldn't really be possible...
        else if (usermode == ZOOMOUT_PT || usermode == ZOOMIN_PT)
        {
            if (noDrag)
                return;

            panel.getGmsModelState().panDelta(-ddx, -ddy);
            panel.getGmsModelState().redrawGms();
        }
        else if (usermode == ZOOM_RECT)
        {
            if (dragStartEvent != null)
            {

                Graphics g = e.getComponent().getGraphics();

                g.setXORMode(Color.white);
                Point p1 = dragStartEvent.getPoint();

                if (zoomRect != null)
                { // -- erase prev. rect
                    g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width,
                            zoomRect.height);
                }

                zoomRect = makeZoomRect(p1, e.getPoint());

                g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width,
                        zoomRect.height);
                g.setPaintMode();
            }
        }
        else if (usermode == SELECT_OBJ)
        {
            if (gmml != null)
            {
                GmsMouseEvent gme = makeGmsMouseEvent(e, p, null);
                gmml.gmsMouseDragged(gme);
            }
            selectGismoAt(e, p);
        }
    }

    public void mouseMoved(MouseEvent e)
    {

        Point p = panel.getWCPoint(e);
        panel.invokeMessage("location_string", p);

        if (usermode == SELECT_OBJ)
        {
            if (gmml != null)
            {
                GmsMouseEvent gme = makeGmsMouseEvent(e, p, null);
                gmml.gmsMouseMoved(gme);
            }
            selectGismoAt(e, p);
        }
    }

    /**
     * Utility method for packaging Gms mouse events
     */
    public GmsMouseEvent makeGmsMouseEvent(MouseEvent e, Point wc, GmsObject obj)
    {
        GmsMouseEvent gme;
        if (e instanceof GmsMouseEvent)
        {
            gme = (GmsMouseEvent) e;
        }
        else
        {
            gme = new GmsMouseEvent(e.getComponent(), e.getID(), e.getWhen(),
                    e.getModifiers(), e.getX(), e.getY(), e.getClickCount(),
                    e.isPopupTrigger(), wc, obj);
        }
        return gme;
    }

    /**
     * Use GmsPanel's "findObject" to locate gismo & forward mouse event to it,
     * if any.
     */
    private GmsObject selectGismoAt(MouseEvent e, Point wc)
    {
        if (!processGismosFlag)
            return null;

        if (!(panel.getModel() instanceof GmsModel))
            return null;

        if (!((GmsModel) panel.getModel()).has_gismos)
                return null;

        // -- if no has_gismos flag set, or no gismos, ignore

        GmsModel.findGismoFlag = true;
        GmsObject obj = panel.findObject(e, G_DEFAULT_APERTURE);
        GmsModel.findGismoFlag = false;

        GmsMouseEvent gme = makeGmsMouseEvent(e, wc, obj);
        processGismoEvent(obj, gme);
        return obj;
    }

    /**
     * Based on GmsObject and action... forward to proper GmsObject. Executes
     * processor of "obj" with "gme". This utility method is public, so can be
     * used from other contexts.
     */
    public void processGismoEvent(GmsObject obj, GmsMouseEvent gme)
    {
        GmsModel model = (GmsModel) panel.getModel();

        if (!model.has_gismos)
            return;

        if (gme == null)
        {
            lastGismo = null;
            return;
        }

        switch (gme.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            lastGismo = obj;
            break;
        case MouseEvent.MOUSE_RELEASED:
            if (obj != lastGismo)
            {
                lastGismo = null;
                return;
            }
            break;
        default:
            obj = lastGismo;
            break;
        }

        if (obj != null && ((GmsObject) obj).gismoID > 0)
        {

            GmsObject.gismoObject = obj;
            GmsObject.gismoEvent = gme;
            GmsObject.gismoPanel = panel;

            model.procGismo(obj);

            GmsObject.gismoObject = null;
            GmsObject.gismoEvent = null;
            GmsObject.gismoPanel = null;

            if (gme.getID() == MouseEvent.MOUSE_RELEASED)
                lastGismo = null;
        }
    }

    /**** Private Aux methods *******/

    /**
     * Creates a zoom rectangle from two drag points. This rectangle will be
     * scaled if aspect ratio preservation has been enabled for the current model.
     *
     * @param dsr Starting drag point.
     * @param der Ending drag point.
     * @return The zoom rectangle.
     */
    private Rectangle makeZoomRect(Point dsr, Point der)
    {
        Rectangle modExt = panel.getModel().getWCExtent();
        int x, y, w, h;

        x = Math.min(dsr.x, der.x);
        y = Math.min(dsr.y, der.y);
        w = Math.abs(der.x - dsr.x);
        h = Math.abs(der.y - dsr.y);

        // -- minimum zoom rect size is 1 x 1 pixels...
        if (w < 1)
            w = 1;

        if (h < 1)
            h = 1;

        if (panel.getKeepAspectFlag())
        { // -- constrain zoom rect

            double m = (double) modExt.width / (double) modExt.height;

            if (w > (m * h))
            {
                w = (int) Math.round(h * m);

                if (der.x < dsr.x)
                    x = dsr.x - w;
            }
            else if (h > (w / m))
            {
                h = (int) Math.round(w / m);

                if (der.y < dsr.y)
                    y = dsr.y - h;
            }
        }
        return new Rectangle(x, y, w, h);
    }

    /**
     * Ends the zoom-rectangle operation.
     */
    private void endZoomRect()
    {
        if (usermode == ZOOM_RECT)
        {

            dragStartEvent = null;
            zoomRect = null;
            panel.getGmsModelState().freeze(false);
            panel.redrawGms();

            if (!zoomRectModalFlag)
                setUserMode(SELECT_OBJ);
        }
    }

    /**
     * Set the system's zoom scale to the specified zoom ratio without changing
     * the displayed center of the view.
     *
     * @param newScale The zoom scale to use.
     */
    public void setZoomScale(double newScale)
    {
        if (newScale < minZoomScale)
        {
            System.out.println("... min zoom scale reached!");
            return;
        }

        if (newScale > maxZoomScale)
        {
            System.out.println("... max zoom scale reached!");
            return;
        }

        Rectangle vis = panel.getVisRectWC(); // get present vis ext
        double cx, cy;

        cx = vis.x + (double) vis.width / 2.0;
        cy = vis.y + (double) vis.height / 2.0;

        panel.getGmsModelState().zoomAboutPoint(cx, cy, newScale);
        panel.redrawGms();
    }
}
