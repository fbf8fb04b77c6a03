/*
 * Exposes function statistics to JMX as open-type tabular data. getFunctionStatistics fetches a
 * GmsTabularData table from the app manager and passes it to copyTabularDataToJmx. That method
 * builds a CompositeType from the table's column names and type codes, then copies every row into
 * a TabularDataSupport keyed by the given columns. getDummyData builds a fixed twelve-row sample
 * of the same kind. Both builders print any exception and swallow it, returning null if the types
 * could not be built, or a partly filled table if a row failed.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.util.Date;
import java.util.HashMap;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class GmsRtViewFunctionStats implements GmsRtViewFunctionStatsMBean
{
    /**
     * Source of the statistics table, set once by the constructor.
     */
    private GmsRtViewAppManager appManager;

    public GmsRtViewFunctionStats( GmsRtViewAppManager appMgr )
    {
        this.appManager  = appMgr;
    }

    public TabularData getDummyData( String funcName )
    {
        String itemNames[]= { "Timestamp", "Name", "Value" };
        OpenType itemTypes[] = { SimpleType.DATE, SimpleType.STRING, SimpleType.DOUBLE };
        String desc = funcName;

        if( funcName == null  ) desc = "";

        TabularDataSupport staticsTable = null;

        try
        {
          // Create a composite type for the attributes in an object.
          //
          CompositeType staticsType = new CompositeType( "HawkData", "XXXX", itemNames, itemNames, itemTypes );

          // The rows are keyed on "Name", so each row needs a distinct name; "Name 0" through
          // "Name 11" keep them unique, since put throws KeyAlreadyExistsException on a repeated
          // key.
          String keyName[] = { "Name" };

          // Create a tabular type whose rows are of staticsType.
          //
          TabularType staticsTableType = new TabularType( "typeName", "description", staticsType, keyName );

          // Create metric openstatics data table.
          //
          staticsTable = new TabularDataSupport( staticsTableType );

          // One map is reused for every row; CompositeDataSupport copies the items, and all three
          // keys are overwritten on each pass, so no value carries over.
          HashMap row = new HashMap();
          for( int i = 0 ; i < 12 ; i++ )
          {
            row.put( "Timestamp", new Date() );
            row.put( "Name", "Name " + i );
            // Autoboxes to Double to match SimpleType.DOUBLE; for example, row 2 gets 101.123.
            row.put( "Value",  99.123 + i );

            staticsTable.put( new CompositeDataSupport( staticsType, row ));
          }
        }
        catch( Exception ex )
        {
          System.out.println( "ERROR: " + ex );
        }
        return staticsTable;
    }

    @Override
    public TabularData getFunctionStatistics()
    {
        GmsTabularData timeData = appManager.getFunctionStatistics();
        String title = "Function Statistics";
        // Both key names must be column names of the statistics table, or the TabularType
        // constructor throws, which leads copyTabularDataToJmx to return null.
        String keyNames[] = { "Panel Name", "Function Name" };
        return copyTabularDataToJmx( timeData, title, keyNames );
    }

    public TabularData copyTabularDataToJmx( GmsTabularData inData, String title, String keys[] )
    {
       // Returns null for a null or column-less table, since a CompositeType needs at least one
       // item.
       if( inData == null )  return null;
       int numCols = inData.getNumColumns();

       if( numCols < 1 ) return null;

       /**---------------------------------
        * Map the column names to attributes and their type.
        * ---------------------------------
        */

        int nRows = inData.getNumRows();
        String itemNames[] = new String[numCols];
        OpenType itemTypes[] = new OpenType[numCols];

        int typecodes[] = inData.getColumnTypeCodes();

        for( int i = 0 ; i < numCols ; i++ )
        {
          itemNames[i] = inData.getColumnNames()[i];
          // Type codes not listed in the switch stay STRING, which agrees with the default branch
          // below that reads them through getCellValue.
          SimpleType itemType = SimpleType.STRING;

          switch( typecodes[i] )
          {
            case 8   : itemType = SimpleType.DOUBLE; break;
            case 4   : itemType = SimpleType.FLOAT; break;
            case 2   : itemType = SimpleType.INTEGER; break;
            case 3   : itemType = SimpleType.LONG; break;
            case 256 : itemType = SimpleType.STRING; break;
            // Date columns are declared as DATE, but their cells are read as long milliseconds and
            // wrapped in a Date when the rows are copied.
            case 16  : itemType = SimpleType.DATE; break;
            case 32  : itemType = SimpleType.BOOLEAN; break;
          }
          
          itemTypes[ i ] = itemType;
        }

        TabularDataSupport staticsTable = null;

        try
        {
          // Create a composite type for the attributes in an object.
          //
          CompositeType staticsType = new CompositeType( title, "XXXX", itemNames, itemNames, itemTypes );

          // Create a tabular type whose rows are of staticsType.
          //
          TabularType staticsTableType = new TabularType( "typeName", "description", staticsType, keys );

          // Create metric openstatics data table.
          //
          staticsTable = new TabularDataSupport( staticsTableType );

          // The row map is shared across rows; every column is rewritten for each row before the
          // row is put.
          HashMap row = new HashMap();
          for( int i = 0 ; i < nRows ; i++ )
          {
             // The composite data support stores the elements keyed by the information in the itemNames in the composite type.
             for( int j = 0 ; j < numCols ; j++ )
             {
                String name = inData.getColumnNames()[j];
                

                switch( typecodes[j] )
                {
                   case 8:      // double
                       row.put( name, inData.getDoubleCellValue(i, j));
                       break;

                   case 4:      // float
                       row.put( name, inData.getFloatCellValue(i, j));
                       break;

                   case 2:      // integer
                       row.put( name, inData.getIntCellValue(i, j));
                       break;

                   case 3:      // long
                       row.put( name, inData.getLongCellValue(i, j));
                       break;

                   // Default sits just above case 256, so unknown codes share the string read.
                   default:     // other codes are declared as string items
                   case 256:    // string
                       row.put( name, inData.getCellValue(i, j));
                       break;

                   case 16:     // date
                       // The long is taken as milliseconds since the epoch; for example, 0 becomes
                       // the epoch start.
                       long tmpVal = inData.getLongCellValue( i, j);
                       Date date = new Date( tmpVal );
                       row.put( name, date);
                       break;

                   case 32:     // boolean
                       row.put( name, inData.getBooleanCellValue(i, j));
                       break;

                }
            }
            // A repeated key value throws here, and the catch below stops the copy, so later rows
            // are dropped.
            staticsTable.put(new CompositeDataSupport(staticsType, row));
          }
        }
        catch( Exception ex )
        {
          System.out.println( "ERROR: " + ex );
        }
      // May be null or hold only the rows copied before a failure.
      return staticsTable;
    }
}
