package com.sl.gmsjproperties;

import com.sl.gmsjrt.GmsTabularData;

/**
 * Handler that gets called when a set of properties is updated
 */
public interface GmsRtvPropertiesUpdateListener {
	public GmsTabularData getDbProps(String prefix, String type, int deep);
	public void propUpdateFinished(GmsRtvProperties dbProps);
}
