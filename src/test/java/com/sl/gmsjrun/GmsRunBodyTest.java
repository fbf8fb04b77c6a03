package com.sl.gmsjrun;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class GmsRunBodyTest {

	/** A name that is no model class gives the message, and start-up with a data file does not crash. */
	@Test
	public void nameThatIsNoModelDoesNotCrash() throws Exception {
		File data = File.createTempFile("gmsdata", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), "bgColor 3\n".getBytes());

		GmsRunBody body = new GmsRunBody();
		GmsJRunUI ui = new GmsJRunUI();
		ui.setBody(body);
		body.setUI(ui);
		body.processMainArguments(new String[] { "no.such.Model", "-dsfile:" + data.getPath(), "-dsfile2:" + data.getPath() });
		body.makeMainPanel();

		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			body.initApplication();
			body.startApplication();
			body.stopApplication();
		} finally {
			System.setOut(oldOut);
		}
		assertTrue(out.toString().contains("GmsPanel: cannot load model <no.such.Model>"));
		assertNull(body.getMainRunPanel().getModel());
	}
}
