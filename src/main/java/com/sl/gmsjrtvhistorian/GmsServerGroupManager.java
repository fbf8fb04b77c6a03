package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsClient;
import com.sl.gmsjcs.GmsClientDataListener;
import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjcs.GmsServer;
import com.sl.gmsjcs.GmsServerDs;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewDs;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 *<p>
 *	GmsServerGroupManager maintains group of GMS server instances.
 *	It creates a group of servers and manages the leadership of the primary server.
 *	Other servers are on standby mode.
 *</p>
 *
 */
public class GmsServerGroupManager {

	private static boolean traceEnabled = true;

	/**
	 *<p>
	 *	The interface to listen for status changes.
	 *</p>
	 */
	interface GroupedServerStatusListener {
		/**
		 *<p>
		 *	Informs the listener that the status of this server has changed.
		 *</p>
		 */
		public void serverStatusChangeNotify(GmsServerGroupManager manager);
	}

	// Member status values: 0 = unreachable, 1 = no service, 2 = standby, 3 = primary

	private int port;
	private boolean verbose;
	private int clientTimeout;				// client timeout in seconds, negative for none
	private boolean started;
	private GrouperServerDs serverDs;		// server with datasources to allow members to get status

	GroupedServerStatusListener statusListener;

	private Hashtable<String, GroupMember> members;
	private GrouperServer server;
	private GroupMember localMember;

	/**
	 *<p>
	 *	@param	port the GMS port.
	 *	@param	localPrio the priority of the local server.
	 *	@param	clientTimeout the client timeout in seconds.
	 *	@param	addrs the connection strings to the member servers
	 *	@param	verbose print the group port
	 *	@param	listener notification of status changes
	 *</p>
	*/
	GmsServerGroupManager(int port, int localPrio, int clientTimeout, List<String> addrs, boolean verbose, GroupedServerStatusListener listener) {
		this.verbose = verbose;
		this.clientTimeout = clientTimeout;
		this.statusListener = listener;
		localMember = new GroupMember(this, null);
		localMember.status.priority = localPrio;

		members = new Hashtable<String, GroupMember>();

		// Ports of 1024 or less fall back to 3380, for example 80 becomes 3380.
		this.port = port > 1024 ? port : 3380;

		// A negative priority makes the local server primary with no group server; server stays
		// null, so shutdown and setAvailable return early.
		if (localPrio < 0)
			localMember.status.status = 3; // primary
		else
			startup(addrs);
	}

	boolean localServerIsPrimary() {
		if (localMember.status.status == 3)
			return true;
		return false;
	}

	private void startup(List<String> addrs) {
		// start this server's datasources
		serverDs = new GrouperServerDs();

		// start this server
		server = new GrouperServer();

		connectToGroupMembers(addrs); // connect to other member servers
		selectPrimaryMember();

		started = true;
	}

	void shutdown() {
		if (server == null)
			return;

		localMember.available = false;
		// Clearing started before disconnecting keeps markUnreachable from reselecting a primary
		// during shutdown.
		started = false;
		// Iterating a copy keeps the loop independent of changes made to members while clients
		// disconnect.
		for (GroupMember m : new ArrayList<GroupMember>(members.values()))
			m.client.disconnect();
		members.clear();
		GmsServer serv = server;
		server = null;
		serverDs = null;
		serv.shutdown();
	}

	void setAvailable(boolean avail) {
		if (localMember.available == avail)
			return;

		localMember.available = avail;
		if (server == null)
			return; // not started yet

		if (!avail)
			localMember.setStatus(1); // no service
		else if (!localServerIsPrimary()) {
			// select a primary, possibly the local server
			selectPrimaryMember();

			if (!localServerIsPrimary()) // may be a standby
				localMember.setStatus(2); // standby
		}
	}

	//--------------------------------------------------------------------------------

	private void connectToGroupMembers(List<String> addrs) {
		if (addrs == null)
			return;

		for (String addr : addrs) {
			// Addresses are trimmed before the duplicate check, so the trimmed string is the
			// member key.
			if (addr == null || (addr = addr.trim()).length() == 0 || members.containsKey(addr) || isLocalConnStr(addr))
				// Do not connect to existing member,
				// or to connection string that equals this local servers.
				continue;

			// connect to given address
			GroupMember m = new GroupMember(this, addr);
			// The entry is stored before requestStatus so that applyStatusMsg can remove it if the
			// address turns out to reach this server.
			members.put(addr, m);
			m.requestStatus();
		}
	}

