package com.sl.gmsjrtview;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Data system registered under the key "custom". Its data objects are held in dataObjs, keyed by
 * their bare name, without the "custom " prefix.
 */
public class GmsRtViewCustomDs extends GmsRtViewDs
{
   /** If true and the number of objects associated with a data object becomes 0, remove
    *  the data object from the internal list of data objects.
    */
   public boolean removeEmptyDataObjects = false;

   /** If true, create a data object when a request for a non-existent data object is received.
    */
   public boolean createEmptyDataObjects = false;

   protected Hashtable dataObjs;

   public GmsRtViewCustomDs()
   {
      dataObjs = new Hashtable();
   }

   /** Initialize data system data.
    */
   public boolean initializeData()
   {
      return true;
   }

   /** Update data system data. Returns false if data is not enabled.
    */
   public boolean updateData()
   {
      // Returns false when data is disabled. Otherwise there is nothing to refresh here.
      if(!dataEnabled)
         return false;

      return true;
   }

   /** Return the data object associated with the specified object and data string variable.
    *  Used to obtain the data object associated with a graphic object.
    */
   public GmsRtViewDataObjectType getDataObject(GmsRtObject obj, String varID)
   {
      // See if there is a data system key associated with the specified variable
      String varName = obj.getDsString(varID,false);

      if(varName == null)
         return null;

      return getDataObjectByKey(varName);
   }

   /**
    * Accepts either "custom <name>" or a bare name. The prefix is stripped before trimming, so
    * "custom  cpu " becomes "cpu". A leading space, as in " custom cpu", defeats the prefix match,
    * and the lookup uses "custom cpu" as it stands.
    */
   public GmsRtViewDataObject getDataObjectByKey(String dataObjectKey)
   {
      // Return null if the key is null
      if(dataObjectKey == null)
         return null;

      // Return null if there is no list of data objects
      if(dataObjs == null)
         return null;

      // Get the data system key
      String dsKey = getDsKey();

      // A data system key is required
      if(dsKey == null || dsKey.equals(""))
         return null;

      // If the key starts with the data system key, remove it so it isn't part of the object name
      String keyPrefix = dsKey + " ";

      if(dataObjectKey.startsWith(keyPrefix))
         dataObjectKey = dataObjectKey.substring(keyPrefix.length());

      // Trim whitespace
      dataObjectKey = dataObjectKey.trim();

      // A key that is only the prefix, or only whitespace, matches nothing.
      if(dataObjectKey.equals(""))
         return null;

      return (GmsRtViewDataObject)dataObjs.get(dataObjectKey);
   }

   public boolean addListener(GmsRtObject obj, String varId)
   {
      // Get the full data object name from the associated variable
      String key = obj.getDsString(varId,false);

      // Get the data object
      GmsRtViewDataObject dataObj = getDataObjectByKey(key);

      // Register this object/variable with the data object
      if(dataObj != null)
         dataObj.addListener(obj,varId,null);
      else if(createEmptyDataObjects && key != null)
      {
         // Create the data object under the name getDataObjectByKey looks up
         String keyPrefix = getDsKey() + " ";
         // The name must be built exactly as getDataObjectByKey builds it. Otherwise later lookups
         // and removeListener would miss this object.
         dataObj = new GmsRtViewDataObject((key.startsWith(keyPrefix) ? key.substring(keyPrefix.length()) : key).trim());
         // Reached only after the lookup returned null, so the name is not yet in dataObjs.
         addDataObject(dataObj);
         dataObj.addListener(obj,varId,null);
      }
      else
         return false;

      return true;
   }

   public boolean removeListener(GmsRtObject obj, String varId)
   {
      // Get the full data object name from the associated variable
      String key = obj.getDsString(varId,false);

      // Get the data object
      GmsRtViewDataObject dataObj = getDataObjectByKey(key);

      if(dataObj != null)
      {
         dataObj.removeListener(obj,varId);

         // Removal goes by getName(). This matches the map key for objects added through
         // addDataObject.
         if(removeEmptyDataObjects && dataObj.isEmpty())
            dataObjs.remove(dataObj.getName());
      }

      // Returns true even when no data object matched the key.
      return true;
   }

   /** Return the data system key. This key along with a data object name is
    *  used to look up data objects.
    */
   public String getDsKey()
   {
      return "custom";
   }

   /** Return the description of the data system.
    */
   public String getDsDescription()
   {
      return "Custom";
   }

