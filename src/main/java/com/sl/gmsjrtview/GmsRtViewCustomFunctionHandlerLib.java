package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Function handler that dispatches custom functions to the registered function handler classes.
 */

public class GmsRtViewCustomFunctionHandlerLib extends GmsRtViewCustomFunctionHandler
{
   /**
    * Static, so the registry is shared by all instances. Handlers are created in insertion order.
    * When two classes define the same function name, the later class wins in addMapping.
    */
   private static List<String> functionHandlerClasses = new ArrayList<String>();
   private Vector<GmsRtViewFunctionDescriptor> functionDescriptors;

   // Key = custom function name,
   // Value = class name containing the function
   // separate maps for each return type
   private static Map<String,String> stringMappings = new HashMap<String,String>();
   private static Map<String,String> doubleMappings = new HashMap<String,String>();
   private static Map<String,String> intMappings = new HashMap<String,String>();
   private static Map<String,String> tabularMappings = new HashMap<String,String>();

   // arg object specific function maps for each return type
   private static Map<String,String> stringArgMappings = new HashMap<String,String>();
   private static Map<String,String> doubleArgMappings = new HashMap<String,String>();
   private static Map<String,String> intArgMappings = new HashMap<String,String>();
   private static Map<String,String> tabularArgMappings = new HashMap<String,String>();

   // function handler created on the last lookup and reused for later calls to the same class
   private GmsRtViewCustomFunctionHandler activeHandler = null;

   public static void addFunctionHandlerClass(String className)
   {
      addFunctionHandlerClass(className,true);
   }

   /**
    * Null or empty names, this class's own name and duplicates are ignored. An instance that has
    * already built its descriptors does not see classes added afterwards.
    */
   public static void addFunctionHandlerClass(String className, boolean showDuplicateWarning)
   {
      if(className == null || className.length() == 0)
         return;

      // do not allow adding this class itself, which would
      // lead to recursive calling
      if(className.equals(GmsRtViewCustomFunctionHandlerLib.class.getName()))
         return;

      // check if function handler is already added
      if(!functionHandlerClasses.contains(className))
         functionHandlerClasses.add(className);
      else if(showDuplicateWarning)
         System.out.println("WARNING: ignoring duplicate function handler class: " + className);
   }

   public static boolean functionHandlersAdded()
   {
      return !functionHandlerClasses.isEmpty();
   }

  /** Return a Vector containing the descriptions of the custom functions
   * of all added function handler classes.
   */
   public Vector<GmsRtViewFunctionDescriptor> getFunctionDescriptors()
   {
      // Built once per instance, on first request.
      if(functionDescriptors == null)
         populateFunctionDescriptors();

      return functionDescriptors;
   }

   /**
    * This also fills the static name-to-class maps. Until some instance has run it, every result
    * call finds no handler and returns its default.
    */
   private void populateFunctionDescriptors()
   {
      functionDescriptors = new Vector<GmsRtViewFunctionDescriptor>();

      // create the function handler classes
      List<GmsRtViewCustomFunctionHandler> fhList = createFunctionHandlers();

      // process the list and store the function
      // descriptions as well as mappings
      extractFunctionDescriptions(fhList);
   }

   private List<GmsRtViewCustomFunctionHandler> createFunctionHandlers()
   {
      // These instances only supply descriptors. Dispatch creates its own instances in
      // useFunctionHandler.
      List<GmsRtViewCustomFunctionHandler> fhList = new ArrayList<GmsRtViewCustomFunctionHandler>(functionHandlerClasses.size());

      for(String className : functionHandlerClasses)
      {
         GmsRtViewCustomFunctionHandler fh = createFunctionHandler(className);

         if(fh != null)
            fhList.add(fh);
      }

      return fhList;
   }

   private GmsRtViewCustomFunctionHandler createFunctionHandler(String className)
   {
      if(className == null || className.length() == 0)
         return null;

      GmsRtViewCustomFunctionHandler newFuncHandlerObject = null;

      try
      {
         // A class that exists but is not a GmsRtViewCustomFunctionHandler fails the cast here.
         // The catch below handles that like any other creation failure.
         newFuncHandlerObject = (GmsRtViewCustomFunctionHandler)GMS.newObjectByClassName(className);
      }
      catch(Exception e)
      {
         // Failure for this one name is dropped without a message. In every case null is returned
         // and the class is skipped.
         if(className.equals("MyFunctionHandler"))
            return null;

         System.out.println("Error: unable to create function handler: " + className + " : " + e);
      }

      return newFuncHandlerObject;
   }

   private void extractFunctionDescriptions(List<GmsRtViewCustomFunctionHandler> fhList)
   {
      Vector<GmsRtViewFunctionDescriptor> funcDescriptions;

      for(GmsRtViewCustomFunctionHandler fh : fhList)
      {
         funcDescriptions = fh.getFunctionDescriptors();

         // A handler with no descriptors contributes neither mappings nor descriptions.
         if(funcDescriptions == null)
            continue;

         // Process the list to store each function mapping
         storeFunctionMappings(funcDescriptions, fh);

         // Add all function descriptions to our list
         functionDescriptors.addAll(funcDescriptions);
      }
   }

   private void storeFunctionMappings(Vector<GmsRtViewFunctionDescriptor> funcDescriptions, GmsRtViewCustomFunctionHandler fh)
   {
      int version;

      for(GmsRtViewFunctionDescriptor gmsFuncDesc : funcDescriptions)
      {
         version = gmsFuncDesc.getVersion();

         // Descriptors of any other version are not mapped, but they are still added to
         // functionDescriptors. Calls to them reach no handler.
         if(version == 1)
            storeOriginalMapping(gmsFuncDesc, fh);
         else if(version == 2)
            storeArgObjectsMapping(gmsFuncDesc, fh);
      }
   }

