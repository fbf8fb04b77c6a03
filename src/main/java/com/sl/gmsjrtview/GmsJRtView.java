package com.sl.gmsjrtview;

import com.sl.gmsjnetrun.GmsJNetRun;
import com.sl.gmsjrt.GMS;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Applet/Standalone application which launches an instance of GmsRtView.
 */
public class GmsJRtView extends GmsJNetRun {

	private static Object lock = new Object();
	public static boolean MAC_OS_X = false;
	public static boolean MAC_AQUA = false;

	/**
	 * Applet entry point
	 */
	public void init() {

		synchronized(lock) {
			System.out.println("");

			GmsRtViewAppManager.ownerApplet = this;

			GMS.setOwnerApplet(this);
			GmsRtViewBody.printVersion();

			// Call the Body
			super.init(new GmsRtViewBody(),
				new GmsJRtViewUI());
		}

	}

	/**
	 * Standalone application entry point.
	 */
	public static void main(String args[]) {

		// Check for redirected output
		GmsRtViewAppManager.redirCheck(args);

		// Mac OS X
		MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
		if (MAC_OS_X) {
			// Mac OS X - set Look and Feel
			initMacLAF(args, UIManager.getSystemLookAndFeelClassName());
		}
		else {
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}

		GMS.setUrlBase("file:");

		// Call GMS to execute the Body
		main(args,
			new GmsRtViewBody(),
			new GmsJRtViewUI());

	}

	public static void initMacLAF(String [] args, String laf) {
		// Mac OS X - set Look and Feel

		// Try to get parameter from command line (laf class name)
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-laf:")) {
				if (arg.contains("Aqua")) {
					laf = UIManager.getSystemLookAndFeelClassName();
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty("apple.awt.showGrowBox", "false");
				}
				else if (arg.contains("Motif"))
					laf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
				else if (arg.contains("Metal"))
					laf = "javax.swing.plaf.metal.MetalLookAndFeel";
				else if (arg.contains("Quaqua"))
					laf = "ch.randelshofer.quaqua.QuaquaLookAndFeel";
			}
		}
		try {
			UIManager.setLookAndFeel(laf);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		if (laf.equals("apple.laf.AquaLookAndFeel") || laf.equals("ch.randelshofer.quaqua.QuaquaLookAndFeel")) {
			MAC_AQUA = true;
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.showGrowBox", "true");
		}
	}

	/**
	 * API to set an RTView variable value.
	 * @param name the variable name.
	 * @param value the variable value.
	 */
	public void setVariable(String name, String value) {

		// Let the Body handle the conversion and setting of the variable value.
		((GmsRtViewBody)body).setVariable(name, value);

	}

	/**
	 * API to set an RTView variable value and then update all panels.
	 * @param name the variable name.
	 * @param value the variable value.
	 */
	public void setVariableAndUpdate(String name, String value) {

		// Let the Body handle the conversion and setting of the variable value.
		((GmsRtViewBody)body).setVariable(name, value);

		// Update all panels
		((GmsRtViewBody)body).updateGmsOnAllPanels2();
	}

	/**
	 * Set the RtView name to use.
	 */
	public void setRtViewName(String RTViewName) {

		if (RTViewName == null) return;
		if (RTViewName.equals("")) return;

		((GmsRtViewBody)body).openFileName(RTViewName);

	}

	/**
	 * Set the RtView name to use.
	 */
	public void setRTViewName(String RTViewName) {

		if (RTViewName == null) return;
		if (RTViewName.equals("")) return;

		((GmsRtViewBody)body).openFileName(RTViewName);

	}

	/**
	 * Add a substitution rule.
	 */
	public void addSubstitution(String name, String value) {

		if (name == null) return;
		if (value == null) return;

		((GmsRtViewBody)body).addSubstitution(name, value);

	}

	/**
	 * Remove a substitution rule with the given name.
	 */
	public void removeSubstitution(String name) {

		((GmsRtViewBody)body).removeSubstitution(name);

	}

	/**
	 * API to do a drilldown to a target.
	 * @param window the window in which to open the target.
	 * @param target the target RtView.
	 * @param variables a list of drilldown variables and their values.
	 */
	public void doDrilldown(String window, String target, String variables) {
		if (target == null || target.equals("")) return;

		String url = "";
		String targetDisp = target.trim();
		String windowDisp = window.trim();
		String varDisp = variables.trim();
		if (windowDisp != null && !windowDisp.equals("")) {
			url += "$" + windowDisp + " ";
		} else
			url += "$. ";
		url += targetDisp;
		if (varDisp != null && !varDisp.equals("")) {
			url += " ";
			url += varDisp;
		}
		((GmsRtViewBody)body).appMgr.doDrillDownTarget(url, null);

	}

}
