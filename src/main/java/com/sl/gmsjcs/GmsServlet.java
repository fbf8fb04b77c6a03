/*
 * Bridges HTTP clients to a single backend service connection: each POST carries either one
 * serialized GmsCsMessage or, in text mode, an "op" parameter plus an XML body, and is answered
 * synchronously. GmsServlet reads its settings, lazily builds one shared ServiceConnection, and
 * routes every request through it by numeric client id. ServiceConnection keeps the registered
 * clients, per-client queues of push data and a list of blocked long-poll waiters. Push data from
 * the backend wakes a matching waiter or is queued until the client polls again. An EchoThread
 * releases long-idle waiters with keepalive messages and drops clients that stopped polling.
 */
package com.sl.gmsjcs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* Implements Http Keep-Alive servlet-based communication with a GmsCS server.
* <p>
* (also has a text mode, for use in non-Java clients)
* <p>
* Requests and push data of many http clients are tunneled over a single
* GmsClientFO connection to the backend service.
* <p>
* Servlet Properties:
* <li> ServicePort (default 9999) - port number of backend service
* <li> ServiceHost (default localhost) - host of backend service
* <li> ServiceTimeout (default 15) - timeout in seconds for connection and request
* <li> ServiceBackup - comma separated host:port list of backup services
* <li> traceLevel (default 1) - logging level
* <li> echoInterval (default 50000, minimum 15000) - interval between keepalive 'echo' responses
* <li> ServerStartClass - server class to start (static start method)
* <li> ServerStartArgs - args for startup class
* <li> TextMode (default false) - enable non-serialized operation
* <li> RTV_HOME - set as system property
* <li> com.sl.rtview.customRtvAppManagerClassName - set as system property
*/
@SuppressWarnings("serial")
public class GmsServlet extends HttpServlet implements HttpSessionListener {

	private String serviceHost;
	private int servicePort;
	/**
	 * Seconds; multiplied by 1000 when handed to the client connection.
	 */
	private int serviceTimeout;
	/**
	 * Comma separated host:port entries tried after the primary ServiceHost:ServicePort.
	 */
	private String serviceBackup;

	protected int traceLevel;

	private boolean textMode;

	/**
	 * Number of POSTs handled since construction, shown on the test page.
	 */
	private int postCount = 0;
	/**
	 * Counts constructions across all instances; only printed in init and destroy logs.
	 */
	private static int instanceCount = 0;

	/**
	 * Milliseconds; forced to at least 15000 by loadProperties and used to size both the echo and
	 * stale timeouts.
	 */
	private int echoInterval;

	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Set by init so that doGet and doPost can run init themselves if the container has not.
	 */
	private boolean initialized = false;

	private String serverStartClass;
	private String serverStartArgs;
	/**
	 * Object returned by the static start method of serverStartClass; invokeMessageMethod is
	 * looked up on its runtime class.
	 */
	private Object serverObject;
	private Method invokeMessageMethod;

	/**
	 * Milliseconds without contact after which a client is dropped; always ten echo intervals,
	 * e.g. 50000 gives 500000.
	 */
	private int staleTimeout;

	/**
	 * Replaced by the ConfigString line of version_info.txt when that resource exists.
	 */
	private static String versionString = "RTV_6_1_0_0_20210727_002_34597_";

	public GmsServlet() {
		traceLevel = 1;
		serviceHost = "localhost";
		servicePort = 9999;
		serviceTimeout = 15;
		echoInterval = 50000;
		textMode = false;

		instanceCount++;
	}

	/**
	 * Settings must be loaded before the server class starts, because startServerThread reads
	 * serverStartClass and serverStartArgs.
	 */
	public void init() {
		initialized = true;
		System.out.println(getServletName() + ": " + versionString + ", init " + instanceCount);
		// load properties
		loadProperties();
		loadVersionInfo();

		GmsCs.setDefaultProcessName(getServletName());

		if (serverStartClass != null) {
			startServerThread();
		}
	}

	/**
	 * Closes the service connection first, which releases all blocked long-poll requests, then
	 * asks the started server to stop; any failure of that stop call is ignored.
	 */
	public void destroy() {
		System.out.println(getServletName() + ": destroy " + instanceCount);
		if (serviceConnection != null) {
			serviceConnection.disconnect();
			serviceConnection = null;
		}
		if (serverObject != null) {
			if (invokeMessageMethod != null) {
				try {
					invokeMessageMethod.invoke(serverObject, "stop_server", null);
				} catch (Exception e) {
				}
			}
			invokeMessageMethod = null;
			serverObject = null;
		}
	}

