package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsEventState;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanel;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Point;
import java.io.Serializable;

/**
  * Provides editing mode control for a GmsNetGraph object.<p>
  * After installing this control manager on a GmsNetGraph, the user can add, move, delete, or
  * connect nodes by selecting the corresponding editing mode and performing the appropriate 
  * mouse action.<p>
  *<pre>
 *Editing Mode          Mouse Action
 *-------------------   ------------
 *SELECT_NODE           click node/link
 *MOVE_NODE             drag node
 *ADD_NODE              click in empty space
 *CONNECT click two nodes to connect
 *DISCONNECT            click two connected nodes to disconnect
 *DELETE_NODE           click node to delete 
 *EDIT_SELECT_NODE      click node/link to select, drag to move
 *</pre><p>
  * <b>tipMove</b>, <b>tipAdd</b>, <b>tipDelete</b>, <b>tipConnect</b>, and
  * <b>tipDisconnect</b> can be modified before initializing this class in order change
  * the tooltips for these respective modes to another language.
  * @see GmsNetGraph
  * @see GmsAppObject
  */
public class GmsNetEditManager implements GmsMouseListener, GmsMouseMotionListener, Serializable 
{
   private GmsPanelType panel;
   private GmsMessageListener messageListener;
   private GmsNetGraph netGraph;

   private int userMode = 0;
   /**
    * Sub-state of the connect and disconnect modes. It equals the mode while the first node is
    * awaited, and CONNECT+1 (4) or DISCONNECT+1 (6) while the second is awaited. No public mode
    * constant uses those two values.
    */
   private int lastUserMode = 0;
   /**
    * Mode to return to when a mode cannot go on or a popup resets editing. Only SELECT_NODE and
    * EDIT_SELECT_NODE change it.
    */
   private int defaultMode = 0;
   private int moveThreshold = 3;
   private Point pressPoint = null;
   private Point pressWcPoint = null;
   private boolean dragging = false;
   private GmsMouseListener mouseListener;
   private GmsMouseMotionListener mouseMotionListener;
   private GmsAppObject cloneObject;
   private GmsLocEchoDisplay locEchoDisplay;
   private GmsAppObject selectedObject = null;
   private GmsNetNode nodeToDelete = null;
   private int offsetX = 0;
   private int offsetY = 0;
   private GmsNetNode firstNode = null;
   private GmsNetNode secondNode = null;
   private GmsObjectPalette objectPalette = null;	
   private GmsMouseToolTip toolTip = null;
   private boolean toolTipEnabled = true;
   private int gridSpacingX = 0;
   private int gridSpacingY = 0;
   private int newX = 0;
   private int newY = 0;  
  
   /**
     *The select node editing mode. Click to select nodes/links.
     */
   public static final int SELECT_NODE = 0;

   /**
     *The move node editing mode. Drag to move a node.
     */
   public static final int MOVE_NODE = 1;
   
   /**
     *The add node editing mode. Click in empty space to add nodes.
     */
   public static final int ADD_NODE = 2;
   
   /**
     *The connect editing mode. Click two nodes to connect.
     */
   public static final int CONNECT = 3;
   
   /**
     *The disconnect editing mode. Click two nodes to disconnect.
     */
   public static final int DISCONNECT = 5;
   
   /**
     *The delete node editing mode. Click node to delete .
     */
   public static final int DELETE_NODE = 7;
   
   /**
     *The edit select object editing mode. Click nodes/links to select, drag to move.
     */
   public static final int EDIT_SELECT_NODE = 8;
  
   /**
     *The default allowed state of multipleLinksAllowed is false.<p>
     *Set this true to allow more than one link between a pair of nodes, or false otherwise.
     */
   public static boolean multipleLinksAllowedFlag = false;
   
   /**
     *Tooltip for the move mode.<p>
     *This variable can be changed to reflect foreign languages.
     */
   public static String tipMove = "MOVE";
   
   /**
     *Tooltip for the add mode.<p>
     *This variable can be changed to reflect foreign languages.
     */
   public static String tipAdd = "ADD";
   
   /**
     *Tooltip for the delete mode.<p>
     *This variable can be changed to reflect foreign languages.
     */
   public static String tipDelete = "DELETE";
   
   /**
     *Tooltip for the connect mode.<p>
     *This variable can be changed to reflect foreign languages.
     */
   public static String tipConnect = "CONNECT";
   
