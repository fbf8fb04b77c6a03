package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class GmsRtViewFunctionDescriptor
 *
 * Used to store information about a javacoded function.
 */

public class GmsRtViewFunctionDescriptor
{

   /**
    * Holds the name, arguments, return type and help text of a javacoded function. It gives each
    * argument a variable name that is unique within this descriptor. debugEnabled only controls
    * the output of dumpFunctionDesc.
    */
   private boolean        debugEnabled = false;
   public static final int VERSION_ORIGINAL = 1;
   public static final int VERSION_ARG_OBJECTS = 2;
   /**
    * The first constructor leaves version 1 and the argument-object constructor sets version 2.
    * The copy constructor delegates to the latter, so copies are always version 2.
    */
   private int             version = VERSION_ORIGINAL; // Default to version1. Set version 2 when you call the 2nd constructor.

   // Used by the funcDatafield to access argument data for the function.

   private String name;
   private String argNames[];
   private String argVarNames[];
   private GmsRtViewFunctionArgument argObjects[] = null;

   private String  description;
   private String  extendedDescription;
   private int     returnType;
   private String  returnColumns[];

   private boolean addSeparatorFlag = false;

   public static final String  DBL_ARG_PREFIX = "arg";
   public static final String  INT_ARG_PREFIX = "i_arg";
   public static final String  STR_ARG_PREFIX = "s_arg";
   public static final String  TBL_ARG_PREFIX = "t_arg";

   /**
    * Keyed by argument variable name. The first argument to claim a name keeps the entry, and this
    * is what makes generated names unique.
    */
   private HashMap<String,GmsRtViewFunctionArgument> varNameToArgObject= new HashMap<String,GmsRtViewFunctionArgument>();   // Lookup the argument object by variable name.
   /**
    * Keyed by argument name. setArgs does not clear it, so entries from an earlier argument set
    * stay unless a later argument has the same name.
    */
   private HashMap<String,GmsRtViewFunctionArgument> argByNameMap = new HashMap<String,GmsRtViewFunctionArgument>();

   // -------------------------------
   // Constructor used by javacoded functions.
   //
   // @param  name              - String - function name.
   // @param  argNames          - String[] - String array of argument names.
   // @param  preferredVarNames - String[] - The preferred argument variable names.
   // @param  returnType        - int - The return type.
   // @param  rTabColumns       - String[] - The array of columns for table returns.
   // @param  desc              - String - The function description.
   // @param  addSParator       - boolean - The add separator flag.
   //-------------------------------

    public GmsRtViewFunctionDescriptor( String name,
                                       String argNames[],
                                       String preferredVarNames[],
                                       int returnType,
                                       String rTabColumns[],
                                       String desc,
                                       boolean addSParator
                                       )
    {
        this.name       = name;
        this.argNames   = argNames;
        
        //-- Generate an argVarName for the arguments from the internal names. --//

        if( preferredVarNames != null )
        {
            // argNames needs at least as many entries as preferredVarNames, since both are indexed
            // by idx. With null preferredVarNames, argObjects and argVarNames stay null and every
            // getArg...Value call throws "not found".
            String argVarNames[] = new String[preferredVarNames.length];
            argObjects = new GmsRtViewFunctionArgument[argVarNames.length];

            for( int idx = 0 ; idx < preferredVarNames.length ; idx++ )
            {
                // Legacy table names are mapped before the type is read, so "argTableColumn3"
                // becomes "t_arg3" and gets type 32768 (table).
                argVarNames[idx] = updateVarName( preferredVarNames[idx] );

                // A name with none of the known prefixes yields type -1.
                int argType = getTypeFromArgVarName( argVarNames[idx] );

                // Very important - Create the argument objects.

                argObjects[idx] = new GmsRtViewFunctionArgument(argNames[idx], argType, argVarNames[idx]);
                // A repeated argument name replaces the earlier entry, so a lookup by that name
                // reaches the last argument.
                argByNameMap.put( argNames[idx], argObjects[idx] );

                //-- Hook up the internal arg name to the arg object. --//

                varNameHasBeenUsed( argVarNames[idx], argObjects[idx] );
            }

            //-- Assign the generated arg var names to the member array. --//

            this.argVarNames = argVarNames;
        }

        this.returnType         = returnType;
        this.returnColumns      = rTabColumns;
        this.description        = desc;
        // This constructor takes no separate extended text, so the plain description fills both
        // fields.
        this.extendedDescription= desc;
        this.addSeparatorFlag   = addSParator;
    }

