package com.sl.gmsjrt;

/**
 * A data source that is bound to the variables of a model.
 */
public interface GmsDataSource {

	void setModel(GmsModelVariables model);

}
