package com.sl.gmsjrtvhistorian;

import java.io.Serializable;
import java.util.List;

public class GmsDispSrvTreeObj extends GmsDispSrvControlObj
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    //  public extent - see superclass
    public GmsDispSrvTreeObj.TreeNode nodes[];
    public String imageNames[];		//  names of node images
    public int imageHeights[];
    public int stsIconPos;			//  from GmsEI.stsIcon*
    public boolean leafSelectOnly;	//  allow only selection of leaf nodes?
    public boolean mouseoverFlag;  //  tree nodes support mouseover?
    public boolean accordionMode;  //  display as vertical accordion?
    
    public String valueColName;
    public String statusColName;
    public String statusValues[];
    public int initExpandDepth;
    public String accColor, accBorderColor, accSelColor, accSelTextColor;
    public String accClosedImgName, accOpenImgName;
    public int accClosedImgHeight, accOpenImgHeight, accBtnWidth;
    public String selectedVal;   //  the current selected value
    public boolean rowNodeFlag;
    public boolean rClickActFlag;
    public boolean hasSelValCol;  //  we have a sel-values column
    public boolean noCollapse;  //  HISTORIAN special: don't allow collapse of expanded nodes
    public boolean borderVis;		//  put a border around the tree?
    
    public static class TreeNode implements Serializable     //  node of a tree
    {
    	private static final long serialVersionUID = 1L;
        public String label;        //  display label
        public String value;        //  value, or null if not leaf
        public String selValue;   //  a select-values column value
        public boolean leaf;        //  true if leaf
        public int row, col;        //  the base object's array position
        public int parentPreoderNum;	//  server-start parent's preoder-num
        public int treeImgNum = -1;		//  -1 == default
        public int stsImgNum = -1;	//  -1 == none
        public int stsValNum = -1;	//  and corresponding index into statusValues
        public boolean newFlag;		//  set/cleared by OK
        public transient List<Integer> children;    //  list of preorder-nums for children, or null
    }

    public GmsDispSrvTreeObj ()
    {
    }
}
