package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsDataObjectType;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides the interface for run-time drawing objects in
 * GMS-Java: data attachments, substitution of values in strings,
 * drill down targets and commands, and common object properties.
 */
public interface GmsRtObject extends GmsModelVariables
{
  /**
   * Set the data object and field name associated
   * with the object.
   *
   * @param obj         the data source object
   * @param fieldName   the name of the field of interest
   * @param isTable     true if the listener is a table listener
   */
  public void applyDataField(GmsDataObjectType obj, String fieldName,
                             boolean isTable);

  /**
   * Set the data object and field name associated
   * with the object, with a list of attached fields.
   *
   * @param obj             the data source object
   * @param fieldName       the name of the field of interest
   * @param attachedFields  the attached fields
   * @param isTable         true if the listener is a table listener
   */
  public void applyDataField(GmsDataObjectType obj,
                             String fieldName, String attachedFields[],
                             boolean isTable);

  /**
   * Called to apply a new data value from a data object.
   *
   * @param obj         the object whose data was updated
   * @param fieldIndex  the number of the field that has been updated.
   */
  public void applyData(GmsDataObjectType obj, int fieldIndex);

  /**
   * Returns a unique internal variable name for the object.
   *
   * @return a unique variable name
   */
  public String makeInternalVar();

  /**
   * Returns an enumeration of the internal variable names used by
   * the object (as created by makeInternalVar()).
   */
  public Enumeration<String> getInternalVars();

  /**
   * Returns true if the given name is an internal variable name created
   * for this object.
   *
   * @param name   name to search for in the list of internal variables
   */
  public boolean containsInternalVar(String name);

  /**
   * Replace any data source string expressions in the argument
   * string with substitutable expressions.
   *
   * @param dsString string with data source expressions embedded
   * @param replacePvars       true if $pvars should be replaced
   *                           with their values
   * @return string with expressions substituted
   */
  public String processDsStrings(String dsString, boolean replacePvars);

  /**
   * This is the same as processDsStrings() except that $pvars are not
   * replaced with their values.
   */
  public String processDsStringsNQ(String dsString);

  /**
   * Initialize the variable table of the object.
   */
  public void initializeVarTable();

  /**
   * Create the variable table used for substitutions for the
   * object, based on a var table string saved in a model file.
   */
  public void populateVarTable(String s);

  /**
   * Set the value of the named variable in the table.
   *
   * @return true if the entry was changed
   */
  public boolean updateVarEntry(String name, String value);

  /**
   * Resets the current value of a variable.
   *
   * @return true when the variable was reset, false otherwise
   */
  public boolean resetVarValue(String name);

  /**
   * Get the variable table as a string that can be saved to a file.
   */
  public String varTableToString();

  /**
   * Return the data source string expression for the given expression.
   *
   * @param code              the expression
   * @param runReplDsStrings  true if data source strings should be replaced
   */
  public String getDsString(String code, boolean runReplDsStrings);

  /**
   * Return the data source string expression for the given expression.
   *
   * @param expr              the expression
   * @param runReplDsStrings  true if data source strings should be replaced
   * @param isTableElement    true if this is table data
   */
  public String getDsString(String expr, boolean runReplDsStrings,
                            boolean isTableElement);

  /**
   * Replace some substitutions in a string.
   *
   * @param expr      string to process
   *
   * @return a string after substitutions are made
   */
  public String processSubs(String expr);

  /**
   * Replace some substitutions in a string.
   *
   * @param expr      string to process
   * @param isTable   true if this is a table attachment
   *
   * @return a string after substitutions are made
   */
  public String processSubs(String expr, boolean isTable);

  /**
   * Return an enumeration of the variable names used in the object.
   */
  public Enumeration getVarNames();

  /**
   * Return the number of variable names in the object
   */
  public int getVarCount();

  /**
   * Return an enumeration of the data source substitution
   * strings being used by this object.
   */
  public Enumeration getDsStrings();

  /**
   * Returns true if the named variable is a table type variable.
   *
   * @param varName   name of the variable to look for
   */
  public boolean varIsTable(String varName);

