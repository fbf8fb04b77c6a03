package com.sl.gmsjrtvhistorian;

import java.awt.Rectangle;
import java.io.Serializable;

public class GmsDispSrvDateObj		//	Date Control
	extends GmsDispSrvControlObj
	implements Serializable
{
	private static final long serialVersionUID = 1L;
	public Rectangle 			btnExtent;			//  button extent
	public String 				dateFormat;			//	format of date field
	public String 				okString, cancelString, timeString;  //  button text
	public int					showTime;			//  0=don't show time, 1=show time, 2=show time/seconds
	public String				maxDate, minDate;	//  for date validation
}
