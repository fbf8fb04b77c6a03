/*
 * Builds and drives the Swing user interface of the runtime viewer: frames, scroll panels, the
 * logo strip, pulldown and context menus, tab and card containers, and the modal dialogs the body
 * object asks for. Startup flags from command-line arguments or applet parameters are read first
 * and change later construction (menus off, logo off, a redraw option). Each make*Panels method
 * wraps a new GmsJScrollPanel and attaches a popup menu. The primary panel is recorded in
 * mainPanel, which later code splits, tabs, prints from or reloads. Menu commands go to the run
 * panel or back here through actionPerformed, and per-display context items added before a popup
 * shows are removed when it hides.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsJNetRunUI;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.Gms2DPrint;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * Serves as its own ActionListener for the print and MRU commands, as the tab pane's
 * ChangeListener, and as the PopupMenuListener that strips display context items from a menu once
 * it closes.
 */
public class GmsJRtViewUI extends GmsJNetRunUI implements GmsRtViewUIInt,ActionListener,ChangeListener,PopupMenuListener
{
    /**
     * Cleared by the -nomenus argument; when false, both addNetPulldownMenus variants return
     * before any menu bar is built.
     */
    protected boolean menusEnabled = true;
    /**
     * Class name looked up by reflection in addNetPopupMenus; after one ClassNotFoundException the
     * flag below stops further lookups, and the default NetRunPopupMenu is used from then on.
     */
    public String customJPopupMenuClassName = "MyJPopupMenu";
    protected boolean customJPopupMenuTestedAndFailed = false;

    /**
     * Lazily built .rtv filter, reused by every invokeFileDialog call whose caller passes no
     * filter of its own.
     */
    protected FileFilter ff;

    /**
     * Set only for the body's primary run panel; secondary panels, tabs, default printing and
     * reloading all add to or inspect it, and most of those methods return early while it is null.
     */
    public JPanel mainPanel;	// initialized in makeNetRunPanels
    
    /**
     * Set by an argument starting with -n576 or by a non-empty n576 applet parameter; when true,
     * makeNetRunPanels adds no LogoPanel.
     */
    protected boolean noLogo = false;

    /**
     * Clearing the flag makes a File menu built later leave Open disabled and omit the MRU list;
     * an Open item that already exists is disabled directly.
     */
    void disableFileOpen()
    {
        fileOpenEnabled = false;
        if (openFileItem != null) openFileItem.setEnabled(false);
    }

    JMenuItem openFileItem = null;	// initialized in setupFileMenu
    JMenuItem printItem = null;

    /**
     * Created at most once by getCustomDialogHandler; when present it takes over file dialogs from
     * the built-in chooser.
     */
    protected GmsJRtViewCustomDialogHandler customDialogHandler;
    /**
     * Records that the reflective lookup has been tried, so a missing handler class is not
     * searched for again on every file dialog.
     */
    private boolean customDialogHandlerLoaded;
    public static String customDialogHandlerClassName = "MyDialogHandler";