   /**
     *Tooltip for the disconnect mode.<p>
     *This variable can be changed to reflect foreign languages.
     */
   public static String tipDisconnect = "DISCONNECT";
   
   public GmsNetEditManager()
   {
   
   }

   /**
     * Construct a GmsNetEditManager and bind it to an existing NetGraph.
     */
   public GmsNetEditManager(GmsPanelType panel,GmsNetworkManager networkManager,GmsMouseListener mouseListener,GmsMouseMotionListener mouseMotionListener)
   {
      this.panel = panel;
      this.mouseListener = mouseListener;
      this.mouseMotionListener = mouseMotionListener;
      // The manager registers itself on the panel. It forwards button, click and enter/exit events
      // to the given listeners only in the select modes and popup cases, but always forwards
      // moves.
      panel.addGmsMouseListener(this);
      panel.addGmsMouseMotionListener(this);
      netGraph = networkManager.getNetGraph();
   }

   /**
     * Construct a GmsNetEditManager and bind it to an existing NetGraph.
     */
   public GmsNetEditManager(GmsPanelType panel,GmsNetGraph netGraph,GmsMouseListener mouseListener,GmsMouseMotionListener mouseMotionListener)
   {
      this.panel = panel;
      this.mouseListener = mouseListener;
      this.mouseMotionListener = mouseMotionListener;
      panel.addGmsMouseListener(this);
      panel.addGmsMouseMotionListener(this); 			
      this.netGraph = netGraph;
   }

   /**
     * Construct a GmsNetEditManager and bind it to an existing NetGraph.
	 * @param messageListener is notified of some network editing operations.
     */
   public GmsNetEditManager(GmsPanelType panel,GmsNetGraph netGraph,GmsMouseListener mouseListener,GmsMouseMotionListener mouseMotionListener,GmsMessageListener messageListener)
   {
      this.panel = panel;
      this.mouseListener = mouseListener;
      this.mouseMotionListener = mouseMotionListener;
      this.messageListener = messageListener;
      panel.addGmsMouseListener(this);
      panel.addGmsMouseMotionListener(this);     	
      this.netGraph = netGraph;
   }
   
   /**
     * Construct a GmsNetEditManager and bind it to an existing NetGraph. A GmsObjectPalette
	 * is also constructed.
	 * @param networkManager is used to obtain its netGraph, which is bound to this edit manager.
	 * @param messageListener is notified of some network editing operations.
     */
   public GmsNetEditManager(GmsPanelType panel,GmsNetworkManager networkManager,GmsMessageListener messageListener,GmsMouseListener mouseListener,GmsMouseMotionListener mouseMotionListener)
   {
      this.panel = panel;
      this.mouseListener = mouseListener;
      this.mouseMotionListener = mouseMotionListener;
      this.messageListener = messageListener;
      panel.addGmsMouseListener(this);
      panel.addGmsMouseMotionListener(this);   
	  
	  objectPalette = new GmsObjectPalette(messageListener);
      netGraph = networkManager.getNetGraph();

   }

   /**
     * Sets the application object which will be cloned into the network
	 * in the add mode or connect mode.
     */
   public void setCloneObject(GmsAppObject cloneObject)
   {
      this.cloneObject = cloneObject;
   }   	
   
   /**
     * Sets the object palette to work with another panel.
	 *@see GmsObjectPalette
     */
   public void setObjectPaletteGmsPanel(GmsPanel panel)
   {
      if(objectPalette==null)
	  {
	     return;
	  }
	  objectPalette.setGmsPanel(panel);
   }
   
   /**
     * Sets whether this mode specific tool tip will be used.  Default state is enabled.
	 * @see #setUserMode
     */
   public void setToolTipEnabled(boolean flag)
   {
      toolTipEnabled = flag;
	  
	  // All tooltips are cleared first. The select modes never get a mode tooltip.
	  netGraph.removeAllToolTips();  //Remove any other tooltips	
	  
      if(toolTipEnabled && !(userMode==SELECT_NODE || userMode==EDIT_SELECT_NODE))
	  {	     					
         toolTip = new GmsMouseToolTip(1000000,1000000,userMode,panel);
		 if(toolTip!=null)
		 {
		    netGraph.addToolTip(toolTip);
		 }
	  }
	  else
	  {
	     toolTip = null;
	  }
   }
     
