/*
 * Draws a one-line status card with two text cells, where the left cell is set by variable 0
 * ("slotname") and the right cell by variable 1 ("infostring"). The static color arrays are filled
 * once at class load and are given to the color table and color manager of every instance.
 * setGmsVar stores the strings, and paintObjects fills the background, draws each framed cell with
 * its text, and then paints layers and application objects on top.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjrt.GmsColorControl;
import com.sl.gmsjrt.GmsColorManager;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsObject;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Example of a card panel that displays name by the left side and
 * info on the right side.
 *
 */
public class m_cardinfo extends GmsModel
{
	private static int [] colorRed2   = new int [32];
	private static int [] colorGreen2 = new int [32];
	private static int [] colorBlue2  = new int [32];
	private GmsColorManager g_cmgr = null;

    /**
     * The world bounds are 4800 by 133. The two cells drawn in paintObjects start at x 0 and x
     * 1667, and their widths of 1667 and 3133 add up to the full 4800.
     */
    public m_cardinfo()
    {
	    setParams(0,0,480,13,10.000000,66.666667,xCoords,yCoords);
	    setWCBounds(0,0,4800,133);
	    g$update_period = 500;
	    setColorTable(colorRed2,colorGreen2,colorBlue2);
		// The color manager is built on the same shared static arrays as the color table.
		g_cmgr = new GmsColorManager(g$mod,colorRed2,colorGreen2,colorBlue2);
		init_extent_list();
    }

	public GmsColorControl getGmsColorManager()
    { 
		return g_cmgr; 
    }

    private String leftText = "";
    private String rightText = "";

    private String[] varNames = {"slotname","infostring"};
    /**
     * One type code for each name in varNames, in the same order, so both arrays must stay the
     * same length.
     */
    private int   [] varTypes = {256, 256};

    public String[] getGmsVarNames() { return varNames; }
    public int   [] getGmsVarTypes() { return varTypes; }

    /**
     * Integer and double values are ignored, since both variables are strings.
     */
    public void  setGmsVar(int index, int val)    { ; }
    public void  setGmsVar(int index, double val) { ; }
    /**
     * Index 0 sets the left text and index 1 the right text. Any other index is ignored.
     */
    public void  setGmsVar(int index, String val)
    {
	    if(index == 0)
	        leftText = val;
	    else if(index == 1)
	        rightText = val;
     }

    public int     getGmsIntVar(int index)
    {
	    return 0;
    }
    public double  getGmsDoubleVar(int index)
    {
	    return 0;
    }
    /**
     * Returns an empty string for any index other than 0 or 1, never null.
     */
    public String  getGmsStringVar(int index)
    { 
	    if(index == 0)
	        return leftText;
	    else if(index == 1)
	        return rightText;
	    else
            return "";
    }

    public void updateVariables()
     { ; }
    
    public void paintObjects(Graphics g, GmsMatrix m)
    {
		// Color table entry 0 fills the whole component before anything else is drawn.
		g.setColor( new Color(colorRed2[0],colorGreen2[0],colorBlue2[0]) );
		g.fillRect(0,0,component_size.width,component_size.height);
   		g$mod.do_rect(g,m,0,0,4800,133,7,1,1,12,true, 1, 1);
        g$tstr = g$mod.fmtstr(leftText,null,"","",-1);
   		g$mod.do_rect(g,m,0,0,1667,133,13,1,1,13,true, 1, 1);
        g$mod.do_text_in_rect(g,m,g$tstr,0,0,1667,133,83,7,1,3,0,1, 0, 1);
		// The two polylines of each cell share the corner points (8,8) and (1658,125) and together
		// trace a frame 8 to 9 units inside the cell. They differ only in one argument, 12 or 15.
		xCoords[0] = 8; yCoords[0] = 8; 
		xCoords[1] = 1658; yCoords[1] = 8; 
		xCoords[2] = 1658; yCoords[2] = 125;
		 g$mod.do_pline(g,m,xCoords,yCoords,3,12,1,1,13,false, 1, 1);
		xCoords[0] = 8; yCoords[0] = 8; 
		xCoords[1] = 8; yCoords[1] = 125; 
		xCoords[2] = 1658; yCoords[2] = 125;
		 g$mod.do_pline(g,m,xCoords,yCoords,3,15,1,1,13,false, 1, 1);
        g$tstr = g$mod.fmtstr(rightText,null,"","",-1);
   		g$mod.do_rect(g,m,1667,0,3133,133,13,1,1,13,true, 1, 1);
        g$mod.do_text_in_rect(g,m,g$tstr,1667,0,3133,133,83,7,1,3,0,1, 0, 1);
		// The same frame for the right cell, running from x 1675 to 4792.
		xCoords[0] = 1675; yCoords[0] = 8; 
		xCoords[1] = 4792; yCoords[1] = 8; 
		xCoords[2] = 4792; yCoords[2] = 125;
		 g$mod.do_pline(g,m,xCoords,yCoords,3,12,1,1,13,false, 1, 1);
		xCoords[0] = 1675; yCoords[0] = 8; 
		xCoords[1] = 1675; yCoords[1] = 125; 
		xCoords[2] = 4792; yCoords[2] = 125;
		 g$mod.do_pline(g,m,xCoords,yCoords,3,15,1,1,13,false, 1, 1);
    	// Layers and application objects are painted last, so they appear above the cells.
    	paintLayers(g$mod,g,m);
    	paintAppObjects(g$mod,g,m);
    }
    
