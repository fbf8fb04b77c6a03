package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsPanel;

import java.io.Serializable;

/**
 * Object palette of a GmsNetEditManager: a GmsPanel whose model shows the objects
 * that can be added to the network. Clicking an object in the palette tells the
 * message listener to go to the add mode with that object ("add_node").
 * @see GmsNetEditManager#setObjectPaletteGmsPanel
 */
class GmsObjectPalette implements GmsMouseListener, Serializable {
	private GmsMessageListener messageListener;

	GmsObjectPalette(GmsMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/** Sets the panel that shows the palette. */
	void setGmsPanel(GmsPanel panel) {
		panel.addGmsMouseListener(this);
	}

	public void gmsMouseClicked(GmsMouseEvent e) {
		if (messageListener != null && e.getObject() != null) {
			messageListener.invokeMessage("add_node", e.getObject());
		}
	}

	public void gmsMousePressed(GmsMouseEvent e) {}

	public void gmsMouseReleased(GmsMouseEvent e) {}

	public void gmsMouseEntered(GmsMouseEvent e) {}

	public void gmsMouseExited(GmsMouseEvent e) {}
}
