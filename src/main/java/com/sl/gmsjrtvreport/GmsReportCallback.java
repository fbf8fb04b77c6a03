package com.sl.gmsjrtvreport;

/**
 * Implemented by the application that opens the displays of a report:
 * GmsReportWriter.exportPDF reads a report configuration and calls it back
 * to write each listed display into the report.
 */
public interface GmsReportCallback {

	public boolean exportPDF(String[] displayNames, GmsReportOptions[] options, String[] displayPaths,
	                         String reportFileName, boolean createTOC, boolean encrypt, int[] delays,
	                         boolean withNetNodes, GmsReportWriter reportWriter, boolean initReport, boolean quiet);
}