   /**
     * Gets the state of whether a mode specific tool tip will be used.
     */
   public boolean getToolTipEnabled()
   {
      return toolTipEnabled;
   }
   
   /**
     * Gets the user mode.
     */
   public int getUserMode()
   {
      return userMode;
   }

   /**
     * Defines editor modes.
     */
   public void setUserMode(int userMode)
   {
      // The panel's control manager is enabled only in SELECT_NODE, and it is only touched when
      // the mode actually changes.
      if(this.userMode!=userMode)
	  {
         if(panel.hasControlManager() )
         {
            panel.getControlManager().setEnabled(userMode==SELECT_NODE);
         }
      }
	  
      this.userMode = userMode;
      // Resetting the sub-state restarts any half-finished connect or disconnect.
      lastUserMode = userMode;

	  // Clearing all tooltips also drops the connect echo line.
	  netGraph.removeAllToolTips();  //Remove any other tooltips	  
      toolTip = null;
	  
      switch(userMode)
      {
         case SELECT_NODE:
		    if(locEchoDisplay!=null)
            {
               netGraph.removeToolTip(locEchoDisplay);
            }  
            defaultMode = SELECT_NODE;
            break;
		    
         case MOVE_NODE:
		    if(toolTipEnabled)
		    {
               toolTip = new GmsMouseToolTip(1000000,1000000,MOVE_NODE,panel);
			}
            break;
		    
         case ADD_NODE :
		    if(toolTipEnabled)
			{
               toolTip = new GmsMouseToolTip(1000000,1000000,ADD_NODE,panel);
            }
            break;
		    
         case CONNECT:
		    // Without a clone object, connect mode cannot create links, so it falls back to
		    // defaultMode.
		    if(cloneObject==null)
            {
               this.userMode = defaultMode;
               lastUserMode = defaultMode;
            }
            firstNode = null;
            secondNode = null;
            if(toolTipEnabled)
			{
               toolTip = new GmsMouseToolTip(1000000,1000000,CONNECT,panel);
            }
            break;
		    
         case DISCONNECT:
            if(toolTipEnabled)
		    {
               toolTip = new GmsMouseToolTip(1000000,1000000,DISCONNECT,panel);
			}
            break;
		    
         case DELETE_NODE:
            if(toolTipEnabled)
		    {
               toolTip = new GmsMouseToolTip(1000000,1000000,DELETE_NODE,panel);
			}
            break;
			
         case EDIT_SELECT_NODE :
		    if(locEchoDisplay!=null)
            {
               netGraph.removeToolTip(locEchoDisplay);
            }		 			
            defaultMode = EDIT_SELECT_NODE;
            break;
         default :
            break;
      }	
	  
      if(toolTip!=null)
      {
         netGraph.addToolTip(toolTip);
      }
   }

   /**
     * Sets the moveThreshold below which mouse moves are ignored.  The default
	 * value is 3 pixels.
     */
   public void setMoveThreshold(int moveThreshold)
   {
      this.moveThreshold = moveThreshold;
   }
   
   /**
     * Gets the moveThreshold below which mouse moves are ignored in the EDIT_SELECT_NODE mode. 
	 *@see #setMoveThreshold
     */
   public int getMoveThreshold()
   {
      return this.moveThreshold;
   }
   
   /**
     * Set the grid spacing in world coordinates to help line up nodes when moved.
	 * @param spacingX is the snapping horizontal spacing in world coordinates.
	 * @param spacingY is the snapping vertical spacing in world coordinates.
     */
   public void setGridSpacing(int spacingX,int spacingY)
   {
      gridSpacingX = spacingX;
	  gridSpacingY = spacingY;
   }
   
   /**
    * Rounds x to the nearest multiple of gridSpacing, working on the magnitude so negative values
    * mirror positive ones; a remainder of at least half the spacing rounds away from zero. With
    * spacing 10, 17 gives 20, -17 gives -20, 14 gives 10 and 15 gives 20. With spacing 5 the half
    * is 2 by integer division, so 12 gives 15. Callers only pass spacings above zero; a spacing of
    * zero would throw ArithmeticException on the remainder.
    */
   private static int snapToGrid(int x, int gridSpacing)
   {
      int x1 = 0;
      boolean negative = false;
      if(x<0)
      {
         negative = true;
         x = -x;
      }
      x1 = x - x % gridSpacing;
      if(x % gridSpacing < gridSpacing/2)
      {
         //Round low
      }
      else
      {
         //Round high
         x1 += gridSpacing;
      }
      if(negative)
      {
         x1 = -x1;
      }
      return x1;
   }

