/*
 * Builds the Swing user interface for net and card run panels. makePanels picks a layout by panel
 * type and wires a scroll panel, an optional status panel and a popup menu into the run panel.
 * makeFrame adds the edit pulldown menus and a resize listener to the window. Every menu item
 * reports its action command to the run panel, which is its ActionListener. doPopup enables or
 * disables popup items from the panel's current object and view state before showing the menu, and
 * anything not handled here falls through to the GmsJRunUI superclass.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetGridLayoutManager;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsLayoutManager;
import com.sl.gmsjrun.GmsJRunUI;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * 
 * GmsJNetRunUI - A class to implement the user interface of the
 *                GMS Java Run-Time Environment for NetData and NetEdit programs.
 * 
 */
public class GmsJNetRunUI extends GmsJRunUI
{

   /**
    * processMainArguments - Handle application command line arguments.
    *
    * @param args The application command line arguments.
    */

   public void processMainArguments(String args[])
      {
      String arg;

      // With no arguments the method returns at once, so the superclass never sees an empty
      // argument array.
      if (args.length == 0) return;

      for (int i = 0; i < args.length; i++)
         {
         arg = args[i];
         // Only arguments that start with -test: are echoed; for -test:abc the text after the
         // six-character prefix, abc, is printed. Every argument, these included, is still passed
         // to the superclass afterwards.
         if (arg.startsWith("-test:"))
            System.out.println("... ui test: " + arg.substring(6));
         }

      super.processMainArguments(args);
      }
      
   /**
    * processAppletParameters - Handle applet parameters.
    *
    * @param applet The main applet container for the current instance
    *               of the application.
    */

   public void processAppletParameters(Applet applet)
      {
      String arg;

      arg = applet.getParameter(new String("test"));
      // A missing parameter gives null and an empty one is ignored; in both cases the superclass
      // still processes the applet.
      if (arg != null)
         {
         if (arg.length() > 0)
            System.out.println("... ui test: " + arg);
         }

      super.processAppletParameters(applet);
      }

   /**
    * makeFrame - Create a frame for the NetView instance.
    * 
    * @param frame The GmsRunFrame container of the current instance
    *              of the NetView application.
    * @param parent The parent frame of the current instance.
    */

   public void makeFrame(GmsRunFrame frame, Frame parent)
      {
      Window window;
      GmsRunPanel panel;

      // A null frame is ignored before the superclass sees it.
      if (frame == null) return;
      
      // The superclass builds the window and the run panel first, so getWindow and getRunPanel
      // below return what it created.
      super.makeFrame(frame, parent);
      
      window = frame.getWindow();
      panel = frame.getRunPanel();
      
      // GmsNetEditPanel is a subclass of GmsNetRunPanel, so it is tested first; a plain run panel
      // only gets the edit menus when it holds a net editor. The window must be a JFrame here or
      // the cast throws.
      if (panel instanceof GmsNetEditPanel)
         addNetEditPulldownMenus((JFrame)window, panel);
         
      else if (panel instanceof GmsNetRunPanel)
         {
         GmsNetRunPanel netRunPanel = (GmsNetRunPanel)panel;
         if (netRunPanel.netEditor != null)  // is panel netEditable ?
            addNetEditPulldownMenus((JFrame)window, panel);
         }
         
      // The listener is added for every panel type; the adapter itself ignores panels that are not
      // net run panels.
      window.addComponentListener
         (new GridResizeAdapter(panel));
         
      }
      
   /**
    * Re-runs the graph layout whenever the window is resized, but only when the graph uses a grid
    * layout, so grid positions follow the new window size while other layouts are left alone.
    */
   final class GridResizeAdapter extends ComponentAdapter
      {
      private GmsRunPanel runPanel = null;
      
      public GridResizeAdapter(GmsRunPanel panel)
         {
         runPanel = panel;
         }
         
      public final void componentResized(ComponentEvent event)
         {
         if (runPanel instanceof GmsNetRunPanel)
            {
            GmsNetGraph netgraph = ((GmsNetRunPanel)runPanel).getNetGraph();
            GmsLayoutManager layout = null;
            
            if (netgraph != null)
               layout = netgraph.getGmsLayout();
               
            // Calling invalidate and then validate forces the grid layout to recompute positions
            // rather than reuse the previous ones.
            if (layout != null && layout instanceof GmsNetGridLayoutManager)
               {
               layout.invalidate();
               layout.validate();
               }
            }
         }
      }
      
