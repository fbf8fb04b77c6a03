/*
 * A network node symbol that exposes four variables by numeric code and paints itself from them.
 * It draws an outline box when selected, an octagon coloured by status, and an optional name
 * label. Each variable's code is its index in gmsVarNames. Setters ignore codes that don't match
 * their value type, and getters return a zero or empty default for such codes.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsModelVariables;

import java.awt.Graphics;
import java.awt.Rectangle;

public class i_netnode extends GmsAppObject implements GmsModelVariables {

	public i_netnode() {
		g$width = 16;
		g$height = 16;
		g$xloc = g$width / -2;
		g$yloc = g$height / -2;
		// The 16x16 box centred on the origin gives xloc = yloc = -8, so the extent scaled by 10
		// is (-80,-80,160,160), the same box paintObject draws in.
		g$wcextent = new Rectangle(10 * g$xloc, 10 * g$yloc, 10 * g$width, 10 * g$height);
		g$wcextent2 = new Rectangle(g$wcextent);
		g$xpsf = 10.0;
		g$psf = 80.0;
	}
	
	public String getModelName() { return "i_netnode"; }

	/**
	 * selected and status are doubles, so the int setter widens and getGmsIntVar truncates them,
	 * e.g. 2.7 reads back as 2.
	 */
	private double selected = 0.0;
	private double status = 0.0;
	private int globalNodeNameVisible = 0;
	private String name = "";
	
	/**
	 * An index here is the varCode that the setter and getter switches use, so the order must
	 * match gmsVarTypes and those cases.
	 */
	private String[] gmsVarNames = { "selected", "status", "globalNodeNameVisible", "name", };
	// type codes of the variables above
	private int[] gmsVarTypes = { 8, 8, 2, 256 };

	/*
	 * GmsVariables Interface
	 */

	public String[] getGmsVarNames() {
		return gmsVarNames;
	}
	
	public int[] getGmsVarTypes() {
		return gmsVarTypes;
	}
	
	public void setGmsVar(int varCode, int x) {
		switch (varCode) {
		case 0: selected = x; break;
		case 1: status = x; break;
		// Any other code, including 3 for name, is ignored.
		case 2: globalNodeNameVisible = x; break;
		}
	}
	
	public void setGmsVar(int varCode, double x) {
		switch (varCode) {
		case 0: selected = x; break;
		case 1: status = x; break;
		// The cast truncates toward zero, so 1.9 stores 1.
		case 2: globalNodeNameVisible = (int) x; break;
		}
	}

	public void setGmsVar(int varCode, String x) {
		switch (varCode) {
		case 3: name = x; break;
		}
	}

	public int getGmsIntVar(int varCode) {
		switch (varCode) {
		case 0: return (int) selected;
		case 1: return (int) status;
		case 2: return globalNodeNameVisible;
		}
		// Unknown codes and the string code 3 fall through to 0.
		return 0;
	}
	
	public double getGmsDoubleVar(int varCode) {
		switch (varCode) {
		case 0: return selected;
		case 1: return status;
		case 2: return globalNodeNameVisible;
		}
		return 0.0;
	}
	
	public String getGmsStringVar(int varCode) {
		switch (varCode) {
		case 3: return name;
		}
		return "";
	}

	/*
	 * AppObject overrides
	 */

	public void updateVariables() {
	}

	public void paintObject(GmsModelCode sm, GmsModel cont, Graphics g, GmsMatrix old) {

		GmsMatrix m;
		// With constantSizeFlag, the placement at (x,y) is built with the panel's view matrix
		// through addInvScaleThenMove; otherwise it is a plain translation combined with the
		// parent matrix.
		if (constantSizeFlag) {
			GmsMatrix viewMat = gpanel.getViewMatrix();
			m = addInvScaleThenMove(x, y, old, viewMat);
		} else {
			// add a pure translation
			GmsMatrix xMat = new GmsMatrix(x, y);
			m = xMat.combine(old);
		}

		// g$vis starts true and is recomputed only when selected is exactly 0 or 1, so a value
		// such as 0.5 leaves the box drawn.
		g$vis = true;
		if (selected == 0) g$vis = g$boolof(0);
		if (selected == 1) g$vis = g$boolof(1);

		if (g$vis) {
			cont.do_rect(g, m, -80, -80, 160, 160, 5, 0, 1, 5, true, 1, 1);
		}
		// 12 is the colour for any status outside 0 to 4 or not a whole number, e.g. 2.5.
		g$fcolor = 12;
		if (status == 0) g$fcolor = 14;
		if (status == 1) g$fcolor = 2;
		if (status == 2) g$fcolor = 3;
		if (status == 3) g$fcolor = 1;
		if (status == 4) g$fcolor = 5;

		// These are nine points whose last repeats the first, which closes the octagon inside the
		// -80..80 box.
		polygonX[0] = -20; polygonY[0] = -80;
		polygonX[1] = 20; polygonY[1] = -80;
		polygonX[2] = 80; polygonY[2] = -20;
		polygonX[3] = 80; polygonY[3] = 20;
		polygonX[4] = 20; polygonY[4] = 80;
		polygonX[5] = -20; polygonY[5] = 80;
		polygonX[6] = -80; polygonY[6] = 20;
		polygonX[7] = -80; polygonY[7] = -20;
		polygonX[8] = -20; polygonY[8] = -80;
		cont.do_pline(g, m, polygonX, polygonY, 9, 7, 1, 1, g$fcolor, true, 1, 1);
		g$vis = g$boolof(globalNodeNameVisible);
		// The label sits at offset (0,-120), beyond the octagon's -80 edge, and is drawn only when
		// globalNodeNameVisible maps to true.
		g$tstr = cont.fmtstr(name, null, "", "", -1);

		if (g$vis) {
			cont.do_text_just(g, m, g$tstr, 0, -120, 100, 7, 2, 2, 0, 1, 1); 
		}
	}

	public synchronized Object clone() {
		// The copy gets its own gmsVarNames array.
		i_netnode newObj = (i_netnode) super.clone();
		newObj.gmsVarNames = (String[]) gmsVarNames.clone();
		return newObj;
	}

	/**
	 * These are scratch buffers that every paintObject call refills.
	 */
	private int[] polygonX = new int[9];
	private int[] polygonY = new int[9];

}
