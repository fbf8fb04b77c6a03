package com.sl.gmsjrtview;

import java.awt.Window;

/**
 * Class that provides a way for the user to inject his/her own dialog
 * handling code in the RTView.
 */
public class GmsJRtViewCustomDialogHandler {

	protected GmsJRtViewUI ui;

	// fileDialogType constants
	public static final int OPEN = 0;
	public static final int SAVE = 1;

	/**
	 * Custom method to invoke a file selection dialog.
	 * Override this method in a subclass of this class which
	 * implements the user's custom code for the dialog.
	 */
	public String invokeFileDialog( int fileDialogType,
									Window parent,
									String oldName) {

		return null;

	}

}
