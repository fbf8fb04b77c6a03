package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/**
 * This class is used by controls to print themselves.
 */
public class Gms2DPrint implements Pageable, Printable {        
	private static boolean debug = false;

	private PageFormat  pageFormat;
	private boolean showPrintDialog = false;
	private boolean showPageDialog  = false;

	public static int SMART             = -1;
	public static int PORTRAIT          = PageFormat.PORTRAIT;
	public static int LANDSCAPE         = PageFormat.LANDSCAPE;
	public static int REVERSE_LANDSCAPE = PageFormat.REVERSE_LANDSCAPE;
	private int orientation = PageFormat.PORTRAIT;

	private Component      component;
	private int            componentWidth;
	private int            componentHeight;
	private GmsModelCode   model;
	private static int     modelWidth  = 0;
	private static int     modelHeight = 0;

	private static Gms2DPrint ref = new Gms2DPrint();

	private Gms2DPrint() {}

	/** This is a Singleton - only one can be instantiated */
	public static Gms2DPrint getInstance() {
		return ref;
	}

    /** Print the specified Component.  The GUI may look better if
      * the component is in a scrollable component (such as a JTree
      * embedded in a JScrollPane.
      * @param comp The component to be printed.
      * @param printOpts Options, a string array:
      *                  -----------
      *                  "printdialog" - Show the print dialog box
      *                  "pagedialog"  - Prompt for the page format
      *                  "PORTRAIT"    - Set orientation to PORTRAIT
      *                  "LANDSCAPE"   - Set orientation to LANDSCAPE
      *                  "REVERSE_LANDSCAPE" - Set orientation to REVERSE_LANDSCAPE
      *                  "SMART"       - Automatically set the orientation based on the
      *                                  paint area of the component
      * @See #printModel
      */
	public static void printComponent(Component comp, String[] printOpts) {
		// All callers share the one instance, so dialog flags and orientation are reset to their
		// defaults before the options are applied.
		if (comp == null) return;

		Gms2DPrint job = getInstance();
		job.setComponentToBePrinted(comp);
		job.setPrintDialog(false);
		job.setPageDialog(false);
		job.setOrientation(PageFormat.PORTRAIT);
		if (printOpts != null) {
			// Options are matched ignoring case and unknown ones are skipped. A later orientation
			// option overrides an earlier one. Every entry must be non-null, since
			// equalsIgnoreCase is called on it.
			for (int i = 0; i < printOpts.length; i++) {
				if (printOpts[i].equalsIgnoreCase("printdialog")) {
					job.setPrintDialog(true);
				} else if (printOpts[i].equalsIgnoreCase("pagedialog")) {
					job.setPageDialog(true);
				} else if (printOpts[i].equalsIgnoreCase("PORTRAIT")) {
					job.setOrientation(PageFormat.PORTRAIT);
				} else if (printOpts[i].equalsIgnoreCase("LANDSCAPE")) {
					job.setOrientation(PageFormat.LANDSCAPE);
				} else if (printOpts[i].equalsIgnoreCase("REVERSE_LANDSCAPE")) {
					job.setOrientation(PageFormat.REVERSE_LANDSCAPE);
				} else if (printOpts[i].equalsIgnoreCase("SMART")) {
					job.setOrientation(Gms2DPrint.SMART);
				}
			}
		}
		job.doPrint();
	}

	/** 
	 * Same as printComponent. 
	 * @param comp Must be a class that extends java.awt.Component.
	 * @see #printComponent
	 */
	public static void printComponent(Component comp) {
		printComponent(comp, null);
	}

    /** 
	 * Print the specified Model.  The GUI may look better if
     * the model is in a scrollable component (such as a panel
     * embedded in a JScrollPane.
     * @param model The model to be printed.
     * @param printOpts Options, a string array:
     *                  -----------
     *                  "printdialog" - Show the print dialog box
     *                  "pagedialog"  - Prompt for the page format
     *                  "PORTRAIT"    - Set orientation to PORTRAIT
     *                  "LANDSCAPE"   - Set orientation to LANDSCAPE
     *                  "REVERSE_LANDSCAPE" - Set orientation to REVERSE_LANDSCAPE
     *                  "SMART"       - Automatically set the orientation based on the
     *                                   paint area of the component
     * @See #printComponent
     */
	public static void printModel(GmsModelCode model, String[] printOpts) {
		if (model == null) return;

		// This must run before printComponent, because setComponentToBePrinted takes up the model
		// size stored here in place of the container's own size.
		Gms2DPrint.getInstance().setModelToBePrinted(model);
		printComponent(model.getContainer(), printOpts);
	}

