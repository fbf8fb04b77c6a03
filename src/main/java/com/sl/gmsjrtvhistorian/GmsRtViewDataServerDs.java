/*
 * Serves live data-source values to connected GmsServer clients. Clients subscribe to data-source
 * keys through put ("addListener", "changeListeners") or "xmlput". Each key maps to one
 * ClientRtObject shared by all its subscribers; the object registers with the data source and
 * stamps each accepted value with the next number from dataSequence. Two GmsTimer threads drive
 * the pushes. The data timer refreshes sources and sends normal clients only objects newer than
 * their lastSentSequence or newly attached, while the second timer pushes everything attached to
 * simple-mode clients. Client commands run on a cached thread pool, optionally batched. In proxy
 * mode, requests are relayed through a ProxyConnection to the primary server and its pushes are
 * passed back.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsClient;
import com.sl.gmsjcs.GmsClientDataListener;
import com.sl.gmsjcs.GmsServer;
import com.sl.gmsjcs.GmsServerDs;
import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelOptions;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTabularDelta;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;
import com.sl.gmsjrtview.GmsClientCommandReq;
import com.sl.gmsjrtview.GmsNullPanel;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewCommand;
import com.sl.gmsjrtview.GmsRtViewCommandStatus;
import com.sl.gmsjrtview.GmsRtViewDataObjectType;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtview.GmsRtViewSerializedDataSet;
import com.sl.gmsjrtview.GmsRtViewXmlDs;
import com.sl.gmsjrtview.GmsStringPool;
import com.sl.gmsjrtview.GmsUserManager;
import com.sl.gmsjxml.GmsXMLUtil;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * The server calls get, put, clientAdded and clientRemoved on this object; it also serves as the
 * listener for both of its own timers, which gmsTimerFired tells apart by event source.
 */
public class GmsRtViewDataServerDs extends GmsServerDs implements GmsTimerListener {


	/**
	 * Back-reference set in the constructor; it supplies appManager, the verbose flags,
	 * updateInterval and start/stop of data serving.
	 */
	GmsRtViewHistorianBody historianBody;

    private GmsTimer dataTimer;
    private GmsTimer timer2;
    /**
     * Tick period of both timers. startTimer lowers it to historianBody.updateInterval when that
     * is positive and smaller, e.g. an update interval of 200 gives 200 ms ticks.
     */
    private int timerIntervalMs = 500;			// minor interval
	/**
	 * A tick serves newly attached listeners only once this many ms have passed since the latest
	 * attach, so a burst of subscriptions is sent in one pass.
	 */
	private static int minDeltaIntervalMs = 100;
    /**
     * When sendPending is set, an extra push to all normal clients happens at most this often.
     */
    static int maxPushIntervalMs = 1000;

    /**
     * Time of the last scheduled full refresh, compared with historianBody.updateInterval on each
     * tick.
     */
    private long lastFullSendTime = 0;
    /**
     * Updated by attachData for non-simple clients; starts the minDeltaIntervalMs wait.
     */
    private long lastAttachTime = 0;
    /**
     * Time of the last full or sendPending push; it spaces sendPending pushes by
     * maxPushIntervalMs.
     */
    private long lastPeriodicSendTime = 0;
    private long lastStatTime = 0;
    private long lastHaPushTime;
    /**
     * Count of non-simple clients whose hasPendingData is set. attachData raises it once per
     * client, while sendDataToClient and removeAllAttachments lower it. It is zeroed when an
     * incremental-only pass finds no pending client, so the tick stops taking that branch.
     */
    private int pendingClientCount;
    /**
     * True while updateDataSources runs, so setData can tell values from a scheduled refresh from
     * values that arrive on their own.
     */
    private volatile boolean updatingData;
    /**
     * Latches true once an append-mode object receives a table; from then on every full send first
     * swaps each TableAppender's pending rows into its prepared rows.
     */
    private boolean hasAppendedTables;
    private static int simplePushIntervalMs = 100;
    private long lastSimplePushTime = 0;

    /**
     * Global counter starting at 1. Each accepted setData takes the next value, and each client
     * compares it with its lastSentSequence to decide what is new.
     */
    private AtomicInteger dataSequence = new AtomicInteger(1);

    private GmsXMLOut xmlOut;

    private GmsRtViewPanel clientStatusPanel;
	private static String statusXmlName = "dataServerStat.xml";

    /**
     * An object left with no references survives this many cleanup passes plus one before it is
     * removed.
     */
    private static int cleanupGraceCount = 4;			// number of time-out intervals
    private static int cleanupThreshold = 1000;
    /**
     * Number of objects whose refCount dropped to zero and still await removal; cleanupRemoveList
     * skips its scan while this is zero or less.
     */
    private int removeListCount;

    public static boolean preloadFlag = false;
    /**
     * Suffix for preloaded panel names, so they become __panel_1000, __panel_1001 and so on.
     */
    private int panelCounter = 1000;
    /**
     * Latches true once any preloaded panel reports substitution strings.
     */
    boolean hasSubStringPanels;

    /**
     * Zero turns off per-client login lookups and the login suffix added to data-source keys.
     */
    private int loginMode = 0;				// none
    /**
     * Credentials from a successful "lc2" login, keyed by client number and removed in
     * clientRemoved.
     */
    private Hashtable<Integer, LoginInfo> loginInfos;
    private GmsUserManager userManager;
    /**
     * Set by setData when sql data arrives outside updateDataSources; a full send clears it.
     */
    boolean sendPending;

    static boolean validateCredentials;
    /**
     * When true, non-append objects ignore a value equal to the current one, so no new sequence is
     * issued and nothing is resent.
     */
    public static boolean newDataOnly = true;
	private GmsRtViewDataServerJmxAgent jmxAgent;
    /**
     * String values are interned here so repeated identical strings share one instance.
     */
    private GmsStringPool stringPool = new GmsStringPool();
    private ThreadPoolExecutor cmdExecutor;

	/**
	 * Allows tables with index columns to be kept as GmsTabDataChanges and sent as per-client
	 * deltas.
	 */
	static boolean useDeltas = true;

    /**
     * Follows setPrimaryServer: true exactly when a non-null primary was given.
     */
    boolean proxyMode;			// set if server is in standby mode
    GmsRtViewDataServer.ServerGroupMember primaryServer;
	private volatile boolean shuttingDown;

	private boolean uiLicensed = false;
	private boolean alertLicensed = false;
	private boolean cacheLicensed = false;

	/**
	 * Static, so every instance shares the same white, gray and black address lists.
	 */
	static GmsServerAccessVerifier accessVerifier = new GmsServerAccessVerifier();


	/**
	 * The back-links and loginMode are set first because the status panel, user manager and later
	 * LoginInfo parsing read historianBody. The timers start last, after the command pool exists,
	 * so no tick runs against a half-built object.
	 */
	public GmsRtViewDataServerDs(GmsRtViewHistorianBody historianBodyArg, int loginModeArg) {
	    super();
        historianBody = historianBodyArg;
        historianBodyArg.dataServerDs = this;
        loginMode = loginModeArg;
        // Exposed through the static GmsRtObjectSingle.serverDs field, so the most recently
        // constructed instance is the one it refers to.
        GmsRtObjectSingle.serverDs = this;
        makeStatusRtvPanel();

		xmlOut = new GmsXMLOut(true);
	    initUserMgr();
        loginInfos = new Hashtable<Integer, LoginInfo>();
	    initLicenses();

		jmxAgent = new GmsRtViewDataServerJmxAgent(this);
		new GmsRtViewDataServerXmlSource(this, GmsRtViewXmlDs.RTVIEWDS_SERVER_SRC);
		accessVerifier.resetModTime();

		// A cached pool creates a thread only when none is idle and reuses idle ones;
		// CmdThreadFactory makes them daemon threads with an idle name.
		cmdExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		cmdExecutor.setThreadFactory(new CmdThreadFactory());
        startTimer();
	}

	/**
	 * Each flag is true when GmsModelOptions.setModelFocus returns a non-negative value for its
	 * argument. uiLicensed gates get_ui_file, and alertLicensed and cacheLicensed gate the
	 * "_loadalertdef_" and "_loadcachedef_" admin files.
	 */
	private void initLicenses() {
		int mask = GmsModelOptions.setModelFocus(-2113912744);
		this.uiLicensed = (mask >= 0);
		mask = GmsModelOptions.setModelFocus(-2013249448);
		this.alertLicensed = (mask >= 0);
		mask = GmsModelOptions.setModelFocus(-2080358312);
		this.cacheLicensed = (mask >= 0);
	}

	void shutdown()	 {
		// Set before anything is stopped, so setPrimaryServer and ProxyConnection.dataUpdate stop
		// acting while the server and timers go down.
		shuttingDown = true;
		jmxAgent.unregister();
		server.shutdown();
		dataTimer.stopTimer();
		timer2.stopTimer();
		dataTimer.interrupt();
		timer2.interrupt();
	}

	void setPrimaryServer(GmsRtViewDataServer.ServerGroupMember primary) {
		// Unchanged primary and shutdown are both no-ops, so repeated notices do not make clients
		// reconnect again.
		if (primaryServer == primary || shuttingDown) {
			return;
		}
		primaryServer = primary;
		proxyMode = (primary != null);
		// The clients are copied to an array first, so connects and disconnects during the loop do
		// not disturb the walk; each client then drops its subscriptions and is told to reconnect.
		Object[] array =clientHandles.values().toArray();
		for (int i=0; i < array.length; i++) {
			ClientHandle nextClient;
			if ((nextClient = (ClientHandle)array[i]) == null) {
				continue;
			}
			nextClient.primServerChanged(primary);
		}
	}

	String getPrimaryServer() {
		// Returns an empty name unless this server is proxying to a known primary.
		if (!proxyMode || primaryServer == null) {
			return "";
		}
		return primaryServer.displayName;
	}

