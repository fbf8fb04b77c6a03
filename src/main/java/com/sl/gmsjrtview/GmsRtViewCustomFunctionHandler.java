package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.util.Vector;

/** Base class for custom function handlers.
 */
public class GmsRtViewCustomFunctionHandler
{

   public GmsRtViewCustomFunctionHandler() {}

  /** Return the descriptors of the functions provided by this handler.
   */
   public Vector<GmsRtViewFunctionDescriptor> getFunctionDescriptors()
   {
      return null;
   }

   /** Get the result value for the specified string function.
    *  @param functionName The string function to use.
    *  @param mv The model variables.
    */
   public String getStringResult(String functionName, GmsModelVariables mv)
   {
      return getStringResult(functionName,null,mv);
   }

   /** Get the result value for the specified double function.
    *  @param functionName The double function to use.
    *  @param mv The model variables.
    */
   public double getDoubleResult(String functionName, GmsModelVariables mv)
   {
      return getDoubleResult(functionName,null,mv);
   }

   /** Get the result value for the specified integer function.
    *  @param functionName The integer function to use.
    *  @param mv The model variables.
    */
   public int getIntResult(String functionName, GmsModelVariables mv)
   {
      return getIntResult(functionName,null,mv);
   }

   /** Get the result value for the specified tabular data function.
    *  @param functionName The Tabular function to use.
    *  @param mv The model variables.
    */
   public GmsTabularData getTabularResult(String functionName, GmsModelVariables mv)
   {
      return getTabularResult(functionName,null,mv);
   }

   /** Get the result value for the specified string function.
    *  @param functionName The string function to use.
    *  @param funcDesc The function descriptor.
    *  @param mv The model variables.
    */
   public String getStringResult(String functionName,GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      return "";
   }

   /** Get the result value for the specified double function.
    *  @param functionName The double function to use.
    *  @param funcDesc The function descriptor.
    *  @param mv The model variables.
    */
   public double getDoubleResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      return 0.0;
   }

   /** Get the result value for the specified integer function.
    *  @param functionName The integer function to use.
    *  @param funcDesc The function descriptor.
    *  @param mv The model variables.
    */
   public int getIntResult(String functionName, GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      return 0;
   }

   /** Get the result value for the specified tabular data function.
    *  @param functionName The Tabular function to use.
    *  @param funcDesc The function descriptor.
    *  @param mv The model variables.
    */
   public GmsTabularData getTabularResult(String functionName,GmsRtViewFunctionDescriptor funcDesc, GmsModelVariables mv)
   {
      return null;
   }

   /** Store the error message in the obj_function instead of printing it to the console.
    *  Does nothing for other model variable types.
    */
   protected void printErrorMessage(GmsModelVariables mv, String errorMessage)
   {
      if(!(mv instanceof obj_function))
         return;

      obj_function mvf = (obj_function)mv;
      mvf.errorMessage = errorMessage;
   }
}
