/*
 * Draws a link icon: an octagonal marker centred on its own origin, a square behind it when
 * selected, a colour chosen by status, and an optional name label. The runtime sets and reads four
 * variables by index: selected, status, globalLinkNameVisible and the name. paintObject turns
 * these into what is drawn. For status 3 and 4 it also passes the marker through an extra matrix
 * built with factors 1.5 or 2.0.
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
//* This class is the gmsGen Link Icon.            *
//*                                                *
//**************************************************
public class i_netlink
    extends GmsAppObject
    implements GmsModelVariables { 

    //
    //	Constructor
    //
    public i_netlink() {
	g$width = 16;
	g$height = 16;
	// The icon is 160 world units over 16 pixels, so 10 per pixel; the -80 extent origin therefore
	// maps to -8 pixels, putting the icon's origin at its centre.
	g$xloc = -8;
	g$yloc = -8;
	
	g$wcextent = new Rectangle( -80, -80, 160, 160 ); 
	g$wcextent2 = new Rectangle( g$wcextent );
	g$xpsf = 10.0;
	g$psf = 80.0;
    }

    //
    //	getModelName
    //
    public String getModelName() { return "i_netlink"; }

    //
    //	PUBLIC VARIABLE DECLARATIONS
    //
    private double selected		= 0.0; 
    private double status		= 0.0; 
    private int globalLinkNameVisible		= 0; 
    private String linkName		= ""; 
    private String[] varNames		= { "selected", "status", "globalLinkNameVisible", "name" };
    /**
     * Index 2 holds the only int field and carries 2; the two double fields carry 8 and the String
     * carries 256.
     */
    private int[] varTypes		= { 8, 8, 2, 256 };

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
	// Index 3, the name, is ignored here; only the String overload sets it.
	switch ( index ) {
	case 0:
	    selected = (double)var; break;
	case 1:
	    status = (double)var; break;
	case 2:
	    globalLinkNameVisible = (int)var; break;
	}
    }

    //
    //	setGmsVar ( double type )
    //
    public void setGmsVar ( int index, double var ) { 
	switch ( index ) {
	case 0:
	    selected = (double)var; break;
	case 1:
	    status = (double)var; break;
	case 2:
	    // The cast truncates, so 1.9 stores 1 as the label flag.
	    globalLinkNameVisible = (int)var; break;
	}
    }

    //
    //	setGmsVar ( String type )
    //
    public void setGmsVar ( int index, String var ) { 
	switch ( index ) {
	case 3:
	    linkName = var; break;
	}
    }

    //
    //	getGmsIntVar
    //
    public int getGmsIntVar ( int index ) { 
	switch ( index ) {
	case 0:
	    return (int)selected;
	case 1:
	    return (int)status;
	case 2:
	    return globalLinkNameVisible;
	}
	return 0;
    }

    //
    //	getGmsDoubleVar
    //
    public double getGmsDoubleVar ( int index ) { 
	switch ( index ) {
	case 0:
	    return selected;
	case 1:
	    return status;
	case 2:
	    // The int flag widens, so a flag of 1 returns 1.0.
	    return globalLinkNameVisible;
	}
	return 0.0;
    }

    //
    //	getGmsStringVar
    //
    public String getGmsStringVar ( int index ) { 
	switch ( index ) {
	case 3:
	    return linkName;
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
	
	if ( constantSizeFlag ) {
	    tmpGm = gpanel.getViewMatrix();
	    tmpGm = addInvScaleThenMove( x, y, gm, tmpGm );
	} else {
	    tmpGm = new GmsMatrix( x, y );
	    tmpGm = tmpGm.combine( gm );
	}

	/*---------------------------
	!   SELECTION BACKGROUND
	!---------------------------*/

	g$vis = true;
	// g$vis starts true, so a selected value other than exactly 0 or 1, such as 0.5, still draws
	// the square.
	if ( selected == 0.0 ) g$vis = g$boolof( 0 );
	if ( selected == 1.0 ) g$vis = g$boolof( 1 );

	// The square spans the full -80 to 80 extent and is drawn first, so the marker lands on top of
	// it.
	if ( g$vis )  gmsModel.do_rect( g, tmpGm, -80, -80, 160, 160, 5, 0, 1, 5, true, 1, 1 );
	// This is the colour kept for any status not matched below, such as 5 or 1.5.
	g$fcolor = 12;

	/*---------------------------
	!   Network link bus
	!---------------------------*/

	GmsMatrix sGm = new GmsMatrix( 0, 0 );
	// sGm starts as a matrix at (0,0) and is later applied ahead of tmpGm through
	// sGm.combine(tmpGm).
	xPoints[0] = 0 ; yPoints[0] = 0 ;
	/*---------------------------
	!   Link Status
	!---------------------------*/

	if ( status == 0.0 ) g$fcolor = 14;
	if ( status == 1.0 ) g$fcolor = 5;
	if ( status == 2.0 ) g$fcolor = 2;
	if ( status == 3.0 ) {
	    g$fcolor = 3;
	    xPoints[0] = 0 ; yPoints[0] = 0 ;
	    // The origin is mapped through the current sGm, then a matrix built from that point with
	    // 1.5, 1.5 is combined in; status 4 below does the same with 2.0.
	    pta_xfto( sGm, xPoints, yPoints, 1, xPoints, yPoints );
	    sGm = sGm.dtm_combine( new GmsMatrix( (double)xPoints[0], (double)yPoints[0], 1.5, 1.5 ) );
	}
	if ( status == 4.0 ) {
	    g$fcolor = 1;
	    xPoints[0] = 0 ; yPoints[0] = 0 ;
	    pta_xfto( sGm, xPoints, yPoints, 1, xPoints, yPoints );
	    sGm = sGm.dtm_combine( new GmsMatrix( (double)xPoints[0], (double)yPoints[0], 2.0, 2.0 ) );
	}

	// These ten points run from (0,-40) around to (0,-40) again, all within ±40 units, which is
	// why the scratch arrays have ten slots.
	xPoints[0] = 0 ; yPoints[0] = -40 ;
	xPoints[1] = 20 ; yPoints[1] = -40 ;
	xPoints[2] = 40 ; yPoints[2] = -20 ;
	xPoints[3] = 40 ; yPoints[3] = 20 ;
	xPoints[4] = 20 ; yPoints[4] = 40 ;
	xPoints[5] = -20 ; yPoints[5] = 40 ;
	xPoints[6] = -40 ; yPoints[6] = 20 ;
	xPoints[7] = -40 ; yPoints[7] = -20 ;
	xPoints[8] = -20 ; yPoints[8] = -40 ;
	xPoints[9] = 0 ; yPoints[9] = -40 ;
	// Because sGm comes first in the combine, only statuses 3 and 4 alter the marker's transform;
	// the other statuses draw it through the (0,0) matrix and tmpGm.
	gmsModel.do_pline( g, sGm.combine( tmpGm ), xPoints, yPoints, 10, 7, 1, 1, g$fcolor, true, 1, 1 );

	/*---------------------------
	!   Global Link Name Label
	!---------------------------*/

	g$vis = g$boolof( globalLinkNameVisible );
	// The label is formatted even when hidden. It is drawn with tmpGm, not sGm, so status does not
	// move or alter it; it sits at (220,40), beyond the icon's right edge at 80.
	g$tstr = gmsModel.fmtstr( linkName, null, "", "", -1 );

	if ( g$vis )  gmsModel.do_text_just( g, tmpGm, g$tstr , 220, 40, 100, 7, 2, 2, 0, 1, 1  );
    }

    //
    //	clone
    //
    public synchronized Object clone() {
	// Only varNames is given a fresh array after super.clone; other array fields are left as
	// super.clone produces them.
	i_netlink newobject;

	newobject = (i_netlink)super.clone();

	// make sure varNames array is cloned correctly
	newobject.varNames = (String[]) varNames.clone();

	return newobject;
    }

    //
    //	Private data
    //
    private int[] xPoints = new int[10];
    /**
     * Together with xPoints, this is a scratch buffer reused on every paint; ten slots hold the
     * octagon, and the status branches reuse slot 0 for the origin point.
     */
    private int[] yPoints = new int[10];
    
}
