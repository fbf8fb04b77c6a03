package com.sl.gmsjrt;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A GmsPanel is an AWT graphics panel that supports GMS scenes; the AWT
 * counterpart of GmsJPanel. The model state, zooming and panning are kept
 * in the shared GmsModelState and GmsEventState.
 */
public class GmsPanel extends Panel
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

	/** The current event state. */
	public GmsEventState evstate;

	/** The current optional GmsMessageListener. */
	protected GmsMessageListener msgl = null;

	/** The X-size in integer world coordinates. */
	protected int iwidth = 0;

	/** The Y-size in integer world coordinates. */
	protected int iheight = 0;

	/** The external zoom scale factor. */
	protected double psf;

	/** The internal integer zoom scale factor. */
	protected int ixpsf = 10;

	/** The double internal integer zoom scale factor. */
	protected double xpsf = 10.0;

	/** The X-offset in integer world coordinates. */
	protected int ixoff;

	/** The Y-offset in integer world coordinates. */
	protected int iyoff;

	/** The current control manager, or null. */
	private GmsControlManager ctrlMgr = null;

	/** Mark for redrawing state: 0 unmarked, 1 gmsUpdate() only, 2 gmsPaint(). */
	private volatile int redrawMark = 0;

	/** Client properties (a JComponent keeps these itself). */
	private Hashtable<Object,Object> clientProperties;

	/** The offscreen buffer image. */
	private transient Image gmsBuffer = null;

	/** The offscreen buffer size. */
	private Dimension gmsBufferSize = null;

	/**
	 * Sets the model to be empty.
	 */
	public GmsPanel() {
		super( (LayoutManager) null );
		setFont( null );
		evstate = new GmsEventState( this, null, null, null );
	}

	/**
	 * Creates a panel for the given model.
	 * @param code the model code.
	 */
	public GmsPanel( GmsModelCode code ) {
		this();
		setModel( code );
	}

	/**
	 * Creates a panel for the given model.
	 * @param name the name of the model.
	 * @exception ClassNotFoundException if the named model could not be loaded.
	 */
	public GmsPanel( String name ) throws ClassNotFoundException {
		this();
		setModelName( name );
	}

	/**
	 * Draws over the whole panel, so the background is not cleared first.
	 */
	@Override
	public void update( Graphics g ) {
		paint( g );
	}

	@Override
	public void paint( Graphics g ) {
		if ( model != null && getGmsBuffer() != null ) {
			model.gmsUpdate( getGmsBuffer() );
			model.gmsPaint( this, g, wtm );
		}
		if ( g != null ) super.paint( g );     // lightweight controls
	}

	public String toString() {
		if ( model == null ) return "GmsPanel: (no model)";
		return getClass().getName() + ": " + model.getModelName();
	}

	@Override
	public void putClientProperty( Object key, Object value ) {
		if ( value == null ) {
			if ( clientProperties != null ) clientProperties.remove( key );
			return;
		}
		if ( clientProperties == null ) clientProperties = new Hashtable<Object,Object>();
		clientProperties.put( key, value );
	}

	@Override
	public Object getClientProperty( Object key ) {
		return clientProperties != null ? clientProperties.get( key ) : null;
	}

	@Override
	public void setKeepAspectFlag( boolean b ) {
		keepAspect = b;
	}

	@Override
	public boolean getKeepAspectFlag() {
		return keepAspect;
	}

	/** Does nothing, as in GmsJPanel. */
	@Override
	public void setResizePolicy( int flag ) {
	}

	@Override
	public int getResizePolicy() {
		return 1;
	}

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
		return d;
	}

	/**
	 * Handles the (usual) case where the parent frame resizes this panel
	 * with only a single component (this one) inside.
	 */
	@Override
	public void parentResized( Container parent ) {
		Rectangle parentBounds = parent.getBounds();
		Insets in = parent.getInsets();
		Dimension newSize =
			new Dimension( parentBounds.width - in.left - in.right, parentBounds.height - in.top - in.bottom );
		if ( newSize.equals( modelSize ) ) {            // parent size is our model size
			wtm = null;
			setComponentSize( modelSize );
			return;
		}
		double hratio = ( (double) newSize.width / modelSize.width );
		double vratio = ( (double) newSize.height / modelSize.height );
		if ( keepAspect ) {            // adjust to use the smaller ratio
			if ( vratio > hratio ) vratio = hratio;
			else if ( hratio > vratio ) hratio = vratio;
		}
		Rectangle bnd = model.getModel().getWCExtent();
		wtm = new GmsMatrix( (double) bnd.x, (double) ( bnd.y + bnd.height ), hratio, vratio );
		setComponentSize( newSize );
	}

	@Override
	public void setComponentSize( Dimension newSize ) {
		if ( newSize == null ) newSize = new Dimension();
		componentSize = newSize;
		if ( model != null ) model.setComponentSize( newSize );
		gmsBufferSize = null;
	}

	@Override
	public Dimension getScrollBarSizes() {
		if ( scrollBarSizes == null ) scrollBarSizes = new Dimension( 0, 0 );
		return scrollBarSizes;
	}

	@Override
	public String getModelName() {
		if ( model == null ) return "";
		return model.getModelName();
	}

	@Override
	public GmsModelCode getModel() {
		if ( model == null ) return null;
		return model.getModel();
	}

	@Override
	public GmsModelState getGmsModelState() {
		return model;
	}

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

	/**
	 * Resets the component size to the model size and recomputes the model metrics.
	 */
	private void resetModelState() {
		if ( ctrlMgr != null ) ctrlMgr.removeAll();     // show any new appobjects
		modelSize = model.getModelSize();
		componentSize = modelSize;
		updateModelMetrics();
	}

	void updateModelMetrics() {
		xpsf = getModel().g$getPixelMultiplier();   // internal integer scale increment
		ixpsf = (int) Math.round( xpsf );
		psf = getModel().g$getPixelScaleFactor();   // external scale factor, can be fractional

		Rectangle wcb = model.getModel().getWCExtent();     // model WC X,Y,width,height
		iwidth = wcb.width;
		iheight = wcb.height;

		model.setPortXY( wcb.x, wcb.y, wcb.x + wcb.width, wcb.y + wcb.height );
		model.setWindXY( wcb.x, wcb.y, wcb.x + wcb.width, wcb.y + wcb.height );
		setIxoff( wcb.x );
		setIyoff( wcb.y );
	}

	@Override
	public void setModelSize( int nwidth, int nheight ) {
		model.setModelSize( nwidth, nheight );
		updateModelMetrics();
		setComponentSize( new Dimension( nwidth, nheight ) );
		setSize( nwidth, nheight );
		invalidate();
	}

	@Override
	public Dimension getModelSize() {
		return model.getModelSize();
	}

	@Override
	public final void updateGms() {
		if ( model == null ) return;
		model.updateGms();
		redrawMark = 0;
	}

	@Override
	public final void redrawGms() {
		if ( model == null ) return;
		model.redrawGms();
		redrawMark = 0;
	}

	@Override
	public void repaint() {
		redrawMark = 0;
		super.repaint();
	}

	@Override
	public void markForRedraw( int mode ) {
		redrawMark = mode;
	}

	@Override
	public boolean redrawIfMarked() {
		if ( redrawMark <= 0 ) return false;
		int rmod = redrawMark;
		redrawMark = 0;
		if ( rmod == 2 ) model.redrawGms();
		else model.updateGms();
		return true;
	}

	@Override
	public void setGmsTimerFlag( boolean t ) {
		model.setGmsTimerFlag( t );
	}

	/**
	 * Sets the GMS display timer update period and starts the timer.
	 */
	@Override
	public void setUpdatePeriod( int msecs ) {
		model.setUpdatePeriod( msecs );
		model.startTimer();
	}

	@Override
	public void startTimer() {
		model.startTimer();
	}

	@Override
	public void setDatDsFlag( boolean t ) {
		model.setDatDsFlag( t );
	}

	@Override
	public String[] getGmsVarNames() { return model.getGmsVarNames(); }

	@Override
	public int[] getGmsVarTypes() { return model.getGmsVarTypes(); }

	@Override
	public void setGmsVar( int index, int value ) { model.setGmsVar( index, value ); }

	@Override
	public void setGmsVar( String name, int value ) { model.setGmsVar( name, value ); }

	@Override
	public void setGmsVar( int index, double value ) { model.setGmsVar( index, value ); }

	@Override
	public void setGmsVar( String name, double value ) { model.setGmsVar( name, value ); }

	@Override
	public void setGmsVar( int index, String value ) { model.setGmsVar( index, value ); }

	@Override
	public void setGmsVar( String name, String value ) { model.setGmsVar( name, value ); }

	@Override
	public int getGmsIntVar( int index ) { return model.getGmsIntVar( index ); }

	@Override
	public int getGmsIntVar( String name ) { return model.getGmsIntVar( name ); }

	@Override
	public double getGmsDoubleVar( int index ) { return model.getGmsDoubleVar( index ); }

	@Override
	public double getGmsDoubleVar( String name ) { return model.getGmsDoubleVar( name ); }

	@Override
	public String getGmsStringVar( int index ) { return model.getGmsStringVar( index ); }

	@Override
	public String getGmsStringVar( String name ) { return model.getGmsStringVar( name ); }

	@Override
	public void setGmsVarFromString( String name, String S ) { model.setGmsVarFromString( name, S ); }

	@Override
	public Object getGmsArrayVar( String name ) { return model.getGmsArrayVar( name ); }

	@Override
	public void setGmsArrayVar( String name, Object var ) { model.setGmsArrayVar( name, var ); }

	@Override
	public int getVarIndex( String name ) { return model.getVarIndex( name ); }

	@Override
	public void updateVariables() {
		model.updateVariables();
	}

	@Override
	public void setAppObjects( GmsObjRef[] objs ) {
		model.setAppObjects( objs );
	}

	@Override
	public void setLayers( GmsModelCode[] los, boolean[] vis ) {
		model.setLayers( los, vis );
	}

	@Override
	public GmsEventState getGmsEventState() {
		return evstate;
	}

	@Override
	public void addGmsObjectListener( GmsObjectListener lstr ) {
		evstate.addGmsObjectListener( lstr );
	}

	@Override
	public void addGmsMouseListener( GmsMouseListener lstr ) {
		evstate.addGmsMouseListener( lstr );
	}

	@Override
	public void addGmsMouseMotionListener( GmsMouseMotionListener lstr ) {
		evstate.addGmsMouseMotionListener( lstr );
	}

	@Override
	public Point getWCPoint( java.awt.event.MouseEvent e ) {
		return getWCPoint( e.getX(), e.getY() );
	}

	@Override
	public Point getWCPoint( int mx, int my ) { // in our component
		mx = mx * ixpsf;       // X internally always scale * external
		my = my * ixpsf;
		my = iheight - my;     // flip for Java display
		mx += ixoff;
		my += iyoff;
		if ( wtm != null ) {   // window transformation
			mx = (int) Math.round( ( ( mx - wtm.dx ) / wtm.sx ) );
			my = (int) Math.round( ( ( my - wtm.dy ) / wtm.sy ) );
		}
		if ( model != null ) { // zoom matrix
			GmsMatrix zmtx = model.getViewMatrix();
			if ( zmtx != null ) {
				mx = (int) Math.round( ( ( mx - zmtx.dx ) / zmtx.sx ) );
				my = (int) Math.round( ( ( my - zmtx.dy ) / zmtx.sy ) );
			}
		}
		return new Point( mx, my );
	}

	/**
	 * Finds the GMS object (if any) at the given user mouse point.
	 */
	@Override
	public GmsObject findObject( java.awt.event.MouseEvent e, int xfuz ) {
		if ( model == null ) return null;
		java.awt.event.MouseEvent newEvent = new java.awt.event.MouseEvent(
			e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(),
			e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger() );
		// convert the user coordinates of the event to world coordinates, for pick
		Point P = getWCPoint( e );
		newEvent.translatePoint( P.x - e.getX(), P.y - e.getY() );
		int fuz = xfuz * ixpsf;
		GmsMatrix zmtx = model.getViewMatrix();
		if ( zmtx != null ) fuz = (int) Math.round( fuz / zmtx.sx );
		return getModel().findObject( newEvent, fuz );
	}

	/**
	 * Converts the given World Coordinate point to a Device coordinate one.
	 */
	@Override
	public void pta2dc( int x[], int y[], GmsMatrix mtx ) {
		if ( mtx != null ) mtx.xfpt( x, y, 0 );
		x[0] -= ixoff;
		y[0] -= iyoff;
		if ( x[0] >= 0 ) x[0] = (int) ( x[0] / xpsf + 0.5 );
		else x[0] = (int) ( x[0] / xpsf - 0.5 );
		y[0] = iheight - y[0];     // flip for Java display
		if ( y[0] >= 0 ) y[0] = (int) ( y[0] / xpsf + 0.5 );
		else y[0] = (int) ( y[0] / xpsf - 0.5 );
	}

	@Override
	public void addGmsMessageListener( GmsMessageListener msgl ) {
		this.msgl = msgl;
	}

	@Override
	public void invokeMessage( String name, Object data ) {
		if ( msgl != null ) msgl.invokeMessage( name, data );
	}

	@Override
	public void setViewMatrix( GmsMatrix tm ) {
		model.setViewMatrix( tm );
	}

	@Override
	public GmsMatrix getViewMatrix() {
		return model.getViewMatrix();
	}

	@Override
	public double getZoomScaleFactor() {
		return model.getZoomScaleFactor();
	}

	/**
	 * Combines the view and window matrices (zooming and panel resize transformations).
	 */
	@Override
	public GmsMatrix getViewAndWindowMatrix() {
		GmsMatrix zmtx = model.getViewMatrix();
		if ( zmtx == null ) return wtm;
		if ( wtm == null ) return zmtx;
		return zmtx.combine( wtm );
	}

	@Override
	public GmsMatrix getWindowMatrix() {
		return wtm;
	}

	@Override
	public void setModelWCBounds( int xo, int yo, int width, int height ) {
		( (GmsModel) ( model.getModel() ) ).setModelWCBounds( xo, yo, width, height );
		updateModelMetrics();
	}

	@Override
	public void setZoomScale( double factor ) { evstate.setZoomScale( factor ); }

	@Override
	public void zoomInOutMode() { evstate.setUserMode( 2 ); }

	@Override
	public void zoomInMode() { evstate.setUserMode( 2 ); }

	@Override
	public void zoomOutMode() { evstate.setUserMode( 6 ); }

	@Override
	public void zoomRectMode() { evstate.setUserMode( 5 ); }

	@Override
	public void panGrabberMode() { evstate.setUserMode( 4 ); }

	@Override
	public void resetCurrentMode() { evstate.setUserMode( 1 ); }

	/**
	 * Sets the model window, scaled by the pixel scale factor.
	 */
	@Override
	public void setWCExtent( double x1, double y1, double x2, double y2 ) {
		model.setWindXY( x1 * psf, y1 * psf, x2 * psf, y2 * psf );
	}

	@Override
	public void setPortXY( double x1, double y1, double x2, double y2 ) {
		model.setPortXY( x1, y1, x2, y2 );
	}

	@Override
	public void setWindXY( double x1, double y1, double x2, double y2 ) {
		model.setWindXY( x1, y1, x2, y2 );
	}

	@Override
	public void resetView() {
		model.resetView();
	}

	/** Aligns the model to a designated grid; does nothing here. */
	@Override
	public boolean alignView() {
		return false;
	}

	@Override
	public void panToPoint( int mx, int my ) {
		model.panToPoint( mx, my );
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
		}
		return ctrlMgr;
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

	protected Image getGmsBuffer() {
		if ( gmsBufferSize == null || !gmsBufferSize.equals( componentSize ) ) {
			gmsBuffer = createImage( componentSize.width, componentSize.height );
			if ( gmsBuffer == null ) {
				gmsBufferSize = null;
				return null;
			}
			gmsBufferSize = componentSize;
			if ( model != null ) model.setRedrawMode( 2 );     // full redraw for the new buffer
		}
		return gmsBuffer;
	}

	@Override
	public Image createImage( int w, int h ) {
		Image newImage = super.createImage( w, h );
		if ( newImage == null && w > 0 && h > 0 )
			newImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		return newImage;
	}

	@Override
	public int getIWidth() { return iwidth; }

	@Override
	public int getIHeight() { return iheight; }

	@Override
	public double getPsf() { return psf; }

	@Override
	public int getIxpsf() { return ixpsf; }

	@Override
	public int getIxoff() { return ixoff; }

	@Override
	public int getIyoff() { return iyoff; }

	@Override
	public void setIxoff( int d ) { ixoff = d; }

	@Override
	public void setIyoff( int d ) { iyoff = d; }

	@Override
	public Rectangle getVisRectWC() {
		Rectangle vis = getBounds();
		Point Plb = getWCPoint( 0, vis.height - 1 );
		Point Prt = getWCPoint( vis.width - 1, 0 );
		return new Rectangle( Plb.x, Plb.y, Prt.x - Plb.x, Prt.y - Plb.y );
	}

	@Override
	public void hideScrollbars() {     // no scroll bars here
	}

	@Override
	public void restoreScrollbars() {
	}
}
