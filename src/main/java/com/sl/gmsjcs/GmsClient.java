package com.sl.gmsjcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 *  Handles low-level communication with the server.
 *  <p>
 *  <b>Threads</b>:<br>
 *	Data subscription callbacks are performed from a dedicated thread, while
 *	server messages are received on a separate receiver thread.
 *	<p>
 *	<b>Auto-reconnect</b>:<br>
 *  GmsClient will attempt to reconnect when the connection to the server is lost,
 *  unless a failover manager is in use.  Reconnect is attempted periodically
 *  according to the interval set by setAutoReconnectInterval().
 *  <p>
 *  When the connection is lost, listeners receive a {@link #DISCONNECT_MSG}
 *  message; after a successful reconnect they receive a
 *  {@link #RECONNECT_MSG} message.
 */
public class GmsClient implements GmsClientI
	{
	// Message types delivered locally to listeners
	/**
	 * Message type passed to the client thread to indicate that a reconnection
	 * has occurred.
	 */
	public static final String RECONNECT_MSG = "gms_reconnect";
	/**
	 * Message type passed to the client thread to indicate that a disconnection
	 * has occurred.
	 */
	public static final String DISCONNECT_MSG = "gms_disconnect";
	
	private String host;
	private int port;
	private boolean quiet;
	private volatile boolean connected;
	private volatile boolean connecting;
	private volatile boolean dispatchingDisconnect;
	private Socket socket = null;
	private ObjectOutputStream objectOut = null;
	private ObjectInputStream objectIn = null;

	private long timeout = 5000;
	private int connectTimeout = 0;

	private boolean awaitingReply = false;

	private volatile boolean cleaningUp = false;

	private String messagePrefix = null;

	private int autoReconnectInterval = 5000;
	private boolean autoReconnect = true;
	
	private ReceiverThread receiver;
	private DispatcherThread dispatcher;

	private ReceiveMonitor replyQueue;
	private ReceiveMonitor pushQueue;
	GmsCsMessage currentMessage; 

	private boolean sslUnavailable = false;
	
	private GmsCsSSLUtilI sslUtil;

 /**
  * Set to <code>true</code> to get stack traces, helpful in debugging 
  */
 public static boolean fullTrace = false;

 private GmsClientFO failover;

 private SimpleDateFormat timestampFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");

 protected boolean sslAuthFailed;

 /**
  * Default constructor
  */
 public GmsClient()
   {
   replyQueue = new ReceiveMonitor();
   pushQueue = new ReceiveMonitor();
   }

 /**
  * Package-visible constructor for use with a failover manager.
  */
 GmsClient(GmsClientFO failover)
   {
   this();
   this.failover = failover;
   }

 /**
  * Indicates whether the client is connected to the server.
  *
  * @return True if connected, false if disconnected.
  */
 public boolean ready()
   {
   if (connected && !dispatchingDisconnect)
     return true;
   return false;
   }

 /**
  * Get a connection-info string for tracing purposes, host and port.
  */
 public String getConnectionString()
   {
   return host + ':' + port;
   }

 /**
  * Connects to the GME server.
  * This method will first disconnect from the previous server, if not already
  * disconnected.
  * 
  * @param hostname				 Hostname of the server
  * @param port					    TCP port on which server is listening
  * @param quiet 					 Set to <code>true</code> to suppress initial connect message
  *
  * @return							true = successful, false = unsuccessful
  */
 public boolean connect(String hostname, int port, boolean quiet)
   {
   if (hostname == null)
     hostname = "localhost";
   this.host = hostname;
   this.port = port;
   this.quiet = quiet;
   disconnect();		// <- happens only if already connected (e.g. failover)
   // Treat as a reconnect if the failover manager reports a connection.
   if (failover != null && failover.connected)
     return connect (true);
   return connect (false);
   }

 /**
  * Connects to the GME server.
  * Wrapper method to call connect (String, int, boolean) with quiet=false
  */
 public boolean connect (String hostname, int port)
   {
   return connect (hostname, port, false);
   }

 /**
  * Connects to the GME server, specifying a timeout value.
  * This wrapper method calls connect (String, int, boolean) with quiet=false.
  *
  * @param	 hostname    Hostname of the server
  * @param	 port        TCP port on which server is listening
  * @param	 timeout_ms  Timeout for socket connect, in milliseconds.
	*                       Values <= 0 leave the previous setting.
  *
  * @return true = successful, false = unsuccessful
  */
 public boolean connect (String hostname, int port, int timeout_ms)
   {
   if (timeout_ms > 0)
     connectTimeout = timeout_ms;
   return connect (hostname, port, false);
   }

 /**
  * Internal version of connect method, reconnect flag used to facilitate
  * failover behavior.
  */
 synchronized boolean connect (boolean reconnect)
   {
   // Refuse to connect after an SSL authentication failure.
   if (sslAuthFailed)
     return false;

   autoReconnect = autoReconnectInterval > 0 && failover == null;

   // Already connected
   if (connected)
     return true;

   connecting = true;

   // Attempt to get connected
   if (port <= 1024)
     port = GmsCs.default_port;
   try
     {
     if (connectTimeout <= 0)
       socket = new Socket (host, port);
     else
       {
       socket = new Socket();
       InetSocketAddress remote = new InetSocketAddress (host, port);
       socket.connect (remote, connectTimeout);
       }
     if (!readServerIntro (socket, host, port))
       {
       cleanup();
       return false;
       }
     objectOut = new ObjectOutputStream (socket.getOutputStream());
     objectIn = new ObjectInputStream (socket.getInputStream());
     objectIn.setObjectInputFilter (GmsCsMessage.inputFilter);
     connected = true;
     if (!quiet)
       {
       String prefix = "";
       if (reconnect)
         prefix = "re-";
       outmsg (prefix + "connected to " + host + ":" + port);
       }
     } // <try>

   // These represent normal-at-times problems during
   // a reconnect attempt.  They do not have to be treated as
   // critical errors.
   catch (UnknownHostException e)
     {
     // Normal to get this exception during periodic reconnect
     if (quiet || reconnect)
       ;
     else
       errmsg ("Unknown host: " + host);
     cleanup();
     } // <UnknownHostException>
   catch (IOException e)
     {
     // Normal to get this exception during periodic reconnect
     if (reconnect)
     	;
     else
       errmsg ("can't connect to " + host + ":" + port + ", " + e);
     if (fullTrace)
       e.printStackTrace();
     cleanup();
     } // <IOException>
   finally
     {
     connecting = false;
     }

   // On failure without auto-reconnect, just return now. Otherwise, make
   // sure the receiver thread is running.
   if (!connected && !autoReconnect)
     return false;

   if (receiver == null || !receiver.running)
     {
     receiver = new ReceiverThread();
     receiver.start();
     }

   // Generate reconnect msgs only on reconnect, and when
   // failover is not in force.
   if (connected && reconnect && failover == null && listeners.size() > 0)
     new ReconnMsgDispatchThread().start();

   // Send some information about the client process.
   if (connected)
     sendProcessInfo();

   return connected;
   } // <connect()>

 /**
  * Dispatches a reconnection message to the client listeners
  */
 class ReconnMsgDispatchThread extends Thread
   {
   private GmsClient client;

   ReconnMsgDispatchThread()
     {
     super ("ReconnectMsgDispatcherThread-" + getConnectionString());
     client = GmsClient.this;
     setDaemon (true);
     }

   public void run()
     {
     client.callListeners (RECONNECT_MSG, null);
     }
   } // <ReconnMsgDispatchThread>

 /**
  * Delivers lost-connection notice to the failover manager object.
  */
 class FailoverMgrNotifyThread extends Thread
   {
   private GmsClient client;

   FailoverMgrNotifyThread()
     {
     super ("FailoverMgrNotifyThread-" + getConnectionString());
     client = GmsClient.this;
     setDaemon (true);
     }

   public void run()
     {
     if (client.failover != null)
       client.failover.lostConnection (client);
     }
   } // <FailoverMgrNotifyThread>

 // Called when a new connection is made to a GME server;
 // server sends intro:
 // 		17
 // 		vers
 //  	ssl (0=no, otherwise SSL)
 // 		255
 private boolean readServerIntro (Socket socket, String host, int port)
  throws IOException
   {
   int initial_timeout;
   int info;
   int value;
   int vers;
   boolean require_ssl = false;

   if ((initial_timeout = socket.getSoTimeout()) != timeout)
     socket.setSoTimeout ((int) timeout);
   InputStream in = socket.getInputStream();
   if ((value = in.read()) != 17)
     {
     errmsg ("bad server intro start byte: " + value);
     return false;
     }
   if ((vers = in.read()) != 1)
     {
     errmsg ("bad server intro version, expected 1, got " + vers);
     return false;
     }
   if ((value = in.read()) < 0)
     {
     errmsg ("incomplete server intro");
     return false;
     }
   info = value;
   require_ssl = (value != 0);
   if ((value = in.read()) != 255)
     {
     errmsg ("bad server intro end byte: " + value);
     return false;
     }
   if (initial_timeout != timeout)
     socket.setSoTimeout (initial_timeout);

   sslAuthFailed = false;
   if (!require_ssl)
     return true;

   if (sslUtil == null && !sslUnavailable)
     sslUtil = GmsCs.getSSLUtil();
   if (sslUtil == null)
     {
     sslUnavailable = true;
     System.out.println ("ERROR: SSL not available");
     System.out.flush();
     return false;	// SSL necessary, but unavailable
     }
   sslAuthFailed = true;
   // Wrap the connection in an SSL socket and use it from now on.
   try
     {
     Socket sslSocket = sslUtil.createSocket (socket, host, port, true, info == 2);
     if (sslSocket != null)
       {
       this.socket = sslSocket;
       sslAuthFailed = false;
       }
     }
   catch (IOException e)
     {
     throw e;
     }
   if (sslAuthFailed)
     return false;
   return true;
   } // readServerIntro()

 /**
  * Disconnects from the GME Server.
  */
 public synchronized void disconnect()
   {
   autoReconnect = false;
   if (receiver != null)
     {
     receiver.stopRequested = true;
     receiver = null;
     }
   cleanup();
   }

 /**
  * Sets the timeout value to wait for server replies.
  *
  * @param	 timeout_ms  Timeout for server reply in milliseconds
  */
 public void setTimeout (long timeout_ms)
   {
   timeout = timeout_ms;
   }

 /**
  * Gets the timeout value used when waiting for server replies.
  *
  * @return Timeout value in milliseconds
  */
 public long getTimeout()
   {
   return timeout;
   }

 /**
  * Sets the interval between reconnect attempts.
  *
  * @param	 interval_ms  Reconnect interval in milliseconds; <= 0 disables auto-reconnect
  */
 public void setAutoReconnectInterval (int interval_ms)
   {
   autoReconnectInterval = interval_ms;
   }

 /**
  * Gets the interval between reconnect attempts.
  *
  * @return Reconnect interval in milliseconds
  */
 public int getAutoReconnectInterval()
   {
   return autoReconnectInterval;
   }

 /**
  * Remote method invocation mechanism.
  * This method will send the specified remote-method-invocation request to
  * the GME server, which will interpret that request and return a response.
  * This method blocks until a response comes back from the server.  This
  * method will fail (return null) if no timely response can be obtained
  * from the server.
  *
  * @param	 method		Name of data-access method available via the
  *							server connection, (e.g. "getAreaNames")
  * @param	 data	  Object specifying arguments for the method,
	*                   typically a single object or an array of objects.
  *
  * @return			the object returned by the server running the
	*                 data-access method.
  */
 public synchronized Object get (String method, Serializable data)
   {
   return get (method, data, -1);
   }

 synchronized Object get (String method, Serializable data, int httpClientID)
   {
   Object data_item;

   if (!ready())
     return null;
   if (method == null && data == null)
     return null;
   if (method == null)
     method = "";
   if (data == null)
     data = "";
   if (awaitingReply)
     {
     errmsg ("overlapping GET ignored");
     return null;
     }
   try
     {
     awaitingReply = true;
     pushQueue.hold();
     replyQueue.clear();
     send (1, method, data, httpClientID);	// GET
     data_item = waitForReply();
     awaitingReply = false;
     pushQueue.release();
     return data_item;
     }
   catch (IOException e)
     {
     errmsg ("get failed: " + e);
     awaitingReply = false;
     pushQueue.release();
     if (!cleaningUp)
       cleanup();
     return null;
     }
   } // get (method,data,httpclientID)

 /**
  * Sends data to the server via a remote method invocation.
  *
  * @param	 method		Name of data-access method available via the
  *							server connection, (e.g. "getAreaNames")
  * @param	 data	  Object specifying arguments for the method,
	*                   typically a single object or an array of objects.
  */
 public synchronized void put (String method, Serializable data)
   {
   put (method, data, -1);
   }

 synchronized void put (String method, Serializable data, int httpClientID)
   {
   if (!ready())
     return;
   if (method == null && data == null)
     return;
   if (method == null)
     method = "";
   if (data == null)
     data = "";
   try
     {
     send (2, method, data, httpClientID);	// PUT
     }
   catch (IOException e)
     {
     errmsg ("put failed: " + e.toString());
     if (!cleaningUp)
       cleanup();
     }
   }

 /**
  * Sends a message
  */
 synchronized void sendMessage (GmsCsMessage msg)
   {
   if (!ready())
    return;
   try
     {
     send (msg.opcode, msg.method, msg.data, msg.httpClientID);
     }
   catch (IOException e)
     {
     errmsg ("sendMessage failed: " + e.toString());
     if (!cleaningUp)
       cleanup();
     }
   }


 /**
  * Adds a data-listener to the GME client.
  * Data-listeners will be notified when a subscribed area is
  * updated on the server.
  *
  * @param listener Data listener to add
  */
 public void addDataListener (GmsClientDataListener listener)
   {
   if (!listeners.contains (listener))
     listeners.add (listener);
   }

 /**
  * Removes a data-listener from the GME client.
  *
  * @param listener Data listener to remove
  */
 public void removeDataListener (GmsClientDataListener listener)
   {
   listeners.remove (listener);
   }

 /**
  * Removes all data listeners from the GME client.
  */
 public void removeAllListeners()
   {
   listeners.clear();
   }

 private Vector<GmsClientDataListener> listeners = new Vector<GmsClientDataListener>();

 // -----------------------------------------------------------------------

 private int sequence;
 private int expectedOpcode;

 //------------------------------------------------------------------------

 private synchronized void cleanup()
   {
   boolean wasConnected = connected;

   cleaningUp = true;

   if (dispatcher != null)
     {
     dispatcher.stopRequested = true;
     pushQueue.set (null);
     pushQueue.release();
     dispatcher = null;
     }
   if (awaitingReply)
     {
     replyQueue.set (null);
     awaitingReply = false;
     }

   try
     {
     if (connected)
       {
       connected = false;
       send (3, "", null, -1);	// client goodbye
       }
     if (objectOut != null)
       {
       objectOut.close();
       objectOut = null;
       }
     if (objectIn != null)
       {
       objectIn.close();
       objectIn = null;
       }
     if (socket != null)
       {
       socket.close();
       socket = null;
       }
     }
   catch (Exception e)
     {
     ;	// eat all exceptions here
     }

   cleaningUp = false;

   // Execute the FailoverMgrNotifyThread only if this GmsClient was
   // connected to the server when this disconnect/cleanup came about.
   if (wasConnected && failover != null)
     new FailoverMgrNotifyThread().start();
   } // <cleanup()>

 //------------------------------------------------------------------------

 private synchronized boolean checkConnection()
   {
   if (connected)
     return true;

   if (!autoReconnect)
     return false;

   return connect (true);
   }

 //------------------------------------------------------------------------

 private void send (int opcode, String method, Serializable data, int httpClientID)
  throws IOException
   {
   GmsCsMessage msg;

   if (!connected)
     return;

   expectedOpcode = opcode;

   // Each outgoing message carries the next client-side sequence number.
   msg = new GmsCsMessage (opcode, method, data, ++sequence);
   msg.httpClientID = httpClientID;
   objectOut.writeObject (msg);
   objectOut.flush();
   objectOut.reset();
   }

 private Object waitForReply()
   {
   GmsCsMessage msg;

   if (!connected)
     return null;
   while ((msg = (GmsCsMessage) replyQueue.get (timeout)) != null)
     {
     if (msg.opcode == expectedOpcode && msg.sequence == sequence)
       return msg.data;

     if (msg.sequence >= sequence)
       {
       errmsg ("unexpected reply from server, disconnecting");
       errmsg ("\texpected:" + expectedOpcode + "," + sequence + "; got:" +
        msg.opcode + "," + msg.sequence);
       disconnect();
       return null;
       }

     errmsg ("discarding stale reply (expected seq=" + sequence + ",actual=" + msg.sequence + ")");
     }
   return null;
   }

 private GmsCsMessage receiveMsg()
   {
   if (!connected)
     return null;
   try
     {
     Object obj;
     GmsCsMessage msg;

     obj = objectIn.readObject();
     msg = GmsCsMessage.checkMessageHeader (obj);
     return msg;
     }
   catch (Exception e)
     {
     if (connected)
       {
       errmsg ("error receiving message: " + e);
       if (fullTrace)
         e.printStackTrace();
       if (!cleaningUp)
         {
         dispatchingDisconnect = true;
         callListeners (DISCONNECT_MSG, null);
         dispatchingDisconnect = false;
         cleanup();
         }
       }
     else if (!cleaningUp && !connecting)
       {
       cleanup();
       }
     return null;
     }
   }

 private void callListeners (String key, Object value)
   {
   // Notify the failover manager client-listener first, if it is present.
   if (failover != null)
     failover.callListeners (key, value);

   for (int i=0; i<listeners.size(); i++)
     {
     GmsClientDataListener l = (GmsClientDataListener) listeners.get(i);
     l.dataUpdate (key, value);
     }
   } // <callListeners()>

 /**
  * Sends the process ID and process name to the server.
  */
 private void sendProcessInfo()
   {
   String ids[];

   ids = GmsCs.getProcessIdAndName();
   Serializable data[] =
     {
     -1,
     ids[0],
     ids[1]
     };
   GmsCsMessage msg = new GmsCsMessage (103, "clientProcInfo", data);	// client process info
   msg.httpClientID = -1;
   sendMessage (msg);
   }

 /**
  * Creates a new GmsClient and connects it to the same host and port
  */
 public Object clone()
   {
   GmsClient client = new GmsClient();
   client.host = host;
   client.port = port;
   client.quiet = quiet;
   client.autoReconnect = autoReconnect;
   client.checkConnection();
   return client;
   }

 /**
  * Disconnects from the GME server.
  */
 public void finalize()
   {
   disconnect();
   }

 /**
  * Sets the message prefix for logging by this instance.
  */
 public void setMessagePrefix (String prefix)
   {
   messagePrefix = prefix;
   }

 private void outmsg (String msg)
   {
   if (messagePrefix != null)
     System.out.print (messagePrefix + " ");
   System.out.print (GmsCs.getTraceTimestamp (timestampFormat));
   System.out.println (msg);
   }

 private void errmsg (String msg)
   {
   if (msg == null)
     return;
   StringBuilder buf = new StringBuilder (msg.length()+100);
   if (messagePrefix != null)
     {
     buf.append (messagePrefix);
     buf.append (" ");
     }
   buf.append (GmsCs.getTraceTimestamp (timestampFormat));
   buf.append (msg);
   // This may have already been added....
   if (msg != null && !msg.contains (host))
     {
     buf.append (" (");
     buf.append (host);
     buf.append (':');
     buf.append (port);
     buf.append (")");
     }
   System.err.println (buf.toString());
   } // errmsg()

 //------------------------------------------------------------------------

 /**
  * Receives server messages and dispatches them as appropriate;
  * replies are stored for get/put threads, pushed-data is passed
  * to the DispatcherThread.
  * <p>
  * Replies are enqueued in replyQueue.
  */
 class ReceiverThread extends Thread
   {
   volatile boolean stopRequested = false;
   volatile boolean running;
   private GmsClient client;

   ReceiverThread()
     {
     super ("GmsClientReceiverThread-" + getConnectionString());
     client = GmsClient.this;
     setDaemon (true);
     }

   public void run()
     {
     running = true;
     try
       {
       _run();
       }
     finally
       {
       running = false;
       }
     }

   private void _run()
     {
     GmsCsMessage msg;

     while (!stopRequested)
       {
       if (client.connected)
         {
         msg = receiveMsg();
         if (stopRequested)
           break;
         else if (msg != null)
           {
           // opcodes from 5001 on are pushed data
           if (msg.opcode < 5001)
             client.replyQueue.set (msg);
           else
             processPushMsg (msg);
           }
         }
      else
        {
        if (autoReconnectInterval <= 0 || failover != null)
          break;
        try
          {
          Thread.sleep (autoReconnectInterval);
          }
        catch (Exception e)
          {
          }
        if (stopRequested)
          break;
        checkConnection();
        }
       }
     }

   // Called by run() method when a new message arrives;
   // enqueue it in pushQueue to be pulled by DispatcherThread
   // and processed in order received.
   private void processPushMsg (GmsCsMessage msg)
     {
     if (client.listeners.size() == 0 && failover == null)
       return;

     client.pushQueue.set (msg);
     if (client.dispatcher == null)
       {
       client.dispatcher = client.new DispatcherThread();
       client.dispatcher.start();
       }
     }
   } // <ReceiverThread>

 //------------------------------------------------------------------------

 /**
  * Dispatches server-pushed data issued by the ReceiverThread class.
  */
 class DispatcherThread extends Thread
   {
   volatile boolean stopRequested = false;
   private GmsClient client;

   DispatcherThread()
     {
     super ("GmsClientDispatcherThread-" + getConnectionString());
     client = GmsClient.this;
     setDaemon (true);
     }

   public void run()
     {
     GmsCsMessage msg;

     while (!stopRequested)
       {
       msg = client.pushQueue.get (0);
       if (stopRequested)
         break;
       if (stopRequested || msg == null)
         continue;
       client.currentMessage = msg;
       client.callListeners (msg.method, msg.data);
       client.currentMessage = null;
       Thread.yield();
       }
     }
   } // <DispatcherThread>

 //------------------------------------------------------------------------

 /**
  * Local class used for enqueueing messages from ReceiverThread.
  * This class blocks the accessing thread when get is executed and
  * no messages are available; the receiver thread invoking set()
  * wakes up the pending thread when a message arrives.
  */
 class ReceiveMonitor
   {
   private Vector messages;
   private boolean held;
   private GmsClient client;

   ReceiveMonitor()
     {
     client = GmsClient.this;
     messages = new Vector();
     held = false;
     }

   synchronized GmsCsMessage get (long wait_max)
     {
     long ms0, ms1;
     GmsCsMessage msg;

     while (messages.size() == 0)
       {
       try
         {
         if (wait_max <= 0)
           wait();
         else
           {
           ms0 = System.currentTimeMillis();
           wait_max += 500;
           wait (wait_max);
           if (((ms1 = System.currentTimeMillis()) - ms0) >= (wait_max-500))
             {
             client.errmsg ("timeout waiting for server reply, " +
              Thread.currentThread().getName());
             return null;
             }
           }
         }
       catch (InterruptedException e)
         {
         if (!client.cleaningUp)
           client.cleanup();
         return null;
         }
       }
     msg = (GmsCsMessage) messages.elementAt (0);
     messages.removeElementAt (0);
     return msg;
     }

   synchronized void hold()
     {
     held = true;
     }

   synchronized void clear()
     {
     messages.removeAllElements();
     }

   synchronized void release()
     {
     held = false;
     if (messages.size() > 0)
       notify();
     }

   synchronized void set (GmsCsMessage m)
     {
     messages.addElement (m);
     if (held)
       ;
     else
       {
       notify();
       }
     }
   } // <ReceiveMonitor>

 } // <GmsClient>
