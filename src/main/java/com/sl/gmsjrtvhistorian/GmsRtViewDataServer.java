/*
 * Runs the data server and, when another server-group member is configured, connects to that
 * member as a client to decide which of the two is primary and which is backup. The constructor
 * picks the first configured member that is not this server and connects to it. It compares both
 * servers' HA info and calls goHot or goStandby before starting the server thread. Afterwards,
 * dataUpdate reacts to disconnect, reconnect and ping events from the member, and
 * checkPrimaryPingTime promotes a backup once its takeover deadline passes. Mode switches lock on
 * instanceUid and test the volatile shuttingDown flag, so no switch happens during shutdown.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsClient;
import com.sl.gmsjcs.GmsClientDataListener;
import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjcs.GmsServer;
import com.sl.gmsjrtview.GmsRtViewXmlDs;

import java.io.Serializable;

/** The remote data server; this class forwards data to remote clients and negotiates
 *  the primary / backup role with the other member of its server group. */
public class GmsRtViewDataServer extends GmsServer implements GmsClientDataListener {
	private String[] serverArgs;
	private GmsRtViewHistorianBody historianBody;
	private GmsRtViewDataServerDs dataServerDs;
	private ServerGroupMember otherMember;
	private volatile ServerThread serverThread;
	private long startTimeMillis;
	/**
	 * Per-instance UID that is the last tie-breaker between peers and also the lock object for
	 * goHot and goStandby.
	 */
	private String instanceUid = GmsCs.makeUID();
	private boolean initialized;
	/**
	 * Millisecond deadline after which a backup with no ping from the primary takes over; 0
	 * disables the check, and -1 lasts only until the first reset.
	 */
	private long takeoverDeadline = -1L;

	static int clientWriteTimeoutSec = 0;
	static boolean soloMode = true;
	/**
	 * Starts true, so goStandby's "already backup" test passes on its first call from the
	 * constructor.
	 */
	private volatile boolean primaryFlag = true;
	private volatile boolean shuttingDown;
	private volatile boolean standbySwitchInProgress;
	/**
	 * Set as a side effect of explaining STANDBY_MSG_PRIM, and reported to the peer through
	 * getHAInfo.
	 */
	private boolean askedToResign;

	public static int serverPort = GmsRtViewXmlDs.defaultDataServerPort;
	static boolean useSsl;
	static enum HAModeChangeReason {SOLO, OTHER_UNAVAIL, OTHER_HIGHER_PRIORITY, OTHER_LOWER_PRIORITY,
		OTHER_OLDER, OTHER_NEWER, LOST_CONNECTION_PRIM, NO_CONTACT_PRIM, STANDBY_MSG_PRIM};

	static String haGetInfoCmd = "HA_get_info";
	static String haPingCmd = "HA_ping_from_primary";
	static String haGoStandbyCmd = "HA_go_standby";
	static String haIsProxyCmd = "HA_is_proxy";

	private static String messagePrefix = "DataServerHA:";

	/** Creates the data server. If another member of the server group is configured,
	 *  connects to it and decides whether this server runs as primary or as backup.
	 *
	 * @param args The arguments passed on to serverMain by the server thread. */
	public GmsRtViewDataServer(String[] args, GmsRtViewDataServerDs dataServerDs) {
		super(dataServerDs, serverPort);

		this.startTimeMillis = System.currentTimeMillis();
		this.dataServerDs = dataServerDs;
		historianBody = dataServerDs.historianBody;

		// Verbose mode turns on the base server's tracing.
		if (historianBody.verbose) traceLevel = 1;

		//===== print server info

		String banner = null;
		if (historianBody.verbose || ! historianBody.nogui) {
			 banner = "server port=" + serverPort;
		}

		// set up SSL (if desired)

		if (useSsl) {
			// Probes for the SSL socket class first, so a runtime without SSL exits with code 1
			// instead of failing later.
			try {Class.forName("javax.net.ssl.SSLSocket");}
			catch (Throwable t) {System.err.println("SSL unavailable: " + t); System.exit(1);}
			super.useSSL(true);
			if (banner != null) banner += " (SSL)";
		}
		if (banner != null) System.out.println(banner);
		serverArgs = args;

		GmsServer.clientOutMsgLimit = 100L;
		super.setClientWriteTimeout(clientWriteTimeoutSec);

		//===== check if we're in HA mode

		otherMember = getMemberServerInfo();
		soloMode = (otherMember == null);
		if (soloMode) {
			// With no peer, goHot runs only when the app manager's standby mode is 0; otherwise
			// the server is left as it is.
			if (historianBody.appManager.getStandbyMode() == 0) {
				goHot(HAModeChangeReason.SOLO);
			}
		} else if (!connectToOtherMember(otherMember, historianBody.groupInitialWait * 1000)) {
			goHot(HAModeChangeReason.OTHER_UNAVAIL);
		} else {
			// Single-element array used as an out parameter for the reason of the decision.
			HAModeChangeReason[] reasonArr = new HAModeChangeReason[1];
			if (localServerShouldBePrimary(reasonArr)) {
				goHot(reasonArr[0]);
			} else {
				goStandby(reasonArr[0]);
			}
		}

		//===== start the server thread

		serverThread = new ServerThread();
		serverThread.start();

		// The deadline is reset and initialized is set only after the thread starts, and
		// checkPrimaryPingTime does nothing until then.
		resetTakeoverTime();
		initialized = true;
	}

