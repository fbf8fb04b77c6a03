/*
 * Acts on edit commands and edit-manager notifications sent by name to invokeMessage, and forwards
 * every mouse event to its GmsNetRunPanel. The panel must be set, by the constructor,
 * setNetRunPanel or set_netrunpanel, before any message or mouse event arrives. model_changed must
 * come before the mode commands, because it creates the edit manager they use. Edits reported back
 * by the manager set the dataChanged flag, which only setDataChanged clears.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetEditManager;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjnet.i_netlink;
import com.sl.gmsjnet.i_netnode;
import com.sl.gmsjrt.GmsLayoutManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;

public class GmsNetEditor implements GmsMessageListener,
      GmsMouseListener, GmsMouseMotionListener
   {
   private boolean dataChanged = false;
   private GmsNetRunPanel netRunPanel = null;
   
   public GmsNetEditManager editmgr;
   
   public GmsNetEditor() {}  // netRunPanel starts out null
   
   public GmsNetEditor(GmsNetRunPanel panel) { netRunPanel = panel; }
   
   public void setNetRunPanel(GmsNetRunPanel panel) { netRunPanel = panel; }
   public GmsNetRunPanel getNetRunPanel() { return netRunPanel; }
   
   public void setDataChanged(boolean changed)
      {
      dataChanged = changed;
      }
   public boolean getDataChanged()
      {
      return dataChanged;
      }
      
   public void invokeMessage(String name, Object object)
      {
      GmsLayoutManager netlayout;
      
      // Each mode command first resets the panel's current mode, then sets a distinct user mode on
      // the edit manager; unrecognized names fall through and do nothing.
      if (name.equals("add_node"))
         {
         netRunPanel.gmsPanel.resetCurrentMode();
         
         // The new node is the template the edit manager clones, and clearing the current object
         // leaves nothing selected while adding.
         GmsNetNode netnode = new GmsNetNode();
         netnode.setIcon(new i_netnode());
         editmgr.setCloneObject(netnode);
         
         netRunPanel.setCurrentNetObject(null);

         editmgr.setUserMode(2);
         return;
         }
         
      if (name.equals("move_node"))
         {
         netRunPanel.gmsPanel.resetCurrentMode();

         editmgr.setUserMode(1);
         return;
         }
         
      if (name.equals("delete_node"))
         {
         netRunPanel.gmsPanel.resetCurrentMode();

         editmgr.setUserMode(7);
         return;
         }
         
      if (name.equals("connect_nodes"))
         {
         netRunPanel.gmsPanel.resetCurrentMode();
         
         GmsNetLink netlink = new GmsNetLink();
         netlink.setIcon(new i_netlink());
         editmgr.setCloneObject(netlink);
         
         netRunPanel.setCurrentNetObject(null);

         editmgr.setUserMode(3);
         return;
         }
         
      if (name.equals("disconnect_nodes"))
         {
         netRunPanel.gmsPanel.resetCurrentMode();
         
         editmgr.setUserMode(5);
         return;
         }
         
      // Recomputes the graph layout when there is one and redraws the panel in either case.
      if (name.equals("do_layout"))
         {
         netlayout = netRunPanel.netgraph.getGmsLayout();
         if (netlayout != null)
            {
            netlayout.invalidate();
            netlayout.validate();
            }
         
         netRunPanel.gmsPanel.redrawGms();

         return;
         }
         
      // Cloned or deleted objects trigger a new layout of multiple links before the change is
      // recorded; moves below only mark the data changed.
      if (name.equals("object_cloned"))
         {
         netRunPanel.doMultipleLinkLayout();
         dataChanged = true;
         return;
         }
      
      if (name.equals("object_deleted"))
         {
         netRunPanel.doMultipleLinkLayout();
         dataChanged = true;
         return;
         }
      
      if (name.equals("object_moved"))
         {
         dataChanged = true;
         return;
         }
         
      if (name.equals("set_netrunpanel"))
         {
         netRunPanel = (GmsNetRunPanel)object;
         return;
         }
         
      if (name.equals("model_changed"))
         {
         // The manager is created only once, on the first model change, with this editor as its
         // message, mouse and mouse motion listener, so manager events come back through
         // invokeMessage and the mouse methods below.
         if (editmgr == null)
            editmgr = new GmsNetEditManager(netRunPanel.gmsPanel,
               netRunPanel.netgraph, this, this, this);
         return;
         }
      }
      
   /**
    * Each mouse event is passed unchanged to the run panel.
    */
   public void gmsMousePressed(GmsMouseEvent event)
      {
      netRunPanel.gmsMousePressed(event);
      }
      
   public void gmsMouseReleased(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseReleased(event);
      }
      
   public void gmsMouseClicked(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseClicked(event);
      }
      
   public void gmsMouseEntered(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseEntered(event);
      }
      
   public void gmsMouseExited(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseExited(event);
      }
      
   public void gmsMouseMoved(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseMoved(event);
      }
      
   public void gmsMouseDragged(GmsMouseEvent event)
      {
      netRunPanel.gmsMouseDragged(event);
      }
}