   /** ------------------------------------
    * Constructor to create a GmsRtViewFunctionDescritor from 
    * a list of function Argument objects.
    * The argument variable names are taken from the preferred variable names
    * where they are unused, else generated.
    *
    * @param name
    * @param argObjects
    * @param rType
    * @param rTabColumns
    * @param desc
    * @param extendedDesc
    * @param addSParator
    * ------------------------------------
    */

    public GmsRtViewFunctionDescriptor( String name,
                                       GmsRtViewFunctionArgument  argObjects[],
                                       int rType,
                                       String rTabColumns[],
                                       String desc,
                                       String extendedDesc,
                                       boolean addSParator)
    {
        this.name = name; 
        // The array is kept by reference, and the two helpers below write the chosen variable name
        // into each argument object. Array order decides which argument keeps a preferred name
        // that several want.
        this.argObjects = argObjects;

        this.argNames = getArgNamesFromArgs( argObjects );
        this.argVarNames = getArgVarNamesFromArgs( argObjects );

        this.returnType = rType;
        this.returnColumns = rTabColumns;
        this.description = desc;
        this.extendedDescription = extendedDesc;
        this.addSeparatorFlag = addSParator;

        this.version = VERSION_ARG_OBJECTS;
    }

   /** --------------------------------
    * Constructor GmsRtViewFunctionDescriptor() - Copy constructor
    *
    * @param fd GmsRtViewFunctionDescriptor
    * --------------------------------
    */

    public GmsRtViewFunctionDescriptor( GmsRtViewFunctionDescriptor fd )
    {
      // Delegating with null arguments gives empty name arrays and version 2. The real arguments
      // are installed below.
      this( fd.name, null, fd.returnType, null, fd.description, fd.extendedDescription, fd.addSeparatorFlag );

      //-- Copy the argument array. --//

      GmsRtViewFunctionArgument tmpArgObjects[] = fd.argObjects;
      if( tmpArgObjects != null )
      {
         int numArgs = tmpArgObjects.length;
         this.argObjects = new GmsRtViewFunctionArgument[numArgs];

         // The array is new, but the argument objects are shared with fd, and setArgs writes
         // variable names back into those shared objects.
         System.arraycopy( tmpArgObjects, 0, this.argObjects, 0, numArgs );

         setArgs( this.argObjects );
      }

      // Cloned so that this copy's column array is separate from fd's.
      if( fd.returnColumns !=null ) this.returnColumns = ( String[] ) fd.returnColumns.clone();
    }

  /**--------------------------------
    * These are the public accessors to get the information in this object.
    * ---------------------------------
    */
    
    public String getName()
    {
        return name;
    }


    public GmsRtViewFunctionArgument[] getArgs()
    {
        return argObjects;
    }

    public  String[] getArgNames()
    {
        return argNames;
    }

    public  String getDescription()
    {
        return description;
    }

    public String getExtendedHelpDescription()
    {
      String tmpDesc = extendedDescription;

      // Falls back to the short description when the extended text is null or empty.
      if( tmpDesc == null || tmpDesc.length() == 0 ) tmpDesc = description;

      return tmpDesc;
    }

    public int getReturnType()
    {
        return returnType;
    }

    public  String[] getReturnColumns()
    {
        return returnColumns;
    }

    public boolean addSeparator()
    {
        return addSeparatorFlag;
    }

   /**--------------------------------
    * Get a function argument value as a double from the GmsModelVariables.
    *
    * @param
    * @return
    * --------------------------------
    */

   public double getArgDoubleValue( String argName, GmsModelVariables gmsModel ) throws Exception
   {
      double value = Double.NaN;
      
      // Lookup is by argument name, not variable name. An unknown name throws.
      GmsRtViewFunctionArgument argObject = getArgByName( argName );

      if( argObject != null )
      {
         return argObject.getDoubleValue( gmsModel );
      }
      else
          throw new Exception( "Argument " + argName + " was not found." );
   }

   /**--------------------------------
    * Get a function argument value as an int from the GmsModelVariables.
    * --------------------------------
    */