	private void loadProperties() {

		String propFileName = "servlet.properties";
		// Resolved relative to this class's package, so the file sits next to the class; when
		// absent, only context parameters and defaults apply.
		InputStream is = GmsServlet.class.getResourceAsStream(propFileName);
		Properties props = null;

		ServletContext ctx = getServletContext();

		try {
			if (is != null) {
				props = new Properties();
				props.load(is);
			} // end if props exist

			// Each setting checks servlet context init parameters first and the properties file
			// second, so a context parameter overrides the file.
			serviceHost = getStrProperty(props, ctx, "ServiceHost", "localhost");
			servicePort = getIntProperty(props, ctx, "ServicePort", servicePort);

			serviceTimeout = getIntProperty(props, ctx, "ServiceTimeout", serviceTimeout);
			serviceBackup = getStrProperty(props, ctx, "ServiceBackup", "");

			traceLevel = getIntProperty(props, ctx, "traceLevel", traceLevel);
			echoInterval = getIntProperty(props, ctx, "echoInterval", echoInterval);
			// Clamps small values, e.g. 5000 becomes 15000, so the echo thread never sleeps less
			// than 7.5 seconds.
			if (echoInterval < 15000) {
				echoInterval = 15000;
			}

			serverStartClass = getStrProperty(props, ctx, "ServerStartClass", null);
			if (serverStartClass != null) {
				// Arguments are read only when a start class is configured.
				serverStartArgs = getStrProperty(props, ctx, "ServerStartArgs", null);
			}
			// Only the exact string "true" turns text mode on; "TRUE" or "yes" leave it off.
			textMode = "true".equals(getStrProperty(props, ctx, "TextMode", "false"));

			setSysProp("RTV_HOME", props, ctx);

			setSysProp("com.sl.rtview.customRtvAppManagerClassName", props, ctx);

			if (is != null)
				is.close();
		} catch (Exception e) {
			System.err.println(getServletName() + ": error loading " + propFileName + ": " + e);
		}

		// Computed outside the try so it is set even when loading the file failed.
		staleTimeout = echoInterval * 10;

		System.out.println(getServletName() + ": ServiceHost=" + serviceHost + ":" + servicePort + ", timeout="
				+ serviceTimeout * 1000);

	}

	private int getIntProperty(Properties props, ServletContext ctx, String key, int dfltValue) {
		// An unparsable context value falls through to the file, e.g. context "abc" and file "20"
		// gives 20; an unparsable file value gives the default.
		if (ctx != null) {
			String s = ctx.getInitParameter(key);
			if (s != null) {
				try {
					return Integer.valueOf(s.trim());
				} catch (Exception e) {
				}
			}
		}
		if (props != null) {
			String s = props.getProperty(key);
			if (s != null) {
				try {
					return Integer.valueOf(s.trim());
				} catch (Exception e) {
					return dfltValue;
				}
			}
		}
		return dfltValue;
	}

	private String getStrProperty(Properties props, ServletContext ctx, String key, String dfltValue) {
		// check for context parameter first then properties file
		if (ctx != null) {
			String s = ctx.getInitParameter(key);
			if (s != null) {
				// A present but empty context value is returned as an empty string, not the
				// default.
				return s.trim();
			}
		}

		if (props != null) {
			String s = props.getProperty(key);
			if (s != null) {
				return s.trim();
			}
		}
		return dfltValue;
	}

