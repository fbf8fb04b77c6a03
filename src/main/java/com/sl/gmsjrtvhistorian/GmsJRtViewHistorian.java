/*
 * Starts the historian as a standalone program. In a headless environment it hands off to the
 * daemon entry point. Otherwise it builds a Swing UI object and a historian body, passes the
 * command-line arguments to both, links them to each other, then makes a main panel or a main
 * frame before initializing and starting the application. The choice between panel and frame reads
 * the nogui and display-server flags, so it comes after argument processing.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrtview.GmsJRtView;
import com.sl.gmsjrtview.GmsRtViewAppManager;

import java.awt.GraphicsEnvironment;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public class GmsJRtViewHistorian extends JApplet
{

  public static void main(String[] args)
  {
    GmsRtViewHistorianBody body;
    // throw historian in nogui mode if headless env, this uses GmsJRtViewHistorianDaemonUI
    // which stubs all UI calls
    if (GraphicsEnvironment.isHeadless())
    {
      // Control returns right after this, so none of the Swing setup below runs without a display.
      GmsJRtViewHistorianDaemon.main(args);
      return;
    }
    GmsRtViewAppManager.redirCheck(args);
    System.out.println("");

    GmsJRtView.MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
    if (GmsJRtView.MAC_OS_X)
    {
      GmsJRtView.initMacLAF(args, "javax.swing.plaf.metal.MetalLookAndFeel");
    }
    else
    {
      // Turns off lightweight popups, so Swing menus and popups are made as heavyweight windows.
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    }

    GmsJRtViewHistorianUI rtvUI = new GmsJRtViewHistorianUI();
    rtvUI.processMainArguments(args);

    body = new GmsRtViewHistorianBody();
    body.initialize();
    body.processPropertiesForApplication(args);
    body.processMainArguments(args);

    // must set this so we look for display files where they really are
    GMS.setUrlBase("file:");

    rtvUI.setBody(body);
    body.setUI(rtvUI);

    JFrame frame = null;

    // With nogui set and no display-server flag, only a panel is made and frame stays null; the
    // pack calls below run only in the cases that built a frame.
    if (body.nogui && !GmsRtViewHistorianBody.displayServerFlag)
      body.makeMainPanel();
    else
      frame = (JFrame) body.makeMainFrame();

    body.initApplication();

    if (body.nogui)
    {
      if (GmsRtViewHistorianBody.displayServerFlag)
      {
        frame.pack();
      }
    }
    else
    {
      frame.pack();
      frame.setVisible(true);
    }

    body.startApplication();
  }
}
