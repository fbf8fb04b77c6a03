package com.sl.gmsjrtvhistorian;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Server-side panel for one client display. It renders through its own gen panel and tracks the
 * requested size, the subs, the scroll position and the fx replace state.
 */
public class GmsDisplayServerRtvPanel extends GmsRtViewPanel
{

    //--------- non-inner class instance variables ------------------------------
    GmsDisplayServerAppMgr serverAppMgr;

    long createTime = System.currentTimeMillis();

    // display name
    String displayName;

    // subscriptions
    String subsText;

    /**
     * true for preloaded panels; forces resize mode 1.
     **/
    boolean fixedResize;

    private ReentrantLock panelLock;

    /**
     * dedicated panel for generating images and tables
     **/
    GmsJRtViewDisplayGenPanel genPanel;

    /**
     * requested panel size. Is not reset until another change request comes in.
     **/
    Dimension clientPanelSize;

    /**
     * set to true if the requested size was raised to the model's minimum size.
     **/
    boolean sizeClamped;

    private String panelId;

    boolean extraFlag;

    private String userName;
    private String role;

    private boolean loadingDisplay;
    protected int navNotifyCount;

    /**
     * set by fxReplace and toggled by fxRestore, unless a display is being loaded.
     */
    boolean fxReplaced;

    private String lastScrollPos = "";

    /**
     * constructor: set panel id, session, user and role
     **/
    public GmsDisplayServerRtvPanel(GmsDisplayServerAppMgr serverAppMgr, String panelId, String sessionId,
            String userName, String role, boolean html5Flag)
    {
        super(serverAppMgr, "__panel_" + panelId);
        this.panelId = panelId;
        this.serverAppMgr = serverAppMgr;
        this.userName = userName;
        this.role = role;
        panelLock = new ReentrantLock();

        // Only panels created with the preload session id get fixed resize. The flag is set before
        // setResizeMode so the override below can see it.
        fixedResize = GmsDisplayServerAppMgr.preloadIdPrefix.equals(sessionId);
        if (fixedResize)
            setResizeMode(1);

        genPanel = new GmsJRtViewDisplayGenPanel(this);
        setPanels(new Container(), genPanel, null);
        genPanel.sessionId = sessionId;
        genPanel.addNotify();

        serverAppMgr.historianBody.daemonUi.addImagePanel(genPanel);

        // The html5 property is set only when the client asked for it and the converter has not
        // disabled html5 globally.
        if (html5Flag && !GmsRtViewDisplayConverter.html5Disabled)
            genPanel.putClientProperty("html5_OK", Boolean.TRUE);
    }

    /**
     * records display name and subs, and marks the panel as loading during init.
     **/
    @Override
    public void initMainRTV2(String modelName, String subsList)
    {
        displayName = modelName;
        subsText = subsList;

        // loadingDisplay brackets the load so that fxReplace and fxRestore calls made during it
        // leave fxReplaced unchanged.
        loadingDisplay = true;
        super.initMainRTV2(modelName, subsList);
        loadingDisplay = false;
    }

    @Override
    public void setResizeMode(int mode)
    {
        // Preloaded panels stay in resize mode 1 whatever mode a caller asks for.
        if (fixedResize)
            // fixed-resize panels always use resize mode 1
            mode = 1;
        super.setResizeMode(mode);
    }

    //============  public methods ============================================

    /**
     * change display on this panel.
     *
     * @return false if new display cannot be found.
     **/
    boolean changeDisplay(String modelName, String subsList, boolean fxReplace)
    {
        if (serverAppMgr.historianBody.verbose)
            serverAppMgr.traceMsg("set display on panel " + getPanelId() + ", name=" + modelName + ", subs="
                    + subsList);

        displayName = modelName;
        subsText = subsList;

        // The z-order check is cleared so it runs again for the new display.
        GmsRtViewDisplayConverter.setPanelZOrderCheckedFlag(this, false);

        boolean newDisplay = true;

        try
        {
            loadingDisplay = true;
            setDisplay(modelName, subsList, fxReplace);
        }
        catch (FileNotFoundException e)
        {
            // A missing file for a name starting with "_blank" is not an error and the method
            // still returns true. A null name counts as an error. Both cases fall back to the base
            // model.
            if (modelName == null || !modelName.startsWith("_blank"))
            {
                System.out.println("ERROR: cannot open <" + modelName + ">");
                newDisplay = false;
            }
            setModelName("com.sl.gmsjrtview.m_basemodel");
        }

        loadingDisplay = false;

        // reapply the last requested client size to the new display
        if (clientPanelSize != null)
        {
            // keepCurrent is true so the stored size is reapplied even though it equals the last
            // request. The new display may have a different minimum size.
            setClientPanelSize(clientPanelSize, true);
        }

        // The scroll position is cleared so the next checkScrollPos on the new display reports a
        // change.
        lastScrollPos = "";
        return newDisplay;
    }

