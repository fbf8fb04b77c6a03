package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvMapEntry  implements Serializable      //  clickable entries on image
{
	private static final long serialVersionUID = 1L;
  public String objName;     //  name of object
  public String iconName;        //  cursor name
  public Object extent;          //  always Rectangle or Polygon
  public String mouseoverText;
  public GmsDispSrvActions actions;
  public boolean visible = true;      //  initially visible?
  public GmsDispSrvCell cells[];   //  used only in Image Map
  public String tableVarName;
                     //  first entry extent is Rectangle of whole clickable area
                     //  subsequent entries are client rectangles or polygons
  public boolean ddAnywhere;     //  actions apply anywhere on panel if no local actions
  public boolean rClickActFlag;
  public String menuGrp;
  public String clickableAncestor;
  public GmsDispSrvCell ancestorCell;
}
