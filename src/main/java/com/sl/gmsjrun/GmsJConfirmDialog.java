/*
 * Asks Yes/No/Cancel in a modal Swing JDialog and keeps the chosen answer. invoke closes any
 * earlier dialog, builds a new one, centres it on the screen and shows it. setVisible blocks until
 * the dialog is disposed, after which getResponse gives the answer. The dialog, its content panel
 * and its position are static and shared by every instance.
 */
package com.sl.gmsjrun;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class GmsJConfirmDialog extends GmsJUserDialog 
		implements ActionListener {
	protected GmsJRunUI jui;
	/**
	 * Closing the window with its frame control disposes it without setting this field, so the
	 * answer is then CANCEL.
	 */
	private int response = CANCEL;
	private String message; 
	private static JDialog dialog;
	private static JPanel contentPanel;
	private static int dialogX = 350;
	private static int dialogY = 250;

	public static final int CANCEL = 0;
	public static final int NO = 1;
	public static final int YES = 2;

	public GmsJConfirmDialog(GmsRunBody gmsbody, String message) {
		this.message = message;
		makeDialogWindow(gmsbody);
		makeDialogPanel(gmsbody);
		dialog.pack();
		dialog.validate();
		dialog.setResizable(false);
		response = CANCEL;
	}

	public static GmsJConfirmDialog invoke(GmsJConfirmDialog cur,
			GmsRunBody gmsbody, String message) {
		if (cur != null)
			cur.closeDialog();
		GmsJConfirmDialog cd = new GmsJConfirmDialog(gmsbody, message);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// The dialog is already packed, so its size is known. For example, an 800x600 screen and a
		// 200x100 dialog give the location (300, 250).
		dialogX = screenSize.width / 2 - dialogSize.width / 2;
		dialogY = screenSize.height / 2 - dialogSize.height / 2;
		dialog.setLocation(dialogX, dialogY);
		dialog.setVisible(true);
		return cd;
	}

	public void closeDialog() {
		Point loc;
		// Only a showing dialog has a screen location to read; getLocationOnScreen throws
		// otherwise.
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
        dialog = new JDialog(gmsdialog, "Confirm",true);
        dialog.setBackground(SystemColor.control);
        dialog.getContentPane().setLayout(
        		new FlowLayout(FlowLayout.CENTER, 2, 2));
        dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                Dialog window;

                // JDialog extends java.awt.Dialog, so this cast holds for the source window.
                window = (Dialog) ( event.getSource() );
				window.dispose();
            }
        });
    }

    protected void makeDialogPanel(GmsRunBody gmsbody) {
    	JPanel buttonPanel;
    	JPanel panel;

    	jui = (GmsJRunUI) gmsbody.ui;
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout(0, 0));
        dialog.getContentPane().add(contentPanel);
		dialog.setTitle(" Confirm ");

		// Information box
        panel = new JPanel();
		panel.setLayout(new GridLayout(0, 1, 2, 2));
		// StringTokenizer skips empty tokens, so consecutive newlines produce no blank rows. Each
		// remaining line gets one label in a single-column grid.
		StringTokenizer st = new StringTokenizer(this.message, "\n");
		jui.addJLabel(panel, "", SwingConstants.CENTER);
		while (st.hasMoreTokens()) {
			jui.addJLabel(panel, st.nextToken(), SwingConstants.CENTER);
		}
		contentPanel.add(panel, BorderLayout.CENTER);
		// The trailing padding label still shows even though it is added after the panel is
		// placed, because pack and validate run later in the constructor.
		jui.addJLabel(panel, "", SwingConstants.CENTER);

		// Button box
		buttonPanel = new JPanel();
		jui.addJButton(buttonPanel, " Yes ", "file_save_yes", this);
		jui.addJButton(buttonPanel, " No ", "file_save_no", this);
		jui.addJButton(buttonPanel, " Cancel ", "file_save_cancel", this);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Unknown commands are ignored and the dialog stays open.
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
