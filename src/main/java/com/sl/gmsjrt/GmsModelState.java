package com.sl.gmsjrt;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Holds the current model layer(s) of a panel together with the view and
 * window extents (sx/sy/dx/dy) used for zooming and panning.
 */
public class GmsModelState implements GmsTimerListener, Serializable {

    private String modelNames[] = new String[1];
    private GmsModelCode  models[] = new GmsModelCode[1];
    private GmsModelCode  model = null;

    private Dimension modelSize;
    private Container container;
    private GmsTimer timer;
    private int updatePeriod = 0;
    private boolean timerEnabled = false;
    private boolean datDsEnabled = true;
    private GmsDatDs datDs = null;

    // WC, View and Port XY extents for zooming
    private GmsMatrix viewMatrix;
    private double portMinX;
    private double portMinY;
    private double portMaxX;
    private double portMaxY;
    private double windMinX;
    private double windMinY;
    private double windMaxX;
    private double windMaxY;

    public static GmsMatrix saved_vtm = null;	// used on paint by child objects
    public static final double ZOOM_PERCENT = 1.5;
    public boolean no_clamp = false;		// set to true to enable indefinite zoom in
    boolean frozen = false;

    /////////////////////// Dawt64 SUPPORT /////////////////////////

    // redraw modes: 0 = none, 1 = timer update, 2 = full redraw, 3 = objects only
    private int redrawMode = 2;

    // === Constructors ===
    //
    public GmsModelState() {
    }

    public GmsModelState(GmsModelCode model) {
        this();
        this.model = model;
        models[0] = model;
    }

    public GmsModelState(GmsModelCode models[]) {
        this();
        if (models.length < 1)
            return;
        this.model = models[0];	// set the current default model
        this.models = models;	// set the array to use for layering
    }

    public GmsModelState(String modelName)
        throws java.lang.ClassNotFoundException {
            this();
            setModelName(modelName);
    }

    public GmsModelState(String modelNames[])
        throws java.lang.ClassNotFoundException {
            this();
            setModelNames(modelNames);
    }

    public void setModel(GmsModelCode newMod) {
        model = newMod;
        models[0] = newMod;
        if (model != null)
            model.setContainer(container);
    }

    public void setModels(GmsModelCode newModels[]) {
        if (newModels.length < 1)
            return;
        model = newModels[0];
        models = newModels;
        if (model != null)
            model.setContainer(container);
    }

    public GmsModelCode getModel() {
        return model;
    }

    public void setModelName(String newModelName)
        throws java.lang.ClassNotFoundException {
            setModelNameAt(newModelName, 0);
            if (model != null)
                model.setContainer(container);
    }

    // the model at index 0 becomes the current model
    public void setModelNames(String newModelNames[])
        throws java.lang.ClassNotFoundException {
            if (newModelNames.length < 1)
                return;

            modelNames = new String[newModelNames.length];
            models = new GmsModelCode[newModelNames.length];
            for (int i = 0 ; i < newModelNames.length; i++)
                setModelNameAt(newModelNames[i], i);
            model = models[0];
            if (model != null)
                model.setContainer(container);
    }

    public void setModelNameAt(String newModelName, int index)
        throws java.lang.ClassNotFoundException {
            model = GMS.newModelByClassName(newModelName);
            models[index] = model;
            modelNames[index] = newModelName;
            if (model != null)
                model.setContainer(container);
    }

    // sets the target model
    public void setCurrentModelIndex(int index) {
        if (index < 0)
            return;
        if (index >= models.length)
            return;

        model = models[index];
        if (model != null)
            model.setContainer(container);
    }

    // sets the target model
    public void setCurrentModelName(String currentModelName) {
        for (int i = 0; i < modelNames.length; i++) {
            if (currentModelName.equals(modelNames[i])) {
                model = models[i];
                break;
            }
        }

        if (model != null)
            model.setContainer(container);
    }

    public String getModelName() {
        if (model != null)
            return model.getModelName();
        return "";
    }

    public void setAppObjects(GmsObjRef objs[]) {
        if (model != null)
            model.setAppObjects(objs);
    }

    public void setLayers(GmsModelCode[] modules, boolean flags[]) {
        if (model != null)
            model.setLayers(modules, flags);
    }

    ///////////////////////// UPDATE VARIABLES/OBJECTS CODE ///////////////////////////

    // toggles the use of the datds when updating variables
    public void setDatDsFlag(boolean tf) {
        datDsEnabled = tf;
    }

    public boolean getDatDsFlag() {
        return datDsEnabled;
    }

