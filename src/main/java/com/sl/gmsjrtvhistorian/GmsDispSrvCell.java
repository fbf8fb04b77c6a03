/*
 * Serializable holder for a cell's extent, mouseover text and color, plus its table variable name
 * and short row and column.
 */
package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvCell implements Serializable
{
	private static final long serialVersionUID = 1L;
	public Object extent;
	public String mouseoverText;
	public String moColor;

	public String tableVarName;
	public short row;
	public short column;
}