  /**
   * Called by GmsRtViewDsManager to add any listeners associated
   * with the object's data attachments to a listener list and
   * apply the data.
   *
   * @param listeners -   vector from GmsRtViewDsManager to accept listeners
   * @param dsManager -   the manager object
   * @param isTable   -   true to use table listeners
   */
  public void addListenersAndApplyData(Vector listeners,
                                       GmsRtViewDsManager dsManager,
                                       boolean isTable);

  /**
   * Called by GmsRtViewDsManager to remove any listeners
   * associated with the object's data attachments from a listener list.
   *
   * @param listeners     vector from GmsRtViewDsManager to remove listeners from
   * @param dsManager -   the manager object
   * @param isTable   -   true to use table listeners
   */
  public void removeListeners(Vector listeners, GmsRtViewDsManager dsManager,
                              boolean isTable);

  /**
   * Copy the static properties of the source object to this object.
   *
   * @param sourceObj   The source object
   */
  public void pasteStaticProperties(GmsRtObject sourceObj);

  /**
   * Copy the data attachments of the source object to this object.
   *
   * @param sourceObj    The source object
   * @param dsManager    viewer's data source manager
   * @param isTable      set true to apply to a table
   */
  public void pasteDataAttachments(GmsRtObject sourceObj,
                                   GmsRtViewDsManager dsManager,
                                   boolean isTable);

  /**
   * Copy the GMS variables of the source object to this object.
   */
  public void copyGmsVars(GmsRtObject sourceObj);

  /**
   * Set the name of the data server used for a given variable.
   *
   * @param dsName       the name of the variable
   * @param serverName   the name of the server
   */
  public void setVarServerName(String dsName, String serverName);

  /**
   * Get the name of the data server used for a given variable.
   *
   * @param dsName       the name of the variable
   *
   * @return the server name for the given variable.
   */
  public String getVarServerName(String dsName);

  /**
   * Set the variable value and the name of its data server.
   */
  public void updateVarEntry(String name, String defaultValue,
                             String serverName);

  /**
   * Set the command string associated with the object.
   */
  public void setCommandString(String command);

  /**
   * Get the command string associated with the object.
   *
   * @param noDsStrings    true to return the string with no data
   *                       attachment strings replaced
   *                       false to return the string with the
   *                       current values of data attachment strings.
   */
  public String getCommandString(boolean noDsStrings);

  /**
   * Set a flag to require confirmation of this object's command.
   */
  public void setCommandConfirm(boolean b);

  /**
   * Get the flag indicating whether the command of this object
   * should be confirmed before being acted upon.
   */
  public boolean getCommandConfirm();

  /**
   * Set the text to be used in a confirmation dialog.
   */
  public void setConfirmText(String s);

  /**
   * Get the text to be used in a confirmation dialog.
   */
  public String getConfirmText();

  /**
   * Set the flag that requests closing the window when the
   * object's command succeeds.
   */
  public void setCloseWinOnCmdSuccess(boolean b);

  /**
   * Get the flag that requests closing the window when the
   * object's command succeeds.
   */
  public boolean getCloseWinOnCmdSuccess();

  /**
   * Return the drill down target for the object.
   *
   * @param isTable   true for the table target
   */
  public String getDrillDownTarget(boolean isTable);

	/**
	 * Returns a string containing the name of the style class.
	 *
	 * @return String that is the name of the style class
	 */
  public String getStyleClassName();

	/**
	 * Sets a string containing the name of the style class.
	 *
	 * @param s String that is the name of the style class
	 */
	public void setStyleClassName (String s);

  public Vector<String> getStyleOverrides();
  public void addStyleOverride(String s);
  public void removeStyleOverride(String s);
  public void removeAllStyleOverrides();

  public int getDock();
  public void setDock(int d);

  public String getAnchor();
  public void setAnchor(String a);

  public boolean isAnchorObject();
  public void setIsAnchorObject(boolean b);

  /**
   * Get the name of the history table, if set.
   */
  public String getHistoryTableName();

  /**
   * Set the name of the history table
   */
  public void setHistoryTableName(String s);