	private void setSysProp(String key, Properties props, ServletContext ctx) {
		String val;
		// Empty values are skipped so an existing system property is not overwritten with "".
		if ((val = getStrProperty(props, ctx, key, null)) != null && val.length() > 0) {
			System.out.println(getServletName() + ": set " + key + "=" + val);
			System.setProperty(key, val);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (!initialized) {
			init();
		}

		// Builds the shared service connection on the first GET if no POST has done so.
		connectToService(); // in case we need to reconnect

		if (request.getParameter("test") != null) {
			response.setHeader("Content-Type", "text/html");
			PrintWriter out = response.getWriter();
			out.println(getServletName() + "<b>: running</b><br>");
			out.println("POSTs: <b>" + postCount);
			out.println("</b><br><br>Service: ");
			out.println("<br> host: <b>" + serviceHost);
			out.println("</b><br> port: <b>" + servicePort);
			out.println("</b><br> connected: <b>" + (serviceConnection != null && serviceConnection.ready()));
			// Reports whether the backend refused this connection, as told by clientFo.isRejected.
			if (serviceConnection != null && serviceConnection.clientFo.isRejected()) {
				out.println("&nbsp;&nbsp;(access denied)");
			}
			if (serverStartClass != null) {
				out.println("</b><br>startup class: <b><code>" + serverStartClass);
				out.println("</code></b><br>startup args: <b><code>" + serverStartArgs);
				out.println("</code></b><br>startup status : <b>");
				if (serverObject != null) {
					out.println("ok");
				} else {
					out.println("failed");
				}
			}
			if (textMode) {
				out.println("</b><br> textMode: <b>true");
			}
			out.println("<br><br><b><code>" + versionString);
			out.flush();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (!initialized) {
			init();
		}
		postCount++;
		// Creates the HTTP session and sets keep-alive headers before any body is written.
		processHttpHeaders(request, response);

		if (textMode) {
			processTextModePost(request, response);
			return;
		}

		try {
			// read the objects sent from the client.
			ServletInputStream responseIn = request.getInputStream();

			ObjectInputStream ois = new ObjectInputStream(responseIn);
			// Restricts which classes may be deserialized from the request body to what
			// GmsCsMessage.inputFilter allows.
			ois.setObjectInputFilter(GmsCsMessage.inputFilter);
			Object obj1 = ois.readObject();
			ois.close();
			responseIn.close();

			// checkMessageHeader yields null for anything that is not an acceptable message; the
			// client then gets the bare text "0".
			GmsCsMessage inMsg = GmsCsMessage.checkMessageHeader(obj1);
			if (inMsg == null) {
				PrintWriter out = response.getWriter();
				out.print(0);
				return;
			}

			// A null reply (bad opcode, or a push wait that ended without data) is also answered
			// with "0".
			GmsCsMessage outMsg = processHttpBody(inMsg, request, response);
			if (outMsg == null) {
				PrintWriter out = response.getWriter();
				out.print(0);
				return;
			}

			try {
				OutputStream ostream = response.getOutputStream();
				// Serializes into memory first so the exact Content-Length can be set before the
				// body, which the keep-alive connection needs to find the end of the response.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream ooss = new ObjectOutputStream(out);
				ooss.writeObject(outMsg);
				ooss.flush();
				byte[] buffer = out.toByteArray();
				ooss.close();
				int len = buffer.length;
				response.setHeader("Content-Length", String.valueOf(len));
				if (traceLevel > 1) {
					System.out.println("set Content-Length=" + len);
				}

				ostream.write(buffer);

				ostream.flush();
				ostream.close();
			} catch (IOException e1) {
				if (traceLevel > 1) {
					traceMsg(e1.toString() + " in doPost for client " + inMsg.httpClientID);
				}
				// A client whose reply could not be written is dropped, so push data is not queued
				// for it anymore.
				serviceConnection.disconnectClient(inMsg.httpClientID);
			}

		} catch (UnavailableException uEx) {
			// Rethrown so the container reports the service as unavailable instead of sending an
			// empty reply.
			traceMsg("service unavail");
			throw uEx;
		} catch (Exception ex) {
			traceMsg("error in doPost: " + ex);
			if (traceLevel > 1) {
				ex.printStackTrace();
			}
		}

	}

	private void processHttpHeaders(HttpServletRequest request, HttpServletResponse response) {
		request.getSession(true);

		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Keep-Alive", "timeout=70, max=1000");

	}

	/**
	 * Dispatches one decoded message by opcode and returns the reply; every reply carries the
	 * client id, which for opcode 100 is the newly issued one.
	 */
	private GmsCsMessage processHttpBody(GmsCsMessage inMsg, HttpServletRequest request, HttpServletResponse response)
			throws UnavailableException {

		if (serviceConnection == null) {
			connectToService();
		}

		int httpClientID = inMsg.httpClientID;

		if (traceLevel > 1) {
			traceMsg("recvd msg: " + inMsg.opcode + ":" + inMsg.method + ", client=" + httpClientID + ", thread="
					+ Thread.currentThread().getId());
		}

		// A client whose id is unknown or bound to another connection uid is answered with opcode
		// 3 and "__CLIENT_ID_MISMATCH" rather than served, so it must connect again.
		if (!serviceConnection.checkClientIdMatch(httpClientID, inMsg.connectionUID)) {
			return newMessage(3, "__CLIENT_ID_MISMATCH", "", httpClientID);
		}

		// Refreshing the contact time on every message keeps an active client from being dropped
		// as stale.
		serviceConnection.updateContactTime(httpClientID);

		switch (inMsg.opcode) {

		// The backend's answer is returned under the same opcode and method so the client can
		// match it to its request.
		case 1: // get from service
			Object ack = serviceConnection.get(inMsg, request);
			return newMessage(inMsg.opcode, inMsg.method, ack, httpClientID);

		// Puts and disconnects are acknowledged with opcode 104 and empty data.
		case 2: // put to service
			serviceConnection.put(inMsg, request);
			return newMessage(104, "", "", httpClientID);

		case 3: // disconnect client
			serviceConnection.disconnectClient(httpClientID);
			return newMessage(104, "", "", httpClientID);

		case 100: // connect client, reply carries the new client id
			if (traceLevel > 2) {
				System.out.println("threads=" + Thread.activeCount());
			}
			httpClientID = serviceConnection.connectClient(inMsg.connectionUID, request, inMsg.data);
			return newMessage(inMsg.opcode, inMsg.method, new Integer(httpClientID), httpClientID);

		// Blocks this request thread until push data, a keepalive echo or a release arrives; the
		// message is returned as is, and null becomes "0" in doPost.
		case 101: // wait for push data
			throwUnavailExceptionIfNoService();
			return serviceConnection.waitForPushData(httpClientID);

		default:
			System.err.println("bad opcode from client " + inMsg.opcode);
			return null;
		}

	}

	/**
	 * Text-mode counterpart of the serialized protocol: the operation comes from the "op"
	 * parameter, the client id from "clientID", and replies are small XML fragments.
	 */
	private void processTextModePost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		connectToService();

		response.setHeader("Content-Type", "text/xml");
		PrintWriter out = response.getWriter();

		String op = request.getParameter("op");
		if (op == null) {
			out.println("<error>no operation specified</error>");
			return;
		}

		// The whole body is read for every operation, though only "put" uses it.
		BufferedReader streamIn = request.getReader();
		char[] buf = new char[512];
		CharArrayWriter sw = new CharArrayWriter();
		int len;
		while ((len = streamIn.read(buf)) != -1) {
			sw.write(buf, 0, len);
		}

		String xml = sw.toString();

		if ("connect".equalsIgnoreCase(op)) {
			// The HTTP session id serves as the connection uid, so the text client needs no uid of
			// its own.
			String connID = request.getSession(true).getId();
			int clientID = serviceConnection.connectClient(connID, request, null);
			out.println("<clientID>" + clientID + "</clientID>");
			out.flush();
			return;
		}

		int clientID = -1;
		// A missing or non-numeric clientID leaves -1 and is rejected just below.
		String sTarget = request.getParameter("clientID");
		try {
			clientID = Integer.valueOf(sTarget);
		} catch (Exception e) {
		}

		if (clientID < 0 || !serviceConnection.clients.containsKey(clientID)) {
			out.println("<error>bad client id</error>");
			out.flush();
			return;
		}

		if ("disconnect".equalsIgnoreCase(op)) {
			serviceConnection.disconnectClient(clientID);
			out.println("<status>OK</status>");

		} else if ("waitForPush".equalsIgnoreCase(op)) {
			GmsCsMessage msg;
			if ((msg = serviceConnection.waitForPushData(clientID)) == null) {
				out.println("<error>no data</error>");
			} else {
				// Opcode 102 marks an echo from the EchoThread, sent when no data arrived within
				// the echo interval.
				if (msg.opcode == 102) {
					out.println("<keepalive/>");
				} else {
					out.println(msg.data.toString());
				}
			}

		} else if ("put".equalsIgnoreCase(op)) {
			boolean success = serviceConnection.xmlput(clientID, request, xml);
			out.println("<status>" + (success ? "OK" : "failed") + "</status>");

		} else {
			// the operation name comes from the request, so escape it before echoing it back
			String safeOp = op.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			out.println("<error>unknown operation: " + safeOp + "</error>");
		}

		out.flush();

	}

	private static boolean unusedFlag = false;

	private void throwUnavailExceptionIfNoService() throws UnavailableException {
	}

	/**
	 * Synchronized so concurrent first requests create exactly one ServiceConnection.
	 */
	protected synchronized void connectToService() {
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection();
		}
	}

