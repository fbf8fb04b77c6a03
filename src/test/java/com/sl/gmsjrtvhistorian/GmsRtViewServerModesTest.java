package com.sl.gmsjrtvhistorian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.gmsjcs.GmsClient;
import com.sl.gmsjrtview.FontExtender;
import com.sl.gmsjrtview.GmsJRtViewUI;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewBody;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewFunctionDs;
import com.sl.gmsjrtview.GmsRtViewLocalDs;
import com.sl.gmsjrtview.GmsRtViewXmlDs;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data server and the display server, each started as GmsJRtViewHistorianDaemon starts it, on a free
 * loopback port set in DATASERVER.ini or DISPLAYSERVER.ini. Without a licence key the start stops at the
 * licence check in GmsRtViewAppManager.initializeData, so each test sees the check refuse and then does what
 * follows the check when it passes: the data sources and font extender of initializeData, the rest of
 * GmsRtViewHistorianBody.initApplication, and startApplication.
 */
public class GmsRtViewServerModesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream out0 = System.out;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
	private File dir;
	private int port;
	private GmsRtViewHistorianBody body;
	private GmsRtViewBody viewer;
	private Frame viewerFrame;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("com.sl.rtview.optionsFileDir", dir.getPath());
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { log.write(b); out0.write(b); }
		}, true));
		write("data.xml", "<?xml version=\"1.0\"?>\n<dataset xmlns=\"www.sl.com\" version=\"1.0\">\n"
			+ "\t<data key=\"level\" value=\"4\"/>\n"
			+ "\t<table key=\"procs\">\n\t\t<tc name=\"Name\" type=\"string\"/>\n\t\t<tc name=\"Cpu\" type=\"double\"/>\n"
			+ "\t\t<tr><td value=\"java\"/><td value=\"12.5\"/></tr>\n\t\t<tr><td value=\"db\"/><td value=\"3\"/></tr>\n"
			+ "\t</table>\n</dataset>\n");
	}

	@After
	public void tearDown() throws Exception {
		if (viewer != null) {
			viewer.appMgr.stopApplication();
			viewerFrame.dispose();
		}
		if (body != null)
			body.stopApplication();
		System.setOut(out0);
		System.clearProperty("com.sl.rtview.optionsFileDir");
		// the mode flags and names are static: leave the Historian's
		obj_history.dataServerFlag = obj_history.dataSocketFlag = false;
		GmsRtViewHistorianBody.displayServerFlag = false;
		GmsRtViewHistorianBody.historyOptionsFileName = "HISTORY.ini";
		GmsRtViewHistorianBody.historyOptionsFileNameOld = null;
		GmsRtViewDataServer.serverPort = GmsRtViewXmlDs.defaultDataServerPort;
		GmsRtViewDisplayServer.serverPort = 3279;
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** A display of a background model and the given lines. */
	private String display(String name, String lines) throws Exception {
		write(name, "<?xml version=\"1.0\"?>\n<rtview xmlns=\"www.sl.com\" version=\"3.4\">\n" + lines + "</rtview>\n");
		return new File(dir, name).getPath();
	}

	private String source() {
		return "xml " + new File(dir, "data.xml").getPath();
	}

	/**
	 * What GmsRtViewAppManager.initializeData sets up after the licence check once it passes: the XML data source
	 * (registered as its licence flag modelFlag50 has it), the function and local data sources, the font extender.
	 */
	private static void afterCheck(GmsRtViewAppManager mgr, GmsRtViewXmlDs xmlDs) throws Exception {
		Method setupDataSource = GmsRtViewAppManager.class.getDeclaredMethod("setupDataSource", GmsRtViewDs.class, boolean.class);
		setupDataSource.setAccessible(true);
		Field xmlDsField = GmsRtViewAppManager.class.getDeclaredField("xmlDs");
		xmlDsField.setAccessible(true);
		xmlDsField.set(mgr, xmlDs);
		xmlDs.xmlRedirect = mgr.xmlRedirect;
		mgr.functionDs = new GmsRtViewFunctionDs(false);
		mgr.localDs = new GmsRtViewLocalDs(false);
		for (GmsRtViewDs ds : new GmsRtViewDs[] { xmlDs, mgr.functionDs, mgr.localDs }) {
			setupDataSource.invoke(mgr, ds, true);
			ds.initializeData();
		}
		Constructor<FontExtender> fontExtender = FontExtender.class.getDeclaredConstructor();
		fontExtender.setAccessible(true);
		mgr.fontExtender = fontExtender.newInstance();
	}

	/** Starts a server as GmsJRtViewHistorianDaemon.start does; past the licence check as above. */
	private void start(String title, String... args) throws Exception {
		try {
			GmsJRtViewHistorianDaemon.start(args, true);
			fail("the " + title + " started without a licence");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("RTView " + title + " is not licensed"));
		}
		body = obj_history.historianBody;
		afterCheck(body.appManager, new GmsRtViewXmlDs());
		body.appManager.initApplication();
		if (obj_history.dataSocketFlag)
			new GmsRtViewDataServerDs(body, 0);
		body.startApplication();
	}

	private Object attribute(String mbean, String name) throws Exception {
		return mbeans.getAttribute(new ObjectName(mbean), name);
	}

	/** A GmsJRtView viewer started with -dataserver shows the value the data server reads from its XML source. */
	@Test
	public void viewerShowsValuesOfTheDataServer() throws Exception {
		write("DATASERVER.ini", "port " + port + "\n");
		start("Data Server", "-socket");
		// the viewer, as GmsJRtView.main starts it; past the same licence check (GmsRtViewBody.initApplication)
		String[] args = { display("view.rtv", "\t<model file=\"com.sl.gmsjrtview.m_basemodel\" width=\"200\" height=\"100\" bgColor=\"1\">\n"
			+ "\t\t<vardef varname=\"bgColor\" dsstring=\"" + source() + " level\"/>\n\t</model>\n"),
			"-dataserver://localhost:" + port, "-xmlredirect" };
		viewer = new GmsRtViewBody();
		GmsJRtViewUI ui = new GmsJRtViewUI();
		ui.processMainArguments(args);
		viewer.initialize();
		viewer.processPropertiesForApplication(args);
		viewer.processMainArguments(args);
		ui.setBody(viewer);
		viewer.setUI(ui);
		viewerFrame = viewer.makeMainFrame();
		GmsRtViewXmlDs xmlDs = new GmsRtViewXmlDs("//localhost:" + port, null);
		viewer.appMgr.getDsManager().setDataServerDs(xmlDs);
		afterCheck(viewer.appMgr, xmlDs);
		viewer.appMgr.initApplication();
		viewer.loadMainRtvPanel();
		viewer.startApplication();

		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
			&& viewer.mainRtvPanel.getModel().getGmsIntVar("bgColor") != 4; Thread.sleep(100));
		assertEquals(4, viewer.mainRtvPanel.getModel().getGmsIntVar("bgColor"));
		String manager = "RTViewDataServer:name=Manager";
		assertEquals(port, attribute(manager, "Port"));
		assertEquals(1, attribute(manager, "NumberOfClients"));
		assertEquals(1, ((TabularData) attribute(manager, "ClientData")).size());
	}

	/** Starts the display server (it runs headless) and connects a GmsClient. */
	private GmsClient startDisplayServer() throws Exception {
		write("DISPLAYSERVER.ini", "port " + port + "\n");
		GraphicsEnvironment.isHeadless();		// keeps this JVM's mode for the other tests
		String headless = System.getProperty("java.awt.headless");
		start("Display Server", "-display");
		if (headless == null)
			System.clearProperty("java.awt.headless");
		else
			System.setProperty("java.awt.headless", headless);
		GmsClient client = new GmsClient();
		for (int i = 0; i < 50 && !client.connect("localhost", port, 10000); i++)
			Thread.sleep(100);
		return client;
	}

	private static GmsDispSrvDisplayRequest request(String displayName) {
		GmsDispSrvDisplayRequest request = new GmsDispSrvDisplayRequest(displayName, "", null, null, true);
		request.sessionId = "session1";
		request.selectedTableId = "tableUU1";	// tableU1 as the client names it: U doubled, _ to U
		return request;
	}

	/** A display request comes back as a PNG image of the display, as HTML5 display data and as an HTML table of its table object. */
	@Test
	public void displayServerAnswersWithImageAndTable() throws Exception {
		GmsClient client = startDisplayServer();
		String name = display("table.rtv", "\t<model file=\"com.sl.gmsjrtview.m_basemodel\" width=\"399\" height=\"199\" bgColor=\"3\"/>\n"
			+ "\t<object class=\"obj_table02\" name=\"tableU1\" x=\"5\" y=\"20\" objWidth=\"40\" objHeight=\"15\">\n"
			+ "\t\t<vardef varname=\"valueTable\" dsstring=\"" + source() + " procs\"/>\n\t</object>\n");

		BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) client.get("get_image", request(name))));
		assertEquals(400, image.getWidth());
		assertEquals(200, image.getHeight());
		String html = (String) client.get("get_html_table", request(name));
		assertTrue(html, html.contains("<tr><th>Name</th><th>Cpu</th></tr>\n<tr><td>java</td><td>12.5</td></tr>\n<tr><td>db</td><td>3.0</td></tr>"));
		// the HTML5 display data: the table's columns and rows, and its entry in the image map
		GmsDispSrvDisplayReply reply = (GmsDispSrvDisplayReply) client.get("get_image_map", request(name));
		GmsDispSrvTableObj table = reply.tables[0];
		assertArrayEquals(new String[] {"Name", "Cpu"}, table.colnames);
		assertEquals(2, table.clientNumRows);
		assertEquals("db", table.rowdata.getCellValue(1, 0));
		assertEquals(3.0, table.rowdata.getDoubleCellValue(1, 1), 0);
		assertEquals("tableUU1", reply.imageMap[0].objName);
		assertEquals(table.extent.getSize(), ((Rectangle) reply.imageMap[0].extent).getSize());	// the drawn table
		String manager = "RTViewDisplayServer:name=Manager";
		assertEquals(3, attribute(manager, "NumberOfDisplays"));	// a panel a request that names none
		assertEquals(1, ((TabularData) attribute(manager, "Sessions")).size());
		client.disconnect();
	}

	/** A display that does not exist: the server says so and draws an empty display. */
	@Test
	public void displayServerReportsMissingDisplay() throws Exception {
		GmsClient client = startDisplayServer();
		String name = new File(dir, "nosuch.rtv").getPath();
		assertTrue(client.get("get_image", request(name)) instanceof byte[]);
		assertTrue(log.toString(), log.toString().contains("ERROR: cannot open <" + name + ">"));
		client.disconnect();
	}
}
