/*
 * Draws a line from a start point copied from another object's position to a separate end point
 * kept in endX and endY.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;

import java.awt.Graphics;

class GmsLocEchoDisplay extends GmsAppObject {
	protected int endX, endY;

	GmsLocEchoDisplay (GmsAppObject pt) {
		if (pt != null) {
			x = pt.x; y = pt.y;
			// End equals start, so the line has zero length until endX and endY are changed.
			endX = x; endY = y;
			setOwner (pt.getOwner() );
		}
		else {
			x = 0; endX = 0;
			y = 0; endY = 0;
		}
	}

	public void paintObject (GmsModelCode mdl,
		GmsModel vm, Graphics g, GmsMatrix gm) {

		vm.do_line (g, gm, x, y, endX, endY, 7, 1);
	}
}