	//--------------------------------------------------------------------------------

	private synchronized void selectPrimaryMember() {
		if (server == null || members.size() == 0)
			localMember.setStatus(3); // not started or no other members, local is primary
		else {
			// Select member with highest priority to be primary
			GroupMember primary = localMember;
			// Set when the local server is primary but another primary outranks it; the local
			// server then drops to standby unless it still wins the selection.
			boolean wasPrimary = false;
			Iterator<GroupMember> iter = members.values().iterator();
			GroupMember m;
			while (iter.hasNext()) {
				m = iter.next();
				switch (m.status.status) {
					case 3: // primary
						if (localServerIsPrimary()) {
							// Another member is primary as well and has a higher priority,
							// so the local server has to resign.
							if (isHigherPriority(m.status, localMember.status))
								wasPrimary = true;
						}
						if (isHigherPriority(m.status, primary.status))
							primary = m;
						break;
					case 2: // standby
						if (isHigherPriority(m.status, primary.status))
							primary = m;
						break;
					case 1: // no service
						break;
				}
			}
			if (traceEnabled)
				traceMsg("primary server = " + (primary.local ? "local" : primary.address));
			if (primary.local)
				takePrimary();
			else if (wasPrimary && localMember.setStatus(2))
				if (traceEnabled)
					traceMsg("resigning as primary server");

		}
	}

	/**
	 * Equal priorities fall back to start time: priorities 5 and 5 started at 1000 and 2000 make
	 * the first one higher. Fully equal gives false, so the earlier candidate is kept.
	 */
	private boolean isHigherPriority(MemberStatus m1, MemberStatus m2) {
		int p1 = m1.priority;
		int p2 = m2.priority;
		if (p1 > p2)
			return true;
		if (p1 < p2)
			return false;
		// If priorities are equal, the one that started first has priority
		if (m1.startedTime < m2.startedTime)
			return true;
		return false;
	}

	private void takePrimary() {
		// An unavailable local server never takes primary here.
		if (localMember.status.status == 3 || !localMember.available)
			return;

		// Take mastership
		if (traceEnabled)
			traceMsg("becoming primary server");
		localMember.setStatus(3);
	}

	//--------------------------------------------------------------------------------

	MemberStatus getStatus(String address) {
		// A null address means the local server. Clones keep callers from changing the stored
		// status.
		if (address == null)
			return (MemberStatus) localMember.status.clone();
		GroupMember mem = members.get(address);
		if (mem == null)
			return null;
		return (MemberStatus) mem.status.clone();
	}

	//--------------------------------------------------------------------------------

