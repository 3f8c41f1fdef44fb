/*
 * An abstract subtype of RemoteConnection that only passes the context up; subclasses supply the
 * actual connection.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.ProxyContext;

/**
 * A remote connection that speaks HTTP/2; the handler only tests for this type.
 */
public abstract class Http2RemoteConnection extends RemoteConnection {

   protected Http2RemoteConnection(ProxyContext context) {
      super(context);
   }
}
