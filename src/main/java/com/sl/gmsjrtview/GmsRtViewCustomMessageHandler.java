package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;

/**
 *
 * This class serves as the base class for user defined message handlers.
 * Clients should extend this class and override the invokeMessage() function.
 */
public class GmsRtViewCustomMessageHandler
{
   protected GmsRtViewAppManager appMgr;

   // Constructor
   public GmsRtViewCustomMessageHandler()
   { }

   /** Initialize the message handler with the specified application manager. Please note that
    *  initialize(void) will be called to perform initialization.
    */
   public void initialize(GmsRtViewAppManager am)
   {
      appMgr = am;
      initialize();
   }

   /** Initialize the message handler.
    */
   public void initialize() {}

   /**
    * Invoke the message handler. Clients should override this method.
    */
   public boolean invokeMessage(String messageIn, Object hintWin)
   {
      return false;
   }

   /**
    * Return true if the application is in edit mode.
    */
   public boolean isEditMode()
   {
      return appMgr.isEditMode();
   }

   /** Request a data update from the application manager.
    */
   public void updateData()
   {
      appMgr.updateData();
   }

   /**
    * Set the current net object of the application manager.
    *
    * @param no The net object to set.
    */
   public void setCurrentNetObject(GmsNetObject no)
   {
      appMgr.setCurrentNetObject(no);
   }

   /**
    * Return the current net object of the application manager.
    */
   public GmsNetObject getCurrentNetObject()
   {
      return appMgr.getCurrentNetObject();
   }

   /**
    * Invoke the message through the application manager.
    */
   public void invokeMessageOnOwner(String messageIn, Object hintWin)
   {
      appMgr.invokeMessage(messageIn,hintWin);
   }

   /** Return the data system manager.
    */
   public GmsRtViewDsManager getDsManager()
   {
      return appMgr.getDsManager();
   }

   /** Return the rtv file name of the specified panel.
    */
   public String getRtViewName(GmsRtViewPanel panel)
   {
      return panel.rtvFileName;
   }

   /** Return the run panel with the specified panel name.
    */
   public GmsNetRunPanel getRunPanelByName(String name)
   {
      return appMgr.getPanelByName(name);
   }
}