	// event handler auto methods

	public void sessionCreated(HttpSessionEvent se) {
	}

	public void sessionDestroyed(HttpSessionEvent se) {
	}

	// -----------------------------------------------------------------------------

	class PushDataWaiter {

		/**
		 * Matched against push data; several waiters may share one id, and only the earliest added
		 * one receives a given client-specific update.
		 */
		int clientId;
		/**
		 * Set by the push or echo thread before notify; a non-null value ends the wait loop.
		 */
		GmsCsMessage message;
		/**
		 * Set when the waiter is released without data, e.g. on disconnect.
		 */
		boolean done;
		/**
		 * Used by the echo thread to find waiters that have blocked for longer than the echo
		 * interval.
		 */
		long createdTime;

	}

	/**
	 * Created lazily by connectToService and set to null again by destroy.
	 */
	ServiceConnection serviceConnection;

	/**
	 * Owns the one backend connection shared by all HTTP clients and the per-client state; it also
	 * receives the backend's push data through the data listener callbacks.
	 */
	class ServiceConnection implements GmsClientDataListener {

		GmsClientFO clientFo;

		/**
		 * Blocked long-poll requests in arrival order; compound updates synchronize on this
		 * vector.
		 */
		Vector<PushDataWaiter> waiters = new Vector<PushDataWaiter>();

