/*
 * A ProxyException for aborted transactions that carries only a message.
 */
package com.xk72.proxy;

public class ProxyAbortException extends ProxyException {

   public ProxyAbortException(String message) {
      super(message);
   }
}
