/*
 * Keeps one logical connection to a list of servers and moves to another server when the current
 * one fails or reports no service. It holds one socket or HTTP client per server spec and creates
 * each client only when first tried. makeConnection() walks the specs round-robin from the current
 * index. If every spec fails, listeners get the no-service message and a background thread retries
 * until one connects. Data updates from the per-server clients reach the registered listeners
 * through callListeners(). Most state changes go through synchronized methods, and the threads
 * call back into them.
 */
package com.sl.gmsjcs;

import java.io.Serializable;
import java.util.ArrayList;

public class GmsClientFO implements GmsClientI
{
    public static final String NOSERVICE_MSG = "gms_noservice";

    /**
     * Default port for every spec without a usable port of its own. ConnSpec reads it, so the
     * constructor must set it before building specs.
     */
    private int port = GmsCs.default_port;
    private ConnSpec[] connSpecs;
    /**
     * -1 means no server chosen yet, so makeConnection() starts its scan at index 0.
     */
    private int currentIndex = -1;
    /**
     * Lets getConnectionString() report the spec that was tried last while no client is active.
     */
    private int lastTriedIndex = -1;
    private GmsClientI activeClient;
    /**
     * Runs parallel to connSpecs. Entries are created lazily by tryConnection() and set back to
     * null by disconnect().
     */
    private GmsClientI[] clients;
    private ReconnectorThread reconnector;
    private PrimReconThread primReconnector;
    private int reconnectInterval = 5000;
    /**
     * True while a connection is wanted, including during failover. lostConnection() and the
     * reconnect notice depend on it.
     */
    boolean connected = false;
    private boolean disconnecting;
    private ArrayList<GmsClientDataListener> dataListeners;
    private int timeout = -1;
    int traceLevel = -1;
    private String messagePrefix;

    public boolean quietFlag;
    public volatile boolean noServiceFlag;
    /**
     * Once set, makeConnection() and forceFailover() refuse to connect. No method here clears it.
     */
    private boolean rejected;
    /**
     * Start of the current no-service period, used to handle repeated no-service reports at most
     * once per 15 seconds.
     */
    private long noServiceSince;

    /**
     * A null list becomes one localhost server and a port of 1024 or less becomes the default. For
     * example, {"a","b:7000"} with port 80 gives a:default and b:7000.
     */
    public GmsClientFO(String[] servers, int port)
    {
        if (servers == null)
            servers = new String[] {"localhost"};
        if (port <= 1024)
            port = GmsCs.default_port;
        this.port = port;
        connSpecs = new ConnSpec[servers.length];
        clients = new GmsClientI[servers.length];
        for (int i = 0; i < servers.length; i++)
            connSpecs[i] = new ConnSpec(servers[i]);
        dataListeners = new ArrayList<GmsClientDataListener>();
    }

    public synchronized boolean connect()
    {
        disconnecting = false;
        if (ready())
            return true;
        return makeConnection();
    }

    private synchronized boolean makeConnection()
    {
        if (rejected)
            return false;
        // Each index is visited once, starting after the current one. With 3 specs and
        // currentIndex 1, the order is 2, 0, 1.
        int index = currentIndex;
        for (int i = 0; i < connSpecs.length; i++)
        {
            index++;
            if (index >= connSpecs.length)
                index = 0;
            // A still-ready current server is skipped, which lets forceFailover() move away from a
            // working connection.
            if (index == currentIndex && ready())
                continue;
            lastTriedIndex = index;
            if (tryConnection(index))
            {
                currentIndex = index;
                activeClient = clients[index];
                // Success after an earlier connection, or from the reconnector thread, counts as a
                // reconnect. Listeners are told on a separate thread.
                if (connected || Thread.currentThread() == reconnector)
                    new ReconnMsgDispatchThreadFO().start();
                connected = true;
                return true;
            }
        }
        // No other server worked, but the current one is still usable, so it is kept.
        if (ready())
            return false;
        activeClient = null;
        callListeners(NOSERVICE_MSG, Boolean.TRUE);
        startReconnector();
        return false;
    }