	/**
	 * The hidden function panel hosts the "xml" data source. Only with a GUI of type
	 * GmsJRtViewHistorianUI is the dataServerStat.xml source added and the client status panel
	 * built; otherwise clientStatusPanel stays null and updateClientStatusInfo does nothing.
	 */
	private void makeStatusRtvPanel() {
		GmsRtViewPanel displayPanel = new GmsRtViewPanel(historianBody.appManager, false, "__functionPanel");
        historianBody.daemonUi.addGmsPanel(displayPanel);
        displayPanel.setModel(new GmsModel());
        if (!historianBody.nogui && historianBody.daemonUi instanceof GmsJRtViewHistorianUI) {
        	GmsRtViewXmlDs xmlDs;
        	if ((xmlDs = (GmsRtViewXmlDs)displayPanel.appMgr.getDsManager().getDsByKey("xml")) != null) {
                xmlDs.addXmlStringSource(statusXmlName);
            }
	        clientStatusPanel = ((GmsJRtViewHistorianUI)historianBody.daemonUi).buildClientStatusPanel();
		}
	}

	/**
	 * Returns null unless preloadFlag is set. Otherwise it loads the file into a panel with null
	 * display panels and a fresh model, giving each panel a unique name from panelCounter.
	 */
	GmsRtViewPanel loadRtvFile(String rtvFilename, String panelId) {
		if (!preloadFlag) {
			return null;
		}
        GmsRtViewPanel rtvPanel = new GmsRtViewPanel(historianBody.appManager, false, "__panel_" + panelCounter++);
        GmsNullPanel nullPanel = new GmsNullPanel();
        rtvPanel.setPanels(nullPanel, nullPanel, null);
        rtvPanel.setModel(new GmsModel());
		rtvPanel.initMainRTV(rtvFilename, panelId, true);
		if (!hasSubStringPanels) {
			hasSubStringPanels = rtvPanel.getSubStrings().hasMoreElements();
		}
		return rtvPanel;
	}

//----  GmsServer interface methods  ----//

    private int haClientId = -1;

    @Override
	public Serializable get(String dsName, Object dsArgs, int clientNum) {
		ClientHandle clientHandle;
		if ((clientHandle = getClientHandle(clientNum)) == null) {
			return "";
		}
		if (dsName.equals("get_xml_file")) {
			if (!(dsArgs instanceof String)) {
				return "";
			}
			String fileName = (String)dsArgs;
			if ("__rtvgetversion".equals(fileName)) {
				if (clientHandle.rejected) {
					return "denied";
				}
				return GmsRtViewAppManager.getVersionNumber();
			}
			if ("__rtvgetversion_info".equals(fileName)) {
				if (clientHandle.rejected) {
					return new String[] { "rtv_conf:denied" };
				}
				return getVersionInfo();
			}
			if (clientHandle != null && !clientHandle.rejected) {
				// Only a name that is a tail of obj_history.dataServerFilename is accepted, e.g.
				// "server.xml" or "conf/server.xml" when that field is "conf/server.xml".
				if (!obj_history.dataServerFilename.endsWith(fileName)) {
					return "";
				}
				// The reply is a dataset header followed directly by its trailer, with no data
				// between them.
				StringBuffer xmlBuf = new StringBuffer(100);
				xmlOut.appendDatasetHeader(xmlBuf);
				xmlOut.appendDatasetTrailer(xmlBuf);
				return xmlBuf.toString();
			}
			return "denied";
		}
		if (dsName.equals("get_rtvadmin_file")) {
			if (!(dsArgs instanceof String)) {
				return "ERROR_READ_DENIED";
			}
			if (clientHandle != null && !clientHandle.rejected) {
				String fileName;
				if ((fileName = (String)dsArgs) == null || fileName.trim().equals("")) {
					return "ERROR_READ_DENIED";
				}
				// The admin file prefixes for cache and alert definitions are refused without
				// their licenses before RtvAdminFileHandler is asked.
				if (fileName.startsWith("_loadcachedef_") && !cacheLicensed) {
					return "ERROR_READ_DENIED";
				}
				if (fileName.startsWith("_loadalertdef_") && !alertLicensed) {
					return "ERROR_READ_DENIED";
				}
				return RtvAdminFileHandler.getConfFile(fileName);
			}
			return "denied";
		}
		if (dsName.equals("get_ui_file")) {
			if (!uiLicensed) {
				return "ERROR_READ_DENIED";
			}
			if (clientHandle != null && !clientHandle.rejected) {
				if (!(dsArgs instanceof String)) {
					return "denied";
				}
				return RtvUIFileHandler.getUIFile((String)dsArgs);
			}
			return "denied";
		}
		if (clientHandle != null && !clientHandle.rejected) {
			// "lc2" records the login; when validateCredentials is false every lc2 login is
			// accepted, stored and reported to the user manager.
			if (dsName.startsWith("lc2")) {
				boolean goodLogin = true;
				String[] argArray = (String[])dsArgs;
				LoginInfo loginInfo = new LoginInfo(argArray);
				if (validateCredentials) {
					goodLogin = validateClientCredentials(loginInfo.user, loginInfo.password, loginInfo.sessionId, null);
				}
				if (goodLogin) {
					// Stored so addLoginInfoToDsString and executeCommand can use this client's
					// user and password later.
					loginInfos.put(clientNum, loginInfo);
					userManager.clientLogin(loginInfo.user, loginInfo.sessionId, String.valueOf(clientNum));
				}
				return goodLogin;
			}
			// "lc3" always checks credentials and returns the user's role names on success or
			// Boolean.FALSE on failure, without storing a login.
			if (dsName.startsWith("lc3")) {
				Vector<String> roles = new Vector<String>();
				String[] argArray = (String[])dsArgs;
				LoginInfo loginInfo = new LoginInfo(argArray);
				boolean goodLogin = validateClientCredentials(loginInfo.user, loginInfo.password, loginInfo.sessionId, roles);
				if (goodLogin) {
					return roles;
				}
				return Boolean.FALSE;
			}
			if (dsName.equals(GmsRtViewDataServer.haGetInfoCmd)) {
				// Only the latest caller is remembered as the HA peer; timerFired pings it with HA
				// info every 5 seconds.
				haClientId = clientNum;
				return ((GmsRtViewDataServer)server).getHAInfo();
			}
			System.err.println("unrecognized GET method: "+dsName);
			return "";
		}
		return "denied";
	}

    @Override
	public void put(String dsName, Object dsArgs, int clientNum) {
		try {
    		ClientHandle clientHandle;
			if ((clientHandle = getClientHandle(clientNum)) == null || clientHandle.rejected) {
				return;
			}
    		if (dsName.equals(GmsRtViewDataServer.haGoStandbyCmd)) {
				((GmsRtViewDataServer)server).goStandby(GmsRtViewDataServer.HAModeChangeReason.STANDBY_MSG_PRIM);
    			return;
    		}
    		boolean isSysCmd = false;
    		// In proxy mode only the "system propeditor", "system restart" and "system
    		// updateProps" commands run here; every other request goes to the primary.
    		if (proxyMode) {
    			GmsClientCommandReq req;
    			if (dsName.equals("executeCommand")) {
    				System.out.println("in proxy executeCommand: "+dsArgs.toString());
    			}
    			if (dsName.equals("executeCommand") && (dsArgs instanceof GmsClientCommandReq) &&
    					(((req = (GmsClientCommandReq)dsArgs).commandString).toString().startsWith("system propeditor") ||
    							req.commandString.toString().startsWith("system restart") ||
    							req.commandString.toString().startsWith("system updateProps"))) {
        			isSysCmd = true;		// need to proxy all commands except sys commands
    			}
    		}
			// Checked before proxy forwarding, so a proxy connection from a peer is marked locally
			// even while this server is itself proxying.
			if (dsName.equals(GmsRtViewDataServer.haIsProxyCmd)) {
				if (clientHandle != null) {
					clientHandle.isProxy = true;
				}
				if (historianBody.verbose) {
					String str = "client "+clientNum+" is a proxy connection";
					if (dsArgs instanceof InetAddress) {
						str += " for "+dsArgs.toString();
					}
					System.out.println(str);
				}
				return;
			}
			// Forwarding opens this client's ProxyConnection on first use.
			if (proxyMode && !isSysCmd) {
				if (clientHandle != null) {
					clientHandle.proxyPut(dsName, dsArgs);
				}
				return;
			}
            if (dsName.equals("addListener")) {
				if (dsArgs instanceof String) {
					addListener((String)dsArgs, clientNum);
				}
			}
			else if (dsName.equals("removeListener")) {
				if (dsArgs instanceof String) {
					removeListener((String)dsArgs, clientNum);
				}
			}
			else if (dsName.equals("changeListeners")) {
				// All "A:" entries are handled before any "R:" entry, so a key that is added and
				// removed in one request keeps a reference throughout and never starts its cleanup
				// countdown.
				if (dsArgs instanceof Vector) {
					Vector<Object> vect = (Vector<Object>)dsArgs;
					String item;
					for (int i=0; i < vect.size(); i++) {
						if ((item = (String)vect.elementAt(i)).startsWith("A:")) {
							addListener(item.substring(2), clientNum);
						}
					}
					for (int i=0; i < vect.size(); i++) {
						if ((item = (String)vect.elementAt(i)).startsWith("R:")) {
							removeListener(item.substring(2), clientNum);
						}
					}
				}
			}
			else if (dsName.equals("executeCommand")) {
				if (dsArgs instanceof GmsClientCommandReq) {
					GmsClientCommandReq cmdReq = (GmsClientCommandReq)dsArgs;
					// The request object carries credentials and batch data; the plain-array forms
					// below always run unbatched and without credentials.
					executeCommand(cmdReq.commandString, cmdReq.pendingID, cmdReq.commandArg, clientNum, cmdReq.cred, cmdReq.batchNum, cmdReq.batchEnd);
					return;
				}
				else if (dsArgs instanceof String[]) {
					executeCommand(((String[])dsArgs)[0], ((String[])dsArgs)[1], null, clientNum, null, 0, false);
				}
				else if (dsArgs instanceof Serializable[]) {
					Serializable sArray[];
					// A three-element array with a String first holds key, pending id and
					// argument; an array whose first element is an Integer goes to
					// procInternalCmd.
					if ((sArray = (Serializable[])dsArgs).length == 3 && sArray[0] instanceof String) {
						executeCommand((String)sArray[0], (String)sArray[1], sArray[2], clientNum, null, 0, false);
					}
					else if (sArray[0] instanceof Integer) {
                        procInternalCmd(clientHandle, sArray);
					}
					return;
				}
			}
            else if (dsName.equals("ACK_push")) {
                // Counted against pushesSent in sendDataToClient to throttle this client.
                if (clientHandle != null) {
                    ++clientHandle.acksReceived;
                }
            }
            else if (dsName.equals("ACK_disable")) {
                if (clientHandle != null) {
                    // With acks off, the push counters restart at zero and the ack window check is
                    // skipped.
                    clientHandle.ackEnabled = false;
					clientHandle.pushesSent = clientHandle.acksReceived = 0;
                }
				if (historianBody.verbose) {
					System.out.println("ACKs disabled for client "+clientNum);
				}
            }
			else if (dsName.equals("bad_delta")) {
				// The client reports a delta it could not apply, so its state in that key's
				// GmsTabDataChanges is dropped.
				if (clientHandle != null) {
					clientHandle.clearDelta((String)dsArgs);
				}
			}
			else if (dsName.equals("xmlput")) {
				processClientXmlRequest((String)dsArgs, clientNum);
				return;
			}
            else if (dsName.equals("set_simple_flag")) {
				boolean simpleFlag = (Boolean)dsArgs;
				// Switching moves the client between timer-driven incremental sends and timer2's
				// full pushes; simpleClients holds exactly the handles in simple mode.
				if (clientHandle != null && clientHandle.simpleMode != simpleFlag) {
					if (historianBody.verbose) {
						traceMsg("set simpleFlag = "+simpleFlag+" for client "+clientNum);
					}
					clientHandle.simpleMode = simpleFlag;
					if (simpleFlag) {
						simpleClients.put(clientHandle.clientId, clientHandle);
					} else {
						simpleClients.remove(clientHandle.clientId);
					}
				}
			}
			else {
				System.err.println("unrecognized PUT method: "+dsName);
			}
    	}
    	catch (Exception ex) {
    		System.err.println("exception during put: "+ex);
    		ex.printStackTrace();
    	}
	}


//----  other methods  ----//

