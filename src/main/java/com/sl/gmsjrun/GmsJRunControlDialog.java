/*
 * Shows a small window for editing a run body's update period and model name and for picking a
 * mode for new models (Replace, Stack or Window). The constructor builds and shows the frame, then
 * fills the widgets from the shared GmsRunBody. After that, invoke reuses one instance: it shows
 * the frame again and refreshes it. Radio-button events write body.newModelMode, and
 * updateDialogData reads that value back to select the matching button. Pressing Enter in a text
 * field sends the event to body.runPanel, tagged with the field's name.
 */
package com.sl.gmsjrun;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

//======== GmsJRunControlDialog Class ==============================================

/** 
 *  A modeless dialog that offers control over J/Run.
 */

public class GmsJRunControlDialog extends GmsJUserDialog 
	implements ItemListener {

	/**
	 * UI helper taken from body.ui; it builds each label, field and radio button in this dialog.
	 */
	protected GmsJRunUI  jui;

  private JFrame    frame;
	private JPanel    panel;

	private JTextField updatePeriodField;
	private JTextField modelNameField;

	private ButtonGroup    modeGroup;
	private JRadioButton   replaceButton;
	private JRadioButton   stackButton;
	private JRadioButton   windowButton;

	/**
	 * Shared state that the dialog both shows and changes.
	 */
	private GmsRunBody     body;


//---- Methods ------------------------------------------------------------------


/** Construct a new ControlDialog. 
 */
public GmsJRunControlDialog(GmsRunBody tbody) {
	body = tbody;
	// The window must exist before the panel, because makeDialogPanel adds to the frame's content
	// pane.
	makeDialogWindow(body);
	makeDialogPanel(body);
	frame.pack();
	frame.validate();
	frame.setLocation(540,50);
	frame.setResizable(false);
  frame.setVisible(true);
	// This runs after setVisible(true), because updateDialogData does nothing while the frame is
	// hidden.
	updateDialogData(1);
}


/**
 * Returns a dialog to keep for the next call. With null, a new dialog is built; otherwise the same
 * frame is shown again, raised if it was already visible, and refreshed.
 */
public static GmsJRunControlDialog invoke(GmsJRunControlDialog jcd, GmsRunBody body) {
  if (jcd == null) {
	  jcd = new GmsJRunControlDialog(body);
    jcd.updateDialogData(1);
  }
  else {
  	if (jcd.frame.isVisible()) {
      jcd.frame.validate();
      jcd.frame.setVisible(true);
      jcd.frame.toFront();
    }
    jcd.frame.setVisible(true);
    jcd.updateDialogData(1);
  }
  return jcd;
}


/** Creates the top-level dialog window. */

protected void makeDialogWindow(GmsRunBody body) {
	frame = new JFrame(" SL-GMS J/Run Controls");
  frame.setBackground(SystemColor.control);
  frame.getContentPane().setLayout(
    new FlowLayout(FlowLayout.CENTER, 10, 10));
  // Closing from the title bar only hides the frame, so invoke can show the same instance again.
  frame.addWindowListener(new WindowAdapter() {
    public final void windowClosing(WindowEvent e) {
      hideWindow();
    }
  });
}


/** Creates the dialog box. */

protected void makeDialogPanel(GmsRunBody body) {
	jui = (GmsJRunUI) body.ui;
  panel = new JPanel();
  // Two columns with as many rows as needed: each label fills the left cell and its widget the
  // right.
  panel.setLayout(new GridLayout(0, 2, 2, 2));
  frame.getContentPane().add(panel);

	jui.addJLabel(panel, "Update Period: ", SwingConstants.TRAILING );
	updatePeriodField = jui.addJTextEditField(
		panel, "", "update_period", body.runPanel );

	jui.addJLabel( panel, "Model Name: ", SwingConstants.TRAILING );
	modelNameField = jui.addJTextEditField(
		panel, "", "new_model_name", body.runPanel );

	modeGroup = new ButtonGroup();
  jui.addJLabel( panel, "New Model Mode: ", SwingConstants.TRAILING );
	replaceButton = 
    jui.addJRadioButton( panel,  "Replace", false, modeGroup, this, "Replace" );
  // An empty label fills the left cell, so Stack lands under Replace in the right column; Window
  // below works the same way.
  jui.addJLabel( panel, "", SwingConstants.TRAILING );
	stackButton =
    jui.addJRadioButton( panel,  "Stack", false, modeGroup, this, "Stack" );
  jui.addJLabel( panel, "", SwingConstants.TRAILING );
	windowButton =
    jui.addJRadioButton( panel,  "Window", false, modeGroup, this, "Window" );
}


private void hideWindow() {
	if (frame != null)
	  frame.setVisible(false);
	}


/** Explicit (as opposed to window manager) close.  */

public void closeDialog() {
	hideWindow();
	}


public void itemStateChanged(ItemEvent e) {
  Component source = (Component) e.getSource();
	e.getStateChange();
	String name;
	// Maps each button name set in makeDialogPanel to a mode: Replace is 0, Stack is 1, Window is
	// 2. Any other name leaves the mode unchanged.
	if ((name = source.getName()) == "Replace")
    body.newModelMode = 0;
  else if (name == "Stack")
    body.newModelMode = 1;
  else if (name == "Window")
    body.newModelMode = 2;
	}


/**
 * A positive reason reloads both text fields from the body; zero or less only syncs the radio
 * buttons. Mode values other than 0, 1 or 2 change no selection.
 */
public void updateDialogData(int reason) {
	if (!frame.isVisible())
		return;
	if (reason > 0) {
    updatePeriodField.setText(String.valueOf(body.ds_update_period));
    updatePeriodField.setEditable(true);

    modelNameField.setText(String.valueOf(body.model_name));
    modelNameField.setEditable(true);
		}

	if (body.newModelMode == 0)
		replaceButton.setSelected(true);
	else if (body.newModelMode == 1)
		stackButton.setSelected(true);
	else if (body.newModelMode == 2)
		windowButton.setSelected(true);
	}


} // end ControlDialog
