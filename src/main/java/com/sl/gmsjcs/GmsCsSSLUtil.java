/*
 * Creates SSL sockets, either layered over an existing socket or newly connected to a host and
 * port, in client or server mode. Without client authentication it removes the "anon" entry from
 * the JVM-wide jdk.tls.disabledAlgorithms property and enables anonymous cipher suites the socket
 * supports but has not enabled. With authentication it runs the handshake on the calling thread
 * and waits on a HandshakeListener, which reports success through fields shared under its monitor.
 * On the server side, when GmsServer.CLIENT_CERT_MUST_MATCH_HOSTNAME is set, the listener also
 * matches a certificate CN to the peer's hostname or IP address.
 */
package com.sl.gmsjcs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

class GmsCsSSLUtil implements GmsCsSSLUtilI {

   private int traceLevel = 0;

   @Override
   public void setTraceLevel(int traceLevel) {
      this.traceLevel = traceLevel;
   }

   /**
    * Passes IOExceptions through unchanged and wraps any other Throwable in an IOException with it
    * as the cause, so callers handle one exception type; a null return still means authentication
    * failed.
    */
   @Override
   public Socket createSocket(Socket socketSc, String client_hostname, int client_port, boolean useClientMode, 
         boolean needClientAuth) throws IOException {
      try {
       return _createSocket(socketSc, client_hostname, client_port, useClientMode, needClientAuth);
      }
      catch(Throwable t) {
         if( t instanceof IOException)
            throw (IOException)t;
         IOException e = new IOException(t.getMessage());
         e.initCause(t);
         throw e;
      }
   }

   private Socket _createSocket(Socket socketSc, String client_hostname, int client_port, boolean useClientMode, 
         boolean needClientAuth) throws IOException {
      // Security.setProperty changes the setting for the whole JVM, so this affects every later
      // TLS use in the process, not only this socket.
      if( !needClientAuth )
         undisableAnonCiphers();
      SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      SSLSocket sslSocket;
      // The true argument is autoClose, so closing the SSL socket also closes socketSc.
      if( socketSc != null )
         sslSocket =(SSLSocket) sslFactory.createSocket(socketSc, client_hostname, client_port, true);
      else
         sslSocket =(SSLSocket) sslFactory.createSocket(client_hostname, client_port);
      //enable anon ciphers for unauthenticated connections
      String disabledCiphers[];
      // A null result means no anonymous suite is supported or all are already enabled, and the
      // enabled list is then left as it is.
      if( !needClientAuth && ((disabledCiphers =  getUnenabledAnonCiphers(
            sslSocket.getSupportedCipherSuites(), sslSocket.getEnabledCipherSuites())) != null ))
            sslSocket.setEnabledCipherSuites(disabledCiphers);
      
      if( traceLevel > 0) {
         System.out.println("created SSL socket "+client_hostname+":"+client_port);
      }

      // The listener is registered before startHandshake so the completion event cannot arrive
      // before anyone is listening for it.
      HandshakeListener l = this.new HandshakeListener();
      sslSocket.addHandshakeCompletedListener(l);
      
      sslSocket.setUseClientMode(useClientMode);
      // Client certificates are demanded only in server mode; in client mode authentication
      // instead means the server certificate is checked against client_hostname.
      if( !useClientMode && needClientAuth )
         sslSocket.setNeedClientAuth(true);
      if( useClientMode && needClientAuth ) { //the server's certificate must name the host connected to
         SSLParameters params = sslSocket.getSSLParameters();
         params.setEndpointIdentificationAlgorithm("HTTPS");
         sslSocket.setSSLParameters(params);
      }

      if( needClientAuth ) {
         Throwable caught = null;
         // Holding the listener's monitor means notifyCaller, which synchronizes on the same
         // object, can only run once wait releases it, so its notify is not lost.
         synchronized( l ) {
            while( !l.done  ) {
               try {
                  
                  l.succeeded = false;
                  int t = sslSocket.getSoTimeout();
                  // Bounds the handshake reads to 30 seconds; the caller's timeout is put back
                  // after a successful wait.
                  sslSocket.setSoTimeout(30000);
                  
                  sslSocket.startHandshake();
                  // Waits with no time limit for notifyCaller, which also sets done and ends the
                  // loop.
                  l.wait();
                  
                  sslSocket.setSoTimeout(t);
               }
               catch (SocketTimeoutException ste) {
                  caught = ste;
                  l.done = true;
               }
               catch (Throwable t) {
                  caught = t;
                  l.done = true;
               }
            }
         }
         // Failure is reported by returning null, not by throwing.
         if( !l.succeeded ) {
            String msg = "SSL authentication failed for connection "+client_hostname+":"+client_port;
            if( caught != null )
               msg += ": "+caught;
            System.out.println(msg);
            return null;
         }
      }

      return sslSocket;
   }

   /**
    * Carries the result from the thread that delivers handshakeCompleted back to the thread
    * waiting in _createSocket; done is volatile because the loop reads it.
    */
   private class HandshakeListener implements HandshakeCompletedListener {
      boolean succeeded = false;
      volatile boolean done = false;

      private synchronized void notifyCaller(boolean how) {
         succeeded = how;
         done = true;
         notify();
      }