   /** Return the data system file names.
    */
   public Vector<String> getDsFileNames()
   {
      // This has no file names
      return null;
   }

   /**
    * Keyed by obj.getName(). A null object or a name already present returns false and leaves the
    * existing entry in place.
    */
   public boolean addDataObject(GmsRtViewDataObject obj)
   {
      if(obj == null)
         return false;

      // See if the object is already added
      if(dataObjs.containsKey(obj.getName()))
         return false;

      // Add the data object to the list
      dataObjs.put(obj.getName(),obj);

      return true;
   }

   /**
    * Expects the bare map key. Unlike getDataObjectByKey, it neither strips "custom " nor trims,
    * so "custom cpu" does not match "cpu".
    */
   public boolean removeDataObject(String dataObjectKey)
   {
      if(dataObjectKey == null)
         return false;

      GmsRtViewDataObject dataObj = (GmsRtViewDataObject)dataObjs.get(dataObjectKey);

      if(dataObj == null)
         return false;

      // Remove the object
      dataObjs.remove(dataObjectKey);

      return true;
   }

   //
   //   Logging Methods
   //

   public boolean logItEnabled()
   {
      return traceLevel >= 1;
   }

   /**
    * The "u" variants add the traceUpdates flag to the level test.
    */
   public boolean logItuEnabled()
   {
      return traceLevel >= 1 && traceUpdates;
   }

   /**
    * Every logIt* variant ends here. Output therefore needs traceLevel of at least 1 and
    * RTVLog.application, whatever level the caller checked.
    */
   public void logIt(String message)
   {
      if(traceLevel < 1 )
         return;

      if(!RTVLog.application)
         return;

      RTVLog.log(currentLogCatStr,message);
   }

   public void logItu(String message)
   {
      if(logItuEnabled())
         logIt(message);
   }

   public boolean logIt2Enabled()
   {
      return traceLevel >= 2;
   }

   public boolean logIt2xEnabled()
   {
      return traceLevel >= 2;
   }

   public boolean logIt2uEnabled()
   {
      return traceLevel >= 2 && traceUpdates;
   }

   public void logIt2u(String message)
   {
      if(logIt2uEnabled())
         logIt("... " + message);
   }

   public void logIt2x(String message)
   {
      if(!logIt2xEnabled())
         return;

      logIt("==> " + message);
   }

   public void logIt2(String message)
   {
      // Gated by logIt2xEnabled, which uses the same threshold as logIt2Enabled.
      if(!logIt2xEnabled())
         return;

      logIt(" ... " + message);
   }

   public boolean logIt3Enabled()
   {
      return traceLevel >= 3;
   }

   public boolean logIt3xEnabled()
   {
      return traceLevel >= 3;
   }

   public boolean logIt3uEnabled()
   {
      return traceLevel >= 3 && traceUpdates;
   }

   public void logIt3x(String message)
   {
      if(!logIt3xEnabled())
         return;

      logIt("   ==> " + message);
   }

   public void logIt3(String message)
   {
      if(!logIt3Enabled())
         return;

      logIt("   ... " + message);
   }

   public void logIt3u(String message)
   {
      if(logIt3uEnabled())
         logIt("  ... " + message);
   }

   public boolean logIt4Enabled()
   {
      return traceLevel >= 4;
   }

   public boolean logIt4uEnabled()
   {
      return traceLevel >= 4 && traceUpdates;
   }

   public void logIt4(String message)
   {
      if(!logIt4Enabled())
         return;

      logIt("     ... " + message);
   }

   public void logIt4u(String message)
   {
      if(logIt4uEnabled())
         logIt("    ... " + message);
   }

   public boolean logIt5Enabled()
   {
      return traceLevel >= 5;
   }

   public void logIt5(String message)
   {
      if(!logIt5Enabled())
         return;

      logIt("       ... " + message);
   }

   public boolean logIt5uEnabled()
   {
      return traceLevel >= 5 && traceUpdates;
   }

   public void logIt5u(String message)
   {
      if(logIt5uEnabled())
         logIt("       ... " + message);
   }

   public boolean logIt6Enabled()
   {
      return traceLevel >= 6;
   }

   public void logIt6(String message)
   {
      if(!logIt6Enabled())
         return;

      logIt("         ... " + message);
   }

   public boolean logIt7Enabled()
   {
      return traceLevel >= 7;
   }

   public void logIt7(String message)
   {
      if(!logIt7Enabled())
         return;

      logIt("           ... " + message);
   }
}
