package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsPanelType;

import java.util.Vector;

/**
 * This is the data structure for the RTView data field. The datafield is the object that is listened
 * to for possible updates.
 *
 */

public class GmsRtViewFunctionDataObject extends GmsRtViewDataObject implements GmsRtViewDataObjectType
{

   public String  funcName;               // Function name
   public String  filterColumn;           // The column name to filter rows from the table in the data field.
   public String  filterValue;            // The value in column "filterColumn" that determines which rows in the table are sent back.

   private GmsAppObject  owner;              // Fields can have multiple data objects

   private int    updateCount;            // Count update objects received.

   GmsPanelType   panelType;              // Identify if the panel is global.

   // The following references are only used internally.

   private
   Vector<GmsRtViewFunctionDataObject>
                           filteredDataObjects;
   private
   GmsRtViewFunctionDataObject
                           unfilteredDataObject;

   public GmsRtViewFunctionDataObject( String fName, String funcName, String filterCol, String filterVal )
   {
        super( fName );
        this.funcName       = funcName;
        this.filterColumn   = filterCol;
        this.filterValue    = filterVal;
   }

   public void setOwner( GmsAppObject o )
   {
      owner = o;
   }

   public GmsAppObject getOwner()
   {
      return owner;
   }
   
   /**--------------------------------
    * Update the value of this data field.
    *
    * Every time this is called, we increment a counter.
    * Only the unfiltered object's count is reported by getUpdateCount().
    *
    * @param dataField - The data value for this data object.
    * @return Object - The referent being replaced by the new data value.
    * --------------------------------
    */

   @Override
   public Object updateDataField( Object dataField )
   {
      updateCount++;
      return super.updateDataField( dataField );
   }

   void addFilteredDataObject( GmsRtViewFunctionDataObject fdo )
   {
      if( filteredDataObjects == null )
         filteredDataObjects = new Vector<GmsRtViewFunctionDataObject>( 2 );

      filteredDataObjects.add( fdo );
      fdo.unfilteredDataObject = this; // Only the filtered one has a reference to the unfiltered one.
   }

   void removeFilteredDataObject( GmsRtViewFunctionDataObject fdo )
   {
      if( filteredDataObjects == null ) return;
      else filteredDataObjects.remove( fdo );
   }

   Vector<GmsRtViewFunctionDataObject> getFilteredDataObjects()
   {
      return filteredDataObjects;
   }

   boolean hasReferences()
   {
       if( !super.isEmpty()) return true;
       if( filteredDataObjects == null ) return false;

       for( GmsRtViewFunctionDataObject fd: filteredDataObjects )
       {
           if( !fd.isEmpty() ) return true;
       }

       return false;       
   }
   
   public boolean isGlobal()
   {
      return GmsRtViewDs.isGlobalPanel( panelType );      
   }

   void dispose()
   {
      if( unfilteredDataObject != null )
          unfilteredDataObject.removeFilteredDataObject( this );
   }
   
   /**--------------------------------
    * Get the function depth obj_function set on this datafield.
    */

   int getDepth()
   {
      if( owner  != null )
         return GmsRtViewFunctionDs.getFuncNestDepth( owner );

      /** ----------------------------------------------------
       * If no owner and has unfiltered object then owner is
       * in the unfiltered object.
       * ---------------------------------------------------*/

      if( unfilteredDataObject != null )
          return unfilteredDataObject.getDepth();

      // Shouldn't get here.

      return 0;
   }

   /**--------------------------------
    * Get a reference to the 'unfiltered data object'.
    * If ' this' is not a filtered data object then 'this'
    * is the unfiltered data object, so, return 'this'.
    */

   GmsRtViewFunctionDataObject getUnfilteredDataObj()
   {
      return ( unfilteredDataObject != null ) ? unfilteredDataObject : this ;
   }

   /**--------------------------------
    * Get the 'UnfilteredOwner': this object's owner, or else the owner
    * of the unfiltered data object.
    * --------------------------------
    */

   GmsAppObject getUnfilteredOnwer()
   {
      if( owner != null ) return owner;

      return ( unfilteredDataObject != null ) ? unfilteredDataObject.owner : null;
   }

   /**--------------------------------
    * Set the function nest depth on this function data object's 
    * listener functions and on those of its filtered data objects.
    * The nest depth is used to detect function loops.
    *
    */

   void setDepthOnListenerFunctions( GmsRtViewFunctionDs rtFuncPanel, int funcNestDepth, GmsRtViewFunctionDataObject rtvFuncDObj ) throws GmsRtViewFunctionDs.FunctionLoopException
   {
      //-- First set the depth on the unfiltered object. --//

      Vector lis = getListeners();
      if( lis != null )
      {
         for( int i = 0 ; i < lis.size() ; i++ )
         {
            GmsRtObject o = ( GmsRtObject )lis.get( i );
            if( !o.isFunction() ) continue;
            rtFuncPanel.setFuncNestDepth( o, funcNestDepth, rtvFuncDObj );
         }
      }

      // If no filtered data objects then you are done.

      if( filteredDataObjects == null ) return;

      //-- Next set the depth on the filtered objects. --//

      for( int i = 0 ; i < filteredDataObjects.size() ; i++ )
      {
         GmsRtViewFunctionDataObject dObj = filteredDataObjects.get( i );
         dObj.setDepthOnListenerFunctions( rtFuncPanel, funcNestDepth, rtvFuncDObj );
      }
   }

   /**--------------------------------
    * Get the data object update count.
    *
    * Only count the unfiltered object's update count.
    * --------------------------------
    */

   int getUpdateCount()
   {
      return ( unfilteredDataObject != null ) ? unfilteredDataObject.getUpdateCount() : updateCount;
   }
}