    public void setGmsDatDs(GmsDatDs datDs) {
        this.datDs = datDs;
        if (datDs == null) {
            datDsEnabled = false;
        } else {
            datDsEnabled = true;
            datDs.setModel(model);
            datDs.initVariables();
        }
    }

    public GmsDatDs getGmsDatDs() {
        return (datDsEnabled) ? datDs : null;
    }

    /**
     * Sets the update period and passes it on to a running timer.
     */
    public synchronized void setUpdatePeriod(int period) {
        if (updatePeriod == period) return;
        updatePeriod = period;

        if (timer != null)
            timer.setTimerInterval(period);
    }

    public int getUpdatePeriod() {
        return updatePeriod;
    }

    /**
     * Starts or stops the update timer.
     */
    public void setGmsTimerFlag(boolean tf) {
        setUpdatePeriod(100);
        timerEnabled = tf;

        if (!timerEnabled) {
            stopTimer();
            return;
        }
        startTimer();
    }








    /////////////////////// MODEL/GRAPHICS SUPPORT /////////////////////////

    /** Query GMS model object for instance model size. */
    public Dimension getModelSize() {
        modelSize = model.getModelSize();
        return modelSize;
    }

    /** Resize model panel. */
    public void setModelSize(int width, int height) {
        model.setModelSize(width, height);
        modelSize = model.getModelSize();
    }

    /** Set application physical window size */
    public void setComponentSize(Dimension modelSize) {
        if (model != null)
            model.setComponentSize(modelSize);
    }

    /** Sets the frame's container. 
     */
    public final void setContainer(Container container) {
        this.container = container;
        if (model != null)
            model.setContainer(container);
    }

    /** Returns the frame's container. */
    public final Container getContainer() { return container; }



    //////////////////// FORWARDING CALLS TO THE TARGET MODEL LAYER ////////////////////////

    public String[] getGmsVarNames() { 
        if (model != null)
            return model.getGmsVarNames();
        return null;
    }

    public int[] getGmsVarTypes() { 
        if (model != null)
            return model.getGmsVarTypes();
        return null;
    }

    public void setGmsVar(int i, int val) { 
        if (model != null)
            model.setGmsVar(i, val);
    }
    
    public void setGmsVar(String varName, int val) { 
        if (model != null)
            model.setGmsVar(varName, val);
    }

    public void setGmsVar(int i, double val) { 
        if (model != null)
            model.setGmsVar(i, val);
    }

    public void setGmsVar(String varName, double val) { 
        if (model != null)
            model.setGmsVar(varName, val);
    }

    public void setGmsVar(int i, String val) { 
        if (model != null)
            model.setGmsVar(i, val);
    }

    public void setGmsVar(String varName, String val) { 
        if (model != null)
            model.setGmsVar(varName, val);
    }

    public int getGmsIntVar(int i) { 
        if (model != null)
            return model.getGmsIntVar(i);
        return 0;
    }

    public int getGmsIntVar(String varName) { 
        if (model != null)
            return model.getGmsIntVar(varName);
        return 0;
    }

    public double getGmsDoubleVar(int i) { 
        if (model != null)
            return model.getGmsDoubleVar(i);
        return 0.0;
    }

    public double getGmsDoubleVar(String varName) { 
        if (model != null)
            return model.getGmsDoubleVar(varName);
        return 0.0;
    }

    public String getGmsStringVar(int i) { 
        if (model != null)
            return model.getGmsStringVar(i);
        return null;
    }

    public String getGmsStringVar(String varName) { 
        if (model != null)
            return model.getGmsStringVar(varName);
        return null;
    }

    public void setGmsVarFromString(String str, String val) { 
        if (model != null) model.setGmsVarFromString(str, val);
    }

    public Object getGmsArrayVar(String name)
    {
    	if (model != null) return model.getGmsArrayVar(name);
    	return null;
    }
    public void setGmsArrayVar(String name, Object val)
    {
    	if (model != null) model.setGmsArrayVar(name, val);
    }

    public int getVarIndex(String key) {
        if (model != null)
            return model.getVarIndex(key);
        return -1;
    }

    /////////////////////// TIMER/THREADED CALLS ////////////////////////////

    public void gmsUpdate(Container c, Graphics g) {
        if (model == null) // hmm. might be null b/c someone called updateGms() first ...
            return;
        model.gmsUpdate(c, g);
    }

    // used by dawt64
    public void gmsUpdate(Image buf) {
        if (model == null) // hmm. might be null b/c someone called updateGms() first ...
            return;
        ((GmsModel) model).setBufferImage(buf);
    }

    // called indirectly from the GmsTimer thread
    public void updateVariables() {
        if (!datDsEnabled || model == null) return;

        if (datDs != null)
            datDs.updateVariables();
        model.updateVariables();
    }

