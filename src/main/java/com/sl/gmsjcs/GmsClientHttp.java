package com.sl.gmsjcs;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * GmsClientHTTP is a GMS client which uses HTTP for communications. An object 
 * of this class is created and initialized with its URL.
 */

@SuppressWarnings("rawtypes")
public class GmsClientHttp implements GmsClientI {
	
	// connection info 
	String url;
	private int clientId=-1;
	private String connectionUid;
	private String sessionCookie; 
	private volatile boolean closing=false;
	private volatile int connectAttempts=0;
	private volatile boolean reconnecting=false;
	private receiverThread receiver;
	private GmsClientFO failover;
	
	// message tracing
	int traceLevel=1;
	private SimpleDateFormat timestampFormat = new SimpleDateFormat(
			GmsCs.TRACE_TIME_FORMAT);
	private String messagePrefix; 
	
	// http timeouts 
	/** timeout before giving up on establishing HTTP connection, seconds */
	public static int HTTP_CONNECT_TIMEOUT_SEC=30;  
	
	
	/** creates an http client and calls it's initClient() */
	static public GmsClientHttp newClient( String constr ) {
		GmsClientHttp instance =new GmsClientHttp();
		instance.initClient(constr);
		return(instance);
	}
	
	/** creates an http client with an optional failover object and calls it's initClient() */
	static GmsClientHttp newClient( String constr, GmsClientFO f ) {
		GmsClientHttp instance =new GmsClientHttp();
		instance.initClient( constr,f );
		return(instance);
	}

	
	/** creates a http connection object and calls it's initClient() */
	public GmsClientHttp( String constr ) {
		initClient(constr);
	}

	/** creates http connection object - must call initClient() method after this */
	GmsClientHttp( ) { }

	/** initializes service connection w HTTP service at URL */
	void initClient( String constr ) {
		initClient(constr,null);
	}
	/** initializes service connection w HTTP service at URL, with optional GmsClientFO object */
	void initClient( String constr, GmsClientFO f ) {
		
		if( f!=null ) { 
			failover=f;
			if( f.traceLevel>=0 ) { traceLevel=f.traceLevel; }
		}
		
		if( !constr.endsWith("/") && constr.indexOf("?")==-1 ) {
			if( constr.indexOf(".") == -1 || constr.lastIndexOf(".") < constr.lastIndexOf("/") ) {
				constr=constr+"/";
			}
		}
		url=constr;
		
		connect();
	}
	
	/** sets trace level */
	public void setTraceLevel(int level) {
		traceLevel=level;
	}
	
	// **************************************************************************************************************

	/** sets up service and client id  */
	synchronized boolean connect() {
		closing=false;
		
		if( clientId>=0 ) { return(true); }
		GmsCsMessage msg;
		if(url==null) { return(false); }
		
		connectionUid=GmsCs.makeUID();
		connectAttempts++;
		
		// get client id...
		String[] ids=GmsCs.getProcessIdAndName();
		Serializable[] data={ids};
		msg= new GmsCsMessage(100, "", data);  
		if( (msg=doHttpPost(msg,true)) != null ) {
			if( msg.data instanceof Integer ) {
				clientId=(Integer)msg.data;
				if(traceLevel>0) { traceMsg("connected to "+url+", clientID="+clientId); }
			
				if( clientId >= 0 ) {
					startReceiverThread();
					// call reconnect listener only if reconnect and no failover object.  
					// The failover event will happen through the failover object.
					if( (connectAttempts>1||reconnecting) && failover==null ) { 
						callListeners("gms_reconnect",null); 
					}
					connectAttempts=0;
					reconnecting=false;
				}
			}
		}
		if(clientId<0) { return(false); } 
		return(true);
	}

	
	// **************************************************************************************************************