	private String[] getVersionInfo() {
		// Each entry is "name:value". rtv_mvers appears only together with rtv_rtype, and
		// derivation entries are joined by tabs with nulls skipped, e.g. {"a", null, "b"} gives
		// "rtv_deriv:a\tb".
		ArrayList<String> dataList = new ArrayList<String>();
		dataList.add("dataserver_protocol:1");
		dataList.add("command_protocol:1");
		dataList.add("rtv_vnum:"+GmsRtViewAppManager.getVersionNumber());
		dataList.add("rtv_conf:"+GmsRtViewAppManager.getConfiguration());
		dataList.add("rtv_vers:"+GmsRtViewAppManager.getVersion());
		dataList.add("rtv_build:"+GmsRtViewAppManager.getBuild());
		String rtype;
		if ((rtype = GmsRtViewAppManager.getReleaseType()) != null) {
			dataList.add("rtv_rtype:"+rtype);
			String mvers;
			if ((mvers = GmsRtViewAppManager.getMicroVersion()) != null) {
				dataList.add("rtv_mvers:"+mvers);
			}
		}
		String[] derivInfo;
		if ((derivInfo = GmsRtViewAppManager.getInstance().getDerivInfo()) != null) {
			String info = "";
			for (String nextDeriv : derivInfo) {
				if (nextDeriv == null) {
					continue;
				}
				if (info.length() > 0) {
					info += '\t';
				}
				info += nextDeriv;
			}
			dataList.add("rtv_deriv:"+info);
		}
		return dataList.toArray(new String[dataList.size()]);
	}

    /**
     * Expects "type:delay:key", e.g. "x:32768:someKey" gives type "x", delay 32768 and key
     * "someKey". Only the first two colons split, so the key may contain more colons. A
     * non-numeric delay throws NumberFormatException, which put catches.
     */
    private void addListener(String dsString, int clientNum) {
		if (historianBody.verbose) {
			traceMsg("addListener for client "+clientNum+":"+dsString);
		}
		int colonIndex;
		if ((colonIndex = dsString.indexOf(':')) < 0) {
			return;
		}
		String dataType = dsString.substring(0, colonIndex);
		int nextColon = colonIndex;
		if ((nextColon = dsString.indexOf(':', nextColon+1)) < 0) {
			return;
		}
		int msDelay = Integer.valueOf(dsString.substring(colonIndex+1, nextColon));
		if ((dsString = dsString.substring(nextColon+1)).length() == 0) {
			return;
		}
		ClientHandle clientHandle;
		if ((clientHandle = getClientHandle(clientNum)) == null) {
			return;
		}
		else if (clientHandle.rejected) {
			return;
		}
		// "__clientvers_" uses the number field as the client's protocol version; getDataForClient
		// passes clientVersion > 0 to delta serialization.
		if ("__clientvers_".equals(dataType)) {
			clientHandle.clientVersion = msDelay;
			return;
		}
        GmsRtViewDs ds = this.historianBody.appManager.getDsByKey(dsString);
		boolean loginPassthrough = false;
		// With login passthrough, the user and encrypted password are appended to the key, so each
		// user gets a separate shared object and data-source query.
		if (loginMode > 0 && ds.loginPassthroughActive(dsString)) {
			 dsString = addLoginInfoToDsString(dsString, clientNum);
			loginPassthrough = true;
		}
        // Lookup, insert and attach all happen under the rtObjects lock, which cleanupRemoveList
        // also takes. A fresh object has no references until attachData, and a cleanup pass in
        // between could remove it.
        synchronized (rtObjects) {
	        ClientRtObject rtObj;
	        if ((rtObj = getClientRtObject(dsString)) == null) {
	            rtObj = new ClientRtObject("v", msDelay, dsString, loginPassthrough);
	            rtObjects.put(dsString, rtObj);
	        }
            clientHandle.attachData(rtObj);
        }
    }

	/**
	 * Expects "type:key"; everything after the first colon is the key. The same login suffix as
	 * addListener is applied so the same object is found, and clients with no attachments are
	 * ignored.
	 */
	private void removeListener(String dsString, int clientNum) {
		ClientHandle clientHandle;
		if ((clientHandle = getClientHandle(clientNum)) == null || clientHandle.rejected) {
			return;
		}
		if (!clientHandle.hasAttachments()) {
			return;			// has never been added in first place
		}

		int colonIndex;
		if ((colonIndex = dsString.indexOf(':')) < 0) {
			return;
		}
		String dsKey = dsString.substring(colonIndex+1);

        GmsRtViewDs ds = this.historianBody.appManager.getDsByKey(dsKey);
		if (loginMode > 0 && ds.loginPassthroughActive(dsKey)) {
			 dsKey = addLoginInfoToDsString(dsKey, clientNum);
		}
        ClientRtObject rtObj;
        if ((rtObj = getClientRtObject(dsKey)) == null) {
            return;
        }
		if (historianBody.verbose) {
			traceMsg("removeListener for client "+clientNum+":"+dsString);
		}
        clientHandle.detachData(rtObj);
	}

	/**
	 * Returns the key unchanged when loginMode is 0 or the client has no stored login. Otherwise
	 * it appends " user encPwd", quoting either part that contains a space, e.g. user "a b"
	 * becomes "'a b'".
	 */
	private String addLoginInfoToDsString(String dsKey, int clientNum) {
		if (this.loginMode == 0) {
			return dsKey;
		}
		LoginInfo loginInfo;
		if ((loginInfo = this.loginInfos.get(new Integer(clientNum))) == null) {
			return dsKey;
		}
		String user = loginInfo.user;
		String encPwd = loginInfo.encryptedPassword;
		if (user.indexOf(' ') >= 0) {
			user = "'"+user+"'";
		}
		if (encPwd.indexOf(' ') >= 0) {
			encPwd = "'"+encPwd+"'";
		}
		dsKey = dsKey+" "+user+" "+encPwd;
		return dsKey;
	}

	/**
	 * Pending batches keyed "clientNum:batchNum", e.g. "7:3", kept until the command marked
	 * batchEnd arrives.
	 */
	private Hashtable<String, List<ServerCmd>> batchCommands = new Hashtable<String, List<ServerCmd>>();
	/**
	 * Counts accepted connections; in solo mode the first one takes the historian out of standby.
	 */
	private int clientAddCount;

