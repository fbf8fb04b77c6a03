/*
 * Publishes the app manager's property tables as JMX open-type TabularData attributes. Each getter
 * asks the manager for one named table and passes it, with a table name and key columns, to a
 * shared converter. The converter derives a CompositeType from the table's own column names and
 * type codes, then copies each row into it. A null manager or missing table yields null; a
 * conversion error is logged and returns a partly filled table, or null if the types could not be
 * built.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.util.Date;
import java.util.HashMap;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.KeyAlreadyExistsException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/** This is a MBean which provides the property information.
    It provides the following attributes.
    Property Description Table
    Properties Configuration Table
    Raw Properties Table
    Applied Properties Table
    System Properties Table
 */
public class GmsRtViewPropInfo implements GmsRtViewPropInfoMBean{
   /**
    * May be null, in which case every getter returns null without touching it.
    */
   private GmsRtViewAppManager appManager = null;

   public GmsRtViewPropInfo(GmsRtViewAppManager apm) {
      appManager = apm;
   }
   
   /**
    * Key column lists for each TabularType; each key must match a column name the manager's table
    * reports, otherwise building the TabularType throws and the converter returns null.
    */
   private static String [] propertyColumns = { "Property" };
   private static String [] fileColumns = { "Files" };
   private static String [] orderColumns = { "Order" };
   private static String [] appliedColumns = { "Prop Name", "Prop Value" };

   /** Return the property descriptors.
    */   
   public TabularData getPropertyDescriptors(){
      return gmsDataToTabularData(appManager == null ? null :
				  appManager.getPropertyInfoTable("PropInfo"),
				  "PropertyDescriptors", propertyColumns);
   }

   /** Return the config file list.
    */   
   public TabularData getPropertiesConfig(){
      return gmsDataToTabularData(appManager == null ? null :
				  appManager.getPropertyInfoTable("PropConfig"),
				  "PropertyConfiguration", fileColumns);
   }

   
   /** Return the raw property settings.
    */   
   public TabularData getRawProperties(){
      // Raw settings are keyed by their Order column alone, so each row needs a distinct order
      // value to be kept.
      return gmsDataToTabularData(appManager == null ? null :
				  appManager.getPropertyInfoTable("RawProps"),
				   "RawProperties", orderColumns);
   }

   /** Return the applied property settings.
    */   
   public TabularData getAppliedProperties(){
      // Applied settings are keyed by name and value together, so one name may appear in several
      // rows with different values.
      return gmsDataToTabularData(appManager == null ? null :
				  appManager.getPropertyInfoTable("AppliedProps"),
				  "AppliedProperties", appliedColumns);
   }

   /** Return the system property settings.
    */   
   public TabularData getSystemProperties() {
      return gmsDataToTabularData(appManager == null ? null :
				  appManager.getPropertyInfoTable("System"),
				  "SystemProperties", propertyColumns);
   }
   
   private TabularData gmsDataToTabularData(GmsTabularData gmsData,
					    String name, String [] keys) {
      if (gmsData == null)
	 return null;
      
      String[] columnNames = new String[gmsData.getNumColumns()];
      OpenType[] openTypes = new OpenType[gmsData.getNumColumns()];
      for (int i = 0; i < columnNames.length; ++i) {
	 columnNames[i] = gmsData.getColumnName(i);
	 // map the column type codes to open types
	 switch (gmsData.getColumnTypeCode(i)) {
	    // Codes 2, 3, 4, 8, 16 and 32 each select one open type; any other code makes the column
	    // STRING, so its cell values must then be Strings.
	    case 2 : openTypes[i] = SimpleType.INTEGER; break;
	    case 3 : openTypes[i] = SimpleType.LONG; break;
	    case 4 : openTypes[i] = SimpleType.FLOAT; break;
	    case 8 : openTypes[i] = SimpleType.DOUBLE; break;
	    case 16 : openTypes[i] = SimpleType.DATE; break;
	    case 32 : openTypes[i] = SimpleType.BOOLEAN; break;
	    default : openTypes[i] = SimpleType.STRING; break;
	 }
      }

      TabularData td = null;
      try {
	 // Column names serve as both item names and descriptions; they must be non-empty and distinct
	 // or construction throws.
	 CompositeType ct = new CompositeType(name, name,
					      columnNames, columnNames, openTypes);
	 TabularType tt = new TabularType(name, name, ct, keys);
	 td = new TabularDataSupport(tt);
	 for (int i = 0; i < gmsData.getNumRows(); ++i) {
	    HashMap propMap = new HashMap();
	    for (int j = 0; j < columnNames.length; ++j) {
	       // Date cells are read as a long millisecond value and wrapped in a Date, because a
	       // SimpleType.DATE item must hold a java.util.Date.
	       if (openTypes[j] == SimpleType.DATE) {
		  long lDate = gmsData.getDateCellValue(i, j);
		  Date dt = new Date(lDate);
		  propMap.put(columnNames[j], dt);
	       } else
		  propMap.put(columnNames[j], gmsData.getCellValueObject(i, j));
	    }
	    // A cell value that does not match its column's open type throws here; that reaches the
	    // outer catch and stops the remaining rows, leaving earlier ones in the table.
	    CompositeDataSupport cds = new CompositeDataSupport(ct, propMap);
	    try {
	       td.put(cds);
	    } catch (KeyAlreadyExistsException kaee) {
	       // rows with a duplicate key are skipped
	    }
	 }
      } catch (Exception ex) {
	 RTVLog.logError("ERROR in GmsRtViewPropInfo.gmsDataToTabularData for " + name + " : " + ex, ex);
      }
      return td;
   }
}