   /**
    * addNetEditPulldownMenus - Add netedit pulldown menu items to
    *                           the jframe menu bar.
    * 
    * @param jframe The Frame of the window to add menu items to.
    * @param panel The GmsRunPanel component of this instance.
    */

   public void addNetEditPulldownMenus(JFrame jframe, GmsRunPanel panel)
      {
      // A new menu bar is built on each call, and setJMenuBar replaces whatever bar the frame
      // already had.
      JMenuBar menuBar = new JMenuBar();
      JMenu menu;
      
         // add items to the File menu
      
      menu = new JMenu("File");
      // The panel listens to every item and receives the third argument as the action command;
      // add_node through do_layout are the same names that GmsNetEditor.invokeMessage dispatches
      // on.
      addMenuItem(menu, "New", "new_netview", panel);
      addMenuItem(menu, "Open", "open_netview", panel);
      addMenuItem(menu, "Save", "save", panel);
      addMenuItem(menu, "Save As", "save_as", panel);
      menu.addSeparator();

      addMenuItem(menu, "Overview", "overview_window", panel);
      addMenuItem(menu, "Properties", "properties_dialog", panel);
      addMenuItem(menu, "NetView Properties", "netview_properties_dialog", panel);
      menu.addSeparator();
      addMenuItem(menu, "Exit", "exit", panel);
      menuBar.add(menu);
      
         // add items to the Edit menu
      
      menu = new JMenu("Edit");
      addMenuItem(menu, "Add", "add_node", panel);
      addMenuItem(menu, "Move", "move_node", panel);
      addMenuItem(menu, "Delete", "delete_node", panel);
      addMenuItem(menu, "Connect", "connect_nodes", panel);
      addMenuItem(menu, "Disconnect", "disconnect_nodes", panel);
      menu.addSeparator();
      addMenuItem(menu, "Do Layout", "do_layout", panel);
      menuBar.add(menu);
      
         // add items to the View menu
      
      menu = new JMenu("View");
      addMenuItem(menu, "Zoom In", "zoominout_mode", panel);
      addMenuItem(menu, "Zoom Out", "zoomout_mode", panel);
      addMenuItem(menu, "Zoom Rect", "zoomrect_mode", panel);
      addMenuItem(menu, "Pan", "pan_grabber_mode", panel);
      addMenuItem(menu, "100 %", "reset_view", panel);
      menuBar.add(menu);
      
      jframe.setJMenuBar(menuBar);  // add netedit menu items
      }
      
      // a private helper method used by netedit pulldown menus
      
   private static JMenuItem addMenuItem
      (JMenu menu, String label, String command, ActionListener listener)
      {
      // Items are appended in call order, so the order of the addMenuItem calls above is the order
      // shown in each menu; no caller here keeps the returned item.
      JMenuItem menuItem = new JMenuItem(label);
      menuItem.setActionCommand(command);
      menuItem.addActionListener(listener);
      menu.add(menuItem);
      return menuItem;
      }
      
   /**
    * makePanels - Make panels for the NetView instance.
    * 
    * @param panel The GmsRunPanel container of the current instance
    *              of the NetView application.
    */

   public void makePanels(GmsRunPanel panel)
      {
      // Dispatch order matters: a GmsNetEditPanel is also a GmsNetRunPanel, and a run panel that
      // carries a net editor gets the same edit layout as an edit panel. Panels of any other type
      // use the superclass layout.
      if (panel instanceof GmsNetEditPanel)
         makeNetEditPanels((GmsNetRunPanel)panel);
         
      else if (panel instanceof GmsNetRunPanel)
         {
         GmsNetRunPanel netPanel = (GmsNetRunPanel)panel;
         if (netPanel.netEditor != null)
            makeNetEditPanels(netPanel);
         else
            makeNetRunPanels(netPanel);
         }
         
      else if (panel instanceof GmsCardRunPanel)
         makeCardRunPanels((GmsCardRunPanel)panel);
         
      else
         super.makePanels(panel);  // default behavior
      }
      
