/*
 * Shows a modal message box with OK in the center of the screen. Each newline-separated line of
 * the message gets its own centered label. The AWT Dialog and content panel live in static fields,
 * so each new box replaces the previous one's window. invoke closes any earlier box, builds a new
 * one, sizes it, centers it, and then shows it.
 */
package com.sl.gmsjrun;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

//======

/**
 *  Message dialog box with an OK button.
 */

public class GmsMessageDialog extends GmsUserDialog
	implements ActionListener {

	public static TextField name_field;

        protected GmsRunUI  rui;

	/**
	 * Static, so every instance works on the window built most recently.
	 */
	private static Dialog dialog;
	private static Panel contentPanel;

	private static int dialogX = 350;
	private static int dialogY = 250;

	private String message;
	
	
//---- Methods ------------------------------------------------------------------


public GmsMessageDialog(GmsRunBody body, String tmsg) {
	message = tmsg;
	makeDialogWindow(body);
	makeDialogPanel(body);
	dialog.pack();
	dialog.validate();
	dialog.setResizable(false);
	}


//--------------------------------------------------------------------

public static GmsMessageDialog invoke(GmsMessageDialog box, GmsRunBody body,
            String tmsg) {
	if (box != null) {
		box.closeDialog();
		}
	// The constructor packs the dialog, so its size is known before it is centered.
	box = new GmsMessageDialog(body, tmsg);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d2 = dialog.getSize();

	// Centers the box on screen: a 1920x1080 screen and a 200x100 box give (860, 490).
	dialogX = d.width/2 - d2.width/2;
	dialogY = d.height/2 - d2.height/2;
        dialog.setLocation( dialogX, dialogY );
        // The dialog is modal, so this call blocks until the box is closed.
        dialog.setVisible(true);
	return box;
	}

//--------------------------------------------------------------------

public void closeDialog() {
	// The position on screen is read only while the box is shown, then stored in the static
	// fields.
	if (dialog.isVisible()) {
		Point p;
		p = dialog.getLocationOnScreen();
		dialogX = p.x;
		dialogY = p.y;
		}
	dialog.dispose();
	}

//--------------------------------------------------------------------

public String getMessage() {
	return message;
	}


//--------------------------------------------------------------------


/** Creates the top-level dialog window. */

protected void makeDialogWindow(GmsRunBody body) {
	// The owner comes from the body. The true argument makes the dialog modal. makeDialogPanel
	// sets the title later.
	dialog = new Dialog(body.getDialogParent(), "Confirm", true);	
        dialog.setBackground(SystemColor.control);
        dialog.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
        dialog.addWindowListener(new WindowAdapter() {
          public final void windowClosing(WindowEvent e) {
            ((Dialog) e.getSource()).dispose();
            }
            });
	}


/** Creates the dialog box. */

protected void makeDialogPanel(GmsRunBody body) {
	rui = (GmsRunUI) body.ui;
        contentPanel = new Panel();
        contentPanel.setLayout(new BorderLayout(0, 0));
        dialog.add(contentPanel);
        dialog.setTitle(" Message ");

	Panel msg_panel;
        msg_panel = new Panel();
        msg_panel.setLayout(new GridLayout(0, 1, 2, 2));
	StringTokenizer tok;
	tok = new StringTokenizer(message, "\n");
  // Empty labels above and below the message lines pad the text.
  rui.addLabel(msg_panel, "", Label.CENTER );
	while (tok.hasMoreTokens())
		rui.addLabel(msg_panel, tok.nextToken(), Label.CENTER );
  rui.addLabel(msg_panel, "", Label.CENTER );
    	contentPanel.add(msg_panel, "Center");

	Panel button_panel;
	button_panel = new Panel();
	rui.addButton(button_panel, " OK ", "file_error_ok", this); 
    	contentPanel.add(button_panel, "South");
	}


//--------------------------------------------------------------------


public void actionPerformed(ActionEvent evt) {
	String cmd = evt.getActionCommand();
	// Only the OK button's command closes the box.
	if (cmd.equals("file_error_ok")) {
		closeDialog();
		}
	}


} // end class GmsMessageDialog
