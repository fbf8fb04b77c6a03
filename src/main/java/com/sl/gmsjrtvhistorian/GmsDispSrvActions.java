/*
 * Bundles a command and a drill-down into one serializable object; the constructor stores both
 * references as passed, without checks.
 */
package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvActions implements Serializable
{
	private static final long serialVersionUID = 1L;

	public GmsDispSrvCommand cmd;
	public GmsDispSrvDrillDown dd;
	
	public GmsDispSrvActions(GmsDispSrvCommand _cmd, GmsDispSrvDrillDown _dd) {
		cmd = _cmd;
		dd = _dd;
	}

}
