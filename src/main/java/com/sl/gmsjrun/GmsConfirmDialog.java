/*
 * Asks a Yes/No/Cancel question in a modal AWT dialog and records which button closed it. invoke
 * closes any earlier dialog, builds a new one, centres it and shows it. Because the dialog is
 * modal, setVisible blocks until the dialog is disposed, so getResponse called afterwards gives
 * the answer. The window and content panel are static, so each construction replaces the dialog
 * that every instance refers to.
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class GmsConfirmDialog extends GmsUserDialog implements ActionListener {
	/**
	 * The response stays CANCEL when the user closes the window with its frame control, because
	 * that path disposes the dialog without setting a response.
	 */
	private int response = CANCEL;
	private String message; 
	protected GmsRunUI rui;
	private static Dialog dialog;
	private static Panel contentPanel;
	private static int dialogX = 350;
	private static int dialogY = 250;

	public static final int CANCEL = 0;
	public static final int NO = 1;
	public static final int YES = 2;

	public GmsConfirmDialog(GmsRunBody gmsbody, String message) {
		this.message = message;
		makeDialogWindow(gmsbody);
		makeDialogPanel(gmsbody);
		dialog.pack();
		dialog.validate();
		dialog.setResizable(false);
		response = CANCEL;
	}

	public static GmsConfirmDialog invoke(GmsConfirmDialog cur,
			GmsRunBody gmsbody, String message) {
		if (cur != null)
			cur.closeDialog();
		GmsConfirmDialog cd = new GmsConfirmDialog(gmsbody, message);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// The dialog is centred on the whole screen after pack has sized it. For example, a
		// 1920x1080 screen and a 300x150 dialog give x = 960 - 150 = 810 and y = 540 - 75 = 465.
		dialogX = screenSize.width / 2 - dialogSize.width / 2;
		dialogY = screenSize.height / 2 - dialogSize.height / 2;
		dialog.setLocation(dialogX, dialogY);
		dialog.setVisible(true);
		return cd;
	}

	public void closeDialog() {
		Point loc;
		// getLocationOnScreen throws IllegalComponentStateException when the dialog is not
		// showing, so the last position is recorded only while it is visible.
		if (dialog.isVisible()) {
			loc = dialog.getLocationOnScreen();
			dialogX = loc.x;
			dialogY = loc.y;
		}
		dialog.dispose();
	}

	public int getResponse() {
		return response;
	}

	protected void makeDialogWindow(GmsRunBody gmsbody) {
		java.awt.Frame gmsdialog;

        gmsdialog = gmsbody.getDialogParent();
        dialog = new java.awt.Dialog(gmsdialog, "Confirm",true);
        dialog.setBackground(SystemColor.control);
        dialog.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 5));
        dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                Dialog window;

                window = (Dialog) ( event.getSource());
				window.dispose();
            }
        });
    }

    protected void makeDialogPanel(GmsRunBody gmsbody) {
    	Panel buttonPanel;
    	Panel panel;

    	rui = (GmsRunUI) gmsbody.ui;
		contentPanel = new Panel();
		contentPanel.setLayout(new BorderLayout(0, 0));
		dialog.add(contentPanel);
		dialog.setTitle("Confirm");

		// Information box
        panel = new Panel();
		panel.setLayout(new GridLayout(0, 1, 2, 2));
		// StringTokenizer returns no empty tokens, so consecutive newlines produce no blank rows.
		// The empty labels before and after pad the text, and the zero-row GridLayout gives one
		// label per row.
		StringTokenizer st = new StringTokenizer(this.message, "\n");
		rui.addLabel(panel, "", Label.CENTER);
		while (st.hasMoreTokens()) {
			rui.addLabel(panel, st.nextToken(), Label.CENTER);
		}
		rui.addLabel(panel, "", Label.CENTER);
		contentPanel.add(panel, BorderLayout.CENTER);

		// Button box
		buttonPanel = new Panel();
		// actionPerformed matches these command strings, not the button labels.
		rui.addButton(buttonPanel, " Yes ", "file_save_yes", this);
		rui.addButton(buttonPanel, " No ", "file_save_no", this);
		rui.addButton(buttonPanel, " Cancel ", "file_save_cancel", this);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Each button command sets its response and closes the dialog. Any other command is ignored
     * and leaves the dialog open.
     */
    public void actionPerformed(ActionEvent event) {
        String arg;
        arg = event.getActionCommand();
        if (arg.equals("file_save_cancel")) {
        	response = CANCEL;
            closeDialog();
         } else if (arg.equals("file_save_no")) {
         	response = NO;
            closeDialog();
         } else if (arg.equals("file_save_yes")) {
         	response = YES;
            closeDialog();
         }
     }
}
