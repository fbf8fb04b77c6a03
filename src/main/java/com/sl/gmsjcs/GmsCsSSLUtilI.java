/*
 * Declares how a TLS socket is obtained: set the trace verbosity, then wrap or open a socket in
 * client or server mode, optionally requiring client authentication.
 */
package com.sl.gmsjcs;

import java.io.IOException;
import java.net.Socket;

interface GmsCsSSLUtilI {
   void setTraceLevel(int traceLevel);
   Socket createSocket(Socket socket, String host, int port, boolean useClientMode, boolean needClientAuth)
         throws IOException;
}