	protected void init_extent_list()
	{
		// The static GmsObject.newObjOwner is set to this model only while the object array is
		// built, and is reset to null afterwards.
		GmsObject.newObjOwner = this;
		g$objects = new GmsObject[1];
		int i = 0;
		// A single object covering the full 0..4800 by 0..133 world, with its detect flag cleared.
		g$objects[i++] = new GmsObject("G_Rect_30","background","",0,"",0,0,4800,133); g$objects[i-1].detect = false;
		GmsObject.newObjOwner = null;
 	}
 	
	/**
	 * Scratch arrays for the polyline points, reused on every paint. Only the first three entries
	 * are used.
	 */
	private int [] xCoords = new int[5];
	private int [] yCoords = new int[5];

    static
    {
    // Fills the shared color arrays at class load, before any constructor passes them on.
    init_color_table();
    }

	/**
	 * Sets all 32 entries of the three parallel arrays, one red, green and blue value per color
	 * index.
	 */
	protected static void  init_color_table()
	{
	colorRed2[0] = 255; colorGreen2[0] = 255; colorBlue2[0] = 255;
	colorRed2[1] = 234; colorGreen2[1] = 0; colorBlue2[1] = 0;
	colorRed2[2] = 0; colorGreen2[2] = 222; colorBlue2[2] = 72;
	colorRed2[3] = 255; colorGreen2[3] = 255; colorBlue2[3] = 0;
	colorRed2[4] = 73; colorGreen2[4] = 126; colorBlue2[4] = 231;
	colorRed2[5] = 151; colorGreen2[5] = 0; colorBlue2[5] = 163;
	colorRed2[6] = 13; colorGreen2[6] = 244; colorBlue2[6] = 234;
	colorRed2[7] = 0; colorGreen2[7] = 0; colorBlue2[7] = 0;
	colorRed2[8] = 179; colorGreen2[8] = 204; colorBlue2[8] = 203;
	colorRed2[9] = 255; colorGreen2[9] = 162; colorBlue2[9] = 88;
	colorRed2[10] = 169; colorGreen2[10] = 255; colorBlue2[10] = 170;
	colorRed2[11] = 254; colorGreen2[11] = 225; colorBlue2[11] = 145;
	colorRed2[12] = 237; colorGreen2[12] = 237; colorBlue2[12] = 237;
	colorRed2[13] = 204; colorGreen2[13] = 204; colorBlue2[13] = 204;
	colorRed2[14] = 173; colorGreen2[14] = 173; colorBlue2[14] = 173;
	colorRed2[15] = 122; colorGreen2[15] = 122; colorBlue2[15] = 122;
	colorRed2[16] = 89; colorGreen2[16] = 89; colorBlue2[16] = 89;
	colorRed2[17] = 53; colorGreen2[17] = 99; colorBlue2[17] = 139;
	colorRed2[18] = 141; colorGreen2[18] = 101; colorBlue2[18] = 139;
	colorRed2[19] = 254; colorGreen2[19] = 244; colorBlue2[19] = 145;
	colorRed2[20] = 255; colorGreen2[20] = 226; colorBlue2[20] = 224;
	colorRed2[21] = 236; colorGreen2[21] = 213; colorBlue2[21] = 208;
	colorRed2[22] = 204; colorGreen2[22] = 183; colorBlue2[22] = 179;
	colorRed2[23] = 141; colorGreen2[23] = 124; colorBlue2[23] = 123;
	colorRed2[24] = 69; colorGreen2[24] = 140; colorBlue2[24] = 112;
	colorRed2[25] = 249; colorGreen2[25] = 128; colorBlue2[25] = 114;
	colorRed2[26] = 139; colorGreen2[26] = 35; colorBlue2[26] = 36;
	colorRed2[27] = 141; colorGreen2[27] = 103; colorBlue2[27] = 21;
	colorRed2[28] = 255; colorGreen2[28] = 249; colorBlue2[28] = 203;
	colorRed2[29] = 237; colorGreen2[29] = 231; colorBlue2[29] = 191;
	colorRed2[30] = 204; colorGreen2[30] = 202; colorBlue2[30] = 165;
	colorRed2[31] = 139; colorGreen2[31] = 137; colorBlue2[31] = 111;
				}

} // m_cardinfo
