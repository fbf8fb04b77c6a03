/*
 * Serializable holder of horizontal and vertical slider state for a named owner object, pairing
 * extent and clip rectangles for each axis with that axis's current value, minimum, maximum and
 * visible amount.
 */
package com.sl.gmsjrtvhistorian;

import java.awt.Rectangle;
import java.io.Serializable;

public class GmsDispSrvSB
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    public String ownerObjName;     //  name of owner object
    public Rectangle hSliderExt;
    public Rectangle hSliderClip;
    public Rectangle vSliderExt;
    public Rectangle vSliderClip;
    public int hValue;
    public int hMinValue;
    public int hMaxValue;
    public int hVisibleAmount;
    public int vValue;
    public int vMinValue;
    public int vMaxValue;
    public int vVisibleAmount;
}
