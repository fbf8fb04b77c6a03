package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsTabularData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

public class MetaDataUtil {

	private static StringBuilder metaBuffer = new StringBuilder();

	public final static String spCacheMetaStr = "cache <?xml?><Cache>RtvCachedefMetaData</Cache><Table>current</Table><Cols>Cache;AllColumns;IndexColumns;TimestampColumn;AllColumnTypes;" + 
		"AllHistories;hideInCDDFlag;CITYPE</Cols><FCol>Package</FCol><FVal>__SPNAME__</FVal>";

	public final static String customCacheCols[] = {"Cache", "AllColumns", "IndexColumns", "TimestampColumn", "AllColumnTypes", 
		"AllHistories", "hideInCDDFlag", "CITYPE"};

	/**
	 * Returns a METADATA string from a GmsTabularData-organized table.  <br>
	 * The values in the columns "AllColumns", "AllColumnTypes" and 
	 * "AllHistories" are broken into multiple values by ";".  
	 * Any value that is null or empty string will have its keyword 
	 * omitted from the METADATA string. <br>
	 * Rows with a positive hideInCDDFlag are skipped. <br>
	 * The table must have these columns:  Cache, AllColumns,
	 * IndexColumns, TimestampColumn, AllColumnTypes, AllHistories, hideInCDDFlag,
	 * CITYPE.  <br>
	 * 
	 * @see com.sl.gmsjrt.GmsTabularData
	 */
	public static String metaTableToMetaString(GmsTabularData gmsTable) {
		return metaTableToMetaString(gmsTable, null, null, null);
	}

	/**
	 * Returns a METADATA string from a GmsTabularData-organized table.  <br>
	 * The Hashtables label, format, and width come from an existing METADATA; these 
	 * values are carried over in the new METADATA string, if the column names 
	 * are matched.  <br>
	 * 
	 * @see #metaTableToMetaString(GmsTabularData)
	 */
	public static String metaTableToMetaString(GmsTabularData gmsTable,Hashtable<String,String> labels, Hashtable<String,String> formats, 
		Hashtable<String,String> widths) {

		if (gmsTable == null) return null;

		// The buffer is shared by every call, so it is emptied first; otherwise the previous
		// result would be prepended to this one.
		metaBuffer.setLength(0);

		// Column positions are fixed in customCacheCols order: 0 Cache, 1 AllColumns, 2
		// IndexColumns, 3 TimestampColumn, 4 AllColumnTypes, 5 AllHistories, 6 hideInCDDFlag, 7
		// CITYPE, with optional 8 as the file.
		for (int row=0; row<gmsTable.getNumRows(); row++ ) {
			String cacheName = gmsTable.getCellValue(row,0);
			int isHidden = gmsTable.getIntCellValue(row,6);
			// A positive hideInCDDFlag leaves the cache out entirely.
			if (isHidden > 0) continue;

			metaBuffer.append("cache ");
			metaBuffer.append(cacheName);
			metaBuffer.append(" {\n");
			appendValue("index", gmsTable.getCellValue(row, 2), metaBuffer);
			appendValue("timestamp", gmsTable.getCellValue(row, 3), metaBuffer);
			appendValue("citype", gmsTable.getCellValue(row, 7), metaBuffer);
			if (gmsTable.getNumColumns() > 8) {
				appendValue("file", gmsTable.getCellValue(row, 8), metaBuffer);
			}
			String allCols = gmsTable.getCellValue(row, 1);
			String allTypes = gmsTable.getCellValue(row, 4);
			String allHistories = gmsTable.getCellValue(row, 5);
			if (allCols != null && allCols.length() > 0) {
				String colArray[] = allCols.split(";");
				String typeArray[] = allTypes.split(";");
				String histArray[] = allHistories.split(";");
				for (int i=0; i<colArray.length; i++) {
					// form a key with cacheName and column name
					String key = cacheName + colArray[i];
					String label = labels != null ? (String)labels.get(key) : null;
					String format = formats != null ? (String)formats.get(key) : null;
					String width = widths != null ? (String)widths.get(key) : null;
					// Type and history lists may be shorter than the column list. With columns
					// "a;b;c" and types "int;string", column c gets an empty type and no history
					// line.
					appendColumn(colArray[i], i < typeArray.length ? typeArray[i] : "", i < histArray.length ? histArray[i] : null, metaBuffer, label, format, width);
				}
			}
			metaBuffer.append("}\n");
		}
		return metaBuffer.toString();
	}