    /**
     * Unknown keys not starting with "system " get an immediate error status. A stored login, when
     * loginMode is on, takes precedence over credentials in the request. batchNum <= 0 runs the
     * command alone; otherwise commands collect until batchEnd, and the whole list then runs in
     * order on one pool thread.
     */
    private void executeCommand(String dsKey, String pendingID, Object dsArgs, int clientNum, String[] cmdCredentials, int batchNum, boolean batchEnd) {
		GmsRtViewDs cmdDs;
		// A "system " command has a null ds, so ServerCmdRunner hands it to
		// appManager.executeCommand instead of a data source.
		if ((cmdDs = this.historianBody.appManager.getDsByKey(dsKey)) == null && !dsKey.startsWith("system ")) {
			GmsRtViewCommandStatus cmdStatus = new GmsRtViewCommandStatus();
			cmdStatus.status = -1;
			cmdStatus.message = "ERROR: Invalid command: "+dsKey;
			cmdStatus.pendingID = pendingID;
		    pushToClient("cmd_status", cmdStatus, clientNum);
		    return;
		}
		String user = null;
		String pwd = null;
		LoginInfo loginInfo = null;
		if (loginMode > 0) {
			loginInfo = this.loginInfos.get(new Integer(clientNum));
		}
		if (loginInfo == null && cmdCredentials != null) {
			loginInfo = new LoginInfo(cmdCredentials);
		}
		if (loginInfo != null) {
			user = loginInfo.user;
			pwd = loginInfo.password;
		}
		ServerCmd cmd = new ServerCmd(dsKey);
		cmd.user = user;
		cmd.pwd = pwd;
		cmd.commandArg = dsArgs;
        cmd.pendingId = pendingID;
        cmd.ds = cmdDs;
        cmd.clientId = clientNum;
		ServerCmdRunner cmdRunner = null;
		if (batchNum <= 0) {
			cmdRunner = new ServerCmdRunner(cmd);
		}
		if (batchNum > 0) {
			String batchKey = clientNum + ":" + batchNum;
			List<ServerCmd> cmdList;
			if ((cmdList = batchCommands.get(batchKey)) == null) {
				cmdList = new ArrayList<ServerCmd>();
				batchCommands.put(batchKey, cmdList);
			}
			cmdList.add(cmd);
			if (!batchEnd) {
				return;
			}
			if (historianBody.verbose) {
				traceMsg("execute command batch "+batchKey);
			}
			batchCommands.remove(batchKey);
			cmdRunner = new ServerCmdRunner(cmdList);
		}
		if (cmdRunner != null) {
			cmdExecutor.execute(cmdRunner);
		}
    }

    @Override
    public void clientAdded(int clientNum) {
        ClientHandle handle = new ClientHandle(clientNum);
        clientHandles.put(new Integer(clientNum), handle);
		handle.address = getClientAddress(clientNum);
		handle.connectTime = System.currentTimeMillis();
		if (historianBody.verbose) {
			traceMsg("add Client: "+clientNum+" ("+handle.address+")");
		}
		if (!verifyClientAccess(handle)) {
			handle.reject();
			return;
		}
		if (++clientAddCount == 1 && GmsRtViewDataServer.soloMode) {
			historianBody.leaveStandbyMode(false);
		}

		updateClientStatusInfo();
    }

    @Override
    public void clientRemoved(int clientNum) {
		// Clears the HA peer, removes the handle from both maps, closes its proxy, releases each
		// subscription reference and logs the user out, then refreshes the status table.
		if (clientNum == haClientId) {
			haClientId = -1;
		}
		ClientHandle handle;
		if ((handle = clientHandles.remove(clientNum)) == null) {
			return;
		}
		if (handle.simpleMode) {
			simpleClients.remove(clientNum);
		}
		if (historianBody.verbose) {
			StringBuilder buf = new StringBuilder(80);
			buf.append("remove ");
			if (handle.isProxy) {
				buf.append("proxy ");
			}
			buf.append("Client: ").append(clientNum).append(" (").append(handle.address).append(")");
			traceMsg(buf.toString());
		}
		handle.proxyDisconnect();
		handle.removeAllAttachments();
		LoginInfo li;
		if ((li = this.loginInfos.remove(clientNum)) != null) {
			userManager.clientLogout(li.user, li.sessionId, String.valueOf(clientNum));
		}
		updateClientStatusInfo();
    }

	static void processAccessListProperty(String propName, String value, int lineNumber) {
		accessVerifier.processProperty(propName, value, lineNumber);
	}

	@Override
	protected boolean clientAuthenticationNeeded(InetAddress address) {
		if (accessVerifier.findInLists(address) == 2) {
			return true;					// gray-listed clients must authenticate
		}
		return false;
	}

	/**
	 * With no lists every address is accepted. Unlisted addresses pass only when no white list
	 * exists, white and gray pass, and black is refused; e.g. with only a black list, an unlisted
	 * address is accepted.
	 */
	private boolean verifyClientAccess(ClientHandle clientHandle) {
		if (!accessVerifier.hasAnyList()) {
			return true;
		}
		InetAddress addr;
		int listId = accessVerifier.findInLists(addr = getClientAddress(clientHandle.clientId));
		boolean accept = true;
		String listName = "?";
		switch (listId) {
			case 0:		// unlisted
				accept = !accessVerifier.hasList(1);
				listName = "un";
				break;
			case 1:		// white list
				accept = true;
				listName = "white";
				break;
			case 2:		// gray list
				accept = true;
				listName = "gray";
				break;
			case 3:		// black list
				accept = false;
				listName = "black";
				break;
		}
		if (historianBody.verbose || GmsServerAccessVerifier.debugClientAccess) {
			StringBuilder buf = new StringBuilder(80);
			buf.append(accept ? "accept " : "reject ").append(listName).append("listed client ").append(clientHandle.clientId);
			String host = GmsServerAccessVerifier.getHostName(clientHandle.address, false);
			buf.append(" (");
			if (host != null && host.length() > 0) {
				buf.append(host).append("/");
			}
			buf.append(clientHandle.address.getHostAddress()).append(")");
			traceMsg(buf.toString());
		}
		return accept;
	}

	
	/**
	 * Runs only after the lists changed and at least 5 seconds have passed since then, then
	 * rechecks every client except the HA peer and proxy connections, rejecting those now refused.
	 */
	private void reverifyClientConnections() {
		if (accessVerifier.modTime == 0) {
			return;
		}
		if (!accessVerifier.hasAnyList()) {
			return;
		}
		long currTime;
		if ((currTime = System.currentTimeMillis()) - accessVerifier.modTime < 5000) {
			return;
		}
		accessVerifier.resetModTime();

		GmsEnumerator<ClientHandle> htenum = new GmsEnumerator<ClientHandle>(clientHandles.elements());
		while (htenum.hasMoreElements()) {
			ClientHandle client;
			if ((client = htenum.nextElement()).clientId == haClientId ||
					client.isProxy) {
				continue;
			}
			if (!verifyClientAccess(client)) {
				client.reject();
			}
		}
	}

	/**
	 * incOnly limits the pass to clients with pending attachments. A full pass clears sendPending
	 * and prepares appenders first, so all clients receive the same appended batch. Simple-mode
	 * clients are skipped here.
	 */
	private void sendDataToClients(boolean incremental, boolean incOnly) {
		if (!obj_history.writeDataFlag) {
			return;
		}
		boolean socketsOnly;
		if (!(socketsOnly = incOnly)) {
			sendPending = false;
			if (hasAppendedTables) {
				prepAppenders();
			}
		}
		Object[] ary = clientHandles.values().toArray();
		int sentCount = 0;
		for (int i=0; i < ary.length; i++) {
			ClientHandle h = (ClientHandle)ary[i];
			if (h == null || h.simpleMode) {
				continue;
			}
			if (socketsOnly && !h.hasPendingData) {
				continue;
			}
			h.sendDataToClient(incremental);
			sentCount++;
		}
        // Nobody was pending, so the counter is zeroed to stop the next tick from taking the
        // new-listener branch again.
        if (socketsOnly && sentCount == 0) {
            this.pendingClientCount = 0;
        }
	}

	/**
	 * Simple clients get non-incremental sends, so each push carries everything they are attached
	 * to.
	 */
	private void sendDataToSimpleClients() {
		if (!obj_history.writeDataFlag) {
			return;
		}
		Object[] ary = simpleClients.values().toArray();
		for (int i=0; i < ary.length; i++) {
			ClientHandle h = (ClientHandle)ary[i];
			if (h == null || !h.simpleMode) {
				continue;
			}
			h.sendDataToClient(false);
		}
	}

	 @Override
	 public void gmsTimerFired(GmsTimerEvent ev) {
		 // Ticks that fire before the server is attached are ignored.
		 if (server == null) {
			 return;
		 }
		 if (ev.getSource() == dataTimer) {
			 timerFired();
		 } else {
			 timer2Fired();
		 }
	 }

    /**
     * Each tick takes at most one action, in priority order: a full refresh and send when
     * updateInterval has passed; a refresh for new listeners after minDeltaIntervalMs since the
     * last attach; or a sendPending push after maxPushIntervalMs. For example, with updateInterval
     * 2000 and 500 ms ticks, a full refresh comes about every fourth tick. The status table is
     * rebuilt only after an action.
     */
    private void timerFired() {
		long currTime;
		((GmsRtViewDataServer)server).checkPrimaryPingTime();
		if ((currTime = System.currentTimeMillis()) >= cleanupThreshold) {
			cleanupRemoveList();
		}
		historianBody.lastUpdateMillis = currTime;
		// Pings the HA peer with current HA info at most about every 5 seconds.
		if (haClientId >= 0 && currTime - lastHaPushTime > 5000) {
			pushToClient(GmsRtViewDataServer.haPingCmd, ((GmsRtViewDataServer)server).getHAInfo(), haClientId);
			lastHaPushTime = currTime;
		}
        if (currTime-lastFullSendTime >= historianBody.updateInterval) {
            cleanupRemoveList();
            updateDataSources(false);
            sendDataToClients(true, false);
            // Times are taken after sending, so a slow send does not shorten the next interval.
            lastFullSendTime = System.currentTimeMillis();
            lastPeriodicSendTime = System.currentTimeMillis();
			reverifyClientConnections();
        }
        else if (obj_history.writeDataFlag && pendingClientCount > 0 && currTime-lastAttachTime >= minDeltaIntervalMs) {
            updateDataSources(true);
            sendDataToClients(true, true);
        }
        else if (sendPending && currTime-lastPeriodicSendTime >= maxPushIntervalMs) {
            sendDataToClients(true, false);
            lastPeriodicSendTime = System.currentTimeMillis();
        }
		else {
			return;
		}
		updateClientStatusInfo();
    }

	/**
	 * Pushes to simple clients at most every simplePushIntervalMs; with 500 ms ticks, every tick
	 * qualifies.
	 */
	private void timer2Fired() {
		if (simpleClients.isEmpty()) {
			return;
		}
		if ((System.currentTimeMillis()-lastSimplePushTime) < simplePushIntervalMs) {
			return;
		}
		sendDataToSimpleClients();
		lastSimplePushTime = System.currentTimeMillis();
	}

