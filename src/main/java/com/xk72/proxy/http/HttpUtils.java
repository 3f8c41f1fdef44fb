/*
 * Holds the exception for an unsupported protocol, which quotes the protocol's name in its
 * message.
 */
package com.xk72.proxy.http;

public class HttpUtils {

   public static class UnsupportedProtocolException extends Exception {

      public UnsupportedProtocolException(String protocol) {
         super("Unsupported protocol \"" + protocol + "\"");
      }
   }
}
