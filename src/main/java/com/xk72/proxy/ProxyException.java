/*
 * The checked base exception for proxy failures; it carries only a message.
 */
package com.xk72.proxy;

public class ProxyException extends Exception {

   public ProxyException(String message) {
      super(message);
   }
}
