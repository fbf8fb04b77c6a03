/*
 * Declares the operations the runner calls on its user interface layer: start-up argument
 * handling, building frames and panels, popup menus, and the control, overview, message and
 * confirm dialogs; GmsRunUI implements it with AWT components.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GmsPanelType;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public interface GmsRunUIInt  {
  public void setBody(GmsRunBody rb);
  public void processMainArguments(String args[]);
  public void processAppletParameters(Applet app);
  public void startApplication();
  public void stopApplication();
  public void makeFrame(GmsRunFrame rf, Frame main_frame);
  public void makePanels(GmsRunPanel rp);
  /**
   * Returns an opaque popup handle that the caller keeps and later passes back to doPopup.
   */
  public Object addPopupMenus(Container c, ActionListener ac);
  public void doPopup(Object pm, MouseEvent evt,
            String state_cmd_names);
  public void setControlDialogState(boolean open);
  public void updateControlDialog(int mod_index);
  public void invokeOverviewWindow(GmsPanelType gp, double scale, boolean fullview);
  public void closeOverviewWindow();
  public void redrawOverviewPanel();
  public void invokeMessageDialog(String message);
  public int invokeConfirmDialog(String message);
  public void raiseWindow(Window w);
}
