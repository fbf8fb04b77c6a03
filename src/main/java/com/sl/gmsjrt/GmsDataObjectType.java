package com.sl.gmsjrt;

import java.util.Hashtable;

/*
 * defines access to the fields of a data object
 */
public interface GmsDataObjectType {
	String getDataField(String fieldName);
	Hashtable getData();
}
