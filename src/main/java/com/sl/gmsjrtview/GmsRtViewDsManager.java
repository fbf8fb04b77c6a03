package com.sl.gmsjrtview;

import java.util.Enumeration;
import java.util.Vector;

public class GmsRtViewDsManager {

    public GmsRtViewDsManager() { }

    public void addDataSource(GmsRtViewDs aDataSource) { 
	if (aDataSource == null) {
	    System.out.println("ERROR: Cannot add datasource <"+ aDataSource +  ">. ");
	    return;
	}
	if (aDataSource.getDsKey() == null || aDataSource.getDsKey().equals("")) {
	    System.out.println("ERROR: Invalid datasource key <"+ aDataSource.getDsKey() + ">.");
	    return;
	}
	dataSources.addElement (aDataSource);
	dsKeys.addElement (aDataSource.getDsKey());
    }

    public void replaceDataSource(GmsRtViewDs aDataSource) { 
	if (aDataSource == null) {
	    System.out.println("ERROR: Cannot replace datasource <"+ aDataSource +  ">. ");
	    return;
	}
	if (aDataSource.getDsKey() == null || aDataSource.getDsKey().equals("")) {
	    System.out.println("ERROR: Invalid datasource key <"+ aDataSource.getDsKey() + ">.");
	    return;
	}
	int idx = dsKeys.indexOf(aDataSource.getDsKey());
	if (idx < 0) {
	    System.out.println("ERROR: Cannot replace datasource <"+ aDataSource.getDsKey() + ">. " +
			"This datasource was not previously instanced. ");
	    return;
	}
	dataSources.setElementAt(aDataSource, idx);
    }

    public Enumeration getDsKeys() {
	return dsKeys.elements();
    }

    public Enumeration getDataSources() {
	return dataSources.elements();
    }

    public void setDataServerDs(GmsRtViewXmlDs dsDs) {
	this.dataServerDs = dsDs;
    }

    public GmsRtViewDs getDsByKey(String dsKey) {
	// Only the part before the first space is used as the key.
	if (dsKey == null) return null;
	if (dsKey.indexOf(" ") > -1) {
	    dsKey = dsKey.substring(0, dsKey.indexOf(" "));
	}
	int idx = dsKeys.indexOf(dsKey);

	if (idx < 0) {
	    return (GmsRtViewDs) null;
	}
	return (GmsRtViewDs) dataSources.elementAt(idx);
    }

    public GmsRtViewDs getDsByKeyCheck(String dsId, boolean dataServerFlag) {
	if (dsId == null) {
	    return (GmsRtViewDs) null;
	}
	if (dataServerFlag && this.dataServerDs != null && !isClientSideDs(dsId)) {
	    return this.dataServerDs;	// all the data will be handled here
	}
	return getDsByKey (dsId);
    }

    /* The logic here is as follows:
     *
     * 1. If this variable has been specifically assigned a dataserver across
     *    all dataservers (i.e. "__none") then the literal datasource is returned.
     *
     * 2. If the useDataServer flag is set to ON give the SERVER datasource in
     *    the case where there is any dataserver specified.
     *
     * Otherwise just return the literal datasource:
     *
     * 3. If there is a server assigned (or not) and the dataserver switch is
     *    on, give the dataserver:
     *	     (assigned exactly or empty string) && switch=ON
     *
     * 4. If the server is assigned exactly to the literal datasource then
     *    give the literal
     *	     !(assigned exactly or empty string)
     *
     * 5. return literal datasource
     */
    public GmsRtViewDs getDsForVar(GmsRtObject node, String property, boolean useDataServer) {
	GmsRtViewDs gds = null;

	String dsId = node.getDsString(property, true);
	if (dsId == null) return (GmsRtViewDs) null;

	if (dataServerDs != null && !isClientSideDs(dsId)) {

	    // check to see if the dataserver knob is set to a specific one
	    String dataServerAssignment = node.getVarServerName(property);
	    if (dataServerAssignment != null && dataServerAssignment.length() > 0)
		dataServerAssignment = GmsRtNode.processSubsNQ(dataServerAssignment, node).trim(); // trim trailing spaces

	    // __none exact match resolves to literal
	    if (GmsRtViewDsManager.dataServerNoneName.equals(dataServerAssignment)) {
		gds = getDsByKey (dsId);
		return gds;
	    }

	    // otherwise, if switch is ON -- resolves to dataserver
	    if (useDataServer) {
		gds = dataServerDs;	// all the data will be handled here
		return gds;
	    }

	    // otherwise, spec to this specific server
	    if (dataServerAssignment != null && dataServerAssignment.length() > 0) {
		gds = dataServerDs;	// all the data will be handled here
		return gds;
	    }
	}

	// if all else fails, it is a literal
	gds = getDsByKey (dsId);
	return gds;
    }

    public static boolean isClientSideDs(String dsId) {
	return dsId != null && (dsId.startsWith("local") || dsId.startsWith("function") || dsId.startsWith("cmdb"));
    }

    public int getDataSourceCount() {
        return dataSources.size();
    }

    private Vector dataSources = new Vector();
    private Vector dsKeys = new Vector();

    private GmsRtViewXmlDs dataServerDs;

    public final static String dataServerDefaultName = "";
    public final static String dataServerNoneName = "__none";

    public static final int PASSIVE_STANDBY_MODE = 1;
    public static final int ACTIVE_STANDBY_MODE = 2;
    public static final int PRIMARY_MODE = 0;

} /* class GmsRtViewDsManager */
