package com.sl.gmsjrt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Class GmsFrame wraps a GmsPanel in a simple Frame. The real
 * "brains" for the GMS Applet are in the GmsPanel.
 */
public class GmsFrame extends Frame implements ComponentListener
{

    private GmsPanel panel;

    private GmsFrame()
    {
    }

    /**
     * Construct a GMS Applet Frame for a model assuming periodic function update.
     *
     * @param m The model to use.
     */
    public GmsFrame(GmsModelCode m)
    {
        this(m, -1);
    }

    
    /**
     * Construct a GMS Applet Frame for a model with the given update period.
     *
     * @param m The model  to use.
     * @param p The update period for the timer object.
     */
    private GmsFrame(GmsModelCode m, int p)
    {
        super();

        panel = new GmsPanel(m);

        // -- just in case...
        if (panel != null)
        {
            panel.setUpdatePeriod(p);
            add(panel, BorderLayout.CENTER);
        }
    }

    /**
     * Construct a GMS Applet Frame for a model assuming periodic function update.
     *
     * @param modelName The model to use.
     */
    public GmsFrame(String modelName) throws ClassNotFoundException
    {
        super();

        panel = new GmsPanel(modelName);

        if (panel != null)
            add(panel, BorderLayout.CENTER);
    }


    /**
     * Notifies this GMS Applet Frame that it now has a native peer.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        pack();
    }

    /**
     * Returns a convenient string representation of this object.
     */
    @Override
    public String toString()
    {
        GmsModelCode mm = panel.getModel();
        if (mm == null)
            return "GmsFrame: (no model)";
        
        return "GmsFrame: " + mm.getModelName();
    }

    /** provide indirectly obtained size to Frame object */
    @Override
    public Dimension getSize()
    {
        return panel.getSize();
    }

    /**
     * Handles resize events as ComponentListener callback.
     */
    public void componentResized(ComponentEvent e)
    {
        panel.parentResized((Container) e.getSource());
        panel.redrawGms();
    }

    /**
     * Unused (part of ComponentListener Interface)
     */
    public void componentHidden(ComponentEvent e)
    {
    }

    /**
     * Unused (part of ComponentListener Interface)
     */
    public void componentMoved(ComponentEvent e)
    {
    }

    /**
     * Unused (part of ComponentListener Interface)
     */
    public void componentShown(ComponentEvent e)
    {
    }

    /*******************************************************************************
     * Public accessors & mutators
     ******************************************************************************/

    /**
     * Returns the GmsPanel associated with this GmsFrame.
     */
    public GmsPanel getGmsPanel()
    {
        return panel;
    }

    /**
     * Sets the model to use.
     *
     * @param m The model to use.
     */
    public void setModel(GmsModelCode m)
    {
        panel.setModel(m);
    }

    /**
     * Causes the GMS Applet to construct a new frame (session).
     */
    public final void updateGms()
    {
        panel.updateGms();
    }

    /**
     * Causes the GMS Applet to redraw current frame (session).
     */
    public final void redrawGms()
    {
        panel.redrawGms();
    }

    /**
     * Sets the GmsTimerFlag value of the GmsPanel associated with this
     * GmsFrame.
     *
     * @param b The value to use.
     */
    public void setGmsTimerFlag(boolean b)
    {
        panel.setGmsTimerFlag(b);
    }

    /**
     * sets update period of panel
     */
    public void setUpdatePeriod(int n)
    {
        panel.setUpdatePeriod(n);
    }

    /**
     * Starts the panel's timer.
     */
    public void startTimer()
    {
        panel.startTimer();
    }

    /**
     * Enables/disables automatic loading of dat & ds files.
     * (see com.sl.gmsjrt.GmsPanel.[get,set]DatDsFlag for more info)
     */
    public void setDatDsFlag(boolean b)
    {
        panel.setDatDsFlag(b);
    }

    /**
     * Updates the input variables for the system.
     */
    public void updateVariables()
    {
        panel.updateVariables();
    }
}
