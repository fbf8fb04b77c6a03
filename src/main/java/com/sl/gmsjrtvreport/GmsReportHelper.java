package com.sl.gmsjrtvreport;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Static helpers that export displays to PDF through a GmsReportWriter.
 * The report components of a display are its table objects, whose full
 * contents follow the display in report mode.
 */
public class GmsReportHelper {

	public static GmsReportWriter makeReportWriter() {
		return new GmsReportWriter();
	}

	/** Letter paper, portrait, one inch margins */
	public static PageFormat getDefaultPageFormat() {
		return new PageFormat();
	}

	/** The same options for every display: the default page with the given margins (inches) */
	public static GmsReportOptions[] makeReportOptions(String[] displayNames, String title,
	                                                   double horizontalMarginInches, double verticalMarginInches,
	                                                   double horizontalMarginFooterInches, double verticalMarginFooterInches) {
		GmsReportOptions[] options = new GmsReportOptions[displayNames.length];
		for (int i = 0; i < displayNames.length; i++)
			options[i] = new GmsReportOptions(title, pageFormat(horizontalMarginInches, verticalMarginInches),
			                                  horizontalMarginFooterInches, verticalMarginFooterInches);
		return options;
	}

	private static PageFormat pageFormat(double hMarginInches, double vMarginInches) {
		PageFormat pf = getDefaultPageFormat();
		Paper paper = pf.getPaper();
		double hm = hMarginInches * 72;
		double vm = vMarginInches * 72;
		paper.setImageableArea(hm, vm, paper.getWidth() - 2 * hm, paper.getHeight() - 2 * vm);
		pf.setPaper(paper);
		return pf;
	}

	// footer in the middle of the bottom margin, at the left margin
	private static GmsReportOptions defaultOptions(String title, PageFormat pf) {
		double bottomMargin = pf.getHeight() - pf.getImageableY() - pf.getImageableHeight();
		return new GmsReportOptions(title, pf, pf.getImageableX() / 72, bottomMargin / 2 / 72);
	}

	/** A container for the panels of displays that are only drawn into reports, never shown */
	public static Container makeHeadlessContainer() {
		return new JPanel(new BorderLayout());
	}

	/** Give components that were never shown their preferred size and lay them out, so they can be drawn */
	public static void realizeReportComponents(Component comp) {
		if (comp.getWidth() <= 0 || comp.getHeight() <= 0)
			comp.setSize(comp.getPreferredSize());
		if (comp instanceof Container) {
			((Container) comp).doLayout();
			for (Component child : ((Container) comp).getComponents())
				realizeReportComponents(child);
		}
	}

	/** The table objects among the nodes of a display */
	public static List getReportComponents(GmsAppObjectArray netNodes) {
		List<GmsRtNode> tables = new ArrayList<GmsRtNode>();
		if (netNodes == null) return tables;
		for (GmsAppObject obj : netNodes) {
			if (obj instanceof GmsRtNode && "obj_table02".equals(((GmsRtNode) obj).getIconName()))
				tables.add((GmsRtNode) obj);
		}
		return tables;
	}

	public static void addDisplaySection(GmsReportWriter writer, String name, Component display, GmsReportOptions options) {
		addReportSection(writer, name, display, null, options);
	}

	public static void addReportSection(GmsReportWriter writer, String name, Component display, List components,
	                                    GmsReportOptions options) {
		try {
			writer.addSection(name, display, components, options);
		} catch (Exception e) {
			System.out.println("ERROR: cannot add <" + name + "> to the report: " + e);
		}
	}

	/** Export the display to a PDF file the user picks (in the report directory, else beside the display) */
	public static void exportPdfDisplay(GmsReportWriter writer, GmsRtViewPanel rtvPanel, String name, String path,
	                                    Frame parent, String dir) {
		exportPanel(writer, rtvPanel, name, path, parent, dir, false);
	}