   /**
    * Lays out an editable net panel. The scroll panel fills the center, with the status panel
    * optionally below it inside a ComboPanel, and the whole is wrapped in an outer BorderLayout
    * panel. setPanels receives the outer panel, the scroll panel and the status panel, which is
    * null when the status panel is disabled. A popup menu is then attached to the scroll panel,
    * with the run panel as its listener.
    */
   protected void makeNetEditPanels(GmsNetRunPanel panel)
      {
      GmsJScrollPanel scrollPanel = new GmsJScrollPanel(2, 2);
      GmsJPanel gmsPanel;
      Object popup;
      
      if (GmsNetRunPanel.statusPanelEnabled) // is status panel enabled ?
         {
         // The ComboPanel is nested inside netEditPanel here, whereas the run layout passes it to
         // setPanels directly.
         ComboPanel comboPanel = new ComboPanel();
         JPanel netEditPanel = new JPanel();
         
         netEditPanel.setLayout(new BorderLayout(0, 0));
         netEditPanel.add(comboPanel, BorderLayout.CENTER);
         
         comboPanel.setLayout(new BorderLayout(0, 0));
         comboPanel.add(scrollPanel, BorderLayout.CENTER);
         
         // The status panel is added second, so it becomes child 1 of the ComboPanel, the index
         // ComboPanel reads it from.
         gmsPanel = makeStatusPanel();
         comboPanel.add(gmsPanel, BorderLayout.SOUTH);
            
         panel.setPanels(netEditPanel, scrollPanel, gmsPanel);
         }
      else  // status panel not enabled
         {
         JPanel netEditPanel = new JPanel();
         netEditPanel.setLayout(new BorderLayout(0, 0));
         netEditPanel.add(scrollPanel, BorderLayout.CENTER);
            
         panel.setPanels(netEditPanel, scrollPanel, null);
         }

      // The run panel serves both as the owner that doPopup queries and as the listener for the
      // popup's items.
      popup = addNetPopupMenus(panel, scrollPanel, panel);
      panel.setPopup(popup);
      }
      
   /**
    * Same as makeNetEditPanels, except that with the status panel enabled the ComboPanel itself
    * goes to setPanels as the outer panel, with no extra wrapper.
    */
   protected void makeNetRunPanels(GmsNetRunPanel panel)
      {
      GmsJScrollPanel scrollPanel = new GmsJScrollPanel(2, 2);
      GmsJPanel gmsPanel;
      Object popup;
      
      if (GmsNetRunPanel.statusPanelEnabled) // is status panel enabled ?
         {
         ComboPanel comboPanel = new ComboPanel();
            
         comboPanel.setLayout(new BorderLayout(0, 0));
         comboPanel.add(scrollPanel, BorderLayout.CENTER);
         
         gmsPanel = makeStatusPanel();
         comboPanel.add(gmsPanel, BorderLayout.SOUTH);
            
         panel.setPanels(comboPanel, scrollPanel, gmsPanel);
         }
         
      else  // status panel not enabled
         {
         JPanel netEditPanel = new JPanel();
         netEditPanel.setLayout(new BorderLayout(0, 0));
         netEditPanel.add(scrollPanel, BorderLayout.CENTER);
         
         panel.setPanels(netEditPanel, scrollPanel, null);
         }

      popup = addNetPopupMenus(panel, scrollPanel, panel);
      panel.setPopup(popup);
      }
      
   /**
    * Card panels follow the run layout but read their own statusPanelEnabled flag and get a
    * CardRunPopupMenu instead of the net popup.
    */
   protected void makeCardRunPanels(GmsCardRunPanel panel)
      {
      GmsJScrollPanel scrollPanel = new GmsJScrollPanel(2, 2);
      GmsJPanel gmsPanel;
      Object popup;
      
      if (GmsCardRunPanel.statusPanelEnabled) // is status panel enabled ?
         {
         ComboPanel comboPanel = new ComboPanel();

         comboPanel.setLayout(new BorderLayout(0, 0));
         comboPanel.add(scrollPanel, BorderLayout.CENTER);
         
         gmsPanel = makeStatusPanel();
         comboPanel.add(gmsPanel, BorderLayout.SOUTH);
            
         panel.setPanels(comboPanel, scrollPanel, gmsPanel);
         }
      else  // status panel not enabled
         {
         JPanel cardPanel = new JPanel();

         cardPanel.setLayout(new BorderLayout(0, 0));
         cardPanel.add(scrollPanel, BorderLayout.CENTER);
            
         panel.setPanels(cardPanel, scrollPanel, null);
         }

      popup = addCardPopupMenus(panel, scrollPanel, panel);
      panel.setPopup(popup);
      }
      
