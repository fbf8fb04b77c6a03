/*
 * Declares operations that map integer codes to colors, make a code blink between two colors, and
 * set that blink timing in milliseconds.
 */
package com.sl.gmsjrt;

import java.awt.Color;

/**  *
 * Methods for manipulating color objects.
**/

public interface GmsColorControl {

	public Color getColorVal(int code);
	public void setColorVal(int code, Color color);
	public void setColorValBlink(int code, Color offColor, Color onColor, int period);
	public void removeColorValBlink(int code);
	public void setBlinkUpdateRate(long milliSeconds);
	public long getBlinkUpdateRate();
	public void stopRunning();
	
}
