package com.sl.gmsjxmldata;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** GmsXMLOut writes a dataset file, through a temp file that is renamed, as its main does. */
public class GmsXMLOutTest {

	@Test
	public void writesDatasetFile() throws Exception {
		// A new temp folder keeps earlier runs from leaving a test.xml.
		File xml = new File(Files.createTempDirectory("xmlout").toFile(), "test.xml");
		StringBuffer out = new StringBuffer();
		GmsXMLOut writer = new GmsXMLOut();
		assertTrue(writer.openXMLFile(xml.getPath()));
		writer.appendTableBegin(out, "Connections");
		writer.appendTableColumn(out, "clientID", "string", false);
		writer.appendTableRowBegin(out, "0");
		writer.appendTableData(out, "id_0");
		writer.appendTableRowEnd(out);
		writer.appendTableEnd(out);
		writer.writeData(out);
		assertTrue(writer.closeXMLFile());

		String text = new String(Files.readAllBytes(xml.toPath()), "UTF8");
		assertTrue(text.startsWith("<?xml version=\"1.0\"?>\n<dataset"));
		// All whitespace is removed before the compare, so indentation and line breaks from the
		// writer do not matter.
		assertTrue(text.replaceAll("\\s+", "").contains("<tablekey=\"Connections\"><tcname=\"clientID\"type=\"string\"index=\"false\"/><trname=\"0\"><td>id_0</td></tr></table></dataset>"));
	}
}
