package com.sl.gmsjmodels;

/**
 * Thin client state shared by the objects of the object library.
 */
public class ClientObjState
{
	/** If true, objects are not rendered as HTML5 in thin clients (-nohtml5). */
	public static boolean html5_disabled = false;
}
