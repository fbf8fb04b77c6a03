package com.sl.gmsjrtvhistorian;

import java.awt.Rectangle;
import java.io.Serializable;

public class GmsDispSrvFlexObj		//	Flex control object
				implements Serializable
{
	private static final long serialVersionUID = 1L;
    public String objName;      //  name of flex object
    public boolean visible = true;  //  initially visible?
    public Rectangle extent;   	//  client areas of control
    public Rectangle clip;		//  element's clipping extent (or min,max if not clipped)
    public GmsDispSrvActions actions;  //  actions
    
    public String swfName;		//  Flex swf file name (no path)
    public String[] flexVarNames;  	//  names of flex-vars (null if none)
    public Object[] flexVarValues;  //  values of flex-vars (null if none)
    public boolean html5Flag;   //  use HTML5 canvas?
    
    public int partNum;			//  seq-num for hover-out access
}
