/*
 * Converts the application manager's data server connection table into a JMX open-type TabularData
 * for the MBean interface. getDataServerConnections fetches the GmsTabularData and hands it to
 * copyTabularDataToJmx with "Name" as the index column. That method first builds a CompositeType
 * whose item names and descriptions are the column names, with each item type picked from the
 * column's type code. It then copies every row into a CompositeDataSupport added to the table.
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

/**************************************************************************
 * Returns the dataserver connection data encapsulated by an rtview instance
 *************************************************************************/
public class GmsRtViewDataServerConns implements GmsRtViewDataServerConnsMBean {

    private GmsRtViewAppManager appManager;

    /**
     * The manager is kept rather than a snapshot, so each call reads its current connections.
     */
    public GmsRtViewDataServerConns(GmsRtViewAppManager appManager) {
        this.appManager = appManager;
    }

    /**
     * Retrieves the list of dataserver connections.
     */
    @Override
    public TabularData getDataServerConnections() {
	String typeName = "Data Server Connections";
	// Rows are keyed by the Name column; a row repeating an earlier Name makes put throw, which
	// ends the copy through the catch below.
	String[] index = {"Name"};
	return copyTabularDataToJmx(
	    this.appManager.getDataServerConnections(), typeName, index);
    }

    public TabularData copyTabularDataToJmx(GmsTabularData gmsTData, String typeName, String[] indexNames) {
	// A null table or one with no columns yields null rather than an empty TabularData.
	if (gmsTData == null) return null;
	int numColumns = gmsTData.getNumColumns();
	if (numColumns < 1) return null;
	gmsTData.getNumRows();
	String columnNames[] = new String[numColumns];
	OpenType columnTypes[] = new OpenType[numColumns];
	for (int i = 0; i < numColumns; i++) {
	    columnNames[i] = gmsTData.getColumnNames()[i];
	    // STRING is the fallback for any code without a case, matching the default branch below
	    // that stores getCellValue.
	    SimpleType st = SimpleType.STRING;
	    switch (gmsTData.getColumnTypeCodes()[i]) {
		case 0x0002: st = SimpleType.INTEGER; break; 
		case 0x0003: st = SimpleType.LONG; break; 
		case 0x0004: st = SimpleType.FLOAT; break; 
		case 0x0008: st = SimpleType.DOUBLE; break; 
		case 0x0010: st = SimpleType.DATE; break; 
		case 0x0020: st = SimpleType.BOOLEAN; break; 
	    }
	    columnTypes[i] = st;
	}
	TabularData data = null;
	try {
	    /* create the composite type - they all must have a name and description */
	    CompositeType dataCompositeType = new CompositeType(typeName, "XXXX", 
		columnNames, columnNames, columnTypes);
	    /* create the tabular type - they all must have a name and description */
	    TabularType tabularType = new TabularType("typeName", "description", dataCompositeType, indexNames);
	    /* create an empty tabular data */
	    data = new TabularDataSupport(tabularType);
	    /* create a row and add it to the table */
	    HashMap rowData = new HashMap();
	    for (int row = 0; row < gmsTData.getNumRows(); row++) {
		for (int column = 0; column < numColumns; column++) {
		    String columnName = gmsTData.getColumnNames()[column];
		    // Each case reads the cell with the getter matching the SimpleType chosen above; a
		    // mismatch would make CompositeDataSupport throw. The DATE case wraps a long
		    // millisecond timestamp in a Date.
		    switch (gmsTData.getColumnTypeCodes()[column]) {
			case 0x0002: 
			    rowData.put(columnName, gmsTData.getIntCellValue(row, column)); 
			    break; 
			case 0x0003: 
			    rowData.put(columnName, gmsTData.getLongCellValue(row, column)); 
			    break; 
			case 0x0004: 
			    rowData.put(columnName, gmsTData.getFloatCellValue(row, column)); 
			    break; 
			case 0x0008: 
			    rowData.put(columnName, gmsTData.getDoubleCellValue(row, column)); 
			    break; 
			case 0x0010: 
			    long timestamp = gmsTData.getLongCellValue(row, column);
			    rowData.put(columnName, new Date(timestamp));
			    break; 
			case 0x0020: 
			    rowData.put(columnName, gmsTData.getBooleanCellValue(row, column)); 
			    break; 
			default:	// other codes are declared as string items
			case 0x0100: 
			    rowData.put(columnName, gmsTData.getCellValue(row, column)); 
			    break; 
		    }
		}
		// rowData is reused across rows, but every column key is overwritten each pass, so no
		// value carries over.
		data.put(new CompositeDataSupport(dataCompositeType, rowData));
	    }
	} catch (Exception ex) {
	    System.out.println("ERROR: " + ex);
	}
	// After an exception this is null if the types failed to build, or else holds the rows added
	// before the failure.
	return data;
    }
}
