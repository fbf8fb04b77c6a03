package com.sl.gmsjrt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;

/**
Displays a <code>GmsModel</code> in a <code>JFrame</code> container.

@see GmsJPanel
@see GmsControl
@see GmsModel
@see GmsControlManager
*/
public class GmsJFrame extends JFrame
    implements ComponentListener
{
    private GmsJPanel gmsPanel;

	private GmsJFrame()
	{}

    /** Construct and initialize a GmsFrame from a compiled GMS model. */
    public GmsJFrame( GmsModelCode modelc )
	{
		this( modelc, -1 );
	}

	/** Private Constructor used to set update period. */
	private GmsJFrame( GmsModelCode modelc, int msecUpdatePeriod )
	{
		super();
		gmsPanel = new GmsJPanel( modelc );

        if( gmsPanel != null )
		{
			gmsPanel.setUpdatePeriod(msecUpdatePeriod);
            getContentPane().add( gmsPanel, BorderLayout.CENTER );
		}
	}

    /** Construct and initialize a GmsFrame from the name of compiled GMS
        model class.
        @exception ClassNotFoundException thrown if GMS model class is not found.
    */
    public GmsJFrame( String gms_class_name )
        throws ClassNotFoundException
	{
		super();
		gmsPanel = new GmsJPanel( gms_class_name );

        if( gmsPanel != null )
            getContentPane().add( gmsPanel, BorderLayout.CENTER );
	}

    @Override
    public void addNotify()
    {
        super.addNotify();
        this.pack();
    }

    @Override
    public String toString()
    {
        GmsModelCode model = gmsPanel.getModel();
        if(  model == null )
            return "GmsJFrame: (no model)";
        return "GmsJFrame: " + model.getModelName();
    }

    @Override
    public Dimension getSize()
    {
        return gmsPanel.getSize();
    }

    @Override
    public void componentResized( ComponentEvent evt )
    {
        gmsPanel.parentResized( (Container)evt.getSource() );
        gmsPanel.redrawGms();
    }

	@Override
	public void componentHidden( ComponentEvent e ) { }
	@Override
	public void componentMoved( ComponentEvent e ) { }
	@Override
	public void componentShown( ComponentEvent e ) { }

	/** @return <code>GmsJPanel</code> handle. */
	public GmsJPanel getGmsJPanel()
	{
        return gmsPanel;
	}

	/** Set model. */
    public void setModel( GmsModelCode newmodelcode )
	{
		gmsPanel.setModel( newmodelcode );
	}

	/** Forces an update of the model controls. */
	public final void updateGms()
	{
		gmsPanel.updateGms();
	}

	/** Redraw controls */
	public final void redrawGms()
	{
		gmsPanel.redrawGms();
	}

	/** turn update timer on or off */
	public void setGmsTimerFlag(boolean timer_flag)
	{
		gmsPanel.setGmsTimerFlag(timer_flag);
	}

	/** sets the timer update period for the model */
	public void setUpdatePeriod(int msec)
	{
		gmsPanel.setUpdatePeriod(msec);
	}

	/** start the update timer */
	public void startTimer()
	{
		gmsPanel.startTimer();
	}

	/** sets datdsflag */
	public void setDatDsFlag(boolean flag)
	{
		gmsPanel.setDatDsFlag(flag);
	}
	/** updates variables */
	public void updateVariables()
	{
		gmsPanel.updateVariables();
	}
}