    public void gmsPaint(Container c, Graphics curG, GmsMatrix wcmatrix) {
        if (model == null)	// hmm. might be null b/c someone called updateGms() first ...
            return;

        // default pass-on to model layer(s)
        GmsMatrix vm = wcmatrix;
        // an unscaled view matrix is reduced to a plain translation (or dropped)
        if (viewMatrix != null && viewMatrix.type == 2 && viewMatrix.sx == 1.0 && viewMatrix.sy == 1.0) {
            if (viewMatrix.dx == 0 && viewMatrix.dy == 0)
                viewMatrix = null;
            else
                viewMatrix = new GmsMatrix(viewMatrix.dx, viewMatrix.dy);
        }
        if (viewMatrix != null)
            vm = (vm != null) ? viewMatrix.combine(vm) : viewMatrix;

        // JDAWT64 SUPPORT
        int origRM = redrawMode;
        redrawMode = 0;

        for (int i = 0; i < models.length; i++) {
            if (models[i] instanceof GmsModel)
                ((GmsModel) models[i]).repaintInto(origRM, c, curG, vm);
            else
                models[i].gmsPaint(c, curG, vm);
        }
    }

    public final void updateGms() {
        setRedrawMode(1);
        if (container != null && !frozen)
            container.repaint();
    }

    public final void redrawGms() { 
        setRedrawMode(2);
        if (container != null && !frozen)
            container.repaint(); 
    }

    // JDAWT64 update/redraw objects only
    public final void updateGmsObjects() {
        setRedrawMode(3);
        if (container != null && !frozen)
            container.repaint(); 
    }

    public final void setRedrawMode(int newMode) {
        boolean shouldSet = false;

        if (newMode == 3) {
            shouldSet = (redrawMode < 1);
        } else {
            if (redrawMode == 3) {
                shouldSet = (newMode > 0);
            } else {
                shouldSet = (newMode > redrawMode);	
            }
        }
        if (shouldSet) {
            redrawMode = newMode;
            model.setRedrawMode(newMode);
        }
    }

    public void freeze(boolean tf) {
        frozen = tf;
    }

    //////////////////// NEW VIEW ZOOMING/PAN SUPPORT ////////////////////////

    /** Prints the current view WC extent. */
    public void dumpViewMatrix() { System.out.println("... View WC Extent: " + windMinX + " " + windMinY + " " + windMaxX + " " + windMaxY); }

    /**
     * Set matrix as GmsModelState's view matrix. This matrix will be used to
     * transform and clip the the current model. This method is usually called
     * from zooming and panning operations.
     *
     * NOTE: this implementation updates the view EXTENT using the specified
     * matrix so it resets the 4 window values and sends a "view_changed"
     * message to the container.
     */
    public void setViewMatrix(GmsMatrix matrix) {
        viewMatrix = matrix;
        if (matrix == null) {
            windMinX = portMinX; windMinY = portMinY; 
            windMaxX = portMaxX; windMaxY = portMaxY; 
        } else {
            // set the WC extent so the WC mode methods will work

            int xa[] = new int[2]; int ya[] = new int[2];
            xa[0] = (int) Math.round(portMinX); ya[0] = (int) Math.round(portMinY);
            xa[1] = (int) Math.round(portMaxX); ya[1] = (int) Math.round(portMaxY);
            GmsMatrix m = matrix.inverseOf();	// transform the 2 port 
            m.xfpt(xa, ya, 0); m.xfpt(xa, ya, 1);	// WC points to get 
            windMinX = xa[0]; windMinY = ya[0];			// the new wind XY extent
            windMaxX = xa[1]; windMaxY = ya[1];
        }
        saved_vtm = matrix;
        notifyViewChanged();
    }

    /** Get current view matrix.
     * @return Current view matrix, or null if none is set. 
     */
    public GmsMatrix getViewMatrix() {
        return viewMatrix;
    }

    public double getZoomScaleFactor() {
        return (viewMatrix==null) ? 1.0 : viewMatrix.sx;
    }

    //////////////////////// WC EXTENT API /////////////////

    public void setPortXY(double xmin, double ymin, double xmax, double ymax) {
        portMinX = xmin; portMinY = ymin;
        portMaxX = xmax; portMaxY = ymax;
    }

    public void setWindXY(double xmin, double ymin, double xmax, double ymax) {
        windMinX = xmin; windMinY = ymin;
        windMaxX = xmax; windMaxY = ymax;
        clampWindow();
        updateViewMatrix();
        if (!no_clamp || !(container instanceof GmsPanelType) || !((GmsPanelType) container).alignView())
            notifyViewChanged();
    }

