package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTabularData;

/**
 * GmsRtViewFunctionArgument.java -- Stores the information needed to retreive
 * function arguments from a function data structure such as GmsModelVariables.
 */
public class GmsRtViewFunctionArgument
{
   private String     argName;
   private String     argVarName;
   private int        argType;
   private String     preferredVarName  = "";

   private boolean    debugEnabled = true;

   //-- Only used by the public constructors. --//
   
   private GmsRtViewFunctionArgument()
   {
      // nothing to do.
   }

   /** --------------------------------
    * Constructor -- Prefers the default variable name for the argument type.
    *
    * @param name - The argument name.
    * @param type - The argument type. (GmsDataType)
    * --------------------------------
    */

   public GmsRtViewFunctionArgument( String name, int type )
   {
      this();
      
      this.argName = name;
      this.argType = type;
   }

   /** --------------------------------
    * Constructor
    *
    * @param name - The argument name.
    * @param type - The argument type. (GmsDataType)
    * @param preferredVarName - The preferred internal arg_nX variable name.
    * --------------------------------
    */

   public GmsRtViewFunctionArgument( String name, int type, String preferredVarName )
   {
      this( name, type );
      setPreferredVarName( preferredVarName );
   }

   /** --------------------------------
    * Return the argument name.
    *
    * @return String -- argument name.
    * --------------------------------
    */

   public String getArgName()
   {
      return this.argName;
   }

   /** --------------------------------
    * Set the argument name.
    *
    * @param name - String -- argument name.
    * --------------------------------
    */

   public void setArgName( String name )
   {
      this.argName = name;
   }

   /** --------------------------------
    * Return the argument variable name. This is the name of the variable where
    * the function argument is stored. (argX, s_argX, i_argX, t_argX ).
    *
    * @return String -- argument variable name.
    * --------------------------------
    */

   public String getArgVarName()
   {
      return this.argVarName;
   }

   /**--------------------------------
    * Set the argument variable name.
    * @param varName - String - the argument variable name.
    * --------------------------------
    */

   public void setArgvarName( String varName )
   {
      this.argVarName = GmsRtViewFunctionDescriptor.updateVarName( varName );
   }

   /** --------------------------------
    * Return the argument type.
    *
    * @return int - the argument type ( GmsDataType ).
    * --------------------------------
    */

   public int getArgType()
   {
      return this.argType;
   }

   /** --------------------------------
    * Set the argument type.
    *
    * @param type - The argument type. ( GmsDataType ).
    * --------------------------------
    */

   public void setVarType( int type )
   {
      this.argType = type;
   }

   /**--------------------------------
    * Return the preferred internal argument variable name.
    * @return
    * --------------------------------
    */

   public String getPreferredVarName()
   {
      return this.preferredVarName;
   }

   /** --------------------------------
    * Set the preferred internal argument variable name.
    *
    * Old argTableColumn names are mapped to t_argX by updateVarName.
    * --------------------------------
    */

   public void setPreferredVarName( String preferredVarName )
   {
      this.preferredVarName = GmsRtViewFunctionDescriptor.updateVarName( preferredVarName );
   }

   /** --------------------------------
    * Get a double value for this function argument.
    *
    * @param gmsModel - A reference to the GmsModelVariables object.
    * @return double -- The double value for this function argument. If the data
    *                   matching this argument is not a double then attempt to
    *                   get the data as another data type.
    * --------------------------------
    */

   public double getDoubleValue( GmsModelVariables gmsModel )
   {
      double value = gmsModel.getGmsDoubleVar( argVarName );

      if( argType == 8 ) return value;   // double argument

      int varIndex = gmsModel.getVarIndex( argVarName );

      // Handle null.

      if( varIndex < 0 ) return 0.0;

      //-- Handle conversions only when not a double argument. --//

      switch( gmsModel.getGmsVarTypes()[varIndex] )
      {
         case 2:      // integer
            value = gmsModel.getGmsIntVar( argVarName );
            break;

         case 256:    // string
            String tmp = gmsModel.getGmsStringVar( argVarName );
            try
            {
               value = Double.valueOf( tmp  );
            }
            catch( NumberFormatException nfe )
            {
               debug( "getDoubleValue on non-Double String argument." );
            }
            break;

         case 32768:  // table
            value = 0.0;
            break;

         default:
            break;
      }

      debug( "getDoubleValue on non-Double argument: " + argName );

      return value;
   }

