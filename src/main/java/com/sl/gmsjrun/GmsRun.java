package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsModelCode;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;

//======================================================================

/**
 *  Main applet entry point.
 */

public class GmsRun extends java.applet.Applet {

  public GmsRunUI ui;
  public GmsRunBody body;

private static Applet activeApplet = null;   // marker for only one J/Gms applet


//---- Methods ------------------------------------------------------------------


public GmsRun() {
	}


/** Initialize the applet. */

public void init() {
	initCommon();
	}


/** Initialize the applet with the given body and ui objects. */

public void init(GmsRunBody tbody, GmsRunUI tui) {
	body = tbody;
	ui = tui;
	initCommon();
	}


protected void initCommon() {

	if (activeApplet == null) {
    activeApplet = this;         // limit applet instances to one
 		GMS.setOwnerApplet(this);
		setFont(new Font("Dialog", Font.PLAIN, 10));
	  }
	else {
  	System.out.println("=== Printing ===");
		}

	setLayout(new BorderLayout(0, 0));

	if(ui == null)
		ui = new GmsRunUI();
	ui.processAppletParameters(this);
	if(body == null)
		body = new GmsRunBody();
	body.initialize();
	body.processPropertiesForApplet(this);
	body.processAppletParameters(this);
	ui.setBody(body);
	body.setUI(ui);
	Container container = body.makeMainPanel();
	body.initApplication();
	this.add(container, BorderLayout.CENTER);
	}


public void start() {
	body.startApplication();
	ui.startApplication();
	}


public void stop() {
	ui.stopApplication();
	body.stopApplication();
	if (activeApplet == this) {
	  activeApplet = null;
		}
	}


/**
 * Notify the run panel that it is closed, then destroy the applet.
 */

public void destroy() {
	if (body.runPanel != null)
	  body.runPanel.invokeMessage("panel_closed", body.runPanel);
	super.destroy();
	}


/** Static main().  Main GMS entry point for a Java application. */

public static void main(String args[]) {
	main(args, (GmsRunBody) new GmsRunBody(), (GmsRunUI) new GmsRunUI());
	}


/** Main method.  Take parameters ui and body here. */

public static void main(String args[], GmsRunBody tbody, GmsRunUI tui) {
	if(tui == null)
		tui = new GmsRunUI();
	tui.processMainArguments(args);
	if(tbody == null)
		tbody = new GmsRunBody();
	tbody.initialize();
	tbody.processPropertiesForApplication(args);
	tbody.processMainArguments(args);
	tui.setBody(tbody);
	tbody.setUI(tui);
	Frame frame = tbody.makeMainFrame();
	tbody.initApplication();
	frame.pack();
 	frame.setVisible(true);
	tbody.startApplication();
	}


/////////////////////////////////////////////////////////////////////////
//--- public Java-Scripting methods -----------------------------------//
/////////////////////////////////////////////////////////////////////////


/** Set the screen update period.     */

  public void setUpdatePeriod( int n ) {
    body.invokeMessage("update_period", String.valueOf(n));
  }


/** Set the model name.     */

  public void setModelName( String name ) {
    body.setModelName(name);
  }


/** Set the model.     */

  public void setModel( GmsModelCode gmsmodel ) {
    body.setModel(gmsmodel);
	}


/** Create a new window or frame on the J/Gms screen
    for the named model.     */

  public void newModelWindow( String filename ) {
    body.newModelWindow( filename );
	}


/** Create a new window or frame on the J/Gms screen
    for the given model.     */

  public void newModelWindow( GmsModelCode tmodel ) {
    body.newModelWindow( tmodel );
	}


/** Stack a named model in the current window of the J/Gms screen.     */

  public void stackModel( String filename ) {
    body.stackModel( filename );
	}


/** Stack the given model in the current window of the J/Gms screen.     */

  public void stackModel( GmsModelCode tmodel ) {
    body.stackModel( tmodel );
	}

  public void closeModel() {
    body.closeModel();
	}


  public void invokeMessage( String cmd, Object obj ) {
    body.invokeMessage(cmd, obj);
  }


  public final void invokeMessage( String cmd ) {
    body.invokeMessage(cmd);
  }

}
