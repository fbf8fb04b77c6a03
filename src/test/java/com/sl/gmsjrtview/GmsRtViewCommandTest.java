package com.sl.gmsjrtview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsTextUtil;
import com.sun.net.httpserver.HttpServer;

/**
 * The system commands of objects in a display, run the way a click runs them (GmsRtViewBody "double_click"),
 * against servers on loopback. The display is opened as GmsJRtView opens it, but from behind the licence check:
 * GmsRtViewBody.initApplication first calls initializeData, whose validateEnvironment ends an unlicensed viewer,
 * so the test does the rest of initApplication itself, with the local data source that initializeData makes.
 */
public class GmsRtViewCommandTest {

	/**
	 * One folder for the whole class: the displays are written once in openDisplay, and every test
	 * looks for its files there.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Sixty seconds per test leaves room for waitFor, which gives up after about ten seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	static GreenMail smtp;
	static HttpServer http;
	/**
	 * The server's handler threads add to this list while the test thread reads it, so the list
	 * must be safe for both.
	 */
	static CopyOnWriteArrayList<String> httpPaths = new CopyOnWriteArrayList<>();
	static GmsRtViewBody body;

	/** The custom command handler named on the command line: remembers the last command it was given. */
	public static class Handler extends GmsRtViewCustomCommandHandler {
		/**
		 * Volatile, so a command handled on another thread is seen by the test thread.
		 */
		static volatile String received;

		@Override
		public boolean invokeCommand(String commandStr, Object commandArg) {
			received = commandStr + "|" + commandArg;
			return true;
		}
	}

	@BeforeClass
	public static void openDisplay() throws Exception {
		// Port 0 with dynamicPort picks a free port. The email command reads that port, so the
		// server must start before main.rtv is written.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		// This user and password are the "rtv" and "secret" given in the email command.
		smtp.setUser("rtv@example.com", "rtv", "secret");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A 200 with length -1 sends no body. The path is recorded before the reply goes out.
		http.createContext("/", ex -> { httpPaths.add(ex.getRequestURI().getPath()); ex.sendResponseHeaders(200, -1); ex.close(); });
		http.start();

		String d = dir.getRoot().getPath();
		// The tags are written as &lt; and &gt; because the text sits inside the command
		// attribute. It gives 11 fields, with name first and text sixth (index 5), as
		// snmpTrapReachesTrapPort expects.
		String alert = "&lt;?xml?&gt;&lt;name&gt;diskAlert&lt;/name&gt;&lt;index&gt;disk1&lt;/index&gt;&lt;time&gt;1000&lt;/time&gt;&lt;last&gt;2000&lt;/last&gt;"
				+ "&lt;sev&gt;2&lt;/sev&gt;&lt;text&gt;Disk full&lt;/text&gt;&lt;id&gt;7&lt;/id&gt;&lt;label&gt;usage&lt;/label&gt;&lt;cmd&gt;-&lt;/cmd&gt;&lt;curr&gt;95&lt;/curr&gt;&lt;comp&gt;90&lt;/comp&gt;";
		// In "multi" the two commands are split by a plain blank, and the blanks inside each
		// command are written as %20.
		write("main.rtv", node("cmd", "system cmd 'touch " + d + "/cmd.txt'")
				+ node("multi", "multiple system%20cmd%20'touch%20" + d + "/m1.txt' system%20cmd%20'touch%20" + d + "/m2.txt'")
				+ node("dd", "system dd $popup second.rtv")
				+ node("email", "system email 127.0.0.1 rtv@example.com ops@example.com 'Disk alert' 'line1\\nline2' - rtv "
						+ GmsTextUtil.tpy9rcne("secret") + " " + smtp.getSmtp().getPort())
				+ node("snmp", "system snmp 0 127.0.0.1 162 public .1.3.6.1.4.1.34605 6 1 " + alert)
				+ node("url", "system url http://127.0.0.1:" + http.getAddress().getPort() + "/status")
				+ node("cust", "system cust restartAgent 'agent 1'"));
		write("second.rtv", node("close", "system close -"));

		// The heartbeat touches heartbeat.txt every 500 ms from the start, without any click.
		String[] args = { d + "/main.rtv", "-customCommandHandlerClassName:" + Handler.class.getName(),
				"-heartbeat_enable:true", "-heartbeat_period:500", "-heartbeat_command:system cmd 'touch " + d + "/heartbeat.txt'" };
		body = new GmsRtViewBody();
		GmsJRtViewUI ui = new GmsJRtViewUI();
		ui.processMainArguments(args);
		body.initialize();
		body.processPropertiesForApplication(args);
		body.processMainArguments(args);
		ui.setBody(body);
		body.setUI(ui);
		JFrame frame = (JFrame)body.makeMainFrame();
		// initializeData is not run, so the local data source it would make is set and added here,
		// before initApplication.
		body.appMgr.localDs = new GmsRtViewLocalDs(false);
		body.appMgr.addCustomDataSource(body.appMgr.localDs);
		body.appMgr.initApplication();
		body.loadMainRtvPanel();
		frame.pack();
		frame.setVisible(true);
		body.startApplication();
	}

	@AfterClass
	public static void close() throws Exception {
		body.appMgr.stopHeartbeat();
		// Windows are disposed on the event thread, including the popup a drill-down may have left
		// open.
		SwingUtilities.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
		smtp.stop();
		http.stop(0);
	}

	@Test
	public void cmdWritesFile() throws Exception {
		click(body.mainRtvPanel, "cmd");
		assertTrue(waitFor(new File(dir.getRoot(), "cmd.txt")));
	}