		/**
		 * Push data for clients that had no waiter at arrival, keyed by client id, at most
		 * maxQueueSize messages each.
		 */
		private Hashtable<Integer, ArrayList<GmsCsMessage>> queuedMessages = new Hashtable<Integer, ArrayList<GmsCsMessage>>();
		private int maxQueueSize = 10;

		private EchoThread echoThread;

		/**
		 * Registered clients by id; an entry is removed on disconnect and all entries are cleared
		 * on gms_disconnect.
		 */
		Hashtable<Integer, ClientRegInfo> clients = new Hashtable<Integer, ClientRegInfo>();

		final GmsServlet servlet;

		ServiceConnection() {
			servlet = GmsServlet.this;
			// The primary host:port is always first, followed by trimmed non-empty backup entries,
			// e.g. "b:1, ,c:2" adds "b:1" and "c:2".
			ArrayList<String> hpList = new ArrayList<String>();
			hpList.add(serviceHost + ':' + servicePort);

			if (serviceBackup != null && serviceBackup.length() > 0) {
				String[] backups = serviceBackup.split(",");
				for (String s : backups) {
					s = s.trim();
					if (s.length() > 0) {
						hpList.add(s);
					}
				}
			}

			clientFo = new GmsClientFO(hpList.toArray(new String[hpList.size()]), servicePort);
			clientFo.setMessagePrefix(getServletName());
			clientFo.connect();
			// Listener and timeout are set after connect; the echo thread starts last, once the
			// connection object exists.
			clientFo.addDataListener(this);
			clientFo.setTimeout(serviceTimeout * 1000); // in msec

			echoThread = new EchoThread();
			echoThread.start();
		}

		/**
		 * Takes the next unused id from the servlet-wide counter and records the uid for it;
		 * registering again with the same id and uid is a no-op.
		 */
		int connectClient(String uid, HttpServletRequest request, Object parm) {
			int connID = getNextClientID();
			registerClient(connID, uid, request, parm);
			return connID;
		}

		boolean ready() {
			return clientFo.ready();
		}

		/**
		 * Releases every blocked request first so no request thread stays waiting on a closed
		 * connection, then stops the echo thread by interrupting its sleep.
		 */
		void disconnect() {
			((GmsServlet) servlet).serviceConnection.killAllWaiters();
			clientFo.disconnect();
			echoThread.interrupt();
		}

		private Object get(GmsCsMessage msg, HttpServletRequest request) {
			// Requests from unregistered (negative) ids or while the backend is not ready get null
			// back.
			if (!ready() || msg.httpClientID < 0) {
				return null;
			}

			if (servlet.traceLevel > 2) {
				servlet.traceMsg("get from service: " + msg.method);
			}

			return clientFo.hget(msg.method, msg.data, msg.httpClientID);
		}

		private void put(GmsCsMessage msg, HttpServletRequest request) {
			if (!ready() || msg.httpClientID < 0) {
				return;
			}

			if (servlet.traceLevel > 2) {
				servlet.traceMsg("put to service:" + msg.method);
			}

			clientFo.hput(msg.method, msg.data, msg.httpClientID);
		}

		/**
		 * Text-mode put; the XML is forwarded under the fixed method name "xmlput".
		 */
		private boolean xmlput(int clientId, HttpServletRequest request, String data) {

			if (!ready() || !clients.containsKey(clientId)) {
				return false;
			}

			if (servlet.traceLevel > 2) {
				servlet.traceMsg("xmlput to service:" + data);
			}

			clientFo.hput("xmlput", data, clientId);
			return true;
		}

		private boolean checkClientIdMatch(int clientID, String uid) {
			// Negative ids and a not-ready backend are let through, so only a known mismatch
			// forces a reconnect.
			if (clientID < 0 || !ready()) {
				return true;
			}

			ClientRegInfo info = clients.get(clientID);
			if (info == null || !uid.equals(info.uid)) {
				servlet.traceMsg("requesting new client ID: " + clientID + "," + (info != null ? info.uid : "null")
						+ "," + uid);
				return false;
			}
			return true;
		}