	/**
	 *<p>
	 *	Class represents the service status of a member server.
	 *</p>
	 *
	 */
	static class MemberStatus implements Serializable, Cloneable {
		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				return null; // should not happen
			}
		}

		String uid; // unique identification
		int priority; // priority of this server
		volatile int status;
		long startedTime; // time of server startup
	}

	/**
	 *<p>
	 *	Class represents a server in the group.
	 *</p>
	 *
	 */
	static class GroupMember implements GmsClientDataListener {

		boolean local;
		String address;
		MemberStatus status = new MemberStatus();
		private GmsClient client;
		private boolean available;
		private GmsServerGroupManager manager;

		GroupMember(GmsServerGroupManager manager, String addr) {
			this.manager = manager;
			if (addr == null) {
				local = true;
				address = "__Local" + ":" + 0;
				status.startedTime = System.currentTimeMillis();
				status.uid = GmsCs.makeUID();
				// The local member starts unavailable with no service until setAvailable(true).
				available = false;
				status.status = 1; // no service
				return;
			}

			address = addr;
			// Get port from address string
			String[] tokens = addr.split(":");
			String host = tokens[0];
			int port = 3380;
			try {
				port = Integer.valueOf(tokens[1]);
			} catch (Exception e) {
			}
			if (port <= 1024)
				port = 3380;

			client = new GmsClient();
			// A negative timeout leaves the client default in place; 30 seconds becomes 30000 ms.
			if (manager.clientTimeout >= 0)
				client.setTimeout(manager.clientTimeout * 1000); // convert to milliseconds
			client.addDataListener(this);
			client.connect(host, port, true); // use automatic reconnect
		}

		/**
		 *<p>
		 *	Set new status and notify listeners.
		 *	This typically called by local status change notifier.
		 *</p>
		 */
		private boolean setStatus(int newStatus) {
			// Check and set happen under the lock; the listener and the push to clients run
			// outside it.
			synchronized (this) {
				if (status.status == newStatus)
					return false;
				status.status = newStatus;
				if (local)
					notifyDataSources(newStatus);
			}

			if (manager.statusListener != null)
				manager.statusListener.serverStatusChangeNotify(manager);

			if (local)
				new Thread() {
					@Override
					public void run() {
						manager.serverDs.pushToClients("statusChangeNotify", makeStatusMsg());
					}
				}.start();

			return true;
		}

		//------------------------------------------------------------
		// Implementation of GmsClientDataListener

		@Override
		public void dataUpdate(String cmdId, Object data) {
			// A reconnect reselects only once started; a status message reselects only if the
			// status value changed.
			if (cmdId.equals("gms_disconnect")) {
				markUnreachable();
			} else if (cmdId.equals("gms_reconnect")) {
				requestStatus(); // Get status on reconnect
				if (traceEnabled)
					traceMsg("connected to " + address);
				if (!manager.started)
					return; // not started yet
			} else if (cmdId.equals("statusChangeNotify")) {
				int oldStatus = status.status;
				applyStatusMsg((MemberStatus) data);
				if (status.status == oldStatus)
					return; // no change
				if (traceEnabled)
					traceMsg(address + " changed status.");
			} else
				return;

			manager.selectPrimaryMember(); // select new primary (may be local server)
		}

		private void markUnreachable() {
			// mark as unreachable
			if (!setStatus(0))
				return; // already unreachable

			if (traceEnabled)
				traceMsg("disconnected from " + address);

			if (manager.started)
				manager.selectPrimaryMember();
		}

		/**
		 *<p>
		 *	Requests the status from remote server.
		 *</p>
		 */
		private void requestStatus() {
			if (local)
				return;

			// Sending the local uid lets the remote GrouperServerDs map its client id to this
			// member, which clientRemoved relies on.
			applyStatusMsg((MemberStatus) client.get("getStatus", manager.localMember.status.uid));
		}

		/**
		 *<p>
		 *	Get server's status.
		 *</p>
		 */
		MemberStatus makeStatusMsg() {
			// Returns the live status object, not a copy.
			return status;
		}

		/**
		 *<p>
		 *	Set the status of a remote or local server.
		 *</p>
		 */
		private void applyStatusMsg(MemberStatus newStatus) {
			// No reply from the remote server counts as unreachable.
			if (newStatus == null) {
				setStatus(0); // unreachable
				return;
			}
			// Matching uids catches a connection back to this server that isLocalConnStr missed,
			// such as another host name for the same machine.
			if (newStatus.uid.equals(manager.localMember.status.uid)) {
				// Connection was to local server
				client.disconnect();
				manager.members.remove(address);
				System.out.println("ERROR: Server group member " + address + " is same as local server.");
				return;
			}

			// Fields are copied before setStatus so that selection triggered by the change sees
			// the new priority.
			status.priority = newStatus.priority;
			status.uid = newStatus.uid;
			status.startedTime = newStatus.startedTime;

			setStatus(newStatus.status);
			if (traceEnabled)
				printStatus();
		}

		private void printStatus() {
			if (local)
				return;
			StringBuffer buf = new StringBuffer();
			buf.append("status of member ");
			buf.append(address);
			buf.append(": ");
			switch (status.status) {
				case 1:
					buf.append("no service");
					break;
				case 3:
					buf.append("primary");
					break;
				case 2:
					buf.append("standby");
					break;
				case 0:
					buf.append("unreachable");
					traceMsg(buf.toString());
					return;
			}
			buf.append(", priority= ");
			buf.append(status.priority);
			buf.append(", started= ");
			buf.append(new Date(status.startedTime));
			traceMsg(buf.toString());
		}

		/**
		 *<p>
		 *	Set the primary attribute of the rtvagent datasource,
		 *	based on the current service status.
		 *</p>
		 */
		private void notifyDataSources(int status) {
			GmsRtViewAppManager appMgr = GmsRtViewAppManager.getInstance();
			GmsRtViewDs ds = appMgr.getDsByKey("rtvagent");
			if (ds != null)
				ds.setDsAttribute("primary_historian", status == 3 ? "true" : "false");
		}
	}

	//--------------------------------------------------------------------------------

	/**
	 *<p>
	 *	Server implementation for the background thread that maintains the
	 *	status of a group of historian servers.
	 *</p>
	 *
	 */
	class GrouperServer extends GmsServer {
		GrouperServer() {
			// The superclass reads serverDs here, so startup must create serverDs before
			// constructing this server.
			super(GmsServerGroupManager.this.serverDs, GmsServerGroupManager.this.port);
			if (GmsServerGroupManager.this.verbose)
				System.out.println("group port=" + GmsServerGroupManager.this.port);

			Thread t = new Thread(this, "HistGroupServer");
			// A daemon thread does not keep the JVM running.
			t.setDaemon(true);
			t.start();
		}
	}

	//--------------------------------------------------------------------------------

	/**
	 *<p>
	 *	Server implementation for exported data sources, mainly to allow other members of cluster
	 *	to obtain the status of this server.
	 *</p>
	 *
	 */
	class GrouperServerDs extends GmsServerDs {
		private GmsServerGroupManager manager;
		private Hashtable<Integer, String> clientMemberIds = new Hashtable<Integer, String>();

		GrouperServerDs() {
			super();
			this.manager = GmsServerGroupManager.this;
		}

		@Override
		public Serializable get(String id, Object argument, int clientId) {
			if (id.equals("getStatus")) {
				String uid = (String) argument;
				// Records which member uid each client id belongs to, for clientRemoved.
				clientMemberIds.put(clientId, uid);
				return manager.localMember.makeStatusMsg();
			} else
				return "";
		}

		@Override
		public void put(String id, Object data, int clientId) {
		}

		@Override
		public void clientAdded(int clientId) {
		}

		@Override
		public void clientRemoved(int clientId) {
			// When a peer's connection to this server drops, that member is marked unreachable
			// without waiting for the outgoing client to notice.
			String uid = clientMemberIds.remove(clientId);
			if (uid == null)
				return;

			Iterator<GroupMember> iter = manager.members.values().iterator();
			GroupMember m;
			while (iter.hasNext()) {
				m = iter.next();
				if (uid.equals(m.status.uid)) {
					m.markUnreachable();
					break;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	static void traceMsg(String msg) {
		System.out.println("ServerGroup: " + msg);
	}

	/**
	 * IPv4 addresses of each interface are checked before its IPv6 ones. A name that cannot be
	 * resolved, or any other exception, gives false.
	 */
	static boolean isLocalHostOrAddr(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			Enumeration<NetworkInterface> ne = NetworkInterface.getNetworkInterfaces();
			if (ne == null)
				return false;
			while (ne.hasMoreElements()) {
				NetworkInterface ni = ne.nextElement();
				Enumeration<InetAddress> ie = ni.getInetAddresses();
				if (ie == null)
					continue;
				ArrayList<InetAddress> list = new ArrayList<InetAddress>();
				while (ie.hasMoreElements()) {
					list.add(ie.nextElement());
				}
				Iterator<InetAddress> iter = list.iterator();
				InetAddress niaddr;
				while (iter.hasNext()) {
					niaddr = iter.next();
					if (niaddr instanceof Inet4Address && addr.equals(niaddr))
						return true;
				}
				iter = list.iterator();
				while (iter.hasNext()) {
					niaddr = iter.next();
					if (niaddr instanceof Inet6Address && addr.equals(niaddr))
						return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	boolean isLocalConnStr(String connStr) {
		if (connStr == null)
			return false;
		// Uses the same port defaulting as GroupMember, so "localhost" matches a local port of
		// 3380.
		String[] parts = connStr.trim().split(":");
		String host = parts[0];
		if (!isLocalHostOrAddr(host))
			return false;

		int port = 3380;
		try {
			port = Integer.valueOf(parts[1]);
		} catch (Exception e) {
		}
		if (port <= 1024)
			port = 3380;
		return port == this.port;
	}

}