    private void clampWindow() {
        if (no_clamp) return;
        double pw = portMaxX - portMinX, wx = windMaxX - windMinX;
        double ph = portMaxY - portMinY, wy = windMaxY - windMinY;
        if (wx > pw) wx = pw;
        if (wy > ph) wy = ph;
        if (windMinX <= portMinX) {
            windMinX = portMinX;
            windMaxX = windMinX + wx;
        } else if (windMaxX > portMaxX) {
            windMaxX = portMaxX;
            windMinX = windMaxX - wx;
        }
        if (windMinY <= portMinY) {
            windMinY = portMinY;
            windMaxY = windMinY + wy;
        } else if (windMaxY > portMaxY) {
            windMaxY = portMaxY;
            windMinY = windMaxY - wy;
        }
    }

    private void updateViewMatrix() {
        // set the view matrix to xlate from the old to the new windowing request
        //
        if (windMinX == portMinX && windMinY == portMinY && windMaxX == portMaxX && windMaxY == portMaxY) {
            // ... no need for view matrix ...
            viewMatrix = null;
            saved_vtm = viewMatrix;
            return;
        }
        double wxs = windMaxX - windMinX, wys = windMaxY - windMinY;
        double pxs = portMaxX - portMinX, pys = portMaxY - portMinY;
        double wxmid = (windMinX + windMaxX) / 2.0, wymid = (windMinY + windMaxY) / 2.0;
        double pxmid = (portMinX + portMaxX) / 2.0, pymid = (portMinY + portMaxY) / 2.0;

        viewMatrix = new GmsMatrix(wxmid, wymid, pxs / wxs, pys / wys);
        // lead w/ zoom/scale and add in logical xlation to keep the center of the
        // original window where the user wanted to see it
        GmsMatrix m = new GmsMatrix((int) Math.round(pxmid - wxmid), (int) Math.round(pymid - wymid));
        viewMatrix = viewMatrix.combine(m);
        saved_vtm = viewMatrix;
    }

    void zoomAboutPoint(double cx, double cy, double newsf) {
        double pxs = portMaxX - portMinX, pys = portMaxY - portMinY;
        double newxhs = pxs / 2 / newsf, newyhs = pys / 2 / newsf;

        // ask the VC to turn the handle for the new window xys
        setWindXY(cx - newxhs, cy - newyhs, cx + newxhs, cy + newyhs);
    }

    //////////////////////// VIEW/ZOOM API /////////////////////////////

    public void zoomInToPoint(int x, int y) {
        double now_sf = (viewMatrix == null) ? 1.0 : viewMatrix.sx;
        zoomAboutPoint(x, y, now_sf * ZOOM_PERCENT);
    }

    public void zoomOutToPoint(int x, int y) {
        double now_sf = (viewMatrix == null) ? 1.0 : viewMatrix.sx;
        zoomAboutPoint(x, y, now_sf / ZOOM_PERCENT);
    }

    public void panToPoint(int x, int y) {	// x, y is in WC space
        double pxs = portMaxX - portMinX, pys = portMaxY - portMinY;
        double sf = (viewMatrix == null) ? 1.0 : viewMatrix.sx;
        double newxhs = pxs / sf / 2.0, newyhs = pys / sf / 2.0;

        // ask the VC to turn the handle for the new window xys
        setWindXY(x - newxhs, y - newyhs, x + newxhs, y + newyhs);
    }

    public void panDelta(int dx, int dy) {
        setWindXY(windMinX + dx, windMinY + dy, windMaxX + dx, windMaxY + dy);
    }

    public void resetView() {
        setViewMatrix(null);
    }

    ////////////////// WINDOW/MODE API ///////////////////

    public Rectangle getViewRectWC() {
        return new Rectangle(
                (int) Math.round(windMinX),(int) Math.round(windMinY),
                (int) Math.round(windMaxX - windMinX),
                (int) Math.round(windMaxY - windMinY));
    }

    private void notifyViewChanged() {
        if (container instanceof GmsPanelType) {
            ((GmsPanelType) container).invokeMessage("view_changed", (GmsPanelType) container);
        }
    }

    /////////////////////// INTERFACE METHODS ///////////////////////

    @Override
    public void gmsTimerFired(GmsTimerEvent timer_evt) {
        updateVariables(); updateGms();
    }

    @Override
    public String toString() {
        return "GmsModelState: " + model;
    }

    public synchronized void startTimer() {
        if (timer != null && timer.isAlive()) return;
        if (updatePeriod <= 0) return;

        timer = new GmsTimer(updatePeriod,this);
        timer.start();
    }

    public synchronized void stopTimer() {
        if (timer == null) return;
        timer.setTimerInterval(0);
        timer = null;
    }
}