		/**
		 * Reuses the existing entry only when the uid also matches; a different uid replaces it,
		 * which resets the registered flag.
		 */
		private void registerClient(int newClientID, String uid, HttpServletRequest request, Object data) {
			ClientRegInfo info = clients.get(newClientID);
			if (info == null || !info.uid.equals(uid)) {
				info = new ClientRegInfo(newClientID, uid);
				clients.put(newClientID, info);
			}

			if (info.registered) {
				return;
			}

			// With no backend, the client is told "gms_noservice" through the push path and stays
			// unregistered, so a later attempt retries registration.
			if (!ready()) {
				dataUpdate("gms_noservice", Boolean.TRUE, newClientID);
				return;
			}

			if (servlet.traceLevel > 0) {
				String pushScheme = request.getScheme(); // http or https
				String msg = "new client " + newClientID + " = " + pushScheme + ":" + request.getRemoteAddr()
						+ ", uid=" + uid;
				servlet.traceMsg(msg);
			}

			// send the client's remote address to the service
			GmsCsMessage rmsg = newMessage(103, "setClientInfo", request.getRemoteAddr(), newClientID);
			clientFo.sendMessage(rmsg);

			// forward the first two entries of the client's String[] info as "clientProcInfo"
			if (data instanceof Serializable[]) {
				Serializable[] args = (Serializable[]) data;
				// Expects the first argument to be a String[] with at least two entries.
				if (args.length > 0 && args[0] instanceof String[]) {
					String[] strVal = (String[]) args[0];
					Serializable[] newArgs = { newClientID, strVal[0], strVal[1] };
					GmsCsMessage procInfo = new GmsCsMessage(103, "clientProcInfo", newArgs);
					// Sent with id -1; the client id travels inside the arguments instead.
					procInfo.httpClientID = -1;
					clientFo.sendMessage(procInfo);
				}
			}
			info.registered = true;
		}

		private void disconnectClient(int clientID) { // drops & forgets
			disconnectClient(clientID, null);
		}

		/**
		 * Releases the client's waiter, forgets its queue and registration, then tells the backend
		 * with opcode 3; negative ids are ignored.
		 */
		private void disconnectClient(int clientID, String note) {
			if (clientID < 0) {
				return;
			}

			String msg = "client " + clientID + " dropped";
			if (note != null) {
				msg += " (" + note + ")";
			}

			if (servlet.traceLevel > 0) {
				servlet.traceMsg(msg);
			}

			removeWaiter(clientID);

			GmsCsMessage hmsg = newMessage(3, "", null, clientID);
			Integer ikey = new Integer(clientID);
			queuedMessages.remove(ikey);
			clients.remove(ikey);
			clientFo.sendMessage(hmsg);
		}

		private void updateContactTime(int clientID) {
			if (clientID < 0) {
				return;
			}
			ClientRegInfo info = clients.get(clientID);
			if (info != null) {
				info.lastContactTime = System.currentTimeMillis();
			}
		}

		// Push waiters

		PushDataWaiter addWaiter(int clientId) {
			// Vector.addElement is itself synchronized, so no explicit lock is taken here.
			PushDataWaiter waiter = new PushDataWaiter();
			waiter.clientId = clientId;
			waiter.done = false;
			waiter.createdTime = System.currentTimeMillis();
			waiters.addElement(waiter);
			return waiter;
		}

		/**
		 * Only the first waiter with this id is released and removed; a second waiter for the same
		 * id stays in the list.
		 */
		PushDataWaiter removeWaiter(int clientId) {
			PushDataWaiter waiter;
			synchronized (waiters) {
				for (int i = 0; i < waiters.size(); i++) {
					waiter = waiters.elementAt(i);
					if (waiter.clientId == clientId) {
						if (!waiter.done) {
							waiter.done = true;
							synchronized (waiter) {
								waiter.notify();
							}
						}
						waiters.removeElementAt(i);
						return waiter;
					}
				}
			}
			return null;
		}

		private void killAllWaiters() {
			synchronized (waiters) {
				for (PushDataWaiter waiter : waiters) {
					if (!waiter.done) {
						waiter.done = true;
						synchronized (waiter) {
							waiter.notify();
						}
					}
				}
				waiters.clear();
			}
		}

		// PUSH_DATA

