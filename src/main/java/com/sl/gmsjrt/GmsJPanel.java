package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * A GmsPanel is a graphics panel that supports GMS scenes.
 */
public class GmsJPanel extends JPanel
  implements GmsPanelType
{
  /** The data model represented by this component. */
  protected GmsModelState model;

  /** The (initial) model size. */
  private Dimension modelSize;

  /** The current component size. */
  private Dimension componentSize;

  /** The total space occupied by the scroll bars. */
  protected Dimension scrollBarSizes;

  private boolean keepAspect = false;
  /** The window transformation */
  protected GmsMatrix wtm;

  /** Flag indicating whether the view manager window has been done yet. */
  protected boolean viewmgr_flag = true;

  /** The current event state. */
  public GmsEventState evstate;

  /** The index of this panel, shown by toString(). */
  private int panelIndex;



  /** The current optional GmsObjectListener. */
  protected GmsObjectListener gol = null;

  /** The current optional GmsMouseListener. */
  protected GmsMouseListener gml = null;

  /** The current optional GmsMouseMotionListener. */
  protected GmsMouseMotionListener gmml = null;

  /** The current optional GmsMessageListener. */
  protected GmsMessageListener msgl = null;

  /** The X-size in pixels. */
  protected int width = 0;

  /** The Y-size in pixels. */
  protected int height = 0;

  /** The X-size in integer world coordinates. */
  protected int iwidth = 0;

  /** The Y-size in integer world coordinates. */
  protected int iheight = 0;

  /** The rendering aspect ratio. */
  protected double ar = 0.0;

  /** The internal zoom scale factor. */
  protected double psf;

  /** The internal integer zoom scale factor. */
  protected int ixpsf = 10;

  /** The double internal integer zoom scale factor. */
  protected double xpsf = 10.0;

  /** The X-offset in integer world coordinates. Note that offsets are used
      in the rendering tranform, not the viewing transform. */
  protected int ixoff;

  /** The Y-offset in integer world coordinates. */
  protected int iyoff;

  /** The current control manager, or null. */
  private GmsControlManager ctrlMgr = null;

  /** Mark for redrawing state.
     - 0 unmarked, dirty flags clean
     - 1 marked only for gmsUpdate()
     - 2 marked for gmsPaint() (& implied gmsUpdate())
      */
  private volatile int redrawMark = 0;
  /** Counter incremented at each paintComponent(). */
   private int paintCount;


   /** The most recent time of a user-caused modification event. */
   protected long modtime = System.currentTimeMillis();

   /** Flag that forces tabbing into all scenes nested within this panel; only applies at the top level. */
   public static boolean TAB_INTO_SUBPANELS = false;

  /** The offscreen buffer image. */
  private transient Image gmsBuffer = null;

  /** The offscreen buffer size. */
  private Dimension gmsBufferSize = null;


  /**
   * Sets the model to be empty.
   */
  public GmsJPanel() {
    super( (LayoutManager) null, false );
    setLayout( null );
    setFont( null );
    evstate = new GmsEventState( this, gol, gml, gmml );
    GmsModel.useAdvancedRenderer = true;
  }

  /**
   * Creates a panel for the given model.
   * @param code the model code.
   */
  public GmsJPanel( GmsModelCode code ) {
    this();
    setModel( code );
  }

  /**
   * @internal
   */
  protected GmsJPanel( GmsModelCode[] codes ) {
    this();
    setModels( codes );
  }

  /**
   * Creates a panel for the given model.
   * @param name the name of the model.
   * @exception ClassNotFoundException if the named model could not be loaded.
   */
  public GmsJPanel( String name ) throws ClassNotFoundException {
    this();
    setModelName( name );
  }

  /**
   * Creates a panel for the given model names.
   */
  protected GmsJPanel( String[] names ) throws ClassNotFoundException {
    this();
    setModelNames( names );
  }

  /**
   * @internal
   */
  @Override
  public void paintComponent( Graphics g ) {
    if ( model == null || getGmsBuffer() == null ) return;
    model.gmsUpdate( getGmsBuffer() );
    model.gmsPaint( this, g, wtm );

    if ( ++paintCount == 1 ) {     // hand off focus to any control manager at initial draw
      setInitialCtrlFocus();
    }
  }

  public String toString() {
    if ( model == null ) return "GmsJPanel: (no model) " + panelIndex;
    return getClass().getName() + ": " + model.getModelName() + " " + panelIndex;
  }

  /**
   * Sets the panel's keep-aspect flag.  If set, X and Y scaling
   * will be equalized by using the smaller axis magnification for both axes.
   * The default is false.
   * @param b true to retain the aspect ratio, regardless of panel or model size.
   */
  @Override
  public void setKeepAspectFlag( boolean b ) {
    keepAspect = b;
  }

  /**
   * Gets the panel's keep-aspect flag.
   * @return true if the aspect ratio is to be retained, regardless of panel or model size.
   */

  @Override
  public boolean getKeepAspectFlag() {
    return keepAspect;
  }


  /**
   * For compatibility with .NET; does nothing.
   * @param flag
   */
  @Override
  public void setResizePolicy( int flag ) {
  }

  /**
   * For compatibility with .NET.
   * @return 1.
   */
  @Override
  public int getResizePolicy() {
    return 1;
  }

  /**
   * Gets the preferred size.
   * @return the preferred size of the panel.
   */
  @Override
  public Dimension getPreferredSize() {
    return getSize();
  }

  /**
   * Gets the component size.
   * @return the current component size, or an empty dimension if none is set.
   */
  @Override
  public Dimension getSize() {
    Dimension d = componentSize;
    if ( d == null ) d = new Dimension();
    if ( wtm != null ) {
    }
    return d;
  }

  /**
   * Handles the (usual) case where the parent frame resizes this panel
   * with only a single component (this one) inside.
   * @param parent the parent GMS frame to adjust.
   */
  @Override
  public void parentResized( Container parent ) {
	    Rectangle parentBounds = parent.getBounds();

	    Insets in = parent.getInsets();
	    Dimension newSize =
	      new Dimension( parentBounds.width - in.left - in.right, parentBounds.height - in.top - in.bottom );
	    Dimension oldSize = modelSize;

	    if ( wtm != null ) {
	    }
	    if ( newSize.equals( modelSize ) ) {            // parent size is our model size
	      wtm = null;
	      setComponentSize( modelSize );
	      return;
	    }
	    double hratio = ( (double) newSize.width / modelSize.width );                  // new panel expansion factor
	    double vratio = ( (double) newSize.height / modelSize.height );                  // new panel expansion factor

	    if ( keepAspect ) {            // adjust to use the smaller ratio
	      if ( vratio > hratio ) vratio = hratio;
	      else if ( hratio > vratio ) hratio = vratio;
	    }

	    Rectangle bnd = model.getModel().getWCExtent();
	    double x = bnd.x;
	    double y = bnd.y + bnd.height;
	    wtm = new GmsMatrix( x, y, hratio, vratio );

	    setComponentSize( newSize );
  }

  /**
   * Updates the window transformation matrix for the current component size.
   * Leaves the matrix unchanged when the scaled model size already matches.
   */
  public void updateWTM( Container sdf ) {
    Dimension newSize = getSize();       // our size
    Dimension oldSize = new Dimension();     // model size
    oldSize.width = modelSize.width;
    oldSize.height = modelSize.height;
    if ( wtm != null ) {                   // apply the current window scaling
      oldSize.width *= wtm.sx;
      oldSize.height *= wtm.sy;
    }
    if ( newSize.equals( oldSize ) ) {         // are the same, no need to resize
      setComponentSize( newSize );
      return;
    }
    double x = 0.0;
    double y = ixpsf * modelSize.height;
    double hratio = ( (double) newSize.width / modelSize.width );                  // new panel expansion factor
    double vratio = ( (double) newSize.height / modelSize.height );                  // new panel expansion factor
    if ( keepAspect ) {            // adjust to use the smaller ratio
      if ( vratio > hratio ) vratio = hratio;
      else if ( hratio > vratio ) hratio = vratio;
    }
    wtm = new GmsMatrix( x, y, hratio, vratio );

    setComponentSize( newSize );
  }

  /**
   * Sets the size of the GMS drawing space.
   * @param newSize the component size.
   */
  @Override
  public void setComponentSize( Dimension newSize ) {
    if ( newSize == null ) newSize = new Dimension();
    componentSize = newSize;
    if ( model != null ) model.setComponentSize( newSize );
    gmsBufferSize = null;
  }

  /**
   * Gets the scroll bar sizes.
   * @return the total space occupied by the scroll bars.
   */
  @Override
  public Dimension getScrollBarSizes() {
    if ( scrollBarSizes == null ) scrollBarSizes = new Dimension( 0, 0 );
    return scrollBarSizes;
  }

  /**
   * Gets the name of this panel's model.
   * @return the model name, or an empty string is none has been set.  Never null.
   */
  @Override
  public String getModelName() {
    if ( model == null ) return "";
    return model.getModelName();
  }

  /**
   * Gets the model code for this panel.
   * @return the code, or null if none has been set.
   */
  @Override
  public GmsModelCode getModel() {
    if ( model == null ) return null;
    return model.getModel();
  }

  /**
   * @internal
   */
  @Override
  public GmsModelState getGmsModelState() {
    return model;
  }


  /**
   * Sets the model.
   */
  @Override
  public void setModel( GmsModelCode code ) {
    if ( model == null ) {
      model = new GmsModelState( code );
      model.setContainer( this );
      invalidate();
    }
    else {
      model.setModel( code );
    }
    resetModelState();
  }

  protected void setModels( GmsModelCode[] codes ) {
    if ( model == null ) {
      model = new GmsModelState( codes );
      model.setContainer( this );
      invalidate();
    }
    else {
      model.setModels( codes );
    }
    resetModelState();
  }

  /**
   * Sets the model by name.
   */
  @Override
  public void setModelName( String name ) throws ClassNotFoundException {
    if ( model == null ) {
      model = new GmsModelState( name );
      model.setContainer( this );
      invalidate();
    }
    else {
      model.setModelName( name );
    }
    resetModelState();
  }

  private void setModelNames( String[] names ) throws ClassNotFoundException {
    if ( model == null ) {
      model = new GmsModelState( names );
      model.setContainer( this );
      invalidate();
    }
    else {
      model.setModelNames( names );
    }
    resetModelState();
  }

  /**
   * Resets the component size to the model size and recomputes the model metrics.
   */
  private void resetModelState() {
    // reset the control manager to show any new appobjects
    if ( ctrlMgr != null ) {
      ctrlMgr.removeAll();
    }

    modelSize = model.getModelSize();

    componentSize = modelSize;

    updateModelMetrics();
    paintCount = 0;
  }

  void updateModelMetrics() {
    Dimension mds = model.getModelSize();
    // set up sizes for all uses
    width = mds.width - 1;
    height = mds.height - 1;

    ar = (double) mds.width / mds.height;
    xpsf = getModel().g$getPixelMultiplier();   // internal integer scale increment
    ixpsf = (int) Math.round( xpsf );                        // internal integer scale factor

    psf = getModel().g$getPixelScaleFactor();   // external scale factor, can be fractional

    Rectangle wcb = model.getModel().getWCExtent();     // model WC X,Y,width,height
    iwidth = wcb.width;
    iheight = wcb.height;

    model.setPortXY(
    		wcb.x, wcb.y, wcb.x+wcb.width, wcb.y+wcb.height);
    model.setWindXY(
    		wcb.x, wcb.y, wcb.x+wcb.width, wcb.y+wcb.height);
    setIxoff( wcb.x );
    setIyoff( wcb.y );
  }

  /**
   * Sets the model size.
   * @param nwidth the new model width.
   * @param nheight the new model height.
   */
  @Override
  public void setModelSize( int nwidth, int nheight ) {
    model.setModelSize( nwidth, nheight );
    updateModelMetrics();
    setComponentSize( new Dimension( nwidth, nheight ) );
    setSize( nwidth, nheight );
    invalidate();
  }

  /**
   * Gets the model size.
   * @return the model's dimensions.
   */
  @Override
  public Dimension getModelSize() {
    return model.getModelSize();
  }


  /**
   * Updates the GMS display and clears any pending redraw mark.
   */
  @Override
  public final void updateGms() {
    if ( model == null ) return;
    model.updateGms();
    redrawMark = 0;
  }

  /**
   * Redraws the GMS display and clears any pending redraw mark.
   */
  @Override
  public final void redrawGms() {
    if ( model == null ) return;
    model.redrawGms();
    redrawMark = 0;
  }

  /**
   * Redraws the Java component system display.
   */
  @Override
  public void repaint() {
    redrawMark = 0;
    super.repaint();
  }

  /**
   * Marks the scene for redrawing.
   *
   * @param mode two if full redraw desired, one for only update (gmsUpdate()
   * but not gmsPaint()),  or zero for none (removes all pending mark requests).
   */
  @Override
  public void markForRedraw( int mode ) {
    if ( mode > 0 ) setModTime( System.currentTimeMillis() );
    redrawMark = mode;
  }

  /**
   * Redraws the (marked) display.
   */
  @Override
  public boolean redrawIfMarked() {
    if ( redrawMark <= 0 ) return false;
    int rmod = redrawMark;     // in case changed
    redrawMark = 0;
    if ( rmod == 2 ) model.redrawGms();    // was a full redraw
    else model.updateGms();    // update only
    return true;
  }

  /**
   * Sets the redraw mode.
   * @param mode the new mode: zero for none, one for partial update, or two for full redraw.
   */
  protected final void setRedrawMode( int mode ) {
    if ( model == null ) return;
    model.setRedrawMode( mode );
  }


  /**
   * Sets the current user-specified model time.
   */
  public void setModTime( final long time ) {
    modtime = time;
  }

  /**
   * Gets the current user-specified model time.
   */
  public long getModTime() {
    return modtime;
  }


  /**
   * Sets the timer flag of the model.
   */
  @Override
  public void setGmsTimerFlag( boolean t ) {
    model.setGmsTimerFlag(t);
  }

  /**
   * Sets the GMS display timer update period and starts the timer.
   * @param msecs the timer period in milliseconds (ms).
   */
  @Override
  public void setUpdatePeriod(int msecs) {
    model.setUpdatePeriod( msecs );
    model.startTimer();
  }

  /**
   * Gets the GMS display timer update period.
   * @returns the timer thread period in milliseconds (ms).
   */
  protected int getUpdatePeriod() {
    return model.getUpdatePeriod();
  }

  /**
   * Start the GMS daemon timer thread.
   */
  @Override
  public void startTimer() {
    model.startTimer();
  }


  /**
   * Allows use of DAT format data as dataset source.
   * @param t true to enable.
   */
  @Override
  public void setDatDsFlag(boolean t) {     // allow use of DAT format
	    model.setDatDsFlag( t );
  }

  /**
   * @internal
   */
  protected boolean getDatDsFlag() {
    return model.getDatDsFlag();
  }

  /**
   * Sets the dataset source explicitly.
   * @internal
   */
  protected void setGmsDatDs(GmsDatDs ds) {
    model.setGmsDatDs(ds);
  }

  /**
   * Gets the dataset source explicitly.
   * @internal
   */
  protected GmsDatDs getGmsDatDs() {
    return model.getGmsDatDs();
  }


  /**
   * Gets the names of all model parameters.
   */
  @Override
  public String[] getGmsVarNames() {
    return model.getGmsVarNames();
  }

  /**
   * Gets the basic data type export characteristics of the variables.
   */
  @Override
  public int[] getGmsVarTypes() {
    return model.getGmsVarTypes();
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( int index, int value ) {
    model.setGmsVar( index, value );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( String name, int value ) {
    model.setGmsVar( name, value );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( int index, double value ) {
    model.setGmsVar( index, value );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( String name, double value ) {
    model.setGmsVar( name, value );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( int index, String value ) {
    model.setGmsVar( index, value );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVar( String name, String value ) {
    model.setGmsVar( name, value );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public int getGmsIntVar( int index ) {
    return model.getGmsIntVar( index );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public int getGmsIntVar( String name ) {
    return model.getGmsIntVar( name );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public double getGmsDoubleVar( int index ) {
    return model.getGmsDoubleVar( index );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public double getGmsDoubleVar( String name ) {
    return model.getGmsDoubleVar( name );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public String getGmsStringVar( int index ) {
    return model.getGmsStringVar( index );
  }

  /**
   * Gets a runtime variable.
   */
  @Override
  public String getGmsStringVar( String name ) {
    return model.getGmsStringVar( name );
  }

  /**
   * Sets a runtime variable.
   */
  @Override
  public void setGmsVarFromString( String name, String S ) {
    model.setGmsVarFromString( name, S );
  }


  /**
   * Gets an array variable by name.
   */
  @Override
  public Object getGmsArrayVar( String name ) {
    return model.getGmsArrayVar( name );
  }

  /**
   * Sets an array variable by name.
   */
  @Override
  public void setGmsArrayVar( String name, Object var ) {
    model.setGmsArrayVar( name, var );
  }

  /**
   * Gets the index of variable by name.
   */
  @Override
  public int getVarIndex( String name ) {
    return model.getVarIndex(name);
  }

  /**
   * Updates the view variables.
   */
  @Override
  public void updateVariables() {
    model.updateVariables();
  }

  /**
   * Sets the app objects for the model.
   */
  @Override
  public void setAppObjects( GmsObjRef[] objs ) {
    model.setAppObjects( objs );
  }


  /**
   * Sets a set of layers as alternative image model replacing the main model in the image.
   * @param los a list of image models.
   * @param vis determines whether each image is visible
   */
  @Override
  public void setLayers( GmsModelCode[] los, boolean[] vis ) {
    model.setLayers( los, vis );
  }

  /**
   * Gets the event state.
   * @internal
   */
  @Override
  public GmsEventState getGmsEventState() {
    return evstate;
  }

  /**
   * Registers a listener for GMS object events.
   */
  @Override
  public void addGmsObjectListener( final GmsObjectListener lstr ) {
    evstate.addGmsObjectListener( lstr );
    gol = lstr;
  }

  /**
   * Registers a listener for raw mouse events.
   */
  @Override
  public void addGmsMouseListener( final GmsMouseListener lstr ) {
    evstate.addGmsMouseListener( lstr );
    gml = lstr;
  }

  /**
   * Registers a listener for mouse motion events.
   */
  @Override
  public void addGmsMouseMotionListener( final GmsMouseMotionListener lstr ) {
    evstate.addGmsMouseMotionListener( lstr );
    gmml = lstr;
  }


  @Override
  public Point getWCPoint( java.awt.event.MouseEvent e ) {
    return getWCPoint(e.getX(), e.getY());
  }

  @Override
  public Point getWCPoint( int mx, int my ) { // in our component
    // convert to model pixels
    mx = mx * ixpsf;       // X internally always scale * external
    my = my * ixpsf;       // Y (flipped below)
    // flip for Java display
    my = iheight - my;
    mx += ixoff;
    my += iyoff;
    // if there is a window transformation active, account for it
    if (wtm != null) {
      mx = (int) Math.round(((mx - wtm.dx) / wtm.sx));
      my = (int) Math.round(((my - wtm.dy) / wtm.sy));
    }
    // same dance for zoom matrix if there is one
    if (model != null) {
      GmsMatrix zmtx = model.getViewMatrix();
      if (zmtx != null) {
        mx = (int) Math.round(((mx - zmtx.dx) / zmtx.sx));
        my = (int) Math.round(((my - zmtx.dy) / zmtx.sy));
      }
    }
    return new Point(mx, my);
  }

  /**
   * Finds the GMS object (if any) at the given user mouse point.
   */
  @Override
  public GmsObject findObject( final java.awt.event.MouseEvent e, final int xfuz ) {
    if ( model == null ) return null;

    java.awt.event.MouseEvent newEvent = new java.awt.event.MouseEvent(
      e.getComponent(),
      e.getID(),
      e.getWhen(),
      e.getModifiers(),
      e.getX(),
      e.getY(),
      e.getClickCount(),
      e.isPopupTrigger() );

    // convert the user coordinates of the event to world coordinates, for pick
    Point P = getWCPoint( e );
    newEvent.translatePoint( P.x - e.getX(), P.y - e.getY() );

    int fuz = xfuz * ixpsf;
    GmsMatrix zmtx;
    if ( model != null && ( zmtx = model.getViewMatrix() ) != null ) {
      fuz = (int) Math.round( fuz / zmtx.sx );
    }

    return getModel().findObject( newEvent, fuz );
  }


  /**
   * Converts the given World Coordinate point to a Device coordinate one, using
   * a given model-specific transformation matrix.
   */
  @Override
  public void pta2dc( int x[], int y[], GmsMatrix mtx ) {
    if ( mtx != null ) {
      mtx.xfpt( x, y, 0 );
    }
    // remove the origin offsets
    x[0] -= ixoff;
    y[0] -= iyoff;
    // convert to the external pixel scale
    if ( x[0] >= 0 ) x[0] = (int) ( x[0] / xpsf + 0.5 );
    else x[0] = (int) ( x[0] / xpsf - 0.5 );
    // and flip for Java display
    y[0] = iheight - y[0];
    // factor out the pixel scale and do the rounding
    if ( y[0] >= 0 ) y[0] = (int) ( y[0] / xpsf + 0.5 );
    else y[0] = (int)( y[0] / xpsf - 0.5 );
  }

  /**
   * @internal
   */
  @Override
  public void addGmsMessageListener( GmsMessageListener msgl ) {
    this.msgl = msgl;
  }

  /**
   * @internal
   */
  @Override
  public void invokeMessage( String name, Object data ) {
    if ( msgl != null ) msgl.invokeMessage( name, data );
  }


  /**
   * Sets the zoom transformation matrix.
   */
  @Override
  public void setViewMatrix( GmsMatrix tm ) {
    model.setViewMatrix( tm );
  }

  /**
   * Gets the current zoom transformation matrix.
   */
  @Override
  public GmsMatrix getViewMatrix() {
    return model.getViewMatrix();
  }

  /**
   * Gets the current scale factor for the transformation matrix.
   */
  @Override
  public double getZoomScaleFactor() {
    return model.getZoomScaleFactor();
  }

  /**
   * Combines the view and window matrices (model and panel resize transformations).
   * This is used when there are both (zooming &amp; panel resize) transforms
   * in effect, and they have to be combined for pta2dc().
   */
  @Override
  public GmsMatrix getViewAndWindowMatrix() {
    GmsMatrix zmtx = model.getViewMatrix();
    if ( zmtx == null ) return wtm;
    if ( wtm == null ) return zmtx;
    // have zmtx and wtm
    return zmtx.combine( wtm );
  }

  /**
   * Gets the window transformation matrix (panel resize transformation).
   */
  @Override
  public GmsMatrix getWindowMatrix() {
    return wtm;
  }



  /**
   * Sets the model window (WC extent).
   */
  @Override
  public void setModelWCBounds( final int xo, final int yo, final int width, final int height ) {
    ( (GmsModel) (model.getModel()) ).setModelWCBounds( xo, yo, width, height );
    updateModelMetrics();
  }
  
  /**
   * Sets the zoom scaling factor.
   */
  @Override
  public void setZoomScale( double factor ) {
    evstate.setZoomScale( factor );
  }

  /**
   * Sets zoom-in/out mode.
   */
  @Override
  public void zoomInOutMode() {
    evstate.setUserMode( 2 );
  }
  /**
   * Sets zoom-in mode.
   */
  @Override
  public void zoomInMode() {
    evstate.setUserMode( 2 );
  }
  /**
   * Sets zoom-out mode.
   */
  @Override
  public void zoomOutMode() {
    evstate.setUserMode( 6 );
  }

  /**
   * Sets rectangle zoom mode.
   */
  @Override
  public void zoomRectMode() {
    evstate.setUserMode( 5 );
  }

  /**
   * Sets panning mode.
   */
  @Override
  public void panGrabberMode() {
    evstate.setUserMode( 4 );
  }

  /**
   * Resets the user mode.
   */
  @Override
  public void resetCurrentMode() {
    evstate.setUserMode( 1 );
  }

  /**
   * Sets the model window, scaled by the pixel scale factor.
   */
  @Override
  public void setWCExtent(double x1, double y1, double x2, double y2) {
    model.setWindXY(x1 * psf, y1 * psf, x2 * psf, y2 * psf);
  }
  /**
   * Sets the viewport coordinates.
   */
  @Override
  public void setPortXY(double x1, double y1, double x2, double y2) {
    model.setPortXY(x1, y1, x2, y2);
  }
  /**
   * Sets the model window.
   */
  @Override
  public void setWindXY(double x1, double y1, double x2, double y2) {
    model.setWindXY(x1, y1, x2, y2);
  }

  /**
   * Resets to the current default view.
   */
  @Override
  public void resetView() {
    model.resetView();
  }

  /**
   * Aligns the model to a designated grid; currently does nothing.
   * @return false.
   */
  @Override
  public boolean alignView() {
    return false;
  }


  /**
   * Zooms into a designated point.
   */
  protected void zoomInToPoint( int x, int y ) {
    model.zoomInToPoint(x, y);
  }

  /**
   * Zooms out from a designated point.
   */
  protected void zoomOutToPoint( int x, int y ) {
    model.zoomOutToPoint( x, y );
  }

  /**
   * Pans to a designated point.
   */
  @Override
  public void panToPoint( int mx, int my ) {
    model.panToPoint( mx, my );
  }

  /**
   * Pans by a designated grabber delta point.
   */
  protected void panDelta( int mx, int my ) {
    model.panDelta( mx, my );
  }

  @Override
  public GmsControlManagerType getControlManager() {
    if ( ctrlMgr == null ) {
      try {
        ctrlMgr = (GmsControlManager) GMS.newObjectByClassName( "com.sl.gmsjrt.GmsJControlManager" );
      }
      catch ( ClassNotFoundException cnf ) {
        return null;
      }
      ctrlMgr.setContainer( this );
      initFocusPolicy();
    }
    return ctrlMgr;
  }

  private void initFocusPolicy() {
    if (GraphicsEnvironment.isHeadless()) return;
    GmsJPanel root = findFocusRootPanel();
    if (!( root.getFocusTraversalPolicy() instanceof CtrlFocusPolicy )) {
      root.setFocusTraversalPolicy(new CtrlFocusPolicy(root));
      root.setFocusTraversalPolicyProvider(true);
    }
  }

  private GmsJPanel findFocusRootPanel() {
    if (!TAB_INTO_SUBPANELS) return this;

    // walk up the parents, stopping if we encounter a Window
    GmsJPanel root = this;
    Container parent = root.getParent();
    while (parent != null && !(parent instanceof Window)) {
      if (parent instanceof GmsJPanel) {
        root = (GmsJPanel) parent;
      }
      parent = parent.getParent();
    }

    return root;
  }

  @Override
  public boolean hasControlManager() {
    return ( ctrlMgr != null );
  }

  @Override
  public void removeAll() {
    if ( ctrlMgr != null ) ctrlMgr.removeAll();
    super.removeAll();
  }

  /**
   * Repaints once an image has been fully loaded.
   * @internal
   */
  @Override
  public boolean imageUpdate( final Image img, final int flags, final int x, final int y, final int width, final int height ) {
    if ( ( flags & ALLBITS ) != 0 ) {               // image loaded
      repaint();
      return false;
    }
    return true;
  }


  /**
   * Discards the offscreen buffer so that it is recreated at the next paint.
   */
  public void clearGmsBuffer() {
    gmsBuffer = null;
    gmsBufferSize = null;
  }

  protected Image getGmsBuffer() {
    if ( gmsBufferSize == null || !gmsBufferSize.equals( componentSize ) ) {
      gmsBuffer = createImage( componentSize.width, componentSize.height );

      if ( gmsBuffer == null ) {
        gmsBufferSize = null;
        return null;
      }
      gmsBufferSize = componentSize;
      // forces a full redraw for the new buffer
      setRedrawMode( 2 );
    }
    return gmsBuffer;
  }


  @Override
  public Image createImage( int w, int h ){
    Image newImage = super.createImage(w,h);
    if (newImage == null)
      newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    return newImage;
  }

  public int getIWidth() { return iwidth; }

  public int getIHeight() { return iheight; }

  public double getPsf() { return psf; }

  public int getIxpsf() { return ixpsf; }

  public int getIxoff() { return ixoff; }

  public int getIyoff() { return iyoff; }

  public void setIxoff(int d) { ixoff = d; }

  public void setIyoff(int d) { iyoff = d; }

  public Rectangle getVisRectWC() {
 
 	Rectangle vis = getBounds();
	Point Plb = getWCPoint(0, vis.height - 1);
	Point Prt = getWCPoint(vis.width - 1, 0);

	Rectangle ret = new Rectangle(Plb.x, Plb.y, Prt.x-Plb.x, Prt.y-Plb.y);
	return ret;
  }
  
  public void print( final Graphics g ){
	  paintComponent(g);
      paintBorder(g);
      paintChildren(g);
  }

  @Override
  public void hideScrollbars() {     // dummy
  }

  @Override
  public void restoreScrollbars() {     // dummy
  }



  protected void setInitialCtrlFocus() {
    if (!isDisplayable()) return;      // frame windows are not ready

    // preferred way - use JDK-approved mechanism
    GmsJPanel root = findFocusRootPanel();
    if (root.isFocusTraversalPolicySet()) {
      FocusTraversalPolicy ftp = root.getFocusTraversalPolicy();
      if (ftp instanceof CtrlFocusPolicy) {
        CtrlFocusPolicy gmsFTP = (CtrlFocusPolicy) ftp;

        // give focus to the first control that has an explicit tab index
        TabStop firstCtrl = gmsFTP.firstAcceptableStop();
        if (firstCtrl != null && firstCtrl.tabIndex > 0) {
          firstCtrl.component.requestFocusInWindow();
        }
      }
    }
    if (hasControlManager()) {
      Component defaultButton = ctrlMgr.getDefaultButton();
      if (!(defaultButton instanceof JButton)) return;

      JRootPane pane = getRootPane();
      if (pane != null) pane.setDefaultButton((JButton) defaultButton);
    }
  }

  private ArrayList<TabStop> collectTabStops()
  {
    ArrayList<TabStop> list = new ArrayList<>();
    GmsObjRef[] objArray = ((GmsModel)getModel()).getAppObjects();
    if (objArray == null) return list;

    // collect all components, listed within a "__components" member
    for (GmsObjRef ref : objArray) {
      if (ref instanceof GmsAppObjectArray) {
        GmsAppObjectArray appObj = (GmsAppObjectArray) ref;
        for (int j = 0; j < appObj.size(); j++) {
          GmsAppObject appObjInner = appObj.get(j);
          Component[] ctrls =
            (Component[]) appObjInner.getGmsArrayVar("__components");
          if (ctrls == null) continue;

          // use tabIndex to order relative to other app objects
          int tabIndex = appObjInner.getGmsIntVar("tabIndex");
          for (Component ctrl : ctrls) {
            if (ctrl instanceof GmsJPanel) {
              if (TAB_INTO_SUBPANELS) {
                list.addAll(((GmsJPanel) ctrl).collectTabStops());
              }
            } else if (ctrl != null) {
              list.add(new TabStop(ctrl, tabIndex));
            }
          }
        }
      }
    }

    // positive tab indexes first, in ascending order; the rest keep their order at the end
    Collections.sort(list, new Comparator() {
      public int compareTabStops(TabStop ts1, TabStop ts2) {
        if(ts1.tabIndex <=0)
          return ts2.tabIndex <= 0 ? 0 : 1;
        else if(ts2.tabIndex <= 0)
          return ts1.tabIndex <= 0 ? 0 : -1;
        else
          return ts1.tabIndex - ts2.tabIndex;
      }

      public int compare(Object o1,
                         Object o2) {
        return compareTabStops((TabStop) o1, (TabStop) o2);
      }
    });

    return list;
  }

  static ArrayList getTabStops(GmsJPanel gmsPanel) {
    return gmsPanel.collectTabStops();
    
  }
  static private class CtrlFocusPolicy extends LayoutFocusTraversalPolicy
  {
    private CtrlFocusPolicy(GmsJPanel gmsPanel) {
      root = gmsPanel;
    }

    public Component getComponentAfter(Container aContainer,
                                       Component aComponent)
    {
      ArrayList allStops = getTabStops(root);

      int foundCurrentCtrl = 0;
      // move forward past the current component, then take the next acceptable one
      for (int i = 0; i < allStops.size(); i++) {
        Component comp = ((TabStop) allStops.get(i)).component;
        if (aComponent != null && foundCurrentCtrl == 0) {
          foundCurrentCtrl = (aComponent == comp) ? 1 : 0;
        } else {
          if (accept(comp)) return comp;    // found first that can accept
        }
      }

      return null;
    }

    public Component getComponentBefore(Container aContainer,
                                        Component aComponent)
    {
      ArrayList allStops = getTabStops(root);

      int foundCurrentCtrl = 0;
      // move backwards past the current component, then take the next acceptable one
      for (int i = allStops.size() - 1; i >= 0; i--) {
        Component comp = ((TabStop) allStops.get(i)).component;
        if (aComponent != null && foundCurrentCtrl == 0) {
          foundCurrentCtrl = (aComponent == comp) ? 1 : 0;
        } else {
          if (accept(comp)) return comp;    // found first that can accept
        }
      }

      return null;
    }

    public Component getFirstComponent(Container aContainer)
    {
      return getComponentAfter(aContainer, null);
    }

    public Component getLastComponent(Container aContainer)
    {
      return getComponentBefore(aContainer, null);
    }

    TabStop firstAcceptableStop() {
      Iterator it = getTabStops(root).iterator();
      while (it.hasNext()) {
        TabStop ts = (TabStop) it.next();
        if (accept(ts.component)) return ts;
      }

      return null;
    }

    private GmsJPanel root;
  }

  static class TabStop {
    TabStop(Component c, int ti) {
      component = c;
      tabIndex = ti;
    }

    Component component;
    int tabIndex;
  }

}
