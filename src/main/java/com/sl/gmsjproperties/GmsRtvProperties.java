package com.sl.gmsjproperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Instances of class GmsRtvProperties cannot be saved to disk.  Attempts to
 * perform save/store/storeToXML methods will result in an error message
 * to console.
 */
public class GmsRtvProperties extends Properties {
	private Vector<String> prefixes = null;
	GmsRtvPropertiesHandler handler = null;
	String senderId = "";
	// If this is TRUE then do not strip prefixes off of property keys
	// (used for the "raw" properties - the unchanged
	//  properties from the file)
	private boolean raw = false;

	/**
	 * Constructor
	 * @param _prefixes Prefixes to strip from property keys
	 */
	public GmsRtvProperties(Vector<String> _prefixes) {
		this(_prefixes, null, null);
	}

	/**
	 * Constructor
	 * @param _prefixes Prefixes to strip from property keys
	 * @param _senderId Source of the properties
	 * @param _handler Handler that receives sender properties and raw property rows
	 */
	public GmsRtvProperties(Vector<String> _prefixes, String _senderId, GmsRtvPropertiesHandler _handler) {
		prefixes = _prefixes;
		handler = _handler;
		senderId = _senderId;
	}

	/**
	 * Constructor for raw properties; keys are stored without stripping.
	 * The argument is ignored.
	 * @param _raw
	 */
	public GmsRtvProperties(boolean _raw) {
		this(null, null, null);
		raw = true;
	}

	/**
	 * Get a property that can take multiple values; for a list the last value is returned
	 */
	@Override
	public String getProperty(String key) {
		if (key == null) {
			System.out.println("getProperty: invalid property key: null");
			return null;
		}
		Object o = get(key);
		if (o == null) return null;

		if (o instanceof String) {
			return (String)o;

		} else if (o instanceof java.util.List) {
			List list = (List)o;
			return (String)list.get(list.size()-1);
		}
		return null;
	}

	/**
	 * Get a property that could be a complex type such as a List or String
	 * @param key
	 * @return string or list
	 */
	public Object getRtvProperty(String key) {
		if (key == null) {
			System.out.println("getRtvProperty: invalid property key: null");
			return null;
		}
		Object o = get(key);
		return o;
	}

	/**
	 * Store an object into this class.  For keys that begin with "^" the part
	 * up to the first "." is removed, unless the rest starts with one of the prefixes.
	 * Repeated keys collect their values in a list.
	 * @param pKey property key
	 * @param pValue property value
	 */
	@Override
	public Object put(Object pKey, Object pValue) {
		String key;
		Object value;
		String origKey = null;

		if (pKey == null) {
			System.out.println("put: invalid property key: null");
			return null;
		} else {
			origKey = String.valueOf(pKey);
		}

		if (pValue == null) {
			System.out.println("put: invalid property value: null for key: "+pKey);
			return null;
		}
		
		key = String.valueOf(pKey);
		value = pValue;

		if (handler != null && !"__rtvsender__".equals(senderId)) {
			String tmpKey = String.valueOf(pKey); // tmp so we don't muck up the original keys
			String tmpValue = expandEnvVars(String.valueOf(pValue));
			if (handler.senderProperties != null) {
				// Put this in sender properties
				if (tmpKey.startsWith("sender.")) {
					handler.senderProperties.put(tmpKey, tmpValue);
				}
			}
		}

		
		boolean specialProp = false; // won't do the stripping for these keys
		if (!raw) {
			if (((String)pKey).startsWith("^")) {
				String str = ((String)pKey).substring(1);  // skip the ^
				if (prefixes != null) {
					for (String prefix : prefixes) {
						if (prefix.trim().length() == 0) {
							continue;
						} else if (str.startsWith(prefix)) {
							specialProp = true;
							break;
						}
					}
				}
				if (!specialProp) {
					key = key.substring( ((String)pKey).indexOf(".")+1);
				}
			}
		}
		if (prefixes != null) {
			for (String prefix : prefixes) {
				if (prefix.trim().length() == 0) {
					continue;
				} else if (key.startsWith(prefix)) {
					key = key.substring(prefix.length());
				}
			}
		}

		if (value != null && value instanceof String) {
			if ("sl.rtview.cache.config".equals(key) || "sl.rtview.alert.config".equals(key)) {
				value = String.valueOf(value).trim();
			}
		}

		// add each Property row to the Raw Properties table
		if (handler != null && !"__rtvsender__".equals(senderId)) {
			String source = senderId;
			String skey = String.valueOf(key);
			String tmpValue = expandEnvVars(String.valueOf(value));
			int rawIndex = handler.rawPropsTable.getNumRows();
			handler.rawPropsTable.addRow("");
			handler.rawPropsTable.setCellValue(rawIndex, rawIndex, 0);
			handler.rawPropsTable.setCellValue(source, rawIndex, 1);
			handler.rawPropsTable.setCellValue(origKey, rawIndex, 2);
			handler.rawPropsTable.setCellValue(skey, rawIndex, 3);
			handler.rawPropsTable.setCellValue(tmpValue, rawIndex, 4);
		}

		Object orig = get(key);

		if (orig == null) {
			return super.put(key, value);

		} else if (orig instanceof String) {
			if (value instanceof java.util.List) {
				List list = (List)value;
				list.add(0, (String)orig);
				return super.put(key, list);
				
			} else {
				List list = new Vector<String>();
				list.add((String)orig);
				list.add(String.valueOf(value));
				return super.put(key, list);
			}
		} else if (orig instanceof java.util.List) {
			if (value instanceof java.util.List) {
				List list = (List)value;
				List curList = (List)orig;
				for (int i = 0; i < list.size(); i++) {
					curList.add(list.get(i));
				}
			} else {
				((List)orig).add(String.valueOf(value));
			}
		}
		return orig;
	}