    /**
     * Reuses the existing client for this spec and reconnects it. Otherwise it creates a socket or
     * HTTP client from the spec.
     */
    private boolean tryConnection(int index)
    {
        GmsClientI cli = clients[index];
        ConnSpec cs = connSpecs[index];
        if (cli != null)
        {
            if (cli.ready())
                return true;
            if (cli instanceof GmsClientHttp)
                ((GmsClientHttp)cli).connect();
            else
                ((GmsClient)cli).connect(true);
        }
        else
        {
            GmsClientI c2;
            if (cs.isHttp)
                c2 = GmsClientHttp.newClient(cs.url, this);
            else
            {
                c2 = new GmsClient(this);
                ((GmsClient)c2).setMessagePrefix(messagePrefix);
                ((GmsClient)c2).setAutoReconnectInterval(0);
                if (timeout >= 0)
                    ((GmsClient)c2).setTimeout(timeout);
                ((GmsClient)c2).connect(cs.host, cs.port, quietFlag);
                // An SSL authentication failure on any server blocks all further attempts.
                if (((GmsClient)c2).sslAuthFailed)
                    rejected = true;
            }
            cli = c2;
            clients[index] = c2;
        }
        cli.setMessagePrefix(messagePrefix);
        // A client that is not ready is disconnected but stays in clients, so the next attempt
        // reconnects it.
        if (cli.ready())
            return true;
        else
            cli.disconnect();
        return false;
    }

    public synchronized void disconnect()
    {
        // Stays true during teardown so that lostConnection() calls caused by the disconnects
        // below do not start a new connection.
        disconnecting = true;
        stopReconnector();
        connected = false;
        for (int i = 0; i < clients.length; i++)
        {
            if (clients[i] != null)
            {
                clients[i].disconnect();
                clients[i] = null;
            }
        }
        activeClient = null;
        currentIndex = -1;
        disconnecting = false;
    }

    public synchronized boolean disconnectAndReconnect()
    {
        if (!connected)
            return false;
        disconnect();
        // Setting connected again makes a successful makeConnection() send "gms_reconnect" to the
        // listeners.
        connected = true;
        return connect();
    }

    public synchronized Object get(String key, Serializable dflt)
    {
        if (activeClient == null)
            return null;
        Object ret = activeClient.get(key, dflt);
        // Any non-null reply counts as proof of service and clears the flag.
        if (ret != null)
            noServiceFlag = false;
        return ret;        
    }

    public synchronized void put(String key, Serializable val)
    {
        if (activeClient != null)
            activeClient.put(key, val);
    }

    public boolean ready()
    {
        if (activeClient == null || !activeClient.ready())
            return false;
        return true;
    }

    public void addDataListener(GmsClientDataListener l)
    {
        // Duplicates are ignored, so a listener is called once per update.
        if (!dataListeners.contains(l))
            dataListeners.add(l);
    }

    public void removeAllListeners()
    {
        dataListeners.clear();        
    }
    
    public void removeDataListener(GmsClientDataListener l)
    {
        dataListeners.remove(l);
    }

