package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvPdfOptions
	implements Serializable
{
	private static final long serialVersionUID = 1L;
	public boolean isPortrait;  	//  true = portrait, false = landscape
	public boolean isDisplay;		//  true = send to display, false = send by email
	public double leftMargin, rightMargin, topMargin, bottomMargin;
	
	public GmsDispSrvPdfOptions()
	{
		isPortrait = true;
		isDisplay = true;
		leftMargin = rightMargin = topMargin = bottomMargin = 1;
	}
}
