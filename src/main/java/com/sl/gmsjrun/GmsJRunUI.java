/*
 * Builds the Swing side of the run program. It wraps each run panel in a JFrame or owned JDialog
 * and fits panels with a zoom/pan popup menu. It also offers helpers that create labeled widgets
 * and add them to a container. It holds one control dialog, one overview panel, and message and
 * confirm dialogs, each created or reused on demand. The dialog calls pass the body stored by
 * setBody, so setBody must come before them.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GmsJOverviewPanel;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsPanelType;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

//======== GmsJRunUI Class ======================================================

/** 
 *  User Interface object for J/Run Panel Program.
 */

public class GmsJRunUI 
	implements GmsRunUIInt {
	
  public GmsRunBody body;
	/**
	 * Button and status panel.
	 */
	protected JPanel       bPanel;  // button and status panel
	/**
	 * Created the first time the dialog is turned on, and kept so later calls reuse it.
	 */
	protected GmsJRunControlDialog control_dialog = null;
  protected GmsJOverviewPanel ov_panel;
  protected GmsJMessageDialog    msg_dialog = null;
  protected GmsJConfirmDialog    confirm_dialog = null;


//---- Methods ------------------------------------------------------------------


/** Store a ref to the application behavior object. */

public void setBody(GmsRunBody bd) {
	body = bd;
	}


/** Process command line arguments. */

public void processMainArguments(String args[]) { 
	}


/** Process applet parameters. */

public void processAppletParameters(Applet applet) { 
	}


//---- Actions ----------------------------------------------------------------


/** Start the application.  */

public void startApplication() {
	}


/** Stop the application.  */

public void stopApplication() {
	// Stopping only hides the control dialog; it keeps the instance.
	setControlDialogState(false);
  }


//----------------------------------------------------------------------------


private boolean modalFlag = false;
public void setModalFlag(boolean modal) {
	modalFlag = modal;
	}
public boolean getModalFlag() {
	return modalFlag;
	}


/**
 * Reuses the run frame's existing window. If it has none, builds a JFrame when no owner is given,
 * or a JDialog owned by tframe whose modality is modalFlag. If a run panel exists, its main panel
 * goes in the center. The window is always stored back into the run frame.
 */
public void makeFrame(GmsRunFrame frame, Frame tframe) {
	Container mainpanel;
	Window window;
	if (frame == null)
		return;                                                            
	window = frame.getWindow();
	if (window == null) {
    if (tframe == null) {
			window = new JFrame();
	}
	else {
			window = (Window) new JDialog(tframe, modalFlag);
			}
		}


  if (frame.getRunPanel() != null) {
		mainpanel = frame.getRunPanel().getMainPanel();
	// The JFrame's close button does nothing by itself; the JDialog keeps Swing's default close
	// behavior.
	if (window instanceof JFrame) {
    ((JFrame) window).getContentPane().add(mainpanel, "Center");
		((JFrame) window).setDefaultCloseOperation(
			WindowConstants.DO_NOTHING_ON_CLOSE);
	}
	else {
    ((JDialog) window).getContentPane().add(mainpanel, "Center");
	  }
	}
	frame.setFrame(window);
	}


/** Assemble the panels in a frame.  Add panels to the frame
 *  and add popup menus to the panels. */

public void makePanels(GmsRunPanel tpanel) {
	// One scroll panel serves both panel roles given to setPanels. Its popup sends menu commands
	// to tpanel.
	GmsJScrollPanel panel = new GmsJScrollPanel(2,2);
	Object popup = addPopupMenus(panel, tpanel);
	tpanel.setPanels(panel, panel);
	tpanel.setPopup(popup);
	}


/** Create and layout the label.   */

public JLabel addJLabel(Container panel, String label, int alignment) {
  JLabel jlabel = new JLabel(label, alignment);
  panel.add(jlabel); 
  return jlabel;
	}


/** Create and layout the label.   */

public JLabel addJLabel(Container panel, String label) {
	return addJLabel(panel, label, SwingConstants.LEFT);
	}


/** Create and layout a button.   */

public JButton addJButton(Container panel, String label, String cmd, ActionListener li ) {
  JButton button = new JButton(label);
  button.setActionCommand(cmd);
  button.addActionListener(li);
  panel.add(button);
	return button;
  }


/** Create and layout a checkbox.  If not used in a ButtonGroup, acts like a switch. */

public JCheckBox addJCheckBox( Container panel, String label, 
     boolean state, ItemListener li, String name ) {
	JCheckBox checkbox = new JCheckBox(label, state);
	checkbox.addItemListener(li);
	checkbox.setName(name);
	panel.add(checkbox);
	return checkbox;
	}


/** Create and layout a radiobutton.  Is mutually exclusive in a ButtonGroup. */

public JRadioButton addJRadioButton( Container panel, String label,
	 boolean state, ButtonGroup bg, ItemListener li, String name ) {
	JRadioButton radio = new JRadioButton(label, state);
	radio.addItemListener(li);
	radio.setName(name);
	bg.add(radio);
  panel.add(radio);
	return radio;
	}


/** Create a text edit field with the string L&F */

public JTextField addJTextEditField(Container panel,
          String initialValue, String fieldName, GmsRunPanel runPanel) {
  // Twenty columns wide. When Enter is pressed, the run panel gets the event together with
  // fieldName, so one handler can tell the fields apart.
  JTextField textField = new JTextField(initialValue, 20);
  panel.add(textField);
  textField.setEditable(true);
  textField.addActionListener(new TextActionListener(fieldName, runPanel));
  return textField;
	}


/** Inner class to handle text field events. */

public class TextActionListener implements ActionListener {

	private String fieldName;
	private GmsRunPanel runPanel;

	public TextActionListener(String tName, GmsRunPanel tPanel) {
		fieldName = tName;
		runPanel = tPanel;
		}

	// forwards the event to the run panel with the field name
  public void actionPerformed(ActionEvent e) {
			runPanel.textActionPerformed(e, fieldName);
	}
}


// addPopupMenus

public Object addPopupMenus( Container w, ActionListener li ) {
	// Returns null with no container. doPopup then ignores that popup.
	if (w==null)
		return null;
	JPopupMenu menu = new JRunPopupMenu(li);  
	w.add(menu);
  return menu;
	}


// popupMenuReceiver

public void doPopup(Object obj, MouseEvent e, String cmd) {
  if ( obj == null )
	  return;
	JPopupMenu menu = (JPopupMenu) obj;
	// The event source must be a GmsJPanel. Pan and 100 % are enabled only when that panel has a
	// view matrix.
	boolean hasView = ((GmsJPanel) e.getSource()).getViewMatrix() != null;
	((JRunPopupMenu) menu).panItem.setEnabled(hasView);
	((JRunPopupMenu) menu).resetViewItem.setEnabled(hasView);
	Point p = e.getPoint();
	// The menu opens a little above and left of the click: a click at (100, 50) shows it at (80,
	// 40).
	menu.show((Component) e.getSource(), p.x - 20, p.y - 10);
	return;
	}


/** Class to implement the popup menus in JPanels */

class JRunPopupMenu extends JPopupMenu {
	public JMenuItem panItem;
	public JMenuItem resetViewItem;
	
	public JRunPopupMenu(ActionListener li) {
		createItem("Zoom In", "zoominout_mode", li);
		createItem("Zoom Out", "zoomout_mode", li);
		createItem("Zoom Rect", "zoomrect_mode", li);
		panItem = createItem("Pan", "pan_grabber_mode", li);
		resetViewItem = createItem("100 %", "reset_view", li);
		}

  private JMenuItem createItem(String label, String cmd, ActionListener li) {
 		JMenuItem item;
 		item = new JMenuItem(label);
   	item.setActionCommand(cmd);
   	item.addActionListener(li);
   	add(item);
		return item;
		}
	}


//---------------------------------------------------------------------------


public void setControlDialogState(boolean state) {
	// True creates the dialog or shows it again and keeps the result. False hides the dialog if
	// one exists; it does not dispose it.
	if (state) {
		control_dialog = GmsJRunControlDialog.invoke(control_dialog, body);
		}
	else {
		if (control_dialog != null) 
			control_dialog.closeDialog();
		}
	}


/**
 * Does nothing until the control dialog has been created.
 */
public void updateControlDialog(int reason) {
	if (control_dialog != null)                                 
    control_dialog.updateDialogData(reason);
	}


public void invokeOverviewWindow(GmsPanelType panel, double pct, boolean scroll) {
  ov_panel = new GmsJOverviewPanel((GmsJPanel) panel, pct, scroll);
	}


public void closeOverviewWindow() {
  if ( ov_panel != null ) {
    // Disposes the overview's top window if there is one, then drops the reference, so
    // redrawOverviewPanel does nothing until the next invoke.
    Window w = ((GmsJOverviewPanel) ov_panel).getTopWindow();
    if ( w != null )
      w.dispose();
    ov_panel = null;
  }
}


/** Repaint overview window display. */

public void redrawOverviewPanel() {
  if ( ov_panel != null )
    if (ov_panel.isVisible())
      ov_panel.redrawGms();
	}


public void invokeMessageDialog(String message) {
  // Keeps the returned dialog so the next call can pass it back to invoke.
  msg_dialog = GmsJMessageDialog.invoke(msg_dialog, body, message);
}


public int invokeConfirmDialog(String message) {
  confirm_dialog = GmsJConfirmDialog.invoke(confirm_dialog, body, message);
  // The response is read from the dialog that invoke returns.
  return confirm_dialog.getResponse();
}


public void raiseWindow( Window w ) {
	if (w == null)
		return;
	// A frame is restored from its minimized state first; toFront alone would not do that.
	if (w instanceof Frame) {
    ((Frame) w).setState( Frame.NORMAL );
		}
	w.toFront();
	}


} // end GmsJRunUI class
