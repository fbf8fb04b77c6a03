package com.sl.gmsjrun;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sl.gmsjrt.GmsModelState;

/** GmsRunBody as GmsJRun starts it: a model named on the command line, its variables from -dsfile: and -dsfile2:. */
public class GmsRunTest {

	static File dataFile(String text) throws Exception {
		// The file is removed when the JVM exits.
		File f = File.createTempFile("gmsdata", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static GmsRunBody start(String... args) {
		GmsRunBody body = new GmsRunBody();
		GmsJRunUI ui = new GmsJRunUI();
		ui.setBody(body);
		body.setUI(ui);
		body.processMainArguments(args);
		body.makeMainPanel();
		body.initApplication();
		body.startApplication();
		return body;
	}

	/** The model paints the colour of bgColor read from the init file, and again after the update file changes it. */
	@Test
	public void dataFilesSetTheModelColour() throws Exception {
		// Both files start at 4. The colour changes only when the update file is rewritten.
		File init = dataFile("bgColor 4\n"), update = dataFile("bgColor 4\n");
		GmsRunBody body = start("com.sl.gmsjrun.m_basemodel", "-dsfile:" + init.getPath(), "-dsfile2:" + update.getPath());
		try {
			// The sample points are the centre (288,216) and the last pixel (575,431), so the
			// whole background must be painted.
			BufferedImage buffer = new BufferedImage(576, 432, BufferedImage.TYPE_INT_RGB);
			GmsModelState state = new GmsModelState(body.getMainRunPanel().getModel());	// as a panel drives its model
			state.gmsUpdate(buffer);
			state.gmsPaint(null, null, null);
			assertEquals(new Color(73, 126, 231).getRGB(), buffer.getRGB(288, 216));	// colour index 4

			Files.write(update.toPath(), "bgColor 2\n".getBytes());
			body.updateData();
			state.updateGms();	// what the data timer asks of each panel
			state.gmsPaint(null, null, null);
			assertEquals(new Color(0, 222, 72).getRGB(), buffer.getRGB(575, 431));	// colour index 2
		} finally {
			// Stopping in finally keeps the data timer from outliving the test.
			body.stopApplication();
		}
	}

	/** A line whose value is no number is skipped: the start goes on and the next line sets the variable. */
	@Test
	public void badNumberInDataFileIsSkipped() throws Exception {
		// 2.5 is not an integer, so that line is skipped and the next one sets 4.
		GmsRunBody body = start("com.sl.gmsjrun.m_basemodel", "-dsfile:" + dataFile("bgColor 2.5\nbgColor 4\n").getPath());
		try {
			assertEquals(4, body.getMainRunPanel().getModel().getGmsIntVar("bgColor"));
		} finally {
			body.stopApplication();
		}
	}
}
