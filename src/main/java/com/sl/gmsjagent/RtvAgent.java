package com.sl.gmsjagent;

import com.sl.gmsjcs.GmsClientDataListener;
import com.sl.gmsjcs.GmsClientFO;
import com.sl.gmsjrt.GmsTabularData;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
  * Generic agent that posts tabular data to a GMS server using the
  * GmsClientFO class: this class knows how to format the data for a
  * Rtv agent.
  */
public class RtvAgent
{
    /** default port to connect to a GMS server over Fast Objects RPC */
    public static final int DEFAULT_PORT = 5665;

    /** netcom for interacting with RtView GMS server */
    private GmsClientFO client;

    /** name of this agent, used for all messages sent to GMS */
    private String agentName;

    /** the Java class name of this agent, used to dispatch messages */
    private String agentClass;

    /** connect string to use when the connect() method is called */
    private String connectionString;

    /** set when we detect a possible, automatic reconnection to the
      * GMS server. If true, we perform a ping() on http servers before
      * allowing any data to be sent (ensuring that the connection is
      * good before burdening it with additional traffic) */
    private boolean reconnectPending;

    /** external classes use a connection status listener if they want to
      * know when this agent has become/ceased to be connected to the
      * GMS service. Listener may be called asynchronously. */
    public interface ConnectionStatusListener
    {
        /** called when connection changes state */
        public void connectionStatusChanged(boolean connected);
    }
    private Vector<ConnectionStatusListener> connectionStatusListeners;
    private Object listenersLock = new Object();

    /** the class used to relay connection status during intermittent
      * connections */
    final class ReconnectThread extends Thread
    {
        private RtvAgent agent;

        ReconnectThread()
        {
            super("ReconnectDispatcherThread-"+getConnectionString());
            this.agent = RtvAgent.this;
            this.setDaemon(true);
        }

        @Override
        public final void run()
        {
            /* sleep a bit to give the connection a moment to settle
             * before checking it */
            try { Thread.sleep(100); } catch (Throwable t) {}
            if (!agent.ready()) return;

            /* if already in reconnect, terminate - protects from fast-firing
             * reconnections */
            if (agent.connectionState == 1) return;

            /* protect against overlapping notifications */
            if (agent.dispatchInProgress.compareAndSet(false, true))
            {
                agent.connectionState= 1;
                synchronized (agent.listenersLock)
                {
                    if (agent.connectionStatusListeners != null)
                    {
                        for (ConnectionStatusListener l : agent.connectionStatusListeners)
                        {
                            l.connectionStatusChanged(true);
                        }
                    }
                }
                agent.dispatchInProgress.set(false);
            }
        }
    }

    /** boolean used to protect dispatch from being called simultaneously from
      * different threads */
    private AtomicBoolean dispatchInProgress = new AtomicBoolean();

    /** keep track of the last status of this agent, as reported by the client
      * (-1 until the first notification, then 0 when disconnected and
      * 1 when reconnected) */
    private volatile int connectionState = -1;

    /** constructor.  Create an instance of a RtView agent class for use
    on the client that connects to the server.
        @param agentname The name of the agent.
        @param agentclass The (Java) class name of the agent.
    */
    public RtvAgent(String agentname, String agentclass)
    {
        this.agentName = agentname;
        this.agentClass = agentclass;
    }

    /** get the name of this agent, as set when the object was constructed */
    public String getName()
    {
        return(agentName);
    }

    /** register for notifications when the connection status to the
      * server changes. Notifications will be given in response to
      * disconnect and reconnect events detected in the network layer
      */
    public void addConnectionStatusListener(
        ConnectionStatusListener listener)
    {
        if (listener == null) return;
        synchronized (listenersLock)
        {
            if (this.connectionStatusListeners == null)
            {
                this.connectionStatusListeners =
                    new Vector<ConnectionStatusListener>();
            }

            if (!connectionStatusListeners.contains(listener))
            {
                connectionStatusListeners.add(listener);
            }
        }
    }

    /** remove a connection status listener from the list */
    public void removeConnectionStatusListener(
        ConnectionStatusListener listener)
    {
        if (listener == null || connectionStatusListeners == null) return;
        synchronized (listenersLock)
        {
            connectionStatusListeners.remove(listener);
        }
    }

    /** connect to the gms server that is appropriate for this agent.
      * returns immediately after making the connection attempt
      */
    public boolean connect(String connstring)
    {
        if (connstring == null) return (false);

        String previousConnectionString = this.connectionString;

        /* save the connection string so we can reconnect to it later
         * if we want to */
        this.connectionString = connstring;

        /* disconnect from the current server, if there is one, so that
         * we can ensure that the connect string is pointed at the new
         * server */
        if (client != null)
        {
            client.disconnect();

            /* see if the connection string changed; if it did, we need
             * to create a new GmsClient instance */
            if (!connstring.equals(previousConnectionString))
            {
                client = null;
            }
        }

        /* create a new GmsClient object to talk to the given server
         * at the given port; note that we do not call connect() yet,
         * since this callback (dataUpdate) may immediately be called
         * within the connect() method, and we are not ready for this
         * until our own client variable is set. */
        if (client == null)
        {
            client = new GmsClientFO(connectionString.split(","), DEFAULT_PORT);
            client.addDataListener(new DataUpdateListener());
        }

        /* establish the network connection */
        client.connect();

        /* NB. There is a chance we just connected to a failover server,
         * but we may not have received a gms_reconnect notification
         * yet. We refuse to allow data to be sent until we can ping()
         * http servers for proof of life. */
        reconnectPending = true;

        if (!ready())
        {
            return(false);
        }        
        else
        {
            /* send agent information to the server once we can talk to it */
            sendAgentInfo();
            return(true);
        }
    }