	/** Like exportPdfDisplay, with the contents of the display's tables after the display */
	public static void exportPdfReport(GmsReportWriter writer, GmsRtViewPanel rtvPanel, String name, String path,
	                                   Frame parent, String dir) {
		exportPanel(writer, rtvPanel, name, path, parent, dir, true);
	}

	private static void exportPanel(GmsReportWriter writer, GmsRtViewPanel rtvPanel, String name, String path,
	                                Frame parent, String dir, boolean withTables) {
		if (rtvPanel == null) return;
		File file = chooseFile(parent, dir != null ? dir : path, name);
		if (file == null) return;

		Component comp = (Component) rtvPanel.getGmsPanel();
		if (comp instanceof GmsJScrollPanel)
			comp = ((GmsJScrollPanel) comp).sizedPanelCopy();
		List components = null;
		if (withTables && rtvPanel.getNetGraph() != null)
			components = getReportComponents(rtvPanel.getNetGraph().getNetNodes());

		rtvPanel.fxReplace(false);
		try {
			writer.startReport(false);
			addReportSection(writer, name, comp, components, defaultOptions(name, getDefaultPageFormat()));
			writer.endReport(file.getPath(), false, false);
			System.out.println("... wrote " + file.getPath());
		} catch (Exception e) {
			System.out.println("ERROR: cannot write <" + file.getPath() + ">: " + e);
		} finally {
			rtvPanel.fxRestore();
		}
	}

	// a save dialog, or name.pdf in the directory when there is no screen
	private static File chooseFile(Frame parent, String dir, String name) {
		String base = new File(name == null || name.length() == 0 ? "display" : name).getName();
		int dot = base.lastIndexOf('.');
		if (dot > 0) base = base.substring(0, dot);
		File defaultFile = new File(dir == null || dir.length() == 0 ? "." : dir, base + ".pdf");
		if (GraphicsEnvironment.isHeadless())
			return defaultFile;

		JFileChooser chooser = new JFileChooser(defaultFile.getParentFile());
		chooser.setSelectedFile(defaultFile);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".pdf"))
			file = new File(file.getPath() + ".pdf");
		return file;
	}

	/** Export one display to a PDF file with the given margins (inches), optionally as PDF/A or PDF/X */
	public static void exportPdf(GmsReportWriter writer, Component display, List components, String rtvName,
	                             String fileName, double horizontalMarginInches, double verticalMarginInches,
	                             double horizontalMarginFooterInches, double verticalMarginFooterInches,
	                             String displayTitle, boolean pdfIsA, boolean pdfIsX, boolean includeNetNodes,
	                             boolean verbose) {
		GmsReportOptions options = new GmsReportOptions(displayTitle != null ? displayTitle : rtvName,
		                                                pageFormat(horizontalMarginInches, verticalMarginInches),
		                                                horizontalMarginFooterInches, verticalMarginFooterInches);
		writer.setConformance(pdfIsA, pdfIsX);
		writer.startReport(verbose);
		addReportSection(writer, rtvName, display, includeNetNodes ? components : null, options);
		try {
			writer.endReport(fileName, false, false);
		} catch (Exception e) {
			System.out.println("ERROR: cannot write <" + fileName + ">: " + e);
		}
	}

	/** The PDF of one display on the given page, or no bytes if it cannot be made */
	public static byte[] getPdfDisplay(GmsReportWriter writer, PageFormat pageFormat, String name, Component display) {
		return getPdfReport(writer, pageFormat, name, display, null);
	}

	/** The PDF of one display and its tables on the given page, or no bytes if it cannot be made */
	public static byte[] getPdfReport(GmsReportWriter writer, PageFormat pageFormat, String name, Component display,
	                                  List components) {
		try {
			writer.startReport(false);
			writer.addSection(name, display, components, defaultOptions(name, pageFormat));
			return writer.endReport(false, false);
		} catch (Exception e) {
			System.out.println("ERROR: cannot make the PDF of <" + name + ">: " + e);
			return new byte[0];
		}
	}
}
