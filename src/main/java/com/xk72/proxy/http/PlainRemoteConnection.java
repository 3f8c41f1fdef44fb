/*
 * Adds nothing to RemoteConnection but passing the context up, giving plain TCP connections a type
 * of their own.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.ProxyContext;

/**
 * A plain TCP connection to the remote host.
 */
public class PlainRemoteConnection extends RemoteConnection {

   public PlainRemoteConnection(ProxyContext context) {
      super(context);
   }
}
