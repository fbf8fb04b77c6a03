package com.sl.gmsjrtvreport;

import java.awt.print.PageFormat;

/**
 * Page options of one report section: the paper, orientation and margins
 * (the imageable area of the page format), the title printed in the page
 * footer and the distance of the footer from the left and bottom page edges.
 */
public class GmsReportOptions {

	public String title;
	public PageFormat pageFormat;
	public double footerXInches;
	public double footerYInches;

	public GmsReportOptions(String title, PageFormat pageFormat, double footerXInches, double footerYInches) {
		this.title = title;
		this.pageFormat = pageFormat;
		this.footerXInches = footerXInches;
		this.footerYInches = footerYInches;
	}
}
