package com.sl.gmsjcs;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** GmsServlet in a Jetty container, pointed at a GmsServer: a GmsClientHttp puts and gets through it. */
public class GmsServletTest {

	@Test
	public void relaysPutAndGet() throws Exception {
		int port = GmsServerTest.startServer();
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setInitParameter("ServicePort", String.valueOf(port));
		ctx.addServlet(GmsServlet.class, "/gms/*");
		jetty.setHandler(ctx);
		jetty.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/gms";
			String status = "";
			for (int i = 0; i < 100 && !status.contains("connected: <b>true"); i++) {
				Thread.sleep(100);
				status = new String(new URL(url + "/?test").openStream().readAllBytes());
			}
			assertTrue(status, status.contains("port: <b>" + port) && status.contains("connected: <b>true"));

			GmsClientHttp client = new GmsClientHttp(url);
			assertTrue(client.ready());
			client.put("put_value", new Object[] { "speed", Integer.valueOf(42) });
			assertEquals(Integer.valueOf(42), client.get("get_value", "speed"));
			client.disconnect();
		} finally {
			jetty.stop();
		}
	}
}