   /** --------------------------------
    * Get a int value for this function argument.
    *
    * @param gmsModel - A reference to the GmsModelVariables object.
    * @return int -- The int value for this function argument. If the data
    *                matching this argument is not an int then attempt to get
    *                the data as another data type.
    * --------------------------------
    */

   public int getIntValue( GmsModelVariables gmsModel )
   {
      int value = gmsModel.getGmsIntVar( argVarName );

      if( argType == 2 ) return value;   // integer argument

      int varIndex = gmsModel.getVarIndex( argVarName );

      // Handle null.

      if( varIndex < 0 ) return 0;

      //-- Handle conversions only when not an int argument. --//

      switch( gmsModel.getGmsVarTypes()[varIndex] )
      {
         case 8:      // double
            value = (int) Math.round( gmsModel.getGmsDoubleVar( argVarName ) );
            break;

         case 256:    // string
            String tmp = gmsModel.getGmsStringVar( argVarName );
            try
            {
               value = Integer.valueOf( tmp );
            }
            catch( NumberFormatException nfe )
            {
               debug( "getIntValue on non-Int String argument." );
            }
            break;

         case 32768:  // table
            value = 0;
            break;

         default:
            break;
      }

      debug( "getIntValue on non-Int argument: " + argName );

      return value;
   }

   /** --------------------------------
    * Get a String value for this function argument.
    *
    * @param gmsModel - A reference to the GmsModelVariables object.
    * @return String -- The String value for this function argument. If the data
    *      matching this argument is not a String then attempt to get the data
    *      and convert it to a String.
    * --------------------------------
    */

   public String getStringValue( GmsModelVariables gmsModel )
   {
      String value = gmsModel.getGmsStringVar( argVarName );

      if( argType == 256 ) return value;   // string argument

      int varIndex = gmsModel.getVarIndex( argVarName );

      // Handle null.

      if( varIndex < 0 ) return "";

      //-- Handle conversions only when not a string argument. --//

      switch( gmsModel.getGmsVarTypes()[varIndex] )
      {
         case 8:      // double
            double tmpDouble = gmsModel.getGmsDoubleVar( argVarName );
            value            = new Double( tmpDouble ).toString();
            break;

         case 2:      // integer
            int tmpInt = gmsModel.getGmsIntVar( argVarName );
            value      = new Integer( tmpInt ).toString();
            break;

         case 32768:  // table
            value = "";
            break;

         default:
            break;
      }

      debug( "getStringValue on non-String argument: " + argName );

      return value;
   }

   /**--------------------------------
    * Called when a GmsTabularData object is passed as an argument.
    *
    * Warning: Only use this for TABLE arguments,
    *          since this method would return something
    *          unpredictable if called for other types
    *          of arguments.
    *
    * @param gmsModel - A reference to the GmsModelVariables object.
    * @return GmsTabularData -- the GmsTabularData object referenced by this.
    * --------------------------------
    */

   public GmsTabularData getTableValue( GmsModelVariables gmsModel )
   {
      if( argType != 32768 )
      {
         debug( "getTableValue on non-Table argument: " + argName );
      }

      Object tmp = gmsModel.getGmsArrayVar( argVarName );

      //-- If array of buffers then get for this update. --//
      
      if( tmp instanceof obj_function.GmsTabularArgBuffer )
      {
         obj_function.GmsTabularArgBuffer tb = ( obj_function.GmsTabularArgBuffer )tmp;
         return tb.getValueForThisUpdate();
      }

      return ( GmsTabularData )tmp;
   }

   /** ----------------------------------
    * Print a debug message when debugging is enabled.
    * ----------------------------------
    */

   private void debug( String s )
   {
      if( debugEnabled ) System.out.println( "DEBUG: " + s );
   }

}