    void callListeners(String key, Object msg)
    {
        boolean rejectCall = false;
        // A reject only counts when there is no active client or the current message carries no
        // push client ID.
        if (key.equals("__gmsjcsReject") && (activeClient == null || getCurrentPushClientID() < 0))
        {
            System.out.println("disconnected from " + getConnectionString() + ", access denied");
            rejected = true;
            rejectCall = true;
        }
        else if (!key.equals(NOSERVICE_MSG) && !key.equals("gms_reconnect"))
            noServiceFlag = false;
        // if connected to DSPrim then start reconnector thread to try getting connected to backup
        if (key.equals("dsprim") && getConnectionsCount() > 1)
        {
            if (primReconnector != null)
                primReconnector.stopRequested = true;
            primReconnector = new PrimReconThread(activeClient);
            primReconnector.start();
        }
        // Index loop with a bounds catch, so the loop stops if the list shrinks during dispatch.
        for (int i = 0; i < dataListeners.size(); i++)
        {
            GmsClientDataListener listener;
            try
            {
                listener = dataListeners.get(i);
            }
            catch (IndexOutOfBoundsException ignored)
            {
                break;
            }
            listener.dataUpdate(key, msg);
        }
        if (rejectCall)
        {
            disconnect();
            // activeClient is already null after disconnect(), so the flag is set for null. With a
            // single server this also sends the no-service message.
            setNoServiceFlag(activeClient, true);
        }
    }

    public boolean isRejected()
    {
        return rejected;
    }

    synchronized void lostConnection(GmsClientI cli)
    {
        // Only the active client's loss matters, and only when a connection is wanted and no
        // disconnect is running.
        if (cli == activeClient && !disconnecting && connected)
            makeConnection();
    }

    public synchronized boolean forceFailover(GmsClientI conn)
    {
        if (rejected)  // do not connect in case of rejected
            return false;
        // A null argument means the current connection.
        if (conn == null)
            conn = activeClient;
        if (conn != activeClient || connSpecs.length < 2)
            return false;
        if (!makeConnection())
            return false;
        // After a switch the old connection is dropped. If makeConnection() reconnected the same
        // client, it is kept.
        if (activeClient != conn && conn != null)
            conn.disconnect();
        return true;
    }