   /**
    * Returns true when the event is consumed here. That covers every popup trigger, and any event
    * with the button 3 modifier (AWT BUTTON3_MASK, 4), so the edit modes never act on right-button
    * presses.
    */
   protected boolean handlePopupTrigger(GmsMouseEvent e)
   {
      if(e.isPopupTrigger())
      {
	     boolean gmsDrawMode = (userMode==SELECT_NODE || userMode==EDIT_SELECT_NODE);
		 
	     // Popup triggers reach the outer listener in the select modes, or in any mode when
	     // GmsEventState.passAllPopupTriggers is set.
	     if(gmsDrawMode || GmsEventState.passAllPopupTriggers)
         {
            if(mouseListener!=null)
	        {
                // 501 and 502 are the AWT MOUSE_PRESSED and MOUSE_RELEASED event ids.
                if(e.getID()==501) // mouse pressed
        		{
        		   mouseListener.gmsMousePressed(e);
        		}
                else if(e.getID()==502) // mouse released
        		{
        		   mouseListener.gmsMouseReleased(e);
        		}
	         }
         }

		 // In an edit mode a popup can cancel editing. This returns to defaultMode, drops the
		 // selection and sends "edit_done".
		 if(!gmsDrawMode && GmsEventState.resetOnPopupTrigger)
         {
            setUserMode(defaultMode);
			selectedObject = null;
			if(messageListener != null){messageListener.invokeMessage("edit_done",null);}
            panel.redrawGms();
         }
		 
		 return true;
      }
	  
	  // button 3 modifier
	  if((e.getModifiers() & 4) != 0)
      {          
	     return true;
      }
	  
	  return false;
   }

