package com.sl.gmsjrt;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

/**
 * Common interface of the panels that display a model.
 */
public interface GmsPanelType extends GmsMessageListener, GmsModelVariables, ImageObserver {

    // resize policies
    public static final int CROP = 1, FIT = 2, FIT_RESIZE = 3;

    @Override
    public String toString();

    public Point getWCPoint(MouseEvent e);

    public Point getWCPoint(int x,int y);

    public GmsObject findObject(MouseEvent e, int radius);

    public void setResizePolicy(int policy);

    public int getResizePolicy();

    public void pta2dc(int[] x, int[] y, GmsMatrix vtm);

    // java.awt.Component
    public void setCursor(Cursor cursor);

    public void validate();

    public void invalidate();

    public void repaint();

    // java.awt.Container
    public Container getParent();

    public void setVisible(boolean tf);

    public boolean isVisible();

    public GmsEventState getGmsEventState();

    public void putClientProperty(Object key, Object value);

    public Object getClientProperty(Object key);

    public void setKeepAspectFlag(boolean tf);

    public boolean getKeepAspectFlag();

    public Dimension getPreferredSize();

    public Dimension getSize();

    // for DAWT64 MTHREAD RENDERING SUPPORT
    public void setComponentSize(Dimension modelSize);

    public Dimension getScrollBarSizes();

    ////////////////// MODEL STATE ///////////////////////

    public String getModelName();

    public GmsModelCode getModel();

    public GmsModelState getGmsModelState();

    public void setModel(GmsModelCode model);

    public void setModelName(String modelName) throws ClassNotFoundException;

    /**
     * Set model size of model currently in use.
     */
    public void setModelSize(int width, int height);

    public Dimension getModelSize();

    public void updateGms();

    public void redrawGms();

    /**
     * Resizes the panel after its parent was resized.
     */
    public void parentResized(Container resize);

    public void setGmsTimerFlag(boolean tf);

    ////////////// INTERNAL API ///////////////////
    /**
     * Sets the update period for the model, i.e., how often to redraw.
     * @param period	Time between redraws in 1000ths of of a second. 1000ms 
     * is one second.
     *
     */
    public void setUpdatePeriod(int period);

    public void startTimer();

    /**
     * Toggles the populating of the variables via the DatDs.
     */
    public void setDatDsFlag(boolean tf);

    @Override
    public String[] getGmsVarNames();

    @Override
    public int[] getGmsVarTypes();

    @Override
    public void setGmsVar(int i, int val);

    @Override
    public void setGmsVar(int i, double val);

    @Override
    public void setGmsVar(int i, String val);

    @Override
    public int getGmsIntVar(int i);

    @Override
    public double getGmsDoubleVar(int i);

    @Override
    public String getGmsStringVar(int i);

    @Override
    public void updateVariables();

    // supplies the engine with the application's objects
    public void setAppObjects(GmsObjRef objs[]);

    public void setLayers(GmsModelCode modules[], boolean flags[]);

    /**
     * Adds a listener notified when a shape has been picked by the mouse.
     */ 
    public void addGmsObjectListener(GmsObjectListener l);

    /**
     * Adds mouse event listener.
     */
    public void addGmsMouseListener(GmsMouseListener l);

    /**
     * Adds mouse event listener from the awt event package.
     */
    public void addMouseListener(MouseListener l);

    /**
     * Adds mouse motion event listener.
     */
    public void addGmsMouseMotionListener(GmsMouseMotionListener l);

    /**
     * Adds mouse motion listener from the awt event package.
     */
    public void addMouseMotionListener(MouseMotionListener l);

    /**
     * Adds message listener.
     */
    public void addGmsMessageListener(GmsMessageListener l);

    /**
     * Generate a window message and call all corresponding message callbacks.
     */
    @Override
    public void invokeMessage(String msgType, Object o);

    public void setViewMatrix(GmsMatrix vm);

    public GmsMatrix getViewMatrix();

    public double getZoomScaleFactor();

    public GmsMatrix getViewAndWindowMatrix();

    public GmsMatrix getWindowMatrix();

    public void setModelWCBounds(int minX, int minY, int maxX, int maxY);

    public void setWCExtent(double lbx,double lby,double rtx,double rty);

    public void setPortXY(double xmin, double ymin, double xmax, double ymax);

    public void setWindXY(double xmin, double ymin, double xmax, double ymax);

    public void resetView();

    public void panToPoint(int x, int y);

    public void setZoomScale(double sf);

    public void zoomInOutMode();

    public void zoomInMode();

    public void zoomOutMode();

    public void zoomRectMode();

    public void panGrabberMode();

    // restore the cached window mode
    public void resetCurrentMode();

    public boolean hasControlManager();
    public GmsControlManagerType getControlManager();

    public Rectangle getVisRectWC();

    public int getIWidth();
    public int getIHeight();

    public double getPsf();
    public int getIxpsf();

    // For pixels
    public int getIxoff();
    public int getIyoff();
    public void setIxoff(int ixoff);
    public void setIyoff(int iyoff);

    public boolean alignView();

    public void hideScrollbars();

    public void restoreScrollbars();

    public void markForRedraw(int override);

    public boolean redrawIfMarked();
}