  /**
   * Get the history table row name flag.
   */
  public boolean getHistoryTableRowNameFlag();

  /**
   * Set the history table row name flag.
   */
  public void setHistoryTableRowNameFlag(boolean b);

 /**
  * Gets the extent of the object in the WC system.
  */
  public Rectangle getWCExtent ();

 /**
  * Gets the distance of the object from the given point.
  */
  public int getDistanceFromPoint(Point p, int tolerance);

  /**
   * Paint the object.
   *
   * @param model        the GmsModelCode containing this object
   * @param viewOwner    the model controlling this model
   * @param g            the graphics to draw to
   * @param cascadedCtm  a coordinate transformation matrix
   *                     cascaded from any containing objects, or null
   */
  public void paintObject(GmsModelCode model, GmsModel viewOwner, Graphics g,
                          GmsMatrix cascadedCtm);

  /**
   * Return the icon for the object.
   */
  public GmsAppObject getIcon();

  /**
   * Get the model used for color lookup, if there is one.
   */
  public GmsModel getColorTableModel();

  /**
   * Get the name of the drill down target.
   */
  public String getDrillDownTarget();

  /**
   * Set the name of the drill down target.
   */
  public void setDrillDownTarget(String model);

  /**
   * Return the name of the object.
   */
  public String getName();

  /**
   * Set the model that contains the object.
   */
  public void setOwner(GmsModelCode o);

  /**
   * Return the model that contains the object.
   */
  public GmsModelCode getOwner();

  /**
   * Return the panel containing the object.
   */
  public GmsPanelType getPanel();

  /**
   * Assign an icon for the object.
   */
  public void setIcon(GmsAppObject o);

  /**
   * Set whether the icon's size stays constant.
   */
  public void setConstantSizeFlag(boolean b);

  /**
   * Returns the x coordinate of the object.
   */
  public int getX();

  /**
   * Set the x coordinate of the object.
   */
  public void setX(int x);

  /**
   * Returns the y coordinate of the object.
   */
  public int getY();

  /**
   * Set the y coordinate of the object.
   */
  public void setY(int y);

  /**
   * Returns the transparency percentage of the object.
   */
  public int getTransparencyPercent();

  /**
   * Set the transparency percentage of the object
   */
  public void setTransparencyPercent(int theTransparencyPerecent);

  /**
   * Set the name of the object.
   */
  public void setName(String name);

  /**
   * Returns the scale of the object.
   */
  public double getScale();

  /**
   * Set the scale of the object.
   */
  public void setScale(double s);

  /**
   * Set the horizontal and vertical scale of the object.
   */
  public void setScale(double sx, double sy);

  /**
   * Returns the horizontal scale of the object.
   */
  public double getScaleX();

  /**
   * Returns the vertical scale of the object.
   */
  public double getScaleY();

  /**
   * Set the X scale of the object.
   */
  public void setScaleX(double sx);

  /**
   * Set the Y scale of the object.
   */
  public void setScaleY(double sy);

  /**
   * Set the object's edit mode.
   */
  public void setEditMode(boolean b);

  //////////////////////////////////////////////////////////////

  /**
   * Return a flag indicating that the object is graphical.
   */
  public boolean isGraphical();

  /**
   * Return a flag indicating that the object is a function.
   */
  public boolean isFunction();

  /**
   * Return a flag indicating that the object is an alert.
   */
  public boolean isAlert();

  /**
   * Return a flag indicating that the object is a cache.
   */
  public boolean isCache();

  /**
   * Return a flag indicating that the object is a control.
   */
  public boolean isControl();

  /**
   * Return a flag indicating that the object is a composite
   * object that can contain other viewer objects.
   */
  public boolean isComposite();

  /**
   * Return a string that identifies the object's icon.
   */
  public String getIconName();

  /**
   * Return true if the object originated from an external include
   * file.
   */
  public boolean isExternal();

  /**
   * Get the name of the source file for the object, if it was read
   * from an include file.
   */
  public String getIncludeFilename();

  /**
   * Returns a modification time value for the object.
   */
  public long getModTime();

}