	public void reIndexRawProps() {
		if (handler != null) {
			handler.indexRawRows();
		}
	}

	/**
	 * Expand %VAR% references from the environment or the system properties.
	 * URL-encoded %xx sequences are kept as they are; a backslash escapes
	 * the next character.
	 *
	 * @param s String that is passed in to be processed
	 * @return String expanded
	 */
	static String expandEnvVars(String s) {
		if (s == null)
			return s;
		if (s.indexOf("%") < 0)
			return s;
		String txt = null;
		String decoded = null;
		String envVar = null;
		StringBuffer oldStr = new StringBuffer();
		StringBuffer newStr = new StringBuffer();
		StringBuffer format = new StringBuffer();
		String SITE_DESIGNATOR = "\\";
		String SITE_ESCAPE = "%";
		char SDChar = SITE_DESIGNATOR.charAt(0);
		char SEChar = SITE_ESCAPE.charAt(0);
		char envVarChar;
		int oldStrIndex;
		int oldStrLen;
		boolean envVarSubstitution = false;
		boolean siteDesignatorDetect = false;

		oldStr.setLength(0);
		oldStr.append(s);
		oldStrLen = s.length();
		newStr.setLength(0);
		format.setLength(0);

		for (oldStrIndex = 0; oldStrIndex < oldStrLen; oldStrIndex++) {
			envVarChar = oldStr.charAt(oldStrIndex);
			if (envVarChar == SDChar) {
				if (siteDesignatorDetect) {
					siteDesignatorDetect = false;
					newStr.append(SDChar);
				} else {
					siteDesignatorDetect = true;
				}
			} else if (siteDesignatorDetect) {
				siteDesignatorDetect = false;
				newStr.append(envVarChar);
			} else if (envVarChar == SEChar && !envVarSubstitution) {
				envVarSubstitution = true;
			} else if (envVarSubstitution) {
				if (envVarChar == SEChar) {
					if (isUrlEncoded(format.toString())) {
						newStr.append("%");
						newStr.append(format.toString());
						newStr.append(envVarChar);
						format.setLength(0);
						envVarChar = 0;
						envVarSubstitution = false;
					} else {
						newStr.append(lookupVariable(format.toString()));
						format.setLength(0);
						envVarChar = 0;
						envVarSubstitution = false;
						continue;
					}
				} else {
					format.append(envVarChar);
					if (oldStrIndex == (oldStrLen - 1)) {
						// Hanging escape character
						newStr.append("%");
						newStr.append(format);
						continue;
					}
				}
			} else {
				newStr.append(envVarChar);
			}
		}
		return newStr.toString();
	}

	/*
	 * Test if SEChar is part of url encoding.  If "%" followed by the
	 * string decodes to something else, return TRUE to indicate that
	 * SEChar is used for url encoding.
	 */
	private static boolean isUrlEncoded(String txt) {
		if (txt == null || txt.trim().length() == 0)
			return false;
		if (txt.startsWith("BACK"))
			return false;
		String decoded = null;
		String seStr = "%";
		txt = seStr + txt;
		try {
			decoded = URLDecoder.decode(txt);
			if (decoded.equals(txt))
				return false;
			return true;
		} catch (Exception e) {}
		return false;
	}

	/*
	 * Search for the variable in the OS environment table
	 * Return the value; empty string if not found
	 */
	private static String lookupVariable(String var) {
		String value = "";
		try {
			value = System.getenv(var);
			if (value == null) {
				value = System.getenv("%"+var+"%");
			}
			if (value == null) {
				value = System.getenv("$"+var);
			}
			if (value == null) {
				value = System.getProperty(var);
			}
		} catch (Exception e) {
			System.out.println("ERROR: Cannot get environment variable: "+e);
		}
		if (value == null)
			value = "";
		return value;
	}

	/*
	 *  Don't allow saving the properties.
	 */
	@Override
	@Deprecated
	public void save(OutputStream os, String header) {
		System.out.println("GmsRtvProperties.save(): This method is not supported.");
		return;
	}

	@Override
	public void store(Writer writer, String header) throws IOException {
		System.out.println("GmsRtvProperties.store(): This method is not supported.");
		return;
	}

	@Override
	public void store(OutputStream os, String header) throws IOException {
		System.out.println("GmsRtvProperties.store(): This method is not supported.");
		return;
	}

	@Override
	public void storeToXML(OutputStream os, String header) throws IOException {
		System.out.println("GmsRtvProperties.storeToXML(): This method is not supported.");
		return;
	}

	@Override
	public void storeToXML(OutputStream os, String header, String encoding) throws IOException {
		System.out.println("GmsRtvProperties.storeToXML(): This method is not supported.");
		return;
	}
}