   public int getArgIntValue( String argName, GmsModelVariables gmsModel ) throws Exception
   {
      int value = 0;

      GmsRtViewFunctionArgument argObject = getArgByName( argName );

      if( argObject != null )
         return argObject.getIntValue( gmsModel );
        
      else
          throw new Exception( "Argument " + argName + " was not found." );
   }

   /**--------------------------------
    * Get a function argument value as a table from the GmsModelVariables.
    * --------------------------------
    */

   public GmsTabularData getArgTableValue( String argName, GmsModelVariables gmsModel ) throws Exception
   {
      GmsRtViewFunctionArgument argObject = getArgByName( argName );

      if( argObject != null )
         return argObject.getTableValue( gmsModel );
      else
         throw new Exception( "Argument " + argName + " was not found." );
   }

   /**--------------------------------
    * Get a function argument value as a read locked GmsTabularData object from the GmsModelVariables.
    * @param argName
    * @param gmsModel
    * @return
    * @throws Exception
    * --------------------------------
    */

   public GmsTabularData getArgTableReadLocked( String argName, GmsModelVariables gmsModel ) throws Exception
   {
      GmsTabularData tabArg = getArgTableValue( argName, gmsModel );

      // The read lock is applied only when the model is an obj_function. Otherwise the table is
      // returned unlocked.
      if( tabArg != null && gmsModel instanceof obj_function )
      {
         obj_function func = ( obj_function ) gmsModel;
         func.readLockTableArg( tabArg );
      }

      return tabArg;
   }

   /**--------------------------------
    * Get a function argument value as a string from the GmsModelVariables.
    * --------------------------------
    */

   public String getArgStringValue( String argName, GmsModelVariables gmsModel ) throws Exception
   {
      String value = "";
      
      GmsRtViewFunctionArgument argObject = getArgByName( argName );

      if( argObject != null )
         return argObject.getStringValue( gmsModel );
      else
         throw new Exception( "Argument " + argName + " was not found." );
   }

   /**--------------------------------
    * Getter -- Return the actual generated varArgName used for determining what variable in the global
    * function data area will be used to store the value.
    *
    * @return String[] - The variable names for the function arguments in the global function data area.
    ------------------------------------
    */

   public String[] getArgVarNames()
   {
      return argVarNames;
   }

   /**--------------------------------
    * Return the version of the function descriptor. Set the version in the constructor.
    *
    * --------------------------------
    */

   public int getVersion()
   {
      return version;
   }

   /**-----------------------------------
    * Map the old argTableColumn names to t_arg names.
    * argTableColumn without a number becomes t_arg1,
    * argTableColumnN becomes t_argN.
    *-------------------------------------
    */
   
   public static String updateVarName( String varName )
   {
      if( varName!=null && varName.startsWith( "argTableColumn" ))
      {
         // A bare "argTableColumn" maps to "t_arg1". Any suffix is appended as it stands, so
         // "argTableColumn4" gives "t_arg4". Null and other names are returned unchanged.
         if( varName.length() == "argTableColumn".length())
            return TBL_ARG_PREFIX + 1;

         //-- Else return argTableColumn + "n" -> t_argN. --//

         return TBL_ARG_PREFIX + varName.substring( "argTableColumn".length());
      }

      return varName;
   }

   /** -----------------------------------
    * Setter -- Assign the argument array and regenerate the
    * argument names and argument variable names from it.
    *
    * @param args
    * ---------------------------------
    */
   
   public void setArgs( GmsRtViewFunctionArgument[] args )
   {
      argObjects = args;

      //-- Reset the variable name hash map so previously allocated arg_varVarNames can be regenerated. --//

      varNameToArgObject.clear();

      this.argNames = getArgNamesFromArgs( args );
      this.argVarNames = getArgVarNamesFromArgs( args );
   }

   /**--------------------------------
    * Return true if the function's name is one of the scalar eval functions.
    * @return
    * --------------------------------
    */

   public boolean isScalarEvalFunction()
   {
      // Throws NullPointerException when name is null.
      return ( name.equals( "EVALD" ) ||
               name.equals( "EVALS" ) );
   }

   public boolean isTabularEvalFunction()
   {
      return name.equals( "EVALR" ) ;
   }

   public boolean isJavaEvalFunction()
   {
      return name.equals( "EVALJ" ) ;
   }