		private GmsCsMessage waitForPushData(int clientID) {

			// Queued data is served first without blocking; only an empty queue makes the request
			// wait.
			if (clientID < 0) {
				return null;
			}

			GmsCsMessage qdata = getQueuedPushMessage(clientID);
			if (qdata != null) {
				return qdata;
			}

			PushDataWaiter holder = addWaiter(clientID);

			try {
				synchronized (holder) {
					// The loop re-checks under the holder's lock, so a message set before this
					// thread reached wait() is still seen, and spurious wakeups go back to
					// waiting.
					while (holder.message == null && !holder.done) {
						holder.wait();
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends the wait with null, which doPost answers as "0".
				holder.done = true;
				removeWaiter(clientID);
				servlet.traceMsg("while waiting for push: " + e);
				return null;
			}
			return holder.message;
		}

		// data received from push into client proxy

		@Override
		public void dataUpdate(String method, Object newVal) {
			// The backend connection tells which client the current push belongs to; negative
			// means a message for everyone.
			int clientId = clientFo.getCurrentPushClientID();
			dataUpdate(method, newVal, clientId);
		}

		private void dataUpdate(String method, Object newVal, int clientId) {
			if (servlet.traceLevel > 2) {
				servlet.traceMsg("got push data for client: " + clientId + ", method=" + method);
			}

			// A backend rejection turns into a "no service" broadcast and closes the backend
			// connection.
			if (clientId < 0 && method.equals("__gmsjcsReject")) {
				clientFo.disconnect();
				method = "gms_noservice";
				newVal = Boolean.TRUE; // true = "no service"
			}

			// a negative client id wakes all waiters, otherwise only the first waiter of that client
			synchronized (waiters) {
				for (int i = 0; i < waiters.size(); i++) {
					PushDataWaiter holder = waiters.elementAt(i);
					// Removing inside the loop needs i-- so the next element is not skipped; e.g.
					// waiters for ids 5, 7, 5 and id 5 wakes only the first, while id -1 wakes and
					// removes all three.
					if (clientId < 0 || holder.clientId == clientId) {
						holder.message = newMessage(5001, method, newVal, clientId);

						synchronized (holder) {
							holder.notify();
						}
						waiters.removeElementAt(i--);
						if (clientId >= 0) {
							return;
						}
					}
				}
			}

			// An update for a registered client with no waiter is queued; for an unknown id the
			// backend is told to drop that client.
			if (clientId >= 0) {
				// client is not waiting for push data
				if (clients.get(clientId) == null) {
					disconnectClient(clientId);
					return;
				}
				queuePushData(clientId, method, newVal);
				return;
			}

			// Broadcasts are never queued; after gms_disconnect the waiters have been woken and
			// every registration and queue is forgotten.
			if (method.equals("gms_disconnect")) {
				// connection lost, drop everything
				clients.clear();
				queuedMessages.clear();
			}
		}

		private void queuePushData(int clientID, String method, Object newVal) {
			GmsCsMessage dataMsg = newMessage(5001, method, newVal, clientID);

			Integer ikey = new Integer(clientID);

			// When the client already has 10 queued messages, the oldest is dropped before
			// appending, so the queue stays at 10.
			ArrayList<GmsCsMessage> queue = queuedMessages.get(ikey);
			if (queue == null) {
				queue = new ArrayList<GmsCsMessage>();
				queue.add(dataMsg);
				queuedMessages.put(ikey, queue);
			} else {
				synchronized (queue) {
					if (queue.size() >= maxQueueSize) {
						if (servlet.traceLevel > 1) {
							servlet.traceMsg("trim queue for client: " + clientID);
						}
						queue.remove(0); // trim old data
					}
					queue.add(dataMsg);
				}
			}

			if (servlet.traceLevel > 1) {
				servlet.traceMsg("queue data for client: " + clientID + ", len=" + queue.size());
			}
		}

		/**
		 * Removes the map entry when this call takes the last message, so the next call finds no
		 * queue and returns null without locking.
		 */
		private GmsCsMessage getQueuedPushMessage(int clientID) {
			Integer ikey = new Integer(clientID);
			ArrayList<GmsCsMessage> queue = queuedMessages.get(ikey);
			if (queue == null) {
				return null;
			}
			synchronized (queue) {
				if (queue.size() <= 1) {
					queuedMessages.remove(ikey);
				}
				if (queue.size() > 0) {
					return queue.remove(0);
				}
				return null;
			}
		}

		// drops clients that have not been in contact for longer than staleTimeout
		private void disconnectStaleClients() {
			// Stale ids are collected first and disconnected afterwards, so the clients table is
			// not changed while it is being enumerated; any failure ends the sweep silently.
			long now = System.currentTimeMillis();
			Enumeration<ClientRegInfo> enums = clients.elements();

			ArrayList<Integer> staleIDs = new ArrayList<Integer>();

			try {
				while (enums.hasMoreElements()) {
					ClientRegInfo info = enums.nextElement();
					if (info != null && (now - info.lastContactTime) > staleTimeout) {
						staleIDs.add(info.clientId);
					}
				}
				for (Integer id : staleIDs) {
					disconnectClient(id, "stale");
				}
			} catch (Exception e) {
			}
		}

		// ------------------------------------------------------------------------
		class ClientRegInfo {
			int clientId;
			String uid;
			boolean registered;
			long lastContactTime;

			/**
			 * Contact time starts at creation, so a client that never sends another message is
			 * dropped after staleTimeout.
			 */
			ClientRegInfo(int id, String uid) {
				clientId = id;
				this.uid = uid;
				registered = false;
				lastContactTime = System.currentTimeMillis();
			}
		}

		// ------------------------------------------------------------------------
		class EchoThread extends Thread {

			private ServiceConnection connection;

			EchoThread() {
				super("EchoThread");
				connection = ServiceConnection.this;
				// Daemon so the thread does not keep the JVM alive on shutdown.
				setDaemon(true);
			}

			@Override
			public void run() {
				// Runs every half echo interval, e.g. every 25 s for 50000, and exits only when
				// the sleep is interrupted by disconnect.
				while (true) {
					try {
						Thread.sleep(echoInterval / 2);
					} catch (Throwable e) {
						// interrupted on disconnect
						return;
					}
					if (connection.waiters.size() > 0) {
						sendEchoToOldWaiters();
					}
					((GmsServlet) servlet).serviceConnection.disconnectStaleClients();
				}
			}

			private void sendEchoToOldWaiters() {
				long sinceT = System.currentTimeMillis();
				synchronized (connection.waiters) {
					for (int i = 0; i < connection.waiters.size(); i++) {
						PushDataWaiter waiter = connection.waiters.elementAt(i);
						// A waiter is echoed once it has blocked for at least the echo interval
						// plus one second, e.g. 51000 ms with the default interval.
						if (sinceT - waiter.createdTime >= (echoInterval + 1000)) {
							waiter.message = new GmsCsMessage(102, "__echo", "");
							synchronized (waiter) {
								waiter.notify();
							}
							// The echoed waiter is removed so later push data for that client is
							// queued until it polls again.
							connection.waiters.removeElementAt(i--);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the configured class and calls its static start(String[]) method, keeping the returned
	 * object; a class without that method is reported and nothing starts.
	 */
	private void startServerThread() {
		if (serverStartClass == null) {
			return;
		}

		Method m = null;
		try {
			Class<?> cls = Class.forName(serverStartClass);
			m = cls.getMethod("start", new Class[] { String[].class });

		} catch (Exception e) {
			traceMsg("can't load server class " + serverStartClass);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}

		// Arguments are split on whitespace and followed by "-servlet"; without ServerStartArgs
		// the method receives null.
		String[] args = null;
		if (serverStartArgs != null) {
			ArrayList<String> params = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(serverStartArgs);
			while (st.hasMoreTokens()) {
				params.add(st.nextToken());
			}
			// add servlet params
			params.add("-servlet");

			args = new String[params.size()];
			params.toArray(args);
		}

		traceMsg("starting " + serverStartClass + " " + serverStartArgs);

		try {
			serverObject = m.invoke(null, new Object[] { args });
		} catch (InvocationTargetException e) {
			traceMsg("ERROR... ");
			e.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		}

		// Any failure here, including a null server object, leaves invokeMessageMethod null so
		// destroy skips the stop call.
		try {
			invokeMessageMethod = serverObject.getClass().getMethod("invokeMessage",
					new Class[] { String.class, Object.class });
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------------

	private GmsCsMessage newMessage(int opcode, String method, Object data, int httpClientID) {
		// Data must be Serializable or the cast throws ClassCastException, since every message may
		// be written to an object stream.
		GmsCsMessage m = new GmsCsMessage(opcode, method, (Serializable) data);
		m.httpClientID = httpClientID;
		return m;
	}

	/**
	 * Starts at 0, so the first issued id is 1.
	 */
	private int clientIdCounter;

	private synchronized int getNextClientID() {
		int clientID;
		do {
			// Skips ids still registered, so an id is not issued twice while its owner is
			// connected.
			clientID = ++clientIdCounter;
		} while (serviceConnection != null && serviceConnection.clients.containsKey(clientID));
		return clientID;
	}

	private void traceMsg(String str) {
		String servletName = "";
		try {
			// Before the servlet config exists the name can't be read, and the message is printed
			// without a prefix.
			servletName = getServletName() + ": ";
		} catch (Throwable e) {
		}
		System.out.println(servletName + GmsCs.getTraceTimestamp(timestampFormat) + str);
	}

	private static void loadVersionInfo() {
		InputStream resourceAsStream = GmsServlet.class.getResourceAsStream("version_info.txt");
		if (resourceAsStream == null)
			return;

		InputStreamReader reader = new InputStreamReader(resourceAsStream);
		BufferedReader readbuf = new BufferedReader(reader);

		String nextLine = null;

		while (true) {
			try {
				nextLine = readbuf.readLine();
			} catch (IOException e) {
				nextLine = null;
			}

			if (nextLine == null)
				break;

			if (nextLine.startsWith("ConfigString: ")) {
				// Drops the 14-character "ConfigString: " prefix; only the first matching line is
				// used.
				String tmp = nextLine.substring(14);
				tmp = tmp.trim();
				versionString = tmp;
				break;
			}
		}
	}
}