	/**
	 * updatingData brackets the refresh, so sql values set during it do not raise sendPending.
	 */
	private void updateDataSources(boolean forNewListenersOnly) {
		this.updatingData = true;
		if (forNewListenersOnly) {
            historianBody.appManager.updateDataForNewListeners(null);
		} else {
            historianBody.appManager.updateData();
		}
		this.updatingData = false;
	}

	/**
	 * Each pass lowers the countdown of every unreferenced object and removes those reaching zero.
	 * Starting from cleanupGraceCount + 1 = 5, an object goes on the fifth pass after its last
	 * reference is dropped, unless addRef revives it first.
	 */
	private void cleanupRemoveList() {
        if (removeListCount <= 0) {
            removeListCount = 0;
            return;
        }
        ClientRtObject rtObj;
        synchronized (rtObjects) {
            Iterator<ClientRtObject> iter = rtObjects.values().iterator();
            while (iter.hasNext()) {
                rtObj = iter.next();
                if (rtObj.refCount <= 0 && --rtObj.cleanupCountdown <= 0) {
                    iter.remove();
                    rtObj.cleanup();
                    --removeListCount;
                }
            }
        }
	}

    /**
     * Swaps each TableAppender's accumulated rows into preparedData, which getCurrentData returns;
     * rows that arrive later wait for the next full send.
     */
    private void prepAppenders() {
        synchronized (rtObjects) {
            Iterator<ClientRtObject> iter = rtObjects.values().iterator();
            Object obj;
            while (iter.hasNext()) {
                ClientRtObject rtObj = iter.next();
                if ((obj = rtObj.data) instanceof TableAppender) {
                    ((TableAppender)obj).prepForSending();
                }
            }
        }
    }

    private void startTimer() {
		// Guards against a second start. Both timers share the same interval and this listener.
		if (dataTimer != null) {
			return;
		}
		if (historianBody.updateInterval < timerIntervalMs && historianBody.updateInterval > 0) {
			timerIntervalMs = historianBody.updateInterval;
		}
		dataTimer = new GmsTimer(timerIntervalMs, this);
		dataTimer.setName("GmsTimer-DataServer");
		dataTimer.startTimer();
    	timer2 = new GmsTimer(timerIntervalMs, this);
		timer2.setName("GmsTimer2-DataServer");
        timer2.startTimer();
    }

    private void procInternalCmd(ClientHandle clientHandle, Serializable[] cmdArray) {
		if (!(cmdArray[0] instanceof Integer)) {
			return;
		}
		int cmdCode = ((Integer)cmdArray[0]).intValue();
		if (cmdCode == 1) {
            if (cmdArray.length != 3) {
                return;
            }
        }
   }


//----  client statistics stuff  ----//

	private void updateClientStatusInfo() {
		if (this.clientStatusPanel == null) {
			return;
		}
		int[] clientIds = getClientIDs();
		// Capacity estimate: 1000 characters plus 200 per client.
		StringBuffer buf = new StringBuffer(1000+(clientIds.length*200));
		GmsXMLOut xmlOut = new GmsXMLOut(false);
		xmlOut.appendDatasetHeader(buf);
		String tableName = "ClientTable";
		xmlOut.appendTableBegin(buf, tableName);
		xmlOut.appendTableColumn(buf, "Client ID", "string", true);
		xmlOut.appendTableColumn(buf, "Address", "string", false);
		xmlOut.appendTableColumn(buf, "Host", "string", false);
		xmlOut.appendTableColumn(buf, "Duration", "string", false);
		xmlOut.appendTableColumn(buf, "Last Data Sent", "int", false);
		xmlOut.appendTableColumn(buf, "Total Data Sent", "int", false);
		xmlOut.appendTableColumn(buf, "PID", "string", false);
		xmlOut.appendTableColumn(buf, "Process Name", "string", false);

		ClientHandle clientHandle;
		long cumulativeCount = 0;
		long now = System.currentTimeMillis();
		for (int i=0; i < clientIds.length; i++) {
			if ((clientHandle = getClientHandle(clientIds[i])) == null) {
				continue;
			}
			InetAddress addr = clientHandle.address;
			xmlOut.appendTableRowBegin(buf, String.valueOf(clientHandle.clientId));
			xmlOut.appendTableData(buf, clientHandle.clientId);
			xmlOut.appendTableData(buf, (addr != null ? addr.getHostAddress() : "-"));
			// A client without an address shows "-" as address and "http" as host.
			xmlOut.appendTableData(buf, (addr != null ? addr.getHostName() : "http"));
			xmlOut.appendTableData(buf, getDuration(clientHandle, now));
			xmlOut.appendTableData(buf, String.valueOf(clientHandle.lastBytesSent));
			xmlOut.appendTableData(buf, String.valueOf(clientHandle.totalBytesSent));
			xmlOut.appendTableData(buf, clientHandle.getClientPid());
			xmlOut.appendTableData(buf, clientHandle.getClientProcName());
			xmlOut.appendTableRowEnd(buf);
			cumulativeCount += clientHandle.totalBytesSent;
		}
		xmlOut.appendTableEnd(buf);
		xmlOut.appendData(buf, "ClientCount", clientIds.length);
		xmlOut.appendData(buf, "CumulativeDataCount", cumulativeCount);
		xmlOut.appendDatasetTrailer(buf);
		String xml = buf.toString();
		GmsRtViewXmlDs xmlDs;
		if ((xmlDs = (GmsRtViewXmlDs)this.historianBody.appManager.getDsByKey("xml")) != null) {
			xmlDs.updateXmlSource(statusXmlName, xml);
		}
		this.clientStatusPanel.getGmsPanel().redrawGms();
	}

	/**
	 * Same columns as the status table, as JMX open data indexed by Client ID. The rowData map is
	 * reused across rows because each row overwrites all eight items. On error it logs and returns
	 * whatever table exists, possibly null.
	 */
	TabularData getClientData() {
		int clientIds[] = getClientIDs();
		String[] items = { "Client ID", "Address", "Host", "Duration",
                "Last Data Sent", "Total Data Sent", "PID", "Process Name" };
		OpenType[] types =  {
                SimpleType.INTEGER,
                SimpleType.STRING,
                SimpleType.STRING,
                SimpleType.STRING,
                SimpleType.LONG,
                SimpleType.LONG,
                SimpleType.STRING,
                SimpleType.STRING };
		TabularData clientTable = null;
		try {
			CompositeType clientType = new CompositeType("ClientData", "XXXX", items, items, types);
			String[] indexNames = {"Client ID"};
			TabularType tableType = new TabularType("typeName", "description", clientType, indexNames);
			clientTable = new TabularDataSupport(tableType);
			HashMap<String, Object> rowData = new HashMap<String, Object>();
			long now = System.currentTimeMillis();
			for (int i=0; i < clientIds.length; i++) {
				ClientHandle cli;
				if ((cli = getClientHandle(clientIds[i])) == null) {
					continue;
				}
				rowData.put(items[0], cli.clientId); // "Client ID"
				InetAddress addr;
				rowData.put(items[1], ((addr = cli.address) != null ? addr.getHostAddress() : "-") ); //"Address"
				rowData.put(items[2], (addr != null ? addr.getHostName() : "http") ); // "Host"
				rowData.put(items[3], getDuration(cli, now)); // "Duration"
				rowData.put(items[4], cli.lastBytesSent); // "Last Data Sent"
				rowData.put(items[5], cli.totalBytesSent); // "Total Data Sent"
				rowData.put(items[6], cli.getClientPid()); // "PID"
				rowData.put(items[7], cli.getClientProcName()); // "Process Name"
				clientTable.put(new CompositeDataSupport(clientType, rowData));
			}
		}
		catch (Exception e) {
			traceMsg("ERROR in getClientData(): "+e);
			e.printStackTrace(System.out);
		}
		return clientTable;
	}

	boolean isServingData() {
		return this.historianBody.isServingData();
	}

	boolean isPrimaryServer() {
		if (server == null) {
			return false;
		}
		return ((GmsRtViewDataServer)server).isPrimary();
	}

	void startServingData() {
		this.historianBody.dbstart();
		this.historianBody.refreshUI();
	}

	void stopServingData() {
		this.historianBody.dbstop();
		this.historianBody.refreshUI();
	}


	/**
	 * Formats elapsed time as "D HH:MM:SS", e.g. 122584000 ms is 122584 s, which is 1 day, 10 h, 3
	 * min and 4 s, giving "1 10:03:04". Rejected clients show "denied".
	 */
	private String getDuration(ClientHandle cli, long now) {
		if (cli.rejected) {
			return "denied";
		}
		long durMs = now - cli.connectTime;
		long durSecs = durMs / 1000;
		long durDays, durHrs, durMins;
		durHrs = durMins = 0;
		durDays = (durSecs / 86400);
		durSecs -= (durDays * 86400);
		durHrs = (durSecs/3600);
		durSecs -= (durHrs * 3600);
		durMins = (durSecs/60);
		durSecs -= (durMins * 60);
		String durStr = (durDays+" ");
		if (durHrs < 10) {
			durStr += "0";
		}
		durStr += (durHrs+":");
		if (durMins < 10) {
			durStr += "0";
		}
		durStr += (durMins+":");
		if (durSecs < 10) {
			durStr += "0";
		}
		durStr += durSecs;
		return durStr;
	}


	/**
	 * Every connected client, rejected ones included; simpleClients holds the subset in simple
	 * mode.
	 */
	private Hashtable<Integer, ClientHandle> clientHandles = new Hashtable<Integer, ClientHandle>();
    private Hashtable<Integer, ClientHandle> simpleClients = new Hashtable<Integer, ClientHandle>();

    ClientHandle getClientHandle(int clientID) {
        return (ClientHandle)clientHandles.get(new Integer(clientID));
    }

    /**
     * Keyed by the full key, including any login suffix, and guarded by its own monitor.
     */
    private HashMap<String, ClientRtObject> rtObjects = new HashMap<String, ClientRtObject>();

