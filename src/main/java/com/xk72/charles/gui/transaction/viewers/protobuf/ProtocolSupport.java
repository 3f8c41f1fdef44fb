/*
 * Maps the URL schemes the proxy forwards to their default ports: http and ws use 80, https and
 * wss use 443. Matching is case sensitive, so "HTTP" is unsupported and getDefaultPort throws for
 * it.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.proxy.http.HttpUtils;

/**
 * The URL schemes the proxy forwards.
 */
public class ProtocolSupport {

   public static boolean isSupportedProtocol(String protocol) {
      return "http".equals(protocol) || "https".equals(protocol) || "ws".equals(protocol) || "wss".equals(protocol);
   }

   public static int getDefaultPort(String protocol) throws HttpUtils.UnsupportedProtocolException {
      if ("http".equals(protocol) || "ws".equals(protocol))
         return 80;
      if ("https".equals(protocol) || "wss".equals(protocol))
         return 443;
      throw new HttpUtils.UnsupportedProtocolException(protocol);
   }
}
