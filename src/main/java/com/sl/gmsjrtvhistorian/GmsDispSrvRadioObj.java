package com.sl.gmsjrtvhistorian;

import java.awt.Rectangle;
import java.io.Serializable;

public class GmsDispSrvRadioObj extends GmsDispSrvMultiValueObj
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    //  public extent - see superclass
	
    public int numButtons;
    public int checkedIndex = -1;
    public Rectangle extentsDC[];  //  the bounding rectangle of each button
}
