/*
 * Declares the column-selection and labelling calls that a list-selection UI makes on its owner.
 */
package com.sl.gmsjrtview;

import java.awt.Color;

public interface GmsListSelectionInt
{
  public void setSelectedColumns(String colNames);
  public Color getValidationColor(String colName);
  public String getLabelAvailable();
  public String getLabelSelected();
  public String getLabelEnter();
}
