package com.sl.gmsjrtvreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A report configuration gives a PDF with a table of contents and each display drawn on its page. */
public class GmsReportWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configuredReportHasContentsAndDisplayPages() throws Exception {
		File pdf = new File(tmp.getRoot(), "daily.pdf");
		File config = tmp.newFile("daily.cfg");
		Files.write(config.toPath(), Arrays.asList("# daily report", "title=Daily", "toc=true",
		            "reportfile=" + pdf.getPath(), "display=overview.rtv", "display=detail.rtv,displays,0"));

		JPanel display = new JPanel() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.red);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		display.setPreferredSize(new Dimension(400, 300));

		// opens no real displays: adds the same panel for each configured one, as the application does
		GmsReportCallback callback = (names, options, paths, file, toc, encrypt, delays, tables, writer, init, quiet) -> {
			writer.startReport(init);
			for (int i = 0; i < names.length; i++)
				GmsReportHelper.addDisplaySection(writer, names[i], display, options[i]);
			try {
				writer.endReport(file, toc, encrypt);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		};
		assertTrue(new GmsReportWriter().exportPDF(callback, config.getPath(), false, true));

		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(3, reader.getNumberOfPages());
		String contents = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(contents, contents.contains("overview.rtv") && contents.contains("detail.rtv"));

		Assume.assumeTrue(new File("/usr/bin/pdftoppm").canExecute());
		String prefix = new File(tmp.getRoot(), "page").getPath();
		Process p = new ProcessBuilder("pdftoppm", "-f", "2", "-l", "2", "-r", "20", "-png", pdf.getPath(), prefix).start();
		assertEquals(0, p.waitFor());
		BufferedImage page = ImageIO.read(new File(prefix + "-2.png"));
		Color middle = new Color(page.getRGB(page.getWidth() / 2, page.getHeight() / 4));
		assertTrue(middle.toString(), middle.getRed() > 200 && middle.getGreen() < 60 && middle.getBlue() < 60);
	}
}
