/*
 * Card element type whose static setModel accepts a model and does nothing.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetCard;
import com.sl.gmsjrt.GmsModelCode;

public class GmsCardElement extends GmsNetCard {

	public static void setModel(GmsModelCode sm) {
	}

}
