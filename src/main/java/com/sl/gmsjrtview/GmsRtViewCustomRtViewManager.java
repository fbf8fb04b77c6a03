package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GmsMessageListener;

import java.util.ResourceBundle;

public abstract class GmsRtViewCustomRtViewManager implements GmsMessageListener
{
   protected GmsRtViewAppManager appMgr;
   protected GmsRtViewPanel nrp;
   public String panelName;
   public String rtvName = "";

   protected int id = 0;
   private static int instanceCount = 0;

   private static boolean resourceBundleLoaded = false;
   private static ResourceBundle resourceBundle = null;

   public GmsRtViewCustomRtViewManager()
   {
      id = ++instanceCount;
   }

   public void initialize(GmsRtViewAppManager am, GmsRtViewPanel nrpPar)
   {
      appMgr = am;
      nrp = nrpPar;
      panelName = nrp.getName();

      initialize();
   }

   /** Override to perform initialization. Called from
    *  initialize(GmsRtViewAppManager, GmsRtViewPanel).
    */
   public void initialize() { }

   public GmsRtViewAppManager getAppManager()
   {
      return appMgr;
   }

   public GmsRtViewDsManager getDsManager()
   {
      return appMgr.getDsManager();
   }

   /** Return the rtv file name of the panel minus the .rtv extension.
    */
   public String getDisplayName()
   {
      if(nrp == null)
         return "";

      rtvName = nrp.rtvFileName;

      if(rtvName == null)
         return "";

      // Remove ".rtv" extension
      if(rtvName.endsWith(".rtv"))
         rtvName = rtvName.substring(0,rtvName.length() - 4);

      return rtvName;
   }

   /** Return the rtv file name of the panel minus the .rtv extension.
    */
   public String getRtvName()
   {
      if(nrp == null)
         return "";

      rtvName = nrp.rtvFileName;

      if(rtvName == null)
         return "";

      // Remove ".rtv" extension
      if(rtvName.endsWith(".rtv"))
         rtvName = rtvName.substring(0,rtvName.length() - 4);

      return rtvName;
   }

   /** Return the run panel associated with this rtv panel.
    *  @return A GmsNetRunPanel object.
    */
   public GmsNetRunPanel getNetRunPanel()
   {
      return nrp;
   }

   /** Return the real-time view panel associated with this rtv panel.
    *  @return A GmsRtViewPanel object.
    */
   public GmsRtViewPanel getRtViewPanel()
   {
      return nrp;
   }

   /** Called before the panel is activated.
    */
   public void preActivate() { }

   /** Activate the custom rtv panel.
    */
   public void activate()
   {
      activate(nrp);
   }

   protected void activate(GmsNetRunPanel nrp) { }

   /** Deactivate the custom rtv panel.
    */
   public void deactivate() { }

   public void postDeactivate() { }

   /** Override to handle updates.
    */
   public void update() { }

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

   /** Get the resource string with the specified resource name from the "custom"
    *  resource bundle.
    *
    *  @param resName The resource name.
    *  @param def The default resource string value, returned if the resource is not found.
    */
   public static String getResourceString(String resName, String def)
   {
      String custom_resource = null;

      if(!resourceBundleLoaded)
      {
         try
         {
            resourceBundle = ResourceBundle.getBundle("custom");
         }
         catch(Exception ex) { }

         resourceBundleLoaded = true;
      }

      if(resourceBundle == null)
         return def;

      try
      {
         custom_resource = resourceBundle.getString(resName);
      }
      catch(Exception ex) { }

      if(custom_resource != null)
         return custom_resource;

      return def;
   }

   public void localVarUpdatedFromControl(String varName) { }

   /** Override to return a message to show before the view is unloaded.
    *  Returns null by default.
    */
   public String getPreventUnloadMessage()
   {
      return null;
   }

   /** Override to be notified when a message is invoked.
    */
   public void invokeMessage(String messageIn, Object hintWin) { }
}