	/** creates a message to get a resource and posts it using doHttpPost (send/receive) */
	synchronized public Object get(String method, Serializable param) {
		if(!connect()){ return(null); }

		GmsCsMessage msg;
		if(traceLevel>1) { traceMsg("start http GET "+method); }
		msg= new GmsCsMessage(1, method, param);
		msg.wrapData();
		msg=doHttpPost( msg, true );
		if(traceLevel>2) { traceMsg("done http GET "+method); }
		if( msg==null ) { return(null); }
		msg.unwrapData();
		return (msg.data);
	}

	// **************************************************************************************************************

	/** creates a message to put a resource and posts it using doHttpPost (send only) */
	synchronized public void put(String method, Serializable param) {
		if(!connect()){ return; }
		GmsCsMessage msg;
		msg= new GmsCsMessage(2, method, param);
		msg.wrapData();
		if(traceLevel>1) { traceMsg("start http PUT "+method); }
		doHttpPost( msg, false );
		if(traceLevel>2) { traceMsg("done http PUT "+method); }
	}	
	
	// **************************************************************************************************************

	/** method to send a disconnection message to the server to indicate clean disconnect is in progress */
	synchronized public void disconnect() {
		GmsCsMessage msg;
		if( !ready() ) { return; }
		if(traceLevel>1) { traceMsg("disconnect"); }
		msg= new GmsCsMessage(3, "", null);
		closing=true;
		if(receiver!=null) { receiver.stopped=true;	}
		doHttpPost( msg, false );
		clientId=-1;
	}

	// **************************************************************************************************************
	// http send/receive routines

	/** sends the supplied message to the service as a HTTP post and reads the reply, if any.
	 * Timeouts while sending are retried a limited number of times; connect and disconnect
	 * messages are not retried and use the connect timeout as read timeout.
	 */
	
	GmsCsMessage doHttpPost( GmsCsMessage msg, boolean reply_needed ) {
		
		ObjectOutputStream oout=null;
		ObjectInputStream oin;
		InputStream in=null;
		OutputStream out;
		URLConnection urlHandle=null;
		
		// choose how hard to work on a timeout issue
		int maxTries=10;
		int connTimeout = HTTP_CONNECT_TIMEOUT_SEC * 1000;
		int readTimeout = 125000;
		if( msg.opcode==100 || msg.opcode==3 ) {
			maxTries=0;
			if( connTimeout>0 ) { readTimeout=connTimeout; }
		}
		else if( failover!=null && failover.getConnectionsCount()>1 ) {
			maxTries=1;
		}
			
		for( int tries=0,done=0; done==0; ) {
			
			try {
				done=1;
				
				// get connection and write msg...
				if( (urlHandle=getURLConnection(url)) == null ) { return(null); }
				
				msg.httpClientID=clientId;
				msg.connectionUID=connectionUid;
				
				// enable io for urlhndl, do not use cached version, 
				// set read timeout, open in/out thru connection
				urlHandle.setDoOutput(true);
				urlHandle.setDoInput(true);
				urlHandle.setUseCaches(false);
				urlHandle.setDefaultUseCaches(false);
				urlHandle.setReadTimeout(readTimeout);
				urlHandle.setConnectTimeout(connTimeout);
				urlHandle.getConnectTimeout();
	
				// write out the message...
				out = urlHandle.getOutputStream();
				oout = new ObjectOutputStream( out );
				oout.writeObject(msg);
				oout.flush();
				oout.close();
		
				// wait for, get in stream for reply...
				
				in = urlHandle.getInputStream();
				
				// keep the session cookie for the next requests
				String tmp;
				if( ( ( tmp = getSessionId(urlHandle) ) != null) && tmp.length() > 0) {
					sessionCookie = tmp;
				}
				
				// if nothing coming...there is no reply, we're pretty done
				int contentLen=urlHandle.getContentLength();
				if(traceLevel>1) { traceMsg("reply len="+contentLen); }
				if( contentLen==0 || closing ) {
					if(contentLen>0) { drain(in); }
					in.close();
					return(null);
				}
 
			} 	catch( Exception e ) {
		
				// clean up if we still have connections...
				try {
					if( oout != null ) { oout.close(); }
				} catch(Exception e2) { }
				try { 
					if( in!=null ) { in.close(); }
				} catch(Exception e2) { }
				
				// if this is a retry on a timeout...w/ debug...
				if( e instanceof SocketTimeoutException) {
					if( tries<maxTries ) {
						tries++;
						traceMsg("timeout on "+url+", retry "+tries);
						done=0;
						continue;
					}
				}
				
				// otherwise, just count it and assert failure
				handlePostFailure(url,e.toString(),e);
				return(null); 
			}
		}

		// if reply came, read the response as an object and drain off the rest...
		try {
			Object o;
			oin = new ObjectInputStream( in );
			oin.setObjectInputFilter( GmsCsMessage.inputFilter );
			o=oin.readObject();
			drain(in);
			in.close(); 
			oin.close();
			if(o==null) { return(null); }
			
			msg=GmsCsMessage.checkMessageHeader(o);
			
			if(msg.opcode==3 && "__CLIENT_ID_MISMATCH".equals(msg.method) ) {
				handlePostFailure(url,"renewing client id",null);
				return(null);
			}
			
			return(msg);
		} catch( Exception e ) {
			handlePostFailure(url,e.toString(),e);
			if(traceLevel>1) { e.printStackTrace(); }
			return(null);
		}
	}
	
