package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsDataObjectType;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class GmsRtLink extends GmsNetLink implements GmsRtObject, Cloneable
{

  private GmsRtObjCommon objCommon;

  public double scale = 1;
  private String commandString = "";
  private boolean commandConfirm = false;
  private String confirmText = "";
  private boolean closeWinOnCmdSuccess = false;
  String includeFilename;

  public static boolean clearTableOnVarAttach = true;

  public GmsRtLink ()
  {
    super();

    objCommon = new GmsRtObjCommon(this);
  }

  public Object clone()
  {
    GmsRtLink theClone;

    theClone = (GmsRtLink)super.clone();
    theClone.objCommon = objCommon.cloneFor(theClone);

    return theClone;
  }

  /**
   * Implements GmsRtObject.applyDataField()
   */
  public void applyDataField(GmsDataObjectType obj, String fieldName,
                             boolean createVariable)
  {
    objCommon.applyDataField(obj,fieldName,createVariable);
  }

  public long getModTime ()
  {
    return super.getModTime ();
  }

  /**
   * Implements GmsRtObject.applyDataField()
   */
  public void applyDataField(GmsDataObjectType obj,
                             String fieldName, String fields[],
                             boolean createVariable)
  {
    objCommon.applyDataField(obj,fieldName,fields,createVariable);
  }

  /**
   * Implements GmsRtObject.applyData()
   *
   *  Not used here; use applyDataField() instead
   */
  public void applyData(GmsDataObjectType obj, int fieldIndex)
  {
    System.out.println("ERROR: GmsRtLink applyData: use applyDataField instead.");
  }

  /**
   * Implements GmsRtObject.makeInternalVar()
   */
  public String makeInternalVar()
  {
    return objCommon.makeInternalVar();
  }

  /**
   * Implements GmsRtObject.getInternalVars()
   */
  public Enumeration<String> getInternalVars()
  {
    return objCommon.getInternalVars();
  }

  /**
   * Implements GmsRtObject.containsInternalVar()
   */
  public boolean containsInternalVar(String name)
  {
    return objCommon.containsInternalVar(name);
  }

  /**
   * Implements GmsRtObject.processDsStrings()
   */
  public String processDsStrings(String expr, boolean replacePvars)
  {
    return objCommon.processDsStrings(expr,true,replacePvars);
  }

  /**
   * Implements GmsRtObject.processDsStringsNQ()
   */
  public String processDsStringsNQ(String expr)
  {
    return objCommon.processDsStrings(expr,false,false);
  }

  /**
   * Implements GmsRtObject.initializeVarTable()
   */
  public void initializeVarTable()
  {
    objCommon.initVarTable();
  }

  /**
   * Implements GmsRtObject.populateVarTable()
   */
  public void populateVarTable(String s)
  {
    objCommon.populateVarTable(s);
  }

  /**
   * Implements GmsRtObject.updateVarEntry()
   */
  public boolean updateVarEntry (String name, String value)
  {
    return objCommon.updateVarEntry(name,value);
  }

  /**
   * Implements GmsRtObject.setVarServerName()
   */
  public void setVarServerName (String name, String server)
  {
    objCommon.setVarServerName(name,server);
  }

  /**
   * Implements GmsRtObject.getVarServerName()
   */
  public String getVarServerName (String name)
  {
    return objCommon.getVarServerName(name);
  }

  /**
   * Implements GmsRtObject.updateVarEntry()
   */
  public void updateVarEntry (String name, String value, String server)
  {
    updateVarEntry (name, value);
    setVarServerName (name, server);
  }

  /**
   * Implements GmsRtObject.resetVarValue()
   */
  public boolean resetVarValue (String name)
  {
    return objCommon.resetVarValue(name);
  }

  /**
   * Implements GmsRtObject.varTableToString()
   */
  public String varTableToString()
  {
    return objCommon.createVarDefString();
  }

  /**
   * Implements GmsRtObject.getDsString()
   */
  public String getDsString(String expr, boolean replDsStrings)
  {
    return getDsString(expr,replDsStrings,false);
  }

  /**
   * Implements GmsRtObject.getDsString()
   */
  public String getDsString(String expr, boolean replDsStrings,
                            boolean isTable)
  {
    return objCommon.getDsString(expr,replDsStrings,isTable);
  }

  /**
   * Implements GmsRtObject.processSubs()
   */
  public String processSubs(String expr)
  {
    return processSubs(expr,false);
  }

  /**
   * Implements GmsRtObject.processSubs()
   */
  public String processSubs(String expr, boolean isTable)
  {
    GmsRunPanel runPanel;
    if (expr == null || expr.equals("")) return expr;
    if (owner == null) return expr;
    runPanel = GmsRunPanel.getRunPanelFromPanel((GmsPanelType)owner.getContainer());
    return processSubs(expr,runPanel,isTable);
  }

  /**
   * Replace some substitutions in a string.
   * This is a front-end to GmsRtNode.processSubs().
   */
  public static String processSubs(String expr, GmsRunPanel runPanel)
  {
    return processSubs(expr,runPanel,false);
  }

  /**
   * Replace some substitutions in a string.
   * This is a front-end to GmsRtNode.processSubs().
   */
  public static String processSubs(String expr, GmsRunPanel runPanel,
                                   boolean isTable)
  {
    return GmsRtNode.processSubs(expr,runPanel,isTable);
  }

  /**
   * Replace some substitutions in a string, based on a vector
   * of variable names and associated values.
   *
   * This is a front-end to GmsRtNode.processSubs()
   */
  public static String processSubs(String expr, Vector var_names,
                                   Vector var_values)
  {
    return GmsRtNode.processSubs(expr,var_names,var_values);
  }

  /**
   * Implements GmsRtObject.getVarNames()
   */
  public Enumeration getVarNames()
  {
    return objCommon.getVarNames();
  }

  /**
   * Implements GmsRtObject.getVarCount()
   */
  public int getVarCount()
  {
    return objCommon.getVarCount();
  }

  /**
   * Implements GmsRtObject.getDsStrings()
   */
  public Enumeration getDsStrings()
  {
    return objCommon.getDsStrings();
  }

  /**
   * Implements GmsRtObject.varIsTable()
   */
  public boolean varIsTable(String name)
  {
    return objCommon.varIsTable(name);
  }

  /**
   * Implements GmsRtObject.addListenersAndApplyData()
   */
  public void addListenersAndApplyData(Vector listeners,
                                       GmsRtViewDsManager dsManager,
                                       boolean isTable)
  {
    objCommon.addListenersAndApplyData(listeners,dsManager,isTable);
  }

  /**
   * Implements GmsRtObject.removeListeners()
   */
  public void removeListeners(Vector listeners, GmsRtViewDsManager dsManager,
                              boolean isTable)
  {
    objCommon.removeListeners(listeners,dsManager,isTable);
  }

  /**
   * Implements GmsRtObject.pasteStaticProperties()
   */
  public void pasteStaticProperties(GmsRtObject obj)
  {
    objCommon.pasteStaticProperties(obj);
  }

  /**
   * Implements GmsRtObject.pasteDataAttachments()
   */
  public void pasteDataAttachments(GmsRtObject obj,
                                   GmsRtViewDsManager dsManager,
                                   boolean isTable)
  {
    objCommon.pasteDataAttachments(obj,dsManager,isTable);
  }

  /**
   * Implements GmsRtObject.copyGmsVars()
   */
  public void copyGmsVars(GmsRtObject obj)
  {
    objCommon.copyGmsVars(obj);
  }

  /**
   * Create the variable table used for substitutions for the
   * object, based on a var table string saved in a model file.
   */
  protected void parseVarDefString(String s)
  {
    objCommon.parseVarDefString(s);
  }

  private String historyTableName = null;
  private boolean historyTableRowNameFlag = false;

  public String getHistoryTableName() {return historyTableName;}
  public void setHistoryTableName(String s) {historyTableName = s;}

  public boolean getHistoryTableRowNameFlag() {return historyTableRowNameFlag;}
  public void setHistoryTableRowNameFlag(boolean b) {historyTableRowNameFlag = b;}

  public void setCommandString(String cmd)
  {
    commandString = cmd;
  }

  /**
   * Interface function for getting the command associated with the link.
   *
   * @param noDsStrings        true to return the string with no data
   *                           attachment strings replaced
   *                           false to return the string with the
   *                           current values of data attachment strings.
   *
   * @return the command string
   */
  public String getCommandString(boolean noDsStrings)
  {
    String expr;

    if (noDsStrings) return commandString;

    if (RTVLog.isLog3Enabled()) RTVLog.log("[rtlink]","...GmsRtLink.getCommandString() returning command string with substitutions. Original command string is " + commandString + ".");
    expr = processSubs(commandString,true);
    expr = objCommon.processDsStrings(expr,true,true);
    if (RTVLog.isLog3Enabled()) RTVLog.log("[rtlink]","After substitution, command string is " + expr + ".");
    return expr;
  }

  /**
   * Set a flag to require confirmation of this object's command.
   */
  public void setCommandConfirm(boolean b)
  {
    commandConfirm = b;
  }

  /**
   * Get the flag indicating whether the command of this object
   * should be confirmed before being acted upon.
   */
  public boolean getCommandConfirm()
  {
    return commandConfirm;
  }

  /**
   * Set the text to be used in a confirmation dialog.
   */
  public void setConfirmText(String s)
  {
    confirmText = s;
  }

  /**
   * Get the text to be used in a confirmation dialog.
   */
  public String getConfirmText()
  {
    return confirmText;
  }

  /**
   * Set the flag that requests closing the window when the
   * object's command succeeds.
   */
  public void setCloseWinOnCmdSuccess(boolean b)
  {
    closeWinOnCmdSuccess = b;
  }

  /**
   * Get the flag that requests closing the window when the
   * object's command succeeds.
   */
  public boolean getCloseWinOnCmdSuccess()
  {
    return closeWinOnCmdSuccess;
  }

  /**
   * Implements GmsRtObject.getDrillDownTarget()
   */
  public String getDrillDownTarget(boolean isTable)
  {
    return objCommon.getDrillDownTarget(isTable);
  }

  private String styleClassName = "";

  public void setStyleClassName (String s)
  {
    this.styleClassName = s;
  }

  public String getStyleClassName ()
  {
    return this.styleClassName;
  }

  public Vector<String> getStyleOverrides() {return objCommon.getStyleOverrides();}
  public void addStyleOverride(String s) {objCommon.addStyleOverride(s);}
  public void removeStyleOverride(String s) {objCommon.removeStyleOverride(s);}
  public void removeAllStyleOverrides() {objCommon.removeAllStyleOverrides();}

  public int getDock() {return 0;}
  public void setDock(int d) {}

  public String getAnchor() {return "";}
  public void setAnchor(String a) {}

  public boolean isAnchorObject() {return false;}
  public void setIsAnchorObject(boolean b) {}

 /**
  * Overrides GmsAppObject.getWCExtent().
  *
  * Gets the extent of the object in the WC system, scaled about
  * the object's position when it has an icon and a scale other than 1.
  */
  public Rectangle getWCExtent ()
  {
    // The super class extent doesn't account for the object scale,
    // so we account for that here.
    g$wcextent2 = super.getWCExtent ();
    GmsAppObject icon = getIcon();

    if (scale != 1.0 && icon != null && icon.index != -999)
    {
      g$wcextent2.x = x + (int) Math.round((g$wcextent2.x - x)*scale);
      g$wcextent2.y = y + (int) Math.round((g$wcextent2.y - y)*scale);
      g$wcextent2.width = (int)(g$wcextent2.width*scale);
      g$wcextent2.height = (int)(g$wcextent2.height*scale);
    }

    return g$wcextent2;
  }

  /**
   * Scratch Point for use in getDistanceFromPoint().
   */
  Point scratchPoint3 = new Point();

 /**
  * Overrides GmsAppObject.getDistanceFromPoint().
  *
  * When there are no foreground or background images, the point is
  * passed on to our custom icon, if any, unscaled by the object scale;
  * otherwise the superclass does the test.
  */
  public int getDistanceFromPoint(Point p, int tolerance)
  {
    GmsAppObject icon;

    if (!visible) return -1;

    if (foregroundImage == null && backgroundImage == null)
    {
      icon = getIcon();
      if (icon != null)
      {
        if (!icon.visible && !editMode) return -1;
  
        if (icon != this)
        {
          icon.x = x;
          icon.y = y;
          scratchPoint3.x = p.x;
          scratchPoint3.y = p.y;

          if (scale != 1.0 && icon.index != -999)
          {
            scratchPoint3.x = x + (int) Math.round((p.x - x)/scale);
            scratchPoint3.y = y + (int) Math.round((p.y - y)/scale);
          }

          return icon.getDistanceFromPoint(scratchPoint3,tolerance);
        }
      }
    }

    return super.getDistanceFromPoint(p,tolerance);
  }

 /**
  * Cascade an object scale factor to a coordinate transformation matrix,
  * so it's all set for the icon too.
  */
  protected GmsMatrix addScaleToCtm(GmsMatrix cascadedCtm, double objectScale)
  {
    GmsMatrix m1;
    GmsMatrix m2;
    GmsMatrix m3;

    if (objectScale != 1.0)
    {
      m1 = new GmsMatrix(x,y);
      if (cascadedCtm != null) m1 = m1.combine(cascadedCtm);

      m2 = new GmsMatrix(0,0,objectScale,objectScale);
      if (m1 != null) m2 = m2.combine(m1);
      cascadedCtm = m2;

      m3 = new GmsMatrix(-x,-y);
      if (cascadedCtm != null) m3 = m3.combine(cascadedCtm);
      cascadedCtm = m3;
    }

    return cascadedCtm;
  }

  //////////////////////////////////////////////////////////////
  /**
   * Returns the x coordinate of the object.
   */
  public int getX()
  {
    return x;
  }

  /**
   * Set the x coordinate of the object.
   */
  public void setX(int x)
  {
    this.x = x;
  }

  /**
   * Returns the y coordinate of the object.
   */
  public int getY()
  {
    return y;
  }

  /**
   * Set the y coordinate of the object.
   */
  public void setY(int y)
  {
    this.y = y;
  }

  /**
   * Returns the transparency percentage of the object.
   */
  public int getTransparencyPercent()
  {
    return transparencyPercent;
  }

  /**
   * Set the transparency percentage of the object.
   */
  public void setTransparencyPercent(int theTransparencyPercent)
  {
    if (transparencyPercent != theTransparencyPercent)
      bumpModCount();
    transparencyPercent = theTransparencyPercent;
  }

  /**
   * Returns the name of the object.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Set the name of the object.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Returns the scale of the object.
   */
  public double getScale()
  {
    return scale;
  }

  /**
   * Set the scale of the object.
   */
  public void setScale(double s)
  {
    scale = s;
  }

  /**
   * Set the scale of the object.  There is no separate
   * vertical scale, so this just sets the scale to sx.
   */
  public void setScale(double sx, double sy)
  {
    scale = sx;
  }

  /**
   * Returns the horizontal scale of the object.
   * There is no separate horizontal scale, so
   * this just returns the scale.
   */
  public double getScaleX()
  {
    return scale;
  }

  /**
   * Returns the vertical scale of the object.
   * There is no separate vertical scale, so
   * this just returns the scale.
   */
  public double getScaleY()
  {
    return scale;
  }

  /**
   * Set the X scale of the object; this sets the overall scale.
   */
  public void setScaleX(double sx)
  {
    scale = sx;
  }

  /**
   * Set the Y scale of the object; this sets the overall scale.
   */
  public void setScaleY(double sy)
  {
    scale = sy;
  }

  //////////////////////////////////////////////////////////////

  /**
   * Search for a link that connects the two
   * given nodes, in either direction.
   *
   * @return the link connecting the two nodes, if
   * any, otherwise null.
   */
  public static GmsRtLink findRtLinkToNodes(GmsAppObjectArray ctrls,
                                            GmsNetNode s1, GmsNetNode s2)
  {
    GmsRtLink ctrl;

    for (int i = 0; i < ctrls.size(); i++)
    {
      ctrl = (GmsRtLink)ctrls.elementAt(i);

      if (ctrl.node1_name == null || ctrl.node2_name == null) continue;

      if (ctrl.node1_name.equals(s1.name) &&
          ctrl.node2_name.equals(s2.name))
        return ctrl;
      else if (ctrl.node1_name.equals(s2.name) &&
               ctrl.node2_name.equals(s1.name))
        return ctrl;
    }

    return null;
  }

  /**
   * Implements GmsRtObject.isGraphical()
   */
  public boolean isGraphical()
  {
    return true;
  }

  /**
   * Implements GmsRtObject.isFunction()
   */
  public boolean isFunction()
  {
    return false;
  }

  /**
   * Implements GmsRtObject.isAlert()
   */
  public boolean isAlert()
  {
    return false;
  }

  /**
   * Implements GmsRtObject.isCache()
   */
  public boolean isCache()
  {
    return false;
  }

  /**
   * Implements GmsRtObject.isControl()
   */
  public boolean isControl()
  {
    return false;
  }

  /**
   * Implements GmsRtObject.isComposite()
   */
  public boolean isComposite()
  {
    return false;
  }

  /**
   * Implements GmsRtObject.getIconName()
   */
  public String getIconName()
  {
    if (getIcon() == null) return "";
    String s = getIcon().getClass().getName();
    int i = s.lastIndexOf('.');
    s = s.substring(i+1,s.length());
    return s;
  }

  /**
   * Implements GmsRtObject.isExternal()
   */
  public boolean isExternal()
  {
    return includeFilename != null;
  }

  /**
   * Implements GmsRtObject.getIncludeFilename()
   */
  public String getIncludeFilename()
  {
    return includeFilename;
  }

}