    ClientRtObject getClientRtObject(String dsKey) {
        synchronized (rtObjects) {
            return this.rtObjects.get(dsKey);
        }
    }

	/**
	 * Marks the client as an XML client, so its pushes go as XML text. For changeListeners, every
	 * add entry subscribes with type "x" and delay 32768 before any remove entry is handled. The
	 * returned string is ignored by put.
	 */
	private String processClientXmlRequest(String xmlString, int clientNum) {
		ClientHandle clientHandle;
		if ((clientHandle = getClientHandle(clientNum)) == null || clientHandle.rejected) {
			return null;
		}
		clientHandle.xmlClient = true;
		String method = getFieldFromXmlString(xmlString, "<method>", null, null);
		if (method == null) {
			return null;
		}
		if (method.equals("changeListeners")) {
			int offset[] = {0};
			String ds;
			while ((ds = getFieldFromXmlString(xmlString, "<add>", null, offset)) != null) {
				ds = GmsXMLUtil.unescapeXMLChars(ds);
				addListener("x:32768:"+ds, clientNum);
			}
			offset[0] = 0;
			while ((ds = getFieldFromXmlString(xmlString, "<remove>", null, offset)) != null) {
				ds = GmsXMLUtil.unescapeXMLChars(ds);
				removeListener("x:"+ds, clientNum);
			}
			return "ok";
		}
		else if (method.equals("ackPush")) {
			++clientHandle.acksReceived;
			return "ok";
		}
		return null;
	}

	/**
	 * Plain text search, not XML parsing; the end tag is made by inserting "/", e.g. "<add>" gives
	 * "</add>". The offset moves past the end tag, so "<add>a</add><add>b</add>" yields "a", then
	 * "b", then null. Nested tags are not handled.
	 */
	private static String getFieldFromXmlString(String xmlString, String fieldTag, String endFieldTag, int[] offset) {
		int nextIndex, startIndex;
		startIndex = 0;
		if (offset != null) {
			startIndex = offset[0];
		}
		if ((nextIndex = xmlString.indexOf(fieldTag, startIndex)) < 0) {
			return null;
		}
		int endIndex;
		nextIndex += fieldTag.length();
		if (endFieldTag == null) {
			endFieldTag = "</"+fieldTag.substring(1);
		}
		if ((endIndex = xmlString.indexOf(endFieldTag, nextIndex)) < 0) {
			return null;
		}
		if (offset != null) {
			offset[0] = endIndex + endFieldTag.length();
		}
		return xmlString.substring(nextIndex, endIndex);
	}

	static void traceMsg(String msg) {
		System.out.println(msg);
	}

//----  inner classes  ----//

	class ClientHandle {
		int clientId;
		InetAddress address;
        /**
         * Highest sequence this client is counted as having received; incremental sends include
         * objects with a larger sequence.
         */
        private int lastSentSequence;
        /**
         * One entry per subscribe, so the same object can appear more than once; each entry holds
         * one refCount.
         */
        private ArrayList<ClientRtObject> attachments;
        /**
         * Used as a set of newly attached objects that must be sent even when their sequence is
         * old.
         */
        private HashMap<ClientRtObject, ClientRtObject> pendingObjects;
		private Hashtable<ClientRtObject, Long> lastPushTimes;
		long totalBytesSent;
		long lastBytesSent;
		long connectTime;
		boolean hasPendingData;
		boolean xmlClient;
		boolean rejected;
		int clientVersion;
        /**
         * With 4, five pushes can go out without any ack, e.g. pushesSent 5 with 0 acks gives 5 >
         * 4, so the sixth push is skipped.
         */
        private int ackWindow;
        int pushesSent;
		int acksReceived;
		boolean ackEnabled;
		private ProxyConnection proxyConnection;
		boolean isProxy;
		boolean simpleMode;


		/**
		 * clientVersion stays -1 until a "__clientvers_" subscription arrives; acks start enabled.
		 */
		ClientHandle(int clientId) {
			this.clientVersion = -1;
            this.ackWindow = 4;
		    this.ackEnabled = true;
			this.simpleMode = false;
			this.clientId = clientId;
			this.attachments = new ArrayList<ClientRtObject>();
            this.pendingObjects = new HashMap<ClientRtObject, ClientRtObject>();
			this.lastPushTimes = new Hashtable<ClientRtObject, Long>();
		}

		/**
		 * Idempotent, so the reject message is pushed to the client only once.
		 */
		private void reject() {
			if (this.rejected) {
				return;
			}
			this.rejected = true;
			pushToClient("__gmsjcsReject", null, clientId);
		}

		boolean hasAttachments() {
			return (attachments.size() > 0);
		}

		int getNumAttachments() {
			return this.attachments.size();
		}

		ClientRtObject getAttachment(int index) {
			// Out-of-range indexes yield null instead of an exception.
			try {
				return this.attachments.get(index);
			} catch (Throwable ex) {
				return null;
			}
		}

		long getLastPushTime(ClientRtObject clientObj) {
			Long lastTime;
			if ((lastTime = this.lastPushTimes.get(clientObj)) != null) {
				return ((Long)lastTime).longValue();
			}
			return 0;
		}

		synchronized void removeAllAttachments() {
            // Walks backwards so each removal does not shift entries not yet visited; each removed
            // entry releases one reference.
            for (int i = attachments.size() - 1; i >= 0; --i) {
                removeClientRef(attachments.remove(i));
            }
            pendingObjects.clear();
            if (!simpleMode && hasPendingData) {
                hasPendingData = false;
                if (pendingClientCount > 0) {
                    --pendingClientCount;
                }
            }
		}

		synchronized void attachData(ClientRtObject clientObj) {
			attachments.add(clientObj);
            clientObj.addRef();
			// Simple clients skip pending tracking because every push already sends all their
			// attachments.
			if (!simpleMode) {
                pendingObjects.put(clientObj, null);
				if (!hasPendingData) {
					hasPendingData = true;
					pendingClientCount++;
				}
				lastAttachTime = System.currentTimeMillis();
			}
		}

		synchronized void detachData(ClientRtObject clientObj) {
			// ArrayList.remove drops only the first occurrence, so a key subscribed twice keeps
			// one reference.
			if (attachments.remove(clientObj)) {
                removeClientRef(clientObj);
			}
            pendingObjects.remove(clientObj);
		}

        /**
         * Per-object state for this client (delta tracking, push time) and the ack counters are
         * cleared only when no other occurrence remains in attachments.
         */
        private void removeClientRef(ClientRtObject clientObj) {
            clientObj.removeRef();
            if (!attachments.contains(clientObj)) {
                pushesSent = acksReceived = 0;
                if (clientObj.data instanceof GmsTabDataChanges) {
                    ((GmsTabDataChanges)clientObj.data).removeClient(clientId);
                }
                lastPushTimes.remove(clientObj);
            }
        }

		private void clearDelta(String dsKey) {
			ClientRtObject clientObj;
			if ((clientObj = getClientRtObject(dsKey)) == null) {
				return;
			}
			if (clientObj.data instanceof GmsTabDataChanges) {
				((GmsTabDataChanges)clientObj.data).removeClient(clientId);
				if (historianBody.verbose) {
					traceMsg("clear table deltas for "+dsKey+" for client "+clientId);
				}
			}
		}

        /**
         * Builds the dataset: every attachment when not incremental, otherwise those newer than
         * lastSentSequence or pending. Duplicate entries are skipped via indexOf. Deltas with no
         * changes, or that fail serialization prep, are left out. Returns null when nothing
         * qualifies.
         */
        synchronized GmsRtViewSerializedDataSet getDataForClient(boolean incremental) {			// includes new clients
			if (attachments.size() == 0) {
				return null;
			}
            GmsRtViewSerializedDataSet dataSet = null;
            final int REINIT_SEQ = 9999999;
            int firstSent = REINIT_SEQ;
            int lastSent = 0;
			int tempLastSentSeq = dataSequence.get();
            long sendTime = System.currentTimeMillis();
			ClientRtObject clientObj;
			Object currData;
            GmsTabularDelta deltaObj;

			for (int i = 0; i < attachments.size(); i++) {
				clientObj = attachments.get(i);
				if (!incremental || clientObj.sequence > lastSentSequence || pendingObjects.containsKey(clientObj)) {
					// see if first occurrence of objects
					if (attachments.indexOf(clientObj) != i) {
						continue;
					}
					pendingObjects.remove(clientObj);
					// getCurrentData can yield null, e.g. before any value arrived, and such
					// objects are skipped.
					if ((currData = clientObj.getCurrentData(this.clientId)) == null) {
						continue;
					}
		            if (currData instanceof GmsTabularDelta) {
                        if ((deltaObj = (GmsTabularDelta)currData).numChanges <= 0 ||
                                !deltaObj.prepForSerialization(clientVersion > 0)) {
                            continue;
                        }
					}
                    firstSent = Math.min(firstSent, clientObj.sequence);
                    lastSent = Math.max(lastSent, clientObj.sequence);
                    if (dataSet == null) {
                        dataSet = GmsRtViewSerializedDataSet.newDataSet();
                    }
					if (historianBody.verbose2) {
						if (currData instanceof GmsTabularData) {
							traceMsg("  ... append bytes: "+getMemoryUsage((GmsTabularData)currData)+" for: "+clientObj.dsString);
						} else {
							traceMsg("  ... append data for: "+clientObj.dsString);
						}
					}
					dataSet.add(clientObj.getKey(), currData);
					lastPushTimes.put(clientObj, sendTime);
				}
			}
			if (dataSet == null) {
				return null;
			}
            // If dataSequence moved during the build, lastSentSequence is capped at the snapshot.
            // For example, with a snapshot of 50, object A is read at 40 and then stamped 51,
            // while B at 52 is sent. Recording 52 would lose A's new value, so 50 is recorded and
            // A is resent next time.
            if (lastSent > lastSentSequence) {
                if (tempLastSentSeq < dataSequence.get() && lastSent > tempLastSentSeq) {
                    lastSent = tempLastSentSeq;
                }
                lastSentSequence = lastSent;
            }
			dataSet.prepForSerialization();

			return dataSet;
		}

