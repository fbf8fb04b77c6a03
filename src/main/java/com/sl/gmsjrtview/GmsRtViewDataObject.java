package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsModelVariables;

import java.util.Hashtable;
import java.util.Vector;

/** Class to store an object and its variables.
 */
public class GmsRtViewDataObject 
    implements GmsRtViewDataObjectType 
{
    // CONSTRUCTORS

    public GmsRtViewDataObject(String name) {
	this.name = name;
    }

    public GmsRtViewDataObject(String name, Object data) {
	this.name = name;
	this.dataField = data;
    }

    /** Returns the name of this data object.
     */
    @Override
    public String getName() {
	return this.name;
    }

    /** Adds a listener to this data object. */
    @Override
    public synchronized void addListener(GmsModelVariables obj, String p, 
	String[] columnNames)
    {
	if (obj == null || p == null) return;

	if (listeners == null || varNames == null || this.columnNames == null) {
	    listeners = new Vector();
	    varNames = new Vector();
	    this.columnNames = new Vector();
	} else
	{
	    for (int idx=0; idx<listeners.size(); idx++) {
		if (obj == listeners.get(idx)
		    && p.equals((String)varNames.get(idx))) {
		
		    if (RTVLog.isLogEnabled()) {
			RTVLog.log("[rtview]", "WARNING: variable "+p+" on object "+
			    obj+" already in listener list.");
		    }
		    this.columnNames.set(idx, columnNames);
		    return;
		}
	    }
	}
	if (RTVLog.isLog2Enabled()) {
	    outputMessage(2, "addListener", obj.getClass().getName()+" "+p);
	}
	listeners.addElement(obj);
	varNames.addElement(p);
	this.columnNames.addElement(columnNames);
    }

    /** Removes all listeners for this object. */
    @Override
    public synchronized void removeListener(GmsModelVariables obj) {
	if (obj == null) return;

	if (RTVLog.isLog2Enabled()) {
	    outputMessage(2, "remListener",
		"removing variables for object: "+obj.getClass().getName());
	}
	if (listeners == null) return;
	
	for (int idx=listeners.size()-1; idx>=0; idx--) {
	    GmsRtObject litem = (GmsRtObject)listeners.elementAt(idx);
	    if (litem == obj) {
		listeners.removeElementAt(idx);
		this.varNames.removeElementAt(idx);
		if (this.columnNames != null)
		    this.columnNames.removeElementAt(idx);
	    }
	}
	if (this.listeners.size() == 0 || this.varNames.size() == 0) {
	    this.listeners = null;
	    this.varNames = null;
	    this.columnNames = null;
	}
    }

    /** Remove a listener and its variable. */
    @Override
    public synchronized void removeListener(GmsModelVariables obj, String p) {
	if (obj == null || p == null) return;
	if (listeners == null) return;
	if (varNames == null) return;

	for (int idx=0; listeners!=null && idx<listeners.size(); idx++) {
	    GmsRtObject litem = (GmsRtObject)listeners.elementAt(idx);
	    String varName = (String)varNames.elementAt(idx);
	    if (litem == obj && varName.equals(p)) {
		if (RTVLog.isLog2Enabled()) {
		    outputMessage(2, "remListener", obj.getClass().getName()+
			" "+varName);
		}
		listeners.removeElementAt(idx);
		varNames.removeElementAt(idx);
		if (this.columnNames != null)
		    this.columnNames.removeElementAt(idx);
		litem.getIcon().setGmsVarFromString(varName, "");
	    }
	}
	if ((listeners != null && listeners.size() == 0) ||
	    (varNames != null && varNames.size() == 0))
	{
	    listeners = null;
	    varNames = null;
	    columnNames = null;
	}
    }

    /** Returns the Vector storing the listeners on this data object. */
    public Vector getListeners() {
	return this.listeners;
    }

    /** Returns the Vector storing the variable names associated with
     * listeners of this data object. */
    public Vector getVarNames() {
	return this.varNames;
    }

    /** Returns the Vector storing the column names for the variable names
     * associated with listeners of this data object. */
    public Vector getColumnNames() {
	return this.columnNames;
    }

    /** Returns the column array associated with the specified object
     * and variable name on this data object. */
    public synchronized String[] getColumnNames(GmsRtObject icon, String p) {
	if (icon == null || p == null) return null;
	if (listeners == null) return null;

	for (int idx=0; idx<listeners.size(); idx++) {
	    GmsRtObject litem = (GmsRtObject)listeners.elementAt(idx);
	    String varName = (String)varNames.elementAt(idx);
	    if (litem == icon && varName.equals(p)) {
		return (String[])columnNames.elementAt(idx);
	    }
	}
	return null;
    }

    /** Returns true if there are no listeners on this data object. */
    @Override
    public boolean isEmpty() {
	return (listeners == null);
    }

    /** Gets a data field from this object. Returns null. */
    @Override
    public String getDataField(String name) { return null; }

    /** Gets the data field object. */
    public Object getDataField() {
	return this.dataField;
    }

    /** Gets the whole data structure of this object. Returns null. */
    @Override
    public Hashtable getData() { return null; }

    /** Sets the data field object.
     * @return the old data field object
     */
    public Object updateDataField(Object newObj) {
	Object obj = dataField;
	dataField = newObj;
	return obj;
    }

    /** Applies the data to the listeners. */
    @Override
    public synchronized void applyDataToListeners(boolean skipChgCheck) {
	if (listeners == null) return;

	for (int idx=0; idx<listeners.size(); idx++) {
	    GmsRtObject litem = (GmsRtObject)listeners.elementAt(idx);

	    litem.applyDataField(this, (String)varNames.elementAt(idx),
		(String[])columnNames.elementAt(idx), skipChgCheck);
	    if (listeners == null) {
		break;
	    }
	}
    }

    /** Applies the data to the specified listener. */
    @Override
    public synchronized void
	applyDataToListener(boolean skipChgCheck, GmsRtObject icon)
    {
	Vector litems = this.getListeners();
	for (int idx=0; idx<litems.size(); idx++) {
	    GmsRtObject litem = (GmsRtObject)litems.elementAt(idx);
	    if (litem == icon) {
		icon.applyDataField(this, (String)varNames.elementAt(idx),
		    (String[])columnNames.elementAt(idx), skipChgCheck);
		break;
	    }
	}
    }

    /** Returns a string representation of this object. */
    @Override
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append(this.getClass().getName()+":\n");
	buf.append("\tname="+this.name+"\n");
	buf.append("\tdata="+dataField);
	buf.append("\n");
	return buf.toString();
    }

    /* Returns null. */
    public Object getAttribute(Object attr) {
	return null;
    }

    // VARIABLES ============================================================

    protected final String name;
    private Vector listeners;	// GmsRtObject listeners
    private Vector varNames;	// String var names of the listeners
    private Vector columnNames;	// String[] col names of the listeners
    private Object dataField = null; // the user data field

    // PRIVATE METHODS ======================================================

    /** Formatted output to stdout. */
    private void outputMessage(String tag, String msg) {
	System.out.println("... dataObj."+tag+": "+msg);
    }

    /** Formatted, indented output to stdout. */
    private void outputMessage(int level, String tag, String msg) {
	while (--level > 0) {
	    System.out.print("  ");
	}
	outputMessage(tag, msg);
    }

}