	/** Makes this server the primary server and starts serving data. */
	void goHot(HAModeChangeReason reason) {
		// Solo mode skips the lock and the peer notification, because there is no peer.
		if (soloMode) {
			primaryFlag = true;
			historianBody.leaveStandbyMode(false);
			return;
		}

		synchronized (instanceUid) {
			// Before initialization primaryFlag is already true, so the initialized test lets the
			// constructor run the full switch.
			if ((initialized && this.isPrimary()) || this.shuttingDown) return;
			primaryFlag = true;
			askedToResign = false;
			resetTakeoverTime();

			// Passes null as the primary server, the counterpart of goStandby passing otherMember.
			dataServerDs.setPrimaryServer(null);
			if (this.memberConnReady()) {
				// Tells the peer to step down, so both servers do not stay primary.
				otherMember.client.put(haGoStandbyCmd, "");
			}
		}

		if (shuttingDown) return; // shutdown may have started meanwhile

		String message = initialized ? "becoming primary server, " : "run as primary server, ";
		haTrace(message + explainHAModeChange(reason));

		boolean resetFlag;
		// The flag is true only for takeovers from a peer that ranked lower or stopped answering;
		// OTHER_UNAVAIL, OTHER_HIGHER_PRIORITY and the rest fall to the default and give false.
		switch (reason) {
			case OTHER_LOWER_PRIORITY: case OTHER_NEWER:
			case LOST_CONNECTION_PRIM: case NO_CONTACT_PRIM:
				resetFlag = true;
				break;
			case SOLO: default:
				resetFlag = false;
				break;
		}
		historianBody.dataServerDs.startServingData();

		historianBody.leaveStandbyMode(resetFlag);
		resetTakeoverTime();
	}

	/** Makes this server a backup server that proxies the other group member. */
	void goStandby(HAModeChangeReason reason) {
		if (soloMode) return;

		synchronized (instanceUid) {
			// Returns when already a backup, so repeated reconnect events don't redo the switch.
			if (!this.isPrimary() || this.shuttingDown) return;
			primaryFlag = false;
		}
		resetTakeoverTime();

		try {
			// While this is set, checkPrimaryPingTime will not promote the server in the middle of
			// stepping down.
			standbySwitchInProgress = true;
			String message = initialized ? "resigning as primary server, " : "run as backup server, ";
			haTrace (message + explainHAModeChange(reason));

			dataServerDs.setPrimaryServer(otherMember);
			// Applies the locally configured group standby mode to the app manager.
			historianBody.appManager.setStandbyMode(this.getHAInfo().standbyMode, false);
		} catch (Exception ex) {
			// ignored
		}
		resetTakeoverTime();
		// Cleared after the catch, so an exception in the switch cannot leave checkPrimaryPingTime
		// blocked.
		standbySwitchInProgress = false;
	}

	boolean isPrimary() {
		if (soloMode) return true;
		if (primaryFlag) return true;
		return false;
	}

	void haTrace(String message) {
		if (soloMode) return;
		System.out.println(messagePrefix + " " + message);
	}