    /**
     * set string subs on display.
     **/
    void changeSubs(String subs, boolean setSubsFlag)
    {
        subsText = subs;

        if (serverAppMgr.historianBody.verbose)
        {
            StringBuilder sb;
            (sb = new StringBuilder()).append("set subs on panel ");
            sb.append(getPanelId());
            sb.append(", name=");
            sb.append(displayName);
            sb.append(", subs=");

            GmsRtViewDisplayServerDs.addSubsForTrace(sb, subs);

            serverAppMgr.traceMsg(sb.toString());
        }

        serverAppMgr.setStringAndTableSubs(this, subs, setSubsFlag, null);
    }

    /**
     * Check scroll position. This always updates scroll position variable.
     *
     * @param newPos spec of new position. May be null if no scroll position data is available.
     * @return true if new position does not match previous stored position.
     */
    boolean checkScrollPos(String newPos)
    {
        // Null is treated as empty, so null following "" reports no change.
        if (newPos == null)
            newPos = "";
        boolean change = !newPos.equals(lastScrollPos);
        lastScrollPos = newPos;
        return change;
    }

    String getSessionId()
    {
        return genPanel.getSessionID();
    }

    String getPanelId()
    {
        return panelId;
    }

    /**
     * passes the name to setLayoutPanelName.
     **/
    void setLayoutPnlName(String name)
    {
        super.setLayoutPanelName(name);
    }

    @Override
    public void navNotify()
    {
        navNotifyCount++;
    }

    int getNavNotifyCounter()
    {
        return navNotifyCount;
    }

    /**
     * true if name matches displayName.
     **/
    boolean sameDisplay(String name)
    {
        if (displayName == null)
            return false;
        return sameDisplay(displayName, name);
    }

    /**
     * Names match with or without the ".rtv" suffix, so "main" equals "main.rtv". n2 must not be
     * null.
     */
    static boolean sameDisplay(String n1, String n2)
    {
        if (n2.equals(n1))
            return true;
        if (!n1.endsWith(".rtv"))
            n1 += ".rtv";
        if (!n2.endsWith(".rtv"))
            n2 = n2 + ".rtv";
        return n2.equals(n1);
    }

    boolean sameSubs(String subs2)
    {
        // Identity covers both values being null. Below that, null and "" are treated as equal.
        if (subs2 == subsText)
            return true;
        if (subs2 == null)
        {
            if (subsText.length() == 0)
                return true;
            else
                return false;
        }
        if (subsText == null)
        {
            if (subs2.length() == 0)
                return true;
            else
                return false;
        }
        return subs2.equals(subsText);
    }

    boolean isDisplayStale(long clientTime)
    {
        return genPanel.isDisplayStale(clientTime);
    }

    /**
     * true if this display can be shared with another client.
     **/
    boolean clientsCanShare()
    {
        // Only preloaded panels can be shared. They are shared if the manager shares all displays
        // or if the display uses no session-owned globals.
        if (!fixedResize)
            return false;
        if (serverAppMgr.sharingDisplays)
            return true;
        if (!genPanel.hasGlobalRefs)
            return true;
        return false;
    }

    /**
     * Set display size. If keepCurrent is true the size is applied even if it equals the last request.
     *
     * @return true if panel was reshaped.
     **/
    boolean setClientPanelSize(Dimension newClientPanelSize, boolean keepCurrent)
    {
        // displayName must be set before this call. An rtv_diagram display may handle the resize
        // itself and sets args[2] to report that it did.
        if (displayName.startsWith("rtv_diagram") && rtvManager != null)
        {
            // pass the panel resize request on; args[2] is set true if it was handled
            Object[] args = new Object[3];
            args[0] = newClientPanelSize;
            args[1] = keepCurrent;
            args[2] = false;
            rtvManager.invokeMessage("panel_resized", args);
            if ((Boolean) args[2])
            {
                genPanel.repaintPending = true;
                return true;
            }
        }

        // When the manager refuses, the stored request and sizeClamped keep their old values.
        if (!serverAppMgr.resizable(this))
            return false;

        if (newClientPanelSize == null)
        {
            // clear the requested size
            sizeClamped = false;
            clientPanelSize = null;
            return false;
        }
        // if size is no different from last request, do nothing
        if (keepCurrent || !newClientPanelSize.equals(clientPanelSize))
        {
            Dimension modelResizeMin;

            // The unclamped request is stored, but clamping changes the caller's Dimension.
            // Example: a 300x200 request with a minimum of 400x150 stores 300x200, applies 400x200
            // and sets sizeClamped.
            clientPanelSize = new Dimension(newClientPanelSize);

            sizeClamped = false;
            if ((modelResizeMin = genPanel.getModelResizeMin()) != null)
            {
                if (newClientPanelSize.width < modelResizeMin.width)
                {
                    newClientPanelSize.width = modelResizeMin.width;
                    sizeClamped = true;
                }
                if (newClientPanelSize.height < modelResizeMin.height)
                {
                    newClientPanelSize.height = modelResizeMin.height;
                    sizeClamped = true;
                }
            }
            // The gen panel is resized only when its size actually differs. The method still
            // returns true in that case.
            if (!newClientPanelSize.equals(genPanel.getSize()))
            {
                genPanel.repaintPending = true;
                genPanel.setSize(newClientPanelSize);
            }

            return true;
        }
        return false;
    }

