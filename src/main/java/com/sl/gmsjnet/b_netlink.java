/*
 * Draws the info box for a network link: a framed panel with the link name, both end-node names, a
 * status word and a load value. The panel is laid out in a 960 by 860 world-unit extent. The
 * runtime reads and writes the five values by index through varNames and varTypes, and the typed
 * setters and getters switch on that same index. Positions 0 to 2 are strings and 3 to 4 are
 * doubles. paintObject reads the fields fresh on each draw, and updateVariables changes nothing.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;

import java.awt.Graphics;
import java.awt.Rectangle;

//**************************************************
//*                                                *
//* This class is the gmsGen Link Info Box.        *
//*                                                *
//**************************************************
public class b_netlink
    extends GmsAppObject
    implements GmsModelVariables { 

    //
    //	Constructor
    //
    public b_netlink() {
	g$width = 96;
	g$height = 86;
	g$xloc = 0;
	g$yloc = 0;
	
	// Dividing 960 by 96 and 860 by 86 both give 10 world units per pixel, the same figure as
	// g$xpsf.
	g$wcextent = new Rectangle( 0, 0, 960, 860 ); 
	g$wcextent2 = new Rectangle( g$wcextent );
	g$xpsf = 10.0;
	g$psf = 80.0;
    }

    //
    //	getModelName
    //
    public String getModelName() { return "b_netlink"; }

    //
    //	PUBLIC VARIABLE DECLARATIONS
    //
    private String linkName		= ""; 
    private String node1Name		= ""; 
    private String node2Name		= ""; 
    private double status		= 0.0; 
    private double value		= 0.0; 
    /**
     * This index order is the contract for every setGmsVar and getter switch below; reordering
     * names without changing the case labels would route values into the wrong fields.
     */
    private String[] varNames		= { "name", "node1_name", "node2_name", "status", "value" };
    /**
     * Aligned by index with varNames: each position holding a String field carries 256, and each
     * holding a double field carries 8.
     */
    private int[] varTypes		= { 256, 256, 256, 8, 8 };

    //
    //	getGmsVarNames
    //
    public String[] getGmsVarNames() { return varNames; }

    //
    //	getGmsVarTypes
    //
    public int[] getGmsVarTypes() { return varTypes; }

    //
    //	setGmsVar ( int type )
    //
    public void setGmsVar ( int index, int var ) { 
	// Only indices 3 and 4 are numeric; any other index, including the string ones, is ignored
	// without error. An int widens exactly, so passing 2 stores 2.0.
	switch ( index ) {
	case 3:
	    status = (double)var; break;
	case 4:
	    value = (double)var; break;
	}
    }

    //
    //	setGmsVar ( double type )
    //
    public void setGmsVar ( int index, double var ) { 
	switch ( index ) {
	case 3:
	    status = (double)var; break;
	case 4:
	    value = (double)var; break;
	}
    }

    //
    //	setGmsVar ( String type )
    //
    public void setGmsVar ( int index, String var ) { 
	switch ( index ) {
	case 0:
	    linkName = var; break;
	case 1:
	    node1Name = var; break;
	case 2:
	    node2Name = var; break;
	}
    }

    //
    //	getGmsIntVar
    //
    public int getGmsIntVar ( int index ) { 
	// The cast truncates toward zero, so a status of 2.7 returns 2 and -2.7 returns -2; an unknown
	// index returns 0.
	switch ( index ) {
	case 3:
	    return (int)status;
	case 4:
	    return (int)value;
	}
	return 0;
    }

    //
    //	getGmsDoubleVar
    //
    public double getGmsDoubleVar ( int index ) { 
	switch ( index ) {
	case 3:
	    return status;
	case 4:
	    return value;
	}
	return 0.0;
    }

    //
    //	getGmsStringVar
    //
    public String getGmsStringVar ( int index ) { 
	// An index outside 0 to 2 yields an empty string, never null.
	switch ( index ) {
	case 0:
	    return linkName;
	case 1:
	    return node1Name;
	case 2:
	    return node2Name;
	}
	return "";
    }

    //
    //	updateVariables
    //
    public void updateVariables() { 
	;
    }

    //
    //	paintObject
    //
    public void paintObject
    (
	GmsModelCode	gmsCode,
	GmsModel	gmsModel,
	Graphics	g,
	GmsMatrix	gm
    ) {
	GmsMatrix tmpGm;
	
	// With constantSizeFlag set, the transform comes from the panel's view matrix through
	// addInvScaleThenMove at (x, y). Otherwise it is a translation to (x, y) combined with the
	// incoming matrix gm. Every shape below is drawn through tmpGm.
	if ( constantSizeFlag ) {
	    tmpGm = gpanel.getViewMatrix();
	    tmpGm = addInvScaleThenMove( x, y, gm, tmpGm );
	} else {
	    tmpGm = new GmsMatrix( x, y );
	    tmpGm = tmpGm.combine( gm );
	}

	/*---------------------------
	!   FRAME
	!---------------------------*/

	xPoints[0] = 940 ; yPoints[0] = 840 ;
	xPoints[1] = 940 ; yPoints[1] = 0 ;
	xPoints[2] = 960 ; yPoints[2] = 20 ;
	xPoints[3] = 960 ; yPoints[3] = 860 ;
	xPoints[4] = 20 ; yPoints[4] = 860 ;
	xPoints[5] = 0 ; yPoints[5] = 840 ;
	xPoints[6] = 940 ; yPoints[6] = 840 ;
	// The seven points trace the 20-unit band between the 940 by 840 inner rectangle and the full
	// 960 by 860 extent. Point 6 repeats point 0 to close the outline, and the band is drawn
	// before the rectangle on the next statement.
	gmsModel.do_pline( g, tmpGm, xPoints, yPoints, 7, 7, 0, 1, 15, true, 1, 1 );

	gmsModel.do_rect( g, tmpGm, 0, 0, 940, 840, 7, 0, 1, 13, true, 1, 1 );

	/*---------------------------
	!   Network begin/end bus
	!---------------------------*/

	g$tstr = gmsModel.fmtstr( linkName, null, "", "", -1 );

	// Each value is drawn at x 320 or 321, with its label at x 80 or 81 on the same y; for
	// example, the link name and "L:" both sit at y 753.
	gmsModel.do_text_just( g, tmpGm, g$tstr , 321, 753, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "L:", 81, 753, 100, 7, 1, 3, 0, 1, 1  );
	g$tstr = gmsModel.fmtstr( node1Name, null, "", "", -1 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 320, 620, 100, 7, 1, 3, 0, 1, 1  );
	// This divider separates the name rows at y 753, 620 and 480 from the status and load rows at
	// y 260 and 120.
	gmsModel.do_line( g, tmpGm, 0, 360, 940, 360, 7, 1, 1 );
	gmsModel.do_text_just( g, tmpGm, "N1:", 80, 620, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "N2:", 80, 480, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "Status:", 80, 260, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "Load:", 80, 120, 100, 7, 1, 3, 0, 1, 1  );
	g$tstr = gmsModel.fmtstr( node2Name, null, "", "", -1 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 320, 480, 100, 7, 1, 3, 0, 1, 1  );
	// Any status other than exactly 0 to 4, such as 2.5 or 7, keeps this raw "OOS" without passing
	// through fmtstr. The checks below use exact double equality, so at most one of them matches.
	g$tstr = "OOS";
	if ( status == 0.0 )  g$tstr= gmsModel.fmtstr( "OOS", null, "", "", -1 );
	if ( status == 1.0 )  g$tstr= gmsModel.fmtstr( "Norm", null, "", "", -1 );
	if ( status == 2.0 )  g$tstr= gmsModel.fmtstr( "Warn", null, "", "", -1 );
	if ( status == 3.0 )  g$tstr= gmsModel.fmtstr( "Error", null, "", "", -1 );
	if ( status == 4.0 )  g$tstr= gmsModel.fmtstr( "Maint", null, "", "", -1 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 520, 260, 100, 7, 1, 3, 0, 1, 1  );
	// The figure shown beside "Load:" is the value field, index 4.
	g$tstr = gmsModel.fmtstr( value, null, "", "", 5 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 520, 120, 100, 7, 1, 3, 0, 1, 1  );

	/*---------------------------
	!   3D LOOK
	!---------------------------*/

	xPoints[0] = 20 ; yPoints[0] = 860 ;
	xPoints[1] = 0 ; yPoints[1] = 840 ;
	xPoints[2] = 0 ; yPoints[2] = 0 ;
	xPoints[3] = 940 ; yPoints[3] = 0 ;
	// Only the first four of the seven scratch slots are used, tracing from (20,860) down the x =
	// 0 edge to (940,0); slots 4 to 6 still hold frame points and are not read.
	gmsModel.do_pline( g, tmpGm, xPoints, yPoints, 4, 16, 1, 1, 4, false, 1, 1 );
    }

    //
    //	clone
    //
    public synchronized Object clone() {
	// Only varNames gets a fresh array here, so replacing an entry in the clone's name array
	// leaves the original's untouched; varTypes and the scratch arrays are left as super.clone
	// produces them.
	b_netlink newobject;

	newobject = (b_netlink)super.clone();

	// make sure varNames array is cloned correctly
	newobject.varNames = (String[]) varNames.clone();

	return newobject;
    }

    //
    //	Private data
    //
    private int[] xPoints = new int[7];
    /**
     * Together with xPoints, this is a scratch buffer refilled on every paintObject call; seven
     * slots fit the frame, the longest polyline drawn.
     */
    private int[] yPoints = new int[7];
    
}