		private String getClientPid() {
			GmsServer.ClientProcInfo info;
			if ((info = getClientProcInfo(this.clientId)) == null || info.pid == null) {
				return "";
			}
			return info.pid;
		}

		private String getClientProcName() {
			GmsServer.ClientProcInfo info;
			if ((info = getClientProcInfo(this.clientId)) == null || info.name == null) {
				return "";
			}
			return info.name;
		}



		/**
		 * Rough size estimate used only for verbose2 tracing. Column types 3, 8 and 16 count 8
		 * bytes per cell, type 256 counts 50 plus length per string, and others count 4. Past 1000
		 * rows the string sum is scaled, e.g. 60000 for the first 1000 of 5000 rows gives 300000.
		 */
		public long getMemoryUsage(GmsTabularData table) {
			if (table == null) {
				return 0;
			}
			int rowCount = table.getNumRows();
			int columnCount = table.getNumColumns();
			String[] columnNames = table.getColumnNames();
			int[] columnTypes = table.getColumnTypeCodes();
			long bytes = 24 + (8 * columnCount); // 24 = table object overhead; 8 = ArrayList 
			
			for (int col = 0; col < columnCount; col++) {
				String str = columnNames[col]; 
				bytes += 50 + str.length() + 24; // 50 = column object overhead; 24 = String 
			}
			for (int col = 0; col < columnCount; col++) {
				int type = columnTypes[col];
				switch(type) {
				case 3:
				case 8:
				case 16:
					bytes += (8 * rowCount);
					break;
				case 256:		// string column
					long strBytes = 0;
					HashMap<String, Long> stringMap = new HashMap<String, Long>();
					String str;
					for (int row = 0; row < rowCount; row++) {
						if (row == 1000) {
							// extrapolate from the first 1000 rows
							strBytes = (long)(strBytes * ((double)rowCount/(double)1000));
							break;
						}
						str = table.getCellValue(row, col);
						str = str != null ? str : "";
						strBytes += 50 + str.length(); // 50 = column object overhead;
					} 
					bytes += strBytes; 
					
					break;
				default:
					bytes += (4 * rowCount);
					break;
				}
			}
			
			return bytes;
		}

		private void sendDataToClient(boolean incremental) {
			if (!obj_history.writeDataFlag) {
				return;
			}
            if (ackEnabled) {
                // Throttle: while unacknowledged pushes exceed the window, this push is skipped;
                // the pending flag stays set so a later pass retries.
                if (pushesSent > acksReceived + ackWindow) {
					if (historianBody.verbose) {
						System.out.println("skip push to client "+clientId);
					}
                    return;
                }
            }
            // Cleared before building, even if nothing turns out to be sendable, so the pending
            // count does not keep triggering passes.
            if (!simpleMode && hasPendingData) {
                hasPendingData = false;
                if (pendingClientCount > 0) {
                    --pendingClientCount;
                }
            }
			GmsRtViewSerializedDataSet dataSet;
			if ((dataSet = getDataForClient(incremental)) == null) {
				return;
			}
			String xmlString = null;
			int byteCount;
			// XML clients are counted in characters of the XML text, and others by the dataset's
			// approximate size.
			if (xmlClient) {
				byteCount = (xmlString = dataSet.toXML(false)).length();
			} else {
				byteCount = dataSet.getApproxSize();
			}
			this.totalBytesSent += byteCount;
			lastBytesSent = byteCount;
			if (historianBody.verbose) {
				StringBuilder buf = new StringBuilder(60);
				buf.append("push ").append(byteCount).append(" bytes to client ").append(clientId);
				if (isProxy) {
					buf.append(" (proxy)");
				}
				traceMsg(buf.toString());
			}
			if (xmlString != null) {
				pushToClient("xml_update:rtvdata.xml", xmlString, clientId);
			} else {
				boolean forProxyClient = isProxy;
				pushToClient("dataserver_update", dataSet, clientId, forProxyClient);
			}
            // Raised only when something was actually pushed, keeping the ack comparison accurate.
            ++this.pushesSent;
		}

		/**
		 * One connection per client, and none for the HA peer or when not proxying; the client is
		 * told which primary it now reaches.
		 */
		private void proxyConnect() {
			if (!proxyMode || clientId == haClientId || proxyConnection != null) {
				return;
			}
			proxyConnection = new ProxyConnection(clientId, GmsRtViewDataServerDs.this);
			if (primaryServer != null) {
				pushToClient("dsprim", primaryServer.displayName, clientId);
			}
		}

		private void proxyDisconnect() {
			ProxyConnection proxy;
			if ((proxy = proxyConnection) != null) {
				proxy.disconnect();
				proxyConnection = null;
			}
		}

		private void proxyPut(String dsKey, Object dsArgs) {
			proxyConnect();
			proxyConnection.put(dsKey, (Serializable)dsArgs);
		}

		/**
		 * Opens or closes the proxy to match the mode, then drops every subscription and asks the
		 * client to reconnect, so it re-subscribes through the new route.
		 */
		private void primServerChanged(GmsRtViewDataServer.ServerGroupMember primary) {
			if (proxyMode) {
				proxyConnect();
			} else {
				proxyDisconnect();
			}
			removeAllAttachments();
			pushToClient("gms_reconnect", GmsRtViewDataServer.haIsProxyCmd, clientId);
			if (proxyMode && primaryServer != null) {
				pushToClient("dsprim", primaryServer.displayName, clientId);
			}
		}
	}


	/**
	 * One per subscribed key, shared by all its clients. The data source delivers values through
	 * setData, and clients read them through getCurrentData.
	 */
	class ClientRtObject extends GmsRtObjectSingle {
        /**
         * -1 marks an object never attached; the first addRef registers it with its data source.
         */
        short refCount = -1;
        short cleanupCountdown;			// of timeout intervals
        int sequence;

        private Object data;
        /**
         * Mod count of the last table stored, which dataChanged compares against.
         */
        private long modCount = -1;
		/**
		 * Argument array reused for getDsAttribute; slot 1 is filled with the data object on each
		 * call.
		 */
		private Object[] dsAttributeArgs = {"sendLatestDataToNewListener", null};


		ClientRtObject(String dataType, int msDelay, String dsKey, boolean appendMode) {
			super(dataType, msDelay, dsKey, appendMode);
		}

        /**
         * Registers as a listener on the first reference or when the source has no data object for
         * it. For the "cache" source, it reapplies the field when the sendLatestDataToNewListener
         * attribute is true, so the new listener gets current data. It also cancels any pending
         * cleanup countdown.
         */
        synchronized void addRef() {
            GmsRtViewDs ds;
            if ((ds = historianBody.appManager.getDsByKey(dsString)) == null) {
                return;
            }
			GmsRtViewDataObjectType obj;
            if (refCount == -1) {
                ds.addListener(this, varName);
				ds.applyDataField(this, varName);
			} else if ((obj = ds.getDataObject(this, varName)) == null) {
                ds.addListener(this, varName);
				ds.applyDataField(this, varName);
			} else if (obj != null && ds.getDsKey().equals("cache")) {
				dsAttributeArgs[1] = obj;
				if (Boolean.TRUE.equals(ds.getDsAttribute(dsAttributeArgs))) {
					ds.applyDataField(this, varName);
				}
			}
            // From -1 the increment gives 0, which is forced to 1, so the first reference counts
            // as one.
            if (++refCount <= 0) {
                refCount = 1;
            }
            if (cleanupCountdown > 0) {
                --removeListCount;
                cleanupCountdown = 0;
            }


        }

        synchronized void removeRef() {
            if (refCount <= 0) {
                refCount = 0;
                return;
            }
            // At zero, the cleanup countdown starts and the object is counted in removeListCount.
            if (--refCount == 0) {
                cleanupCountdown = (short)(cleanupGraceCount + 1);
                ++removeListCount;
            }
        }

        synchronized void cleanup() {
            // An object referenced again since its countdown started is left registered.
            if (refCount > 0) {
                return;
            }
			if (historianBody.verbose) {
				traceMsg("remove data obj for "+dsString);
			}
            GmsRtViewDs ds;
            if ((ds = historianBody.appManager.getDsByKey(this.dsString)) != null) {
                ds.removeListener(this, varName);
            }
            if (data instanceof GmsTabDataChanges) {
                ((GmsTabDataChanges)data).cleanup();
            }
        }

		@Override
		protected void setData(Object obj) {
            // Unchanged values are dropped only for non-append objects; append mode accepts every
            // table.
            if (newDataOnly && !this.appendMode) {
                if (!dataChanged(obj)) {
                    return;
                }
            }
			if (obj instanceof String) {
				data = stringPool.intern((String)obj);
			}
			else if (obj instanceof GmsTabularData) {
				GmsTabularData table = (GmsTabularData)obj;
				// Recorded before storing, so the next dataChanged can detect edits made to the
				// same table object.
				this.modCount = table.getModCount();
				if (this.appendMode) {
					hasAppendedTables = true;
					if (data == null) {
						data = new TableAppender();
					}
                    ((TableAppender)data).append(table);
				} else {
                    // Tables are kept as deltas only when every index column exists; otherwise the
                    // table is stored whole.
                    if (useDeltas && hasIndexColumns(table)) {
                        if (data instanceof GmsTabDataChanges) {
                            ((GmsTabDataChanges)data).computeDelta(table);
                        } else {
                            data = new GmsTabDataChanges(table);
                        }
                    } else {
                        data = table;
                    }
				}
			}
			else {
				data = obj;
			}
            // Each accepted value gets a fresh sequence, which makes incremental sends pick it up.
            sequence = dataSequence.getAndIncrement();
			if (!updatingData && dsString.startsWith("sql")) {
				sendPending = true;					// sql data arrived outside a scheduled update
			}
		}

