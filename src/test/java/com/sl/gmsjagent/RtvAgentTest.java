package com.sl.gmsjagent;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sl.gmsjcs.GmsServer;
import com.sl.gmsjcs.GmsServerDs;
import com.sl.gmsjrt.GmsTabularData;

/** RtvAgent and its peer, the README's GmsServerDs taking put_agent_info and put_table. */
public class RtvAgentTest {

	final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	// the README's peer, also noting what it received
	final GmsServerDs peer = new GmsServerDs() {
		public void put(String key, Object value, int clientId) {
			RtvAgentMessage m = (RtvAgentMessage) value;
			System.out.println(key + " from " + m.agentName + " (" + m.agentClass + ")"
					+ (m.data == null ? "" : ": " + m.tableName + ", " + m.data.getNumRows() + " rows"));
			received.add(key + " " + m.agentName + " " + m.tableName + (m.data == null ? "" : " " + m.data.getCellValue(0, 1)));
		}
	};

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	GmsServer startPeer(int port) {
		GmsServer server = new GmsServer(peer, port);
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	public void tableReachesPeerAndResendAfterPeerRestart() throws Exception {
		int port = freePort();
		GmsServer server = startPeer(port);
		RtvAgent agent = new RtvAgent("agent1", "TestAgent");
		LinkedBlockingQueue<Boolean> status = new LinkedBlockingQueue<Boolean>();
		agent.addConnectionStatusListener(connected -> status.add(connected));
		for (int i = 0; i < 50 && !agent.connect("127.0.0.1:" + port); i++) Thread.sleep(100);
		assertEquals("put_agent_info agent1 null", received.poll(10, TimeUnit.SECONDS));

		GmsTabularData table = new GmsTabularData();
		table.addColumn("Process", 256);
		table.addColumn("CPU", 8);
		table.addRow("p1");
		table.setCellValue("java", 0, 0);
		table.setCellValue(12.5, 0, 1);
		assertTrue(agent.sendTable("Processes", table));
		assertEquals("put_table agent1 Processes 12.5", received.poll(10, TimeUnit.SECONDS));

		server.shutdown();
		assertEquals(Boolean.FALSE, status.poll(10, TimeUnit.SECONDS));
		assertFalse(agent.sendTable("Processes", table));
		server = startPeer(port);
		assertEquals(Boolean.TRUE, status.poll(20, TimeUnit.SECONDS));
		assertEquals("put_agent_info agent1 null", received.poll(10, TimeUnit.SECONDS));
		table.setCellValue(20.0, 0, 1);
		assertTrue(agent.sendTable("Processes", table));
		assertEquals("put_table agent1 Processes 20.0", received.poll(10, TimeUnit.SECONDS));
		agent.disconnect();
		server.shutdown();
	}

	@Test
	public void badServerAddressGivesClientMessage() throws Exception {
		int port = freePort();
		RtvAgent agent = new RtvAgent("agent1", "TestAgent");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			assertFalse(agent.connect("127.0.0.1:" + port));
		} finally {
			System.setErr(err);
			agent.disconnect();
		}
		assertTrue(buf.toString(), buf.toString().contains("can't connect to 127.0.0.1:" + port + ", java.net.ConnectException"));
	}
}