	private static void appendValue(String tag, String val, StringBuilder metaBuffer) {
		if (val == null || val.length() == 0) return;
	
		metaBuffer.append("\t");
		metaBuffer.append(tag);
		metaBuffer.append(": \"");
		metaBuffer.append(val);
		metaBuffer.append("\"\n");
	}

	private static void appendColumn(String colName, String colType, String isHist, StringBuilder metaBuffer,
		String label, String format, String width) {
		// An empty name, as from "a;;b", produces no column block.
		if (colName == null || colName.length() == 0) return;

		metaBuffer.append("\tcolumn {\n");
		metaBuffer.append("\t\tname: \"");
		metaBuffer.append(colName);
		metaBuffer.append("\"\n");
		metaBuffer.append("\t\ttype: ");
		metaBuffer.append(colType);
		metaBuffer.append("\n");
		// Only the exact string "true" marks a history column.
		if ("true".equals(isHist)) {
			metaBuffer.append("\t\thistory: true\n");
		}
		if (label != null && label.length() > 0) {
			metaBuffer.append("\t\tlabel: \"");
			metaBuffer.append(label);
			metaBuffer.append("\"\n");
		}
		if (format != null && format.length() > 0) {
			metaBuffer.append("\t\tformat: \"");
			metaBuffer.append(format);
			metaBuffer.append("\"\n");
		}
		if (width != null && width.length() > 0) {
			metaBuffer.append("\t\twidth: ");
			metaBuffer.append(width);
			metaBuffer.append("\n");
		}
		metaBuffer.append("\t}\n");
	}

	/**
	 * Calls metaTableToMetaString() to generate a METADATA string
	 * and overwrites the METADATA file.  If there is a METADATA.txt in the 
	 * current working directory, that file is used; otherwise the file is the
	 * package-specific <RTVAPM_HOME>/<package>/caches/METADATA.txt .  If the package is
	 * "custom" then the location is ../custom/caches/METADATA.txt.  <br>
	 * A METADATA file may have some labels, formats, and column widths.  <br>
	 * This method preserves those settings. <br>
	 * If <em>pkg</em> contains a cache name after the package name, then only 
	 * the matching cache definition is over-written; the other definitions in 
	 * the old METADATA file are preserved.  <br>
	 * If the new METADATA file is over-written, then the column information 
	 * for columns named in the new METADATA will be preserved if the old 
	 * METADATA has the column definition for the same cache-column name pair.  <br>
	 */

	public static GmsRtViewCommandStatus writeMetaDataForSP(String pkg, GmsTabularData cacheTbl) {
		GmsRtViewCommandStatus retval = new GmsRtViewCommandStatus();
		String cacheName = null;

		// check for a cache name in the pkg string
		StringBuilder mergeBuf = null;
		// "custom quotes" becomes package "custom" and cache "quotes"; any tokens after the second
		// are ignored.
		String tokens[] = pkg.split(" ");
		if (tokens.length > 1) {
			// the second segment of pkg string is a cache name
			pkg = tokens[0];
			cacheName = tokens[1];
		}
		if (cacheName != null) {
			cacheTbl = cacheTbl.newRowSubset("Cache", cacheName);
			if (cacheTbl.getNumRows() == 0) {
				retval.status = -1;
				retval.message = "Cannot write metadata. No cache info available for cache: " + cacheName;
				return retval;
			}
			mergeBuf = new StringBuilder();
		}

		// remove any extra columns (such as the file column) from the tbl
		if (cacheTbl != null && cacheTbl.getNumColumns() > 8) {
			// This keeps exactly the eight columns in customCacheCols, so metaTableToMetaString
			// sees no ninth column and writes no "file" entry.
			cacheTbl = cacheTbl.newColumnSubset(customCacheCols);
		}

		String fname = "METADATA.txt";
		// A METADATA.txt in the working directory takes precedence over the package location.
		BufferedReader prevMetaRdr = GMS.openBufferedReaderFromFile(fname);

		if (prevMetaRdr == null) {
			// there is no METADATA.txt in the current working dir
			if (pkg.equals("custom")) {
				fname = "../custom/caches/METADATA.txt";
			} else {
				String home = System.getProperty("RTVAPM_HOME");
				fname = home + "/" + pkg + "/caches/METADATA.txt";
			}
			prevMetaRdr = GMS.openBufferedReader(fname);
		}

		System.out.println("Updating " + fname);

		Hashtable<String, String> labels = new Hashtable<String, String>();
		Hashtable<String, String> formats = new Hashtable<String, String>();
		Hashtable<String, String> widths = new Hashtable<String, String>();

		if (prevMetaRdr != null) {
			populateColInfo(prevMetaRdr, labels, formats, widths, cacheName, mergeBuf);
		}

		String metaText = metaTableToMetaString(cacheTbl, labels, formats, widths);

		if (mergeBuf != null) {
			String tmp = mergeBuf.toString();
			// The placeholder keeps the rewritten cache in its old position. If the cache was
			// absent from the old file, its new block goes after all the preserved blocks.
			if (tmp.indexOf("__CACHETOMERGE__") >= 0) {
				metaText = tmp.replace("__CACHETOMERGE__", metaText);
			} else {
				metaText = tmp + metaText;
			}
		}
		try {
			PrintWriter pw = GMS.openBufferedPrintFileWriter(fname);
			pw.append(metaText);
			pw.append("\n");
			pw.flush();
			pw.close();
		} catch (Exception ex) {
			retval.status = -1;
			retval.message = "Cannot write " + fname + ": " + ex;
		}
		return retval;
	}