   /**
    * Builds the status panel as a GmsJPanel over a new m_cardinfo drawing, with aspect keeping
    * turned off; each call returns a new panel.
    */
   protected GmsJPanel makeStatusPanel()
      {
      GmsJPanel gmsPanel = new GmsJPanel(new m_cardinfo());
      gmsPanel.setKeepAspectFlag(false);
         
      return gmsPanel;
      }
      
   /**
    * Relies on its children in the order they were added: child 0 is the scroll panel in the
    * center and child 1 is the status panel in the south. With fewer than two children,
    * getComponent throws.
    */
   class ComboPanel extends JPanel
      {
      public void doLayout()
         {
         // BorderLayout sizes the children first, so the status panel is told about its new size
         // and redrawn after it has one.
         super.doLayout();
         
         GmsJPanel gmsPanel = (GmsJPanel)getComponent(0);
         GmsJPanel statusPanel = (GmsJPanel)getComponent(1);
         
         if (gmsPanel != null)
            {
            statusPanel.parentResized(statusPanel);
            statusPanel.redrawGms();
            }
         }
         
      public Dimension getPreferredSize()
         {
         GmsJPanel gmsPanel = (GmsJPanel)getComponent(0);
         GmsJPanel statusPanel = (GmsJPanel)getComponent(1);
         int width = 0;
         int height = 0;
         
         // Width comes from the center child only and the two heights are added, so a 400 by 300
         // center and a 100 by 40 status panel give 400 by 340.
         if (gmsPanel != null)
            {
            Dimension size = gmsPanel.getPreferredSize();
            width += size.width;
            height += size.height;
            }
         if (statusPanel != null)
            {
            Dimension size = statusPanel.getPreferredSize();
            height += size.height;
            }
         return new Dimension(width, height);
         }
      }
      
   /**
    * Returns null without building a menu when there is no container. Otherwise the popup becomes
    * a child of the container and is returned for the run panel to keep.
    */
   public Object addNetPopupMenus(GmsNetRunPanel panel,
         Container container, ActionListener listener)
      {
      if (container == null)
         return null;
         
      NetRunPopupMenu netRunPopupMenu = new NetRunPopupMenu(panel, listener);
      container.add(netRunPopupMenu);
      
      return netRunPopupMenu;
      }
      
   /**
    * Works like addNetPopupMenus but builds a CardRunPopupMenu for card panels.
    */
   public Object addCardPopupMenus(GmsCardRunPanel panel,
         Container container, ActionListener listener)
      {
      if (container == null)
         return null;
         
      CardRunPopupMenu cardRunPopupMenu = new CardRunPopupMenu(panel, listener);
      container.add(cardRunPopupMenu);
      
      return cardRunPopupMenu;
      }
      
   /**
    * doPopup - Handle popup panel event.
    *
    * @param menu The menu to be displayed.
    *
    * @param event The event to be handled.
    *
    * @param command The menu command invoked.
    *
    */

