/*
 * Declares the operations a GUI front end supplies on top of GmsRunUIInt: file, information, about
 * and login dialogs, sound playback, building the main frame and secondary panels, standard and
 * context menus, tabbed and card navigation, a modal flag, reading a config file and refreshing
 * the UI by mode.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunUIInt;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;

/** UI methods used when GMS is running in GUI mode */
public interface GmsRtViewUIInt extends GmsRunUIInt {

    /**
     * Returns a String; which string that is, and what a cancelled dialog yields, are left to the
     * implementation.
     */
    public abstract String invokeFileDialog(int style,
        Window parentWindow, String startDir);

    public abstract boolean invokeInformationDialog(
        String title, String vers, String javaVers, String copyright
    );

    public abstract void invokeAboutDialog();

    public abstract void invokeLoginDialog(GmsUserManager userManager);

    public abstract boolean playSoundFile(URL url);

    public abstract void makeMainFrame(GmsRunFrame primary);

    public abstract void makeSecondaryPanels(GmsNetRunPanel primary,
        GmsNetRunPanel secondary, String xml);

    public abstract GmsRtViewPanel getDefaultPrintPanel();

    /**
     * The menu comes back as Object, so callers keep it untyped and hand it to the initialize and
     * update methods below.
     */
    public abstract Object makeStandardMenu(GmsNetRunPanel panel,
        ActionListener listener);

    /**
     * The menu and bar parameters are typed Object, so each implementation must cast them to its
     * own toolkit classes.
     */
    public abstract void initializeZoomPanItems(Object menu, Object bar);

    public abstract void initializeEditItems(Object menu, Object bar);

    public abstract void initializeObjectItems(Object menu, Object bar);

    public abstract void initializePdfItems(Object menu, Object bar);

    /**
     * The update methods receive the triggering MouseEvent, so menu items can be adjusted to the
     * position or modifiers of that click.
     */
    public abstract void updateZoomPanItems(Object menu, MouseEvent e);

    public abstract void updateEditItems(Object menu, MouseEvent e);

    public abstract void updateObjectItems(Object menu, MouseEvent e);

    public abstract void updatePdfItems(Object menu, MouseEvent e);

    public abstract void makeTabbedPanel(int type);

    public abstract void makePanelsForTab(String name,
        GmsRtViewPanel panel);

    public abstract void selectTab(GmsRtViewPanel panel);

    public abstract void selectCard(GmsRtViewPanel panel);

    public abstract void selectTreeNode(GmsRtViewPanel panel);

    /**
     * Together with getModalFlag, this is a plain setter and getter pair for a flag that
     * implementations store.
     */
    public abstract void setModalFlag(boolean modal);

    public abstract boolean getModalFlag();

    public abstract void readConfigFile(String fileName);

    public abstract void updateUI(int mode);

}
