package com.sl.gmsjproperties;

import java.util.Hashtable;

/**
 * Handlers that know about the properties they process should implement
 * this interface, so that tools can report on which properties are
 * being handled.
 */
public interface GmsRtvPropertyHandler {

	/** States of a property (for the GUI) */
	public static final int PROP_NO_CHANGE = 0;
	public static final int PROP_CHANGED   = 1;
	public static final int PROP_ADDED     = 2;
	public static final int PROP_REMOVED   = 3;

	// Debugging
	public static final String[] PROP_DEBUG_STRINGS = {
		/* PROP_NO_CHANGE */ "Not Changing",
		/* PROP_CHANGED   */ "Changing",
		/* PROP_ADDED     */ "Adding",
		/* PROP_REMOVED   */ "Removing"};

	// GUI
	public static final String[] PROP_LABEL_STRINGS = {
		/* PROP_NO_CHANGE */ "NO CHANGE",
		/* PROP_CHANGED   */ "CHANGED",
		/* PROP_ADDED     */ "ADDED",
		/* PROP_REMOVED   */ "REMOVED"};

	/** Return the name of this handler */
	public String getPropHandlerName();

	/** This is the implementation method of this interface.
	 * @param key The property that is being handled
	 * @param value The value of the property
	 * @param finalBool Used to indicate if this property was ultimately
	 * processed.  Be sure to process the last instance of the
	 * property in the file
	 * @param state State of the property (PROP_NO_CHANGE, PROP_CHANGED, ...)
	 * @return boolean True if property was successfully processed, false if not
	 */
	public boolean processProperty(String key, String value, boolean finalBool, int state);

	/** Return the property prefix of this handler */
	public String getPropertyPrefix();

	/** Return the property keys being handled - key will be key, value will be GmsRtvPropertyInfo */
	public Hashtable<String, GmsRtvPropertyInfo> getPropertyKeys();
	
}