    /** 
	 * Same as printComponent. 
     * @param model The model to be printed.
	 * @see #printComponent
	 */
	public static void printModel(GmsModelCode model) {
		printModel(model, null);
	}

	/**
	  * Sets the Component to be printed.
	  */
	public void setComponentToBePrinted(Component comp) {
		// Setting a component drops any model, so doPrint prints only this component.
		model = null;
		component = comp;

		// Use the model dimensions if they were set by setModelToBePrinted.
		// If not, set them from the component dims.
		if (modelWidth != 0 && modelHeight != 0) {
			componentWidth  = modelWidth;
			componentHeight = modelHeight;
			modelWidth  = 0;
			modelHeight = 0;
		} else {
			componentWidth  = component.getWidth();
			componentHeight = component.getHeight();
		}
	}

	/**
	  * Sets the Model to be printed.
	  */
	public void setModelToBePrinted(GmsModelCode mod) {
		component = null;
		model = mod;

		// Get the model dimensions (height and width).
		Dimension modelDim = model.getModelSize();
		modelWidth  = modelDim.width;
		modelHeight = modelDim.height;
	}

	public void setOrientation(int orient) {
		orientation = orient;
	}

	public void setPrintDialog(boolean val) {
		showPrintDialog = val;
	}

	public void setPageDialog(boolean val) {
		showPageDialog = val;
	}

	/** Print the specified Component.  The GUI may look better if
	  * the component is in a scrollable component (such as a JTree
	  * embedded in a JScrollPane.
	  */
	public void doPrint() {
		GmsPanelType panel = null;
		if (component == null) {
			if (model == null) {
				return;
			} else {
				component = model.getContainer();
				// This nulls model again and sizes the job from the container, because the stored
				// model size was already cleared.
				setComponentToBePrinted(component);
			}
		}
		// Disable the visibility of the scrollbars
		if (component instanceof GmsPanelType) {
			panel = (GmsPanelType)component;
			panel.hideScrollbars();
		}

		// Fire off the printjob
		runPrintJob();
		
		// Restore the visibility of the scrollbars
		if (panel != null) {
			panel.restoreScrollbars();
		}
	}

