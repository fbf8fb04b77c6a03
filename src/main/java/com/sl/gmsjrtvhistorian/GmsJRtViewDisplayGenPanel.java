package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelState;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.m_basemodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Scroll panel that paints the owner's display into off-screen images for the display server.
 */
public class GmsJRtViewDisplayGenPanel extends GmsJScrollPanel
{
    GmsDisplayServerRtvPanel owner;

    /**
     * session id of the owning panel
     */
    String sessionId = "";

    private int minRefreshSec;

    /**
     * true if this uses global variables, which belong to one session, so it can't be shared.
     **/
    boolean hasGlobalRefs;

    boolean repaintPending;

    GmsJRtViewDisplayGenPanel(GmsDisplayServerRtvPanel parent)
    {
        OPT_DRAWING_ENABLED = true;

        setResizePolicy(parent.serverAppMgr.getResizeMode());
        setKeepAspectFlag(parent.serverAppMgr.getKeepAspectFlag());
        setScrollbarPolicy(0);
        owner = parent;

        // Starts with no refresh interval set.
        resetMinRefreshSec();
    }

    /**
     * paints the display into the image, painting a second time if a repaint is pending
     * and the owner has links.
     */
    void paintToBuffer(Image img)
    {
        _paintToBuffer(img);
        // repaintPending is cleared even when the second pass is skipped.
        if (repaintPending)
        {
            if (owner != null && GmsRtViewDisplayServerDs.getAllRtLinks(owner) != null)
                _paintToBuffer(img);
            repaintPending = false;
        }
    }

    private void _paintToBuffer(Image img)
    {
        GmsModel model;

        // With no model nothing is painted.
        if ((model = (GmsModel) getModel()) == null)
            return;

        Graphics g = img.getGraphics();

        // The background comes from the model's bgColor only when a client size has been
        // requested.
        if (owner.clientPanelSize != null && model instanceof m_basemodel)
        {
            int bgColor = model.getGmsIntVar("bgColor");
            setBackground(((m_basemodel) model).getColor(bgColor));
        }

        // Nodes are flagged as server-painted before painting. print clears the flag again.
        setDisplayServerPaintFlag(true);
        getGmsModelState().gmsUpdate(img);
        setGmsRedrawMode(this, true);
        model.gmsPaint(this, null, getWindowMatrix());
        paintChildren(g);

        // Both buffers are cleared after every paint.
        clearGmsBuffer();
        ((GmsModel) getModel()).clearGmsBuffer();
    }

    /**
     * returns the window matrix only for resize policy 2, else null.
     **/
    @Override
    public GmsMatrix getWindowMatrix()
    {
        // Only resize policy 2 paints with a window matrix; every other policy uses null.
        if (getResizePolicy() == 2)
            return super.getWindowMatrix();
        return null;
    }

    /**
     * clears the display server paint flag before printing.
     **/
    @Override
    public void print(Graphics g)
    {
        setDisplayServerPaintFlag(false);
        super.print(g);
    }

    /**
     * loop down through all GmsModels: the top panel gets redrawMode 2,
     * child panels are frozen and redrawn.
     **/
    private static void setGmsRedrawMode(Container panel, boolean init)
    {
        // Only the top call gets init true, so the top model gets redraw mode 2. Nested GMS panels
        // are frozen, redrawn and unfrozen instead.
        if (panel instanceof GmsPanelType)
        {
            GmsPanelType gmsPanel = (GmsPanelType) panel;
            if (gmsPanel.getModel() == null)
                return;
            if (init)
                gmsPanel.getModel().setRedrawMode(2);
            else
            {
                GmsModelState msState = gmsPanel.getGmsModelState();
                msState.freeze(true);
                msState.redrawGms();
                msState.freeze(false);
            }
        }
        Component[] child;
        if ((child = panel.getComponents()) == null)
            return;
        for (Component element : child)
        {
            if (element instanceof Container)
                setGmsRedrawMode((Container) element, false);
        }
    }

    void setDisplayServerPaintFlag(boolean flag)
    {
        GmsAppObjectArray nodes;

        if ((nodes = GmsRtViewDisplayServerDs.getAllRtNodes(owner)) == null)
            return;

        for (GmsAppObject obj : nodes)
            setDisplayServerPaintFlag((GmsRtObject) obj, flag);
    }

    static void setDisplayServerPaintFlag(GmsRtObject node, boolean flag)
    {
        GmsAppObject icon;

        if ((icon = node.getIcon()) == null)
            return;

        icon.setGmsVar("__displayServerPaintFlag", flag ? 1 : 0);

        // __useHtmlGrid is set only for nodes that use the table control.
        if (GmsRtViewDisplayConverter.useTableControl(node))
            icon.setGmsVar("__useHtmlGrid", flag ? 1 : 0);
    }

    @Override
    public void markForRedraw(int refreshID)
    {
        super.markForRedraw(refreshID);
    }

    //================== SECTION: methods used externally ===========================

    void resetMinRefreshSec()
    {
        // MAX_VALUE means no interval.
        minRefreshSec = Integer.MAX_VALUE;
    }

    void setMinRefreshSec(int sec)
    {
        // Keeps the smallest positive interval. Zero and negative values are ignored.
        if (sec > 0 && sec < minRefreshSec)
            minRefreshSec = sec;
    }

    boolean isDisplayStale(long clientTime)
    {
        // stale if the display was modified after the client's time
        if (clientTime < modtime)
            return true;

        if (minRefreshSec > 0 && minRefreshSec < Integer.MAX_VALUE)
        {
            // Example: clientTime 10,000 ms with a 5 s interval is stale once the clock passes
            // 15,000 ms.
            if (clientTime + minRefreshSec * 1000 < System.currentTimeMillis())
                // if file refresh time interval has expired, file is stale
                return true;
        }
        return false;
    }

    public String getSessionID()
    {
        // Never returns null.
        if (sessionId != null)
            return sessionId;
        return "";
    }

} //# end of GmsJRtViewDisplayGenPanel class
