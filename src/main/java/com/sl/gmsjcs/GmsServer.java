package com.sl.gmsjcs;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server for GmsClient connections.
 * <br>
 * Client get and put requests are routed to a GmsServerDs (data server) object,
 * which is either passed to a constructor or loaded by class name in serverMain.
*/
public class GmsServer implements Runnable {

// by default allow 200 buffered outgoing messages per client, it will discard outgoing messages on overflow
static public long clientOutMsgLimit = 200;
public int traceLevel = 0;
public int portnum = GmsCs.default_port;
private String[] mainArgs;
private GmsServerDs ds;
private ArrayList<ClientHandle> clients;
private ServerSocket srvrSoc = null;		// incoming socket
private volatile boolean shuttingDown = false;
private boolean sslEnabled = false;
private GmsCsSSLUtilI sslUtil = null;
private SimpleDateFormat timestampFormat;
int acceptedCount;
int disconnectCount;
private int clientWriteTimeout = 0;
private WriterTimeoutThread writerTimeoutThread;

// client process info by client ID
private Hashtable<Integer,ClientProcInfo> clientProcInfos = new Hashtable<Integer,ClientProcInfo>();

static public boolean CLIENT_CERT_MUST_MATCH_HOSTNAME = false;

/**
 * construct a GmsServer without a DS; serverMain loads one from its arguments.
*/
public GmsServer() {
	this.clients = new ArrayList<ClientHandle>();
	this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

/**
 * construct a GmsServer with a DS to respond to requests
*/
public GmsServer(GmsServerDs ds) {
	this();
	this.ds = ds;
	if (ds != null) ds.server = this;
	}

/**
 * construct a GmsServer with a DS to respond to requests, listening on the given port.
 * This will replace the default port which is stored in GmsCs.default_port.
 * @param ds the DS object to use
 * @param portnum the port to listen on
*/
public GmsServer(GmsServerDs ds, int portnum) {
	this(ds);
	this.portnum = portnum;
	}

/**
 * When true, will enable SSL encryption on the connection. Can be set anytime before 
 * serverMain is executed.  Default is false.
 * @param b true enables, false disables
 * @see #serverMain
*/
public void useSSL(boolean b) {
	sslEnabled = b;
	}

/**
 * main class, invokes serverMain if someone wants to use GmsServer directly.  
 * If you use this class to instantiate a derived DS object, you must also
 * specify the classname when you start it on the command line.
 * @param args the command arguments
*/
public static void main(String[] args) {
	GmsServer svr;
	svr = new GmsServer();
	svr.serverMain(args);
	}

/**
 * call this to run the server; if no DS was given to the constructor, the DS class name
 * is taken from the arguments.
 * @param args main command line arguments, which are only supported if GmsServer 
 *             itself is used to construct the DS object.
*/
public int serverMain(String[] args)
{
	String dsclassname = null;
	String arg;
	String val;
	String portval = null;
	
	// check command args
	this.mainArgs = args;
	if ( args != null ) 
		{
		for ( int i=0; i < args.length; ++i )
			{
			arg = args[i];
			if ( arg == null ) continue;
			
			if ( arg.startsWith("-port:") ) portval = arg.substring(6);				// optional
			else if ( arg.startsWith("-trace") )										// optional
				{
				this.traceLevel = 1;
				if ( arg.startsWith("-trace:") )
					{
					val = arg.substring(7);
					this.traceLevel = Integer.valueOf(val);
					}
				}
			else if ( arg.startsWith("-qlim:") )										// optional
				{
				val = arg.substring(6);
				GmsServer.clientOutMsgLimit = Integer.valueOf(val);
				}
			else if ( arg.equals("-ssl") )												// optional
				{
				this.sslEnabled = true;
				}
			
			else if ( arg.startsWith("-") )
				{
				// unknown options are ignored
				}
			else	// it must be the dsclassname
				{
				dsclassname = arg;
				}
			}
		}
		
	if ( portval != null )
		{
		try { portnum = Integer.valueOf(portval); }
		catch (Exception ex) { }
		}
	if ( this.portnum <= 1024 ) this.portnum = GmsCs.default_port;

	if ( this.ds == null ) this.ds = loadDS(dsclassname);
	if ( this.ds == null )
		{
		this.traceMsg("... ERROR: no ds, exiting"); 
		return -1;
		}
	this.ds.server = this;

	return serverLoop();	// doesn't return until terminated
	}

// load ds from classname
static GmsServerDs loadDS(String dsclassname) {
	GmsServerDs ds;
	
	try 
		{
		Class dsclass;
		dsclass = Class.forName(dsclassname);		// load the class 
		ds = (GmsServerDs)dsclass.newInstance();
		return ds;
		}
	catch (Exception ex) 
		{ 
		// didn't work, try it with a class loader
		}
		
	try 
		{
		GmsServerClassLoader classLoader = new GmsServerClassLoader(); 
		Class dsclass;
		dsclass = Class.forName(dsclassname, true, classLoader);	// load with classloader
		ds = (GmsServerDs)dsclass.newInstance();
		return ds;
		}
	catch (Exception ex) 
		{ 
		System.err.println("... ERROR: can't load ds " + dsclassname);
		System.err.println(ex);
		}
	return null;
	}

public void run() {
	this.serverMain(null);
	}

// --------- the main loop --------

// Blocks until shutdown is called.
private int serverLoop()
{
	this.shuttingDown = false;
	if ( this.sslEnabled ) if ( sslInit() == false ) return -1;

	this.srvrSoc = this.makeServerSocket(this.portnum);
	if (srvrSoc == null) return -1;

	// start a new client handler thread for each incoming connection request
	Socket soc = null;
	ClientHandle cliHndl;
	int cnum;
	ThreadPoolExecutor th_pool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
	th_pool.setThreadFactory(new AcceptorThreadFactory());
	
	try {
		while (shuttingDown == false)
			{
			soc = srvrSoc.accept();
			acceptedCount++;
			// a negative number means no free client number is left
			cnum = this.getNextClientNum(-1);
			if ( cnum >= 0 )
				{
				cliHndl = this.new ClientHandle(soc,cnum);
				th_pool.execute(cliHndl);
				}
			else 
				{
				traceMsg("denied connection request, limit exceeded");
				soc.close();
				}
			}
		}
	catch (IOException ex) 
		{
		if (this.shuttingDown) return 0;		// normal
		this.socketAcceptFailed(ex);
		if (srvrSoc != null) try { srvrSoc.close(); } catch (IOException ex2) { }
		}
	if (this.shuttingDown) return 0;
	return -1;
	}

// optionally init ssl sockets
private boolean sslInit()
{
	if ( this.sslUtil != null ) return true;
	sslUtil = GmsCs.getSSLUtil();
	if ( sslUtil == null )
		{ 
		this.traceMsg("ERROR: SSL not available"); 
		return false; 
		}
	sslUtil.setTraceLevel(this.traceLevel);
	return true;
}

private int clientNumCounter = 0;
private boolean clientNumWrapped;
// client numbers run from 1 to 9999; after wrapping, numbers still in use are skipped
private int getNextClientNum(int _startnum) 
	{
	int startnum = _startnum;
	++this.clientNumCounter;
	if ( this.clientNumCounter >= 10000 ) 
		{ 
		this.clientNumWrapped = true; 
		this.clientNumCounter = 1;
		}
	if ( ! this.clientNumWrapped ) return this.clientNumCounter;
	// wrapped, check if really still in use
	if ( startnum < 0 ) startnum = this.clientNumCounter;	// prepare to check for loop
	else if ( startnum == this.clientNumCounter ) return -1;
	synchronized(this.clients)
		{
		for ( ClientHandle hndl : this.clients )
			{
			if (hndl.clientNum == this.clientNumCounter) return getNextClientNum(startnum);
			}
		}
	return this.clientNumCounter;
	}

// create the server socket or bail
private ServerSocket makeServerSocket(int portNum)
{
	try { return new ServerSocket(portNum); }
	catch (BindException ex) 
		{
		this.bindFailed(ex);
		return null;
		}
	catch (Exception ex) 
		{
		this.traceMsg("ERROR: can't create server socket:" + ex);
		ex.printStackTrace(System.out);
		return null;
		}
}

// overrideable error handler
protected void socketAcceptFailed(IOException ex) 
	{
	this.traceMsg("ERROR: Socket Accept failed on port " + this.portnum + ": " + ex);
	ex.printStackTrace(System.out);
	return;
	}
	
// overrideable error handler
protected void bindFailed(BindException ex) 
	{
	this.traceMsg("ERROR: can't create server socket on port " + this.portnum + ": " + ex
		+ "\n... another copy of server may already be running."
		);
	}

// shutdown, forcefully.  No way to wait for executing requests to finish
public void shutdown()
	{
	this.shuttingDown = true;
	if (this.srvrSoc != null)
		try { this.srvrSoc.close(); } catch (IOException ex) { }
	this.srvrSoc = null;
	synchronized(this.clients)
		{
		while (this.clients.size() > 0)
			{
			ClientHandle ch = this.clients.get(0);
			ch.shutdownClient();
			this.clients.remove(ch);
			}
		}
	}

// ---------------------------------------
	
// add a new client to the list, calling ds.clientAdded
private void addClient(ClientHandle ch)
	{
	synchronized(this.clients)
		{
		this.clients.add(ch);
		this.dsClientsChangeNotify(ch.clientNum,true);
		}
	}

// remove client from list, calling ds.clientRemoved
private void removeClient(ClientHandle ch)
	{
	this.clientProcInfos.remove(ch.clientNum);
	synchronized(this.clients)
		{
		ch.removePseudoClients();
		this.clients.remove(ch);
		this.dsClientsChangeNotify(ch.clientNum,false);
		}
	}

// call either ds.clientAdded or ds.clientRemoved, thread-safe
private void dsClientsChangeNotify(int clientNum, boolean isAdd)
	{
	synchronized(this.clients)
		{
		this.cachedClientIDs = null;
		if (isAdd) this.ds.clientAdded(clientNum);
		else this.ds.clientRemoved(clientNum);
		}
	}

// push data to all connected clients
void pushToClients(String method, Serializable data)
	{
	synchronized(this.clients)
		{
		for (int i=0; i < this.clients.size(); ++i)
			{
			ClientHandle ch = this.clients.get(i);
			ch.pushToClient(method, data, false);
			}
		}
	}

// push data to one client, either real or pseudo
void pushToClient(String method, Serializable data, int clientID, boolean wrap)
	{
	synchronized(this.clients)
		{
		for (int i=0; i < this.clients.size(); ++i)
			{
			ClientHandle ch = this.clients.get(i);
			if ( ch.clientNum == clientID )
				{
				ch.pushToClient(method, data, wrap);
				break;
				}
			if ( ch.isKnownPseudoClientID(clientID) )
				{
				ch.pushToClient(clientID, method, data, wrap);
				break;
				}
			}
		return;
		}
	}

// ---------------------------------------
private static class OutputStreamWrap extends OutputStream {
	private OutputStream targ;
	private long bytesWritten;
	// used to detect stalled client condition
	private ClientHandle owner;
	private OutputStreamWrap(OutputStream _targ, ClientHandle _owner)
		{
		this.targ = _targ;
		this.owner = _owner;
		}
	public void write(int arg0) throws IOException {
		this.owner.writeStartTime = 1L;	// anything will do for indeterminate write in progress
		targ.write(arg0);
		this.owner.writeStartTime = 0;	// wrote okay
		++bytesWritten;
		}
	public void write(byte[] arg0) throws IOException {
		if (arg0 != null) write(arg0,0,arg0.length);
		}
	public void write(byte[] b, int off, int len) throws IOException {
		this.owner.writeStartTime = 1L;	// anything will do for indeterminate write in progress
		targ.write(b,off,len);
		this.owner.writeStartTime = 0;	// wrote okay
		bytesWritten += len;
		}
	public void flush() throws IOException {
		targ.flush();
		}
	public void close() throws IOException {
		targ.close();
		}
	}
// ---------------------------------------
class ClientHandle implements Runnable
	{
	final GmsServer server;
	private Socket socket;
	int clientNum;
	private ObjectOutputStream sockOut;
	private OutputStreamWrap sockOutWrap;
	private ObjectInputStream sockIn;
	private sendMonitor sendQ;
	private volatile boolean closed;
	private ClientReadThread readThread;
	private ClientWriteThread writeThread;
	private int outSequence;
	int requestCount;
	private Hashtable<Integer,PseudoClientHandle> pseudoClients = new Hashtable<Integer,PseudoClientHandle>();
	private volatile long writeStartTime;	// used by write check thread
	
	ClientHandle(Socket _soc, int clientNum) {
		this.server = GmsServer.this;
		this.closed = false;
		this.socket = _soc;
		this.clientNum = clientNum;
		}

	public void run() {
		// start server reader and writer threads, and start the ds up
		if ( this.server.traceLevel > 0 ) 
			this.server.traceMsg("connect client " + this.clientNum + ", " + this.getClientAddrStr());
		this.sendQ = new sendMonitor();
		String stage = "";
		boolean remotePairRequired = ds.clientAuthenticationNeeded(socket.getInetAddress());
		try {
			stage = "sending intro";
			if (this.server.sslEnabled || remotePairRequired) 
				{
				sslInit();
				// first send intro (without crypto)
				this.sendServerIntro(remotePairRequired ? 2 : 1);
				stage = "creating SSL socket";
				Socket plain = this.socket;
				Socket sslSocket = sslUtil.createSocket(plain, plain.getInetAddress().getHostName(), plain.getPort(), false,
					remotePairRequired);
				if ( sslSocket == null )
					{ 
					shutdownClient(); 
					return;
					}
				this.socket = sslSocket;
				}
			else
				{
				sendServerIntro(0);
				}
			stage = "opening streams";
			OutputStream out = socket.getOutputStream();
			sockOutWrap = new OutputStreamWrap(out,this);
			sockOut = new ObjectOutputStream(sockOutWrap);
			sockIn = new ObjectInputStream(socket.getInputStream());
			sockIn.setObjectInputFilter(GmsCsMessage.inputFilter);
			}
		catch (IOException ex) 
			{
			this.server.traceMsg("error " + stage + " to client " + this.clientNum + ": " + ex);
			if ( this.server.traceLevel > 1 ) ex.printStackTrace(System.out);
			this.shutdownClient();
			return;
			}
		try {
			readThread = this.new ClientReadThread();
			writeThread = this.new ClientWriteThread();
			this.server.addClient(this);
			readThread.start();
			writeThread.start();
			} 
		catch (Exception ex) 
			{
			if ( ! this.closed )
				{
				this.server.traceMsg("error adding client " + this.clientNum + ": " + ex);
				ex.printStackTrace(System.out);
				}
			}
		}

	// 4-byte intro: code, revision, crypto mode, terminator
	private void sendServerIntro(int crypto) throws IOException
		{
		OutputStream out = this.socket.getOutputStream();
		byte[] introData = new byte[4];
		introData[0] = 17;
		introData[1] = 1;
		introData[2] = (byte)crypto;
		introData[3] = (byte)0xff;
		out.write(introData);
		out.flush();
		}
	
	void pushToClient(String method, Serializable data, boolean wrap) {
		this.pushToClient(-1, method, data, wrap);
		}
		
	void pushToClient(int clientID, String method, Serializable data, boolean wrap) {
		if ( this.sockOut == null ) return;
		GmsCsMessage msg = new GmsCsMessage(5001, method, data, ++this.outSequence);
		if (clientID > 0)
			{
			msg.httpClientID = this.PseudoID_to_HttpID(clientID);
			wrap = true;	// client must unwrap
			}
		if (wrap) msg.wrapData(); else msg.unwrapData();
		if ( this.sendQ.set(msg) ) return;
		else shutdownClient();
		}
		
	private void shutdownClient() {
		// clear the stall marker so the write checker ignores this client
		this.writeStartTime = 0;
		synchronized(this) 
			{
			if (this.closed) return; 
			this.closed = true;
			}
		if ( this.requestCount == 0 ) ++GmsServer.this.disconnectCount;
		this.server.removeClient(this);
		try 
			{
			if ( this.writeThread != null )
				{
				this.writeThread.stopRequested = true;
				this.writeThread.interrupt();
				this.writeThread = null;
				}
			if ( this.readThread != null )
				{
				this.readThread.stopRequested = true;
				this.readThread = null;
				}
			if (this.socket != null)
				{
				if ( this.server.traceLevel > 0 ) 
					this.server.traceMsg("disconnect client " + this.clientNum);
				this.socket.close();
				this.socket = null;
				}
			if (this.sockOut != null)
				{
				this.sockOut.close();
				this.sockOut = null;
				}
			if (this.sockIn != null)
				{
				this.sockIn.close();
				this.sockIn = null;
				}
			} 
		catch (Exception ex) 
			{ 
			}
		}
		
	protected void finalize() {
		shutdownClient(); 
		}
		
// pseudo-client stuff --------------------------------------------
	private int HttpID_To_PseudoID(int httpID)
		{
		return (this.clientNum * 10000) + httpID;
		}
	private int PseudoID_to_HttpID(int pseudoID)
		{
		return pseudoID - (this.clientNum * 10000);
		}
	private boolean isKnownPseudoClientID(int clientID)
		{
		return this.pseudoClients.containsKey(clientID);
		}
	// create or update pseudo-client data and issue clientConnected to the DS
	private PseudoClientHandle addPseudoClient(int htmlID, GmsCsMessage gmsCsMsg)
		{
		Integer keyObj = new Integer(htmlID);
		PseudoClientHandle cliStatus;
		cliStatus = this.pseudoClients.get(keyObj);
		if ( cliStatus == null )
			{
			cliStatus = GmsServer.this.new PseudoClientHandle();
			cliStatus.pseudoClientID = htmlID;
			if ( gmsCsMsg.opcode == 103 )
					cliStatus.host = (String)gmsCsMsg.data;
			pseudoClients.put(keyObj, cliStatus);
			GmsServer.this.dsClientsChangeNotify(htmlID, true);
			GmsServer.this.traceMsg("new pseudo client=" + htmlID);
			}
		
		if ( gmsCsMsg.opcode == 103 )
				cliStatus.host = (String)gmsCsMsg.data;
		
		return cliStatus;
		}
	private void removePseudoClient(int htmlID)
		{
		Integer keyObj = new Integer(htmlID);
		PseudoClientHandle cliStatus;
		cliStatus = this.pseudoClients.remove(keyObj);
		if ( cliStatus == null ) return;
		GmsServer.this.dsClientsChangeNotify(htmlID, false);
		if ( this.server.traceLevel > 0 ) 
			this.server.traceMsg("disconnect http client " + htmlID);
		}
	private int[] getPseudoClientIDs()
		{
		if ( this.pseudoClients.size() == 0 ) return null;
		Object[] arr = this.pseudoClients.values().toArray();
		int[] keys = new int[arr.length];
		for ( int i=0; i < keys.length; ++i ) keys[i] = ((PseudoClientHandle)arr[i]).pseudoClientID;
		return keys;
		}
	private void removePseudoClients()
		{
		int[] keys = this.getPseudoClientIDs();
		if ( keys == null ) return;
		for ( int key : keys ) this.removePseudoClient(key);
		}
		
	private String getClientAddrStr() {
		InetAddress addr;
		String str;
		addr = this.socket.getInetAddress();
		if ( addr == null ) return "?";
		str = addr.toString();
		if ( str.startsWith("/") ) str = str.substring(1);
		return str + ":" + this.socket.getPort();
		}

	// store the PID and name sent by the client in a clientProcInfo message
	private void storeClientProcInfo(GmsCsMessage msg)
		{
		int cliID;
		ClientProcInfo cliInfo;
		if ( ! (msg.data instanceof Serializable[]) ) return;
		Serializable[] data = (Serializable[])msg.data;
		if (data.length < 3) return;
		
		cliID = (Integer)data[0];
		if (cliID >= 0) cliID = HttpID_To_PseudoID(cliID);	// pseudo-client
		else cliID = this.clientNum;
		cliInfo = new ClientProcInfo((String)data[1], (String)data[2]);
		this.server.clientProcInfos.put(cliID, cliInfo);
		}
//----------------------------------------------------------------------
	class ClientReadThread extends Thread {
		boolean stopRequested = false; 
		private ClientHandle owner;
		ClientReadThread()
			{
			super();
			this.owner = ClientHandle.this;
			this.setName("RtvClientReader" + ClientHandle.this.clientNum + "-" + ClientHandle.this.getClientAddrStr());	// visual debugging help
			}
		public void run() {
			Object obj;
			GmsCsMessage gmsCsMsg;
			int clientID;
			while (stopRequested == false)
				{
				try
					{
					obj = this.owner.sockIn.readObject();

					gmsCsMsg = GmsCsMessage.checkMessageHeader(obj);
					if ( gmsCsMsg != null ) 
						{
						++this.owner.requestCount;
						clientID = this.owner.clientNum;
						boolean isPseudo = false;
						if ( gmsCsMsg.httpClientID >= 0 )
							{
							clientID = this.owner.HttpID_To_PseudoID(gmsCsMsg.httpClientID);
							this.owner.addPseudoClient(clientID, gmsCsMsg);
							isPseudo = true;
							gmsCsMsg.unwrapData();
							}
						switch (gmsCsMsg.opcode)
							{
						case 1 :	// get request, answered by the ds
							{
							Serializable response;
							if ("__gmsping".equals(gmsCsMsg.method))
								response = "ok";
							else 
								response = this.owner.server.ds.get(
									gmsCsMsg.method, gmsCsMsg.data, clientID);
							GmsCsMessage rspMsg = new GmsCsMessage(gmsCsMsg.opcode, 
								gmsCsMsg.method, response, gmsCsMsg.sequence);
							if (isPseudo) rspMsg.wrapData();
							if ( ! this.owner.sendQ.set(rspMsg) ) stopRequested = true;
							break;
							}
						case 2 :	// put request
							this.owner.server.ds.put(gmsCsMsg.method, gmsCsMsg.data, clientID);
							break;
						case 3:	// client disconnect
							if (isPseudo)
								this.owner.removePseudoClient(clientID);
							else
								stopRequested = true;
							break;
						case 103:
							if ( gmsCsMsg.httpClientID >= 0 ) break;	// ignored for http clients
							if ( ! "clientProcInfo".equals(gmsCsMsg.method) ) break;
							this.owner.storeClientProcInfo(gmsCsMsg);
							break;
						default :
							System.err.println("bad opcode from client " + clientID);
							}
						}
					else
						{
						System.err.println("message header error in client " + this.owner.clientNum);
						break;
						}
					} 
				catch (EOFException ex) 
					{
					break;
					} 
				catch (Exception ex) 
					{
					if ((this.owner.server.traceLevel > 0) && ( ! this.owner.closed ))
						this.owner.server.traceMsg("server read: " + ex);
					break;
					}
				}
			this.owner.shutdownClient();
			}
		}
	class ClientWriteThread extends Thread {
		boolean stopRequested = false; 
		private ClientHandle owner;
		ClientWriteThread()
			{
			super();
			this.owner = ClientHandle.this;
			this.setName("RtvClientWriter" + ClientHandle.this.clientNum + "-" + ClientHandle.this.getClientAddrStr());	// visual debugging help
			}
		public void run() {
			GmsCsMessage msg;
			while (stopRequested == false)
				{
				try
					{
					msg = this.owner.sendQ.get();
					if ( msg == null ) continue;
					this.owner.sockOut.writeObject(msg);
					this.owner.sockOut.flush();
					this.owner.sockOut.reset();		// clear the stream's object cache
					this.owner.writeStartTime = 0;	// wrote okay
					} 
				catch (EOFException ex) 
					{
					break;
					} 
				catch (Exception ex) 
					{
					if ((this.owner.server.traceLevel > 0) && ( ! this.owner.closed ))
						this.owner.server.traceMsg("server write: " + ex);
					break;
					}
				}
			this.owner.shutdownClient();
			}
		}
	class sendMonitor 
		{
		private ClientHandle owner;
		private boolean overflowed;
		private ArrayList<GmsCsMessage> queue;
		sendMonitor()
			{
			this.owner = ClientHandle.this;
			this.overflowed = false;
			this.queue = new ArrayList<GmsCsMessage>();
			}
		synchronized GmsCsMessage get() {
			while (queue.size() == 0)
				{
				try { wait(); }
				catch (InterruptedException ex) { return null; }
				}
			GmsCsMessage response = queue.remove(0);
			return response;
			}
		synchronized boolean set(GmsCsMessage r) {
				int currCount = queue.size();
				if ( currCount >= clientOutMsgLimit )
					{
					if ( ! this.overflowed )
						{
						GmsServer.this.traceMsg("outgoing message discarded, "
							+ " queue full for client " + this.owner.clientNum);
						this.overflowed = true;	// this gets reset below
						}
					return true;	// this isn't a fatal error
					}
				else if ( currCount < clientOutMsgLimit - 5 ) this.overflowed = false;
				queue.add(r);
				notify();
				return true;
				}
		}
	}

// -----------------------------

class PseudoClientHandle
	{
	int pseudoClientID;
	String host;				// remote host of this pseudo-client connection
	}

// -----------------------------

class AcceptorThreadFactory implements ThreadFactory
	{
	private ThreadGroup group;
	private AtomicInteger counter = new AtomicInteger(1);
	AcceptorThreadFactory() 
		{
		Thread th = Thread.currentThread();
		this.group = th.getThreadGroup();
		}

    public Thread newThread(Runnable r) 
    	{
		String name = "GmsConnectionAcceptor" + counter.getAndIncrement();
        Thread newThread = new Thread(this.group, r, name);
        newThread.setDaemon(true);
        return newThread;
		}
	}

// -----------------------------
// disconnects clients whose socket writes have stalled longer than clientWriteTimeout
private class WriterTimeoutThread extends Thread
	{
	private GmsServer server;
	
	private WriterTimeoutThread()
		{
		super();
		this.server = GmsServer.this;
		this.setDaemon(true);			// don't prevent exit if no one is connected
		this.setName("RtvWriterChecker");	// visual debugging help
		}
	public void run()
		{
		ArrayList<ClientHandle> jammed = new ArrayList<ClientHandle>();
		while (this.server.shuttingDown == false
				&& this.server.clientWriteTimeout > 0)
			{
			// Check if clients need timing out, look for detectible write-stalls
			try { Thread.sleep(10000); }	// check every 10 seconds
			catch (InterruptedException ex) { break; }
			if (this.server.shuttingDown || this.server.clientWriteTimeout <= 0) break;	// shuttingDown or config change
			if ( this.server.srvrSoc == null ) continue;	// server socket not open
		
			// gather any jammed up connections
			synchronized(this.server.clients)
				{
				long now = System.currentTimeMillis();
				ClientHandle clientHandle;
				for (int j=0; j < this.server.clients.size(); ++j)
					{
					if (this.server.shuttingDown) break;
					clientHandle = this.server.clients.get(j);
					if (clientHandle.writeStartTime == 0) continue;	// not writing
					// clientHandle.writeStartTime == 1 until proper start time is available
					if (clientHandle.writeStartTime == 1) 
						{
						clientHandle.writeStartTime = now;
						continue;
						}
					if ((now - clientHandle.writeStartTime) > this.server.clientWriteTimeout)
						jammed.add(clientHandle);
					}
				}
					
			// shutdown the jammed connections
			if (jammed.size() == 0) continue;
			for (ClientHandle handle : jammed)
				{
				if (this.server.shuttingDown) break;
				this.server.traceMsg("disconnecting stalled client " + handle.clientNum
					+ ", " + handle.getClientAddrStr());
				handle.shutdownClient();
				}
			jammed.clear();
			}
		}
	}

// enable or disable the write monitor based on this
protected void setClientWriteTimeout(int _milli) 
	{
	this.clientWriteTimeout = _milli;
	// enable the write jam monitor thread if not already running
	if (this.clientWriteTimeout > 0 && this.writerTimeoutThread == null)
		{
		this.writerTimeoutThread = new WriterTimeoutThread();
		this.writerTimeoutThread.start();
		}
	else if (this.clientWriteTimeout <= 0 && this.writerTimeoutThread != null)
		{
		this.writerTimeoutThread = null;	// let it exit
		}
	}

// ---------------------------------------

private int[] cachedClientIDs = null;
// get the IDs of clients and pseudo clients
int[] getClientIDs()
	{
	int count;
	int[] list;
	int[] clist;
	synchronized(this.clients)
		{
		if ( this.cachedClientIDs != null ) return this.cachedClientIDs;
		list = new int[2048];
		count = 0;
		for (int i=0; i < this.clients.size(); ++i)
			{
			ClientHandle ch = this.clients.get(i);
			list[count++] = ch.clientNum;
			clist = ch.getPseudoClientIDs();
			if ( clist != null )
				for (int j=0; j < clist.length; ++j)
					{
					list[count++] = clist[j];
					}
			}
		this.cachedClientIDs = new int[count];
		System.arraycopy(list,0,this.cachedClientIDs,0,count);
		return this.cachedClientIDs;
		}
	}
// check to see by either a pseudo or actual client ID
private boolean isPseudoClientID(int cliID) 
	{
	if ( cliID > 10000 ) return true;		// high portion is used only by pseudo clients
	else return false;
	}
// get the address of a client, either real or pseudo
InetAddress getClientAddress(int clientID)
	{
	ClientHandle ch;
	InetAddress addr = null;
	PseudoClientHandle pch;
	Integer cliObj = null;
	if ( isPseudoClientID(clientID) ) cliObj = new Integer(clientID);
	synchronized(this.clients)
		{
		for (int i=0; i < this.clients.size(); ++i)
			{
			ch = this.clients.get(i);
			if ( ch.clientNum == clientID ) 
				{
				if ( ch.socket == null ) return null;
				addr = ch.socket.getInetAddress(); 
				return addr;
				}
			else if ( cliObj == null ) continue;
			pch = (PseudoClientHandle)ch.pseudoClients.get(cliObj);	// is it a pseudo?
			if ( pch == null ) continue;					// not of this client
			if ( pch.host == null ) return null;
			try { return InetAddress.getByName(pch.host); }
			catch (Exception ex) { return null; }
			}
		}
	return null;
	}

// get main trace level which may be useful or informational to the ds
int getTraceLevel() { return this.traceLevel; }	

// get main args passed to GmsServer (only if using GmsServer as the master and not overridden)
String[] getMainArgs() { return this.mainArgs; }

ClientProcInfo getClientProcInfo(int cliID)
	{
	return this.clientProcInfos.get(cliID);
	}

protected void traceMsg(String msg)
	{
	String sourceName = this.getClass().getSimpleName();
	StringBuilder str = new StringBuilder();
	str.append(GmsCs.getTraceTimestamp(this.timestampFormat)).append(" ").append(sourceName).
		append(" ").append(msg);
	System.out.println(str.toString());
	}

// the client proc info returned from client, only created when data is sent by the client
// -----------------------------
public static class ClientProcInfo
	{
	public final String pid;
	public final String name;
	public ClientProcInfo(String _pid, String _name)
		{
		this.pid = _pid;
		this.name = _name;
		}
	}

}
