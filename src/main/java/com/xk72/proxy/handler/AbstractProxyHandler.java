/*
 * Base of connection handlers; it holds the shared ProxyContext, and handleConnection serves one
 * client connection.
 */
package com.xk72.proxy.handler;

import com.xk72.proxy.ClientConnection;

public abstract class AbstractProxyHandler {

   protected final ProxyContext context;

   protected AbstractProxyHandler(ProxyContext context) {
      this.context = context;
   }

   public abstract void handleConnection(ClientConnection clientConnection);
}
