package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;

import java.util.Enumeration;
import java.util.Hashtable;

public class GmsRtViewLocalDataObject extends GmsRtViewDataObject implements GmsRtViewDataObjectType {
	
	/** The initial value of the object. */
	public Object initialValue;
	
	/** A string copy of the initial value. */
	private String initialStringValue;
	
	private String includedValue;
	
	String includeFilename;
	
	/** The panel that owns this object. */
	GmsPanelType ownerPanel;
	
	/** Indicates if the variable is public. Defaults to true. */
	private boolean publicFlag = true;
	
	/** Indicates if the variable is a table. Defaults to false. */
	private boolean tableFlag = false;
	
	private GmsRtViewLocalDs localDs;
		
	String subsetFrom = null;
	String subsetTo = null;

	private Hashtable<String,GmsRtViewLocalDataObject> filterObjects = 
		new  Hashtable<String,GmsRtViewLocalDataObject>();
	GmsRtViewLocalDataObject filterParent = null;

	public String label;
	public String description;
	
	static boolean debugFlag = false;
	
	/**
	 * Constructs a local data object.
	 * 
	 * @param name 
	 * 			The name of the local data object.
	 * @param dataField
	 * 			The data object for the local data object.
	 */
	public GmsRtViewLocalDataObject(String name, Object dataField, boolean isTable, GmsRtViewLocalDs localDs) 
	{
		super(name, dataField);
		
		// Validate that the dataField matches the isTable flag. 
		if (validateDataType(dataField, isTable))
		    tableFlag = isTable;
		
		else{
		    System.out.println("ERROR: Initial value " +
		                                       " for variable <" + name +
		                                       "> does not match specified " +
		                                       "data type. Setting data type " +
		                                       "to string.");
    		//Set the tableFlag to false
		    tableFlag = false;
		}
		
		this.localDs = localDs;
	}

	public GmsRtViewLocalDataObject(String name, Object dataField, GmsRtViewLocalDs localDs) 
	{
		super(name, dataField);
		
		// Set the tableFlag if the name marks this object as a table and
		// the dataField is empty, otherwise set to false. 
		tableFlag = determineIfDataIsTable(name, dataField);
				
		this.localDs = localDs;
	}

	/**
	 * Sets the initial data value for the local variable / data object.
	 * @param initialValue The initial data value.
	 */
	public void setInitialValue(Object initialValue)
	{
		this.initialValue = initialValue;
		initialStringValue = (initialValue != null) ? initialValue.toString() : null;
	}
		
	/**
	 * Returns the initial data value for the local variable / data object.
	 * @return The initial data value.
	 */
	public Object getInitialValue()
	{
		return initialValue;
	}
	
	public boolean isExternal()
	{
		return includeFilename != null;
	}
	
	public String getIncludeFilename()
	{
		return includeFilename;
	}

	public void setIncludedValue(String value)
	{
		if(value == null || value.equals(initialStringValue))
		{
			initialValue = initialStringValue;
			includedValue = null;
		}
		else
		{
			includedValue = value;
			initialValue = value;
		}
	}
	
	public GmsPanelType getOwnerPanel()
	{
		return ownerPanel;
	}
	
	public String getIncludedValue()
	{
		return includedValue;
	}
	
	public boolean isGlobal()
	{
		return GmsRtViewDs.isGlobalPanel(ownerPanel);
	}
	
	/**
	 * Sets the public flag on this local data object.
	 * @param isPublic
	 */
	public void setPublic(boolean isPublic)
	{
		publicFlag = isPublic;
	}
	
	
	/**
	 * Returns the public flag for the local data object.
	 * @return
	 */
	public boolean isPublic()
	{
		return publicFlag;
	}
	

	/**
	 * Sets the table flag for this local data object to the specified value.
	 * @param isTable True or false indicating if this object is a table.
	 */
	public void setTable(boolean isTable)
	{
		tableFlag = isTable;
	}	

	
	/**
	 * Returns the table flag for the local data object.
	 * @return
	 */
	public boolean isTable()
	{
		return tableFlag;
	}
	
	/**
	 * If the object name ends with "table" or "Table" and the data field is null or empty,
	 * it is a table so return true.
	 */
	private boolean determineIfDataIsTable(String name, Object dataField)
	{
		if (name.endsWith("Table") || name.endsWith("table"))
 		{
 			if (dataField == null || ((String) dataField).length() == 0)
 			{
 				return true;
 			}
 		}	
		return false;
		
	}
	
	/**
	 * If the table flag is true and if data field is not an instance of GmsTabularData,
	 * null or an empty string, then return false, otherwise return true.
	 */
	private boolean validateDataType(Object dataField, boolean isTable)
	{
		if (!isTable)
			return true;
		
		if (dataField instanceof GmsTabularData || dataField == null)
		    return true;
		else if(dataField instanceof String && ((String) dataField).length() == 0)
			return true;
		    
		return false;		
	}
	
    /**
     * Returns a clone of the object data object.
     * @return A clone of the local data object.
     */
    @Override
    public GmsRtViewLocalDataObject clone()
    {
        GmsRtViewLocalDataObject cloneObj = new GmsRtViewLocalDataObject(getName(), getDataField(), isTable(), localDs);
        cloneObj.setInitialValue(getInitialValue());
        cloneObj.includeFilename = this.getIncludeFilename();
        cloneObj.setPublic(isPublic());
        cloneObj.label = label;
        cloneObj.description = description;
        return cloneObj;
    }
    
	/*
	 * RTView filtering management.
	 */
	
	public void addFilterObject(GmsRtViewLocalDataObject obj)
	{
		if(RTVLog.isLog2Enabled())
			System.out.println(this.name + " adding filter object: " + obj.getName());
		filterObjects.put(obj.name,  obj);
		obj.filterParent = this;
	}
	
	public void removeFilterObject(GmsRtViewLocalDataObject obj)
	{
		if(RTVLog.isLog2Enabled())
			System.out.println(this.name + " removing filter object" + obj.getName());
		filterObjects.remove(obj.name);
	}
	
	public int getFilterObjectCount()
	{
		return filterObjects.size();
	}
	
	public boolean hasFilterObjects()
	{
		return !filterObjects.isEmpty();
	}
	
	public GmsRtViewLocalDataObject getFilterObject(String name)
	{
		if(name == null)
			return null;
		return filterObjects.get(name);
	}
	
	@Override
	public Object updateDataField(Object newValue)  
	{
		if (localDs.traceLevel > 3)
	    System.out.println("updateDataField called for " + this.name);	

		super.updateDataField(newValue);
	
		if(newValue != null)
		{
			if(!(newValue instanceof GmsTabularData))
				return newValue;
		}
		
		GmsTabularData table = (GmsTabularData)newValue;
		
		Enumeration<GmsRtViewLocalDataObject> enu =  filterObjects.elements();
		while(enu.hasMoreElements())
		{
			GmsRtViewLocalDataObject filterObj = enu.nextElement();
			if (localDs.traceLevel > 3)
		    System.out.println("\tupdateDataField on filterObj: " + filterObj.getName());	
			
			if (table != null && table instanceof GmsTabularData)
			{
				GmsTabularData subsetTable = table.newRowSubset(filterObj.subsetFrom, filterObj.subsetTo);
				filterObj.updateDataField(subsetTable);
				localDs.applyData(filterObj);
			}
			else
			{
				filterObj.updateDataField(table);
				localDs.applyData(filterObj);
			}
		}
		return newValue;
	}
}
