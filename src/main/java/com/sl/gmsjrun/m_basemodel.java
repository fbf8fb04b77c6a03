/*
 * Defines a fixed graphics model on top of GmsModel, with a shared 32-entry color table, one
 * background rectangle object and five model-level variables exposed by index for generic get and
 * set. The constructor sets view parameters and world bounds, installs the color table and a color
 * manager built from it, and then builds the object list. paintObjects draws the background fill,
 * rectangle and layers only while g$paint_static is set, and draws application objects last on
 * every call.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GmsColorControl;
import com.sl.gmsjrt.GmsColorManager;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsObject;

import java.awt.Graphics;

public class m_basemodel extends GmsModel {

  /** color table */

  private static int[] colorRed3, colorGreen3, colorBlue3;

  static {
    // The arrays must be allocated before init_color_table fills them, so this order inside the
    // static block matters.
    colorRed3 = new int[32];
    colorGreen3 = new int[32];
    colorBlue3 = new int[32];
    init_color_table();
  }

  protected static void init_color_table()
  {
    // Index i across the three arrays forms one color entry, and the constructor passes the three
    // arrays together.
    colorRed3[0] = 255;  colorGreen3[0] = 255; colorBlue3[0] = 255;
    colorRed3[1] = 234;  colorGreen3[1] =   0; colorBlue3[1] =   0;
    colorRed3[2] =   0;  colorGreen3[2] = 222; colorBlue3[2] =  72;
    colorRed3[3] = 255;  colorGreen3[3] = 255; colorBlue3[3] =   0;
    colorRed3[4] =  73;  colorGreen3[4] = 126; colorBlue3[4] = 231;
    colorRed3[5] = 151;  colorGreen3[5] =   0; colorBlue3[5] = 163;
    colorRed3[6] =  13;  colorGreen3[6] = 244; colorBlue3[6] = 234;
    colorRed3[7] =   0;  colorGreen3[7] =   0; colorBlue3[7] =   0;
    colorRed3[8] = 179;  colorGreen3[8] = 204; colorBlue3[8] = 203;
    colorRed3[9] = 255;  colorGreen3[9] = 162; colorBlue3[9] =  88;
    colorRed3[10] = 169; colorGreen3[10] = 255; colorBlue3[10] = 170;
    colorRed3[11] = 254; colorGreen3[11] = 225; colorBlue3[11] = 145;
    colorRed3[12] = 237; colorGreen3[12] = 237; colorBlue3[12] = 237;
    colorRed3[13] = 204; colorGreen3[13] = 204; colorBlue3[13] = 204;
    colorRed3[14] = 173; colorGreen3[14] = 173; colorBlue3[14] = 173;
    colorRed3[15] = 122; colorGreen3[15] = 122; colorBlue3[15] = 122;
    colorRed3[16] =  89; colorGreen3[16] =  89; colorBlue3[16] =  89;
    colorRed3[17] =  53; colorGreen3[17] =  99; colorBlue3[17] = 139;
    colorRed3[18] = 141; colorGreen3[18] = 101; colorBlue3[18] = 139;
    colorRed3[19] = 254; colorGreen3[19] = 244; colorBlue3[19] = 145;
    colorRed3[20] = 255; colorGreen3[20] = 226; colorBlue3[20] = 224;
    colorRed3[21] = 236; colorGreen3[21] = 213; colorBlue3[21] = 208;
    colorRed3[22] = 204; colorGreen3[22] = 183; colorBlue3[22] = 179;
    colorRed3[23] = 141; colorGreen3[23] = 124; colorBlue3[23] = 123;
    colorRed3[24] =  69; colorGreen3[24] = 140; colorBlue3[24] = 112;
    colorRed3[25] = 249; colorGreen3[25] = 128; colorBlue3[25] = 114;
    colorRed3[26] = 139; colorGreen3[26] =  35; colorBlue3[26] =  36;
    colorRed3[27] = 141; colorGreen3[27] = 103; colorBlue3[27] =  21;
    colorRed3[28] = 255; colorGreen3[28] = 249; colorBlue3[28] = 203;
    colorRed3[29] = 237; colorGreen3[29] = 231; colorBlue3[29] = 191;
    colorRed3[30] = 204; colorGreen3[30] = 202; colorBlue3[30] = 165;
    colorRed3[31] = 139; colorGreen3[31] = 137; colorBlue3[31] = 111;
  }

  /** color manager */

  private GmsColorManager colorManager = null;

  /** Global (Model-level) variables */

  private int bgColor=0;
  private int resizeWidthMin, resizeHeightMin;

  private String onOpenCommand;
  private String onCloseCommand;

  public m_basemodel() {
    // scaleLevels and scaleOffsets are declared at the end of the class, but instance initializers
    // run before this constructor body, so both arrive here as five-element arrays of zeros.
    setParams(0, 0, 576, 432, 10.0, 80.0,
        scaleLevels, scaleOffsets);
    // The background object and the rectangle drawn in paintObjects use the same 5760 by 4320
    // extent, so change all three together.
    setWCBounds(0,0, 5760, 4320);
    g$update_period = 500;
    setColorTable(colorRed3,colorGreen3,colorBlue3);
    // Built from the same arrays given to setColorTable, so both work from one table.
    colorManager = new GmsColorManager(g$mod,colorRed3,colorGreen3,
        colorBlue3);
    init_extent_list();
    g$static_flag = true;
  }

  private String[] gmsVarNames = { "bgColor", "resizeWidthMin", "resizeHeightMin", "onOpenCommand", "onCloseCommand" };
  /**
   * Parallel to gmsVarNames: the int accessors handle the first three names and the String
   * accessors handle the last two.
   */
  private int[] gmsVarTypes = { 2, 2, 2, 256, 256 };
  public String[] getGmsVarNames() { return gmsVarNames; }
  public int[] getGmsVarTypes() { return gmsVarTypes; }
  /**
   * Indices outside 0 to 2, including the String variables 3 and 4, are ignored.
   */
  public void setGmsVar(int which, int v) {
    switch (which) {
      case 0: bgColor = v; break;
      case 1: resizeWidthMin = v; break;
      case 2: resizeHeightMin = v; break;
    }
  }
  public int getGmsIntVar(int which) {
    switch (which) {
      case 0: return bgColor;
      case 1: return resizeWidthMin;
      case 2: return resizeHeightMin;
    }
    // An unknown index gives 0 instead of failing.
    return 0;
  }
  /**
   * Only indices 3 and 4 are accepted; all others are ignored.
   */
  public void setGmsVar(int which, String v) {
    switch (which) {
      case 3: onOpenCommand = v; break;
      case 4: onCloseCommand = v; break;
    }
  }
  public String getGmsStringVar(int which) {
    switch (which) {
      case 3: return onOpenCommand;
      case 4: return onCloseCommand;
    }
    return "";
  }
  public GmsColorControl getGmsColorManager() { return colorManager; }

  public void updateVariables() {
    /* default implementation does nothing */
  }

  /** Painting related */

  public void paintObjects(Graphics g, GmsMatrix m) {
    if (g$paint_static) {
      g.setColor(getColor(bgColor));
      // Clears the whole component with bgColor before the static layers are drawn on top.
      g.fillRect(0,0,component_size.width,component_size.height);
    }
    if (g$paint_static) g$mod.do_rect(g,m,0,0, 5760, 4320, 0,0,1,bgColor,true, 1,1);
    if (g$paint_static) paintLayers(g$mod,g,m);
    // Drawn on every call, so application objects are repainted even when static painting is
    // skipped.
    paintAppObjects(g$mod,g,m);
  }

  protected void init_extent_list() {
    // Sets the static owner only while the background object is built and clears it afterwards.
    GmsObject.newObjOwner = this;
    g$objects = new GmsObject[1];
    g$objects[0] = new GmsObject("G_Rect_30", "bg", "", 0,"", 0,0, 5760, 4320); // bg
    GmsObject.newObjOwner = null;
  }

  private int[] scaleLevels = new int[5];
  private int[] scaleOffsets = new int[5];
}
