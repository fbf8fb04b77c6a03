package com.sl.gmsjproperties;

/**
 * Class to contain some information on properties.
 */
public class GmsRtvPropertyInfo {

	/* Property Key */
	public String key = null;
	
	/* Property is deprecated */
	public boolean isDeprecated = false;
	
	/* Information on deprecation */
	public String deprecationInfo = null;
	
	/* Supports multi-line definition */
	public boolean supportsMulti = false;
	
	/* Updates without the need to resubscribe */
	public boolean supportsUpdates = false;

	
	/**
	 * Constructor
	 */
	public GmsRtvPropertyInfo(String _key) {
		this(_key, false, false);
	}

	/**
	 * Constructor
	 */
	public GmsRtvPropertyInfo(String _key, boolean _supportsMulti, boolean _supportsUpdates) {
		key = _key;
		supportsMulti = _supportsMulti;
		supportsUpdates = _supportsUpdates;
	}
}
