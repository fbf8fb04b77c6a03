package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsServer;

public class GmsRtViewDisplayServer extends GmsServer {
  private String[] startArgs;
  private GmsRtViewHistorianBody historianBody;

  public static int serverPort=3279;

  /**
   * Creates a server for GMS.
   * @param arg String [] that has the command line args.
   */
  public GmsRtViewDisplayServer(String[] arg, GmsRtViewHistorianBody body) {
    super(new GmsRtViewDisplayServerDs(body), serverPort);
    historianBody=body;
    startArgs=arg;
    if (body.verbose) traceLevel=1;
    ServerThread thread=new ServerThread();
    thread.start();
  }

  /**
   * Inner class for creating a thread to start up the server.
   */
  class ServerThread extends Thread {
    private GmsRtViewDisplayServer owner;

    public ServerThread() {
      super("DisplayServerThread");
      owner=GmsRtViewDisplayServer.this;
      if (historianBody.appManager.embeddedFlag) setDaemon(true);
    }

    public void run() {
      int retValue=owner.serverMain(startArgs);
      if (!historianBody.appManager.embeddedFlag) System.exit(retValue);
    }
  }

}