   @Override
   public void gmsMousePressed(GmsMouseEvent e)
   {
	  if(handlePopupTrigger(e))
	  {
	     return;
	  }
	  
      switch(userMode)
      {
         case SELECT_NODE:
            if(mouseListener!=null)
		    {
               mouseListener.gmsMousePressed(e);
			}	
            break;
			
         case MOVE_NODE: 	
            selectedObject = netGraph.findClosestAppObject(e);
            if(selectedObject != null)
            {  
               // The offset keeps the grabbed point of the node under the pointer instead of
               // jumping the node's position to it. A node at (100,50) pressed at (104,47) gives
               // (-4,3). Releasing at (120,60) then puts it at (116,63) before snapping.
               Point point0 = e.getWCPoint();			   
               offsetX = selectedObject.x - point0.x;			   
               offsetY = selectedObject.y - point0.y;
            }
            break;
			
         case ADD_NODE:
            if(cloneObject != null)
            {
               // In this mode the clone object must be a GmsNetNode, or the cast throws
               // ClassCastException. In connect mode it must be a GmsNetLink instead.
               GmsNetNode newNode = (GmsNetNode)cloneObject.clone();
	           newNode.x = e.getWCPoint().x;
	           newNode.y = e.getWCPoint().y;
               // Zero offsets make a drag right after adding place the new node exactly at the
               // pointer.
               offsetX = 0;
               offsetY = 0;
			   netGraph.addNetNode(newNode);
			   selectedObject = newNode;
			   if(messageListener != null){messageListener.invokeMessage("object_cloned",newNode);}
			   panel.updateGms();
            }
            break;
			
         case CONNECT:
            // The first click picks the start node and shows an echo line from it. The second
            // click picks the end node.
            if(lastUserMode==CONNECT)
            {
               //We are choosing the first node
               if(cloneObject==null)
               {
                  userMode = defaultMode;
                  lastUserMode = defaultMode;
                  return;
               }	
               GmsAppObject obj = netGraph.findClosestAppObject(e);
               if(obj instanceof GmsNetNode)
               {							
                  firstNode = (GmsNetNode)obj;
		          if(firstNode!=null)
                  {
                     lastUserMode = CONNECT+1;
			      }
			      locEchoDisplay = new GmsLocEchoDisplay(firstNode);
			      netGraph.addToolTip(locEchoDisplay);                  
               }
            }
            else if(lastUserMode==CONNECT+1)
            {
               //We are choosing the  second node
               if(firstNode==null || cloneObject==null)
               {
                  userMode = defaultMode;
                  lastUserMode = defaultMode;
                  firstNode = null;
                  secondNode = null;
                  return;
               }	
               GmsAppObject obj = netGraph.findClosestAppObject(e);
               if(obj instanceof GmsNetNode)
               {							
                  secondNode = (GmsNetNode)obj;
                  // Clicking the first node again, or anything that is not a node, keeps waiting
                  // for the second node.
                  if(secondNode!=null && secondNode!=firstNode)
                  {						
                     GmsNetLink link = GmsNetLink.findLinkBetweenNodes(netGraph.getNetLinks(),firstNode,secondNode);
                     // When multiple links are not allowed, an existing link cancels the
                     // connection and returns to choosing a first node. No link is created.
                     if(!multipleLinksAllowedFlag && link!=null)
                     {
                        System.out.println("ERROR: These nodes are already connected.");
                        netGraph.removeToolTip(locEchoDisplay);
                        lastUserMode = CONNECT;						
                     }						
                     else						
                     {							
                        GmsNetLink newLink = (GmsNetLink)cloneObject.clone();
		                // The new link is tied to its nodes by name, which is why node deletion
		                // matches links by name.
		                newLink.setNodeNames(firstNode.name, secondNode.name, netGraph);
			            netGraph.addNetLink(newLink);
			            firstNode = null;
                        secondNode = null;
                        netGraph.removeToolTip(locEchoDisplay);
                        lastUserMode = CONNECT;
			            if(messageListener != null){messageListener.invokeMessage("object_cloned",newLink);}
                        panel.updateGms();
                     }
                  }
               }
            }		
            break;
			
         case DISCONNECT:
            if(lastUserMode==DISCONNECT)
            {
               //We are choosing the first object
               GmsAppObject obj = netGraph.findClosestAppObject(e);
               if(obj instanceof GmsNetNode)
               {							
                  firstNode = (GmsNetNode)obj;
               }
               else if(obj instanceof GmsNetLink)
               {
                  //Delete the selected netLink immediately
                  GmsNetLink selectedLink = (GmsNetLink)obj;
                  firstNode = null;
			      netGraph.removeNetLink(selectedLink);
			      if(messageListener != null){messageListener.invokeMessage("object_deleted",selectedLink);}
               }
               else
               {
                  // Clicking empty space leaves the sub-state unchanged.
                  break;
               }
			   if(firstNode!=null)
               {
                  lastUserMode = DISCONNECT+1;
			   }
            }
            else if(lastUserMode==DISCONNECT+1 )
            {
               //We are choosing the  second object
               if(firstNode==null)
               {
                  userMode = defaultMode;
                  firstNode = null;
                  secondNode = null;
                  return;
               }
				
               GmsAppObject obj = netGraph.findClosestAppObject(e);
               if(obj instanceof GmsNetNode)
               {							
                  secondNode = (GmsNetNode)obj;
                  if(secondNode!=null && secondNode!=firstNode)
                  {						
                     GmsNetLink link = GmsNetLink.findLinkBetweenNodes(netGraph.getNetLinks(),firstNode,secondNode);
                     if(link==null)
                     {
                        System.out.println("ERROR: These nodes are not connected.");
                        lastUserMode = DISCONNECT;						
                     }						
                     else						
                     {		
					    netGraph.removeNetLink(link);						
			            firstNode = null;
                        secondNode = null;
                        lastUserMode = DISCONNECT;
			            if(messageListener != null){messageListener.invokeMessage("object_deleted",link);}
                        panel.redrawGms();
                     }
                  }
               }				
            }
            break;
			
         case DELETE_NODE:			
            GmsAppObject obj = netGraph.findClosestAppObject(e);			
            if(obj!=null)
            {			
               netGraph.deselectAllObjects();			
               if(obj instanceof GmsNetNode)
               {
                  nodeToDelete = (GmsNetNode)obj;
                  if(nodeToDelete != null)
                  {
					  //Remove all connected netLinks first
					  String name = nodeToDelete.name; 
					  int i=0;
					  GmsNetLink link;                                   
					  // Links are matched by node name and removed before the node itself, so no
					  // remaining link names a node that is gone.
					  for(i=0;i<netGraph.getNetLinks().size();i++)
					  {
						  link=(GmsNetLink)netGraph.getNetLinks().elementAt(i);						
						  if(name.equals(link.node1_name) || name.equals(link.node2_name))
						  {                                                	                                                	 
						     netGraph.removeNetLink(link);
							 // After a removal i is stepped back, so the link that shifts into
							 // slot i is still checked instead of skipped.
							 i--;
						  }
					  }   
					  					  
					  netGraph.removeNetNode(nodeToDelete);    
                      // Node names are resolved again over the nodes and links that remain.
                      GmsNetLink.resolveAllNodeNames(netGraph.getNetNodes(),netGraph.getNetLinks());
                      panel.redrawGms();
                  }
               }			   
			}			
			if(messageListener != null && obj instanceof GmsNetNode){messageListener.invokeMessage("object_deleted",obj);}
            break;
			
         case EDIT_SELECT_NODE:
		    // The screen point is kept for the threshold test and the world point for the offset.
		    pressPoint = e.getPoint();
		    pressWcPoint = e.getWCPoint();
		    {
		       dragging = false;
               selectedObject = netGraph.findClosestAppObject(e);
               if(mouseListener!=null)
               {
                  mouseListener.gmsMousePressed(e);
               }
			}	
            break;
      }
   }