	private boolean connectToOtherMember(ServerGroupMember member, int timeoutMillis) {
		if (member == null) return false;
		GmsClient cl = new GmsClient(); member.client = cl;
		cl.addDataListener(this);
		cl.setMessagePrefix(messagePrefix);

		int connectTimeoutMillis = historianBody.groupTimeout * 1000;
		if (connectTimeoutMillis > 0) cl.setTimeout(connectTimeoutMillis);
		// Tries one connect within groupTimeout; if that fails and timeoutMillis is positive, it
		// polls readiness once a second until the wait ends.
		if (cl.connect(member.host, member.port, connectTimeoutMillis)) return true;
		if (timeoutMillis <= 0) return false;

		haTrace("waiting " + (timeoutMillis / 1000) + " sec for " + member.displayName + " ...");
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline && ! cl.ready()) {
			// An interrupt ends the wait early, and the final ready() check decides the result.
			try {Thread.sleep(1000);} catch (Exception ignore) {break;}
		}
		return cl.ready();
	}

	private boolean localServerShouldBePrimary(HAModeChangeReason[] reasonArr) {
		if (soloMode) {
			reasonArr[0] = HAModeChangeReason.SOLO;
			return true;
		}

		if (!memberConnReady()) {
			reasonArr[0] = HAModeChangeReason.OTHER_UNAVAIL;
			return true;
		}

		// A response of any other type, including no response, counts as the peer being
		// unavailable, and this server then takes the primary role.
		Object resp = otherMember.client.get(haGetInfoCmd, "");
		if (! (resp instanceof DataServerHAInfo)) {
			reasonArr[0] = HAModeChangeReason.OTHER_UNAVAIL;
			return true;
		}
		DataServerHAInfo otherHAInfo = (DataServerHAInfo)resp;
		return isLocalServerHigherPriority(otherHAInfo, reasonArr);
	}

	/** If otherMember and its connection are ready / available. */
	private boolean memberConnReady() {
		if (otherMember == null || otherMember.client == null || ! otherMember.client.ready()) return false;
		return true;
	}

	void resetTakeoverTime() {
		long timeoutSec = getTakeoverTimeoutSec();
		if (timeoutSec <= 0) {takeoverDeadline = 0; return;}
		// Example: groupPingTimeout 10 gives max(10, 30) = 30 s, so the deadline is now + 30000 +
		// 5000 ms.
		takeoverDeadline = System.currentTimeMillis() + (timeoutSec * 1000) + 5000;
	}

	private long getTakeoverTimeoutSec() {
		if (historianBody.groupPingTimeout <= 0) return 0;
		return Math.max(historianBody.groupPingTimeout, 30);
	}

	private boolean isLocalServerHigherPriority(DataServerHAInfo otherHAInfo, HAModeChangeReason[] reasonArr) {
		if (otherHAInfo == null) {
			reasonArr[0] = HAModeChangeReason.SOLO;
			return true;
		}

		// compare priority, then start time, then UID
		boolean localHigher;
		HAModeChangeReason reasonHAMCR;
		DataServerHAInfo localHAInfo = getHAInfo();
		// Higher priority wins; on a tie the earlier start time wins, then the lexically smaller
		// UID.
		if (localHAInfo.priority > otherHAInfo.priority) {
			localHigher = true; // local is higher => this server should be primary
			reasonHAMCR = HAModeChangeReason.OTHER_LOWER_PRIORITY;
		} else if (localHAInfo.priority < otherHAInfo.priority) {
			localHigher = false; // other server is the higher priority
			reasonHAMCR = HAModeChangeReason.OTHER_HIGHER_PRIORITY;
		} else if (localHAInfo.startTime < otherHAInfo.startTime) {
			localHigher = true; // earlier startup time
			reasonHAMCR = HAModeChangeReason.OTHER_NEWER;
		} else if (localHAInfo.startTime > otherHAInfo.startTime) {
			localHigher = false; // later startup time
			reasonHAMCR = HAModeChangeReason.OTHER_OLDER;
		} else {
			// same priority and same startup time: decide by UID
			localHigher = localHAInfo.uid.compareTo(otherHAInfo.uid) < 0;
			reasonHAMCR = localHigher ? HAModeChangeReason.OTHER_NEWER : HAModeChangeReason.OTHER_OLDER;
		}

		// other server was asked to resign; take over
		if (! localHigher && otherHAInfo.askedToResign) {
			localHigher = true;
			reasonHAMCR = HAModeChangeReason.STANDBY_MSG_PRIM;
		}

		reasonArr[0] = reasonHAMCR;
		return localHigher;
	}

	/**
	 * Returns the reason text for a trace line; SOLO gives null, but in solo mode haTrace prints
	 * nothing.
	 */
	String explainHAModeChange(HAModeChangeReason reason) {
		String name = otherMember != null ? otherMember.displayName : "";

		switch (reason) {
			case OTHER_UNAVAIL: return name + " is unavailable";
			case OTHER_HIGHER_PRIORITY: return name + " has higher priority than this server";
			case OTHER_LOWER_PRIORITY: return name + " has lower priority than this server";
			case OTHER_OLDER: return name + " started before this server";
			case OTHER_NEWER: return name + " started after this server";
			case LOST_CONNECTION_PRIM:
				return "lost connection to primary server " + name;
			case NO_CONTACT_PRIM:
				return "no contact from primary server " + name
						+ " for " + getTakeoverTimeoutSec() + " seconds";
			case STANDBY_MSG_PRIM:
				// Recording the resign here makes the next getHAInfo tell the peer to take over.
				askedToResign = true;
				return "got standby directive from other server " + name;

			case SOLO: return null;
			default: return "??";
		}
	}

	@Override
	public void shutdown() {
		// Set first, so any goHot or goStandby that starts afterwards returns without switching.
		this.shuttingDown = true;

		if (this.primaryFlag) {
			this.memberConnReady();
		}

		super.shutdown();
	}

	/** Handles connection events and primary pings received over the connection to
	 *  the other group member. */
	@Override
	public void dataUpdate(String key, Object data) {
		if (key.equals("gms_disconnect")) {
			// Losing the link to the primary promotes a backup at once, without waiting for the
			// ping deadline.
			if (!isPrimary()) goHot(HAModeChangeReason.LOST_CONNECTION_PRIM);
			return;
		}
		if (key.equals("gms_reconnect")) {
			// A reconnect that carries the proxy marker is ignored; other reconnects redo the
			// priority comparison.
			if (haIsProxyCmd.equals(data)) return;
			// the other server is back online
			HAModeChangeReason[] reasonArr = new HAModeChangeReason[1];
			// A reconnect can only demote this server; promotion comes from disconnect events or
			// the ping deadline.
			if (!localServerShouldBePrimary(reasonArr)) {
				goStandby(reasonArr[0]);
			}
			return;
		}
		if (key.equals(haPingCmd)) {
			// Each primary ping pushes the takeover deadline forward.
			this.resetTakeoverTime();
			return;
		}
	}

	void checkPrimaryPingTime() {
		if (!initialized) return;
		if (isPrimary()) return;
		// A deadline of 0 means the ping timeout is off, so a backup never promotes itself here.
		if (takeoverDeadline <= 0) return;
		if (standbySwitchInProgress) return;
		long currentTime = System.currentTimeMillis();
		if (currentTime > takeoverDeadline) { // make this server primary
			goHot(HAModeChangeReason.NO_CONTACT_PRIM);
		}
	}

	/** Returns 2 for active, 1 for passive standby mode. */
	static int parseStandbyMode(String value) {
		// Examples: "Active" gives 2, "3" gives 2, while "0", "x" and null give 1.
		if (value == null) return 1;
		value = value.toLowerCase().trim();
		if (value.equals("active")) return 2;
		if (value.equals("passive")) return 1;

		int num = -1;
		try {num = Integer.valueOf(value);} catch (NumberFormatException ex) {}
		if (num >= 2) return 2;
		return 1;
	}

	DataServerHAInfo getHAInfo() {
		DataServerHAInfo info = new DataServerHAInfo();
		info.priority = historianBody.groupPriority;
		info.startTime = startTimeMillis;
		info.uid = instanceUid;
		info.askedToResign = this.askedToResign;
		info.standbyMode = historianBody.groupStandbyMode;
		return info;
	}

	private ServerGroupMember getMemberServerInfo() {
		// Returns the first member that is not this server; text after the last colon is the port,
		// and a bad port keeps the default port. For example, "hostA:4000" gives host hostA and
		// port 4000.
		if (historianBody.groupMembers == null || historianBody.groupMembers.size() == 0) return null;
		ServerGroupMember sgm = new ServerGroupMember();
		for (String memberRaw : historianBody.groupMembers) {
			String member = memberRaw;
			sgm.host = member; sgm.displayName = member; sgm.port = GmsRtViewXmlDs.defaultDataServerPort;
			// see if member has a port appended
			int ix = member.lastIndexOf(":");
			if (ix >= 0) {
				sgm.host = member.substring(0, ix);
				try {sgm.port = Integer.valueOf(member.substring(ix + 1));} catch (NumberFormatException nfex) {}
			}

			// skip the entry describing this server itself
			if (GmsServerGroupManager.isLocalHostOrAddr(sgm.host)
					&& sgm.port == GmsRtViewDataServer.serverPort) continue;

			return sgm;
		}
		return null;
	}

	static class ServerGroupMember {
		String displayName;
		String host;
		int port;
		/**
		 * Filled in by connectToOtherMember; null until a connection is attempted.
		 */
		GmsClient client;
	}

	//===== server thread

	class ServerThread extends Thread {
		private GmsRtViewDataServer server;
		private volatile boolean finished;

		public ServerThread() {
			super("DataServerThread");
			server = GmsRtViewDataServer.this;
			// Non-daemon, so the JVM keeps running while serverMain runs.
			this.setDaemon(false); // blocks JVM from exiting before shutdown
		}

		@Override
		public void run() {
			int exitCode = server.serverMain(server.serverArgs);

			// a standalone server without GUI exits with the server's return code
			if (! server.historianBody.appManager.embeddedFlag && server.historianBody.nogui) System.exit(exitCode);
		}
	}

	/** Info exchanged between the servers of an HA group. */
	public static class DataServerHAInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		int priority;
		long startTime; // time this server was created
		String uid;
		boolean askedToResign;
		int standbyMode;
	}
}
