/*
 * Shows a text tip for an edit mode: the constructor picks the text and per-character width from
 * the mode, lets a localized bundle string replace the text, and parks the tip far outside the
 * view; painting draws a framed box with the text inside, placed through a matrix built from the
 * position, offsets and view matrix.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Graphics;
import java.util.ResourceBundle;

class GmsMouseToolTip extends GmsAppObject {
	private String text;
	private int textWidth;
	private int offsetX, offsetY;
	private int charWidth;
	private GmsMatrix viewMatrix;
	/**
	 * Loaded once when the class initializes; stays null if the lookup fails, which turns off
	 * localization.
	 */
	private static ResourceBundle bundle = null;

	static {
		try { bundle = ResourceBundle.getBundle("gmsjnet");
		} catch (Exception e) { }
	}

	GmsMouseToolTip (int px, int py, int mode, GmsPanelType pt) {
		String key = null;
		setOwner (pt.getModel() );
		// Modes not listed get an empty tip with zero width and no bundle key.
		switch (mode) {
			case 2:
				text = GmsNetEditManager.tipAdd;
				key = "add";
				charWidth = 70;
				break;
			case 7:
				text = GmsNetEditManager.tipDelete;
				key = "delete";
				charWidth = 66;
				break;
			case 1:
				text = GmsNetEditManager.tipMove;
				key = "move";
				charWidth = 74;
				break;
			case 3:
				text = GmsNetEditManager.tipConnect;
				key = "connect";
				charWidth = 70;
				break;
			case 5:
				text = GmsNetEditManager.tipDisconnect;
				key = "disconnect";
				charWidth = 65;
				break;
			default:
				text = ""; charWidth = 0;
		}

		// a localized tip from the resource bundle overrides the default text
		if (bundle != null && key != null) {
			try {
				String s;
				if ((s = bundle.getString (key) ) != null) text = s;
			}
			catch (Exception e) {
			}
		}

		// Width grows with text length: for example, a 4-character text with charWidth 74 gives
		// 296.
		textWidth = charWidth * text.length();
		x = 1000000; y = 1000000;		// to force outside of view region
		offsetX = 75; offsetY = -325;
	}

	public void paintObject (GmsModelCode mdl,
		GmsModel vm, Graphics g, GmsMatrix gm) {

		// Reread on each paint so the box follows the panel's current view matrix.
		viewMatrix = gpanel.getViewMatrix();
		GmsMatrix igm = addOffsetThenInvScaleThenMove (x, y, offsetX, offsetY, gm, viewMatrix);

		vm.do_rect (g, igm, 0, 0, textWidth, 90, 2, 1, 2, true);
		vm.do_text_in_rect (g, igm, text, 0, 0, textWidth, 90, 100, 7, 2, 3, 0, 1, 0);
	}
}