    /** Create and run the PrintJob.
      * @return boolean False if Job was cancelled; true if print is successful
      */
    private boolean runPrintJob() {
        PrinterJob prnJob = PrinterJob.getPrinterJob();

		// Get the default pageFormat and set the orientation
        pageFormat = prnJob.defaultPage();
		// When the page dialog is shown, the user's choice replaces any orientation option,
		// including SMART.
		if (showPageDialog) {
			pageFormat = prnJob.pageDialog(pageFormat);
		} else if (orientation == SMART) {
			// A component that is wider than tall goes landscape. A square component stays
			// portrait.
			pageFormat.setOrientation (
				(componentWidth > componentHeight) ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		} else {
			pageFormat.setOrientation (orientation);
		}
		if (debug) {
			dumpPageFormat(pageFormat);
		}

        prnJob.setPageable(this);
		boolean doPrint = true;
		if (showPrintDialog) {
			doPrint = prnJob.printDialog();
		}
		if (doPrint) {
			try {
				prnJob.print();
			} catch (PrinterException e) {
				System.out.println("Error printing: " + e);
				prnJob.cancel();
			}
		} else {
			prnJob.cancel();
		}
		// This is false only when the print dialog was cancelled.
		return doPrint;
	}

    // Start Pageable methods
	/**
	  * Return the number of pages in the document. Everything is printed
	  * on one page, so return 1.
	  */
    public int getNumberOfPages(){ 
		return 1; 
	}

	/**
	  * Return a Printable for the specified page.
	  */
    public Printable getPrintable(int pageIndex) 
    		throws IndexOutOfBoundsException {
		// Every page index gets the same Printable and PageFormat, because only page 0 is ever
		// printed.
		return this;
	}

	/**
	  * Return a Page Format.
	  */
    public PageFormat getPageFormat(int pageIndex)
    		throws IndexOutOfBoundsException {
		return pageFormat;
	}

    // Start Printable methods
	public int print(Graphics g, PageFormat pf, int page) {
		if (page > 0) return NO_SUCH_PAGE;  // only page 0 printed

		Graphics2D g2 = (Graphics2D) g;

		// Translate the graphics obj to the beginning of printable area
		double imageableX = pf.getImageableX();
		double imageableY = pf.getImageableY();
		double imageableW = pf.getImageableWidth(); 
		double imageableH = pf.getImageableHeight();
		g2.translate(imageableX, imageableY);

		// Scale the graphics object by factor of (orig space) / (imageable space)
		double scaleDiffW = 0;
		double scaleDiffH = 0;
		if (componentWidth > imageableW) {
			scaleDiffW = (imageableW / componentWidth);
		}
		if (componentHeight > imageableH) {
			scaleDiffH = (imageableH / componentHeight);
		}
		double scaleTo = 0;
		if (scaleDiffH != 0)
			scaleTo = scaleDiffH;
		if (scaleDiffW != 0 && (scaleTo == 0 ||  scaleTo > scaleDiffW))
			scaleTo = scaleDiffW;
		if (scaleTo != 0) {
			g2.scale(scaleTo, scaleTo);
		}
		// The clip is set after scaling, so it is in component units and covers the scaled image.
		g.clipRect(0, 0, componentWidth, componentHeight);

		if (component != null) {
			// Double buffering is turned off while painting so the component draws straight into
			// the printer graphics rather than an offscreen buffer. It is then set back on
			// whatever its earlier state was.
			disableDoubleBuffering(component);
			component.paint(g2);
			enableDoubleBuffering(component);
		}
		return PAGE_EXISTS;
	}

	/** Turns off double buffering on entire tree */
	private static void disableDoubleBuffering(Component c) {
	    RepaintManager currentManager = RepaintManager.currentManager(c);
	    currentManager.setDoubleBufferingEnabled(false);
	}

	/** Re-enables double buffering on entire tree */
	private static void enableDoubleBuffering(Component c) {
	    RepaintManager currentManager = RepaintManager.currentManager(c);
	    currentManager.setDoubleBufferingEnabled(true);
	}

    // Start debug methods
	private void dumpPageFormat(PageFormat pf) {
		if (!debug) return;

		System.out.println("Page format:");
		System.out.println("  Size: " + pf.getWidth() + ", " + pf.getHeight());
		// Page units are 1/72 inch, so these lines show inches.
		System.out.println("        " + pf.getWidth()/72 + ", " + pf.getHeight()/72);
		System.out.println("  Imageable: " + pf.getImageableWidth() + ", " + pf.getImageableHeight());
		System.out.println("             " + pf.getImageableWidth()/72 + ", " + pf.getImageableHeight()/72);
		System.out.println("  Imageable X,Y: " + pf.getImageableX() + ", " + pf.getImageableY());
		System.out.println("                 " + pf.getImageableX()/72 + ", " + pf.getImageableY()/72);
		int orient = pf.getOrientation();
		switch (orient) {
		  case PageFormat.LANDSCAPE:
			  System.out.println("  LANDSCAPE");
			  break;
		  case PageFormat.PORTRAIT:
			  System.out.println("  PORTRAIT");
			  break;
		  case PageFormat.REVERSE_LANDSCAPE:
			  System.out.println("  REVERSE_LANDSCAPE");
			  break;
		  default:
			  System.out.println("  Orientation: " + orient);
			  break;
		}
		double m[] = pf.getMatrix();
		System.out.print("  Matrix:");
		for (int i = 0; i < m.length; i++) {
			System.out.print(" " + m[i]);
		}
		System.out.println();
}
}
