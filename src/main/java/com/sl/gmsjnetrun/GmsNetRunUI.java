/*
 * Builds the AWT user interface for the network run module: start-up arguments and applet
 * parameters are scanned for test settings and then handed to the superclass, and frames get
 * pulldown menus plus a resize listener. makePanels picks a panel layout from the run panel's
 * type. Net and card panels get a scroll panel, an optional status panel drawn by an m_cardinfo
 * model, and a popup menu that is stored on the run panel. doPopup later takes that stored popup,
 * enables its items from the current view and the selected object, and shows it at the mouse
 * position.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetGridLayoutManager;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjrt.GmsLayoutManager;
import com.sl.gmsjrt.GmsPanel;
import com.sl.gmsjrt.GmsScrollPanel;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunUI;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

/*
 * User Interface for the network run module
 */
public class GmsNetRunUI
     extends GmsRunUI
{
    /**
     * Echoes each "-test:" argument and then passes the whole array, test arguments included, to
     * the superclass unchanged.
     */
    public void processMainArguments(String args[])
    {
        // With no arguments the method returns here, so the superclass never sees an empty array.
        if(args.length == 0)  return;
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("-test:"))
            {   
                // Drops the 6-character "-test:" prefix, so "-test:menus" prints "... ui test:
                // menus".
                System.out.println("... ui test: " + arg.substring(6));
            }
        }
        super.processMainArguments(args);
    }
    
    public void processAppletParameters(Applet a)
    {
        String str = null;

        // A missing or empty "test" parameter prints nothing, but the superclass is still called
        // below in every case.
        if ((str = a.getParameter("test")) != null)
        {
            if (str.length() > 0)
                System.out.println("... ui test: " + str);
        }

        super.processAppletParameters(a);
    }



    /**
     * Builds the superclass frame first and reads its window and run panel only after that call.
     */
    public void makeFrame( GmsRunFrame runFrame, Frame sharedFrame )
    {
        if(runFrame == null) return;

        super.makeFrame(runFrame,sharedFrame);

        Window theFrame = runFrame.getWindow();

        GmsRunPanel runpanel = runFrame.getRunPanel();
        
        // This is the same editing test that makePanels uses: the panel is a GmsNetEditPanel, or a
        // GmsNetRunPanel that has a net editor. Only such frames get the edit menu bar.
        if(    (runpanel instanceof GmsNetEditPanel)
            || ((runpanel instanceof GmsNetRunPanel) && ((GmsNetRunPanel)runpanel).netEditor != null) )
        {
            // A menu bar can only be set on a Frame, so the window is cast here.
            addNetEditPulldownMenus((Frame)theFrame,runpanel);
        }

        // Each resize of the window re-runs the grid layout of the run panel's graph; see
        // LayoutResizeListener.
        theFrame.addComponentListener( new LayoutResizeListener(runpanel));

    }



    /**
     * Builds File, Edit and View menus. Every item sends its action command string to the run
     * panel, which acts as the ActionListener, and the new bar replaces any menu bar the frame
     * already has.
     */
    public void addNetEditPulldownMenus( Frame theFrame, GmsRunPanel runApp )
   {
       MenuBar menubar = new MenuBar();
       Menu menu;
       
       GmsRunPanel listener = runApp;
       MenuBar mb = menubar;
       GmsNetRunUI ui = this;
       menu = new Menu("File"); 
       addMenuItem(menu,"New", "new_netview",listener);
       addMenuItem(menu,"Open", "open_netview",listener);
       addMenuItem(menu,"Save", "save",listener);
       addMenuItem(menu,"Save As", "save_as",listener);
       menu.addSeparator();
       addMenuItem(menu,"Overview", "overview_window",listener);
       addMenuItem(menu,"Properties", "properties_dialog",listener);
       addMenuItem(menu,"NetView Properties", "netview_properties_dialog",listener);
       menu.addSeparator();
       addMenuItem(menu,"Exit","exit",listener);
       mb.add(menu);

       menu = new Menu("Edit");
       addMenuItem(menu,"Add","add_node",listener);
       addMenuItem(menu,"Move","move_node",listener);
       addMenuItem(menu,"Delete","delete_node",listener);
       addMenuItem(menu,"Connect","connect_nodes",listener);
       addMenuItem(menu,"Disconnect","disconnect_nodes",listener);
       menu.addSeparator();
       addMenuItem(menu,"Do Layout","do_layout",listener);
       mb.add(menu);

       menu = new Menu("View");
       addMenuItem(menu, "Zoom In",  "zoominout_mode",listener);
       addMenuItem(menu, "Zoom Out", "zoomout_mode",listener);
       addMenuItem(menu, "Zoom Rect","zoomrect_mode",listener);
       addMenuItem(menu, "Pan",      "pan_grabber_mode",listener);
       addMenuItem(menu, "100 %",    "reset_view",listener);
       mb.add(menu);

       theFrame.setMenuBar(menubar);
   }


   /**
    * Creates one labelled item, tags it with the command string the listener switches on, and
    * appends it to the parent menu.
    */
   private static MenuItem addMenuItem(Menu parent, String label, String cmd, ActionListener listener)
   {
       MenuItem mi = new MenuItem(label);
       mi.setActionCommand(cmd);
       mi.addActionListener(listener);
       parent.add(mi);
       return mi;
   }

  /**
   * Re-applies the graph layout on window resize, but only when the run panel is a GmsNetRunPanel
   * whose graph uses a GmsNetGridLayoutManager. Other layout managers are left alone.
   */
  final class LayoutResizeListener extends ComponentAdapter
    {
        private GmsRunPanel  runPanel;

        public LayoutResizeListener(GmsRunPanel  runPanel)
        {
            this.runPanel = runPanel;
        }
        
        public final void componentResized(ComponentEvent e)
        {
            if(runPanel instanceof GmsNetRunPanel)
            {
                GmsNetGraph g = ((GmsNetRunPanel)runPanel).getNetGraph();
                GmsLayoutManager lm = null;
                if(g != null)
                {
                    lm = g.getGmsLayout();
                }
                if( (lm != null) && (lm instanceof GmsNetGridLayoutManager))
                {
                    // The layout is marked invalid first so that validate recomputes it for the
                    // new size.
                    lm.invalidate();
                    lm.validate();
                }
            }
        }
    } // LayoutResizeListener


    
    /**
     * Construct the panels within the frame
     */
    public void makePanels(GmsRunPanel runpanel)
    {
        // The editing case is tested before the plain GmsNetRunPanel case because a GmsNetRunPanel
        // with a net editor would also match the second branch.
        if(    (runpanel instanceof GmsNetEditPanel)
            || ((runpanel instanceof GmsNetRunPanel) && ((GmsNetRunPanel)runpanel).netEditor != null) )
        {
            makeNetEditPanels((GmsNetRunPanel)runpanel);
        }
        else if (runpanel instanceof GmsNetRunPanel)
        {
            makeNetRunPanels((GmsNetRunPanel)runpanel);
        }
        else if (runpanel instanceof GmsCardRunPanel)
        {
            makeCardRunPanels((GmsCardRunPanel)runpanel);
        }
        else 
        {
            // Run panels that are neither net nor card panels keep the superclass layout.
            super.makePanels(runpanel);
        }
    }

    /**
     * Construct the panels within the frame
     @param runpanel GmsNetRunPanel containing the panels
     */
   protected void makeNetEditPanels( GmsNetRunPanel runpanel )
   {
       GmsScrollPanel scrollpanel= null;
       GmsPanel statuspanel;
       Panel outerpanel;
       Panel innerpanel;

       // The scroll panel is the drawing area, and the popup menu is attached to it at the end.
       scrollpanel = new GmsScrollPanel(2,2);

       if(! GmsNetRunPanel.statusPanelEnabled)
       {
           outerpanel = new Panel();
           outerpanel.setLayout(new BorderLayout(0,0));
           outerpanel.add("Center", scrollpanel);
           
           // Without a status line the status argument is null.
           runpanel.setPanels(outerpanel,scrollpanel,null);
       }
       else
       {
           outerpanel = new Panel();
           outerpanel.setLayout(new BorderLayout(0,0));
           
           // When the status line is on, the ComboPanel sits inside an extra outer panel. This is
           // the one structural difference from makeNetRunPanels.
           innerpanel = new ComboPanel();
           outerpanel.add("Center", innerpanel);

           innerpanel.setLayout(new BorderLayout(0,0));
           // Add order matters: the scroll panel must be child 0 and the status panel child 1,
           // because ComboPanel reads its children by index.
           innerpanel.add("Center", scrollpanel);

           statuspanel = makeStatusPanel();
           
           innerpanel.add("South", statuspanel);
           
           runpanel.setPanels(outerpanel,scrollpanel,statuspanel);
       }

       // The run panel serves both as the owner of the popup and as its action listener. The
       // popup, or null, is kept via setPopup so that doPopup can get it back later.
       Object popup = this.addNetPopupMenus( runpanel, scrollpanel, runpanel );

       runpanel.setPopup(popup);

   }
    

   /**
    * Same layout as makeNetEditPanels, except that with a status line the ComboPanel itself is the
    * outer panel.
    */
   protected void makeNetRunPanels( GmsNetRunPanel runpanel)
   {
       GmsScrollPanel scrollpanel= null;
       GmsPanel statuspanel;
       Panel outerpanel;

       scrollpanel = new GmsScrollPanel(2,2);

       if(! GmsNetRunPanel.statusPanelEnabled)
       {
           outerpanel = new Panel();
           outerpanel.setLayout(new BorderLayout(0,0));
           outerpanel.add("Center", scrollpanel);
           runpanel.setPanels(outerpanel,scrollpanel,null);
       }
       else
       {
           outerpanel = new ComboPanel();
           outerpanel.setLayout(new BorderLayout(0,0));
           outerpanel.add("Center", scrollpanel);
           statuspanel = makeStatusPanel();            // Add status line
           outerpanel.add("South", statuspanel);
           runpanel.setPanels(outerpanel,scrollpanel,statuspanel);
       }

       Object popup = this.addNetPopupMenus( runpanel, scrollpanel, runpanel );
       runpanel.setPopup(popup);
    }




   /**
    * Card version of makeNetRunPanels. It reads GmsCardRunPanel's own statusPanelEnabled flag and
    * attaches the card popup, which has no edit or acknowledge items.
    */
   protected void makeCardRunPanels( GmsCardRunPanel runpanel)
   {
       GmsScrollPanel scrollpanel= null;
       GmsPanel statuspanel;
       Panel outerpanel;

       scrollpanel = new GmsScrollPanel(2,2);

       if(! GmsCardRunPanel.statusPanelEnabled)
       {
           outerpanel = new Panel();
           outerpanel.setLayout(new BorderLayout(0,0));
           outerpanel.add("Center", scrollpanel);
           runpanel.setPanels(outerpanel,scrollpanel,null);
       }
       else
       {
           outerpanel = new ComboPanel();
           outerpanel.setLayout(new BorderLayout(0,0));
           outerpanel.add("Center", scrollpanel);
           statuspanel = makeStatusPanel();            // Add status line
           outerpanel.add("South", statuspanel);
           runpanel.setPanels(outerpanel,scrollpanel,statuspanel);
       }

       Object popup = this.addCardPopupMenus( runpanel, scrollpanel, runpanel );
       runpanel.setPopup(popup);
    }



   /**
    * Each call wraps a new m_cardinfo model, so every status panel holds its own left and right
    * text. The keep-aspect flag is cleared on the panel.
    */
   protected GmsPanel makeStatusPanel()
   {
       GmsPanel gmsPanel= null;

       gmsPanel = new GmsPanel(new m_cardinfo());

       gmsPanel.setKeepAspectFlag(false);

       return gmsPanel;
   }


   /**
    * Container for the scroll panel (child 0) and the status panel (child 1). It needs both
    * children, and every builder here adds both before the first layout.
    */
   class ComboPanel
       extends Panel
    {
           public void doLayout()
           {
                 // The BorderLayout pass runs first so that the status panel already has its new
                 // bounds when it is told to resize and redraw.
                 super.doLayout();
                 
                 GmsPanel gmsPanel1 = (GmsPanel)this.getComponent(0);
                 GmsPanel gmsPanel2 = (GmsPanel)this.getComponent(1);

                 if(gmsPanel1 != null)
                 {
                       gmsPanel2.parentResized(gmsPanel2);
                       gmsPanel2.redrawGms();
                 }
           }

           /**
            * The width comes from the scroll panel alone, and the two heights are added. For
            * example, a 400x300 scroll panel over a 480x13 status panel gives 400x313.
            */
           public Dimension getPreferredSize()
           {
                  GmsPanel gmsPanel1 = (GmsPanel)this.getComponent(0);
                  GmsPanel gmsPanel2 = (GmsPanel)this.getComponent(1);

                  int width = 0;
                  int height = 0;

                  if(gmsPanel1 != null)
                  {
                      Dimension d = gmsPanel1.getPreferredSize();
                      width += d.width;
                      height += d.height;
                  }
                  if(gmsPanel2 != null)
                  {
                      Dimension d = gmsPanel2.getPreferredSize();
                      height += d.height;
                  }

                  return new Dimension(width,height);
           }
           
    } // class ComboPanel


    /**
     * Construct the popup menus
     * @param runpanel GmsNetRunPanel containing the popup menu
     * @param target Component that should display the menu
     * @param listener Object that should listen for popup callbacks
     */
    public Object addNetPopupMenus(GmsNetRunPanel runpanel, Container target, ActionListener listener  )
    {
        // A null target gives a null popup, and doPopup then returns at once.
        if(target == null)  return null;
        
        // The menu is added to the target component, which lets it be shown over that component
        // later.
        PopupMenu popup = new NetRunPopupMenu(runpanel,listener);

        target.add(popup);

        return popup;
    }


    /**
     * Card panel version of addNetPopupMenus.
     *
     * @param runpanel GmsCardRunPanel containing the popup menu
     * @param target Component that should display the menu
     * @param listener Object that should listen for popup callbacks
     */
    public Object addCardPopupMenus(GmsCardRunPanel runpanel, Container target, ActionListener listener  )
    {
        if(target == null)  return null;

        PopupMenu popup = new CardRunPopupMenu(runpanel,listener);

        target.add(popup);

        return popup;
    }

    /**
     * Popup for net panels. It keeps the items whose enabled state doPopup changes. The zoom items
     * are not kept because they are never changed.
     */
    class NetRunPopupMenu extends PopupMenu
    {
        GmsNetRunPanel panel;

        public NetRunPopupMenu(GmsNetRunPanel netpanel, ActionListener listener)
        {
            super();

            this.panel = netpanel;

            // The fields below are set to null by their initializers before this constructor body
            // runs, so these assignments are the values that remain.
            this.drillDownItem     = addMenuItem("Drill Down", "do_drilldown", listener);
            this.editPropertiesItem= addMenuItem("Edit Properties", "edit_properties", listener);
            this.acknowledgeItem=    addMenuItem("Acknowledge Alarm","acknowledge", listener);
            this.addSeparator();
            this.addMenuItem("Zoom In",  "zoominout_mode", listener);
            this.addMenuItem("Zoom Out", "zoomout_mode", listener);
            this.addMenuItem("Zoom Rect","zoomrect_mode", listener);
            this.panItem           = addMenuItem("Pan", "pan_grabber_mode", listener);
            this.resetViewItem     = addMenuItem("100 %", "reset_view", listener);
        }

        public MenuItem drillDownItem     = null;
        public MenuItem editPropertiesItem= null;
        public MenuItem acknowledgeItem   = null;
        public MenuItem panItem           = null;
        public MenuItem resetViewItem     = null;

        /**
         * Same as the outer static addMenuItem, but appends to this popup.
         */
        private MenuItem addMenuItem(String label, String cmd, ActionListener listener)
        {
            MenuItem mi = new MenuItem(label);
            mi.setActionCommand(cmd);
            mi.addActionListener(listener);
            this.add(mi);
            return mi;
        }
    }

    /**
     * Card-panel popup. The zoom and pan items come first and Drill Down comes last, and there are
     * no edit or acknowledge items.
     */
    class CardRunPopupMenu extends PopupMenu
    {
        GmsCardRunPanel panel;

        public CardRunPopupMenu(GmsCardRunPanel netpanel, ActionListener listener)
        {
            super();

            this.panel = netpanel;

            this.addMenuItem("Zoom In",  "zoominout_mode", listener);
            this.addMenuItem("Zoom Out", "zoomout_mode", listener);
            this.addMenuItem("Zoom Rect","zoomrect_mode", listener);
            this.panItem           = addMenuItem("Pan", "pan_grabber_mode", listener);
            this.resetViewItem     = addMenuItem("100 %", "reset_view", listener);
            this.addSeparator();
            this.drillDownItem     = addMenuItem("Drill Down", "do_drilldown", listener);
        }

        public MenuItem panItem           = null;
        public MenuItem resetViewItem     = null;
        public MenuItem drillDownItem     = null;

        private MenuItem addMenuItem(String label, String cmd, ActionListener listener)
        {
            MenuItem mi = new MenuItem(label);
            mi.setActionCommand(cmd);
            mi.addActionListener(listener);
            this.add(mi);
            return mi;
        }
    }
    
    /**
     * Show the popup menu
     * @param popup Popup menu object to show
     * @param evt Mouse event that triggered the popup
     * @param option String control value passed on to the superclass
     */
    public void doPopup(Object popup, MouseEvent evt, String option)
    {
        // Enables or disables the items of the popup for the current state, then shows it. A null
        // popup, from a missing target, is ignored.
        if(popup == null)  return;

        if(popup instanceof NetRunPopupMenu)
        {
            NetRunPopupMenu menu = (NetRunPopupMenu)popup;

            // The event source must be a GmsPanel, since it is asked for its view matrix.
            GmsPanel widget = (GmsPanel)evt.getSource();

            boolean zoomPanOK = true;

            // Pan and "100 %" are enabled only when the panel has a view matrix. The zoom items
            // are not changed.
            if(widget.getViewMatrix() == null) zoomPanOK = false;

            menu.panItem.setEnabled( zoomPanOK);
            menu.resetViewItem.setEnabled( zoomPanOK);

            GmsNetObject netobj = menu.panel.getCurrentNetObject();

            // The object items are reset to disabled on every popup so that state left from the
            // previous object does not carry over.
            menu.drillDownItem.setEnabled(false);
            menu.editPropertiesItem.setEnabled(false);
            menu.acknowledgeItem.setEnabled(false);

            if(netobj != null)
            {
                // Drill Down needs a current object with a non-empty drill-down target. Edit
                // Properties needs only a current object. Acknowledge Alarm stays disabled in both
                // cases.
                if( (netobj.drillDownTarget != null) && (! netobj.drillDownTarget.equals("")) )
                {
                   menu.drillDownItem.setEnabled(true);
                }
                menu.editPropertiesItem.setEnabled(true);
                menu.acknowledgeItem.setEnabled(false);
            }

            Point pt = evt.getPoint();

            // The menu opens 20 pixels left of and 10 pixels above the click, so a click at
            // (100,50) shows it at (80,40).
            menu.show((Component)evt.getSource(), pt.x-20, pt.y-10);
        }
        else if(popup instanceof CardRunPopupMenu)
        {
            CardRunPopupMenu menu = (CardRunPopupMenu)popup;

            GmsPanel widget = (GmsPanel)evt.getSource();

            boolean zoomPanOK = true;

            if(widget.getViewMatrix() == null) zoomPanOK = false;

            // Card panels use the current card as the selected object. Drill Down follows the same
            // non-empty-target rule as on net panels.
            GmsNetObject netobj = menu.panel.getCurrentCard();

            menu.drillDownItem.setEnabled(false);
            menu.panItem.setEnabled( zoomPanOK);
            menu.resetViewItem.setEnabled( zoomPanOK);

            if(netobj != null)
            {
                if( (netobj.drillDownTarget != null) && (! netobj.drillDownTarget.equals("")) )
                {
                   menu.drillDownItem.setEnabled(true);
                }
            }

            Point pt = evt.getPoint();

            menu.show((Component)evt.getSource(), pt.x-20, pt.y-10);
        }
        else
        {
           // Any popup of another type is handled by the superclass.
           super.doPopup(popup,evt,option);
        }
    }
}
