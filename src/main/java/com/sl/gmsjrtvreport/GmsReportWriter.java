package com.sl.gmsjrtvreport;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.print.PageFormat;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;

/**
 * Writes PDF reports.  A report has one section for each display: the display drawn
 * on a page under its name, followed in report mode by the full contents of the
 * display's tables.  Every page has a footer with the report title and the page number.
 * The table of contents lists the sections with their first page.
 */
public class GmsReportWriter {

	private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 14);
	private static final Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 8);
	private static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 8);
	private static final int ROW_HEIGHT = 11;

	private ByteArrayOutputStream body;
	private Document document;
	private PdfWriter pdfWriter;
	private int pageCount;
	private List<String> sectionNames = new ArrayList<String>();
	private List<Integer> sectionPages = new ArrayList<Integer>();
	private boolean verbose;
	private boolean pdfA, pdfX;

	public void startReport(boolean verbose) {
		this.verbose = verbose;
		body = new ByteArrayOutputStream();
		document = null;
		pdfWriter = null;
		pageCount = 0;
		sectionNames.clear();
		sectionPages.clear();
	}

	/** Each display is drawn when its section is added, so its panel may be closed then. */
	public boolean isPanelClosedAfterSection() {
		return true;
	}

	public boolean allPanelsClosedAfterReport() {
		return false;
	}

	/** Write the next report as PDF/A-1b or PDF/X-3; the text is then drawn as shapes, needing no fonts. */
	void setConformance(boolean pdfA, boolean pdfX) {
		this.pdfA = pdfA;
		this.pdfX = pdfX;
	}

	/** Add a section: the display, then the tables of the given report components (display nodes). */
	void addSection(String name, Component display, List components, GmsReportOptions options)
			throws DocumentException, IOException {
		if (verbose)
			System.out.println("... report section: " + name);
		PageFormat pf = options.pageFormat;
		sectionNames.add(name);
		sectionPages.add(pageCount + 1);

		Graphics2D g = newPage(options, name);
		double top = pf.getImageableY() + drawHeading(g, name, pf);
		if (display != null) {
			GmsReportHelper.realizeReportComponents(display);
			drawDisplay(g, display, pf.getImageableX(), top, pf.getImageableWidth(),
			            pf.getImageableY() + pf.getImageableHeight() - top);
		}
		g.dispose();

		if (components == null) return;
		for (Object comp : components) {
			if (!(comp instanceof GmsRtObject)) continue;
			GmsRtObject node = (GmsRtObject) comp;
			Object data = node.getIcon().getGmsArrayVar(GmsAppObject.defTblVarName);
			if (data instanceof GmsTabularData)
				drawTable(node.getName(), (GmsTabularData) data, options);
		}
	}

	private Graphics2D newPage(GmsReportOptions options, String docTitle) throws DocumentException, IOException {
		PageFormat pf = options.pageFormat;
		Rectangle size = new Rectangle((float) pf.getWidth(), (float) pf.getHeight());
		if (document == null) {
			document = new Document(size, 0, 0, 0, 0);
			pdfWriter = PdfWriter.getInstance(document, body);
			if (pdfA) pdfWriter.setPDFXConformance(PdfWriter.PDFA1B);
			else if (pdfX) pdfWriter.setPDFXConformance(PdfWriter.PDFX32002);
			document.addTitle(options.title != null ? options.title : docTitle);
			document.open();
			if (pdfA || pdfX)
				pdfWriter.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1",
				                           ICC_Profile.getInstance(ColorSpace.CS_sRGB));
		} else {
			document.setPageSize(size);
			document.newPage();
		}
		pageCount++;

		float w = size.getWidth();
		float h = size.getHeight();
		Graphics2D g = (pdfA || pdfX) ? pdfWriter.getDirectContent().createGraphicsShapes(w, h)
		                              : pdfWriter.getDirectContent().createGraphics(w, h);
		g.setColor(Color.black);
		g.setFont(TEXT_FONT);
		float fx = (float) (options.footerXInches * 72);
		float fy = (float) (h - options.footerYInches * 72);
		if (options.title != null)
			g.drawString(options.title, fx, fy);
		String pageText = "Page " + pageCount;
		g.drawString(pageText, w - fx - g.getFontMetrics().stringWidth(pageText), fy);
		return g;
	}

	// draws the heading at the top of the imageable area; returns its height
	private int drawHeading(Graphics2D g, String text, PageFormat pf) {
		g.setFont(TITLE_FONT);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, (float) pf.getImageableX(), (float) pf.getImageableY() + fm.getAscent());
		return fm.getHeight() + 6;
	}

	// the display, scaled to fit the area and keeping its aspect
	private void drawDisplay(Graphics2D g, Component display, double x, double y, double w, double h) {
		int cw = display.getWidth();
		int ch = display.getHeight();
		if (cw <= 0 || ch <= 0 || w <= 0 || h <= 0) return;
		double scale = Math.min(w / cw, h / ch);
		Graphics2D dg = (Graphics2D) g.create();
		dg.translate(x, y);
		dg.scale(scale, scale);
		dg.clipRect(0, 0, cw, ch);
		if (display instanceof JComponent)
			display.printAll(dg);
		else
			display.paint(dg);
		dg.dispose();
	}

	// all rows of a table, on as many pages as they need; the column names head each page
	private void drawTable(String name, GmsTabularData table, GmsReportOptions options)
			throws DocumentException, IOException {
		PageFormat pf = options.pageFormat;
		int ncols = table.getNumColumns();
		int nrows = table.getNumRows();
		if (ncols == 0) return;

		// column widths in proportion to their longest text
		double[] colW = new double[ncols];
		double total = 0;
		for (int c = 0; c < ncols; c++) {
			int len = String.valueOf(table.getColumnName(c)).length();
			for (int r = 0; r < nrows; r++)
				len = Math.max(len, cellText(table, r, c).length());
			colW[c] = Math.max(len, 3);
			total += colW[c];
		}
		for (int c = 0; c < ncols; c++)
			colW[c] = colW[c] * pf.getImageableWidth() / total;

		double bottom = pf.getImageableY() + pf.getImageableHeight();
		int row = 0;
		boolean firstPage = true;
		while (firstPage || row < nrows) {
			Graphics2D g = newPage(options, name);
			double y = pf.getImageableY();
			if (firstPage)
				y += drawHeading(g, name, pf);
			firstPage = false;
			String[] header = new String[ncols];
			for (int c = 0; c < ncols; c++)
				header[c] = String.valueOf(table.getColumnName(c));
			drawRow(g, header, colW, pf.getImageableX(), y, HEADER_FONT);
			y += ROW_HEIGHT;
			g.drawLine((int) pf.getImageableX(), (int) y, (int) (pf.getImageableX() + pf.getImageableWidth()), (int) y);
			while (row < nrows && y + ROW_HEIGHT <= bottom) {
				String[] cells = new String[ncols];
				for (int c = 0; c < ncols; c++)
					cells[c] = cellText(table, row, c);
				drawRow(g, cells, colW, pf.getImageableX(), y, TEXT_FONT);
				y += ROW_HEIGHT;
				row++;
			}
			g.dispose();
		}
	}

	private void drawRow(Graphics2D g, String[] cells, double[] colW, double x, double y, Font font) {
		g.setFont(font);
		int ascent = g.getFontMetrics().getAscent();
		for (int c = 0; c < cells.length; c++) {
			Graphics2D cg = (Graphics2D) g.create();
			cg.clipRect((int) x, (int) y, (int) colW[c] - 2, ROW_HEIGHT);
			cg.drawString(cells[c], (float) x, (float) y + ascent + 1);
			cg.dispose();
			x += colW[c];
		}
	}

	private static String cellText(GmsTabularData table, int row, int col) {
		String s = table.getCellValue(row, col);
		return s == null ? "" : s;
	}

	/** Close the report and write it to the file. */
	public void endReport(String fileName, boolean createTOC, boolean encrypt) throws IOException, DocumentException {
		byte[] pdf = endReport(createTOC, encrypt);
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(pdf);
		} finally {
			out.close();
		}
		if (verbose)
			System.out.println("... wrote " + pageCount + " report pages to " + fileName);
	}

	/** Close the report and return it; encrypted reports may be printed but not changed. */
	byte[] endReport(boolean createTOC, boolean encrypt) throws IOException, DocumentException {
		if (document == null)
			throw new IOException("the report has no pages");
		if (pdfA) pdfWriter.createXmpMetadata();
		document.close();
		document = null;
		if (!createTOC && !encrypt)
			return body.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfCopy copy = new PdfCopy(doc, out);
		if (encrypt)
			copy.setEncryption(null, null, PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		doc.open();
		if (createTOC)
			addPages(copy, new PdfReader(makeTableOfContents()));
		addPages(copy, new PdfReader(body.toByteArray()));
		doc.close();
		return out.toByteArray();
	}

	private static void addPages(PdfCopy copy, PdfReader reader) throws IOException, DocumentException {
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
			copy.addPage(copy.getImportedPage(reader, i));
	}

	// the sections and the numbers of their first pages, on pages of their own
	private byte[] makeTableOfContents() throws DocumentException, IOException {
		PageFormat pf = GmsReportHelper.getDefaultPageFormat();
		Rectangle size = new Rectangle((float) pf.getWidth(), (float) pf.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document(size, 0, 0, 0, 0);
		PdfWriter writer = PdfWriter.getInstance(doc, out);
		doc.open();
		int i = 0;
		while (i < sectionNames.size()) {
			if (i > 0) doc.newPage();
			Graphics2D g = writer.getDirectContent().createGraphics(size.getWidth(), size.getHeight());
			g.setColor(Color.black);
			double y = pf.getImageableY() + drawHeading(g, "Contents", pf);
			g.setFont(TEXT_FONT.deriveFont(10f));
			FontMetrics fm = g.getFontMetrics();
			double right = pf.getImageableX() + pf.getImageableWidth();
			for (; i < sectionNames.size() && y + fm.getHeight() <= pf.getImageableY() + pf.getImageableHeight(); i++) {
				String page = String.valueOf(sectionPages.get(i));
				g.drawString(sectionNames.get(i), (float) pf.getImageableX(), (float) y + fm.getAscent());
				g.drawString(page, (float) (right - fm.stringWidth(page)), (float) y + fm.getAscent());
				y += fm.getHeight() + 2;
			}
			g.dispose();
		}
		doc.close();
		return out.toByteArray();
	}

	/**
	 * Write the report described by a report configuration file: lines of key=value,
	 * # starts a comment.  Keys: reportfile (default: the configuration name with .pdf),
	 * title, toc, encrypt, tables (true/false), hmargin, vmargin, hfooter, vfooter (inches),
	 * and one display=name[,path[,delay seconds]] line for each display, in report order.
	 * The callback opens and adds each display.
	 */
	public boolean exportPDF(GmsReportCallback callback, String configFileName, boolean verbose, boolean quiet) {
		BufferedReader reader = GMS.openBufferedReader(configFileName);
		if (reader == null) {
			System.out.println("ERROR: cannot read report configuration <" + configFileName + ">");
			return false;
		}
		String reportFile = configFileName.replaceFirst("\\.[^./\\\\]*$", "") + ".pdf";
		String title = null;
		boolean toc = false, encrypt = false, tables = false;
		double hMargin = 0.5, vMargin = 0.5, hFooter = 0.5, vFooter = 0.25;
		List<String> names = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		List<Integer> delays = new ArrayList<Integer>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0) continue;
				String key = line.substring(0, eq).trim().toLowerCase();
				String value = line.substring(eq + 1).trim();
				if (key.equals("reportfile")) reportFile = value;
				else if (key.equals("title")) title = value;
				else if (key.equals("toc")) toc = Boolean.parseBoolean(value);
				else if (key.equals("encrypt")) encrypt = Boolean.parseBoolean(value);
				else if (key.equals("tables")) tables = Boolean.parseBoolean(value);
				else if (key.equals("hmargin")) hMargin = Double.parseDouble(value);
				else if (key.equals("vmargin")) vMargin = Double.parseDouble(value);
				else if (key.equals("hfooter")) hFooter = Double.parseDouble(value);
				else if (key.equals("vfooter")) vFooter = Double.parseDouble(value);
				else if (key.equals("display")) {
					StringTokenizer st = new StringTokenizer(value, ",");
					names.add(st.nextToken().trim());
					paths.add(st.hasMoreTokens() ? st.nextToken().trim() : "");
					delays.add(st.hasMoreTokens() ? Integer.valueOf(st.nextToken().trim()) : 0);
				}
				else System.out.println("WARNING: unknown report configuration key <" + key + "> in " + configFileName);
			}
		} catch (Exception e) {
			System.out.println("ERROR: reading report configuration <" + configFileName + ">: " + e);
			return false;
		} finally {
			GMS.closeBufferedReader(reader);
		}
		if (names.isEmpty()) {
			System.out.println("ERROR: no display in report configuration <" + configFileName + ">");
			return false;
		}

		String[] displayNames = names.toArray(new String[0]);
		int[] delaySeconds = new int[delays.size()];
		for (int i = 0; i < delaySeconds.length; i++)
			delaySeconds[i] = delays.get(i);
		GmsReportOptions[] options = GmsReportHelper.makeReportOptions(displayNames, title, hMargin, vMargin, hFooter, vFooter);
		return callback.exportPDF(displayNames, options, paths.toArray(new String[0]), reportFile, toc, encrypt,
		                          delaySeconds, tables, this, verbose, quiet);
	}
}
