/*
 * Builds and shows a modal about box for the application managed by a GmsRtViewAppManager. The
 * constructor stores the manager, then makeDialogPanel fills a grid with labels taken from it:
 * name, notice lines, version, configuration, build, media, data source descriptions and legal
 * text. These sit to the right of a logo painted in the panel's top-left corner. The dialog is
 * shown at the end of the constructor, and the OK button's action command routes back through
 * actionPerformed to dispose it.
 */
package com.sl.gmsjrtview;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Class that contains the dialog panel for listing copyright information.
 */
public class GmsJRtViewAboutDialog extends JDialog
									implements ActionListener {

	private JPanel dialogPanel;

	protected JButton b_ok;
	/**
	 * Supplies every string, image and data source shown. It must be set before makeDialogPanel
	 * runs, since both the layout code and the panel's paint method read it.
	 */
	protected GmsRtViewAppManager owner;

	public GmsJRtViewAboutDialog(GmsRtViewAppManager enclosing) {

		super(enclosing.getDialogParent(),
				enclosing.getResourceString("d_About_Title"), true);

		owner = enclosing;

		makeDialogPanel();

		getContentPane().add(dialogPanel, BorderLayout.CENTER);

		pack();
		validate();

		setLocation(150, 150);
		setResizable(false);
		// The dialog is modal, so this call blocks until the dialog is hidden or disposed, and the
		// constructor only returns after the user closes it.
		setVisible(true);

	}

	private void makeDialogPanel() {

		dialogPanel = new JPanel() {
			public void paint(Graphics g) {
				// Children are painted first, then the logo is drawn on top at (10,10). The
				// 150-pixel left inset given to column 1 below keeps the text clear of it.
				super.paint(g);

				// Draw the logo image in our panel.
				Image image = owner.getBigLogoImage();
				if (image != null) g.drawImage(image, 10, 10, this);

			}
		};
		dialogPanel.setLayout(new GridBagLayout());

		GridBagConstraints g = new GridBagConstraints();
		g.anchor = GridBagConstraints.WEST;

		g.gridx = 1;
		g.gridy = 0;
		g.insets = new Insets(10, 150, 0, 5);

		String appName = owner.getAppName(true);

		// When derivInfo is non-null, its slots are read by index: 0 joins the title, 1 is the
		// version, 4 and 5 are its suffixes, and 3 is the configuration.
		String [] derivInfo = owner.getDerivInfo();
		if (derivInfo != null)
			appName += " - " + derivInfo[0];
		JLabel label = new JLabel(appName);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		g.insets = new Insets(0, 150, 0, 5);
		g.gridx = 1;
		// RELATIVE places each later add in the row below the previous one, so the order of add
		// calls is the order on screen.
		g.gridy = GridBagConstraints.RELATIVE;

		String noticeLine = owner.gett9hgirypoc();
		if (noticeLine != null)
			label = new JLabel(noticeLine);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		noticeLine = owner.get2t9hgirypoc();
		if (noticeLine != null)
			label = new JLabel(noticeLine);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		JLabel label2 = new JLabel("Copyright (c) 2001-2019 Example Software Ltd. All Rights Reserved.");
		label2.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label2, g);

		// Version
		String version = null;
		// The micro version is appended only when a release type exists. For example, version 5.0,
		// release beta and micro 2 give "5.0 beta 2", while a null release type gives just "5.0".
		if (derivInfo == null) {
			version = owner.getVersionNumber();
			String releaseType = owner.getReleaseType();
			if (releaseType != null) {
				version += " " + releaseType;
				String microVersion = owner.getMicroVersion();
				if (microVersion != null)
					version += " " + microVersion;
			}
		}
		else {
			version = derivInfo[1];
			if (derivInfo[4] != null) {
				version += " " + derivInfo[4];
				if (derivInfo[5] != null)
					version += " " + derivInfo[5];
			}
		}
		label = new JLabel(owner.getResourceString("d_About_Label_VersionNumber") + version);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		// Configuration
		String config = (derivInfo == null ? owner.getConfiguration() : derivInfo[3]);
		label = new JLabel(owner.getResourceString("d_About_Label_Configuration") + config);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		// Build Number
		String buildNumber = owner.getBuildNumber();
		label = new JLabel(owner.getResourceString("d_About_Label_BuildNumber") + buildNumber);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		// Media
		String media = owner.getMedia();
		if (media != null) {
			label = new JLabel(owner.getResourceString("d_About_Label_Media") + media);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			dialogPanel.add(label, g);
		}

		// "Available Data Sources" heading
		label = new JLabel(" ");
		dialogPanel.add(label, g);
		label = new JLabel(owner.getResourceString("d_About_Label_AvailableDataSources"));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		dialogPanel.add(label, g);

		// Available Data Sources
		Enumeration dsEnum = owner.getDataSources();
		while (dsEnum.hasMoreElements()) {
			GmsRtViewDs ds = (GmsRtViewDs)dsEnum.nextElement();
			String dsDesc = ds.getDsDescription();
			// Null or empty descriptions produce no row; the others are indented by five spaces.
			if (dsDesc != null && !dsDesc.equals("")) {
				label = new JLabel("     " + dsDesc);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				dialogPanel.add(label, g);
			}
		}

		// Extra space
		label = new JLabel(" ");
		dialogPanel.add(label, g);

		// Third notice line
		g.insets = new Insets(0, 5, 0, 5);
		label2 = new JLabel(owner.gett9catnoctuoba());
		// From here on, rows start at column 0 and span both columns with a 5-pixel left inset, so
		// they run under the logo area. These constraints carry over to every later add.
		g.gridx = 0;
		g.gridwidth = 2;
		g.anchor = GridBagConstraints.WEST;
		dialogPanel.add(label2, g);

		// Extra space
		label = new JLabel(" ");
		dialogPanel.add(label, g);

		Font f1 = label.getFont();
		// Plain font one point smaller than the default label font, used for the fine-print rows
		// below.
		Font f2 = new Font(f1.getName(), Font.PLAIN, f1.getSize() - 1);

		// Jide label
		label = new JLabel(owner.getResourceString("d_About_Label_Jide"));
		label.setFont(f2);
		dialogPanel.add(label, g);

		// Extra space
		label = new JLabel(" ");
		dialogPanel.add(label, g);

		// Limitations on Use
		label2 = new JLabel("Limitations On Use: Use, duplication, or disclosure by the U.S. Government is subject to restrictions as set ");
		label2.setFont(f2);
		dialogPanel.add(label2, g);
		label = new JLabel("forth in the Technical Data - Commercial Items clause at DFARS 252.227-7015, the Rights in Data - General clause");
		label.setFont(f2);
		dialogPanel.add(label, g);
		label = new JLabel("at FAR 52.227-14, and any other applicable provisions of the DFARS, FAR, or the NASA FAR supplement.");
		label.setFont(f2);
		dialogPanel.add(label, g);

		// "OK" Button
		b_ok = new JButton(owner.getResourceString("d_About_Button_OK"));
		b_ok.addActionListener(this);
		b_ok.setActionCommand("ok");
		// Making OK the default button lets Enter close the dialog through the same action path as
		// a click.
		this.getRootPane().setDefaultButton(b_ok);
		g.anchor = GridBagConstraints.CENTER;
		g.insets = new Insets(5, 5, 5, 5);
		dialogPanel.add(b_ok, g);

	}

	public void actionPerformed(ActionEvent e) {

		String command = e.getActionCommand();

		// Only the "ok" command is handled. dispose closes the modal dialog and lets the
		// constructor's setVisible call return.
		if (command.equals("ok")) {
			dispose();
		}

	}

}
