/*
 * Builds the AWT user interface for the run-time viewer. It wraps a GmsRunFrame in a window and
 * gives a GmsRunPanel its scroll panel and zoom/pan popup menu. It also offers helpers that add
 * widgets wired to listeners, and opens or closes the control, overview, message and confirm
 * dialogs. The body set through setBody is handed to each dialog factory, so it should be set
 * before any dialog is opened. Each dialog field keeps the instance returned by the latest invoke
 * call, so the next call passes that dialog back.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GmsOverviewPanel;
import com.sl.gmsjrt.GmsPanel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsScrollPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class GmsRunUI implements GmsRunUIInt {

  /**
   * Passed to the control, message and confirm dialog factories; null until setBody is called.
   */
  public GmsRunBody body;
  protected Panel bPanel;
  protected GmsRunControlDialog control_dialog = null;
  protected GmsOverviewPanel ov_panel;
  protected GmsMessageDialog msg_dialog = null;
  protected GmsConfirmDialog confirm_dialog = null;

  public GmsRunUI()
  {
  }

  public void setBody(GmsRunBody rb) { body = rb; }

  public void processMainArguments(String args[]) {}

  public void processAppletParameters(Applet app) {}

  public void startApplication() {}

  public void stopApplication()
  {
    // Closes the control dialog when the application stops; nothing happens if it was never
    // opened.
    setControlDialogState(false);
  }

  public void makeFrame(GmsRunFrame rf, Frame main_frame)
  {
    if (rf == null) return;
    Window frm = rf.getWindow();
    // Reuses the window the frame already has; otherwise it creates a top-level Frame when there
    // is no main frame, or a Dialog owned by the main frame.
    if (frm == null) {
      if (main_frame == null) frm = new Frame();
      else {
        Dialog dlg = new Dialog(main_frame);
        frm = dlg;
      }
    }
    if (rf.getRunPanel() != null)
    {
      frm.add(rf.getRunPanel().getMainPanel(), BorderLayout.CENTER);
    }
    frm.setBackground(SystemColor.control);
    // Hands the window back, so the frame holds it whether it was reused or created here.
    rf.setFrame(frm);
  }

  public void makePanels(GmsRunPanel rp)
  {
    // scroll panel serves as both panels and carries the popup menu
    GmsScrollPanel sp = new GmsScrollPanel(2,2);
    // The run panel is the popup's ActionListener, so menu commands such as zoomrect_mode arrive
    // at it.
    Object pm = addPopupMenus(sp,rp);
    rp.setPanels(sp,sp);
    rp.setPopup(pm);
  }

  public Label addLabel(Container cont, String name, int alignment)
  {
    Label l = new Label(name, alignment);
    cont.add(l);
    return l;
  }

  public Label addLabel(Container cont, String name)
  {
    return addLabel(cont, name, Label.LEFT);
  }

  public Button addButton(Container cont, String name,
              String cmd, ActionListener al) {
    Button b = new Button(name);
    b.setActionCommand(cmd);
    b.addActionListener(al);
    cont.add(b);
    return b;
  }

  public Checkbox addCheckbox(Container cont, String name,
        boolean on, ItemListener il, String cmd) {
    Checkbox cb = new Checkbox(name, on);
    cb.addItemListener(il);
    // AWT checkboxes carry no action command, so the command string is kept as the component name
    // for the listener to read.
    cb.setName(cmd);
    cont.add(cb);
    return cb;
  }

  public Checkbox addRadioButton(Container cont, String name,
              boolean on, CheckboxGroup cbg, ItemListener il, String cmd)
  {
    Checkbox cb = new Checkbox(name, cbg, on);
    cb.addItemListener(il);
    cb.setName(cmd);
    cont.add(cb);
    return cb;
  }

  public TextField addTextEditField(Container cont, String val, String cmd,
                GmsRunPanel rp)
  {
    // Twenty columns wide; pressing Enter fires an ActionEvent that the listener forwards to the
    // run panel together with cmd.
    TextField tf = new TextField(val,20);
    cont.add(tf);
    tf.setEditable(true);
    tf.addActionListener(
      new TextActionListener(cmd,rp));
    return tf;
  }

  /**
   * Binds one command string to a run panel, so several fields can share the panel's
   * textActionPerformed and still be told apart.
   */
  public class TextActionListener implements ActionListener {
    private String command;
    private GmsRunPanel panel;
    public TextActionListener(String cmd, GmsRunPanel gp) {
      command = cmd;
      panel = gp;
    }
    public void actionPerformed(ActionEvent e) {
      panel.textActionPerformed(e,command);
    }
  }

  public Object addPopupMenus(Container c, ActionListener ac)
  {
    if (c == null)
      return null;
    RunPopupMenu pop = new RunPopupMenu(ac);
    c.add(pop);
    return pop;
  }

  public void doPopup(Object pm, MouseEvent evt,
          String state_cmd_names)
  {
    if (pm == null) return;
    RunPopupMenu rpm = (RunPopupMenu)pm;
    // pm must be the RunPopupMenu from addPopupMenus and the event source a GmsPanel, or these
    // casts throw ClassCastException.
    GmsPanel gp = (GmsPanel)evt.getSource();
    // Pan and 100 % need a view matrix, so they are disabled while the panel has none.
    boolean enable = gp.getViewMatrix() != null;
    rpm.panItem.setEnabled(enable);
    rpm.resetViewItem.setEnabled(enable);
    Point p = evt.getPoint();
    // Shown slightly up and left of the click: a click at (100, 50) opens the menu at (80, 40).
    rpm.show((Component)evt.getSource(), p.x-20, p.y-10);
  }

  class RunPopupMenu extends PopupMenu {
    /**
     * Kept as fields so doPopup can enable or disable these two items on each popup.
     */
    public MenuItem panItem,
                    resetViewItem;
    public RunPopupMenu(ActionListener obj) {
      addMenuItem("Zoom In","zoominout_mode",obj);
      addMenuItem("Zoom Out","zoomout_mode",obj);
      addMenuItem("Zoom Rect","zoomrect_mode",obj);
      panItem = addMenuItem("Pan","pan_grabber_mode",obj);
      resetViewItem = addMenuItem("100 %","reset_view",obj);
    }
    private MenuItem addMenuItem(String innerText, String cmdText, ActionListener anObject) {
      MenuItem mi = new MenuItem(innerText);
      mi.setActionCommand(cmdText);
      mi.addActionListener(anObject);
      add(mi);
      return mi;
    }
  }

  public void setControlDialogState(boolean open) {
    if (open) {
      // invoke receives the current dialog, possibly null, and its result is kept for the next
      // call.
      control_dialog = GmsRunControlDialog.invoke(control_dialog,body);
    }
    else {
      // The reference is kept after closing, so a later open hands the same dialog back to invoke.
      if (control_dialog != null)
        control_dialog.closeDialog();
    }
  }
  public void updateControlDialog(int mod_index) {
    if (control_dialog != null)
      control_dialog.updateDialogData(mod_index);
  }

  public void invokeOverviewWindow(GmsPanelType gp, double scale, boolean fullview)
  {
    ov_panel = new GmsOverviewPanel((GmsPanel)gp,scale,fullview);
  }

  public void closeOverviewWindow()
  {
    // Disposing the top-level window and clearing the field makes redrawOverviewPanel do nothing
    // until the next invokeOverviewWindow.
    if (ov_panel != null) {
      Window wn = ov_panel.getTopWindow();
      if (wn != null) wn.dispose();
      ov_panel = null;
    }
  }

  public void redrawOverviewPanel()
  {
    // Skips the redraw when no overview panel exists or it is hidden.
    if (ov_panel != null && ov_panel.isVisible())
      ov_panel.redrawGms();
  }

  public void invokeMessageDialog(String message)
  {
    msg_dialog = GmsMessageDialog.invoke(msg_dialog,body,message);
  }

  public int invokeConfirmDialog(String message)
  {
    confirm_dialog = GmsConfirmDialog.invoke(confirm_dialog,body,message);
    // The answer is read from the dialog that invoke returned.
    return confirm_dialog.getResponse();
  }

  public void raiseWindow(Window w) {
    if (w == null) return;
    w.toFront();
  }

}
