package com.sl.gmsjrtview;

import static org.junit.Assert.*;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sl.gmsjrun.GmsRunUIInt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's jobs, started as GmsJRtView.main starts them (the steps of GmsJRun.main), behind the licence check:
 * GmsRtViewBody.initApplication() begins with initializeData(), i.e. appMgr.initializeData(false), whose first act,
 * validateEnvironment(), finds no licence key, shows "RTView is not licensed" and exits; then comes the licence
 * agreement check. The body used here runs initApplication() from behind both: the function and local data sources
 * that initializeData(false) makes after its check, then the rest.
 */
public class GmsJRtViewTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;
	static String home;

	@BeforeClass
	public static void displays() throws IOException {
		dir = tmp.getRoot();
		home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());	// the viewer's settings (.rtview) and RTV_HOME
		write("main.rtv", "<?xml version=\"1.0\"?>", "<rtview xmlns=\"www.sl.com\" version=\"3.0\">",
			"<model file=\"com.sl.gmsjrtview.m_basemodel\" width=\"600\" height=\"400\" bgColor=\"4\"/>",
			"<include filename=\"parts.rtv\"/>",
			"<localvar name=\"cpu\" initValue=\"42\"/>", "<localvar name=\"mem\" initValue=\"77\"/>",
			"<object name=\"n1\" class=\"com.sl.gmsjnet.b_netnode\" x=\"10\" y=\"20\" status=\"1\" dd=\"$detail detail.rtv $which:mem\">",
			"<vardef varname=\"load\" dsstring=\"local $which\"/></object>", "</rtview>");
		write("parts.rtv", "<?xml version=\"1.0\"?>", "<rtview xmlns=\"www.sl.com\" version=\"3.0\">",
			"<localvar name=\"disk\" initValue=\"13\"/>",
			"<object name=\"inc1\" class=\"com.sl.gmsjnet.b_netnode\" x=\"40\" y=\"20\" status=\"2\">",
			"<vardef varname=\"load\" dsstring=\"local disk\"/></object>", "</rtview>");
		write("detail.rtv", "<?xml version=\"1.0\"?>", "<rtview xmlns=\"www.sl.com\" version=\"3.0\">",
			"<model file=\"com.sl.gmsjrtview.m_basemodel\" width=\"300\" height=\"200\" bgColor=\"2\"/>",
			"<localvar name=\"cpu\" initValue=\"5\"/>", "<localvar name=\"mem\" initValue=\"6\"/>",
			"<object name=\"d1\" class=\"com.sl.gmsjnet.b_netnode\" x=\"5\" y=\"5\" status=\"3\">",
			"<vardef varname=\"load\" dsstring=\"local $which\"/></object>", "</rtview>");
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	static String write(String name, String... lines) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	/** GmsJRun.main(args, new GmsRtViewBody(), new GmsJRtViewUI()), behind the licence checks */
	static GmsRtViewBody start(String... args) {
		GmsRtViewBody body = new GmsRtViewBody() {
			// initApplication() from behind its licence check (initializeData) and its licence agreement check:
			// what appMgr.initializeData(false) creates after the check, then the rest of initApplication()
			public void initApplication() {
				GmsRtViewPanel.showSelection = false;
				gmsPanel = runPanel.getGmsPanel();
				appMgr.allowMultipleDisplayPanels = true;
				appMgr.functionDs = new GmsRtViewFunctionDs(false);
				appMgr.localDs = new GmsRtViewLocalDs(false);
				for (GmsRtViewDs ds : new GmsRtViewDs[] {appMgr.functionDs, appMgr.localDs}) {
					appMgr.getDsManager().addDataSource(ds);
					ds.appMgr = appMgr;
				}
				appMgr.initApplication();
				if (mainRtvPanel.rtvFileName != null) model_name = mainRtvPanel.rtvFileName;
				loadMainRtvPanel();
				if (appMgr.mainWindowTitle != null)
					appMgr.setTitleOnFrame(appMgr.getTopWindow(appMgr.mainRtvPanel), "- " + appMgr.mainWindowTitle);
				restoreSettings();
			}
		};
		GmsJRtViewUI ui = new GmsJRtViewUI();
		ui.processMainArguments(args);
		body.initialize();
		body.processPropertiesForApplication(args);
		body.processMainArguments(args);
		ui.setBody(body);
		body.setUI(ui);
		JFrame frame = (JFrame) body.makeMainFrame();
		body.initApplication();
		frame.pack();
		frame.setVisible(true);
		body.startApplication();
		return body;
	}

	static void stop(GmsRtViewBody body) {
		body.stopApplication();
		for (Window w : Window.getWindows())
			w.dispose();
	}

	static double load(GmsRtViewPanel panel, String node) {
		return ((GmsRtNode) panel.findNodeOrLink(node)).getIcon().getGmsDoubleVar("load");
	}

	/** Waits for the next modal dialog, presses its default button (OK, Yes) and returns its text */
	static Future<String> answerDialog() {
		FutureTask<String> task = new FutureTask<String>(() -> {
			for (int i = 0; i < 200; i++, Thread.sleep(100))
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
						String text = ((JTextArea) find((Container) w, JTextArea.class)).getText();
						SwingUtilities.invokeLater(() -> ((JDialog) w).getRootPane().getDefaultButton().doClick());
						return text;
					}
			return null;
		});
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}

	static Component find(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			Component found = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Without a licence key the viewer does not start; a host embedding it gets the refusal as an exception. */
	@Test
	public void startIsRefusedWithoutLicence() {
		GmsRtViewBody body = new GmsRtViewBody();
		body.initialize();
		body.appMgr.embeddedFlag = true;
		try {
			body.initializeData();
			fail("started without a licence");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("RTView is not licensed."));
		}
	}

	/** A display with local variables, a substitution and an include opens in a window and drills down to a second one. */
	@Test
	public void displayOpensAndDrillsDown() throws Exception {
		GmsRtViewBody body = start(path("main.rtv"), "-sub:$which:cpu");
		try {
			Frame frame = body.mainFrame;
			assertTrue(frame.isShowing() && frame.getTitle().endsWith("main.rtv"));
			assertEquals(42, load(body.mainRtvPanel, "n1"), 0);	// the local variable that $which names
			assertEquals(13, load(body.mainRtvPanel, "inc1"), 0);	// from the included display
			BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> ((Component) body.mainRtvPanel.getGmsPanel()).paint(image.getGraphics()));
			assertEquals(new Color(204, 204, 204).getRGB(), image.getRGB(120, 200));	// inside the box of n1

			// a click on n1, as the panel reports it
			SwingUtilities.invokeAndWait(() -> body.invokeMessage("double_click", body.mainRtvPanel.findNodeOrLink("n1")));
			GmsRtViewPanel detail = body.appMgr.getPanelByName("detail");
			assertTrue(((Component) detail.getGmsPanel()).isShowing());
			assertEquals(6, load(detail, "d1"), 0);	// $which:mem from the drill-down target
		} finally {
			stop(body);
		}
	}

	/** A display that does not exist gives a message, and the viewer shows an empty display. */
	@Test
	public void missingDisplayGivesMessage() throws Exception {
		Future<String> message = answerDialog();
		GmsRtViewBody body = start(path("nosuch"));
		try {
			assertEquals("Cannot open file: nosuch.rtv", message.get(20, TimeUnit.SECONDS));
			assertTrue(body.mainFrame.isShowing());
		} finally {
			stop(body);
		}
	}

	/** Properties files apply at start; the options dialog saves the options to OPTIONS.ini, which the next start reads. */
	@Test
	public void propertiesApplyAndOptionsDialogSaves() throws Exception {
		String props = write("viewer.properties", "sl.rtview.customWindowTitle=Plant Overview", "sl.rtview.sub=$which:mem");
		GmsRtViewBody first = start(path("main.rtv"), "-properties:" + props);
		try {
			assertEquals("Plant Overview", first.mainFrame.getTitle());
			assertEquals(77, load(first.mainRtvPanel, "n1"), 0);
			Future<String> confirm = answerDialog();
			SwingUtilities.invokeAndWait(() -> GmsJRtViewOptionDialog.invoke(null, first.mainFrame, new Owner(first))
				.actionPerformed(new ActionEvent(first, 0, "save")));
			assertTrue(confirm.get(20, TimeUnit.SECONDS).startsWith("Save the options"));
		} finally {
			stop(first);
		}
		GmsRtViewBody next = start(path("main.rtv"));
		try {
			assertEquals("Plant Overview", next.mainFrame.getTitle());
			assertEquals(77, load(next.mainRtvPanel, "n1"), 0);
		} finally {
			stop(next);
			new File(dir, "OPTIONS.ini").delete();
		}
	}

	/** The options dialog's owner is the Builder (not part of this tree); this one saves into RTV_HOME. */
	static class Owner implements GmsOptionDialogOwnerInt {
		GmsRtViewBody body;
		GmsRtViewAppManager am;
		Owner(GmsRtViewBody body) { this.body = body; am = body.appMgr; }
		public GmsRtViewAppManager getAppMgr() { return am; }
		public GmsRunUIInt getUI() { return (GmsRunUIInt) am.getUI(); }
		public void stopApplication() { body.stopApplication(); }
		public boolean getEditFlag() { return true; }
		public boolean getDataServerViewerOnlyFlag() { return am.dataServerViewerOnlyFlag; }
		public boolean getUsePropsInAppOptions() { return false; }
		public boolean getEncodeAppletSaveString() { return false; }
		public boolean getSaveOptionsEnabled() { return true; }
		public String[] getSecurity() { return body.getSecurity(); }
		public void setSecurity(boolean on, String users, String roles) { body.setSecurity(on, users, roles); }
		public boolean getAntiAliasEnabled() { return am.antiAliasEnabled; }
		public void setAntiAliasEnabled(boolean b) { am.setAntiAliasEnabled(b); }
		public int getConfirmFlag() { return am.confirmFlag; }
		public void setConfirmFlag(int f) { am.confirmFlag = f; }
		public boolean getDataEnabled() { return am.dataEnabled; }
		public void setDataEnabled(boolean b) { body.setDataEnabled(b); }
		public boolean getDialogFlag() { return body.getDialogFlag(); }
		public void setDialogFlag(boolean b) { body.setDialogFlag(b); }
		public int getMaxDataRedrawRate() { return body.getMaxDataRedrawRate(); }
		public void setMaxDataRedrawRate(int n) { body.setMaxDataRedrawRate(n); }
		public boolean getSingleClickFlag() { return am.singleClickFlag; }
		public void setSingleClickFlag(boolean b) { am.singleClickFlag = b; }
		public int getUpdatePeriod() { return body.getUpdatePeriod(); }
		public void setUpdatePeriod(int n) { body.setUpdatePeriod(n); }
		public int getXmlRedirect() { return am.xmlRedirect; }
		public void setXmlRedirect(int n) { am.xmlRedirect = n; }
		public boolean getDataServerFlag() { return am.dataServerFlag; }
		public String getDataServerFilename() { return null; }
		public int getDisplayCacheMax() { return am.displayCacheMax; }
		public void setDisplayCacheMax(int max) { am.displayCacheMax = max; }
		public int getResizeModeValue() { return am.getResizeModeValue(); }
		public void setResizeMode(int mode) { am.setResizeMode(mode); }
		public String getCustomWindowTitle() { return am.customWindowTitle; }
		public void setCustomWindowTitle(String s) { am.customWindowTitle = s; }
		public void globalFilesChanged() { }
		public PrintWriter getPrintWriter(String name, int mode) {
			try { return new PrintWriter(path(name)); } catch (IOException e) { return null; }
		}
		public void saveOption(PrintWriter pw, boolean flag, String option) { pw.println(option); }
		public void saveOption(PrintWriter pw, String option) { pw.println(option); }
		public void closePrintWriter(PrintWriter pw) { pw.close(); }
		public File getFileToDelete(String name, int type) { return new File(path(name)); }
	}

	/** The RTView MBeans are registered while the viewer runs; FunctionStatistics counts the runs of a display's function. */
	@Test
	public void mbeansAreRegistered() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName manager = new ObjectName("RTView:name=Manager");
		GmsRtViewBody body = start(write("func.rtv", "<?xml version=\"1.0\"?>", "<rtview xmlns=\"www.sl.com\" version=\"3.0\">",
			"<object name=\"f1\" class=\"obj_function\" function=\"EVALJ\" resultName=\"rows\" s_arg1=\"public GmsTabularData eval() {"
			+ " GmsTabularData t = new GmsTabularData(); t.addColumn(&quot;x&quot;, 2); t.addRow(&quot;0&quot;); t.addRow(&quot;1&quot;); return t; }\"/>",
			"</rtview>"));
		try {
			assertEquals("RTView", server.getAttribute(manager, "AppName"));
			assertEquals(dir.getPath(), server.getAttribute(manager, "RtvHome"));
			for (String name : new String[] {"FunctionStatistics", "DataServerConnections", "PropertyInfo"})
				assertTrue(name, server.isRegistered(new ObjectName("RTView:name=" + name)));
			body.appMgr.functionDs.updateData();	// the poll evaluates the functions waiting
			TabularData stats = (TabularData) server.getAttribute(new ObjectName("RTView:name=FunctionStatistics"), "FunctionStatistics");
			CompositeData f1 = (CompositeData) stats.values().iterator().next();
			assertEquals("rows", f1.get("Function Name"));
			assertTrue((Long) f1.get("Execution Count") >= 1);
			assertTrue((Double) f1.get("Last Execution Time") > 0);
			assertEquals(2, f1.get("Last Row Count"));
			assertEquals(1, f1.get("Last Column Count"));
		} finally {
			stop(body);
		}
		assertFalse(server.isRegistered(manager));
	}

	/** A display exported to PDF shows on its page; a report of two displays writes one PDF with both. */
	@Test
	public void displayAndReportExportToPdf() throws Exception {
		File pdf = new File(path("main.pdf")), report = new File(path("report.pdf"));
		String config = write("report.cfg", "toc=true", "reportfile=" + report, "display=" + path("main.rtv"), "display=" + path("detail.rtv"));
		GmsRtViewBody body = start(path("main.rtv"), "-sub:$which:cpu");
		try {
			SwingUtilities.invokeAndWait(() -> {
				body.appMgr.exportPdfFromRtvPanel(body.mainRtvPanel, pdf.getPath(), 0.5, 0.5, 0.5, 0.25, "Main", false, false, false, false);
				body.appMgr.exportPdfFromConfig(config);
			});
		} finally {
			stop(body);
		}
		assertEquals(1, new PdfReader(pdf.getPath()).getNumberOfPages());
		PdfReader reader = new PdfReader(report.getPath());
		assertEquals(3, reader.getNumberOfPages());	// the table of contents, then a page a display
		String contents = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(contents, contents.contains("main.rtv") && contents.contains("detail.rtv"));
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(3).contains("detail.rtv"));

		Assume.assumeTrue(new File("/usr/bin/pdftoppm").canExecute());
		Process p = new ProcessBuilder("pdftoppm", "-r", "30", "-png", report.getPath(), path("page")).start();
		assertEquals(0, p.waitFor());
		Color main = new Color(ImageIO.read(new File(path("page-2.png"))).getRGB(40, 60));
		Color detail = new Color(ImageIO.read(new File(path("page-3.png"))).getRGB(40, 60));
		assertTrue(main.toString(), main.getBlue() > main.getGreen());		// the blue background of main.rtv
		assertTrue(detail.toString(), detail.getGreen() > detail.getBlue());	// the green one of detail.rtv
	}

	/** GmsRtvUtil's main: the value to put into a properties file */
	static String encrypt(String value) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			GmsRtvUtil.main(new String[] {value});
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim().replace("encrypted value: ", "");
	}

	/** The users and roles files are named in a properties file by encrypted keys and values */
	static String loginProperties() throws IOException {
		return write("login.properties", "sl.rtview." + encrypt("users") + "=" + encrypt(path("users.xml")),
			"sl.rtview." + encrypt("roles") + "=" + encrypt(path("roles.xml")));
	}

	/** Login with users.xml and roles.xml: the right password gets in with the user's role, a wrong one is refused. */
	@Test
	public void loginChecksPasswordAndRole() throws Exception {
		write("users.xml", "<users version=\"1.0\">", "<user><name>alice</name><password>" + encrypt("secret") + "</password>",
			"<role>guest</role></user>", "<user><name>al&lt;ice</name><password>" + encrypt("secret") + "</password>",
			"<role>guest</role></user>", "</users>");
		write("roles.xml", "<roles version=\"1.0\">", "<role><name>guest</name>",
			"<displays><include>main</include><exclude>detail</exclude></displays></role>", "</roles>");
		GmsRtViewBody body = start(path("main.rtv"), "-login", "-properties:" + loginProperties());
		try {
			// behind the licence check, initializeData(false) logs in (initLogin) with the sign-on of -rtvuser: -rtvpass:
			String[] files = body.appMgr.getLoginFiles();
			GmsUserManager users = new GmsUserManager(files[0], null, body.appMgr);
			users.setSignOnInfo("alice", "wrong", null);
			assertFalse(users.activate());
			users.setSignOnInfo("alice", "secret", null);
			assertTrue(users.activate());
			GmsRoleManager roles = new GmsRoleManager(files[1], users.getCurrentRole());
			assertTrue(roles.activate());
			assertTrue(roles.isAllowed("main.rtv"));
			assertFalse(roles.isAllowed("detail.rtv"));
			users.saveUsers();	// saved and read again: the file stays, the name with XML's own characters too
			users = new GmsUserManager(files[0], null, body.appMgr);
			users.setSignOnInfo("al<ice", "secret", null);
			assertTrue(users.activate());
			assertTrue(new File(dir, "backup_users.xml").exists());
		} finally {
			stop(body);
		}
	}
}
