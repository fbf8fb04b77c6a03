/*
 * Shows an information message with a single OK button in a modal Swing dialog. invoke closes any
 * earlier dialog, builds and packs a new one, centres it on the screen and shows it. The call
 * blocks until OK or the window's close control disposes the dialog. The dialog window, content
 * panel and saved position are static, so the latest construction is the one that closeDialog
 * disposes.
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GmsJMessageDialog extends GmsJUserDialog
		implements ActionListener {
	protected GmsJRunUI jui;
	private String message; 
	public static JTextField name_field;
	private static JDialog dialog;
	private static JPanel contentPanel;
	private static int dialogX = 350;
	private static int dialogY = 250;

	public GmsJMessageDialog(GmsRunBody gmsbody, String message) {
		this.message = message;
		makeDialogWindow(gmsbody);
		makeDialogPanel(gmsbody);
		dialog.pack();
		dialog.validate();
		dialog.setResizable(false);
	}

	public static GmsJMessageDialog invoke(GmsJMessageDialog cur,
			GmsRunBody gmsbody, String message) {
		if (cur != null)
			cur.closeDialog();
		GmsJMessageDialog cd = new GmsJMessageDialog(gmsbody, message);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// The dialog is centred from its packed size. For example, a 1280x1024 screen and a
		// 400x120 dialog give (440, 452).
		dialogX = screenSize.width / 2 - dialogSize.width / 2;
		dialogY = screenSize.height / 2 - dialogSize.height / 2;
		dialog.setLocation(dialogX, dialogY);
		dialog.setVisible(true);
		return cd;
	}

	public void closeDialog() {
		Point loc;
		// getLocationOnScreen needs a showing window, so the position is saved only while the
		// dialog is visible.
		if (dialog.isVisible()) {
			loc = dialog.getLocationOnScreen();
			dialogX = loc.x;
			dialogY = loc.y;
		}
		dialog.dispose();
	}

	public String getMessage() {
		return message;
	}

	protected void makeDialogWindow(GmsRunBody gmsbody) {
		java.awt.Frame gmsdialog;

        gmsdialog = gmsbody.getDialogParent();
        // makeDialogPanel replaces the "Confirm" title set here with " Message ". It must run
        // after this method because it adds components to the dialog built here.
        dialog = new JDialog(gmsdialog, "Confirm",true);
        dialog.setBackground(SystemColor.control);
        dialog.getContentPane().setLayout(
        		new FlowLayout(FlowLayout.CENTER, 2, 2));
        dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                Dialog window;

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
		dialog.setTitle(" Message ");

		// Information box
        panel = new JPanel();
		panel.setLayout(new GridLayout(0, 1, 2, 2));
		// Each newline-separated line gets its own centred label. StringTokenizer drops empty
		// lines, and the empty labels above and below pad the text.
		StringTokenizer st = new StringTokenizer(this.message, "\n");
		jui.addJLabel(panel, "", SwingConstants.CENTER);
		while (st.hasMoreTokens()) {
			jui.addJLabel(panel, st.nextToken(), SwingConstants.CENTER);
		}
		jui.addJLabel(panel, "", SwingConstants.CENTER);
		contentPanel.add(panel, BorderLayout.CENTER);

		// Button box
		buttonPanel = new JPanel();
		jui.addJButton(buttonPanel, " OK ", "file_error_ok", this);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Only the OK command closes the dialog, and no response is recorded.
     */
    public void actionPerformed(ActionEvent event) {
        String arg;
        arg = event.getActionCommand();
        if (arg.equals("file_error_ok")) {
            closeDialog();
         }
     }
}
