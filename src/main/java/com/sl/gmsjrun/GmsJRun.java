/*
 * Starts the runtime either as a Swing applet or as a standalone application, wiring a UI object
 * and a body object together and passing model work to the body. Both paths follow the same order:
 * process parameters, initialize the body, link UI and body both ways, build the main panel or
 * frame, then initialize and start the application.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsModelCode;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class GmsJRun extends JApplet  {
	public GmsJRunUI ui;
	public GmsRunBody body;
	private static JApplet activeApplet = null;

	public void init() {
		initCommon();
	}

	public void init(GmsRunBody gmsbody, GmsJRunUI jui) {
		body = gmsbody;
		ui = jui;
		initCommon();
	}
 
	protected void initCommon() {
		Container container;

		// The first applet becomes the owner registered with GMS and gets the default font. Any
		// later applet initialized while an owner is active only prints a notice.
		if (activeApplet == null) {
			activeApplet = this;
			GMS.setOwnerApplet(this);
			setFont(new Font("Dialog", Font.PLAIN, 10));
		} else {
			System.out.println("=== Printing ===");
		}

		getContentPane().setLayout(new BorderLayout(0, 0));

		// Objects supplied through init(GmsRunBody, GmsJRunUI) are kept; otherwise default ones
		// are created.
		if (ui == null) {
			ui = new GmsJRunUI();
		}
		ui.processAppletParameters(this);

		if (body == null) {
			body = new GmsRunBody();
		}
		body.initialize();
		body.processPropertiesForApplet(this);
		body.processAppletParameters(this);

		ui.setBody(body);
		body.setUI(ui);

		container = body.makeMainPanel();
		getContentPane().add(container, BorderLayout.CENTER);
		body.initApplication();
	}

	public void start() {
		body.startApplication();
		ui.startApplication();
	}

	public void stop() {
		ui.stopApplication();
		body.stopApplication();
		// Clearing the owner lets the next applet to be initialized claim it.
		activeApplet = null;
	}
 
	public void destroy() {
		if (body.runPanel != null) {
			body.runPanel.invokeMessage("panel_closed", body.runPanel);
		}
		super.destroy();
	}
 
	public static void main(String args[]) {
		main(args, new GmsRunBody(), new GmsJRunUI());
	}

	/**
	 * Null arguments are replaced with defaults. The frame is packed and shown before the body is
	 * started.
	 */
	public static void main(String args[], GmsRunBody gmsbody,
			GmsJRunUI jui) {
		JFrame frame;

		if (jui == null) {
			jui = new GmsJRunUI();
		}
		jui.processMainArguments(args);

		if (gmsbody == null) {
			gmsbody = new GmsRunBody();
		}
		gmsbody.initialize();
		gmsbody.processPropertiesForApplication(args);
		gmsbody.processMainArguments(args);

		jui.setBody(gmsbody);
		gmsbody.setUI(jui);

		frame = (JFrame) gmsbody.makeMainFrame();
		gmsbody.initApplication();
		frame.pack();
		frame.setVisible(true);
		gmsbody.startApplication();
	}

	/**
	 * The period is sent as its decimal string; for example, 30 becomes "30".
	 */
	public void setUpdatePeriod(int seconds) {
		body.invokeMessage("update_period", String.valueOf(seconds));
	}

	public void setModelName(String name) {
		body.setModelName(name);
	}

	public void setModel(GmsModelCode model) {
		body.setModel(model);
	}

	public void newModelWindow(String name) {
		body.newModelWindow(name);
	}

	public void newModelWindow(GmsModelCode model) {
		body.newModelWindow(model);
	}

	public void stackModel(String name) {
		body.stackModel(name);
	}

	public void stackModel(GmsModelCode model) {
		body.stackModel(model);
	}

	public void closeModel() {
		body.closeModel();
	}

	public void invokeMessage(String name, Object object) {
		body.invokeMessage(name, object);
	}

	public final void invokeMessage(String name) {
		body.invokeMessage(name);
	}
}
