package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;

import java.applet.Applet;
import java.util.Hashtable;

/**
 * GmsRtViewDataManager is an interface layer that makes it easier to use
 * GmsRtView to attach data sources to model objects.
 */
public class GmsRtViewDataManager {

    GmsRtViewBody body;
    GmsJRtViewUI ui;

    boolean dataServerFlag = false;
    GmsRtViewAppManager appManager;
    GmsRtViewDsManager dsManager;
    Hashtable<GmsModelVariables,GmsRtNode> nodes = new Hashtable<GmsModelVariables,GmsRtNode>();

    public GmsRtViewDataManager() {
	this.body = new GmsRtViewBody();
	this.ui = new GmsJRtViewUI();
	this.ui.setBody(this.body);
	this.body.setUI(this.ui);
    }

public GmsRtViewDataManager(GmsRtViewAppManager appMgr) {
    this.appManager = appMgr;
    this.dsManager = appMgr.getDsManager();
    this.dataServerFlag = appMgr.dataServerFlag;
}

    public void processMainArguments (String[] args) {
        if (args.length == 0) return; // we can't run now
	this.body.processMainArguments(args);
    }

    public void processAppletParameters (Applet applet) {
	this.body.processAppletParameters(applet);
    }

    public void initialize() {
	this.body.initialize();
	this.body.makeMainPanel();
	this.body.initApplication();
	this.body.startApplication();
	this.appManager	= this.body.appMgr;
	this.dsManager	= this.appManager.getDsManager();
	this.dataServerFlag = this.appManager.dataServerFlag;
    }

    /**
     * method to add listener to update data for specified GmsModel object
     * @param obj the GmsModel object whose variables are to be updated
     * @param dsString the datasource string for autoupdating gms model variables
     * @param rtVars the runtime variable expression for autoupdating gms model variables
     */
    public void addDataListener(GmsModelVariables obj, String dsString, String rtVars) {
        addDataListener(obj, dsString, rtVars, null);
    }

    /**
     * method to add listener to update data for specified GmsModel object
     * @param obj the GmsModel object whose variables are to be updated
     * @param dsString the datasource string for autoupdating gms model variables
     * @param rtVars the runtime variable expression for autoupdating gms model variables
     * @param columns the datasource columns of autoupdating gms model variables
     */
    public void addDataListener(GmsModelVariables obj, String dsString, String rtVars, String columns) {
        if (obj == null) return;
        if (rtVars == null || rtVars.equals("")) return;
        if (dsString == null || dsString.equals("")) return;

        /* Create a new node for the object and add it to the node table. */
        GmsRtNode aNode = null;
        if (obj instanceof GmsAppObject) {
            GmsModel mdl = (GmsModel)((GmsAppObject)obj).getOwner();
            aNode = new GmsRtNode();
            aNode.setIcon((GmsAppObject)obj);
            aNode.setOwner(mdl);
        } else { // it is a GmsModelCode
            GmsModelCode mdl = (GmsModelCode)obj;
            aNode = new GmsRtModelVars();
            aNode.setOwner(mdl);
        }
        if (columns == null || columns.equals("")) {
            aNode.updateVarEntry(dsString,rtVars);
        } else {
            aNode.updateVarEntry(dsString,rtVars,columns);
        }
        aNode.addListenersAndApplyData(null, this.dsManager, this.dataServerFlag);
        nodes.put(obj,aNode);
    }

    /**
     * method to add listener to update data for specified GmsModel object
     * @param obj the GmsModel object whose variables are to be updated
     * @param dsString the datasource string for autoupdating gms model variables
     * @param rtVars the runtime variable expression for autoupdating gms model variables
     */
    public void addDataListener(GmsModelVariables obj, String[] dsString, String[] rtVars) {
        this.addDataListener(obj, dsString, rtVars, null);
    }

    /**
     * method to add listener to update data for specified GmsModel object
     * @param obj the GmsModel object whose variables are to be updated
     * @param dsString the datasource string for autoupdating gms model variables
     * @param rtVars the runtime variable expression for autoupdating gms model variables
     * @param columns the datasource columns of autoupdating gms model variables
     */
    public void addDataListener(GmsModelVariables obj, String[] dsString, String[] rtVars, String columns) {
        if (obj == null) return;
        if (rtVars == null || rtVars.equals("")) return;
        if (dsString == null || dsString.equals("")) return;

        /* Create a new node for the object and add it to the node table. */
        GmsRtNode aNode = null;
        if (obj instanceof GmsAppObject) {
            GmsModel mdl = (GmsModel)((GmsAppObject)obj).getOwner();
            aNode = new GmsRtNode();
            aNode.setIcon((GmsAppObject)obj);
            aNode.setOwner(mdl);
        } else { // it is a GmsModelCode
            GmsModelCode mdl = (GmsModelCode)obj;
            aNode = new GmsRtModelVars();
            aNode.setOwner(mdl);
        }

        int size = rtVars.length;

        if (columns == null || columns.equals("")) {
            for(int idx = 0; idx < size; idx++) {
                aNode.updateVarEntry(dsString[idx],rtVars[idx]);
            }
        } else {
            for(int idx = 0; idx < size; idx++) {
                aNode.updateVarEntry(dsString[idx],rtVars[idx],columns);
            }
        }
        aNode.addListenersAndApplyData(null, this.dsManager, this.dataServerFlag);
        nodes.put(obj,aNode);
    }

    /**
     * method to remove autoupdate data for specified model object variables
     * @param obj the GmsModel object whose variables are to be removed
     */
    public void removeDataListener(GmsModelVariables obj, boolean releaseResources) {
        if(obj == null) return;
        
        /* 1. Check if there is an entry for the object in the node table.
         * 2. If there is, then remove the listener from the node entry.
         * 3. Remove the entry for the object in the node table.
         */
        GmsRtNode node = nodes.get(obj);
        if (node == null) return;  // key not found
        if (releaseResources == true)
           node.removeListeners(null, this.dsManager, this.dataServerFlag);
        nodes.remove(obj);
    }

    /**
     * method to remove autoupdate data for specified model object variables
     * @param obj the GmsModel object whose variables are to be removed
     */
    public void removeDataListener(GmsModelVariables obj) {
        removeDataListener(obj, true);
    }

}  /* end of com.sl.gmsjrtview.GmsRtViewDataManager */