   @Override
   public void gmsMouseReleased(GmsMouseEvent e)
   {
	  if(handlePopupTrigger(e))
      {
         return;
      }
		
      if(toolTip!=null)
      {
         toolTip.x = e.getWCPoint().x;
         toolTip.y = e.getWCPoint().y;
         panel.redrawGms();
      }

      switch(userMode)
      {
         case SELECT_NODE:
            if(mouseListener!=null)
            {	
               mouseListener.gmsMouseReleased(e);
            }	
            break;
			
         case MOVE_NODE:		 

         // MOVE_NODE falls through, so a moved node and a newly added one are placed, snapped and
         // reported as "object_moved" the same way. selectedObject is cleared in both cases, even
         // when nothing was picked.
         case ADD_NODE:
            if(selectedObject != null)
            {
               newX = e.getWCPoint().x + offsetX;
               newY = e.getWCPoint().y + offsetY;
               if(gridSpacingX > 0)
               {
                  newX = snapToGrid(newX, gridSpacingX);
               }
               if(gridSpacingY > 0)
               {
                  newY = snapToGrid(newY, gridSpacingY);
               }
               selectedObject.x = newX;
               selectedObject.y = newY;              
               panel.redrawGms();
	           if(messageListener!=null)
	           {
                   messageListener.invokeMessage("object_moved",selectedObject);
               }
            }
            selectedObject = null;
			panel.redrawGms();
            break;
            		
         case EDIT_SELECT_NODE:
            {
			   // Without a drag, the release only ends the press: the object is not moved and no
			   // "object_moved" is sent. The press state is reset either way.
			   if(selectedObject != null && dragging)
               {
                  newX = e.getWCPoint().x + offsetX;
                  newY = e.getWCPoint().y + offsetY;
                  if(gridSpacingX > 0)
                  {
                     newX = snapToGrid(newX, gridSpacingX);
                  }
                  if(gridSpacingY > 0)
                  {
                     newY = snapToGrid(newY, gridSpacingY);
                  }
                  selectedObject.x = newX;
                  selectedObject.y = newY;
                  panel.redrawGms();
                  if(messageListener != null){messageListener.invokeMessage("object_moved",selectedObject);}
			   }
               selectedObject = null;
			   dragging = false;
			   pressPoint = null;
               pressWcPoint = null;
               if(mouseListener!=null)	
               {
                  mouseListener.gmsMouseReleased(e);
               }
			}
            break;
      }
   }

   @Override
   public void gmsMouseClicked(GmsMouseEvent e)
   {
      if(userMode==SELECT_NODE || userMode==EDIT_SELECT_NODE)
      {
         if(mouseListener!=null)
         {
            mouseListener.gmsMouseClicked(e);
         }	
      }
   }

   @Override
   public void gmsMouseEntered(GmsMouseEvent e)
   {
      // The mode tooltip is shown only while the pointer is over the panel.
      if(toolTip!=null)
      {
         netGraph.addToolTip(toolTip);
      }
      if(userMode==SELECT_NODE || userMode==EDIT_SELECT_NODE)
      {
         if(mouseListener!=null)
         {
            mouseListener.gmsMouseEntered(e);
         }
      }
   }

