package com.sl.gmsjrtvhistorian;

import java.awt.Rectangle;
import java.io.Serializable;

public class GmsDispSrvImgObj		//  image object
    extends GmsDispSrvMapEntry
    implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String	imgName;		//  name of image
  public int imgWidth, imgHeight;	//  dimensions of image in pixels
  public boolean enabled = true;		//  enable for ddanywhere, hovers, etc.
  //  public extent - native image size
  public Rectangle clip;		//  clip to here
  public boolean scale; 		//  scale-to-fit
}
