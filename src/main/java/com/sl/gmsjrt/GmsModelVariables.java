package com.sl.gmsjrt;

/**
 * Access to the variables of a model.
 */
public interface GmsModelVariables {
    public String[] getGmsVarNames();

    public int[] getGmsVarTypes();

    /**
     * Sets the value of the model's corresponding variable to the specified value.
     * @param i Unique var index for which the value must be set
     * @param val New integer value for the variable
     */
    public void setGmsVar(int i, int val);

    /** 
     * Sets the value of the model's corresponding variable to the specified value.
     * @param i Unique var index for which the value must be set
     * @param val New double value for the variable
     */
    public void setGmsVar(int i, double val);

    /**
     * Sets the value of the model's corresponding variable to the specified value.
     * @param i Unique var index for which the value must be set
     * @param val New string value for the variable
     */
    public void setGmsVar(int i, String val);

    public void setGmsVar(String varName, int val);

    public void setGmsVar(String varName, double val);

    public void setGmsVar(String varName, String val);

    /**
     * Returns an integer value of the model's variable.
     * @param i Unique var index for which the value must be returned
     */
    public int getGmsIntVar(int i);

    public int getGmsIntVar(String varName);

    /**
     * Returns a double value of the model's variable.
     * @param i Unique var index for which the value must be returned
     */
    public double getGmsDoubleVar(int i);

    public double getGmsDoubleVar(String varName);

    /**
     * Returns a string value of the model's variable.
     * @param i Unique var index for which the value must be returned
     */
    public String getGmsStringVar(int i);

    public String getGmsStringVar(String varName);

    public void setGmsVarFromString(String varName, String str);

    public Object getGmsArrayVar(String name);
    public void setGmsArrayVar(String name, Object val);

    public int getVarIndex(String key);

    public void updateVariables();
}
