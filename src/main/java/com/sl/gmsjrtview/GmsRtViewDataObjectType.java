/*
 * Declares a named data object type that registers model-variable listeners under a variable name
 * with column names, can remove them per object or per variable, and pushes its data to all
 * listeners or to one object.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsDataObjectType;
import com.sl.gmsjrt.GmsModelVariables;

public interface GmsRtViewDataObjectType extends GmsDataObjectType {
    public String getName();
    public void addListener(GmsModelVariables obj, String varName,
	String[] columnNames);
    public void removeListener(GmsModelVariables obj);
    public void removeListener(GmsModelVariables obj, String varName);
    public boolean isEmpty();
    public void applyDataToListeners(boolean skipChgCheck);
    public void applyDataToListener(boolean skipChgCheck, GmsRtObject icon);
}
