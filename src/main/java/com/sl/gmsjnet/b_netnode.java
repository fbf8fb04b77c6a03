/*
 * Draws the info box for a network node: a framed panel with the node name, its x and y
 * coordinates, a status word and a load value. The panel is laid out in a 960 by 1040 world-unit
 * extent. The runtime addresses the five values by index through varNames and varTypes, and each
 * typed setter and getter switches on that index. Index 0 is the only string and 1 to 4 are
 * doubles. paintObject reads the fields on each draw; updateVariables does nothing.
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
//* This class is the gmsGen Node Info Box.        *
//*                                                *
//**************************************************
public class b_netnode
    extends GmsAppObject
    implements GmsModelVariables { 

    //
    //	Constructor
    //
    public b_netnode() {
	g$width = 96;
	g$height = 104;
	g$xloc = 0;
	g$yloc = 0;
	
	// With a 96 by 104 pixel size, both 960/96 and 1040/104 give 10 world units per pixel,
	// matching g$xpsf.
	g$wcextent = new Rectangle( 0, 0, 960, 1040 ); 
	g$wcextent2 = new Rectangle( g$wcextent );
	g$xpsf = 10.0;
	g$psf = 80.0;
    }

    //
    //	getModelName
    //
    public String getModelName() { return "b_netnode"; }

    //
    //	PUBLIC VARIABLE DECLARATIONS
    //
    private String nodeName		= ""; 
    private double xx		= 0.0; 
    private double yy		= 0.0; 
    private double status		= 0.0; 
    private double load		= 0.0; 
    /**
     * The positions here fix the case labels below: 0 is the name, and 1 to 4 are xx, yy, status
     * and load.
     */
    private String[] varNames		= { "name", "xx", "yy", "status", "load" };
    /**
     * Aligned by index with varNames: 256 marks the single String field and 8 each of the four
     * double fields.
     */
    private int[] varTypes		= { 256, 8, 8, 8, 8 };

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
	// Index 0 and any index above 4 are ignored; int arguments widen exactly, so x = 120 stores
	// 120.0.
	switch ( index ) {
	case 1:
	    xx = (double)var; break;
	case 2:
	    yy = (double)var; break;
	case 3:
	    status = (double)var; break;
	case 4:
	    load = (double)var; break;
	}
    }

    //
    //	setGmsVar ( double type )
    //
    public void setGmsVar ( int index, double var ) { 
	switch ( index ) {
	case 1:
	    xx = (double)var; break;
	case 2:
	    yy = (double)var; break;
	case 3:
	    status = (double)var; break;
	case 4:
	    load = (double)var; break;
	}
    }

    //
    //	setGmsVar ( String type )
    //
    public void setGmsVar ( int index, String var ) { 
	switch ( index ) {
	case 0:
	    nodeName = var; break;
	}
    }

    //
    //	getGmsIntVar
    //
    public int getGmsIntVar ( int index ) { 
	// The cast truncates, so an xx of 99.9 returns 99; the name index and unknown indices return
	// 0.
	switch ( index ) {
	case 1:
	    return (int)xx;
	case 2:
	    return (int)yy;
	case 3:
	    return (int)status;
	case 4:
	    return (int)load;
	}
	return 0;
    }

    //
    //	getGmsDoubleVar
    //
    public double getGmsDoubleVar ( int index ) { 
	switch ( index ) {
	case 1:
	    return xx;
	case 2:
	    return yy;
	case 3:
	    return status;
	case 4:
	    return load;
	}
	return 0.0;
    }

    //
    //	getGmsStringVar
    //
    public String getGmsStringVar ( int index ) { 
	// Every index except 0 returns an empty string rather than null.
	switch ( index ) {
	case 0:
	    return nodeName;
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
	
	// With constantSizeFlag set, the panel's view matrix goes through addInvScaleThenMove at (x,
	// y). Otherwise a translation to (x, y) is combined with gm. tmpGm then places every shape
	// below.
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

	xPoints[0] = 940 ; yPoints[0] = 1020 ;
	xPoints[1] = 940 ; yPoints[1] = 0 ;
	xPoints[2] = 960 ; yPoints[2] = 20 ;
	xPoints[3] = 960 ; yPoints[3] = 1040 ;
	xPoints[4] = 20 ; yPoints[4] = 1040 ;
	xPoints[5] = 0 ; yPoints[5] = 1020 ;
	xPoints[6] = 940 ; yPoints[6] = 1020 ;
	// The closed seven-point outline covers the 20-unit band between the 940 by 1020 inner
	// rectangle and the 960 by 1040 extent, and it is drawn before that rectangle.
	gmsModel.do_pline( g, tmpGm, xPoints, yPoints, 7, 7, 0, 1, 15, true, 1, 1 );

	gmsModel.do_rect( g, tmpGm, 0, 0, 940, 1020, 7, 0, 1, 13, true, 1, 1 );

	/*---------------------------
	!   Network node bus
	!---------------------------*/

	g$tstr = gmsModel.fmtstr( nodeName, null, "", "", -1 );

	// The name value sits at x 280 while the status and load values sit further right at x 520;
	// each label is at x 80 on its value's row.
	gmsModel.do_text_just( g, tmpGm, g$tstr , 280, 920, 100, 7, 1, 3, 0, 1, 1  );
	// This divider at y 520 separates the name and coordinate rows at y 920, 780 and 660 from the
	// status and load rows at y 400 and 220.
	gmsModel.do_line( g, tmpGm, 0, 520, 940, 520, 7, 1, 1 );
	gmsModel.do_text_just( g, tmpGm, "N:", 80, 920, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "x:", 80, 780, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "y:", 80, 660, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "Status:", 80, 400, 100, 7, 1, 3, 0, 1, 1  );
	gmsModel.do_text_just( g, tmpGm, "Load:", 80, 220, 100, 7, 1, 3, 0, 1, 1  );
	// xx and yy are doubles, so they go through the numeric fmtstr form, as load does below.
	g$tstr = gmsModel.fmtstr( xx, null, "", "", 5 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 280, 780, 100, 7, 1, 3, 0, 1, 1  );
	g$tstr = gmsModel.fmtstr( yy, null, "", "", 5 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 280, 660, 100, 7, 1, 3, 0, 1, 1  );
	// An unlisted status such as 3.5 or -1 shows this raw "OOS". The comparisons are exact, so
	// only whole values 0 to 4 select a label, and at most one can match.
	g$tstr = "OOS";
	if ( status == 0.0 )  g$tstr= gmsModel.fmtstr( "OOS", null, "", "", -1 );
	if ( status == 1.0 )  g$tstr= gmsModel.fmtstr( "Norm", null, "", "", -1 );
	if ( status == 2.0 )  g$tstr= gmsModel.fmtstr( "Warn", null, "", "", -1 );
	if ( status == 3.0 )  g$tstr= gmsModel.fmtstr( "Error", null, "", "", -1 );
	if ( status == 4.0 )  g$tstr= gmsModel.fmtstr( "Maint", null, "", "", -1 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 520, 400, 100, 7, 1, 3, 0, 1, 1  );
	g$tstr = gmsModel.fmtstr( load, null, "", "", 5 );

	gmsModel.do_text_just( g, tmpGm, g$tstr , 520, 220, 100, 7, 1, 3, 0, 1, 1  );

	/*---------------------------
	!   3D LOOK
	!---------------------------*/

	xPoints[0] = 20 ; yPoints[0] = 1040 ;
	xPoints[1] = 0 ; yPoints[1] = 1020 ;
	xPoints[2] = 0 ; yPoints[2] = 0 ;
	xPoints[3] = 940 ; yPoints[3] = 0 ;
	// This open four-point polyline traces from (20,1040) down the x = 0 edge to (940,0), reading
	// only slots 0 to 3 of the scratch arrays.
	gmsModel.do_pline( g, tmpGm, xPoints, yPoints, 4, 16, 1, 1, 4, false, 1, 1 );
    }

    //
    //	clone
    //
    public synchronized Object clone() {
	// Besides super.clone, only varNames is copied, so renaming an entry in the clone's name array
	// leaves the original unchanged; other arrays are left as super.clone returns them.
	b_netnode newobject;

	newobject = (b_netnode)super.clone();

	// make sure varNames array is cloned correctly
	newobject.varNames = (String[]) varNames.clone();

	return newobject;
    }

    //
    //	Private data
    //
    private int[] xPoints = new int[7];
    /**
     * Together with xPoints, this is a scratch buffer rewritten by each paintObject call and sized
     * for the seven-point frame.
     */
    private int[] yPoints = new int[7];
    
}
