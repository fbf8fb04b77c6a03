/*
 * Defines a callback that receives a popup object, the mouse event that triggered it, and a
 * message.
 */
package com.sl.gmsjrun;

import java.awt.event.MouseEvent;

public interface GmsRunPopupListener {
    
	public void doPopup(Object popup, MouseEvent evt, String msg);
}
