package com.sl.gmsjmodels;

import java.util.List;

/**
 * An object of the object library that a thin client draws itself from the variable values it is sent.
 */
public interface ClientObjStubI
{
	/** @return name/value pairs of the variables changed since clientDataModTime. */
	List<Object> getVarValuesForClient(long clientDataModTime);

	/** Notes a configuration change, so that the client gets all variables again. */
	void bumpConfigChangeCount();

	/** @return true if the object can be drawn as HTML in the client. */
	boolean canRenderAsHTML();
}
