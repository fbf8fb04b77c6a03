package com.sl.gmsjrt;

/**
   This interface allows data access to the GMS variables
 */

public interface GmsDatDs extends GmsDataSource {
	void initVariables();
	void updateVariables();

}