    synchronized void setNoServiceFlag(GmsClientI cli, boolean val)
    {
        // Reports from clients that are not active are ignored.
        if (cli != activeClient)
            return;
        boolean oldVal = noServiceFlag;
        noServiceFlag = val;
        if (!val)
        {
            noServiceSince = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // Example: the flag was set at 0 s. A second report at 10 s returns here, and one at 20 s
        // is handled again.
        if (oldVal && now - noServiceSince < 15*1000)
            return;
        noServiceSince = now;
        if (!rejected && forceFailover(cli))
            return;
        // Listeners get the no-service message here only when there is a single server.
        if (connSpecs.length < 2)
            callListeners(NOSERVICE_MSG, Boolean.TRUE);
    }

    public boolean pingServer()
    {
        if (!ready())
            return false;
        // The ping needs the reply "ok". As with any reply, it also clears noServiceFlag.
        Object ret = get("__gmsping", null);
        return "ok".equals(ret);
    }

    private void startReconnector()
    {
        // An already running reconnector is reused. Its own failed makeConnection() therefore does
        // not start a second thread.
        if (reconnector != null && reconnector.isAlive())
            return;
        reconnector = new ReconnectorThread();
        reconnector.start();
    }

    private void stopReconnector()
    {
        if (reconnector == null)
            return;
        // The thread sees the flag only after its sleep, so it can take up to reconnectInterval to
        // exit.
        reconnector.stopRequested = true;
        reconnector = null;
    }

    public void setTraceLevel(int val)
    {
        traceLevel = val;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public String getConnectionString()
    {
        if (activeClient != null)
            return activeClient.getConnectionString();
        // Without an active client, it falls back to the last tried spec, or the first spec.
        int i = lastTriedIndex >= 0? lastTriedIndex : 0;
        ConnSpec cs = connSpecs[i];
        if (cs.isHttp)
            return cs.url;
        return cs.host + ':' + cs.port;
    }

    public void setMessagePrefix(String prefix)
    {
        messagePrefix = prefix;
    }

    public int getConnectionsCount()
    {
        return connSpecs.length;
    }
    
    /*not public*/ Object hget(String key, Serializable dflt, int httpClientID)
    {
        // activeClient is read once, so the type check and the call use the same object. HTTP
        // clients return null.
        GmsClientI cli = activeClient;
        if (cli instanceof GmsClient)
            return ((GmsClient)cli).get(key, dflt, httpClientID);
        else
            return null;  // not supported for http
    }
    
    /*not public*/ void hput(String key, Serializable val, int httpClientID)
    {
        GmsClientI cli = activeClient;
        if (cli instanceof GmsClient)
            ((GmsClient)cli).put(key, val, httpClientID);
    }

    /*not public*/ void sendMessage(GmsCsMessage msg)
    {
        GmsClientI cli = activeClient;
        if (cli instanceof GmsClient)
            ((GmsClient)cli).sendMessage(msg);        
    }
    
    /**
     * Returns the httpClientID of the socket client's current message, or -1.
     */
    int getCurrentPushClientID()
    {
        GmsClientI cli = activeClient;
        if (cli instanceof GmsClient)
        {
            GmsCsMessage msg = ((GmsClient)cli).currentMessage;
            if (msg != null)
                return msg.httpClientID;
        }
        return -1;
    }

    // ConnSpec for host (default) or url (simple only).
    class ConnSpec
    {
        boolean isHttp;
        String url;
        String host;
        int port;

        /**
         * Parses "host[:port]" or keeps an http/https URL whole. "srv:abc" keeps the default port.
         * ":500" gives localhost, and 500 is replaced by the default.
         */
        ConnSpec(String s)
        {
            host = "localhost";
            port = GmsClientFO.this.port;
            if (s == null || s.length() == 0)
                return;
            isHttp = s.startsWith("http:") || s.startsWith("https:");
            if (isHttp)
            {
                url = s;
                host = null;
                return;
            }
            int ind = s.indexOf(':');
            if (ind < 0)
                host = s;
            else
            {
                host = s.substring(0, ind);
                try
                {
                    port = Integer.valueOf(s.substring(ind + 1));
                }
                catch (Exception ignored) {}
            }
            if (host.length() == 0)
                host = "localhost";
            if (port <= 1024)
                port = GmsClientFO.this.port;
        }

        public String toString()
        {
            if (isHttp)
                return url;
            else
                return host + ':' + port;
        }
    }
    
    /**
     * Sleeps first, then tries every server. It ends on success or when stopped.
     */
    class ReconnectorThread extends Thread
    {
        volatile boolean stopRequested;

        public void run()
        {
            setName("GmsClientFO reconnector thread");
            while (!stopRequested)
            {
                try
                {
                    Thread.sleep(reconnectInterval);
                }
                catch (Exception ignored) {}
                if (stopRequested)
                    break;
                if (makeConnection())
                    return;
            }
        }
    }

    class ReconnMsgDispatchThreadFO extends Thread
    {
        ReconnMsgDispatchThreadFO()
        {
            super("ReconnectMsgDispatcherThreadFO");
            // Daemon, so a pending reconnect notice does not keep the JVM alive.
            setDaemon(true);
        }

        public void run()
        {
            callListeners("gms_reconnect", null);
        }
    }
    
    /**
     * Every 10 seconds, while the given client is still active and ready, it tries to fail over to
     * another server. It stops on success, on stop, or when that client is no longer active.
     */
    class PrimReconThread extends Thread
    {
        private GmsClientI client;
        volatile boolean stopRequested;
        
        PrimReconThread(GmsClientI cli)
        {
            client = cli;
        }

        @Override
        public void run()
        {
            if (getConnectionsCount() < 2)
                return;
            setName("GmsClientFO primconnector thread");
            while (!stopRequested)
            {
                try
                {
                    Thread.sleep(10000);
                }
                catch (Exception ignored) {}
                if (stopRequested)
                    break;
                if (activeClient != client || !client.ready())
                    break;
                if (forceFailover(client))
                    break;
                if (activeClient != client || !client.ready())
                    break;
            }
        }
    }

}