   public void doPopup(Object menu, MouseEvent event, String command)
      {
      // A null menu is ignored and not passed on to the superclass.
      if (menu == null) return;
      
      if (menu instanceof NetRunPopupMenu)
         {
         NetRunPopupMenu netRunPopupMenu = (NetRunPopupMenu)menu;
         Point point;
         
         boolean viewPanEnabled = true;
         // The event source must be a GmsJPanel; the same component anchors the popup below.
         GmsJPanel gmsPanel = (GmsJPanel)event.getSource();
         // Pan and reset view are disabled when the panel has no view matrix.
         if (gmsPanel.getViewMatrix() == null)
            viewPanEnabled = false;
            
         netRunPopupMenu.panItem.setEnabled(viewPanEnabled);
         netRunPopupMenu.resetViewItem.setEnabled(viewPanEnabled);

         GmsNetObject obj = netRunPopupMenu.panel.getCurrentNetObject();
         // The object items are disabled first and re-enabled below only when a current net object
         // exists, so a popup over empty space offers none of them.
         netRunPopupMenu.drillDownItem.setEnabled(false);
         netRunPopupMenu.editPropertiesItem.setEnabled(false);
         netRunPopupMenu.acknowledgeItem.setEnabled(false);
         
         if (obj != null)
            {
            // Drill down needs a target that is neither null nor empty.
            if (obj.drillDownTarget != null)
               if (!obj.drillDownTarget.equals(""))
                  netRunPopupMenu.drillDownItem.setEnabled(true);
               
            netRunPopupMenu.editPropertiesItem.setEnabled(true);
            netRunPopupMenu.acknowledgeItem.setEnabled(false);
            }
            
         // The menu opens up and to the left of the pointer: a click at 100, 50 shows it at 80,
         // 40.
         point = event.getPoint();
         netRunPopupMenu.show((Component)event.getSource(),
            point.x - 20, point.y - 10);
         
         return;
         }
         
      if (menu instanceof CardRunPopupMenu)
         {
         CardRunPopupMenu cardRunPopupMenu = (CardRunPopupMenu)menu;
         Point point;
         
         boolean viewPanEnabled = true;
         GmsJPanel gmsPanel = (GmsJPanel)event.getSource();
         if (gmsPanel.getViewMatrix() == null)
            viewPanEnabled = false;
            
         // Card panels look up the current card rather than a net object, and only drill down
         // depends on it.
         GmsNetObject obj = cardRunPopupMenu.panel.getCurrentCard();

         cardRunPopupMenu.drillDownItem.setEnabled(false);
         cardRunPopupMenu.panItem.setEnabled(viewPanEnabled);
         cardRunPopupMenu.resetViewItem.setEnabled(viewPanEnabled);
         
         if (obj != null)
            if (obj.drillDownTarget != null)
               if (!obj.drillDownTarget.equals(""))
                  cardRunPopupMenu.drillDownItem.setEnabled(true);
            
         point = event.getPoint();
         cardRunPopupMenu.show((Component)event.getSource(),
            point.x - 20, point.y - 10);
            
         return;
         }
         
      // Menus of any other type are left to the superclass.
      super.doPopup(menu, event, command);
      }
      
   /**
    * Popup for net run panels. The items whose enabled state doPopup changes are kept in fields;
    * the zoom items are not stored because nothing toggles them.
    */
   class NetRunPopupMenu extends JPopupMenu
      {
      GmsNetRunPanel panel;
      public JMenuItem drillDownItem;
      public JMenuItem editPropertiesItem;
      public JMenuItem acknowledgeItem;
      public JMenuItem panItem;
      public JMenuItem resetViewItem;

      public NetRunPopupMenu(GmsNetRunPanel runPanel, ActionListener listener)
         {
         panel = runPanel;

         drillDownItem = createItem("Drill Down", "do_drilldown", listener);
         editPropertiesItem = createItem("Edit Properties", "edit_properties", listener);
         acknowledgeItem = createItem("Acknowledge Alarm", "acknowledge", listener);
         addSeparator();
         
         createItem("Zoom In", "zoominout_mode", listener);
         createItem("Zoom Out", "zoomout_mode", listener);
         createItem("Zoom Rect", "zoomrect_mode", listener);
         panItem = createItem("Pan", "pan_grabber_mode", listener);
         resetViewItem = createItem("100 %", "reset_view", listener);
         }
         
      /**
       * Appends each item to this popup as it is created, so the order of calls in the constructor
       * sets the menu order.
       */
      private JMenuItem createItem(String label, String command, ActionListener listener)
         {
         JMenuItem menuItem = new JMenuItem(label);
         menuItem.setActionCommand(command);
         menuItem.addActionListener(listener);
         add(menuItem);
         return menuItem;
         }
      }
      
   /**
    * Popup for card run panels, with the view items first and drill down after the separator; only
    * pan, reset view and drill down are kept for doPopup to toggle.
    */
   class CardRunPopupMenu extends JPopupMenu
      {
      GmsCardRunPanel panel;
      public JMenuItem panItem;
      public JMenuItem resetViewItem;
      public JMenuItem drillDownItem;
      
      public CardRunPopupMenu(GmsCardRunPanel runPanel, ActionListener listener)
         {
         panel = runPanel;
         
         createItem("Zoom In", "zoominout_mode", listener);
         createItem("Zoom Out", "zoomout_mode", listener);
         createItem("Zoom Rect", "zoomrect_mode", listener);
         panItem = createItem("Pan", "pan_grabber_mode", listener);
         resetViewItem = createItem("100 %", "reset_view", listener);
         addSeparator();
         drillDownItem = createItem("Drill Down", "do_drilldown", listener);
         }
      private JMenuItem createItem(String label, String command, ActionListener listener)
         {
         JMenuItem menuItem = new JMenuItem(label);
         menuItem.setActionCommand(command);
         menuItem.addActionListener(listener);
         add(menuItem);
         return menuItem;
         }
      }
}