    /** disconnect from the current GMS session (if it exists) */
    public void disconnect()
    {
        if (client != null)
        {
            client.disconnect();
        }                
    }

    /** checks if we are connected to a server yet.
        @return true if we have a running connection to the server.
    */
    public boolean ready()
    {
        if (client == null || !client.ready())
        {
            return(false);
        }
        else
        {
            boolean isok = true;

            if (reconnectPending
                && client.getConnectionString().toLowerCase().startsWith("http"))
            {
                isok = client.pingServer();
            }

            if (isok)
            {
                reconnectPending = false;
            }

            return(isok);
        }
    }

    /** return the current connection string to be used when connecting
      * to the server.
     */
    public String getConnectionString()
    {
        if (client != null)
        {
            return(client.getConnectionString());
        }
        else
        {
            return(connectionString);
        }
    }

    /** send a table to GMS
        @param tablename The name of the table on the server.
        @param data The tabular data structure to be transmitted.
        @return true if the client is still ready after the data was put,
            false if not connected.
    */
    public boolean sendTable(
        String tablename,
        GmsTabularData data)
    {
        return(sendTable(tablename, data, false));
    }

    /** this is the alternate when the caller knows how the agent will be
      * uniquely identified (as opposed to using the raw agentname as
      * typically used); in this case, the agent name will be dropped
      * into the first column of the table that is sent to the server. */
    public boolean sendTable(
        String tablename,
        GmsTabularData data,
        boolean useScopedAgent)
    {
        /* make sure the client is connected properly */
        if (!this.ready()) return(false);

        /* build the message to send */
        RtvAgentMessage msg = new RtvAgentMessage();
        msg.agentName = this.agentName;
        msg.agentClass = this.agentClass;
        msg.tableName = tablename;

        /* a scoped agent requires several operations on the table
         * that has been passed to this method */
        if (useScopedAgent)
        {
            /* set up an alternate copy of the table to avoid changing
             * the caller's table */
            if (data == null) data = new GmsTabularData(); else
                data = (GmsTabularData) data.clone();

            /* insert a column containing the agent name as the first
             * column of the table (256 is the column type code) */
            data.insertColumnAt(
                "AgentName", 256, 0);

            /* propagate the agent name to every row of the table */
            for (int r = 0; r < data.getNumRows(); r++)
            {
                data.setCellValue(this.agentName, r, 0);
            }
        }

        /* assign the data in whatever form */
        msg.data = data;

        /* put the data on the server */
        this.client.put("put_table", msg);

        /* return the net effect, as measured by the ready method */
        return(this.ready());
    }

    private void sendAgentInfo()
    {
        RtvAgentMessage msg = new RtvAgentMessage();
        msg.agentName = this.agentName;
        msg.agentClass = this.agentClass;

        this.client.put("put_agent_info", msg);
    }

    /** callback class to respond when the only data updates we receive from
      * the GMS server are disconnect/reconnect notes.
      */
    private final class DataUpdateListener implements GmsClientDataListener
    {
        private RtvAgent agent;

        private DataUpdateListener()
        {
            this.agent = RtvAgent.this;
        }
        
        @Override
        public final void dataUpdate(String eventname, Object data)
        {
            /* ignore events that are not to do with connection status */
            boolean disconnect = eventname.equals("gms_disconnect");
            boolean reconnect = eventname.equals("gms_reconnect");
            boolean gmserror = eventname.equals("gms_noservice");

            if (!(disconnect || reconnect || gmserror)) return;

            /* note that the connection changed, so that we know
             * we'll want to perform a ping again before deluging
             * the server with data */
            agent.reconnectPending = true;

            /* if we've just reconnected, send agent information */
            if (reconnect) agent.sendAgentInfo();

            /* if no listeners are registered, you'll notice nothing
             * happens (very quickly) in this block */
            if (agent.connectionStatusListeners != null)
            {
                /* we'll start the reconnection process if the caller is
                 * just telling us we've reconnected to a server, but it
                 * will be launched in a separate thread - that means
                 * that our callback (and the client) will not be blocked */
                boolean requireReconnect = reconnect;

                /* the only time we want to send notifications is if the
                 * last dispatch was different from this one; otherwise we
                 * only get false alarms */
                if (agent.connectionState == (requireReconnect ? 1 : 0))
                {
                    return;
                }

                /* if requireReconnect is set, we will start a thread that
                 * waits a bit then calls the listeners; otherwise, we will
                 * call them right now (still in the network callback) */
                if (requireReconnect)
                {
                    /* start the reconnect dispatch thread */
                    agent.new ReconnectThread().start();
                }
                else
                {
                    /* update the connection state; the caller just told us
                     * we lost connection to the server */
                    agent.connectionState = 0;

                    /* notify all listeners right now */
                    synchronized (agent.listenersLock)
                    {
                        for (ConnectionStatusListener l :
                            agent.connectionStatusListeners)
                        {
                            l.connectionStatusChanged(false);
                        }
                    }
                }
            }
        }
    }
}
