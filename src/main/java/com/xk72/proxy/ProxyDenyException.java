/*
 * Thrown by RemoteConnection.connect when the target host is on the deny list.
 */
package com.xk72.proxy;

public class ProxyDenyException extends ProxyException {

   public ProxyDenyException(String message) {
      super(message);
   }
}