   public boolean isEvalFunction()
   {
      return obj_function.isEvalFunction( name );
   }

   /**--------------------------------
    * Get the function argument names from the GmsRtViewFunctionArguments array.
    * --------------------------------
    */

   private String[] getArgNamesFromArgs( GmsRtViewFunctionArgument [] tmpArgObjects )
   {
      String tmpArgNames[] = new String[0];
      int n = 0;

      // Null or empty input gives an empty array, never null. A null argument name is stored and
      // mapped as "".
      if( tmpArgObjects != null ) n = tmpArgObjects.length;

      if( n > 0 )
      {
         tmpArgNames = new String[n];

         for( int i = 0 ; i < n ; i++ )
         {
            String argName = tmpArgObjects[i].getArgName();

            if( argName == null ) argName = "";

            tmpArgNames[i] = argName;

            // Generate the argName to argument object map.

            argByNameMap.put( argName, tmpArgObjects[i] );
         }
      }

      return tmpArgNames;

   }

   /**--------------------------------
    * Get the varNames for the GmsRtViewFunctionArgument.
    * If the argument has a valid preferred varName use it if not previously used, else
    * use a unique default varName.
    *
    * @param tmpArgObjects
    * @return String[] - ArgVarNames
    */

   private String[] getArgVarNamesFromArgs( GmsRtViewFunctionArgument[] tmpArgObjects )
   {
      String argVarNames[] = new String[0];
      int n = 0;

      if( tmpArgObjects != null ) n = tmpArgObjects.length;
      
      if( n > 0 )
      {
         argVarNames = new String[n];

         for( int i = 0 ; i < tmpArgObjects.length ; i++ )
         {
             String argVarName = "";

             int varType = tmpArgObjects[i].getArgType();
             String preferredVarName = tmpArgObjects[i].getPreferredVarName();

             //-- If the preferred arg var name is valid and unused use it. --//

             if( preferredVarName == null || preferredVarName.length() <= 0 || !varNameIsNotUsed( preferredVarName ))
                argVarName = getNextVarName( varType );
             else argVarName = preferredVarName;

             // Must update the variable name hash map allowing us to generate a unique name.

             argVarNames[i] = argVarName;
             // Registering the name before the next iteration keeps later generated names from
             // repeating it.
             varNameHasBeenUsed( argVarName, tmpArgObjects[i] );
         }
      }

      return argVarNames;
   }

   /**--------------------------------
    * Return true if we have not seen this argument name (varArgName) before.
    * @param varArgName
    * @return
    * -------------------------------
    */

   private boolean varNameIsNotUsed( String varArgName )
   {
      return ( varNameToArgObject.get( varArgName )) == null;
   }

   /**--------------------------------
    * Called when a variable name has been used for this instance of the argument object.
    * @param varName
    * --------------------------------
    */

   private void varNameHasBeenUsed( String varName, GmsRtViewFunctionArgument fArg )
   {
      // The argument always receives the name, even a duplicate. Only the map keeps the first
      // owner.
      fArg.setArgvarName(varName);

      if( varNameIsNotUsed( varName ))
      {
         varNameToArgObject.put( varName, fArg );
      }
      else System.out.println( "argVarname: [" + varName + "] has already been used." );
   }

   /**--------------------------------
    * Gets the next available variable name.
    * We maintained a map of the used names so we can determine the next free name.
    * --------------------------------
    */

   private String getNextVarName( int varType )
   {
      //-- Look up the next arg prefix. --//

      String namePrefix = getVarArgNamePrefix( varType );

      // Counts up from 1 and returns the first unmapped name. With "i_arg1" and "i_arg2" taken it
      // returns "i_arg3". The map is finite, so the loop ends.
      int idx = 1;
      String tmpName;

      while( true )
      {
         tmpName = namePrefix + idx;

         if( varNameIsNotUsed( tmpName )) return tmpName;

         idx++;
      }
   }

   /**--------------------------------
    * Given the arg object's argName look up the arg object and return it.
    *
    * @param argName
    * @return GmsRtViewFunctionArgument - the corresponding arg object.
    * --------------------------------
    */

   public GmsRtViewFunctionArgument getArgByName( String argName)
   {
      GmsRtViewFunctionArgument fArg = argByNameMap.get( argName );
      return fArg;
   }

