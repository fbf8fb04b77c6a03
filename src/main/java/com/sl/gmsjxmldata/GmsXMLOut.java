/*
 * GmsXMLOut builds XML for a dataset made of key/value `<data>` entries and `<table>` blocks, and
 * can stream that text to a file. The `append*` methods write elements into a caller's
 * StringBuffer and escape names and string values through GmsXMLUtil; `compactFlag` drops most
 * tabs and newlines. `openXMLFile` writes the XML declaration and dataset open tag into a temp
 * file, `writeData` prints text to it, and `closeXMLFile` adds the close tag and moves the temp
 * file to the requested name. Calls go in that order: open, any number of writes, close. The
 * `write*` convenience methods clear and refill one shared scratch buffer before each write.
 */
package com.sl.gmsjxmldata;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjxml.GmsXMLUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GmsXMLOut
{
/**
 * Read by every append method except the dataset header, trailer and `appendTableEnd`, which add
 * newlines regardless; when true, tabs and per-element newlines are skipped.
 */
public   boolean compactFlag = false;  // produce output as compact as possible: least amount  of whitespace
/**
 * Only read in `openXMLFile`: when true, the new temp file is registered with `File.deleteOnExit`
 * before anything is written to it.
 */
public   boolean deleteOnExitFlag = false;

/**
 * Null means no output is open; `writeData` and the header and trailer writers then do nothing, so
 * text is dropped without an error.
 */
private  PrintWriter writer; // this is where xml data is written
/**
 * Target path that `closeXMLFile` moves the temp file to; set only after the temp file has been
 * opened and the header written.
 */
private  String fileName;
/**
 * Non-null from a successful `openXMLFile` until `closeXMLFile`; stays null when output comes from
 * `setPrintWriter`, which tells `closeXMLFile` there is nothing to rename.
 */
private  File    tempFile;

//------------------------------------------------------------------------------------------------------------------------
// create new instance
//------------------------------------------------------------------------------------------------------------------------
public GmsXMLOut()
{
}

//------------------------------------------------------------------------------------------------------------------------
// create new instance
//------------------------------------------------------------------------------------------------------------------------
public GmsXMLOut(boolean compact)
{
this.compactFlag = compact;
}


//------------------------------------------------------------------------------------------------------------------------
// testing
//------------------------------------------------------------------------------------------------------------------------
public static void main(String args[])
{
System.out.println("... testing xmlout ");
// The table is built entirely in this buffer and only reaches the file at `writeData` below,
// because append methods never touch the writer.
StringBuffer out = new StringBuffer();

GmsXMLOut writer = new GmsXMLOut();
// Opening writes the declaration and dataset open tag first, so the table lands inside the dataset
// element of test.xml.
writer.openXMLFile("test.xml");

writer.appendTableBegin(out, "Connections");
writer.appendTableColumn(out, "clientID", "string", false);
writer.appendTableColumn(out, "consumerCount", "int", false);

for (int i = 0; i < 5; i++)
{
	// Row names are the loop index as text, so rows are named "0" through "4", each with two
	// `<td>` cells matching the two columns.
	writer.appendTableRowBegin(out, i + "");
	writer.appendTableData(out, "id_" + i);
	writer.appendTableData(out, i + "");
	writer.appendTableRowEnd(out);
}

writer.appendTableEnd(out);

writer.writeData(out);

writer.closeXMLFile();
}


//------------------------------------------------------------------------------------------------------------------------
//    Open XML file for writing.
//------------------------------------------------------------------------------------------------------------------------
public boolean openXMLFile(String xmlFileName)
{
	// A null name returns false before any state changes, so a file that is already open stays
	// open.
	if(xmlFileName == null)
		return false;

	// make sure previous file is closed
	if (writer != null) closeXMLFile();

	// create temp output file
	try {
		// The temp file is created in the current working directory with prefix "gms"; a null
		// suffix gives the default ".tmp", and output stays under this name until `closeXMLFile`.
		tempFile = File.createTempFile("gms", null, new File("."));
		if (deleteOnExitFlag)  tempFile.deleteOnExit();
		// UTF-8 matches what XML assumes when, as here, the declaration names no encoding.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF8");
		writer = new PrintWriter(new BufferedWriter(out));
		}
	catch (IOException ex) {
		// The earlier file was already closed above, so after this failure no output is open and
		// `writer` remains null.
		System.err.println("ERROR: cannot create temp file:" + ex);
		tempFile = null;
		return false;
		}

	// The header goes to the temp file before the target name is recorded.
	writeDatasetHeader();
	this.fileName = xmlFileName;

	return true;
}


//------------------------------------------------------------------------------------------------------------------------
//    Close XML file.
//------------------------------------------------------------------------------------------------------------------------
public boolean closeXMLFile()
{
	// The close tag is written before the null check; `writeDatasetTrailer` returns by itself when
	// no writer is open, and it is also added for a writer given through `setPrintWriter`.
	writeDatasetTrailer();

	if (writer == null)  return false;

	// Closing flushes the `BufferedWriter`, so the temp file is complete before it is renamed or
	// copied.
	writer.close();
	writer = null;

	// Reached for a writer from `setPrintWriter`: that stream is closed and counted as success.
	if (tempFile == null)  return true;

	// rename temp file to XML file
	File xmlFile;
	boolean flag;
	try {
		// Guarded by a catch that deletes the temp file and reports failure if the target `File`
		// cannot be built from `fileName`.
		xmlFile = new File(fileName);
		flag = false;
	}
	catch (Exception ex) {
		System.err.println("ERROR: cannot write " + fileName);
		tempFile.delete();
		tempFile = null;
		return false;
	}

	// At most four attempts (i = 0 to 3): each deletes any existing target and tries a rename,
	// sleeping 300 ms after a failed rename, so about 1.2 s can pass before falling back.
	for (int i = 0; flag == false && i <= 3; i++)
	{
		xmlFile.delete();

		if (!tempFile.renameTo(xmlFile)) {
			try {
				Thread.sleep(300);  // wait before retrying
			}
			catch (Exception ex) {  }
		}
		else
			flag = true;
	}
	// Fallback when renaming never succeeded: copy over the target, replacing it, then delete the
	// temp; if the copy throws, the temp file is kept and its path printed, and false is returned.
	if (!flag) {
		try {
			Files.copy(tempFile.toPath(), xmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			tempFile.delete();
			flag = true;
		}
		catch (Exception ex) {
			System.err.println("ERROR: cannot write " + fileName + ", data kept in " + tempFile.getPath());
		}
	}
	// The temp file is forgotten in every case, so a later close will not retry the move.
	tempFile = null;
	return flag;
}

//------------------------------------------------------------------------------------------------------------------------
public void setPrintWriter(PrintWriter writer)
{
// close old file when a new writer is given
if (writer != null)  closeXMLFile();

// The parameter shadows the field, so the old output is closed only when a non-null writer is
// passed; passing null just sets the field to null without closing what was open.
this.writer = writer;
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML data to current file.
//------------------------------------------------------------------------------------------------------------------------
public void writeData(StringBuffer xmlData)
{
// A null buffer is ignored rather than written as "null".
if(xmlData == null) return;
writeData(xmlData.toString());
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML data to current file.
//------------------------------------------------------------------------------------------------------------------------
public void writeData(String xmlData)
{
if (xmlData == null)  return;
// With no writer open the text is discarded silently.
if (writer != null)
	writer.print(xmlData);
}



// Static strings for the dataset wrapper.

static String xmlDeclaration = "<?xml version=\"1.0\"?>";
/**
 * These package-visible strings are also used by the server class in this package to wrap replies;
 * a change here changes both the file output and what clients receive.
 */
static String datasetOpenTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">";
static String datasetCloseTag = "</dataset>";

//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset start tag.
//------------------------------------------------------------------------------------------------------------------------
public void writeDatasetHeader()
{
	// Without an open writer the header is skipped.
	if(writer == null) return;
	writer.println(xmlDeclaration);
	writer.println(datasetOpenTag);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset end tag.
//------------------------------------------------------------------------------------------------------------------------
public void writeDatasetTrailer()
{
	if(writer == null) return;
	writer.println(datasetCloseTag);
}


/**
 * Default "\n", replaced by the platform line separator in the static block below, so appended
 * text uses the same line ending as the `println` calls above.
 */
static private String newline = "\n";
static { String s = System.getProperty("line.separator");  if (s != null) newline = s; }


//------------------------------------------------------------------------------------------------------------------------
//    Append XML dataset start tag.
//------------------------------------------------------------------------------------------------------------------------
public void appendDatasetHeader(StringBuffer xml)
{
// Same header text as `writeDatasetHeader`, but put into a buffer, which is useful when the XML is
// not going to a file.
xml.append(xmlDeclaration); xml.append(newline);
xml.append(datasetOpenTag); xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Append XML dataset end tag.
//------------------------------------------------------------------------------------------------------------------------
public void appendDatasetTrailer(StringBuffer xml)
{
// The leading newline puts the close tag on its own line even after compact output.
xml.append(newline);
xml.append(datasetCloseTag); xml.append(newline);
}


//------------------------------------------------------------------------------------------------------------------------
//    Append XML data entry.
//------------------------------------------------------------------------------------------------------------------------
// key is data name
// value is data value
public void appendData(StringBuffer xml, String key, int value)
{
// Only the key is escaped; an int renders as plain decimal digits, e.g. key "count", value 42
// gives `<data key="count" value="42"/>`.
xml.append("<data key=\"");
xml.append(GmsXMLUtil.escapeXMLChars(key));
xml.append("\" value=\"");
xml.append(value);
xml.append("\"/>");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Append XML data entry.
//------------------------------------------------------------------------------------------------------------------------
// key is data name
// value is data value
public void appendData(StringBuffer xml, String key, double value)
{
xml.append("<data key=\"");
xml.append(GmsXMLUtil.escapeXMLChars(key));
xml.append("\" value=\"");
// `StringBuffer.append(double)` decides the text, e.g. 0.5 gives "0.5" and 1e10 gives "1.0E10".
xml.append(value);
xml.append("\"/>");
if (!compactFlag) xml.append(newline);
}


//------------------------------------------------------------------------------------------------------------------------
//    Append XML data entry.
//------------------------------------------------------------------------------------------------------------------------
// key is data name
// value is data value
public void appendData(StringBuffer xml, String key, String value)
{
xml.append("<data key=\"");
xml.append(GmsXMLUtil.escapeXMLChars(key));
xml.append("\" value=\"");
// String values can hold any characters, so unlike the numeric overloads the value is escaped too.
xml.append(GmsXMLUtil.escapeXMLChars(value));
xml.append("\"/>");
if (!compactFlag) xml.append(newline);
}



//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset begin table.
//------------------------------------------------------------------------------------------------------------------------
// tableName is name of table
public void appendTableBegin(StringBuffer xml, String tableName)
{
// Opens a table; columns, rows and `appendTableEnd` must follow in that order so the output stays
// well-formed.
xml.append("<table key=\"");
xml.append(GmsXMLUtil.escapeXMLChars(tableName));
xml.append("\">");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset end table.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableEnd(StringBuffer xml)
{
// The newline is added even in compact mode, so each table ends a line.
xml.append("</table>");
xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset table column entry.
//------------------------------------------------------------------------------------------------------------------------
// columnName is name of column
// columnType is "int", "string", "boolean", ..
// indexFlag is written as the index attribute of the column
public void appendTableColumn(StringBuffer xml, String columnName, String columnType, boolean indexFlag)
{
// Non-compact output puts `name`, `type` and `index` on separate indented lines; compact output
// gives `<tc name="clientID" type="string" index="false"/>`.
if (!compactFlag) xml.append("\t");
xml.append("<tc name=\"" + GmsXMLUtil.escapeXMLChars(columnName) + "\"");
if (!compactFlag) xml.append(newline + "\t\t");
// `columnType` is inserted without escaping, unlike the column name.
xml.append(" type=\"" + columnType + "\"");
if (!compactFlag) xml.append(newline + "\t\t");
// Concatenating the boolean renders it as "true" or "false".
xml.append(" index=\"" + indexFlag + "\"");
xml.append("/>");
if (!compactFlag) xml.append(newline);
}



//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset table row entry.
//------------------------------------------------------------------------------------------------------------------------
// rowName is name of this row
public void appendTableRowBegin(StringBuffer xml, String rowName)
{
if (!compactFlag) xml.append("\t");
// Each row name is escaped like keys and column names.
xml.append("<tr name=\"");
xml.append(GmsXMLUtil.escapeXMLChars(rowName));
xml.append("\">");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write XML dataset table row end.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableRowEnd(StringBuffer xml)
{
if (!compactFlag) xml.append("\t");
xml.append("</tr>");
if (!compactFlag) xml.append(newline);
}


//------------------------------------------------------------------------------------------------------------------------
//    Write a data entry.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableData(StringBuffer xml, String coldata)
{
String coldataEscaped;
// A null cell becomes an empty `<td></td>` instead of throwing.
if(coldata == null) coldataEscaped = "";
else coldataEscaped = GmsXMLUtil.escapeXMLChars(coldata);
if (!compactFlag) xml.append("\t\t");
xml.append("<td>");
xml.append(coldataEscaped);
xml.append("</td>");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write a data entry.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableData(StringBuffer xml, int coldata)
{
if (!compactFlag) xml.append("\t\t");
xml.append("<td>");
// Int and double cells are appended as plain numeric text without escaping.
xml.append(coldata);
xml.append("</td>");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//    Write a data entry.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableData(StringBuffer xml, double coldata)
{
if (!compactFlag) xml.append("\t\t");
xml.append("<td>");
xml.append(coldata);
xml.append("</td>");
if (!compactFlag) xml.append(newline);
}


//------------------------------------------------------------------------------------------------------------------------
//    Write a data entry.
//------------------------------------------------------------------------------------------------------------------------
public void appendTableDateData(StringBuffer xml, long msDate, boolean timezoneFlag)
{
// The date text comes from GmsTabularData's formatters and is inserted without escaping, unlike
// string cells.
String coldataEscaped = "";

if (timezoneFlag)
	coldataEscaped = GmsTabularData.formatDateWithTimezone(msDate);
else
	coldataEscaped = GmsTabularData.formatDate(msDate);

if (!compactFlag) xml.append("\t\t");
xml.append("<td>");
xml.append(coldataEscaped);
xml.append("</td>");
if (!compactFlag) xml.append(newline);
}

//------------------------------------------------------------------------------------------------------------------------
//  Append an entire table in 1 function call.
//------------------------------------------------------------------------------------------------------------------------
public void appendTable(StringBuffer xml, String tableName, GmsTabularData data)
{
	// The shorter overload always passes true for `dryColdata`.
	boolean dry;
	dry = true;
	appendTable(xml, tableName, data, dry);
}

//------------------------------------------------------------------------------------------------------------------------
//  Append an entire table in 1 function call.
//------------------------------------------------------------------------------------------------------------------------
public void appendTable(StringBuffer xml, String tableName, GmsTabularData data, boolean dryColdata)
{
// A null buffer or data, or a null or empty table name, appends nothing at all, not even the table
// tags.
if(data == null) return;
if(xml == null) return;
if(tableName == null || tableName.equals("")) return;

// add header for this table
    appendTableBegin(xml, tableName);

// add column information; map column type codes to type names
    for (int col = 0; col < data.getNumColumns(); col++)
    	{
    	String name = data.getColumnNames()[col];
    	int type = data.getColumnTypeCodes()[col];
    	String typeName = "";
    	// Known type codes map to fixed names, e.g. code 256 gives "string" and code 16 gives
    	// "date"; any other code falls back to the column's own type string. Every column is
    	// written with index false.
    	if (type == 2) typeName = "int";
    	else if (type == 8) typeName = "double";
    	else if (type == 3) typeName = "long";
    	else if (type == 4) typeName = "float";
    	else if (type == 256) typeName = "string";
    	else if (type == 32) typeName = "boolean";
    	else if (type == 16) typeName = "date";
    	else typeName = data.getColumnTypes()[col];
    	appendTableColumn(xml, name, typeName, false);
    	}

	// add row data for this table
    String coldata[] = data.getStringArray(null, dryColdata);
    // `coldata` is one flat array read row by row with a single running index; with 3 rows and 2
    // columns it must hold 6 entries, and row 1 uses entries 2 and 3.
    int coldataIdx = 0;
    for (int row = 0; row < data.getNumRows(); row++)
    	{
    	// Row names come from the data, so each row's `<tr name>` matches that index in
    	// `getRowNames()`.
    	appendTableRowBegin(xml, data.getRowNames()[row]);
    	for (int col = 0; col < data.getNumColumns(); col++)
    		{
    		appendTableData(xml, coldata[coldataIdx]);
    		coldataIdx++;
    		}
    	appendTableRowEnd(xml);
    	}

	// end this table
	appendTableEnd(xml);
}


/**
 * Shared by every `write*` convenience method; each one clears it first, so nothing from an
 * earlier call leaks into the next write.
 */
private   StringBuffer scratchBuffer = new StringBuffer();  // scratch buffer reused by the write convenience functions


//------------------------------------------------------------------------------------------------------------------------
// Convenience functions to make XML and write it.
//------------------------------------------------------------------------------------------------------------------------

public void writeData(String key, int data)
{
// Reset to empty so only this entry is written; without it, earlier entries would be written
// again.
scratchBuffer.setLength(0);
appendData(scratchBuffer, key, data);
writeData(scratchBuffer);
}

//------------------------------------------------------------------------------------------------------------------------
public void writeData(String key, double data)
{
scratchBuffer.setLength(0);
appendData(scratchBuffer, key, data);
writeData(scratchBuffer);
}


//------------------------------------------------------------------------------------------------------------------------
public void writeData(String key, String data)
{
scratchBuffer.setLength(0);
appendData(scratchBuffer, key, data);
writeData(scratchBuffer);
}


//------------------------------------------------------------------------------------------------------------------------
public void writeDateData(String key, long msDate, boolean timezoneFlag)
{
// Same date formatting as `appendTableDateData`, but here the text becomes a data attribute, which
// `appendData(String)` escapes.
String data = "";

if (timezoneFlag)
	data = GmsTabularData.formatDateWithTimezone(msDate);
else
	data = GmsTabularData.formatDate(msDate);

scratchBuffer.setLength(0);
appendData(scratchBuffer, key, data);
writeData(scratchBuffer);
}


//------------------------------------------------------------------------------------------------------------------------
//    Convenience function to append an entire table in 1 fcn call
//------------------------------------------------------------------------------------------------------------------------
public void writeTable(String tableName, GmsTabularData data)
{
	// Like `appendTable`, the shorter overload defaults `dryColdata` to true.
	boolean flag = true;
	writeTable(tableName, data, flag);
}

//------------------------------------------------------------------------------------------------------------------------
//    Convenience function to append an entire table in 1 fcn call
//------------------------------------------------------------------------------------------------------------------------
public void writeTable(String tableName, GmsTabularData data, boolean dryColdata)
{
// The whole table is built in memory first and then written in one print, so a table that
// `appendTable` rejects writes nothing.
scratchBuffer.setLength(0);
appendTable(scratchBuffer, tableName, data, dryColdata);
writeData(scratchBuffer);
}

}