	/** handles disconnect request or connect/send/receive failure */
	void handlePostFailure(String url, String reason, Exception e ) {
		if( closing ) { return; }
		if(reason!=null && ( clientId>=0 || connectAttempts==1)) { traceMsg("ERROR during HTTP POST to "+url+" : "+reason); }
		if(traceLevel>1 && e!=null ) { e.printStackTrace(); }
		if( clientId>=0 ) {
			// log disconnect and call listener
			clientId=-1;
			reconnecting=true;
			callListeners("gms_disconnect",null);
			if(failover!=null) { failover.lostConnection(this); }
		}		
	}
	 
	/** private routine creates a URL connection handle */
	private URLConnection getURLConnection(String url) {
		URL urlBuffer;
		try { urlBuffer = new URL(url); }
		catch( MalformedURLException e ) { traceMsg("ERROR: "+e); return(null); }
		
		try {
			URLConnection uc=urlBuffer.openConnection();
			uc.setUseCaches(false);
			if(sessionCookie!=null) { uc.setRequestProperty("Cookie",sessionCookie); }
			return(uc);
		}
		catch(Exception e) { 
			traceMsg("ERROR: "+e);
			e.printStackTrace();
			return(null);
		}
	}

	// ***********************************************************************************

	/** utility to read and toss current contents of inputstream */
	void drain( InputStream in ) {
		try {
			byte[] buf = new byte[200];
			int count;
			while( ( count=in.read(buf,0,200) ) > 0 ) {	}
		} catch(Exception e) { e.printStackTrace(); }
	}

	
	/**
	 * Returns the session cookie (jwssessionid or JSESSIONID, without its
	 * attributes) from the Set-Cookie headers of the connection.
	 * 
	 * @param urlc URLConnection handle after posting to web server 
	 * @return session cookie, or an empty string if there is none 
	 */
	static String getSessionId(URLConnection urlc) {
		String nextName, nextVal, rv = "";
		for(int i = 1; (nextName = urlc.getHeaderFieldKey(i)) != null; i++) {
			if(nextName.toLowerCase().equals("set-cookie")) {
				if((nextVal = urlc.getHeaderField(i)) != null) {
					int end = nextVal.indexOf(";");
					if (nextVal.startsWith("jwssessionid="))
						return(end < 0 ? nextVal : nextVal.substring(0, end));
					else if (nextVal.startsWith("JSESSIONID="))
						return(end < 0 ? nextVal : nextVal.substring(0, end));
				}
			}
		}
		return(rv);
	}
	
	// ***********************************************************************************

	/**
	 * Registered listeners for pushed data
	 */
	private Vector dataListeners = new Vector();