   /**--------------------------------
    * Return the variable name prefix for an argument type.
    * --------------------------------
    */
   
   private static String getVarArgNamePrefix( int varType )
   {
      String varNamePrefix = "";

      // These type codes must match getTypeFromArgVarName and getReturnTypeName. An unknown type
      // gives an empty prefix, so generated names become bare numbers such as "1".
      switch( varType )
      {
         case 2:      // integer
           varNamePrefix = INT_ARG_PREFIX;
           break;
         case 8:      // double
           varNamePrefix = DBL_ARG_PREFIX;
           break;
         case 256:    // string
           varNamePrefix = STR_ARG_PREFIX;
           break;
         case 32768:  // table
           varNamePrefix = TBL_ARG_PREFIX;
           break;
      }
      
      return varNamePrefix;
   }

   private int getTypeFromArgVarName( String argVarName )
   {
      // Returns -1 for null or an unrecognised prefix. "i_arg", "s_arg" and "t_arg" do not start
      // with "arg", so the order of the checks does not matter.
      if( argVarName == null ) return -1;

      if( argVarName.startsWith( INT_ARG_PREFIX ) ) return 2;
      if( argVarName.startsWith( DBL_ARG_PREFIX ) ) return 8;
      if( argVarName.startsWith( STR_ARG_PREFIX ) ) return 256;
      if( argVarName.startsWith( TBL_ARG_PREFIX ) ) return 32768;

      return -1;
   }
   
   /**--------------------------------
    * Method dumpFunctionDesc() - Writes a description of this object to the debug output.
    * --------------------------------
    */

   public void dumpFunctionDesc()
   {
      int i;
      StringBuffer buf = new StringBuffer();

      buf.append( name );
      buf.append( " returnType: " );
      buf.append( getReturnTypeName( returnType ));
      buf.append( " arg Names [" );

      if( argNames != null )
      {
         for( i = 0 ; i < argNames.length ; i++ )
         {
            buf.append( i ); buf.append( ": " );
            buf.append( argNames[i] );
            buf.append( " " );
         }
      }

      buf.append( "] arg VarNames [" );

      if( argVarNames != null )
      {
         for( i = 0 ; i < argVarNames.length ; i++ )
         {
            buf.append( i ); buf.append( ": " );
            buf.append( argVarNames[i] );
            buf.append( " " );
         }
      }

      buf.append( "]" );
      
      debug( buf.toString());
   }

   private void debug( String s )
   {
      if( debugEnabled ) System.out.println( s );
   }
   
   private String getReturnTypeName( int type )
   {
     String  name = "";
     switch( type )
     {
        case 8      : name = "Double";   break;
        case 2      : name = "Int";      break;
        case 256    : name = "String";   break;
        case 32768  : name = "Table";    break;
        default: name = "??";
     }

     return name;     
   }

  /**--------------------------------
    * Return the names of the arguments that have been updated for the function execution.
    *
    * @param gmsModel  - A reference to the GmsModelVariables object.
    * @return
    * --------------------------------
    */

   public List<String> getNamesOfUpdatedArgs( GmsModelVariables gmsModel )
   {
      // Returns null, not an empty list, when the model or the list is absent.
      if( gmsModel == null ) return null;

      // The model lists variable names, and each one is translated to its argument name. Every
      // listed name must be registered in varNameToArgObject.
      List<String> updatedArgsNames = ( List<String> ) gmsModel.getGmsArrayVar( "__updatedArgNameList" );

      if( updatedArgsNames == null ) return null;

      // Convert the vars names to arg names.
      
      ArrayList<String> updatedArgs = new ArrayList<String>();

      for( int i = 0 ;  i < updatedArgsNames.size() ; i++ )
      {
         String varName = updatedArgsNames.get( i );
         GmsRtViewFunctionArgument argObject = varNameToArgObject.get( varName );
         updatedArgs.add( argObject.getArgName() );
      }

      return updatedArgs;
   }

   /**--------------------------------
    * Called from a java function to say that we should skip the func update.
    *
    * @param gmsModel
    * --------------------------------
    */

   public void skipUpdate( GmsModelVariables gmsModel )
   {
      // Sets a flag in the model. Does nothing when the model is null.
      if( gmsModel != null ) gmsModel.setGmsArrayVar( "__skipUpdate", Boolean.TRUE );
   }
}