    /**
     * Matching uses startsWith, so any argument carrying one of these prefixes counts. A bare
     * -opt_jpanel_redraw or one ending in ":true" turns the drawing option on, and any other
     * suffix such as ":false" turns it off. Each argument that matches none of these passes the
     * whole array to the superclass, once per such argument.
     */
    @Override
    public void processMainArguments(String args[])
    {
        if (args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-nomenus")) {
                menusEnabled = false;
            } else if (arg.startsWith("-n576")) {
                noLogo = true;
            } else if (arg.startsWith("-opt_jpanel_redraw")) {
                GmsJScrollPanel.OPT_DRAWING_ENABLED = (arg.equals("-opt_jpanel_redraw") || arg.endsWith(":true"));
            } else {
                super.processMainArguments(args);
            }
        }
    }

    /**
     * Any non-empty n576 value, even "false", turns the logo off. opt_jpanel_redraw goes through
     * Boolean.valueOf, so only "true" in any letter case enables the option. The superclass then
     * reads its own parameters.
     */
    @Override
    public void processAppletParameters(Applet applet)
    {
        String param = applet.getParameter("n576");
        if (param != null && param.length() > 0) {
            noLogo = true;
        }
        param = applet.getParameter("opt_jpanel_redraw");
        if (param != null && param.length() > 0) {
            GmsJScrollPanel.OPT_DRAWING_ENABLED = Boolean.valueOf(param);
        }
        
        super.processAppletParameters(applet);
    }
    /**
     * The frame is created hidden and handed to the run frame; showing it is left to later code.
     */
    @Override
    public void makeMainFrame(GmsRunFrame runframe)
    {
        JFrame frame = new JFrame();
        frame.setVisible(false);
        runframe.setFrame(frame);
    }
    /**
     * After the superclass builds the window, a JFrame gets the image from the app manager as its
     * icon when one is returned. Pulldown menus are added only for the body's main run panel when
     * no network editor is attached, so secondary and editing frames get no menu bar.
     */
    @Override
    public void makeFrame(GmsRunFrame runframe, Frame frame_in)
    {
        if (runframe == null) return;
        super.makeFrame(runframe, frame_in);
        Window frame = runframe.getWindow();
        if (frame instanceof JFrame) {
            Image icon = ((GmsRtViewBody)body).appMgr.getn9ociniw();
            if (icon != null) runframe.getFrame().setIconImage(icon);
        }
        
        GmsRunPanel panel = runframe.getRunPanel();
        if (panel == body.runPanel && ((GmsNetRunPanel)panel).netEditor == null) {
            addNetPulldownMenus((JFrame)frame, panel);
        }
    }
    /**
     * Gives an editing panel the same structure as makeNetRunPanels (scroll panel at the center of
     * a BorderLayout panel, plus a popup), without the logo wrapper and without recording
     * mainPanel. The keep-aspect flag is the inverse of the app manager's relaxAspect.
     */
    @Override
    protected void makeNetEditPanels(GmsNetRunPanel runPanel)
    {
        JPanel mainPanel, mainPanel_inner;
        GmsJScrollPanel gms_inner;
        mainPanel_inner = new GmsJScrollPanel(2, ((GmsRtViewBody)body).appMgr.getResizeMode());
        ((GmsJScrollPanel)mainPanel_inner).setKeepAspectFlag(!((GmsRtViewBody)body).appMgr.relaxAspect);
        gms_inner = (GmsJScrollPanel)mainPanel_inner;
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(mainPanel_inner, BorderLayout.CENTER);
        runPanel.setPanels(mainPanel, gms_inner, null);
        Object popupMenu = addNetPopupMenus(runPanel, gms_inner, runPanel);
        runPanel.setPopup(popupMenu);
    }
    /**
     * For the main run panel the result nests three levels: an outer BorderLayout wrapper, then
     * this.mainPanel, then the GmsJScrollPanel at its center. runPanel.mainPanel ends up pointing
     * at the outer wrapper. getDefaultPrintPanel walks this nesting, so changing it here requires
     * changing that method too.
     */
    @Override    // GmsJNetRunUI
    protected void makeNetRunPanels(GmsNetRunPanel runPanel)
    {
        // In an applet the owner applet's input method is set to the default locale here, because
        // addNetPulldownMenus for applets does not do it.
        if (GMS.isApplet()) initializeInputMethod(GMS.getOwnerApplet());

        JPanel mainPanel, mainPanel_inner;
        GmsJScrollPanel gms_inner;
        mainPanel_inner = new GmsJScrollPanel(2, ((GmsRtViewBody)body).appMgr.getResizeMode());
        ((GmsJScrollPanel)mainPanel_inner).setKeepAspectFlag(!((GmsRtViewBody)body).appMgr.relaxAspect);
        gms_inner = (GmsJScrollPanel)mainPanel_inner;
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(mainPanel_inner, BorderLayout.CENTER);
        runPanel.setPanels(mainPanel, gms_inner, null);
        Object popupMenu = addNetPopupMenus(runPanel, gms_inner, runPanel);
        runPanel.setPopup(popupMenu);
        if (runPanel != body.runPanel) return;	// keep the rest for the main panel
        // The middle panel becomes this.mainPanel; secondary panels, tab panes and reloads are
        // attached to it rather than to the outer wrapper.
        this.mainPanel = (JPanel)runPanel.mainPanel;
        mainPanel_inner = new JPanel();
        mainPanel_inner.setLayout(new BorderLayout(0, 0));
        mainPanel_inner.add(this.mainPanel, BorderLayout.CENTER);
        // put logo in bottom panel; give it the entire console width to draw
        if (!noLogo) {
            JPanel logoPanel = (JPanel)new LogoPanel(runPanel);
            logoPanel.setBackground(Color.white);
            mainPanel_inner.add(logoPanel, BorderLayout.SOUTH);
        }
        // The run panel's top component is swapped for the wrapper, so whatever places
        // runPanel.mainPanel in a window places the logo strip along with it.
        runPanel.mainPanel = (JComponent)mainPanel_inner;
        mainPanel_inner.validate();
    }
    /**
     * Returns without doing anything until the main run panel exists. On the first call mainPanel
     * still uses a plain BorderLayout with one child, the primary scroll panel; that child is
     * detached, the layout is replaced by GmsBorderLayout and the child is put back at CENTER.
     * Later calls find GmsBorderLayout already set and only add the new panel with the caller's
     * constraint.
     */
    @Override
    public void makeSecondaryPanels(GmsNetRunPanel parentPanel, GmsNetRunPanel runPanel, String constraint)
    {
        if (mainPanel == null) return;
        JPanel mainPanel_inner;
        GmsJScrollPanel gms_inner;
        mainPanel_inner = new GmsJScrollPanel(0, 
                ((GmsRtViewBody)body).appMgr.getResizeMode());
        ((GmsJScrollPanel)mainPanel_inner).setKeepAspectFlag(!(((GmsRtViewBody)body).appMgr.relaxAspect));
        gms_inner = (GmsJScrollPanel)mainPanel_inner;
        runPanel.setPanels((JComponent)mainPanel_inner, gms_inner, null);
        Object popupMenu = addNetPopupMenus(runPanel, gms_inner, runPanel);
        runPanel.setPopup(popupMenu);
            if (mainPanel.getLayout() instanceof GmsBorderLayout == false) {
                // Not exactly one child means the layout cannot be swapped safely; the error is
                // printed and the new panel is still added under the existing layout.
                if (mainPanel.getComponentCount() !=1) 
                    System.err.println("ERROR: makeSecondaryPanels, mainPanel already has multiple children");
                else {
                    Component child = mainPanel.getComponent(0);
                    // replace BorderLayout with GmsBorderLayout
                    mainPanel.remove(0);
                    mainPanel.setLayout(new GmsBorderLayout());
                    // reattach primary panel
                    mainPanel.add(child, BorderLayout.CENTER);
                }
            }
        // Both panels are validated so the new child is laid out at once rather than on the next
        // layout pass.
        mainPanel.add(mainPanel_inner, constraint);
        mainPanel_inner.validate();
        mainPanel.validate();
    }
    // makeSimplePanels - intended for tabbedPane & cardLayout
    public void makeSimplePanels(GmsRtViewPanel gmsPanel) {
        JPanel mainPanel_inner;
        GmsJScrollPanel gms_inner;
        mainPanel_inner = new GmsJScrollPanel(2, ((GmsRtViewBody)body).appMgr.getResizeMode());
        ((GmsJScrollPanel)mainPanel_inner).setKeepAspectFlag(!((GmsRtViewBody)body).appMgr.relaxAspect);
        gms_inner = (GmsJScrollPanel)mainPanel_inner;
        gmsPanel.setPanels((JComponent)mainPanel_inner, gms_inner, null);
        Object popupMenu = addNetPopupMenus(gmsPanel, gmsPanel.getMainPanel(), gmsPanel);
        gmsPanel.setPopup(popupMenu);
    }
    /**
     * Finds the run panel currently on screen by inspecting the layout mainPanel uses.
     * BorderLayout: take the center child, descend once more if that child also uses BorderLayout,
     * and take the selected tab if the result is the tab pane. GridLayout: take the first child.
     * CardLayout: take the card recorded by selectCard. A component that is not itself a
     * GmsPanelType is assumed to hold one as its first child, and that panel is mapped back to its
     * run panel.
     */
    @Override
    public GmsRtViewPanel getDefaultPrintPanel() {
        if (mainPanel == null) return null;
        JComponent comp = null;
        LayoutManager layout = mainPanel.getLayout();
        if (layout instanceof BorderLayout) {
            comp = (JComponent)((BorderLayout)layout).getLayoutComponent(BorderLayout.CENTER);
            // After makeTabbedPanel, the center child is the inner BorderLayout panel holding the
            // tab pane, so this step reaches the JTabbedPane.
            if (comp.getLayout() instanceof BorderLayout) {
                // see makeNetRunPanels() above
                comp = (JComponent)((BorderLayout)comp.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            }
            if (comp instanceof JTabbedPane) {
                comp = (JComponent)tabbedPanel.getSelectedComponent();
            }
        } else if (layout instanceof GridLayout) {
            comp = (JComponent)mainPanel.getComponent(0);
        } else if (layout instanceof CardLayout) {
            comp = curPanelInCard;
        }
        if (comp != null) {
            GmsPanelType panelType = null;
            if (comp instanceof GmsPanelType) {
                panelType =  (GmsPanelType)comp;
            } else {
                panelType =  (GmsPanelType)comp.getComponent(0);
            }
            return (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(panelType);
        }
        return null;
    }
    // addNetPulldownMenus() - menus for the main viewport
    public void addNetPulldownMenus(JFrame frame, GmsRunPanel runPanel)
    {
        initializeInputMethod(frame);
        if (!menusEnabled) return;
        JMenuBar menubar = new JMenuBar();
        addPulldowns(menubar, runPanel);
        frame.setJMenuBar(menubar);
    }
    // addNetPulldownMenus() - menus for the applet
    public void addNetPulldownMenus(JApplet applet, GmsRunPanel runPanel)
    {
        if (!menusEnabled) return;
        JMenuBar menubar = new JMenuBar();
        addPulldowns(menubar, runPanel);
        applet.setJMenuBar(menubar);
    }
    /*********************************************************************************************
    /* addPulldowns() - add pulldown menu items to the given menubar
    /***********************************************************************************/

    private boolean fileOpenEnabled = true;
    /**
     * When true, stateChanged deactivates the panel of the tab being left, deletes its objects and
     * clears its file name.
     */
    boolean closeTabPanelsOnSwitch;	// default false
    private JMenu fileMenu;	// referenced in updateUI (mru list)
    /**
     * Kept so updateUI can rebuild the File menu with the same listener after the MRU list
     * changes.
     */
    private ActionListener fileMenuListener;

    /**
     * Builds File, View, Tools and Help in that order. View and Help commands go to the run panel
     * as action commands. The pause item is a checkbox whose command travels as its component name
     * to the body, which listens as an ItemListener.
     */
    private void addPulldowns(JMenuBar menubar, ActionListener runPanel)
    {
        JMenu menu;
        
        fileMenu = menu = new JMenu(GmsRtViewBody.getResourceString("m_File"));
        fileMenuListener = runPanel;
        setupFileMenu(menu, fileMenuListener);
        menubar.add(menu);
        
        // view menu
        
        menu = new JMenu(GmsRtViewBody.getResourceString("m_View"));
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_View_ZoomIn"), "zoominout_mode", runPanel);
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_View_ZoomOut"), "zoomout_mode", runPanel);
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_View_ZoomRect"), "zoomrect_mode", runPanel);
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_View_Pan"), "pan_grabber_mode", runPanel);
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_View_100"), "reset_view", runPanel);
        menubar.add(menu);
        
        // tools menu
        
        menu = new JMenu(GmsRtViewBody.getResourceString("m_Tools"));
        addJChkMenuItem(menu, GmsRtViewBody.getResourceString("m_Tools_PauseDisplay"), "pause_display", body);
        menubar.add(menu);
        
        // help menu
        
        menu = new JMenu(GmsRtViewBody.getResourceString("m_Help"));
        addJMenuItem(menu, GmsRtViewBody.getResourceString("m_Help_About"), "about_dialog", runPanel);
        menubar.add(menu);
    }
    /**
     * Builds, in order: Open with the O accelerator, Print with P (sent to this class), the PDF
     * export submenu, then, outside applets only, the MRU list when opening is enabled and Exit
     * except on Mac OS X. updateUI calls this again after emptying the menu, so it must build the
     * whole menu from nothing.
     */
    private void setupFileMenu(JMenu menu, ActionListener runPanel) {
        JMenuItem menu_item;
        
        int mask = 0;
        // The platform's menu shortcut modifier, Ctrl on most systems and Command on macOS; mask
        // starts at 0, so it ends up equal to that modifier alone.
        int default_mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        mask |= default_mask;
        openFileItem = menu_item = addJMenuItem(menu, GmsRtViewBody.getResourceString("m_File_Open"), "open_netview", runPanel);
        menu_item.setEnabled(fileOpenEnabled);
        menu_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, mask));
        
        menu.addSeparator();
        // Print is routed to this class rather than the run panel, so actionPerformed prints the
        // body's main run panel.
        printItem = menu_item = addJMenuItem(menu, GmsRtViewBody.getResourceString("m_File_Print"), "print", this);
        menu_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, mask));
        
        menu.addSeparator();
        JMenu pdfMenu = new JMenu(GmsRtViewBody.getResourceString("m_File_PdfExport"));
        addJMenuItem(pdfMenu, GmsRtViewBody.getResourceString("m_File_PdfReport"), "export_pdf_report", runPanel);
        addJMenuItem(pdfMenu, GmsRtViewBody.getResourceString("m_File_PdfDisplay"), "export_pdf_display", runPanel);
        menu.add(pdfMenu);

        if (!GMS.isApplet()) {
            if (fileOpenEnabled) addMruList(menu, runPanel);
            if (!GmsJRtView.MAC_OS_X) {
                menu.addSeparator();
                addJMenuItem(menu, GmsRtViewBody.getResourceString("m_File_Exit"), "exit", runPanel);
            }
        }
    }
    /**
     * Shows at most getMruListSize entries, bounded by the stored paths: a size setting of 8 with
     * 3 stored paths yields 3 items. With none, not even the separator is added. Each item's label
     * is shortened, while its component name keeps the full path, which actionPerformed reads
     * back.
     */
    protected void addMruList(JMenu fileMenu, ActionListener listener) {
        GmsRtViewBody body = (GmsRtViewBody)this.body;
        Vector v = body.getMruList();
        int n = body.getMruListSize();
        n = Math.min(n, v.size());
        if (n <= 0) return;
        fileMenu.addSeparator();
        for (int i = 0; i < n; i++) {
            String path = (String)v.get(i);
            JMenuItem item = addJMenuItem(fileMenu, labelFromPath(path), "open_MRU_file", this);
            item.setName(path);
        }
    }
    /**
     * Paths of 40 characters or fewer are returned unchanged. Longer ones keep the file name plus
     * as many whole trailing directories as fit within 40 including a 4-character prefix. For
     * "/opt/app/config/monitoring/displays/plant_overview.rtv" (54 characters) the suffix starts
     * as "plant_overview.rtv" (18); "displays" fits since 18+8+4=30, giving 27 characters;
     * "monitoring" does not, since 27+10+4=41. The label is ".../displays/plant_overview.rtv".
     */
    private String labelFromPath(String path) {
        int maxLen = 40;
        if (path.length() <= maxLen) return path;
        String suffix = "";
        
        String sep;
        try { sep = System.getProperty("file.separator"); }
        catch (Exception e) { System.out.println("Cannot access system property 'file.separator'"); return path; }
        int n = path.lastIndexOf(sep);
        suffix = path.substring(n+1);
        String prefix = path.substring(0, n);
        // a backslash separator must be escaped for the regular expression split
        String regex = sep;
        if (sep.equals("\\")) regex = "\\\\";
        String segments[] = prefix.split(regex);
        final int overhead = 4;	// ".../" or "...\\"
        // The loop stops at the first directory that does not fit, so the label keeps a contiguous
        // run of trailing directories rather than skipping over a long one.
        for (int i = segments.length - 1; i >= 0 && suffix.length() + segments[i].length() + overhead <= maxLen; i--) {
            suffix = segments[i] + sep + suffix;
        }
        return "..."+sep+suffix;
    }
    /**
     * Creates an item that sends the given command string to the listener and appends it to the
     * menu; callers keep the returned item to enable, disable or name it later.
     */
    protected JMenuItem addJMenuItem(JMenu menu, String label, String command, ActionListener listener)
    {
        JMenuItem menu_item;
        menu_item = new JMenuItem(label);
        menu_item.setActionCommand(command);
        menu_item.addActionListener(listener);

        menu.add(menu_item);

        return menu_item;
    }
    /**
     * The command is stored as the component name, not as an action command, because an
     * ItemListener receives item events with no command string. The item starts unchecked.
     */
    protected JCheckBoxMenuItem addJChkMenuItem(JMenu menu, String label, String command, ItemListener listener)
    {
        JCheckBoxMenuItem chk_item;
        chk_item = new JCheckBoxMenuItem(label);
        chk_item.setState(false);
        chk_item.setName(command);
        chk_item.addItemListener(listener);

        menu.add(chk_item);

        return chk_item;
    }
    // addNetPopupMenus() - context menus for detail and nested viewports

    @Override
    public Object addNetPopupMenus(GmsNetRunPanel netRunPanel, Container parent, 
            ActionListener listener)
    {
        // A null parent yields no popup. Otherwise a custom popup class is tried first, and if it
        // is unavailable a default NetRunPopupMenu is built; the popup is added as a child of the
        // parent and returned so the caller can store it with setPopup and later pass it to
        // doPopup.
        if (parent == null) return null;
        
        // custom popup menu class, if present
        
        JPopupMenu netRunPopup = null;
        // Only ClassNotFoundException is caught; any other failure while creating or initializing
        // the custom menu propagates to the caller.
        if (this.customJPopupMenuTestedAndFailed == false) try {
            GmsJRtViewCustomPopupMenu customPopup = 
                (GmsJRtViewCustomPopupMenu)GMS.newObjectByClassName(customJPopupMenuClassName);
            customPopup.setUI(this);
            customPopup.initialize(((GmsRtViewBody)body).appMgr, netRunPanel, listener);
            netRunPopup = customPopup;
        } catch (ClassNotFoundException e) {
            customJPopupMenuTestedAndFailed = true;
        }
        
        // if none found, use default
        
        if (netRunPopup == null) netRunPopup = new NetRunPopupMenu(netRunPanel, listener);

        parent.add(netRunPopup);
        return netRunPopup;
    }
    /**
     * Before a custom or default menu is shown, the display's context buttons are inserted into
     * it; the default menu also passes its panel and drill-down item along. Popup objects of any
     * other type are handed to the superclass.
     */
    @Override
    public void doPopup(Object popup, MouseEvent event, String name)
    {
        if (popup == null) return;
        if (popup instanceof GmsJRtViewCustomPopupMenu) {
            GmsJRtViewCustomPopupMenu customPopup = (GmsJRtViewCustomPopupMenu)popup;
            addDisplayContextItems(customPopup, null, null, null);
            customPopup.show(event);
        } else if (popup instanceof NetRunPopupMenu) {
            NetRunPopupMenu netRunPopup = (NetRunPopupMenu)popup;
            addDisplayContextItems(netRunPopup, netRunPopup.panel, netRunPopup.drilldown_item, null);
            netRunPopup.show(event);
        } else {
            super.doPopup(popup, event, name);
        }
    }
    /**
     * Built with the initialize flag off, so the menu starts empty and the caller can fill
     * sections into a popup of its choice through the initialize* methods below.
     */
    @Override
    public Object makeStandardMenu(GmsNetRunPanel netRunPanel, ActionListener listener) {
        return new NetRunPopupMenu(netRunPanel, listener, false);
    }
    /**
     * These delegates cast the menu to NetRunPopupMenu, so the menu argument must come from
     * makeStandardMenu or addNetPopupMenus' default branch.
     */
    @Override
    public void initializePdfItems(Object menu, Object popup) {
        ((NetRunPopupMenu)menu).initializePdfItems((JPopupMenu)popup);
    }
    @Override
    public void initializeZoomPanItems(Object menu, Object popup) {
        ((NetRunPopupMenu)menu).initializeZoomPanItems((JPopupMenu)popup);
    }
    @Override
    public void initializeEditItems(Object menu, Object popup) {
        ((NetRunPopupMenu)menu).initializeEditItems((JPopupMenu)popup);
    }
    @Override
    public void initializeObjectItems(Object menu, Object popup) {
        ((NetRunPopupMenu)menu).initializeObjectItems((JPopupMenu)popup);
    }
    @Override
    public void updateZoomPanItems(Object menu, MouseEvent event) {
        ((NetRunPopupMenu)menu).updateZoomPanItems(event);
    }
    @Override
    public void updateEditItems(Object menu, MouseEvent event) {
        ((NetRunPopupMenu)menu).updateEditItems(event);
    }
    @Override
    public void updateObjectItems(Object menu, MouseEvent event) {
        ((NetRunPopupMenu)menu).updateObjectItems(event);
    }
    @Override
    public void updatePdfItems(Object menu, MouseEvent event) {
        ((NetRunPopupMenu)menu).updatePdfItems(event);
    }
    /**
     * Selects the input method matching the default locale; a component without an input context
     * is left unchanged.
     */
    void initializeInputMethod(Component component) {
        Locale locale = Locale.getDefault();
        InputContext context = component.getInputContext();
        if (context != null) context.selectInputMethod(locale);
    }
    /**
     * Default context menu with object, edit, zoom/pan and PDF sections built once. Each show runs
     * update, which enables, hides or reveals items according to the current network object and
     * the clicked panel, and may swap in a separate Save/Cancel menu while a table is being
     * edited.
     */
    public class NetRunPopupMenu extends JPopupMenu
    {
        GmsNetRunPanel panel;
        private ActionListener listener;
        public NetRunPopupMenu(GmsNetRunPanel runPanel, ActionListener listener_in) {
            this(runPanel, listener_in, true);
        }
            
        public NetRunPopupMenu(GmsNetRunPanel runPanel, ActionListener listener_in, boolean initializeFlag) {
            panel = runPanel;
            listener = listener_in;
            // With the flag off nothing is built, and the item fields stay null until the
            // initialize methods are called.
            if (initializeFlag) {
                initializeObjectItems(this);
                initializeEditItems(this);
                initializeZoomPanItems(this);
                initializePdfItems(this);
            }
        }

        /**
         * Set by updateEditItems while a table edit is in progress; show displays this menu
         * instead of the main one. It is reset at the start of every updateEditItems call.
         */
        private JPopupMenu pendingMenu = null;
   
        public JMenuItem command_item, drilldown_item, pan_item, home_item;
        public JMenuItem copy_cell_item;
        public JMenuItem copy_table_item, edit_table_item;
        public JMenu export_menu;
        public JMenuItem report_item;
        public JMenuItem display_item;

        /**
         * The command strings are action commands sent to the listener; updateObjectItems later
         * enables these two items per object.
         */
        public void initializeObjectItems(JPopupMenu popup) {
            command_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_ExecuteCommand"), "do_command", listener, popup);
            drilldown_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_DrillDown"), "do_drilldown", listener, popup);
        }
        public void initializeEditItems(JPopupMenu popup) {
            copy_table_item = addJMenuItem(
                GmsRtViewBody.getResourceString("pm_CopyTableValues"), 
                "copy_table_values", listener, popup);
            copy_cell_item = addJMenuItem(
                GmsRtViewBody.getResourceString("pm_CopyCellValue"), 
                "copy_cell_value", listener, popup);
            edit_table_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_EditTable"), "edit_table_start", listener, popup);
        }
        /**
         * Pan and home are kept in fields because updateZoomPanItems toggles them; the zoom items
         * are always enabled.
         */
        public void initializeZoomPanItems(JPopupMenu popup) {
            popup.addSeparator();
            addJMenuItem(GmsRtViewBody.getResourceString("pm_ZoomIn"), "zoominout_mode", listener, popup);
            addJMenuItem(GmsRtViewBody.getResourceString("pm_ZoomOut"), "zoomout_mode", listener, popup);
            addJMenuItem(GmsRtViewBody.getResourceString("pm_ZoomRect"), "zoomrect_mode", listener, popup);
            pan_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_Pan"), "pan_grabber_mode", listener, popup);
            home_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_100"), "reset_view", listener, popup);
        }
        /**
         * Both export items sit in a submenu whose field is kept so updatePdfItems can enable it
         * together with its items.
         */
        public void initializePdfItems(JPopupMenu popup) {
            popup.addSeparator();
            export_menu = new JMenu(GmsRtViewBody.getResourceString("pm_PdfExport"));
            report_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_PdfReport"), "export_pdf_report_panel", listener, export_menu);
            display_item = addJMenuItem(GmsRtViewBody.getResourceString("pm_PdfDisplay"), "export_pdf_display_panel", listener, export_menu);
            
            popup.add(export_menu);
        }
        /**
         * updateEditItems must run before show reads pendingMenu, which is why show calls this
         * first.
         */
        public void update(MouseEvent event) {
            updateObjectItems(event);
            updateEditItems(event);
            updateZoomPanItems(event);
            updatePdfItems(event);
        }
        private void updatePdfItems(MouseEvent event) {
            report_item.setEnabled(true);
            display_item.setEnabled(true);
            export_menu.setEnabled(true);
        }
        /**
         * The event source is cast to GmsJPanel, so the popup may only be triggered from such a
         * panel. Pan and home are enabled only when that panel has a view matrix.
         */
        public void updateZoomPanItems(MouseEvent event) {
            GmsJPanel gmsPanel = (GmsJPanel)event.getSource();
            boolean enabled = true;
            if (gmsPanel.getViewMatrix() == null) enabled = false;
            pan_item.setEnabled(enabled);
            home_item.setEnabled(enabled);
        }
        /**
         * Uses the body's action object for the current network object, not the object itself.
         * Execute is enabled when the command string is non-empty, drill-down when the drill-down
         * target is non-empty; with no action object both are disabled.
         */
        public void updateObjectItems(MouseEvent event) {
            GmsNetObject netObj = panel.getCurrentNetObject();
            GmsNetObject actionObj = ((GmsRtViewBody)body).getActionObj(netObj);
            if (actionObj != null) {
                String str = ((GmsRtObject)actionObj).getCommandString(true);
                command_item.setEnabled(str != null && str.length() > 0);
                drilldown_item.setEnabled(actionObj.drillDownTarget != null && actionObj.drillDownTarget.length() > 0);
            } else {
                command_item.setEnabled(false);
                drilldown_item.setEnabled(false);
            }
        }
        /**
         * All edit items are first hidden and disabled, then revealed by icon name: obj_table02
         * and obj_table03 show both copy items, and obj_c1tree shows copy-cell only when its
         * rightClickActionFlag is above 0. Only obj_table02 can be edited: the edit item shows
         * when editDataEnabledFlag is above 0 and is enabled only when a valueTable array exists.
         * A positive __editTableFlag means an edit is under way, so the Save/Cancel menu replaces
         * this one.
         */
        public void updateEditItems(MouseEvent event) {
        pendingMenu= null;
        GmsNetObject netObj = panel.getCurrentNetObject();
        boolean netEditEnabled = (panel.netEditor != null);
        copy_cell_item.setEnabled(false);
        copy_table_item.setEnabled(false);
        copy_cell_item.setVisible(false);
        copy_table_item.setVisible(false);
        edit_table_item.setVisible(false);
        if (netObj != null && (netObj instanceof GmsRtObject)) {
            String netIconName = ((GmsRtObject)netObj).getIconName();
            if (netIconName.equals("obj_table02")
                || netIconName.equals("obj_table03")) {
                copy_cell_item.setVisible(true);
                copy_table_item.setVisible(true);
                copy_cell_item.setEnabled(true);
                copy_table_item.setEnabled(true);
            } else if (netIconName.equals("obj_c1tree")
                    && netObj.getIcon().getGmsIntVar("rightClickActionFlag") > 0) {
                    copy_cell_item.setVisible(true);
                    copy_cell_item.setEnabled(true);
            }
            if (netIconName.equals("obj_table02")) {
                GmsAppObject obj = netObj.getIcon();
                if (obj.getGmsIntVar("editDataEnabledFlag") > 0) {
                    edit_table_item.setVisible(true);
                    edit_table_item.setEnabled((obj.getGmsArrayVar("valueTable") != null));
                }
                int editTableFlag = obj.getGmsIntVar("__editTableFlag");
                
                if (editTableFlag > 0) {
                    // Built on first use and reused for every later edit on this popup; its
                    // commands go to the same listener as the main menu.
                    if (editTableMenu == null) {
                        editTableMenu = new JPopupMenu();
                        String text = GmsRtViewBody.getResourceString("pm_EditTableSave");
                        JMenuItem menuItem = new JMenuItem(text);
                        menuItem.setActionCommand("edit_table_save");
                        menuItem.addActionListener(listener);
                        editTableMenu.add(menuItem);
                        
                        text = GmsRtViewBody.getResourceString("pm_EditTableCancel");
                        menuItem = new JMenuItem(text);
                        menuItem.setActionCommand("edit_table_cancel");
                        menuItem.addActionListener(listener);
                        editTableMenu.add(menuItem);
                    }
                    pendingMenu = editTableMenu;	// have Save/Cancel menu pop up instead
                }
            }
        }
        }
        private JPopupMenu editTableMenu;
            
        /**
         * Shows the chosen menu at the click point, in the coordinates of the component that
         * received the event.
         */
        public void show(MouseEvent event) {
            update(event);
            Point point = event.getPoint();
            JPopupMenu popupMenu = pendingMenu;
            if (popupMenu == null) popupMenu = this;
            popupMenu.show((Component)event.getSource(), point.x, point.y);
        }
        /**
         * Two overloads are needed because JPopupMenu and JMenu each declare their own
         * add(JMenuItem) with no shared type offering it.
         */
        private JMenuItem addJMenuItem(String label, String command, ActionListener listener, JPopupMenu menu)
        {
            JMenuItem menu_item;
            menu_item = new JMenuItem(label);
            menu_item.setActionCommand(command);
            menu_item.addActionListener(listener);

            menu.add(menu_item);

            return menu_item;
        }
        private JMenuItem addJMenuItem(String label, String command, ActionListener listener, JMenu menu)
        {
            JMenuItem menu_item;
            menu_item = new JMenuItem(label);
            menu_item.setActionCommand(command);
            menu_item.addActionListener(listener);

            menu.add(menu_item);

            return menu_item;
        }
    }
    /**
     * Only code 5 is handled; the File menu is emptied and rebuilt in place so the new MRU list
     * appears. Applets and the case where no menu bar was built return early, and other codes are
     * ignored.
     */
    @Override
    public void updateUI(int interfaceManager) {
        switch (interfaceManager) {
        case 5:	// MRU list changed
            if (GMS.isApplet()) return;
            if (fileMenu == null) return;
            fileMenu.removeAll();
            setupFileMenu(fileMenu, fileMenuListener);
            break;
        }
    }
    /**
     * Handles only print and MRU commands; other commands reaching this listener are ignored.
     * Print passes options asking for the page dialog and then the print dialog. An MRU item
     * carries its full path as its name, which is forwarded to the body as the message argument.
     */
    @Override
    public void actionPerformed(ActionEvent actionevent)
    {
    	if (actionevent.getActionCommand().equals("print")) {
            Gms2DPrint.printComponent(body.runPanel.getMainPanel(), new String[]{"pagedialog", "printdialog"});
    	} 
        else if (actionevent.getActionCommand().equals("open_MRU_file")) {
            JMenuItem target = (JMenuItem)actionevent.getSource();
            body.invokeMessage("open_MRU_file", target.getName());
        }
    }
    
    @Override
    public String invokeFileDialog(int mode, Window parent, String start_filepath)
    {
        return invokeFileDialog(mode, parent, start_filepath, null);
    }
    /**
     * A null parent gives null. Outside applets a missing start path becomes user.dir, or "." if
     * that is unavailable. A custom dialog handler, if one loads, answers instead of the built-in
     * dialogs. In an applet the user types a display name, and a cancelled input dialog returns
     * null. Otherwise a file chooser opens with the given filter or the .rtv filter, and only an
     * approved, non-directory selection returns an absolute path.
     */
    public String invokeFileDialog(int mode, Window parent, 
        String start_filepath, FileFilter filter)
    {
        if (parent == null) { System.out.println("ERROR: invalid dialog parent"); return null; }

        if (start_filepath == null && !GMS.isApplet()) {
            try { start_filepath = System.getProperty("user.dir"); }
            catch (Exception e) { System.out.println("Cannot access system property 'user.dir'"); start_filepath = null; }
            if (start_filepath == null) start_filepath = ".";
        }
        
        if (getCustomDialogHandler() != null) return customDialogHandler.invokeFileDialog(mode, parent, start_filepath);
        
        if (GMS.isApplet()) {
            ImageIcon icon = null;
            Object reply = JOptionPane.showInputDialog(parent, "Enter display name: ", "Open Display", JOptionPane.PLAIN_MESSAGE);
            return (String)reply;
        } else {
            if (start_filepath == null) {
                try { start_filepath = System.getProperty("user.dir"); }
                catch (Exception e) { start_filepath = null; }
                if (start_filepath == null) start_filepath = ".";
            }

            FileFilter f = filter;
            if (f == null) {
                // Directories are accepted so the user can navigate; files must end in ".rtv"
                // exactly, with case-sensitive matching.
                if (ff == null) ff = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()) 
                            return true;
                        if (pathname.getName().endsWith(".rtv")) 
                            return true;
                        return false;
                    }
                    @Override
                    public String getDescription() { 
                        return "Display Files (*" + ".rtv)";
                    }
                };
                f = ff;
            }

            JFileChooser fc = new JFileChooser(new File(start_filepath));
            // Setting the filter and also adding it makes it both the active filter and an entry
            // in the chooser's filter list.
            fc.setFileFilter(f);
            fc.addChoosableFileFilter(f);
            int returnVal = fc.showOpenDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                if (file != null && !file.isDirectory()) {
                    return fc.getSelectedFile().getAbsolutePath();
                }
            }
            return null;
        }
    }

    /**
     * Uses the body's dialog parent, or a new bare Frame when there is none, and gives it the app
     * manager's image as its icon. The dialog is modal, so setVisible blocks until a button
     * disposes it; the result is true only when the first button was pressed.
     */
    @Override
    public boolean invokeInformationDialog(String message, String title, 
        String okButton, String cancelButton)
    {
        Frame frame = (Frame)body.getDialogParent();
        if (frame == null) frame = new Frame();
        Image icon = ((GmsRtViewBody)body).appMgr.getn9ociniw();
        if (icon != null) frame.setIconImage(icon);

        InfoDialog dialog = new InfoDialog(frame, title, true, message, okButton, cancelButton);
        dialog.setVisible(true);
        return dialog.getSelection();
    }
    /**
     * Scrollable, word-wrapped text sized at 45 columns by 25 rows, with one or two buttons.
     * confirmed stays false unless the first button is pressed, so closing the window counts as
     * declining.
     */
    protected class InfoDialog extends JDialog implements ActionListener {
        private boolean confirmed = false;
    public InfoDialog(Frame frame, String errHeader, boolean mode, String message, 
        String buttonLabel1, String buttonLabel2) {
            super(frame, errHeader, mode);

          getContentPane().setLayout(new BorderLayout());
          JTextArea label = new JTextArea(message);
          label.setMargin(new Insets(10, 10, 0, 10));
          label.setEditable(false);
          label.setColumns(45);
          label.setRows(25);
          label.setLineWrap(true);
          label.setWrapStyleWord(true);
          JScrollPane sp = new JScrollPane(label);
          getContentPane().add(sp, BorderLayout.CENTER);
          
          JPanel buttonPanel = new JPanel();
          buttonPanel.setLayout(new GridLayout(1, 2, 5, 0));
          addJButton(buttonPanel, buttonLabel1, "button1", this);
          // A null second label gives a single-button dialog, which can only report a press on the
          // first button.
          if (buttonLabel2 != null) addJButton(buttonPanel, buttonLabel2, "button2", this);
          getContentPane().add(buttonPanel, BorderLayout.SOUTH);
          
          this.setLocation(100,100);
          this.validate();
          this.pack();
        }
        /**
         * Any command other than button1 counts as declining.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("button1")) {
                confirmed = true;
                dispose();
            } else {
                confirmed = false;
                dispose();
            }
        }
        public boolean getSelection() {
            return confirmed;
        }
    }
    
    @Override
    public void invokeAboutDialog() {
        new GmsJRtViewAboutDialog(((GmsRtViewBody)body).appMgr);
    }
    
    // MessageDialog - dialogType 0: ok, else yes/no/cancel

    protected class MessageDialog extends JDialog implements ActionListener {
        /**
         * Yes sets 2, No sets 1, and Cancel, OK or closing the window leaves 0, so an OK dialog
         * always reports 0.
         */
        private int selection = 0;
        public MessageDialog(Frame frame, String title, String message, int dialogType) {
            super(frame, title, true);
            make_dialog(message, dialogType, null);
        }
        /**
         * A dialog-owned message takes its text background from the body's dialog parent rather
         * than from this dialog.
         */
        public MessageDialog(JDialog dialog, String title, String message, int dialogType) {
            super(dialog, title, true);
            make_dialog(message, dialogType, body.getDialogParent().getBackground());
        }
        /**
         * A non-editable JTextArea borrows a JLabel's font and color so multi-line messages look
         * like a label. Type 0 gets a single OK button; any other type gets Yes, No and Cancel in
         * one row, with Yes as the default button.
         */
        private void make_dialog(String message, int dialogType, Color background) {
            getContentPane().setLayout(new BorderLayout(10, 10));
            JTextArea label = new JTextArea(message);
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(0,1,5,5));
            JLabel tempLabel = new JLabel();
            label.setFont(tempLabel.getFont());
            label.setForeground(tempLabel.getForeground());
            if (background == null) background = getBackground();
            label.setBackground(background);
            label.setMargin(new Insets(20,20,0,20));
            label.setEditable(false);
            label.setAlignmentX((float).5);
            label.setAlignmentY((float).5);
            panel.add(label);
            getContentPane().add(panel, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel();
            if (dialogType == 0) {
                JButton button1 = addJButton(buttonPanel, 
                    GmsRtViewBody.getResourceString("d_Message_Button_OK"), "ok", this);
                getRootPane().setDefaultButton(button1);
             } else {
                buttonPanel.setLayout(new GridLayout(0, 3, 5, 0));
                JButton button3 = addJButton(buttonPanel, 
                    GmsRtViewBody.getResourceString("d_Confirm_Button_Yes"), "yes", this);
                getRootPane().setDefaultButton(button3);
                addJButton(buttonPanel, 
                	GmsRtViewBody.getResourceString("d_Confirm_Button_No"), "no", this);
                addJButton(buttonPanel, 
                	GmsRtViewBody.getResourceString("d_Confirm_Button_Cancel"), "cancel", this);
            }
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            this.validate();
            this.pack();
            
            // Code to center this message dialog
            Rectangle gcBounds = getGraphicsConfiguration().getBounds();
            // Centers on the screen holding the dialog: on 1920x1080 bounds a 400x150 dialog gets
            // offsets 960-200=760 and 540-75=465, added to the bounds origin.
            Dimension windowSize = new Dimension(gcBounds.width,gcBounds.height);
            Dimension frameSize = getSize();
            int locX = (windowSize.width / 2) - (frameSize.width / 2);
            int locY = (windowSize.height / 2) - (frameSize.height / 2);
            this.setLocation(gcBounds.x+locX,gcBounds.y+locY);   // must follow pack()
        }
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if (cmd.equals("yes")) {
                selection = 2;
                dispose();
            } else if (cmd.equals("no")) {
                selection = 1;
                dispose();
            } else {
                selection = 0;
                dispose();
            }
        }
        public int getSelection() {
            return selection;
        }
    }
    /**
     * Without an object or owner, the body's dialog parent is the owner. Otherwise the search
     * climbs from the owner's container to the first Frame or JDialog, so the message opens over
     * whichever window shows the object; if neither is found it falls back to the body's dialog
     * parent.
     */
    private MessageDialog makeMessageDialog(GmsNetObject netObj, String title, String message, int dialogType) {
        if (netObj == null || netObj.getOwner() == null) return
                new MessageDialog(body.getDialogParent(), title, message, dialogType);
        Object owner = netObj.getOwner().getContainer();
        for (Component comp = (Component)owner; comp != null; comp = comp.getParent()) {
            if (comp instanceof Frame)
                return new MessageDialog((Frame)comp, title, message, dialogType);
            if (comp instanceof JDialog) {
                MessageDialog dialog = new MessageDialog((JDialog)comp, title, message, dialogType);
                dialog.setBackground(body.getDialogParent().getBackground());
                return dialog;
            }
        }
        return new MessageDialog(body.getDialogParent(), title, message, dialogType);
    }

    @Override
    public void invokeMessageDialog(String message)
    {
        MessageDialog dialog = new MessageDialog(body.getDialogParent(), 
            GmsRtViewBody.getResourceString("d_Message_Title"), 
            message, 0);
        dialog.setVisible(true);
    }
    /**
     * When body.confirmDialogShowing is set, the dialog is owned by the window of the body's
     * current network object; otherwise by the body's dialog parent. Returns 2 for Yes, 1 for No
     * and 0 for Cancel or close.
     */
    @Override
    public int invokeConfirmDialog(String message) {
    	GmsRtViewBody body = (GmsRtViewBody)this.body;
        String title = GmsRtViewBody.getResourceString("d_Confirm_Title");
        MessageDialog dialog = body.confirmDialogShowing ? 
                makeMessageDialog(body.getCurrentNetObject(), title, message, 1) :
                new MessageDialog(body.getDialogParent(), title, message, 1);
        dialog.setVisible(true);
        return dialog.getSelection();
    }
    
    /**
     * Fixed 420x295 preferred size; the image is loaded from the package when the panel is created
     * and drawn at the origin only if it was found.
     */
    private class SplashPanel extends JPanel {
        Dimension splashSize = new Dimension(420, 295);
        Image splashImage = GMS.getImageFromPackage("com/sl/gmsjrtview/splash_screen.gif");
        
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (splashImage != null) g.drawImage(splashImage, 0, 0, this);
        }
        @Override
        public Dimension getPreferredSize() {
            return splashSize;
        }
    }
    /**
     * The splash frame is shown and given the app manager's image as its icon before the login
     * dialog is created with it as owner; the splash is disposed as soon as the login dialog's
     * constructor returns.
     */
    @Override
    public void invokeLoginDialog(GmsUserManager userMgr) {

        JFrame splash = new JFrame();
        String appName = ((GmsRtViewBody)body).appMgr.getAppName(false);
        splash.setTitle(" "+appName);
        splash.setLocation (150,150);
        Container content = (Container)splash.getContentPane();
        content.add (new SplashPanel());

        splash.pack();
        splash.setVisible(true);
        Image icon = ((GmsRtViewBody)body).appMgr.getn9ociniw();
        if (icon != null) splash.setIconImage(icon);

        new GmsJRtViewLoginDialog(userMgr, splash, appName);
        splash.dispose();
    }
    /**
     * Returns right after starting the clip, so playback continues in the background. Any failure,
     * such as an unsupported format or no available line, is printed and reported as false; a null
     * URL returns false at once.
     */
    @Override
    public boolean playSoundFile(URL url) {
        if (url == null) return false;
        try {
            Clip clip = (Clip) AudioSystem.getLine(new Line.Info(Clip.class));
            clip.open(AudioSystem.getAudioInputStream(url));
            clip.start();
            return true;
        } catch (Exception e) {
            System.out.println("ERROR: Cannot play sound: "+e);
            return false;
        }
    }
    /**
     * Null until makeTabbedPanel runs; the tab-selection methods return early while it is null.
     */
    public JTabbedPane tabbedPanel = null;
    /**
     * The window whose title follows the selected tab; stays null if mainPanel was not yet inside
     * a window when the tab pane was made.
     */
    Window topWindow = null;
    /**
     * Holds the tab shown before the latest change, so stateChanged can find and clear the panel
     * being left.
     */
    private GmsJPanel currentTabPanel = null;
    
    /**
     * Disables Open, then adds the tab pane inside a BorderLayout panel placed at mainPanel's
     * center, the path getDefaultPrintPanel follows. A placement of 0 becomes JTabbedPane.TOP; any
     * other value goes to setTabPlacement, which accepts only TOP, LEFT, BOTTOM or RIGHT.
     */
    @Override
    public void makeTabbedPanel(int placement) {
        if (openFileItem != null) openFileItem.setEnabled(false);
        JPanel mainPanel = this.mainPanel;
        this.topWindow = getTopWindow(mainPanel);
        JPanel innerPanel = new JPanel(new BorderLayout());
        tabbedPanel = new JTabbedPane();
        innerPanel.add(tabbedPanel);
        mainPanel.add(innerPanel);
        if (placement == 0) placement = JTabbedPane.TOP;	// default placement
        tabbedPanel.setTabPlacement(placement);
        tabbedPanel.addChangeListener(this);
        tabbedPanel.invalidate();
        tabbedPanel.setVisible(true);
        tabbedPanel.validate();
    }
    /**
     * Climbs from the panel's parent until a Window is found; returns null when the panel is not
     * yet in any window.
     */
    private Window getTopWindow(JPanel mainPanel) {
        if (mainPanel == null) return null;
        
        Container comp = mainPanel;
        while (comp != null) {
            comp = comp.getParent();
            if (comp instanceof Window) return (Window)comp;
        }
        return null;
    }
    /**
     * The panel's scroll panel becomes the tab's component. Only the panel that lands at index 0
     * sets the window title and becomes the current tab.
     */
    @Override
    public void makePanelsForTab(String tabName, GmsRtViewPanel panel) {
        makeSimplePanels(panel);
        tabbedPanel.add(tabName, panel.getMainPanel());
        int n = tabbedPanel.indexOfComponent((JComponent)panel.getMainPanel());
        if (n == 0) {
            setTitleToTabTitle(n);
            currentTabPanel = (GmsJPanel)panel.getMainPanel();	// assuming no initial swap
        }
    }
    /**
     * Switching from tab 0 to tab 2 gives oldIndex 0 and newIndex 2: the title changes to tab 2's,
     * the buffers of tab 0's panel and its model are cleared, and with closeTabPanelsOnSwitch that
     * panel is also deactivated and emptied. Tab 2 then becomes current, and if its rtvTabInfo
     * shows it is not yet activated its display is loaded into it now. A panel no longer in the
     * tab pane is skipped.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        int oldIndex = -1;
        if (currentTabPanel != null) oldIndex = tabbedPanel.indexOfComponent(currentTabPanel);
        int newIndex = tabbedPanel.getSelectedIndex();

        setTitleToTabTitle(newIndex);
        
        GmsRtViewAppManager appMgr = ((GmsRtViewBody)body).appMgr;
        if (newIndex != oldIndex) {
            if (currentTabPanel != null && currentTabPanel.getParent() == tabbedPanel) {
                currentTabPanel.clearGmsBuffer();
                GmsModel model = (GmsModel)currentTabPanel.getModel();
                if (model != null) model.clearGmsBuffer();

                if (closeTabPanelsOnSwitch) {
                    GmsRtViewPanel runPanel = (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(currentTabPanel);
                    runPanel.deactivate();
                    runPanel.deleteAllObjects();
                    runPanel.rtvFileName = null;
                }
            }
        }
        
        currentTabPanel = (GmsJPanel)tabbedPanel.getSelectedComponent();
        GmsJRtViewConfigHandler.TabDisplayInfo tabInfo = 
            (GmsJRtViewConfigHandler.TabDisplayInfo)currentTabPanel.getClientProperty("rtvTabInfo");
        if (tabInfo != null && !tabInfo.panel.isActivated()) {
            appMgr.newRtViewPanelInParent(null, tabInfo.panel, tabInfo.fileName, 
                tabInfo.panel.getName(), tabInfo.subs, null, null);
            tabInfo.panel.retainSizeFlag = true;	// subsequent size (including 0x0)
                                    // shouldn't change
        }
    }
    @Override	// interface method
    public void selectTab(GmsRtViewPanel rtvPanel) {
        if (rtvPanel == null) return;
        GmsPanelType panelType = rtvPanel.getGmsPanel();
        setTabIndex(panelType);
    }
    /**
     * Clears the outgoing panel's buffers, taking tab 0 when none is recorded, before switching.
     * If the target is not a tab the method returns after that clearing; otherwise selecting it
     * also fires stateChanged.
     */
    public void setTabIndex(GmsPanelType gmsPanel) {
        if (tabbedPanel == null) return;
        if ((GmsJPanel)gmsPanel != currentTabPanel) {
            if (currentTabPanel == null) currentTabPanel = (GmsJPanel)tabbedPanel.getComponentAt(0);
            if (currentTabPanel != null) {
                GmsModel model = (GmsModel)currentTabPanel.getModel();
                currentTabPanel.clearGmsBuffer();
                model.clearGmsBuffer();
            }
        }

        if (tabbedPanel.indexOfComponent((GmsJPanel)gmsPanel) < 0) return;
        tabbedPanel.setSelectedComponent((GmsJPanel)gmsPanel);

        currentTabPanel = (GmsJPanel)gmsPanel;
        setTitleToTabTitle(tabbedPanel.getSelectedIndex());
    }
    /**
     * Out-of-range indexes are ignored: with 3 tabs, n=3 or n=-1 changes nothing.
     */
    public void setTabIndex(int n) {
        if (tabbedPanel == null) return;
        if (n >= 0 && n < tabbedPanel.getTabCount()) {
            tabbedPanel.setSelectedIndex(n);
            setTitleToTabTitle(n);
        }
    }
    /**
     * Returns -1 when there is no tab pane or the panel is not one of its tabs.
     */
    public int getTabIndex(GmsPanelType gmsPanel) {
        if (tabbedPanel == null) return -1;
        return tabbedPanel.indexOfComponent((GmsJPanel)gmsPanel);
    }
    /**
     * The title becomes " <app name> - <tab title>" with the tab title trimmed; a negative index,
     * as when no tab is selected, leaves the title unchanged.
     */
    private void setTitleToTabTitle(int n) {
        if (n < 0) return;
        String tabTitle = tabbedPanel.getTitleAt(n).trim();
        String title = ((GmsRtViewBody)body).appMgr.getAppName(false)+" - "+tabTitle;
        if (this.topWindow != null) ((Frame)topWindow).setTitle(" "+title);
    }
    
    // cardPanel - methods to show a panel by name
    
    public JPanel cardPanel = null;
    /**
     * Null until a card container is set up; selectCard returns early while cardPanel is null.
     */
    public CardLayout cardLayout = null;

    /**
     * Static, so shared by all instances; getDefaultPrintPanel reads it when mainPanel uses
     * CardLayout.
     */
    public static GmsJPanel curPanelInCard = null;
    public static String nameOfCardShowing = "";

    /**
     * Frees the outgoing card's buffers before switching. The card is found by the panel's name,
     * so that name must match the one used when the card was added.
     */
    @Override
    public void selectCard(GmsRtViewPanel rtvPanel) {
        if (cardPanel == null) return;
        if (rtvPanel == null) return;
        freeCurrentPanelPixmap();
        cardLayout.show(cardPanel, rtvPanel.getName());
        this.nameOfCardShowing = rtvPanel.getName();
        this.curPanelInCard = (GmsJPanel)rtvPanel.getGmsPanel();
    }
    // freeCurrentPanelPixmap - clears the buffers of the panel currently shown in the card layout
    public void freeCurrentPanelPixmap() {
        // Clears both the panel's buffer and its model's buffer; nothing happens before the first
        // card is selected.
        if (curPanelInCard != null) {
            GmsModel model = (GmsModel)curPanelInCard.getModel();
            curPanelInCard.clearGmsBuffer();
            model.clearGmsBuffer();
        }
    }
    /**
     * Null disables selectTreeNode.
     */
    public GmsRtViewTreeManager treeManager = null;

    @Override
    public void selectTreeNode(GmsRtViewPanel rtvPanel) {
        if (treeManager == null) return;
        if (rtvPanel == null) return;
        treeManager.selectTreeNode(rtvPanel);
    }
    
    @Override	// GmsRtViewUIInt
    public void readConfigFile(String fileName) {
        // Processing runs with debug level 0, and its result is kept in configFileRead.
        GmsJRtViewConfigHandler handler = new GmsJRtViewConfigHandler(fileName);
        handler.setUI(this);
        handler.setDebugLevel(0);
        configFileRead = handler.processConfigFile();
    }
    boolean configFileRead;

    	// load the custom dialog handler class once, if present
    protected GmsJRtViewCustomDialogHandler getCustomDialogHandler() {
    	// Tried at most once: after a failed lookup the loaded flag stays set and null is returned
    	// on every later call. Only ClassNotFoundException is swallowed.
    	if (customDialogHandlerLoaded == false && customDialogHandler == null) {
    		customDialogHandlerLoaded = true;
    		try {
    			customDialogHandler = (GmsJRtViewCustomDialogHandler)GMS.newObjectByClassName(customDialogHandlerClassName);
                // The handler gets a back-reference so it can use this UI's dialogs and state.
                customDialogHandler.ui = this;
    		} catch (ClassNotFoundException e) {}
    	} 
   		return customDialogHandler;
    }
    
    /**
     * Bottom strip: the second logo at (5,5), a 1-pixel black rule at y=23, and the main logo
     * right-aligned at y=25. With a panel 600 wide, second logo 100 wide and main logo 120 wide,
     * the rule runs from x=110 for 485 pixels and the main logo is drawn at x=475. mainLogoHeight
     * and secondLogoHeight receive widths from imageUpdate and stay 0 until the images report
     * them.
     */
    protected class LogoPanel extends JPanel {
        private GmsNetRunPanel runPanel;
        private Image mainLogo;
        private int mainLogoHeight;
        private Image secondLogo;
        private int secondLogoHeight;
        private Dimension logoSize;
        
        public LogoPanel(GmsNetRunPanel runPanel_in) {
            super();
            mainLogo = ((GmsRtViewBody)body).appMgr.loadDefaultImage();
            mainLogoHeight = 0;
            secondLogo = ((GmsRtViewBody)body).appMgr.getSmallLogoImage();
            secondLogoHeight = 0;
            // Only the height of 40 is kept; getPreferredSize overwrites the width on every call.
            logoSize = new Dimension(40, 40);
            runPanel = runPanel_in;
        }
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (secondLogo != null) g.drawImage(secondLogo, 5, 5, this);
            g.setColor(Color.black);
            int x = 10 + secondLogoHeight;
            g.fillRect(x, 23, getBounds().width-x-5, 1);
            if (mainLogo != null) {
                g.drawImage(mainLogo, getBounds().width-5-mainLogoHeight, 25, this);
            }
        }
        @Override
        public Dimension getPreferredSize() {
            // The width follows mainPanel's preferred width, so the strip spans the whole console
            // under it.
            logoSize.width = mainPanel.getPreferredSize().width;
            return logoSize;
        }
        /**
         * Records the widths images report while loading, then lets the superclass schedule
         * repaints so the layout catches up.
         */
        @Override
        public boolean imageUpdate(Image invoker, int flags, int x, int y, int width, int height) {
            if (invoker == mainLogo) {
                mainLogoHeight = width;
            } else if (invoker == secondLogo) {
                secondLogoHeight = width;
            }
            return super.imageUpdate(invoker, flags, x, y, width, height);
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // items added in addDisplayContextItems are removed here
        Object source = e.getSource();
        if (source instanceof JPopupMenu) {
            removeDisplayContextItems((JPopupMenu)source);
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {

    }

    /**
     * Registers this class once as the menu's popup listener, checking existing listeners so
     * repeated shows do not add duplicates. Items from an earlier show are removed first. A custom
     * menu supplies its own run panel; only GmsRtViewPanel panels continue. The context object is
     * the given GmsRtObject or else the panel's current object, replaced by its action object when
     * that is a GmsRtObject, and its buttons are sorted by submenu before insertion.
     */
    protected void addDisplayContextItems(JPopupMenu menu, GmsNetRunPanel runPanel, Component menuComponent, GmsNetObject netObj) {
        boolean addListener = true;
        PopupMenuListener[] listeners = menu.getPopupMenuListeners();
        
        for (PopupMenuListener l : listeners) {
            if (l == this) {
                addListener = false;
                break;
            }
        }
        if (addListener) {
            menu.addPopupMenuListener(this);
        }
        
        // Removing first keeps a menu shown twice without hiding in between from collecting
        // duplicate items.
        removeDisplayContextItems(menu); 

        if (runPanel == null && menu instanceof GmsJRtViewCustomPopupMenu) {
            runPanel = ((GmsJRtViewCustomPopupMenu)menu).nrp;
        }
        if (runPanel instanceof GmsRtViewPanel == false) return;
        GmsRtViewPanel panel = (GmsRtViewPanel)runPanel;
        
        GmsNetObject contextObj = null;
        if (netObj instanceof GmsRtObject) {
            contextObj = netObj;
        } else {
            contextObj = panel.getCurrentNetObject();
        }
        
        GmsNetObject obj = contextObj;
        GmsNetObject actionObj = ((GmsRtViewBody)body).getActionObj(contextObj);
        contextObj = (actionObj instanceof GmsRtObject) ? actionObj : contextObj;
        
        List buttonsForObj = panel.getButtonsForObj((GmsRtObject)contextObj, false);
        
        // No buttons for the object means nothing is added, not even the bottom separator.
        if (buttonsForObj == null || buttonsForObj.size() == 0) return;
        
        GmsRtViewPanel.sortButtonNodes(buttonsForObj, true);  // sort by menu item submenu
        
        boolean separatorAtTop = false;
        boolean separatorAtBottom = true;
        // With insertAtLocation true, each added component takes the next index counted up from 0
        // in dispContextCount, so display items fill the top of the menu in sorted order, followed
        // by one separator.
        boolean insertAtLocation = true;
        
        int componentIndex = (menuComponent != null)? menu.getComponentIndex(menuComponent) : -1;
        int dispContextCount = -1;
        String menuItemsSubmenu = "";
        ArrayList extraComps = new ArrayList();
        JMenu dispContextSubmenu = null;
        
        if (separatorAtTop) {
            JSeparator separator = new JSeparator();
            extraComps.add(separator);
            if (insertAtLocation) {
                componentIndex = ++dispContextCount;
            }
            menu.add(separator, componentIndex);
        }
        
        Iterator buttons = buttonsForObj.iterator();
        while (buttons.hasNext()) {

            GmsRtNode button = (GmsRtNode)buttons.next();
            String label = button.getGmsStringVar("label");
            
            String subMenuStr = button.getGmsStringVar("menuItemSubmenu");
            // A new submenu starts whenever the submenu name changes, and a null or empty name
            // returns to the top level. For buttons arriving with submenus "", "", "Alarms",
            // "Alarms", two items go in at 0 and 1, an "Alarms" submenu at 2 holds the other two,
            // and the separator lands at 3.
            if (!menuItemsSubmenu.equals(subMenuStr)) {
                if (subMenuStr == null || subMenuStr.length() == 0) {
                    dispContextSubmenu = null;
                    menuItemsSubmenu = "";
                } else {
                    menuItemsSubmenu = subMenuStr;
                    dispContextSubmenu = new JMenu(menuItemsSubmenu);
                    if (insertAtLocation) componentIndex = ++dispContextCount;
                    menu.add(dispContextSubmenu, componentIndex);
                    extraComps.add(dispContextSubmenu);
                }
            }
            
            // The item keeps only a weak reference to its button node, so it does not keep the
            // node alive.
            JMenuItem menuItem = new DispContextMenuItem(label, button);
            if (dispContextSubmenu != null) {
                dispContextSubmenu.add(menuItem);
            } else {
                if (insertAtLocation) componentIndex = ++dispContextCount;
                menu.add(menuItem, componentIndex);
            }
            
            menuItem.setActionCommand("btncmd");
            extraComps.add(menuItem);
            // Links the button node to its menu item; dispose clears the link when the item is
            // removed.
            button.setGmsArrayVar("__menuitem", menuItem);
            
            // An enabledFlag of 0 greys the item out; fireActionPerformed checks the flag again at
            // click time.
            if (button.getGmsIntVar("enabledFlag") == 0) {
                menuItem.setEnabled(false);
            }
        }
        
        if (separatorAtBottom) {
            JSeparator separator = new JSeparator();
            extraComps.add(separator);
            if (insertAtLocation) {
                componentIndex = ++dispContextCount;
            }
            menu.add(separator, componentIndex);
        }
        
        // Every added component, including those inside submenus, is recorded on the menu so
        // removeDisplayContextItems can find them.
        menu.putClientProperty("rtvExtraItems", extraComps);
    }
    
    /**
     * Does nothing when no items are recorded. The property is cleared before removal, so a second
     * call finds nothing. Each item drops its link from the button node, then every component is
     * detached from whatever parent holds it.
     */
    private void removeDisplayContextItems(JPopupMenu menu) {
        
        ArrayList extraComps = (ArrayList)menu.getClientProperty("rtvExtraItems");
        if (extraComps == null) return;
        menu.putClientProperty("rtvExtraItems", null);
        Iterator comps = extraComps.iterator();
        while (comps.hasNext()) {
            JComponent comp = (JComponent)comps.next();
            if (comp instanceof DispContextMenuItem) {
                ((DispContextMenuItem)comp).dispose();
            }
            if (comp.getParent() != null) {
                comp.getParent().remove(comp);
            }
        }
    }
    
    private class DispContextMenuItem extends JMenuItem {
        
        private WeakReference nodeRef;
        
        DispContextMenuItem(String label, GmsRtNode button) {
            super(label);
            nodeRef = new WeakReference(button);
        }
        
        /**
         * Registered action listeners are not called. A click sets __doClick on the button's icon,
         * but only while the node is still reachable, has an icon, that icon is visible and
         * enabledFlag is above 0.
         */
        @Override
        protected void fireActionPerformed(ActionEvent actionEvent) {
            
            GmsRtNode button = (GmsRtNode)nodeRef.get();
            
            if (button == null) return;
            
            if (button.getIcon() == null) return;

            GmsAppObject icon = button.getIcon();
            if (icon.visible == false) return;

            // check the button's enabled status
            int enabledFlag = button.getGmsIntVar("enabledFlag");
            if (enabledFlag <= 0) return;

    	    icon.setGmsVar("__doClick", 1);
        }
        
        /**
         * Clears the __menuitem link on the button node if the node is still reachable.
         */
        private void dispose() {
            GmsRtNode panel = (GmsRtNode)nodeRef.get();
            if (panel != null) {
                panel.setGmsArrayVar("__menuitem", null);
        	}            
        }
    }

    /**
     * Returns false when no main panel exists. Otherwise displayed panels are closed, mainPanel is
     * emptied, the configuration is read again to rebuild it, and the top-level window is repacked
     * to the new content.
     */
    boolean reloadPanels(String configFile) {
        JPanel mainPanel = this.mainPanel;
        if (mainPanel == null) return false;

        // close windows of the panels that are currently displayed
        closeVisPanels();

        mainPanel.removeAll();
        
        readConfigFile(configFile);

        Container c = mainPanel.getTopLevelAncestor();
        if (c instanceof Window) {
            Window w = (Window)c;
            w.pack();
        }
        return true;
    }
    /**
     * Displayable panels are collected first and closed afterwards, so closing them cannot disturb
     * the enumeration. Each gets a panel_closed message, and only panels inside a JDialog have
     * that dialog disposed; panels in the main frame stay where they are.
     */
    private void closeVisPanels() {
        ArrayList<GmsRtViewPanel> panelList = new ArrayList<GmsRtViewPanel>();
        Enumeration panels = ((GmsRtViewBody)body).appMgr.getNamedPanels();
        // collect the displayed panels first, then close them
        while (panels.hasMoreElements()) {
            GmsRtViewPanel nrp = (GmsRtViewPanel)panels.nextElement();
            if (nrp.gmsPanel instanceof Component && ((Component)nrp.gmsPanel).isDisplayable()) panelList.add(nrp);
        }
        for (GmsRtViewPanel nrp : panelList) {
            nrp.invokeMessage("panel_closed", nrp);
            if (nrp.gmsPanel instanceof JComponent) {
                JComponent comp = (JComponent)nrp.gmsPanel;
                Container ancestor = comp.getTopLevelAncestor();
                if (ancestor instanceof JDialog) {
                    JDialog jd = (JDialog)ancestor;
                    jd.dispose();
                }
            }
        }
    }
}
