package com.sl.gmsjxmldata;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjxml.GmsXMLUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

public class GmsTabularDataConverter {
	/** Number of rows beyond which to use BigDecimal to get fewer sig. digits. */
	public static int BIG_TABLE_ROW_COUNT = 0;

	/**
	 * Number of sig. digits to use for doubles with large number of rows. The
	 * exponent is unrestricted.
	 */
	public static int BIG_TABLE_SIG_DIG = 8;

	/** BigDecimal context for numbers in big-table projects. */
	private static MathContext mathContext = null;

	// ---------------------------------------------------------------------
	/**
	 * Convert to JavaScript array. The array contents will be in the form:
	 * [['col1','col2',...], ['string','double',...], [[row1], [row2], ...]]
	 *
	 * @param table Table to convert.
	 * @param asDoc If true, NaN and Inf doubles will be output as raw text.
	 *              Otherwise they will be output as empty strings.
	 * @return A string containing the JavaScript representation.
	 */
	public static String convertTableToJSArray(GmsTabularData table, boolean asDoc) {
		StringBuilder out = new StringBuilder();
		convertTableToJSArray(table, asDoc, out);
		return out.toString();
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert to JavaScript array. The array contents will be in the form:
	 * [['col1','col2',...], ['string','double',...], [[row1], [row2], ...]]
	 * <p>
	 * This version appends to the given buffer.
	 *
	 * @param table   Table to convert.
	 * @param asDoc   If true, NaN and Inf doubles will be output as raw text.
	 *                Otherwise they will be output as empty strings.
	 * @param strbuff Output stringbuffer to append to.
	 */
	public static void convertTableToJSArray(GmsTabularData table, boolean asDoc, StringBuilder strbuff) {
		if (table == null || table.getNumColumns() == 0) {
			strbuff.append("[]");
			return;
		}

		strbuff.append('[');

		strbuff.append('[');
		for (int i = 0; i < table.getNumColumns(); i++) {
			if (i > 0)
				strbuff.append(',');
			strbuff.append(quoteJSString(table.getColumnName(i)));
		}
		strbuff.append("],");

		int[] types = table.getColumnTypeCodes();
		strbuff.append("\n[");
		for (int i = 0; i < table.getNumColumns(); i++) {
			if (i > 0)
				strbuff.append(',');
			strbuff.append(jsTypeName(types[i]));
		}

		if (table.getNumRows() == 0) {
			strbuff.append("]]");
			return;
		}

		strbuff.append("],");

		mathContext = mathContextFor(table);

		for (int i = 0; i < table.getNumRows(); i++) {
			if (i > 0) {
				strbuff.append(',');
			}
			strbuff.append("\n[");

			for (int j = 0; j < table.getNumColumns(); j++) {
				if (j > 0)
					strbuff.append(',');
				appendCellValue(table, strbuff, i, j, types[j], asDoc, false);
			}

			strbuff.append(']');
		}

		strbuff.append(']');

		mathContext = null;
	}

	// ---------------------------------------------------------------------
	/** Get the BigDecimal math context. If no need, method returns null. */
	private static MathContext mathContextFor(GmsTabularData table) {
		if (table != null && BIG_TABLE_ROW_COUNT > 0 && BIG_TABLE_SIG_DIG > 0
				&& table.getNumRows() > BIG_TABLE_ROW_COUNT) {
			return new MathContext(BIG_TABLE_SIG_DIG, RoundingMode.HALF_EVEN);
		}
		return null;
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a GmsTabularData table to JavaScript object notation.
	 *
	 * @param table Table to convert.
	 * @param asDoc If true, NaN and Inf doubles will be output as raw text.
	 *              Otherwise they will be output as empty strings.
	 * @return The JavaScript code representing an object.
	 */
	public static String convertTableToJSON(GmsTabularData table, boolean asDoc) {
		return convertTableToJSON(table, asDoc, false, null);
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a GmsTabularData table to JavaScript object notation.
	 *
	 * @param table           Table to convert.
	 * @param asDoc           If true, NaN and Inf doubles will be output as raw text.
	 *                        Otherwise they will be output as empty strings.
	 * @param rowsAsArrays    If true, use arrays instead of objects for rows.
	 * @param on_success_code Optional text appended inside the object.
	 */
	public static String convertTableToJSON(GmsTabularData table, boolean asDoc, boolean rowsAsArrays,
			String on_success_code) {
		if (on_success_code != null && on_success_code.isEmpty()) {
			on_success_code = null;
		}

		StringBuilder buff = new StringBuilder();
		buff.append('{');

		if (table == null || table.getNumColumns() == 0) {
			if (on_success_code != null) {
				buff.append(on_success_code);
			}
			buff.append("}");
			return buff.toString();
		}

		int[] types = table.getColumnTypeCodes();

		int numCols = table.getNumColumns();
		String[] colNames = new String[numCols];
		table.getIndexNames();

		// Create metadata
		buff.append("\"metadata\":[");
		for (int i = 0; i < numCols; i++) {
			if (i > 0) {
				buff.append(',');
			}
			buff.append("{\"name\":");
			colNames[i] = quoteJSString(table.getColumnName(i));
			buff.append(colNames[i]);
			buff.append(",\"type\":");
			buff.append(jsTypeName(types[i]));
			buff.append('}');
		}
		buff.append("]");

		// Include paging info if applicable
		int totrows;
		if (table instanceof GmsTabularDataEx && (totrows = ((GmsTabularDataEx) table)
				.getTotalRowCount()) >= 0) {
			GmsTabularDataEx tabex = (GmsTabularDataEx) table;
			buff.append(",\n\"paging\":{");
			buff.append("\"totalRowCount\":");
			buff.append(totrows);
			buff.append(", \"firstRow\":");
			buff.append(tabex.getFirstRowNum());
			buff.append(", \"lastRow\":");
			buff.append(tabex.getLastRowNum());
			buff.append("}");
		}

		if (table.getNumRows() > 0) {
			// Write data rows
			buff.append(",\n");
			buff.append("\"data\":[");
			String row_beg = rowsAsArrays ? "\n[" : "\n{";
			String row_end = rowsAsArrays ? "]" : "}";
			mathContext = mathContextFor(table);
			for (int i = 0; i < table.getNumRows(); i++) {
				if (i > 0)
					buff.append(',');
				buff.append(row_beg);

				for (int j = 0; j < table.getNumColumns(); j++) {
					if (j > 0)
						buff.append(',');
					if (!rowsAsArrays) {
						buff.append(colNames[j]);
						buff.append(':');
					}
					appendCellValue(table, buff, i, j, types[j], asDoc, true);
				}

				buff.append(row_end);
			}
			buff.append("]\n");
			mathContext = null;
		}

		if (on_success_code != null) {
			buff.append(",");
			buff.append(on_success_code);
			buff.append("\n");
		}

		buff.append("}\n");

		return buff.toString();
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a GmsTabularData table to XML.
	 *
	 * @param table    Table to convert.
	 * @param doc_name Optional document name.
	 * @return The XML document string.
	 */
	public static String convertTableToXML(GmsTabularData table, String doc_name) {
		if (doc_name == null) {
			doc_name = "test";
		}

		StringBuffer buff = new StringBuffer();
		GmsXMLOut out = new GmsXMLOut(false);
		out.appendTable(buff, doc_name, table);
		return buff.toString();
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a GmsTabularData table to a dataset/metadata/data XML style.
	 *
	 * @param table Table to convert.
	 * @param asDoc If true, NaN and Inf doubles will be output as raw text.
	 *              Otherwise they will be output as empty strings.
	 * @return The XML document string.
	 */
	public static String convertTableToXML2(GmsTabularData table, boolean asDoc) {

		if (table == null || table.getNumColumns() == 0) {
			return "<dataset></dataset>\n";
		}

		StringBuilder buff = new StringBuilder();
		buff.append("<dataset>\n<metadata>\n");

		int[] types = table.getColumnTypeCodes();

		String[] colNames = table.getColumnNames().clone();
		for (int i = 0; i < table.getNumColumns(); i++) {
			// Make sure column names are valid fragments of XML
			char[] carr = colNames[i].toCharArray();
			for (int j = 0; j < carr.length; j++) {
				if (!Character.isLetterOrDigit(carr[j])) {
					carr[j] = '_';
				}
			}
			colNames[i] = new String(carr);

			buff.append("<column name=\"");
			buff.append(colNames[i]);
			buff.append("\" type=");
			buff.append(jsTypeName(types[i]));
			buff.append("/>\n");
		}
		buff.append("</metadata>\n<data>\n");

		for (int i = 0; i < table.getNumRows(); i++) {
			buff.append("<row>\n");

			for (int j = 0; j < table.getNumColumns(); j++) {
				buff.append(" <");
				buff.append(colNames[j]);
				buff.append('>');
				if (types[j] == 256) {
					// Escape any XML/HTML stuff in strings
					String str = table.getCellValue(i, j);
					if (str != null) {
						buff.append(GmsXMLUtil.escapeXMLChars(str));
					}
				} else {
					appendCellValue(table, buff, i, j, types[j], asDoc, false);
				}
				buff.append("</");
				buff.append(colNames[j]);
				buff.append(">\n");
			}

			buff.append("</row>\n");
		}

		buff.append("</data>\n</dataset>\n");

		return buff.toString();
	}

	public static String convertTableToString(GmsTabularData table) {
		StringBuilder buff = new StringBuilder();
		int numCols = table.getNumColumns();
		int numRows = table.getNumRows();
		for (int i = 0; i < numCols; i++) {
			if (i > 0) {
				buff.append('\t');
			}
			buff.append(table.getColumnName(i));
		}
		for (int i = 0; i < numRows; i++) {
			buff.append("\n");
			for (int j = 0; j < numCols; j++) {
				if (j > 0) {
					buff.append('\t');
				}
				buff.append(table.getCellValue(i, j));
			}
		}
		return buff.toString();
	}

	// ---------------------------------------------------------------------
	/**
	 * Enclose str in double quotes and escape any stray quotes and backslashes.
	 * A backslash directly before a quote is kept as that quote's escape. Tabs
	 * and newlines are encoded in their escaped form; carriage returns are
	 * dropped.
	 */
	private static String quoteJSString(String str) {
		if (str == null) {
			return "\"\"";
		}
		char[] carr = new char[(str.length() << 1) + 4];
		char pc = 0;
		int pos = 0;
		carr[pos++] = '"';

		for (int i = 0; i < str.length(); i++) {
			boolean needschar = true;
			char ch = str.charAt(i);
			switch (ch) {
			case '\\':
				if ((i + 1) < str.length() && str.charAt(i + 1) == '"') {
					// Do nothing in this case. The backslash
					// serves as the escape for the following quote.
				} else {
					carr[pos++] = '\\';
				}
				break;
			case '"':
				if (pc != '\\') {
					carr[pos++] = '\\';
				}
				break;
			case '\n':
				carr[pos++] = '\\';
				carr[pos++] = 'n';
				needschar = false;
				break;
			case '\t':
				carr[pos++] = '\\';
				carr[pos++] = 't';
				needschar = false;
				break;
			case '\r':
				// Ignore CR
				needschar = false;
				break;
			default:
				break;
			}
			if (needschar) {
				carr[pos++] = ch;
			}
			pc = ch;
		}

		carr[pos++] = '"';

		return new String(carr, 0, pos);
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a table type code to its JavaScript string representation.
	 */
	private static String jsTypeName(int code) {
		switch (code) {
		case 2:
			return "\"int\"";
		case 4:
			return "\"float\"";
		case 8:
			return "\"double\"";
		case 32:
			return "\"boolean\"";
		case 16:
			return "\"date\"";
		case 3:
			return "\"long\"";
		default:
			return "\"string\"";
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Append the string representation of value(rowNum, colNum) to strbuff. Quotes
	 * are added if type is a string. asDoc indicates how to handle NaN and Inf. If
	 * true, they are written as raw code text (quoted if forceQuotes is set).
	 * Otherwise they are output as empty strings.
	 *
	 * @param table       Table containing cell value to be written.
	 * @param strbuff     Stringbuffer to write to. It is appended to.
	 * @param rowNum      Row number of cell.
	 * @param colNum      Column number of cell.
	 * @param type        Column type.
	 * @param asDoc       If true, NaN and Inf values are written as raw code text.
	 *                    Otherwise they are written as empty strings.
	 * @param forceQuotes For NaN and inf instead of no quotes.
	 */
	private static void appendCellValue(GmsTabularData table, StringBuilder strbuff, int rowNum, int colNum, int type,
			boolean asDoc, boolean forceQuotes) {
		switch (type) {
		case 4: {
			float fval;
			if (Float.isNaN(fval = table.getFloatCellValue(rowNum, colNum))
					|| Float.isInfinite(fval)) {
				if (!asDoc) {
					// No NaN or Infinity representation in JavaScript
					strbuff.append("\"\"");
				} else if (forceQuotes) {
					strbuff.append('"');
					strbuff.append(fval);
					strbuff.append('"');
				} else {
					strbuff.append(fval);
				}
			} else {
				strbuff.append(fval);
			}
			return;
		}
		case 8: {
			double dval;
			if (Double.isNaN(dval = table.getDoubleCellValue(rowNum, colNum))
					|| Double.isInfinite(dval)) {
				if (!asDoc) {
					// No NaN or Infinity representation in JavaScript
					strbuff.append("\"\"");
				} else if (forceQuotes) {
					strbuff.append('"');
					strbuff.append(dval);
					strbuff.append('"');
				} else {
					strbuff.append(dval);
				}
			} else if (mathContext != null && Math.abs(dval) < 100000000) {
				// Use BigDecimal to get fewer sig. digits
				strbuff.append(new BigDecimal(dval, mathContext).toString());
			} else {
				strbuff.append(dval);
			}
			return;
		}
		case 2:
			strbuff.append(table.getIntCellValue(rowNum, colNum));
			return;
		case 3:
		case 16:
			strbuff.append(table.getLongCellValue(rowNum, colNum));
			return;
		case 32:
			strbuff.append(table.getBooleanCellValue(rowNum, colNum) ? "true" : "false");
			return;
		default:
			// Enclose in double quotes
			strbuff.append(quoteJSString(table.getCellValue(rowNum, colNum)));
			return;
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert a JavaScript array (as described in comment
	 * convertTableToJSArray(GmsTabularData) to a GmsTabularData table object.
	 */
	public static GmsTabularData convertJSArrayToTable(String jsARR) {
		GmsTabularData table = new GmsTabularData();
		ArrayList<ArrayList<String>> arr = parseJSArray(jsARR);
		if (arr.size() < 2) {
			return table;
		}

		ArrayList<String> colnames = arr.remove(0);
		ArrayList<String> coltypes = arr.remove(0);
		int numcols = colnames.size();
		if (numcols == 0) {
			return table;
		}

		ArrayList<Integer> datecols = new ArrayList<Integer>(); // column numbers of date columns

		for (int i = 0; i < numcols; i++) {
			String name = colnames.get(i);
			String type = i < coltypes.size() ? coltypes.get(i) : "string";
			int code;
			if ("string".equals(type)) {
				code = 256;
			} else if ("int".equals(type)) {
				code = 2;
			} else if ("double".equals(type)) {
				code = 8;
			} else if ("float".equals(type)) {
				code = 4;
			} else if ("boolean".equals(type)) {
				code = 32;
			} else if ("long".equals(type)) {
				code = 3;
			} else if ("date".equals(type)) {
				code = 16;
			} else {
				code = 256;
			}

			if (code == 16) {
				// Add date columns as long; their type is restored after filling.
				code = 3;
				datecols.add(Integer.valueOf(i));
			}

			table.addColumn(name, code);
		}

		for (int i = 0; i < arr.size(); i++) {
			// Populate data rows
			table.addRow("");
			ArrayList<String> rowdata = arr.get(i);
			for (int j = 0; j < numcols && j < rowdata.size(); j++) {
				table.setCellValueFromString(rowdata.get(j), i, j);
			}
		}

		for (int x : datecols) {
			// Convert back to date columns
			table.getColumnTypeCodes()[x] = 16;
		}

		return table;
	}

	// ---------------------------------------------------------------------
	/**
	 * Convert JavaScript array text to a tabular structure.
	 * <p>
	 * The return structure is a list containing other lists. Each inner list
	 * represents a "row" containing its field strings. eg
	 * [["f1","f2","f3"],["d1","d2","d3"]] becomes [["f1","f2","f3"],["d1","d2","d3"]]
	 */
	private static ArrayList<ArrayList<String>> parseJSArray(String args) {
		ArrayList<ArrayList<String>> outer = new ArrayList<ArrayList<String>>();
		if (args == null)
			return outer;

		args = args.trim();
		char[] carr = args.toCharArray();
		if (carr.length < 2) {
			return outer;
		}

		int pos = 0;
		int len = carr.length;
		if (args.startsWith("[[")) {
			pos = 1;
		}
		if (args.endsWith("]]")) {
			len = carr.length - 1;
		}

		boolean inquotes = false;
		ArrayList<String> subZ = null;
		StringBuilder str = new StringBuilder();

		while (pos < len) {
			boolean newstr = false; // true if value terminated
			boolean endZ = false; // true if row terminated

			boolean skip = false;
			char ch = carr[pos++];

			switch (ch) {

			case '\r':
			case '\n':
			case '\t':
				skip = true;
				break;

			case '"':
				inquotes = !inquotes;
				skip = true;
				break;

			case '[':
				if (!inquotes) {
					// starting a row
					subZ = new ArrayList<String>();
					outer.add(subZ);
					str.setLength(0);
					skip = true;
				}
				break;
			case ']':
				if (!inquotes) {
					// ending a row
					newstr = endZ = true;
					skip = true;
				}
				break;
			case ',':
				if (!inquotes) {
					newstr = true;
					skip = true;
				}
				break;
			case '\\':
				if (inquotes && pos < len) {
					// replace special char with its code
					ch = carr[pos++];
					switch (ch) {
					case 'n':
						ch = '\n';
						break;
					case 't':
						ch = '\t';
						break;
					default:
						break;
					}
				} else {
					skip = true;
				}
				break;
			default:
				break;
			}

			if (!skip && subZ != null) {
				// Accumulate value chars
				str.append(ch);
			}

			if (newstr) {
				// Add value to current row
				if (subZ != null) {
					subZ.add(str.toString());
				}
				str.setLength(0);
			}

			if (endZ) {
				// Close the current row
				subZ = null;
				str.setLength(0);
			}

		}// while chars

		return outer;
	}

	// ---------------------------------------------------------------------
}
