/*
 * Manages one named XML source: it keeps the configured path, poll interval, prefix and read flags
 * and a read status, and update picks how to load it. The choices are a standard-input reader, a
 * remote server, a redirect or a local or http parse through the data source's handler. For remote
 * paths it owns a client connection. It reports connection state to GmsRtViewXmlDs, receives
 * pushed XML and datasets, batches listener registrations on a 100 ms timer, queues commands on a
 * sender thread and runs ping checks on a shared daemon pool. Most remote work needs the
 * dataSource reference, which update or the four-argument addListener stores first.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjcs.GmsClientDataListener;
import com.sl.gmsjcs.GmsClientFO;
import com.sl.gmsjcs.GmsClientI;
import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTabularDelta;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the two listener interfaces so the connection can push into dataUpdate and the
 * listener-change timer can call gmsTimerFired on the same object.
 */
public class GmsRtViewXmlSource implements
    GmsClientDataListener, GmsTimerListener, Cloneable {

  /**
   * Paths with this prefix are read from a server instead of parsed locally; getFileURL strips it
   * before it builds the connection URL.
   */
  public static final String remotePrefix = "remote:";
  public static final String remoteURLPrefix = "remote://";

  private String sourceName;
  private String configPath;
  /**
   * Path used by the last update, after substitution and prefix. It is null before update and
   * after setFileStatus(0), and getReadPath then falls back to getPath.
   */
  private String readPath;
  private int pollInterval;
  private boolean usePrefixFlag;
  private boolean readFlag;
  /**
   * Kept in step with validFlag by setFileStatus: validFlag is true only while this value is
   * positive.
   */
  private int fileStatus = 0;

  private boolean validFlag = false;
  /**
   * Number of dataviews or expressions using the source; removeListener stops it at zero so
   * unmatched removals cannot make it negative.
   */
  private int listenerCount = 0;
  /**
   * Consecutive idleCheck calls that found no listeners; for a source without the data-server flag
   * the connection is dropped once this passes 5.
   */
  private int idleCount = 0;

  /**
   * A temporary source is read by update even with the read flag off, skips path substitution, and
   * is disconnected when its last listener is removed.
   */
  public boolean tempFlag = false;
  public boolean noSaveFlag = false;
  /**
   * Selects data-server behavior: the default data server port, server-pushed XML, listener
   * registration on the server, login checks, pings and the idle timeout.
   */
  public boolean dataServerSourceFlag = false;
  /**
   * Set while reconnected re-registers listeners, so removeListener does not queue remove requests
   * for listeners that are about to be added again.
   */
  boolean reconnecting = false;

  GmsRtViewXmlDs dataSource;

  /**
   * Volatile because ping tasks and the command sender thread read it without a lock; it is only
   * replaced inside the synchronized block of connectToServer.
   */
  private volatile GmsClientI connection;
  /**
   * Last status reported to the data source; updateConnectionStatus replaces it only when a new
   * snapshot differs or a failure flag is passed.
   */
  GmsClientStatus connectionStatus;
  /**
   * With this set, a new connection is not connected at once but marked inactive; GmsClientX
   * connects on the first get or put, and idleCheck drops data-server connections after
   * idleTimeoutSeconds without listeners.
   */
  boolean idleTimeoutFlag = false;
  private boolean inactiveFlag;
  int idleTimeoutSeconds = 15;
  /**
   * Time in milliseconds when the current listener-free period began; 0 means no period is being
   * timed.
   */
  private long idleStartTime = 0;

  /**
   * Listener changes waiting to be sent, as "A:var:type:key" or "R:var:key" strings; the vector
   * also serves as the lock for versionSent and the timer fields.
   */
  private Vector<String> pendingListenerChanges;
  private GmsTimer listenerChangeTimer;
  /**
   * Set when a change arrives while the timer runs, so the next tick is skipped and the batch is
   * sent only after a quiet 100 ms interval.
   */
  private boolean listenerChangePending;
  /**
   * Set when a command is sent or a listener added, so the next data push also asks for all panels
   * to be redrawn.
   */
  private boolean panelUpdatePending;

  /**
   * Counter for command pending IDs ("cmd0", "cmd1", ...); it is only advanced while holding the
   * commandQueue lock, so IDs do not repeat within a source.
   */
  private int commandSeq;
  /**
   * Serialized command arguments waiting for the sender thread; also the lock that guards
   * commandSeq, pendingCommands and the commandSender reference.
   */
  private ArrayList<Serializable> commandQueue = new ArrayList<Serializable>();
  /**
   * Maps a pending command ID to the object that issued it, so the later "cmd_status" push can be
   * routed back to that object.
   */
  private Hashtable<String, GmsRtObject> pendingCommands;
  private CommandSenderThread commandSender;

  /**
   * Last value pushed under "dsprim"; a "gms_reconnect" push clears it.
   */
  String dsPrimary = null;
  boolean closedFlag;

  /**
   * Sent once per connection as the first listener change, "A:__clientvers_:1:_"; versionSent
   * records that it went out and reconnected resets it.
   */
  private static int clientVersion = 1;
  private boolean versionSent;

  public static final int CLIENT_PROC_INFO_OPCODE = 1;

  /**
   * The name "stdin" overrides the arguments: no path, no prefix, always read, and marked read and
   * valid at once, so update never has to parse it.
   */
  public GmsRtViewXmlSource(String name, int pollInterval, String path,
      boolean usePrefix, boolean readFlag) {
    this.sourceName = name;
    this.pollInterval = pollInterval;
    this.configPath = path;
    this.usePrefixFlag = usePrefix;
    this.readFlag = readFlag;
    if (name.equals("stdin")) {
      configPath = null;
      usePrefixFlag = false;
      this.readFlag = true;
      fileStatus = 1;
      validFlag = true;
    }
  }

  /**
   * With no path, getPath returns the name itself; prefixing and automatic reading are both on.
   */
  public GmsRtViewXmlSource(String name, int pollInterval) {
    this(name, pollInterval, null, true, true);
  }

  /**********************************************************************
    Close remote connection if used.
   **********************************************************************/
  public void dispose() {
    // Passing true disposes a GmsClientX for good, so validConnection turns false and any later
    // connect builds a fresh client instead of reusing this one.
    disconnectFromServer(true);
  }

  /**********************************************************************
    Get the data source name.
   **********************************************************************/
  public String getName() {
    return sourceName;
  }

  /**********************************************************************
    Get the file path that will be passed to the XmlDsHandler.
    If the user has specified a path then it will be used, otherwise
    the source name will be returned.
    Any prefix will be added later.
   **********************************************************************/
  public String getPath() {
    // An empty path counts as unset: with configPath "" and name "a.xml" the result is "a.xml".
    return configPath != null && configPath.length() != 0 ?
      configPath : getName();
  }

  /**********************************************************************
    Get the path used to read the file.
   **********************************************************************/
  String getReadPath() {
    // Before update, or after a status reset, this is the configured path without substitution or
    // prefix.
    return readPath != null ? readPath : getPath();
  }

  /**********************************************************************
    Get the path after substitution. A null is returned if the path
    contains no substitution expressions.
   **********************************************************************/
  String getSubbedPath(GmsRtObject client) {
    // A missing path, or one equal to the source name, has nothing to substitute.
    if (configPath == null ||
        configPath.length() == 0 ||
        sourceName.equals(configPath)) {
      return null;
    }
    String subbedPath = client.processSubs(configPath);
    // An unchanged result means the path held no substitution expressions, which callers see as
    // null.
    if (configPath.equals(subbedPath)) {
      return null;
    }
    // A fully quoted result is unwrapped: "'data.xml'" becomes "data.xml".
    if (subbedPath.startsWith("'") && subbedPath.endsWith("'")) {
      subbedPath = subbedPath.substring(1, subbedPath.length() - 1);
    }
    // The before/after trace is printed only above trace level 1.
    if (dataSource != null && dataSource.traceLevel > 1) {
      String msg = "xml path before" + " substitution: " + configPath;
      msg += "; after substitution: " + subbedPath;
      System.out.println("GmsRtViewXmlDs: " + msg);
    }
    return subbedPath;
  }

  /**********************************************************************
    Get the poll interval. A value below 1 marks a static source.
   **********************************************************************/
  public int getPollInterval() {
    return pollInterval;
  }

  /**********************************************************************
    Get the status flag for the file.
    The value will be 0 if the file has not beeen read,
    > 0 if it has been successfully read, and < 0 if an error occurred.
   **********************************************************************/
  public int getFileStatus() {
    // Standard input counts as read whatever status was set.
    if (sourceName.equals("stdin")) {
      return 1;
    }
    return fileStatus;
  }

  /**********************************************************************
    Check if the source has been read.
    @return true if the source was read successfully
   **********************************************************************/
  public boolean isValid() {
    // Standard input counts as valid whatever status was set.
    if (sourceName.equals("stdin")) {
      return true;
    }
    return validFlag;
  }

  /**********************************************************************
    Get the flag for prepending a path prefix.
   **********************************************************************/
  public boolean getUsePrefixFlag() {
    return usePrefixFlag;
  }

  /**********************************************************************
    Get the flag for automatically reading the xml file.
   **********************************************************************/
  public boolean getReadFlag() {
    return readFlag;
  }

  /**********************************************************************
    Check if any dataviews or substituted expressions are using this source.
    @return true if data views are using this source
   **********************************************************************/
  public boolean hasListeners() {
    return listenerCount > 0;
  }

  /**********************************************************************
    Set the file path.
   **********************************************************************/
  public void setPath(String path) {
    // Setting the same path again, or null over null, keeps the loaded state; only a real change
    // goes on to reset it.
    if (path == null && configPath == null) {
      return;
    }
    if (path != null && path.equals(configPath)) {
      return;
    }
    configPath = path;
    // Status 0 also clears readPath and disposes any connection, so the next update reloads from
    // the new path.
    setFileStatus(0);
  }

  /**********************************************************************
    Set the polling interval.
   **********************************************************************/
  public void setPollInterval(int interval) {
    pollInterval = interval;
  }

  /**********************************************************************
    Set the file status flag. Use 0 to force xml reload the next
    time the source is used, >0 to mark the source as read,
    and <0 to flag an invalid source.
   **********************************************************************/
  public void setFileStatus(int status) {
    // Any status is stored as given; only 0 has side effects.
    fileStatus = status;
    if (status == 0) {
      readPath = null;
      // Reset disposes the connection, so a remote source reconnects when it is next read.
      disconnectFromServer(true);
    }
    // Negative and zero statuses both leave the source invalid, but only 0 disconnects: -1 marks
    // an error and keeps the connection.
    validFlag = status > 0;
  }

  /**********************************************************************
    Set the flag for prepending a path prefix.
   **********************************************************************/
  public void setUsePrefixFlag(boolean flag) {
    usePrefixFlag = flag;
  }

  /**********************************************************************
    Set the flag for automatically loading the file.
   **********************************************************************/
  public void setReadFlag(boolean flag) {
    readFlag = flag;
  }

  /**********************************************************************
    Increment the listener count.
   **********************************************************************/
  public void addListener() {
    // Plain counter; the four-argument overload also registers the listener with a data server.
    listenerCount++;
  }

  /**********************************************************************
    Decrement the listener count.
   **********************************************************************/
  public void removeListener() {
    // Guarded so that removals with no matching add leave the count at zero.
    if (listenerCount > 0) {
      listenerCount--;
    }
  }

  /**********************************************************************
    Make sure the xml file is loaded and fully parsed.
    @return true if the source is valid.
   **********************************************************************/
  public boolean update(GmsRtViewXmlDs ds) {
    // Stored for addPrefix, the connection code and dataUpdate, which all read the data source
    // through this field.
    dataSource = ds;
    readPath = getPath();
    if (readPath == null || readPath.length() == 0) {
      return false;
    }
    GmsRtViewXmlDsHandler handler = ds.handler;

    boolean subbed = false;
    // Substitution runs only for non-temporary sources with a top run panel, a path distinct from
    // the name and no connection yet, so a connected source keeps the path it first resolved.
    if (tempFlag == false &&
        ds.topRunPanel != null &&
        sourceName.equals(readPath) == false &&
        connection == null) {
      String subbedReadPath = GmsRtNode.processSubs(readPath,
          ds.topRunPanel);
      if (subbedReadPath.equals(readPath) == false) {
        subbed = true;
        if (subbedReadPath.startsWith("'") &&
            subbedReadPath.endsWith("'")) {
          // Quotes around a substituted path are removed, as in getSubbedPath.
          subbedReadPath = subbedReadPath.substring(1, subbedReadPath.length()-1);
        }
        readPath = subbedReadPath;
      }
    }

    // A source with its read flag off is loaded only when it is temporary or when substitution
    // changed its path.
    if (tempFlag == false &&
        getReadFlag() == false &&
        subbed == false) {
      return false;
    }

    // The prefix goes on after substitution, so a substituted value gets the prefix too.
    readPath = addPrefix(readPath);

    // Returns true without changing fileStatus, because the handler's thread supplies the data.
    if (readPath.equals("stdin")) {
      handler.startStdinThread();
      return true;
    }
    else if (readPath.startsWith(remotePrefix)) {
      // Reported as handled even if the connection or read fails; fileStatus changes only when XML
      // actually arrives.
      readXmlFromServer(readPath);
      return true;
    }
    else if (ds.redirectCheck(readPath) ||
             readPath.equals(GmsRtViewXmlDs.RTVIEWDS_SERVER_SRC)) {
      setFileStatus(1);
      return true;
    }
    if (GMS.isApplet() == false &&
         readPath.startsWith("http:") == false &&
         readPath.indexOf(".jsp") >= 0) {
      /* .jsp files are not parsed locally unless read over http
       * or running as an applet.
       */
      return false;
    }
    // The parse result decides the status: success gives 1 (valid), failure gives -1 (invalid but
    // still connected).
    boolean result = handler.parseXmlFile(readPath, sourceName);
    setFileStatus(result ? 1 : -1);
    return result;
  }

  /**********************************************************************
    Prepend the prefix path if usePrefixFlag is true.
    Do not use the path if it starts with http:; just use the
    name as-is.
   **********************************************************************/
  private String addPrefix(String thePath) {
    // Reads dataSource.xmlSourcePrefix, so dataSource must be set before this runs with the flag
    // on. With prefix "xml/", "a.xml" becomes "xml/a.xml", while "http:", "file:", remote paths
    // and "stdin" stay as they are.
    if (usePrefixFlag == true &&
        dataSource.xmlSourcePrefix != null &&
        dataSource.xmlSourcePrefix.equals("") == false &&
        thePath.startsWith("http:") == false &&
        thePath.startsWith("file:") == false &&
        thePath.startsWith(GmsRtViewXmlSource.remotePrefix) == false &&
        thePath.equals("stdin") == false) {
      thePath = dataSource.xmlSourcePrefix + thePath;
    }
    return thePath;
  }

  /**
   * When true, login is checked after connecting, and readXmlFromServer does not request the file
   * again once the source is marked read.
   */
  public boolean serverPushFlag = true;
  /**
   * Keeps a nested or concurrent call from starting a second status check while one is pinging the
   * server.
   */
  private volatile boolean statusUpdating;
  /**
   * pingCheck waits until this time; resetPingTime sets it 10 seconds ahead after a connection is
   * made, after each push and after each ping.
   */
  volatile long nextPingTime;
  /**
   * Non-null while a ping is queued or running, so pingCheck never starts a second ping for this
   * source.
   */
  volatile Runnable pingTask; // acts as a gate
  /**
   * Pings in a row that got no reply while the connection reported ready.
   */
  volatile int pingFailCount;
  /**
   * With the count compared by "> 4", the fifth unanswered ping in a row triggers a reconnect.
   */
  public static final int PING_FAIL_TIMEOUT_LIMIT = 4; // in 10 second cycles

  /**********************************************************************
    Connect to the server.
   **********************************************************************/
  private void connectToServer(String path) {
    // Nothing is done before a data source is attached or while it shuts down.
    if (dataSource == null || terminating()) {
      return;
    }
    if (validConnection()) {
      return;
    }
    // A connection the server rejected stays in place, so this source does not connect again after
    // a refusal.
    if (rejectedConnection(connection)) {
      return;
    }
    // A new connection starts a fresh idle period.
    idleCount = 0;
    idleStartTime = 0;
    if (dataServerSourceFlag) {
      // The default data-server source connects only when the application manager has the data
      // server enabled, and it flags the data source as using the socket server.
      if (this == dataSource.defaultDataServerSource &&
         dataSource.appMgr.dataServerFlag == false) {
        return;
      }
      if (this == dataSource.defaultDataServerSource) {
        dataSource.dataSocketServer = true;
      }
    }

    // A process name is set only when none exists yet; in an applet the app name gets " applet"
    // added, so a null name becomes " applet".
    if (GmsCs.getProcessIdAndName()[1].length() == 0) {
      String pname = GmsRtViewAppManager.getInstance().getAppName(false);
      if (GMS.isApplet()) {
        if (pname == null) {
          pname = "";
        }
        pname += " applet";
      }
      GmsCs.setDefaultProcessName(pname);
    }

    // The checks repeat under the lock, so two threads racing here create only one connection.
    synchronized (this) {
      if (validConnection()) {
        return;
      }
      if (rejectedConnection(connection)) {
        return;
      }
      // For a non-remote path getFileURLs returns null, and the data source's default host and
      // port are used.
      connection = makeConnection(getFileURLs(path));
      connection.addDataListener(this);
    }

    if (connection instanceof GmsClientX && idleTimeoutFlag == false) {
      ((GmsClientX)connection).connect();
    }
    // The status is reported before the login check, which may disconnect and report again.
    updateConnectionStatus(false);
    if (serverPushFlag) {
      checkClientLoginInfo();
      // When the data source does not want acknowledgments, the server is told not to expect
      // "ACK_push" replies.
      if (dataServerSourceFlag == true && dataSource.noXmlAck == true) {
        connection.put("ACK_disable", "");
      }
    }
  }

  /**********************************************************************
    Disconnect from the server.
   **********************************************************************/
  private void disconnectFromServer(boolean killFlag) {
    // A local copy is used because the volatile field may be replaced during the call; the field
    // itself is not cleared.
    GmsClientI theConnection = connection;
    if (theConnection == null) {
      return;
    }
    else if (killFlag == true && theConnection instanceof GmsClientX) {
      ((GmsClientX)theConnection).dispose();
    }
    else {
      // A plain disconnect leaves a GmsClientX able to reconnect lazily, unlike dispose.
      theConnection.disconnect();
    }
    // The old client is passed in, so the status reflects the connection just closed.
    updateConnectionStatus(false, theConnection);
    idleCount = 0;
    idleStartTime = 0;
  }

  /**********************************************************************
    Make a connection for a list of urls.
   **********************************************************************/
  private GmsClientI makeConnection(URL[] urls) {
    // The data source's remote XML host and port are the defaults; data-server sources use the
    // data-server port instead.
    String host = dataSource.defaultRemoteXmlHost;
    int port = dataSource.defaultRemoteXmlPort;
    if (dataServerSourceFlag) {
      port = GmsRtViewXmlDs.defaultDataServerPort;
      if (this == dataSource.defaultDataServerSource) {
        dataSource.dataSocketServer = true;
      }
    }
    // The ping clock starts now, so the first ping comes at least 10 seconds after the connection
    // is made.
    GmsClientI result = makeConnection(urls, host, port, false, this);
    resetPingTime();
    return result;
  }

  private static GmsClientI makeConnection(URL[] urls, String host, int port,
      boolean quiet, GmsRtViewXmlSource source) {
    // In an applet without a configured host, the server is taken to be the host the applet was
    // loaded from.
    if (GMS.getOwnerApplet() != null && host == null) {
      host = GMS.getOwnerApplet().getCodeBase().getHost();
    }
    if (host == null) {
      host = "localhost";
    }
    // With no URLs, host null and port 0, the only server entry is "localhost:" plus the default
    // data-server port.
    if (port <= 0) {
      port = GmsRtViewXmlDs.defaultDataServerPort;
    }
    String[] serverDesc = null;
    if (urls == null) {
      serverDesc = new String[] {host + ":" + port};
    }
    else {
      serverDesc = new String[urls.length];
      for (int i = 0; i < urls.length; i++) {
        URL theURL = urls[i];
        String protocol = theURL.getProtocol();
        // http and https URLs are passed whole for an HTTP-based connection.
        if (protocol.equalsIgnoreCase("http") ||
            protocol.equalsIgnoreCase("https")) {
          serverDesc[i] = theURL.toString();
        }
        else {
          String serverHost = theURL.getHost();
          int serverPort = theURL.getPort();
          if (serverHost == null || serverHost.length() == 0) {
            serverHost = host;
          }
          if (serverPort <= 1024) {
            serverPort = port;
          }
          serverDesc[i] = serverHost + ':' + serverPort;
        }
      }
    }
    GmsClientFO client = null;
    // A source-backed client is a GmsClientX that forwards pushes; with no source this is a
    // throwaway client for checking a login.
    if (source != null) { // client will provide xml push handling
      client = new GmsClientX(serverDesc, port, source);
    }
    else { // for internal use: login checking
      client = new GmsClientFO(serverDesc, port);
    }
    if (quiet == true) {
      client.quietFlag = true;
      client.setTraceLevel(0);
    }
    else {
      // Unless quiet, tracing is at least level 1.
      client.setTraceLevel(Math.max(1, RTVLog.traceLevel));
    }
    if (GmsRtViewXmlDs.remoteXmlTimeout >= 0) {
      client.setTimeout(GmsRtViewXmlDs.remoteXmlTimeout);
    }
    // Login-check clients connect at once; source clients are connected by connectToServer, or
    // left unconnected and marked inactive when the idle timeout is on.
    if (source == null) {
      client.connect();
    }
    else if (source.idleTimeoutFlag) {
      source.inactiveFlag = true;
    }
    return client;
  }

  /**********************************************************************
    Check for a non-null connection that has not been disposed or rejected.
   **********************************************************************/
  private boolean validConnection() {
    // For a GmsClientX only the disposed flag decides; other clients count when they are non-null.
    if (connection instanceof GmsClientX) {
      return ((GmsClientX)connection).disposed == false;
    }
    if (rejectedConnection(connection)) {
      return false;
    }
    return connection != null;
  }

  private boolean rejectedConnection(GmsClientI client) {
    return client instanceof GmsClientX && ((GmsClientX)client).isRejected();
  }

  /**********************************************************************
    Check if the data source is being disposed.
   **********************************************************************/
  private boolean terminating() {
    // True once the attached data source starts shutting down; a source with no data source is not
    // terminating.
    return dataSource != null && dataSource.terminating;
  }

  /**********************************************************************
    A subclass used to override get/put.
   **********************************************************************/
  static class GmsClientX extends GmsClientFO {
    /**
     * Back-reference used to reset idle state, report status and check for shutdown.
     */
    GmsRtViewXmlSource source;
    /**
     * Set once by dispose and never cleared; from then on put, get, connect and listener
     * registration all do nothing.
     */
    boolean disposed;

    GmsClientX(String[] servers, int port, GmsRtViewXmlSource source) {
      super(servers, port);
      this.source = source;
    }

    /**
     * After disposal the value is dropped silently; otherwise checkConnection may reconnect first.
     */
    @Override
    public void put(String varName, Serializable value) {
      if (disposed == true) {
        return;
      }
      checkConnection();
      super.put(varName, value);
    }

    @Override
    public Object get(String varName, Serializable arg) {
      // After disposal the result is null, which callers treat as no answer.
      if (disposed == true) {
        return null;
      }
      checkConnection();
      return super.get(varName, arg);
    }

    /**
     * Every get or put counts as activity and restarts idle timing. It reconnects only in
     * idle-timeout mode; put and get ignore the result and call the superclass either way.
     */
    private boolean checkConnection() {
      source.inactiveFlag = false;
      source.idleCount = 0;
      source.idleStartTime = 0;
      if (ready() == true) {
        return true;
      }
      if ( source.terminating() == true || disposed == true) {
        return false;
      }
      else if (source.idleTimeoutFlag == false || connect() == false) {
        return false;
      }
      // A lazy reconnect is reported so the data source sees the source active again.
      source.updateConnectionStatus(false);
      return true;
    }

    @Override
    public boolean connect() {
      // A disposed client refuses to connect.
      return disposed == true ? false : super.connect();
    }

    @Override
    public void disconnect() {
      // Marking the source inactive makes the status read "inactive" rather than "no connection"
      // in idle-timeout mode.
      source.inactiveFlag = true;
      super.disconnect();
    }

    @Override
    public void addDataListener(GmsClientDataListener listener) {
      // Listeners added after disposal are ignored.
      if (disposed == false) {
        super.addDataListener(listener);
      }
    }

    /**
     * The flag is set before disconnecting, so nothing can reconnect during or after the shutdown.
     */
    private void dispose() {
      disposed = true;
      disconnect();
    }
  }

  /**********************************************************************
    Make a quick check of the connection status, and notify the data
    source if the status has changed.
   **********************************************************************/
  private void updateConnectionStatus(boolean failure) {
    // Uses whatever connection the field holds now.
    updateConnectionStatus(failure, connection);
  }

  private void updateConnectionStatus(boolean failure, GmsClientI client) {
    // Skipped for a missing client or during shutdown, so the data source gets no report then.
    if (client == null || terminating()) {
      return;
    }
    if (statusUpdating) {
      return;
    }
    statusUpdating = true;

    GmsClientStatus status = new GmsClientStatus();
    GmsClientStatus oldStatus = connectionStatus;

    // A client flagged with no service is pinged once to see whether the service has come back
    // before the flag is trusted.
    boolean noservice = client instanceof GmsClientFO &&
      ((GmsClientFO)client).noServiceFlag;
    if (noservice) {
      ((GmsClientFO)client).pingServer();
      noservice = ((GmsClientFO)client).noServiceFlag;
    }

    status.ready = client.ready() && noservice == false;
    status.connectionString = client.getConnectionString();

    // The guard covers only the ping and readiness check; config fetching and reporting below run
    // after it is cleared.
    statusUpdating = false;

    // With the flag set the failure count grows by one (3 becomes 4) and checkTime is set to now,
    // so the new status differs and is always reported.
    if (failure) {
      if (oldStatus != null) {
        status.failureCount = oldStatus.failureCount + 1;
      }
      status.checkTime = System.currentTimeMillis();
    }

    // Text priority: denied, then OK, then inactive (idle-timeout mode only), then no service,
    // then no connection.
    if (rejectedConnection(client) == true) {
      status.statusText = "denied";
    }
    else if (status.ready == true) {
      status.statusText = "OK";
    }
    else if (idleTimeoutFlag && inactiveFlag) {
      status.statusText = "inactive";
    }
    else if (noservice) {
      status.statusText = "no service";
    }
    else
      status.statusText = "no connection";

    if (status.ready == true) {
      // Server config info is fetched once per connection string; a ready status on the same
      // connection reuses what the previous status loaded.
      if (status.sameConnection(oldStatus) && oldStatus.configLoaded) {
        status.copyConfigInfo(oldStatus);
      }
      else {
        status.getConfigStringFromServer(client);
      }
    }

    // Without a failure, an identical snapshot is dropped, so the data source hears only about
    // changes.
    if (failure == false && status.equals(connectionStatus)) {
      return;
    }
    connectionStatus = status;
    dataSource.updateDataServerConnectionStatus(this);
  }

  /**********************************************************************
    Check remote user credentials and disconnect if login is invalid.
   **********************************************************************/
  private void checkClientLoginInfo() {
    // Only data-server sources with a ready connection are checked.
    if (dataServerSourceFlag == false || connection == null ||
        connection.ready() == false) {
      return;
    }
    int rc = checkClientLoginInfo(connection, dataSource.loginUserName,
      dataSource.loginPassword, dataSource.appMgr.getRole(), null);
    // Only an explicit rejection (-1) disconnects; an error (-2) leaves the connection as it is.
    if (rc == -1) {
      System.out.println("ERROR: user credentials for " +
        dataSource.loginUserName + " rejected by server, disconnecting.");
      connection.disconnect();
      updateConnectionStatus(false);
    }
  }

  /**********************************************************************
    Get login result from server (0 success, -1 failure, -2 error).
   **********************************************************************/
  private static int checkClientLoginInfo(GmsClientI connection,
      String userName, String pw, String role, Vector<String> serverNames) {
    // "lc2" checks the login; "lc3" is used when the caller also wants the server names. A Boolean
    // true gives 0 and false gives -1, a Vector adds its names and gives 0, null gives -2, and
    // anything else gives -1.
    if (connection == null) {
      return -2;
    }
    Object result = connection.get(serverNames == null ? "lc2" : "lc3",
      scrambleClientLoginInfo(userName, pw, role));
    if (result == null) {
      return -2;
    }
    if (result instanceof Boolean) {
      return ((Boolean)result).booleanValue() ? 0 : -1;
    }
    if (serverNames != null && result instanceof Vector) {
      serverNames.addAll((Vector)result);
      return 0;
    }
    return -1;
  }

  /**********************************************************************
    Encode user name and password for authentication.
   **********************************************************************/
  private static String[] scrambleClientLoginInfo(String user,
      String password, String role) {
    // A fresh random key of 13 chars, each 0 to 254, is written as 26 hex digits; a value of 10
    // becomes "0a" through the zero padding.
    String key0str = "";
    char[] key = new char[13];
    SecureRandom random = new SecureRandom();
    for (int i = 0; i < key.length; i++) {
      key[i] = (char)random.nextInt(255);
      String part = Integer.toHexString((int)key[i]);
      if (part.length() == 1) {
        part = "0" + part;
      }
      key0str += part;
    }

    // The key text itself is scrambled with GmsTextUtil's default key (null), and the other fields
    // with the random key, so each call produces a different encoding.
    String kencoded = GmsTextUtil.scramble(key0str, null); // uses default key
    String uencoded = GmsTextUtil.scramble(user, key);
    String pencoded = GmsTextUtil.scramble(password, key);
    String rencoded = GmsTextUtil.scramble(role, key);
    String uconst = GmsTextUtil.scramble("r&~A#9kIDib&H+)mlgS];", key);
    // The order of role, constant, user, key and password is the layout passed as the login get
    // argument and as command credentials.
    String[] lc = {rencoded, uconst, uencoded, kencoded, pencoded};
    return lc;
  }

  /**********************************************************************
    Read and parse an xml file from the server.
   **********************************************************************/
  private void readXmlFromServer(String path) {

    // Without a usable connection one is made first. An existing connection requests the file
    // again only when the source is unread or pushes are off; otherwise it returns.
    if (validConnection() == false) {
      connectToServer(path);
      if (validConnection() == false) {
        return;
      }
    }
    else if (fileStatus == 0 || serverPushFlag == false) {
    }
    else {
      return;
    }

    // In idle-timeout mode nothing is fetched eagerly, so the connection can stay inactive until
    // it is used.
    if (idleTimeoutFlag) {
      return;
    }

    // A data-server GmsClientX receives its XML through dataUpdate, so no request is sent.
    if (dataServerSourceFlag && connection instanceof GmsClientX) {
      return; // server pushes xml
    }

    // A malformed URL leaves url null, and the name is then the path with the remote prefix
    // removed.
    URL url = null;
    try {
      url = getFileURL(path);
    }
    catch (MalformedURLException ex) {
    }

    String filename;
    if (url == null) {
      filename = path.substring(remotePrefix.length());
    }
    else {
      filename = url.getFile();
      int slash = filename.lastIndexOf("/");
      if (slash >= 0) {
        filename = filename.substring(slash + 1);
      }
      if (filename.length() == 0) {
        filename = sourceName;
      }
    }

    String xml = (String)connection.get("get_xml_file", filename);
    // An empty or missing reply leaves the status unchanged, so a later update asks again.
    if (xml == null || xml.length() == 0) {
      return;
    }

    // The source is marked read before parsing, so a nested update during the parse does not
    // request the file again.
    setFileStatus(1);
    dataSource.handler.parseXmlString(filename, sourceName, xml);
  }

  /**********************************************************************
    Handle pushed data from the server.
   **********************************************************************/
  @Override
  public void dataUpdate(String key, Object value) {

    // Pushes that arrive during shutdown are ignored.
    if (terminating()) {
      return;
    }

    // A server rejection disposes the client for good.
    if (key.equals("__gmsjcsReject")) {
      disconnectFromServer(true);
      return;
    }
    // Any other key counts as server activity: the next ping is postponed and the failure count
    // cleared.
    resetPingTime();
    pingFailCount = 0;

    if (key.equals("gms_disconnect")) {
      updateConnectionStatus(false);
      return;
    }
    if (key.equals("gms_noservice")) {
      updateConnectionStatus(false);
      return;
    }
    else if (key.equals("gms_reconnect")) {
      if (dataSource != null) {
        reconnected(true);
      }
      dsPrimary = null;
      updateConnectionStatus(false);
      return;
    }

    if (key.equals("cmd_status")) {
      // The pending ID is removed from the table and from the status before dispatch. Messages
      // from a non-default server get the source name added: "done" becomes "done (server X)".
      GmsRtViewCommandStatus status = (GmsRtViewCommandStatus)value;
      GmsRtObject rtobj = null;
      if (pendingCommands != null) {
        rtobj =  pendingCommands.remove(status.pendingID);
      }
      status.pendingID = null;
      if (this != dataSource.defaultDataServerSource &&
          status.message != null && status.message.length() > 0) {
        status.message += " (server " + sourceName + ")";
      }
      dataSource.appMgr.invokeMessage("remote_cmd_status", new Object[] {status, rtobj});
      return;
    }

    if (key.equals("dsprim")) {
      dsPrimary = (String)value;
      return;
    }

    // Data servers ignore restart pushes.
    if (key.equals("do_restart")) {
      if (GmsRtViewDs.isDataServer()) {
        return;
      }
      if (GmsRtViewDs.isDisplayServer()) {
        /* Restart only if the registered display server port starts
         * with the pushed value minus its last two digits.
         */
        String port = String.valueOf(value);
        String rootPort = port.substring(0, port.length()-2);
        try {
          Class dispServer = Class.forName("com.sl.gmsjrtvhistorian.GmsRtViewDisplayServer");
          Field eServerPort = dispServer.getField("serverPort");
          int registeredPort = eServerPort.getInt(null);
          if (registeredPort > 0 && String.valueOf(registeredPort).startsWith(rootPort)) {
            dataSource.appMgr.invokeMessage("restart", null);
          }
        }
        catch (Exception ex) {
        }
      }
      else if (GmsRtViewAppManager.getBuild() == 7512144) {
        dataSource.appMgr.invokeMessage("restart", null);
      }
      // fall through for do_restart from regular server
    }

    // Only XML pushes and dataset pushes go further; do_restart and unknown keys stop here.
    boolean updatePush = key.startsWith("xml_update:");
    boolean dsPush = key.equals("dataserver_update");
    if (updatePush == false && dsPush == false) {
      return;
    }

    // The push is acknowledged unless acknowledgments were turned off at connect.
    if (dataSource != null && dataSource.noXmlAck == false && connection != null) {
      connection.put("ACK_push", "");
    }

    setFileStatus(1);
    // Passing true makes the status report even if nothing else changed.
    updateConnectionStatus(true);
    if (dataSource.dataEnabled == false) {
      return;
    }

    // The key carries the file path: "xml_update:a.xml" is parsed as "a.xml". Without listeners
    // the pushed XML is dropped.
    if (updatePush) {
      if (hasListeners() == false) {
        return;
      }
      if (value instanceof String == false) {
        return;
      }
      String path = key.substring("xml_update:".length());
      dataSource.handler.parseXmlString(path, sourceName, (String)value);
    }

    else {
      if (value instanceof GmsRtViewSerializedDataSet == false) {
        return;
      }
      else if (hasListeners() == false &&
               ((GmsRtViewSerializedDataSet)value).tdkeys.length == 0) {
        return;
      }
      applyDataSet((GmsRtViewSerializedDataSet)value);
    }

    // Pending functions and panel redraws run only after data has actually been applied.
    dataSource.appMgr.updatePendingFunctions(null);
    if (dataServerSourceFlag) {
      dataSource.updateCount++;
    }

    if (dataSource != null && panelUpdatePending) {
      dataSource.appMgr.invokeMessage("update_all_gms_panels", null);
      panelUpdatePending = false;
    }
    resetPingTime();
  }

  /**********************************************************************
    Check if connection is ready (socket or http client).
   **********************************************************************/
  boolean connectedToServer() {
    // A valid client may still be between connections; this also requires it to report ready.
    return validConnection() && connection.ready();
  }

  /**********************************************************************
    Recreate listeners on remote connection.
   **********************************************************************/
  void reconnected(boolean checkLoginFlag) {
    // The flag stops removeListener from sending removals while listeners are torn down and
    // rebuilt; versionSent is reset so the version goes out again with the first new change.
    reconnecting = true;
    versionSent = false;
    if (serverPushFlag && checkLoginFlag) {
      checkClientLoginInfo();
    }
    Vector<GmsRtObject> keyList = new Vector<GmsRtObject>();
    Vector<String> labelList = new Vector<String>();

    // Removing this source's listeners collects their keys and labels, and adding them back sends
    // fresh registrations over the new connection.
    dataSource.removeListeners(getName(), keyList, labelList);

    dataSource.addListeners(keyList, labelList);
    reconnecting = false;
    // Non-data-server sources are marked unread so the next update fetches their XML again.
    if (dataServerSourceFlag == false) {
      fileStatus = 0;
    }
  }

  /*******************************************************************************
    Create urls for a list of comma-separated xml files.
   *******************************************************************************/
  private static URL[] getFileURLs(String xmlFiles) {
    // Non-remote paths return null, which makes the caller fall back to the default host and port.
    if (xmlFiles.startsWith(remotePrefix) == false) {
      return null;
    }
    String[] xmlFileList = xmlFiles.split(",");
    URL[] urls = new URL[xmlFileList.length];
    try {
      for (int i = 0; i < xmlFileList.length; i++) {
        urls[i] = getFileURL(xmlFileList[i]);
      }
      return urls;
    }
    catch (Exception ex) {
    }
    // If any entry fails, all are dropped and the default host and port are used.
    System.err.println("ERROR: bad remote xmlsource: " + xmlFiles);
    return null;
  }

  /**********************************************************************
    Make a file url from a path.
   **********************************************************************/
  private static URL getFileURL(String xmlFile) throws MalformedURLException {
    if (xmlFile.startsWith(remotePrefix)) {
      xmlFile = xmlFile.substring(remotePrefix.length());
    }
    String protocol = "file:";
    String path = xmlFile;
    if (xmlFile.startsWith("http:") || xmlFile.startsWith("https:")) {
      protocol = "";
    }
    else if (xmlFile.startsWith("//http:") || xmlFile.startsWith("//https:")) {
      protocol = "";
      path = path.substring(2);
    }
    else if (xmlFile.startsWith("//")) {
    }
    else {
      try {
        // A bare number such as "5000" is kept without "//", so it is not taken as a host name.
        Integer.valueOf(path);
      }
      catch (NumberFormatException ex) {
        path = "//" + path;
      }
    }
    return new URL(protocol +  path);
  }

  /**********************************************************************
    Attempt login on a server (0 success, -1 failure, -2 error).
   **********************************************************************/
  static int validateLoginOnServer(String pathList, String userID,
      String password, Vector<String> serverNames) {
    // A quiet client with default host and port is connected at once and always disconnected
    // before returning; -2 means it could not connect.
    GmsClientI connection = makeConnection(getFileURLs(pathList), null, -1, true, null);
    if (connection == null) {
      return -2;
    }
    if (connection.ready() == false) {
      connection.disconnect();
      return -2;
    }
    int rc = checkClientLoginInfo(connection, userID, password, null, serverNames);
    connection.disconnect();
    return rc;
  }

  /**********************************************************************
    Add listener from GmsRtObject.addDataViewAttribute
   **********************************************************************/
  void addListener(GmsRtViewXmlDs ds, GmsRtObject rtobj, String var, String key) {
    // Every listener is counted, but only a data-server source with a remote path and a known
    // variable type also registers with the server.
    addListener();
    if (dataServerSourceFlag == false) {
      return;
    }
    dataSource = ds;

    String filePath = getPath();
    filePath = addPrefix(filePath);
    if (filePath.startsWith(remotePrefix) == false) {
      return;
    }
    int varType = getGmsVarType(rtobj, var);
    if (varType < 0) {
      return;
    }
    // Connecting before queueing means the timer finds a valid connection when it flushes the
    // change.
    connectToServer(filePath);
    appendListenerChange(var, varType, key, true);
    panelUpdatePending = true;
  }

  /**********************************************************************
    Remove listener from GmsRtObject.removeDataViewAttribute
   **********************************************************************/
  void removeListener(GmsRtObject rtobj, String var, String key) {
    // The count drops first, so hasListeners already reflects this removal below.
    removeListener();
    if (connection == null) {
      return;
    }
    if (dataServerSourceFlag) {
      if (reconnecting) {
        return;
      }
      appendListenerChange(var, getGmsVarType(rtobj, var), key, false);
    }
    else if (hasListeners() == false && tempFlag) {
      disconnectFromServer(true);
    }
  }

  /**********************************************************************
    Get the data value type of a dataview.
   **********************************************************************/
  private int getGmsVarType(GmsRtObject rtobj, String var) {
    // -1 means no object or an unknown variable; addListener then skips registration.
    if (rtobj == null) {
      return -1;
    }
    int vindex = rtobj.getVarIndex(var);
    return vindex < 0 ? -1 : rtobj.getGmsVarTypes()[vindex];
  }

  /**********************************************************************
    Append listener change to a list to be sent to the server.
   **********************************************************************/
  private void appendListenerChange(String var, int vartype, String key,
      boolean addFlag) {
    if (pendingListenerChanges == null) {
      pendingListenerChanges = new Vector<String>();
    }

    // For var "x", type 2 and key "k" the add is "A:x:2:k" and the removal "R:x:k".
    String opAdd = "A:" + var + ':' + vartype + ':' + key;
    String opDel = "R:" + var + ':' + key;
    String first = addFlag ?  opAdd : opDel;
    String second = addFlag ? opDel : opAdd;
    synchronized (pendingListenerChanges) {
      if (versionSent == false) {
        versionSent = true;
        pendingListenerChanges.add("A:__clientvers_:" + clientVersion + ":_");
      }
      // An opposite change still waiting cancels out: an add followed by its removal before the
      // flush sends nothing.
      int index = pendingListenerChanges.indexOf(second);
      if (index > -1) {
        pendingListenerChanges.remove(index);
      }
      else {
        pendingListenerChanges.add(first);
        // The first change starts a 100 ms timer; later ones only mark a change pending, which
        // pushes the flush back.
        if (listenerChangeTimer == null) {
          listenerChangeTimer = new GmsTimer(100, this);
          listenerChangeTimer.setName("RtvListenerChangeTimer-" + sourceName);
          listenerChangeTimer.start();
        }
        else {
          listenerChangePending = true;
        }
      }
    }
  }

  /**********************************************************************
    Process collected listener changes.
   **********************************************************************/
  @Override
  public void gmsTimerFired(GmsTimerEvent event) {
    // Ignores events from other timers, and calls that come before any change was queued.
    if (event.getSource() != listenerChangeTimer ||
        pendingListenerChanges == null) {
      return;
    }
    if (listenerChangePending) {
      listenerChangePending = false;
      return;
    }
    // Changes are drained until none remain. The timer is then stopped and set to null, so the
    // next change starts a new one.
    while (terminating() == false) {
      Vector<String> pendingChanges = null;
      synchronized (pendingListenerChanges) {
        if (validConnection() == false ||
            terminating() ||
            pendingListenerChanges.size() == 0) {
          listenerChangeTimer.stopTimer();
          listenerChangeTimer = null;
          return;
        }
        // The batch is copied and cleared under the lock and sent outside it, so new changes are
        // not held up by the network call.
        pendingChanges = (Vector<String>)pendingListenerChanges.clone();
        pendingListenerChanges.clear();
      }
      connection.put("changeListeners", pendingChanges);
      if (hasListeners() == false && tempFlag) {
        disconnectFromServer(true);
      }
    }

  }

  /**********************************************************************
    Check if the source has not had any listeners recently.
   **********************************************************************/
  void idleCheck() {
    // Any listener ends the idle period.
    if (hasListeners()) {
      idleCount = 0;
      idleStartTime = 0;
      return;
    }
    else if (validConnection() == false || terminating()) {
      return;
    }
    idleCount++;
    // Without the data-server flag, the sixth idle check in a row disconnects. The client is not
    // disposed, so it can be used again.
    if (dataServerSourceFlag == false) {
      if (idleCount > 5) {
        disconnectFromServer(false);
      }
      return;
    }
    else if (idleTimeoutFlag == false) {
      return;
    }
    // In idle-timeout mode the first idle check records the time; with the default 15 seconds, a
    // check 15000 ms later or more disconnects.
    long now = System.currentTimeMillis();
    if (idleStartTime <= 0) {
      idleStartTime = now;
    }
    else if ((now - idleStartTime) >= 1000 * idleTimeoutSeconds) {
      disconnectFromServer(false);
    }
  }

  /**********************************************************************
    Perform a ping check to get a round trip before the next regular update.
   **********************************************************************/
  void pingCheck() {
    // Only ready data-server connections are pinged.
    if (dataServerSourceFlag == false || connection == null || connection.ready() == false) {
      return;
    }
    if (System.currentTimeMillis() >= nextPingTime && pingTask == null) {
      pingTask = new Runnable() {
        @Override
        public void run() {
          Thread thread = Thread.currentThread();
          String oldName = thread.getName();
          thread.setName("RtvPinger:" + connection.getConnectionString());
          // A version request serves as a round trip; any non-null reply counts as an answer.
          Object result = connection.get("get_xml_file", "__rtvgetversion");
          if (result != null) {
            pingFailCount = 0;
          }
          else if (connection.ready() == false ) {
            pingFailCount = 0;
          }
          else if ( ++pingFailCount > PING_FAIL_TIMEOUT_LIMIT &&
                    connection instanceof GmsClientX) {
            // The count restarts after the limit, and a rejected client is left alone rather than
            // reconnected.
            pingFailCount = 0;
            GmsClientX gmsClient = (GmsClientX)connection;
            if (gmsClient.isRejected() == false) {
              System.out.println("disconnecting from " + connection.getConnectionString() +
                 " due to ping timeouts.");
              gmsClient.disconnectAndReconnect();
            }
          }
          // The gate is cleared last, so the next pingCheck can schedule again 10 seconds from
          // now.
          pingTask = null;
          thread.setName(oldName);
          resetPingTime();
        }
      };
      pingExecutor.execute(pingTask);
    }
  }

  private void resetPingTime() {
    // Pings are due 10 seconds after the last activity.
    nextPingTime = System.currentTimeMillis() + 1000*10;
  }

  /**********************************************************************
    Shared executor for ping tasks.
   **********************************************************************/
  private static ThreadPoolExecutor pingExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
  static {
    // A cached pool makes a thread only when none is free, and the factory marks each thread a
    // daemon.
    pingExecutor.setThreadFactory(new PingerThreadFactory());
  }

  /**********************************************************************
    Creates daemon threads in the current thread group so that ping
    threads do not keep the VM running.
   **********************************************************************/
  static class PingerThreadFactory implements ThreadFactory {
    /**
     * Captured when the factory is built during class setup, not per thread.
     */
    final ThreadGroup group;
    final AtomicInteger threadCounter = new AtomicInteger(1);
    PingerThreadFactory() {
      group = Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread(Runnable r) {
      // Threads are numbered from 1; a running ping renames its thread after the connection and
      // restores the name afterwards.
      String tname = "RtvPinger-idle-" + threadCounter.getAndIncrement();
      Thread result = new Thread(group, r, tname);
      result.setDaemon(true);
      return result;
    }
  }

  /**********************************************************************
    Execute a command on the server.
   **********************************************************************/

  GmsRtViewCommandStatus executeCommand(GmsRtViewCommand command) {
    // Status -1 is returned at once when there is no connection; otherwise status 1 means queued,
    // and the result arrives later as a "cmd_status" push.
    GmsRtViewCommandStatus commandStatus = new GmsRtViewCommandStatus();
    if (validConnection() == false) {
      commandStatus.status = -1;
      commandStatus.message = "not connected to data server";
      return commandStatus;
    }
    // The same lock covers the ID counter, the pending table and the sender handoff, so a
    // finishing sender thread and a new command cannot miss each other.
    synchronized (commandQueue) {
      if (pendingCommands == null) {
        pendingCommands = new Hashtable<String, GmsRtObject>();
      }
      commandStatus.pendingID = "cmd" + commandSeq++;
      commandStatus.status = 1;
      // Commands without an issuing object are sent but not tracked.
      if (command.rtobj != null) {
        pendingCommands.put(commandStatus.pendingID, command.rtobj);
      }
      // A sender thread exits when the queue empties and clears this field, so a new one is
      // created here.
      if (commandSender == null) {
        commandSender = new CommandSenderThread();
      }
      commandSender.sendCommand(command, commandStatus.pendingID);
    }
    panelUpdatePending = true;
    return commandStatus;
  }

  /**
   * Shared across calls, so every batch from this source gets a distinct number starting at 1.
   */
  private AtomicInteger batchCounter = new AtomicInteger();
  /**********************************************************************
    Execute a list of commands as a single batch.
   **********************************************************************/
  GmsRtViewCommandStatus executeCommands(List<GmsRtViewCommand> commands) {
    GmsRtViewCommandStatus commandStatus = new GmsRtViewCommandStatus();
    // An empty list returns a default status without contacting the server.
    if (commands == null || commands.size() == 0) {
      return commandStatus;
    }
    if (validConnection() == false) {
      commandStatus.status = -1;
      commandStatus.message = "not connected to data server";
      return commandStatus;
    }
    int batchNum = batchCounter.incrementAndGet();
    for (int i = 0; i < commands.size(); i++) {
      GmsRtViewCommand command = commands.get(i);
      // All commands share the batch number and only the last has batchEnd set; the status
      // returned is the last command's.
      command.batchNum = batchNum;
      command.batchEnd = i == commands.size()-1;
      commandStatus = executeCommand(command);
    }
    return commandStatus;
  }

  /**********************************************************************
    Build a command request for servers that support the command protocol.
   **********************************************************************/
  GmsClientCommandReq makeCmdReq(GmsRtViewCommand command, String pendingID) {
    GmsClientCommandReq commandReq = new GmsClientCommandReq();
    commandReq.commandString = command.commandString;
    // Arguments that are not Serializable are left out of the request.
    if (command.commandArg instanceof Serializable) {
      commandReq.commandArg = (Serializable)command.commandArg;
    }
    commandReq.pendingID = pendingID;
    // Batch fields are filled only for commands sent through executeCommands.
    if (command.batchNum > 0) {
      commandReq.batchNum = command.batchNum;
      commandReq.batchEnd = command.batchEnd;
    }
    return commandReq;
  }

  /**
   * One thread serves a burst of commands and exits when the queue is empty.
   */
  private class CommandSenderThread extends Thread {
    private boolean started;

    CommandSenderThread() {
      super("RtvCommandSender-" + GmsRtViewXmlSource.this.getName());
    }

    private void sendCommand(GmsRtViewCommand command, String pendingID) {
      Object sendArg;
      // Servers with no known or positive protocol version get the older array form; newer ones
      // get a request object with scrambled credentials and an empty role.
      if (connectionStatus == null ||
          connectionStatus.protocolVersion <= 0) {
        if (command.commandArg instanceof Serializable) {
          sendArg = new Serializable[] {command.commandString, pendingID,
                                        (Serializable)command.commandArg};
        }
        else {
          sendArg = new String[] {command.commandString, pendingID};
        }
      }
      else {
        GmsClientCommandReq commandReq = makeCmdReq(command, pendingID);
        commandReq.cred = scrambleClientLoginInfo(command.user, command.pwd, "");
        sendArg = commandReq;
      }

      // A Thread can be started only once, so the flag makes sure this one is started on the first
      // command only.
      synchronized (commandQueue) {
        commandQueue.add((Serializable)sendArg);
        if (started == false) {
          started = true;
          start();
        }
      }
    }

    @Override
    public void run() {
      while (terminating() == false) {
        Serializable cmdArg;
        // Clearing commandSender under the lock when the queue is empty means later commands start
        // a new thread instead of queueing on a finished one.
        synchronized (commandQueue) {
          if (commandQueue.size() == 0) {
            commandSender = null;
            return;
          }
          cmdArg = commandQueue.remove(0);
        }
        // Sent outside the lock, one command at a time in queue order.
        connection.put("executeCommand", cmdArg);
      }
    }
  }

  /**********************************************************************
    Apply an incoming dataset after parsing.
   **********************************************************************/
  private void applyDataSet(GmsRtViewSerializedDataSet dataset) {
    if (dataset == null) {
      return;
    }
    // Scalars, then tables, then table deltas are applied; key and value arrays are matched by
    // index.
    for (int i = 0; i < dataset.skeys.length; i++) {
      dataSource.onData(sourceName, dataset.skeys[i], dataset.svalues[i]);
    }
    for (int i = 0; i < dataset.tkeys.length; i++) {
      dataSource.onData(sourceName, dataset.tkeys[i], dataset.tvalues[i]);
    }
    for (int i = 0; i < dataset.tdkeys.length; i++) {
      applyTabDelta(dataset.tdkeys[i], dataset.tdvalues[i]);
    }
  }

  /**********************************************************************
    Check and apply an incoming table delta.
   **********************************************************************/
  private void applyTabDelta(String varkey, GmsTabularDelta delta) {
    // Data objects are keyed as "sourceName varkey".
    String tkey = sourceName + " " + varkey;
    GmsRtViewXmlDataObject dobj = (GmsRtViewXmlDataObject)dataSource.getDataObjectByKey(tkey);
    // A delta applies only to an existing table with sequence 0 or exactly one past its count:
    // with count 7 only 8 fits.
    if (dobj != null &&
        dobj.getDataField() instanceof GmsTabularData &&
        (delta.sequenceNum == 0 || delta.sequenceNum == dobj.count+1) ) {
      if (dataSource.traceLevel > 0) {
        System.out.println("apply table delta " + delta.sequenceNum + " for " + varkey);
      }
      dataSource.onData(sourceName, varkey, delta);
    }
    else if (dobj == null || dobj.count >= 0) {
      if (connection != null) {
        connection.put("bad_delta", varkey);
      }
      if (dobj != null) {
        System.out.println("bad delta: " + delta.sequenceNum + ", expected " +
            (dobj.count + 1) + " for " + varkey);
        dobj.count = -100;
      }
    }
  }

  /**********************************************************************
    Status info for connection: valid, ready, last fail (update time),
    error count.
  **********************************************************************/
  static class GmsClientStatus {
    /**
     * Snapshot of a connection compared by updateConnectionStatus to decide whether to notify the
     * data source.
     */
    boolean ready;
    int statusCode;
    String statusText = "";
    String connectionString = "";
    int failureCount;
    long checkTime;
    /**
     * Whether the server info fetch was attempted; it is copied forward between snapshots of the
     * same connection.
     */
    private boolean configLoaded;
    String configString = "";
    /**
     * Command protocol version from the server; -1 when unknown, which selects the older command
     * form.
     */
    int protocolVersion = -1;

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof GmsClientStatus)) {
        return false;
      }
      GmsClientStatus status = (GmsClientStatus)o;
        // configLoaded and protocolVersion are left out, so two snapshots differing only in those
        // count as equal.
        return (ready == status.ready &&
                statusCode == status.statusCode &&
                statusText.equals(status.statusText) &&
                connectionString.equals(status.connectionString) &&
                failureCount == status.failureCount &&
                checkTime == status.checkTime &&
                configString.equals(status.configString));
    }

    private boolean sameConnection(GmsClientStatus oldStatus) {
      return oldStatus != null &&
        connectionString.equals(oldStatus.connectionString);
    }

    private void copyConfigInfo(GmsClientStatus status) {
      configString = status.configString;
      protocolVersion = status.protocolVersion;
      configLoaded = status.configLoaded;
    }

    private void getConfigStringFromServer(GmsClientI connection) {
      // A missing or not-ready connection clears the info, so it is fetched again later.
      if (connection == null || connection.ready() == false) {
        configString = "";
        configLoaded = false;
        return;
      }
      if (configLoaded) {
        return;
      }
      Object obj = connection.get("get_xml_file", "__rtvgetversion_info");
      // Marked loaded even when the reply is not a String[], so a failed fetch is not retried for
      // this snapshot.
      configLoaded = true;
      configString = "";
      if (obj instanceof String[] == false) {
        return;
      }
      String[] infoArray = (String[])obj;
      for (String s : infoArray) {
        // "rtv_conf:" sets the config string, and "command_protocol:2" sets version 2; a bad
        // number leaves -1.
        if (s.startsWith("rtv_conf:")) {
          configString = s.substring("rtv_conf:".length());
        }
        else if (s.startsWith("command_protocol:")) {
          try {
            protocolVersion = Integer.valueOf(s.substring("command_protocol:".length()));
          }
          catch (NumberFormatException ex) {
          }
        }
      }
    }
  }

  /*******************************************************************************
    Clone without the connection or its status.
   *******************************************************************************/
  @Override
  public Object clone() {
    Object result = null;
    try {
      // The copy is shallow, so fields such as the listener change list and command queue are
      // shared with the original.
      result = super.clone();
    }
    catch (CloneNotSupportedException ex) {
    }
    ((GmsRtViewXmlSource)result).connection = null;
    ((GmsRtViewXmlSource)result).connectionStatus = null;
    // The copy has no connection or status, so it connects on its own.
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof GmsRtViewXmlSource)) {
      return false;
    }
    GmsRtViewXmlSource source = (GmsRtViewXmlSource)o;
    // Only configuration is compared, not status or connection. Paths are compared through
    // getPath, so a null path equals a path set to the source name.
    return (source.sourceName.equals(sourceName) &&
            source.pollInterval == pollInterval &&
            source.usePrefixFlag == usePrefixFlag &&
            source.readFlag == readFlag &&
            getPath().equals(source.getPath()) &&
            source.idleTimeoutFlag == idleTimeoutFlag &&
            source.idleTimeoutSeconds == idleTimeoutSeconds);
  }

  @Override
  public String toString() {
    // A poll interval below 1 adds " (static)", for example "a.xml (static)".
    return pollInterval < 1 ?
        sourceName + " (static)" : sourceName;
  }

  @Override
  public void finalize() {
    // A collected source disposes any client it still holds.
    disconnectFromServer(true);
  }
}
