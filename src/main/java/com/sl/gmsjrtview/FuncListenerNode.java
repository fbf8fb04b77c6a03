/*
 * Ties one variable to a named function of the "function" data source and passes each data update
 * to a subclass. The constructor records the variable entry and then calls
 * addListenersAndApplyData. Later, applyDataField takes the data field from the updated object and
 * hands it to applyResult.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsDataObjectType;

// variable listener node that executes function of the datasource with the given name
abstract class FuncListenerNode extends GmsRtNode
{
    private final String defaultVarName="v1";
    private final String[] varNames={defaultVarName};
    /**
     * Matches varNames entry by entry, so the single name v1 has the single type given here.
     */
    private final int[] varTypes={32768};

    protected String funcName; // name of the function to evaluate in a data source

    protected FuncListenerNode(String funcName)
    {
        this.funcName = funcName;
        GmsRtViewAppManager appMgr = GmsRtViewAppManager.getInstance();
        GmsRtViewFunctionDs funcDs = (GmsRtViewFunctionDs) appMgr.getDsByKey("function");
        // The entry text is built from the function name: funcName "avg" gives "function avg".
        updateVarEntry(defaultVarName, "function " + funcName, "");
        addListenersAndApplyData(null, appMgr.getDsManager(), appMgr.dataServerFlag);
    }

    @Override
    public void applyDataField(GmsDataObjectType varParent, String varName, String[] updateVarNames,
            boolean applyForListener)
    {
        // A varParent that is not a GmsRtViewDataObject makes this cast throw ClassCastException.
        GmsRtViewDataObject dsong = (GmsRtViewDataObject) varParent;
        Object dataField = dsong.getDataField();
        applyResult(dataField);
    }

    /**
     * Subclasses receive the raw data field as it is, with no conversion.
     */
    public abstract void applyResult(Object resultValue);

    @Override
    public GmsAppObject getIcon()
    {
        return this;
    }

    @Override
    public String[] getGmsVarNames()
    {
        return varNames;
    }

    @Override
    public int[] getGmsVarTypes()
    {
        return varTypes;
    }

}
