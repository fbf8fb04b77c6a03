package com.sl.gmsjcs;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** GmsServer started as its main does, serving GmsServerDsVarSet; a GmsClient puts a value and gets it back. */
public class GmsServerTest {

	static int startServer(String... opts) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String[] args = new String[opts.length + 2];
		args[0] = "-port:" + port;
		args[1] = "com.sl.gmsjcs.GmsServerDsVarSet";
		System.arraycopy(opts, 0, args, 2, opts.length);
		Thread t = new Thread(() -> GmsServer.main(args));
		t.setDaemon(true);
		t.start();
		return port;
	}

	static void putAndGet(int port) throws Exception {
		GmsClient client = new GmsClient();
		for (int i = 0; i < 50 && !client.connect("localhost", port, 10000); i++) Thread.sleep(100);
		assertTrue(client.ready());
		client.put("put_value", new Object[] { "speed", Integer.valueOf(42) });
		assertEquals(Integer.valueOf(42), client.get("get_value", "speed"));
		assertNull(client.get("get_value", "unknown"));
		client.disconnect();
		assertFalse(client.ready());
	}

	@Test
	public void putAndGetPlain() throws Exception {
		putAndGet(startServer());
	}

	@Test
	public void putAndGetSSL() throws Exception {
		putAndGet(startServer("-ssl"));
	}

	/** A failover client whose backup server is down stays on its working server when told to fail over. */
	@Test
	public void failoverKeepsTheServerWhenTheBackupIsDown() throws Exception {
		int port = startServer(), down;
		try (ServerSocket s = new ServerSocket(0)) { down = s.getLocalPort(); }
		GmsClientFO client = new GmsClientFO(new String[] { "localhost:" + port, "localhost:" + down }, port);
		for (int i = 0; i < 50 && !client.connect(); i++) Thread.sleep(100);
		assertFalse(client.forceFailover(null));
		assertTrue(client.ready());
		client.disconnect();
	}
}