   @Override
   public void gmsMouseExited(GmsMouseEvent e)
   {
      if(toolTip!=null)
      {
         netGraph.removeToolTip(toolTip);
      }
      if(userMode==SELECT_NODE || userMode==EDIT_SELECT_NODE)
      {
         if(mouseListener!=null)
         {
            mouseListener.gmsMouseExited(e);	
         }
      }
   }

   @Override
   public void gmsMouseMoved(GmsMouseEvent e)
   {
      if(mouseMotionListener!=null)
      {
         mouseMotionListener.gmsMouseMoved(e);
      }
	  	  
      if(toolTip!=null)
      {
         toolTip.x = e.getWCPoint().x;
         toolTip.y = e.getWCPoint().y;
      }

      // While the second connect node is awaited, the end of the echo line follows the pointer.
      if(userMode==CONNECT && lastUserMode==CONNECT+1)
      {
         locEchoDisplay.endX = e.getWCPoint().x;
         locEchoDisplay.endY = e.getWCPoint().y;
      }
      // The edit modes redraw on every move so the tooltip and echo line follow the pointer.
      if(userMode==CONNECT || userMode==DELETE_NODE || userMode==ADD_NODE || userMode==DISCONNECT || userMode==MOVE_NODE)
      {
		  
         panel.redrawGms();
      }
   }

   @Override
   public void gmsMouseDragged(GmsMouseEvent e)
   {
	  if(userMode==SELECT_NODE)
	  {
         if(mouseMotionListener!=null)
         {
            mouseMotionListener.gmsMouseDragged(e);
         }
		 return;
	  }
      else if(userMode==EDIT_SELECT_NODE)
      {           
	     if(!dragging && pressPoint!=null && pressWcPoint!=null) //Just picked up the netGraph object
         {		
		    Point point = e.getPoint();
            // A drag starts only once the pointer is more than moveThreshold screen pixels from
            // the press on either axis. With the default of 3, a 3 pixel wobble stays a click and
            // 4 pixels starts a move. Until then the drag goes to the outer motion listener.
            if((point.x - pressPoint.x) > moveThreshold || (pressPoint.x - point.x) > moveThreshold ||
			   (point.y - pressPoint.y) > moveThreshold || (pressPoint.y - point.y) > moveThreshold)
			{
		       if(selectedObject != null)
               {  
                  //Set the offset to the netGraph object's current location
                  offsetX = selectedObject.x - pressWcPoint.x;			   
                  // The offset is taken from the press point, not the current one, so the first
                  // move already includes the distance covered before the threshold was crossed.
                  // The object then keeps its grabbed point under the pointer.
                  offsetY = selectedObject.y - pressWcPoint.y;
				  // dragging is only set with an object in hand, and the position update below
				  // relies on that.
				  dragging = true;
			   }
			}
			else
			{
			   if(mouseMotionListener != null)
               {
				   mouseMotionListener.gmsMouseDragged(e);
			   }
		    }
         }		 
		 if(dragging)
		 {		    
            newX = e.getWCPoint().x + offsetX;
            newY = e.getWCPoint().y + offsetY;
            if(gridSpacingX > 0)
            {
               newX = snapToGrid(newX, gridSpacingX);
            }
            if(gridSpacingY > 0)
            {
               newY = snapToGrid(newY, gridSpacingY);
            }
            selectedObject.x = newX;
            selectedObject.y = newY;	
	        if(messageListener != null){messageListener.invokeMessage("object_moving",selectedObject);}         
		    panel.redrawGms();
         }	
	     return;
      }
      
      // button 3 modifier
      if((e.getModifiers() & 4) != 0)
      {
         return;
      }
	  
      if(toolTip!=null)
      {
         toolTip.x = e.getWCPoint().x;
         toolTip.y = e.getWCPoint().y;
         panel.redrawGms();
      }
      // The move and add modes only move something picked on the press.
      if(selectedObject == null)
      {
         return;
      }

      switch(userMode)
      {
         case MOVE_NODE:
         case ADD_NODE:
                newX = e.getWCPoint().x + offsetX;
                newY = e.getWCPoint().y + offsetY;
                if(gridSpacingX > 0)
                {
                   newX = snapToGrid(newX, gridSpacingX);
                }
                if(gridSpacingY > 0)
                {
                   newY = snapToGrid(newY, gridSpacingY);
                }
                selectedObject.x = newX;
                selectedObject.y = newY;
				if(messageListener != null){messageListener.invokeMessage("object_moving",selectedObject);}
                panel.redrawGms();
            break;
      }
   }
}