    /**
     * return the icons of all obj_table02 nodes, also searching object grids and composites.
     **/
    ArrayList<GmsAppObject> getAllTableObjects()
    {
        ArrayList<GmsAppObject> tableObjs = new ArrayList();
        GmsNetGraph netGraph = getNetGraph();
        if (netGraph == null)
            return tableObjs;
        // The list is cloned so that appending contained nodes leaves the graph untouched. size()
        // is re-read on each pass, so appended nodes are searched too, including nested grids and
        // composites.
        GmsAppObjectArray nodes = (GmsAppObjectArray) netGraph.getNetNodes().clone();
        for (int i = 0; i < nodes.size(); i++)
        {
            GmsAppObject obj;
            if (!( (obj = nodes.get(i)) instanceof GmsRtNode))
                continue;
            GmsRtNode rtNode = (GmsRtNode) obj;
            String objName = rtNode.getIconName();
            if (objName == null)
                continue;
            // Table icons must match exactly, while object grids match by suffix.
            if (objName.equals("obj_table02"))
                tableObjs.add(rtNode.getIcon());
            else
                if (objName.endsWith("obj_objectgrid"))
                {
                    GmsAppObjectArray contained;
                    if ((contained = (GmsAppObjectArray) rtNode.getGmsArrayVar("__nodes")) != null)
                        nodes.addAll(contained);
                }
                else
                    if (rtNode.isComposite())
                    {
                        GmsRtViewPanel containedPanel;
                        if ((containedPanel = (GmsRtViewPanel) rtNode.getGmsArrayVar("__rtvPanel")) != null
                                && containedPanel.getNetGraph() != null)
                            nodes.addAll(containedPanel.getNetGraph().getNetNodes());
                    }
        }
        return tableObjs;
    }

    /**
     * does nothing for the display server.
     **/
    @Override
    public void packContainerToModel()
    {
    }

    /**
     * local access to panelLock.
     */
    void lock()
    {
        // ReentrantLock: each lock or successful tryLock must be paired with an unlock on the same
        // thread.
        panelLock.lock();
    }

    void unlock()
    {
        panelLock.unlock();
    }

    boolean tryLock()
    {
        return panelLock.tryLock();
    }

    boolean isLocked()
    {
        return panelLock.isLocked();
    }

    boolean isHeldByCurrentThread()
    {
        return panelLock.isHeldByCurrentThread();
    }

    @Override
    public void fxReplace(boolean userActionSource)
    {
        super.fxReplace(userActionSource);
        // fxReplaced is tracked only while the app manager's fxReplace is off.
        if (!appMgr.fxReplace && !loadingDisplay)
            fxReplaced = true;
    }

    @Override
    public void fxRestore()
    {
        super.fxRestore();
        if (!appMgr.fxReplace && !loadingDisplay)
            fxReplaced = !fxReplaced;
    }

    /*
        returns 1 if __fxreplace is true or 1, 2 if __fxreplace_check is true or 1, else 0.
     */
    @Override
    public int getFxReplaceMode()
    {
        // A nonzero mode from the superclass takes precedence over the subs.
        if (super.getFxReplaceMode() != 0)
            return super.getFxReplaceMode();
        String fxState = getSubSimple("__fxreplace");
        // "true" in any case, or exactly "1".
        if ("true".equalsIgnoreCase(fxState) || "1".equals(fxState))
            return 1;
        fxState = getSubSimple("__fxreplace_check");
        if ("true".equalsIgnoreCase(fxState) || "1".equals(fxState))
            return 2;
        return 0;
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public String getRole()
    {
        return role;
    }

} //# end of GmsDisplayServerRtvPanel class