	@Test
	public void multipleRunsEachCommand() throws Exception {
		click(body.mainRtvPanel, "multi");
		assertTrue(waitFor(new File(dir.getRoot(), "m1.txt")) && waitFor(new File(dir.getRoot(), "m2.txt")));
	}

	@Test
	public void heartbeatFromCommandLineRuns() throws Exception {
		assertTrue(waitFor(new File(dir.getRoot(), "heartbeat.txt")));
	}

	@Test
	public void drillDownOpensSecondDisplayThatCloseCloses() throws Exception {
		click(body.mainRtvPanel, "dd");
		GmsRtViewPanel popup = body.appMgr.getPanelByName("popup");
		assertNotNull(popup);
		assertTrue(popup.rtvFileName.endsWith("second.rtv"));
		java.awt.Window window = SwingUtilities.getWindowAncestor((java.awt.Component)popup.getGmsPanel());
		assertTrue(window.isVisible());
		click(popup, "close");
		assertFalse(window.isVisible());
	}

	@Test
	public void emailReachesSmtpServer() throws Exception {
		click(body.mainRtvPanel, "email");
		// This waits up to 10 s for one message.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Disk alert", mail.getSubject());
		assertEquals("rtv@example.com", mail.getFrom()[0].toString());
		assertEquals("ops@example.com", mail.getAllRecipients()[0].toString());
		// The \\n in the source is a backslash and n in the command, and the mail holds it as a
		// CRLF line break. trim drops the trailing line end.
		assertEquals("line1\r\nline2", String.valueOf(mail.getContent()).trim());
	}

	@Test
	public void snmpTrapReachesTrapPort() throws Exception {
		// The receiver is bound before the click so the trap is not sent to a closed port. Binding
		// port 162 can need privileges on some systems.
		try (DatagramSocket receiver = new DatagramSocket(162, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(10000);
			click(body.mainRtvPanel, "snmp");
			// 65535 bytes holds any UDP datagram.
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			receiver.receive(packet);
			BERInputStream in = new BERInputStream(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
			// This skips the outer SEQUENCE header, so version, community and PDU are then read in
			// turn.
			BER.decodeHeader(in, new BER.MutableByte());
			Integer32 version = new Integer32();
			version.decodeBER(in);
			assertEquals(0, version.getValue());
			OctetString community = new OctetString();
			community.decodeBER(in);
			assertEquals("public", community.toString());
			PDUv1 trap = new PDUv1();
			trap.decodeBER(in);
			assertEquals(new OID("1.3.6.1.4.1.34605"), trap.getEnterprise());
			assertEquals(6, trap.getGenericTrap());
			assertEquals(1, trap.getSpecificTrap());
			assertEquals(11, trap.size());
			assertEquals("diskAlert", trap.get(0).getVariable().toString());
			assertEquals("Disk full", trap.get(5).getVariable().toString());
		}
	}

	@Test
	public void urlIsRead() throws Exception {
		click(body.mainRtvPanel, "url");
		assertTrue(httpPaths.contains("/status"));
	}

	@Test
	public void custReachesCustomHandler() throws Exception {
		click(body.mainRtvPanel, "cust");
		assertEquals("restartAgent|agent 1", Handler.received);
	}

	@Test
	public void missingArgumentGivesOwnMessage() {
		// A missing argument returns status -1 with its own message, not an exception.
		GmsRtViewCommandStatus status = body.appMgr.executeCommand(new GmsRtViewCommand("system cmd"));
		assertEquals(-1, status.status);
		assertEquals("Invalid command: cmd", status.message);
		status = body.appMgr.executeCommand(new GmsRtViewCommand("system snmp 0 127.0.0.1"));
		assertEquals("SNMP command incomplete or invalid", status.message);
		// "x" stands where the trap number should be.
		status = body.appMgr.executeCommand(new GmsRtViewCommand("system snmp 0 127.0.0.1 162 public .1.3.6.1.4.1.1 x"));	// trap type no number
		assertEquals("SNMP command incomplete or invalid", status.message);
	}

	// a double click on the named object of a panel's display
	private static void click(GmsRtViewPanel panel, String name) {
		// The first object with the name is clicked. If none has it, the test fails with an
		// AssertionError.
		GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes();
		for (int i = 0; i < nodes.size(); i++) {
			GmsRtObject node = (GmsRtObject)nodes.elementAt(i);
			if (name.equals(node.getName())) {
				body.invokeMessage("double_click", node);
				return;
			}
		}
		throw new AssertionError("no object " + name);
	}

	private static boolean waitFor(File file) throws InterruptedException {
		// At most 100 waits of 100 ms, so about 10 s.
		for (int i = 0; i < 100 && !file.exists(); i++)
			Thread.sleep(100);
		return file.exists();
	}

	private static String node(String name, String command) {
		// Every object sits at 20,20. click finds objects by name, not by place.
		return "<object class=\"com.sl.gmsjnet.i_netnode\" name=\"" + name + "\" x=\"20\" y=\"20\" command=\"" + command + "\"/>\n";
	}

	private static void write(String name, String objects) throws Exception {
		Files.write(new File(dir.getRoot(), name).toPath(), ("<?xml version=\"1.0\"?>\n<rtview version=\"3.4\">\n"
				+ "<model file=\"com.sl.gmsjrtview.m_basemodel\" width=\"300\" height=\"200\"/>\n" + objects + "</rtview>\n").getBytes("UTF-8"));
	}
}
