package com.sl.gmsjrtvhistorian;

public class GmsDispSrvMultiValueObj extends GmsDispSrvControlObj
{
	private static final long serialVersionUID = 1L;
    //  public extent - see superclass
    public String labels[];		//  labels
    public String values[];		//  values
    public boolean multiSelect;		//  allow multiple-selection (list only)
}