      @Override
      public void handshakeCompleted(HandshakeCompletedEvent event) {
         if( traceLevel > 0 )
            System.out.println("cipher="+event.getCipherSuite());

         SSLSocket sslSocket ;
         // A missing socket counts as a failed handshake.
         if ((sslSocket = event.getSocket()) == null) {
            notifyCaller(false);
            return;
         }

         // In client mode success just means the socket is still connected.
         if( sslSocket.getUseClientMode() )  { //client side: with certificates, the handshake checked the host
            notifyCaller(sslSocket.isConnected());
            return;
         }
         if( !GmsServer.CLIENT_CERT_MUST_MATCH_HOSTNAME ) {//check only if configured to do so
            notifyCaller(sslSocket.isConnected());
            return;
         }

         // Stays false if any step throws, for example when the peer sent no certificate, and
         // finally reports whatever value it holds.
         boolean authenticated = false;
         try {
            InetAddress iNetAddress = sslSocket.getInetAddress();
            String hostname = iNetAddress.getHostName();
            String ipaddress = iNetAddress.getHostAddress();
            X509Certificate[] x509certs = event.getPeerCertificateChain();
            if( x509certs != null ) 
               for ( X509Certificate certX509 : x509certs) {
                  if( traceLevel > 1 ) {
                     System.out.println("certX509="+certX509.toString());
                     java.security.Principal p = certX509.getIssuerDN();
                     System.out.println("IssuerDN="+p);
                     p = certX509.getSubjectDN();
                     System.out.println("SubjectDN="+p);
                     String name = p.getName();
                     System.out.println("SubjectDN name="+name);
                  }

                  // Every certificate in the chain is tried, not only the first, and the first
                  // matching CN accepts the client.
                  authenticated = checkClient(certX509.getSubjectDN().getName(), hostname, ipaddress);
                  if( authenticated )
                     break;
               }
            if( !authenticated ) {
               // The connection is closed when no certificate CN matches the peer's name or
               // address.
               event.getSocket().close();
               System.out.println("client hostname/address "+iNetAddress.getHostName()+"/"+iNetAddress.getHostAddress()+
                     " doesn't match client's certificate CN");
            }

         }
         catch( Exception ex ) {
         }
         finally {
            notifyCaller(authenticated);
         }
      }
      /**
       * For "CN=host1,O=Org" the parts are "CN=host1" and "O=Org", so "host1" is compared
       * case-insensitively with hostname and ipaddress; parts are not trimmed, so " CN=host1"
       * after a space does not match.
       */
      private boolean checkClient(String subjectDN, String hostname, String ipaddress) {
         if( subjectDN == null )
            return false;
         String s[] = subjectDN.split(",");
         for(String v : s) {
            if( v.startsWith("CN=") ) {
               String cn = v.substring(3);
               if( cn.equalsIgnoreCase(hostname) || cn.equalsIgnoreCase(ipaddress))
                  return true; //cn is verified
            }
         }
         return false;
      }
   }

   //note: create list of unenabled anon ciphers
   //      return null if no anon ciphers are found or all are enabled
   private static String[] getUnenabledAnonCiphers(String[] supported, String[] enabled) {
      ArrayList unenabledAnonList = new ArrayList();

      // A suite counts as anonymous when its name contains "_anon", and each one is checked
      // against the whole enabled list.
      for(int i = 0; i < supported.length; i++) {
         String cipher = supported[i];
         if( cipher.indexOf("_anon") >= 0 ) {
            boolean enabledCipher = false;
            for(int j = 0; !enabledCipher && j < enabled.length; j++)
               enabledCipher = cipher.equals(enabled[j]);
            if( !enabledCipher )
               unenabledAnonList.add(cipher);
         }
      }

      if( unenabledAnonList.size() == 0 )
         return null;

      // Converts the raw list to a String array of exactly the collected size.
      String[] postfixList = (String[])unenabledAnonList.toArray(new String[unenabledAnonList.size()]);
      return postfixList;
   }

   private static void undisableAnonCiphers() {
      String disabledAlgorithms_name = "jdk.tls.disabledAlgorithms";
      String disabledAlgorithms;
      try{
         disabledAlgorithms = Security.getProperty(disabledAlgorithms_name);
      }
      catch(SecurityException e) {
         System.out.println("can't get disabledAlgorithms");
         return;
      }
      // Returns with no change when the property is unset or has no "anon" text at all.
      if( disabledAlgorithms == null || disabledAlgorithms.indexOf("anon") < 0 )
         return;
      //algorithm is given as comma separated list
      String[] algs = disabledAlgorithms.split(",");
      StringBuilder newDisabledAlgorithms = new StringBuilder();
      // For "SSLv3, RC4, anon, NULL" the result is "SSLv3, RC4, NULL"; only entries equal to
      // "anon" after trimming are dropped, so longer names that contain it are kept.
      for(int i = 0; i < algs.length; i++) {
         String alg = algs[i].trim();
         //add to algorithms list only non anon ciphers
         if( !alg.equals("anon") ) {
            if( newDisabledAlgorithms.length() > 0 )
               newDisabledAlgorithms.append(", ");
            newDisabledAlgorithms.append(alg);
         }
      }
      String s = newDisabledAlgorithms.toString();
      try {
         Security.setProperty(disabledAlgorithms_name, s);
      }
      catch(SecurityException ee) {
         // On failure the property keeps its old value and only a message is printed.
         System.out.println("can't set disabledAlgorithms");
      }
   }

}