		/**
		 * Rejected clients get "denied". Delta objects give each client its own changes, and
		 * appenders return the batch prepared by the last full send.
		 */
		Object getCurrentData(int clientId) {
			ClientHandle clientHandle;
			if ((clientHandle = getClientHandle(clientId)) != null && clientHandle.rejected) {
				return "denied";
			}
			boolean xmlClient = (clientHandle != null && clientHandle.xmlClient);
			if (data instanceof GmsTabDataChanges) {
				return ((GmsTabDataChanges)data).getNewDataForClient(clientId, xmlClient);
			}
			else if (data instanceof TableAppender) {
				return ((TableAppender)data).preparedData;
			}
			return data;
		}

		/**
		 * Non-table values compare with equals. Tables built on the same column objects are
		 * compared by mod count, because they may be the same table changed in place; others
		 * compare with equals.
		 */
		private boolean dataChanged(Object obj) {
			if (data == null) {
				return true;
			}
			if (!(obj instanceof GmsTabularData)) {
				if (!data.equals(obj)) {
					return true;
				}
				return false;
			}
			GmsTabularData table = (GmsTabularData)obj;
			GmsTabularData compareTable = null;
			if (data instanceof GmsTabularData) {
				compareTable = (GmsTabularData)data;
			}
			else if (data instanceof GmsTabDataChanges) {
				compareTable = ((GmsTabDataChanges)data).getCurrTable();
			}
			if (compareTable == null) {
				return true;
			}
			if (tablesShareColumns(table, compareTable)) {
	            if (this.modCount != table.getModCount()) {
	            	return true;
	            }
	            return false;
			}
			else if (!compareTable.equals(table)) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Compares column objects by identity, not content; tables with no columns never count as
	 * sharing.
	 */
	private static boolean tablesShareColumns(GmsTabularData t1, GmsTabularData t2) {
		if (t1 == t2) {
			return true;
		}
		int colCount;
		if ((colCount = t1.getNumColumns()) == 0 || colCount != t2.getNumColumns()) {
			return false;
		}
		if (t1.allData.size() < colCount || t2.allData.size() < colCount) {
			return false;
		}
		for (int i=0; i < colCount; i++) {
			if (t1.allData.get(i) != t2.allData.get(i)) {
				return false;
			}
		}
		return true;
 	}

	/**
	 * True only when the table names at least one index column and each one matches a column name.
	 */
	private static boolean hasIndexColumns(GmsTabularData table) {
		if (table == null) {
			return false;
		}
		String[] indexCols;
		if ((indexCols = table.getIndexNames()) == null || indexCols.length == 0) {
			return false;
		}
		String[] columnNames;
		if ((columnNames = table.getColumnNames()) == null) {
			return false;
		}
		for (String currIdxCol : indexCols) {
			boolean found;
			int colIdx = 0;
			for (found = false;colIdx < table.getNumColumns() && found == false;) {
				found = (columnNames[colIdx].equals(currIdxCol));
				++colIdx;
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Rows collect in pendingData until prepForSending moves them to preparedData. The first table
	 * received becomes the accumulator itself, so later tables are appended into that object.
	 */
	private static class TableAppender {

		private GmsTabularData pendingData;
		GmsTabularData preparedData;


		synchronized void append(GmsTabularData table) {
			if (pendingData == null) {
				pendingData = table;
			}
			else if (table != null) {
				pendingData.appendData(table);
			}
		}

		synchronized void prepForSending() {
			preparedData = pendingData;
			pendingData = null;
		}
	}

	/**
	 * Built once from the first login file and registered with the app manager before activation.
	 */
	private void initUserMgr() {
		if (userManager != null) {
			return;
		}
	    String[] loginFiles = historianBody.appManager.getLoginFiles();
        userManager = new GmsUserManager(loginFiles[0], null, historianBody.appManager);
		historianBody.appManager.sum(userManager);
        userManager.activate();
	}

	/**
	 * With roles null it only checks credentials; otherwise it also fails when the user has no
	 * role list.
	 */
	private boolean validateClientCredentials(String user, String pwd, String sessionID, Vector<String> roles) {
        if (!userManager.validateUserCredentials(user, pwd, sessionID)) {
            return false;
        }
		if (roles == null) {
			return true;
		}
		Vector<String> roleList;
		if ((roleList = userManager.getRoleNamesForUser(user)) == null) {
			return false;
		}
		roles.addAll(roleList);
		return true;
	}

	class LoginInfo {
		String user;
		String encryptedPassword;
		String password;
		String sessionId;

		/**
		 * The three-element form holds user, encrypted password and a scrambled password. The
		 * five-element form holds a scrambled key at [3] whose hex pairs become key chars, e.g.
		 * "4142" gives {'A','B'}; that key unscrambles session, user and password. Other lengths
		 * leave all fields null.
		 */
		LoginInfo(String[] cmdInfo) {
			if (cmdInfo.length == 3) {
        		user = cmdInfo[0];
        		encryptedPassword = cmdInfo[1];
				password = GmsTextUtil.unscramble(cmdInfo[2], null);
			}
			else if (cmdInfo.length == 5) {
			    String mangledKey;
				char[] keyChars = new char[(mangledKey = GmsTextUtil.unscramble(cmdInfo[3], null)).length()/2];
				for (int i=0; i < mangledKey.length(); i+=2) {
					keyChars[i/2] = (char)Integer.parseInt(mangledKey.substring(i, i+2), 16);
				}
				user = GmsTextUtil.unscramble(cmdInfo[2], keyChars);
				password = GmsTextUtil.unscramble(cmdInfo[4], keyChars);
				sessionId = GmsTextUtil.unscramble(cmdInfo[0], keyChars);
				encryptedPassword = ((GmsRtViewXmlDs)historianBody.appManager.getDsByKey("xml")).getec(password);
			}
		}
	}

    private static class ServerCmd extends GmsRtViewCommand {
        String pendingId;
        int clientId;
        GmsRtViewDs ds;


        private ServerCmd(String datasource) {
            super(datasource);
        }
    }

    /**
     * Runs its commands in list order on one pool thread, renaming the thread to the first 50
     * characters of each command while it runs.
     */
    class ServerCmdRunner implements Runnable {
        private List<ServerCmd> cmds;

        ServerCmdRunner(ServerCmd cmd) {
            cmds = new ArrayList<ServerCmd>();
            cmds.add(cmd);
        }

        ServerCmdRunner(List<ServerCmd> cmdList) {
            cmds = cmdList;
        }
        
        @Override
        public void run() {
			ServerCmd cmd;
			StringBuilder buf;
            Thread cmdThread = Thread.currentThread();
            String dsKey;
            for (int i=0; i < this.cmds.size(); i++) {
                cmd = this.cmds.get(i);
                if ((dsKey = cmd.commandString) == null) {
                    continue;
                }
                dsKey = dsKey.length() > 50 ? dsKey.substring(0, 50) : dsKey;
                buf = new StringBuilder("DataServerCmdThread: ");
                cmdThread.setName(buf.append(dsKey).toString());
                // Only the last command of a batch triggers the data refresh.
                execCmd(cmd, i == cmds.size() - 1);
            }
            cmdThread.setName("DataServerCmdThread:idle");
        }

        /**
         * Exceptions and null results become a status of -1 with a message. The pending id is
         * echoed so the client can match the reply, and a refresh marks the issuing client pending
         * and pushes to all normal clients.
         */
        private void execCmd(ServerCmd cmd, boolean refreshData) {
			GmsRtViewCommandStatus status = null;
			try {
                if (cmd.ds == null) {
                    status = historianBody.appManager.executeCommand(cmd);
                } else {
                    status = cmd.ds.executeCommand(cmd);
                }
			} catch (Exception ex) {
				System.out.println("exception caught while executing command: "+cmd.commandString);
				ex.printStackTrace(System.out);
			}
			if (status == null) {
				status = new GmsRtViewCommandStatus();
				status.status = -1;
				status.message = "unable to execute command "+cmd.commandString;
			}
            status.pendingID = cmd.pendingId;
	        pushToClient("cmd_status", status, cmd.clientId);
            if (refreshData) {
                ClientHandle h;
                if ((h = getClientHandle(cmd.clientId)) == null) {
                    return;
                }
                if (!h.simpleMode) {
                    h.hasPendingData = true;
                    ++pendingClientCount;
                }
                sendDataToClients(true, false);
            }
        }
    }

    private class CmdThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Daemon threads, so idle command threads do not keep the JVM alive.
            Thread thread = new Thread(runnable, "DataServerCmdThread:idle");
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Client link to the primary server on behalf of one local client. After connecting, it
     * announces itself as a proxy with the real client's address. Pushes from the primary are
     * relayed to the local client unchanged, except "gms_disconnect". Each relayed message resets
     * the takeover timer, and "gms_reconnect" re-announces the proxy.
     */
    private static class ProxyConnection extends GmsClient implements GmsClientDataListener {

		private int clientId;
		private GmsRtViewDataServerDs owner;


		private ProxyConnection(int clientId, GmsRtViewDataServerDs owner) {
			this.owner = owner;
			this.clientId = clientId;
			super.addDataListener(this);
			if (super.connect(owner.primaryServer.host, owner.primaryServer.port, 5000)) {
				put(GmsRtViewDataServer.haIsProxyCmd, this.owner.getClientAddress(clientId));
			}
		}

		@Override
		public void dataUpdate(String dsKey, Object obj) {
			if (owner.shuttingDown) {
				return;
			}
			if ("gms_disconnect".equals(dsKey)) {
				return;
			}
			if (owner.server != null) {
				((GmsRtViewDataServer)owner.server).resetTakeoverTime();
			}
			if ("gms_reconnect".equals(dsKey)) {
				put(GmsRtViewDataServer.haIsProxyCmd, this.owner.getClientAddress(clientId));
			}
			if (owner.historianBody.verbose && "dataserver_update".equals(dsKey)) {
				traceMsg("proxy push dataset to client "+clientId);
			}
			this.owner.pushToClient(dsKey, (Serializable)obj, clientId);
		}

	}
}
