package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjproperties.GmsRtvProperties;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the base class for a custom rtv application manager.
 * <br>Clients should override appropriate methods in this class.
 */
public abstract class GmsRtViewCustomRtvAppManager implements GmsRtvPropertyHandler
{
   protected GmsRtViewAppManager appMgr;

   // Constructor
   public GmsRtViewCustomRtvAppManager() { }

   /** Return the application manager.
    */
   public GmsRtViewAppManager getAppManager()
   {
      return appMgr;
   }

   /** Return the data system manager.
    */
   public GmsRtViewDsManager getDsManager()
   {
      return appMgr.getDsManager();
   }

   /** Initialize the custom app manager with the specified application manager. Please note that
    *  initialize(void) will be called to perform initialization.
    */
   public void initialize(GmsRtViewAppManager am)
   {
      appMgr = am;
      initialize();
   }

   /** Initialize the custom app manager.
    */
   public void initialize() { }

   /** Override to perform application initialization.
    */
   public void initApplication() { }

   /** Override to be notified when the application starts.
    */
   public void startApplication() { }

   /** Override to be notified when the application stops.
    */
   public void stopApplication() { }

   /** Override to preload the data system cache.
    */
   public void preloadCacheDs() { }

   /**
    *  Notification function to indicate that the standby mode has changed.
    */
   public void standbyModeChanged(int oldStandbyMode, int newStandbyMode, boolean sendFreezeVar) { }

   /** Override to change the display for the specified file.
    *  Returns the file unchanged by default.
    */
   public String getDisplayOverride(String file, String key, Vector<String>[] dispNames, Vector<String>[] dispVal)
   {
      return file;
   }

   /** This function can be overridden to process a main argument.
    *  @param arg The argument.
    */
   public void processMainArgument(String arg) { }

   /** This function can be overridden to process applet parameters.
    */
   public void processAppletParameters(Applet a) { }

   /** This function can be overridden to perform option string parsing.
    *
    *  @param token The token to be parsed.
    *  @return True if the token was successfully parsed.
    */
   public boolean parseOptionString(String token)
   {
      return false;
   }

   /**
    *  Override to pre-process the property table.
    *  @param t The property table to use.
    *  @param props The properties in an array.
    */
   public void preProcessPropertyTable(GmsRtvProperties t, String[] props) { }

   /**
    *  Override to process the property table.
    * @param t The property table to use.
    */
   public void processPropertyTable(GmsRtvProperties t) { }

   // GmsRtvPropertyHandler methods
   public String getPropHandlerName()
   {
      return "Custom App Manager";
   }

   /**
    *  This method can be overridden to handle property setting.
    *  Returns false by default.
    */
   public boolean processProperty(String name, String value, boolean fromGui, int standbyMode)
   {
      return false;
   }

   /**
    * This method can be overridden to return the property prefix.
    */
   public String getPropertyPrefix()
   {
      return "";
   }

   /** Return the properties supported.
    */
   public Hashtable<String,GmsRtvPropertyInfo> getPropertyKeys()
   {
      return null;
   }

   /** Return true if the application is in edit mode.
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

   /** Set the current net object of the application manager.
    * @param no The net object to set.
    */
   public void setCurrentNetObject(GmsNetObject no)
   {
      appMgr.setCurrentNetObject(no);
   }

   /** Return the current net object of the application manager.
    */
   public GmsNetObject getCurrentNetObject()
   {
      return appMgr.getCurrentNetObject();
   }

   /** Invoke the message through the application manager.
    */
   public void invokeMessageOnOwner(String messageIn, Object hintWin)
   {
      appMgr.invokeMessage(messageIn,hintWin);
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
