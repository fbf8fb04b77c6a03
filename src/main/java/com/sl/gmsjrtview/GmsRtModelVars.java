package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

/**
 * Makes the owner model's GMS variables available, followed
 * by the variables this object adds itself.
 */
public class GmsRtModelVars extends GmsRtNode
{
  private boolean varsDirty = false;
  private String[] varNames;
  private int[] varTypes;
  private int ownerVarCount;

  public GmsRtModelVars()
  {
    g$width = 0;
    g$height = 0;
    g$xloc = -24;
    g$yloc = -24;
    g$wcextent = new Rectangle(0,0,0,0);
    g$wcextent2 = new Rectangle(g$wcextent);
    g$xpsf = 10.0;
    g$psf = 80.0;
    setX(-30);
    setY(-30);
    setupVarArrays();
  }

  /**
   * Returns the owner's model name, or the class name if there is no owner.
   */
  public String getModelName()
  {
    if (owner != null) return owner.getModelName();
    return "GmsRtModelVars";
  }

  /**
   * Implements GmsModelVariables.getGmsVarNames().
   */
  public String[] getGmsVarNames() {return varNames;}

  /**
   * Implements GmsModelVariables.getGmsVarTypes().
   */
  public int[] getGmsVarTypes() {return varTypes;}

  /**
   * Implements GmsModelVariables.setGmsVar()
   */
  public void setGmsVar(int varIndex, int i)
  {
    if (owner != null)
      owner.setGmsVar(varIndex,i);
  }

  /**
   * Implements GmsModelVariables.setGmsVar()
   */
  public void setGmsVar(int varIndex, double d)
  {
    if (owner != null)
      owner.setGmsVar(varIndex,d);
  }

  /**
   * Implements GmsModelVariables.setGmsVar()
   */
  public void setGmsVar(int varIndex, String s)
  {
    if (owner != null && varIndex < ownerVarCount)
      owner.setGmsVar(varIndex,s);
    else
    switch (varIndex-ownerVarCount)
    {
    case 0:
      ownVarValue = s;
      break;
    default:
      break;
    }
  }

  /**
   * Implements GmsModelVariables.getGmsIntVar().
   */
  public int getGmsIntVar(int varIndex)
  {
    if (owner != null)
      return owner.getGmsIntVar(varIndex);
    return 0;
  }

  /**
   * Implements GmsModelVariables.getGmsDoubleVar().
   */
  public double getGmsDoubleVar(int varIndex)
  {
    if (owner != null)
      return owner.getGmsDoubleVar(varIndex);
    return 0.0;
  }

  /**
   * Implements GmsModelVariables.getGmsStringVar().
   */
  public String getGmsStringVar(int varIndex)
  {
    if (owner != null && varIndex < ownerVarCount)
      return owner.getGmsStringVar(varIndex);
    else
    switch (varIndex-ownerVarCount)
    {
    case 0:
      return ownVarValue;
    default:
      return "";
    }
  }

  /**
   * Implements GmsModelVariables.updateVariables().
   */
  public void updateVariables()
  {
    if (owner != null)
      owner.updateVariables();
  }

  /**
   * Overrides setOwner().  Used to rebuild the variable
   * lists for the new owner.
   */
  public void setOwner(GmsModelCode o)
  {
    varsDirty = false;

    //Clear the values of all existing variables
    Enumeration varNames;
    varNames = getVarNames();

    if (varNames != null)
    while (varNames.hasMoreElements())
      updateVarEntry((String)varNames.nextElement(),null);

    super.setOwner(o);
    setupVarArrays();
  }

  /**
   * Set up the variable types and name arrays for this object.
   */
  public void setupVarArrays()
  {
    String[] ownerVarNames;
    int[] ownerVarTypes;
    int tempOwnerVarCount;

    if (owner != null &&
        owner.getGmsVarNames() != null)
    {
      tempOwnerVarCount = ownVarNames.length;
      ownerVarNames = owner.getGmsVarNames();
      ownerVarTypes = owner.getGmsVarTypes();

      if (varNames == null || ownerVarCount != ownerVarNames.length)
      {
        ownerVarCount = ownerVarNames.length;

        varNames = new String[ownerVarCount+tempOwnerVarCount];
        varTypes = new int[ownerVarCount+tempOwnerVarCount];
      }

      System.arraycopy(ownerVarNames,0,varNames,0,ownerVarCount);
      System.arraycopy(ownVarNames,0,varNames,ownerVarCount,tempOwnerVarCount);
      System.arraycopy(ownerVarTypes,0,varTypes,0,ownerVarCount);
      System.arraycopy(ownVarTypes,0,varTypes,ownerVarCount,tempOwnerVarCount);
    }
    else
    {
      ownerVarCount = 0;
      ownVarValue = "";
      varNames = ownVarNames;
      varTypes = ownVarTypes;
    }
  }

  /**
   * Overrides GmsAppObject.paintObjectSuper().  Resets the
   * dirty flag for variable substitution.
   */
  public void paintObjectSuper(GmsModelCode model, GmsModel viewOwner,
                               Graphics g, GmsMatrix ctm)
  {
    varsDirty = false;
    super.paintObjectSuper(model,viewOwner,g,ctm);
  }

  public GmsAppObject getIcon()
  {
    GmsAppObject appObject;

    appObject = this;

    return appObject;
  }

  //////////////////////////////////////////////////////////////
  // Variables added by this object.
  //
  // Their indices follow the owner's variables, so the owner's
  // variable count is subtracted from the varIndex before use.

  private static final String[] ownVarNames =
  {
    "rtvRefreshInterval"
  };

  private static final int[] ownVarTypes =
  {
    256,
  };

  private String ownVarValue = "";

}