	// **************************************************************************************************************

	// public method to add a data listener
	public void addDataListener(GmsClientDataListener dataListener) {
		if (dataListeners.contains(dataListener)) return;
		dataListeners.addElement(dataListener);
	}

	/* starts the thread receiving push events, unless it is already running */
	private void startReceiverThread() {
		if(this.receiver==null || !receiver.isAlive() || receiver.stopped ) {
			receiver=new  receiverThread();
			receiver.start();
		}
	}
	
	/** HTTP requires a thread to listen for push events -- this attempts to handle */
	class receiverThread extends Thread {
		volatile boolean stopped = false;
		private GmsClientHttp owner;
		
		receiverThread()    {
			super("GmsClientHttpReceiverThread-"+url);
			owner = GmsClientHttp.this;
			setDaemon(true);
		}
				
		public void run() {

			// message posted to wait for pushed data
			GmsCsMessage pingMsg=new GmsCsMessage( 101, "", "");  
			
			while( !stopped ) {
				
				// with a failover object, a lost connection is left to it
				if( !ready() ) { 
					if(failover!=null) { return; }
				}
				
				// make sure conn ready to go...
				while( !connect() ) {  
					try { Thread.sleep(5000); }  
					catch(InterruptedException ie) { return; }
					if(stopped) { return; }
				}
			
				if(traceLevel>1) { traceMsg("start push wait ..."); }
				GmsCsMessage reply=doHttpPost( pingMsg, true );
				if(traceLevel>1) { traceMsg("... done push wait"); }
				
				if(reply==null || stopped) { continue; }
				if( reply.opcode==102 ) { if(traceLevel>1) { traceMsg("got echo"); } continue; }
				
				if( reply.method.equals("gms_noservice") ) {
					if(failover!=null) { failover.setNoServiceFlag(owner,(Boolean)reply.data); }
					continue;
				}
				
				reply.unwrapData();
				callListeners(reply.method,reply.data);
			}
		}
	}

	// **************************************************************************************************************

	/**
	 * call this to remove the data listener
	 */
	public void removeDataListener(GmsClientDataListener dataListener) {
		dataListeners.removeElement(dataListener);
	}

	// **************************************************************************************************************

	/**
	 * call this to remove all the data listeners (use with care: clients
	 * monitoring this event lose it.
	 */
	public void removeAllListeners() {
		dataListeners.removeAllElements();
	}

	// **************************************************************************************************************

	/** private method to call the failover object and all registered listeners */
	private void callListeners(String method, final Object parameter) {
		if(failover!=null) { failover.callListeners(method,parameter); }
		
		// call client listeners
		for( int i = 0; i < dataListeners.size(); i++ ) {
			GmsClientDataListener dl = (GmsClientDataListener) dataListeners.elementAt(i);
			dl.dataUpdate(method, parameter);
		}
		
	}

	// **************************************************************************************************************

	/** true if connection ready to use */
	public boolean ready() {
		if( clientId>=0 ) {return(true);}
		return(false);
	}
	
	/** clone is not supported, returns null */
	public Object clone() {
		System.err.println("ERROR: GmsClientHttp.clone not implemented!!");
		return(null);
	}
	
	// **************************************************************************************************************

	/** sets message prefix, used to identify trace msg source in tracing */
	public void setMessagePrefix(String prefix) {
		messagePrefix = prefix;
	}

	/** collects message prefix, timestamp, type (tcp, http), and msg, then sends to console */
	void traceMsg(String msg) {
		StringBuilder sb = new StringBuilder(100);
		if (messagePrefix != null) {
			sb.append(messagePrefix);
			sb.append(" ");
		}
		sb.append(GmsCs.getTraceTimestamp(timestampFormat));
		sb.append("ClientHttp ");
		sb.append(msg);
		System.out.println(sb.toString());
	}

	// **************************************************************************************************************

	/** returns the connection URL */
	public String getConnectionString() {
		return(url);
	}

}
