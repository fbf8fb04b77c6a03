/*
 * Supplies a user interface that shows nothing, for running the historian without a display. Most
 * interface methods have empty bodies or return a fixed value (null, 0, false, true or an empty
 * string), so callers go on without any dialog, menu, window or sound being shown.
 * processMainArguments turns command-line switches into data-server, socket, SSL and
 * display-server flags, and invokeMessageDialog writes messages to standard output. addGmsPanel
 * gives each view panel a detached container and a GmsNullPanel, so the panel can be set up
 * without a window.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrtview.GmsNullPanel;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtview.GmsRtViewUIInt;
import com.sl.gmsjrtview.GmsUserManager;
import com.sl.gmsjrun.GmsRunBody;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

public class GmsJRtViewHistorianDaemonUI implements GmsRtViewUIInt
{
    @Override
    public void processMainArguments(String[] args)
    {
        // Returns at once on an empty array; args must not be null, since its length is read
        // first.
        if (args.length == 0)
            return;

        String arg;

        // Each argument runs through one else-if chain and the first matching branch wins, so a
        // single argument sets at most one group of flags.
        for (int i = 0; i < args.length; i++)
        {
            arg = args[i];
            // The colon form must be tested before the bare "-xmlout" prefix, because "-xmlout:"
            // also starts with "-xmlout" and would otherwise never reach the branch that keeps the
            // file name.
            if (arg.startsWith("-xmlout:"))
            {
                obj_history.dataServerFlag = true;
                // Offset 8 is the length of "-xmlout:", so "-xmlout:hist.xml" stores "hist.xml"; a
                // bare "-xmlout:" stores an empty string.
                obj_history.dataServerFilename = arg.substring(8);

            }
            else
                if (arg.startsWith("-xmlout"))
                {
                    obj_history.dataServerFlag = true;

                }
                else
                    if (arg.startsWith("-dataout:"))
                    {
                        obj_history.dataServerFlag = true;
                        // Offset 9 skips "-dataout:", so "-dataout:out.txt" stores "out.txt"; as
                        // above, the colon form is checked before the bare prefix.
                        obj_history.dataServerFilename = arg.substring(9);

                    }
                    else
                        if (arg.startsWith("-dataout"))
                        {
                            obj_history.dataServerFlag = true;

                        }
                        else
                            if (arg.startsWith("-socket"))
                            {
                                // Any argument beginning with "-socket" turns on both data-server
                                // and socket output.
                                obj_history.dataServerFlag = true;
                                obj_history.dataSocketFlag = true;

                            }
                            else
                                if (arg.equals("-ssl"))
                                {
                                    // Only the exact string "-ssl" matches; it also implies socket
                                    // output and sets the static useSsl flag on
                                    // GmsRtViewDataServer.
                                    obj_history.dataServerFlag = true;
                                    obj_history.dataSocketFlag = true;
                                    GmsRtViewDataServer.useSsl = true;
                                }
                                else
                                    if (arg.startsWith("-port"))
                                    {
                                        // Depends on argument order: "-port" enables socket output
                                        // only if an earlier argument already set dataServerFlag,
                                        // so "-xmlout -port" enables sockets but "-port -xmlout"
                                        // does not; the port value itself is not read here.
                                        if (obj_history.dataServerFlag)
                                            obj_history.dataSocketFlag = true;
                                    }
                                    else
                                        if (arg.startsWith("-image"))
                                            GmsRtViewHistorianBody.displayServerFlag = true;
                                        else
                                            if (arg.startsWith("-display"))
                                            {
                                                // Both "-image" and "-display" set the same static
                                                // displayServerFlag that GmsJRtViewHistorian.main
                                                // checks when choosing between a panel and a frame.
                                                GmsRtViewHistorianBody.displayServerFlag = true;
                                            }
        }
    }

    //=======================================================================
    //============== INTERFACE IMPLEMENTATION SECTION: ======================
    //=======================================================================

    public void setBody(GmsRtViewHistorianBody body)
    {
    }

    @Override
    public void makeMainFrame(GmsRunFrame frame)
    {
    }

    /**
     * No frame is created; callers receive null.
     */
    public Frame makeFrame()
    {
        return null;
    }

    public void addGmsPanel(GmsRtViewPanel panel)
    {
        GmsNullPanel cp;

        cp = new GmsNullPanel();
        // The panel gets a fresh, unparented Container and a new GmsNullPanel, with null as the
        // third argument, in place of real Swing components.
        panel.setPanels(new Container(), cp, null);
    }

    public void makeTabPanels()
    {
        GmsNullPanel panel;

        panel = new GmsNullPanel();

    }

    public void refresh()
    {
    }

    public void refreshFileList()
    {
    }

    /**
     * Returns null, while the three-argument overload returns an empty string, so the no-selection
     * value a caller sees depends on the overload it uses.
     */
    public String invokeFileDialog(Frame parent)
    {
        return null;
    }

    @Override
    public int invokeConfirmDialog(String s)
    {
        // Always reports 0 without asking, so callers take whatever branch 0 selects.
        return 0;
    }

    @Override
    public void invokeMessageDialog(String msg)
    {
        // Messages the GUI would show in a dialog go to standard output instead.
        System.out.println(msg);
    }

    @Override
    public void invokeLoginDialog(GmsUserManager manager)
    {
    }

    public void writeLine(String s)
    {
    }

    public void clearConsole()
    {
    }

    @Override
    public void updateUI(int id)
    {
    }

    void addImagePanel(Component panel)
    {

    }

    @Override
    public void setBody(GmsRunBody rb)
    {

    }

    @Override
    public void processAppletParameters(Applet applet)
    {

    }

    @Override
    public void startApplication()
    {

    }

    @Override
    public void stopApplication()
    {

    }

    @Override
    public void makeFrame(GmsRunFrame frame, Frame f)
    {

    }

    @Override
    public void makePanels(GmsRunPanel body)
    {

    }

    @Override
    public Object addPopupMenus(Container p, ActionListener listener)
    {
        return null;
    }

    @Override
    public void doPopup(Object oMenu, MouseEvent e, String s)
    {
    }

    @Override
    public void setControlDialogState(boolean state)
    {

    }

    @Override
    public void updateControlDialog(int gmsObjId)
    {

    }

    @Override
    public void invokeOverviewWindow(GmsPanelType panel, double queryBase, boolean isPb)
    {

    }

    @Override
    public void closeOverviewWindow()
    {

    }

    @Override
    public void redrawOverviewPanel()
    {

    }

    @Override
    public void raiseWindow(Window w)
    {

    }

    @Override
    public String invokeFileDialog(int OPEN_FLAG, Window parent, String oldFile)
    {
        return "";
    }

    @Override
    public boolean invokeInformationDialog(String head, String msga, String msgb, String msgc)
    {
        // Always true, as if the user accepted the information dialog.
        return true;
    }

    @Override
    public void invokeAboutDialog()
    {

    }

    @Override
    public boolean playSoundFile(URL soundURL)
    {
        // False tells callers that no sound was played.
        return false;
    }

    @Override
    public void makeSecondaryPanels(GmsNetRunPanel menuBarDisp, GmsNetRunPanel fillDisp, String soundDir)
    {

    }

    @Override
    public GmsRtViewPanel getDefaultPrintPanel()
    {
        return null;
    }

    @Override
    public Object makeStandardMenu(GmsNetRunPanel component, ActionListener listener)
    {
        return null;
    }

    @Override
    public void initializeZoomPanItems(Object oMenu, Object oJMenuItem)
    {
    }

    @Override
    public void initializeEditItems(Object oMenu, Object oJMenuItem)
    {
    }

    @Override
    public void initializeObjectItems(Object oMenu, Object oJMenuItem)
    {
    }

    @Override
    public void initializePdfItems(Object oMenu, Object oJMenuItem)
    {
    }

    @Override
    public void updateZoomPanItems(Object oMenu, MouseEvent e)
    {
    }

    @Override
    public void updateEditItems(Object oMenu, MouseEvent e)
    {
    }

    @Override
    public void updateObjectItems(Object oMenu, MouseEvent e)
    {
    }

    @Override
    public void updatePdfItems(Object oMenu, MouseEvent e)
    {
    }

    public Vector updateConfigPanelOptions()
    {
        // Returns null rather than an empty Vector, so callers get no option list.
        return null;
    }

    public void updateConfigFileList(Vector<GmsRtViewHistorianBody.histDisplay> v)
    {
    }

    @Override
    public void makeTabbedPanel(int hPanelOffset)
    {
    }

    @Override
    public void makePanelsForTab(String panelName, GmsRtViewPanel panel)
    {
    }

    @Override
    public void selectTab(GmsRtViewPanel panel)
    {
    }

    @Override
    public void selectCard(GmsRtViewPanel panel)
    {
    }

    @Override
    public void selectTreeNode(GmsRtViewPanel panel)
    {
    }

    @Override
    public void setModalFlag(boolean flag)
    {
    }

    /**
     * setModalFlag stores nothing, so this is false in every case.
     */
    @Override
    public boolean getModalFlag()
    {
        return false;
    }

    @Override
    public void readConfigFile(String rel)
    {
    }
}