	private static void populateColInfo(BufferedReader rdr, Hashtable<String, String> labels,Hashtable<String, String> formats, 
		Hashtable<String, String> widths, String cacheName, StringBuilder mergeBuf) {
		if (rdr == null) return;
		String line = null, colName=null, cacheNameInBuf="";
		boolean inColDef=false;
		while (true) { 
			try {
				line = rdr.readLine();
			} catch (IOException ignored){
				line = null;
			}
			if (line == null) break;
			// When a cache name is given, only blocks opened by a "cache " line are copied into
			// mergeBuf. Lines outside such blocks are not kept.
			if (line.trim().startsWith("cache ")) {
				cacheNameInBuf = line.trim().split(" ")[1];
				if (cacheName != null) {
					if (!cacheNameInBuf.equals(cacheName)) {
						writeCache(line, rdr, mergeBuf);
						// don't process
						continue;
					} else {
						// The matching block is not copied into mergeBuf; this marker records
						// where the regenerated block will be spliced in.
						mergeBuf.append("__CACHETOMERGE__");
						// carry on with parsing in case this cache-block has column info
					}
				}
				inColDef = false;
				colName = "";
				continue;
			}
			String trimmed = line.trim();
			if (trimmed.startsWith("column")) {
				inColDef = true;
				colName = "";
				continue;
			}
			if (!inColDef) {
				continue;
			}
			if (trimmed.startsWith("name")) {
				String tokens[] = trimmed.split("\"");
				if (tokens.length > 1) {
					colName = tokens[1];
				} else {
					colName = "";
				}
			}
			if (trimmed.startsWith("label")) {
				String tokens[] = trimmed.split("\"");
				// a key is formed with cacheName and column name
				labels.put(cacheNameInBuf + colName, tokens[1]);
			}
			if (trimmed.startsWith("format")) {
				String tokens[] = trimmed.split("\"");
				formats.put(cacheNameInBuf + colName, tokens[1]);
			}
			if (trimmed.startsWith("width")) {
				// Width is unquoted, so "width: 120" splits on the space to give "120". Label and
				// format are taken from between the first pair of quotes.
				String tokens[] = trimmed.split(" ");
				widths.put(cacheNameInBuf + colName, tokens[1]);
			}
			// A closing brace ends the column, so later label, format or width lines are not
			// attributed to it.
			if (trimmed.startsWith("}")) {
				inColDef = false;
				colName = "";
			}
		}
	}

	/**
	 * The first line has already been read from the reader.  <br>
	 * writeCache() keeps reading until the brackets balance.  <br>
	 * The first line and all subsequent lines (with new-line added) are 
	 * appended to the string buffer. <br>
	 */
	private static void writeCache(String firstLine, BufferedReader rdr, StringBuilder buf) {
		int brackets = 1;
		String line = firstLine;
		buf.append(line);	buf.append("\n");
		// Counting starts at 1 for the opening cache line. Each "column" line opens a level and
		// each line starting with "}" closes one, so copying ends at the cache block's own closing
		// brace.
		while (brackets > 0 && line != null) {
			try {
				line = rdr.readLine();
			} catch (Exception ignored){ 
				return;
			}
			if (line == null) return;
			buf.append(line);	buf.append("\n");
			if (line.trim().startsWith("column")) {
				brackets++;
			} else if (line.trim().startsWith("}")) {
				brackets--;
			}
		}
	}
}