   private void storeOriginalMapping(GmsRtViewFunctionDescriptor gmsFuncDesc, GmsRtViewCustomFunctionHandler fh)
   {
      // Return types outside these four are left unmapped, so their calls fall back to the default
      // result.
      switch(gmsFuncDesc.getReturnType())
      {
         case 256: // string
            addMapping(gmsFuncDesc, fh, stringMappings);
            break;
         case 8: // double
            addMapping(gmsFuncDesc, fh, doubleMappings);
            break;
         case 2: // integer
            addMapping(gmsFuncDesc, fh, intMappings);
            break;
         case 32768: // tabular data
            addMapping(gmsFuncDesc, fh, tabularMappings);
            break;
      }
   }

   /** Map each version 2 function to the associated handler.
    */
   private void storeArgObjectsMapping(GmsRtViewFunctionDescriptor gmsFuncDesc, GmsRtViewCustomFunctionHandler fh)
   {
      switch(gmsFuncDesc.getReturnType())
      {
         case 256: // string
            addMapping(gmsFuncDesc, fh, stringArgMappings);
            break;
         case 8: // double
            addMapping(gmsFuncDesc, fh, doubleArgMappings);
            break;
         case 2: // integer
            addMapping(gmsFuncDesc, fh, intArgMappings);
            break;
         case 32768: // tabular data
            addMapping(gmsFuncDesc, fh, tabularArgMappings);
            break;
      }
   }

   private void addMapping(GmsRtViewFunctionDescriptor gmsFuncDesc, GmsRtViewCustomFunctionHandler fh, Map<String,String> map)
   {
      String functionName = gmsFuncDesc.getName();
      String className = fh.getClass().getName();

      // The later put replaces the earlier one. Because each version and return type has its own
      // map, the same name can live in several maps without a warning.
      String oldClassName = map.put(functionName, className);

      // print out warning for function names that map to different function handlers
      if(oldClassName != null)
         System.out.println("WARNING: function definition for: " + functionName + " in " + className + " overrides previous definition in " + oldClassName);
   }

   //
   // method for version 1 custom functions
   //

   /** Get the result value for the specified string function.
    * @param functionName The string function to use.
    * @param mv The model variables.
    */
   public String getStringResult(String functionName, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(stringMappings,functionName);

      if(handler != null)
         return handler.getStringResult(functionName, mv);

      // An unmapped name, or a class that cannot be created, yields "" here. The numeric methods
      // yield 0 and the tabular ones null.
      return "";
   }

   /** Get the result value for the specified double function.
    * @param functionName The double function to use.
    * @param mv The model variables.
    */
   public double getDoubleResult(String functionName, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(doubleMappings,functionName);

      if(handler != null)
         return handler.getDoubleResult(functionName, mv);

      return 0;
   }

   /** Get the result value for the specified integer function.
    * @param functionName The integer function to use.
    * @param mv The model variables.
    */
   public int getIntResult(String functionName, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(intMappings,functionName);

      if(handler != null)
         return handler.getIntResult(functionName, mv);

      return 0;
   }

   /** Get the result value for the specified tabular data function.
    * @param functionName The Tabular function to use.
    * @param mv The model variables.
    */
   public GmsTabularData getTabularResult(String functionName, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(tabularMappings,functionName);

      if(handler != null)
         return handler.getTabularResult(functionName, mv);

      return null;
   }

   //
   // methods for version 2 custom functions
   //

   /** Get the result value for the specified string function.
    * @param functionName The string function to use.
    * @param funcDesc The function descriptor.
    * @param mv The model variables.
    */
   public String getStringResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(stringArgMappings,functionName);

      if(handler != null)
         return handler.getStringResult(functionName, funcDesc, mv);

      return "";
   }

   /** Get the result value for the specified double function.
    * @param functionName The double function to use.
    * @param funcDesc The function descriptor.
    * @param mv The model variables.
    */
   public double getDoubleResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(doubleArgMappings,functionName);

      if(handler != null)
         return handler.getDoubleResult(functionName, funcDesc, mv);

      return 0;
   }

   /** Get the result value for the specified integer function.
    * @param functionName The integer function to use.
    * @param funcDesc The function descriptor.
    * @param mv The model variables.
    */
   public int getIntResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(intArgMappings,functionName);

      if(handler != null)
         return handler.getIntResult(functionName, funcDesc, mv);

      return 0;
   }

   /** Get the result value for the specified tabular data function.
    * @param functionName The Tabular function to use.
    * @param funcDesc The function descriptor.
    * @param mv The model variables.
    */
   public GmsTabularData getTabularResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      GmsRtViewCustomFunctionHandler handler = useFunctionHandler(tabularArgMappings,functionName);

      if(handler != null)
         return handler.getTabularResult(functionName, funcDesc, mv);

      return null;
   }

   private GmsRtViewCustomFunctionHandler useFunctionHandler(Map<String,String> useHandler, String functionName)
   {
      if(useHandler == null)
         return null;

      // get the matching function handler
      String className = useHandler.get(functionName);

      if(className == null || className.length() == 0)
         return null;

      // Only the last created handler is cached. Calling f in class A, then g in class B, then f
      // again creates three instances, so handler state does not survive a switch between classes.
      if(activeHandler != null && activeHandler.getClass().getName().equals(className))
         return activeHandler;

      // we need a GmsRtViewCustomFunctionHandler object rather
      // than just the class name
      activeHandler = createFunctionHandler(className);

      return activeHandler;
   }

}
