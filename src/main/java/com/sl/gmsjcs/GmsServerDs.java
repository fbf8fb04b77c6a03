/*
 * Serves as the base for data services attached to a GmsServer. put, get, clientAdded and
 * clientRemoved are empty defaults for subclasses to override, while the other methods forward to
 * the server field. Nothing in this class assigns server, so it must be set before any forwarding
 * method is called.
 */
package com.sl.gmsjcs;

import java.io.Serializable;
import java.net.InetAddress;

public abstract class GmsServerDs {
  protected  GmsServer server;
  protected GmsServerDs() {
  }
  public void put(String key,Object value,int clientId) {
  }
  public Serializable get(String key,Object value,int clientId) {
    return null;
  }
  public void clientAdded( int clientId ) {
  }
  public void clientRemoved( int clientId ) {
  }
  public void pushToClients(String key,Serializable value ) {
    server.pushToClients(key,value);
  }
  public void pushToClient(String key,Serializable value,int clientId ) {
    // The public variant always passes false for stopCR; only subclasses can pass true.
    server.pushToClient(key,value,clientId,false);
  }
  protected void pushToClient(String key,Serializable value,int clientId, boolean stopCR ) {
    server.pushToClient(key,value, clientId, stopCR );
  }
  public int[] getClientIDs() {
    return server.getClientIDs();
  }
  public InetAddress getClientAddress( int clientId ) {
    return server.getClientAddress(clientId);
  }
  protected GmsServer.ClientProcInfo getClientProcInfo( int clientId ) {
    return server.getClientProcInfo(clientId);
  }
  /**
   * With this default, no client connection requires authentication.
   */
  protected boolean clientAuthenticationNeeded(InetAddress inetAddress) {
    return false;
  }

  public int getTraceLevel() {
    return server.getTraceLevel();
  }
  public String[] getMainArgs() {
    return server.getMainArgs();
  }
  
  /**
   * Reads the server's counters directly.
   */
  public int getSocketConnectionRequestCount() {
     return server.acceptedCount;
  }
  
  public int getBadSocketConnectionRequestCount() {
     return server.disconnectCount;
  }
}
