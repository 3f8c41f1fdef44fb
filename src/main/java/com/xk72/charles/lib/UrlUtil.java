/*
 * Builds java.net.URL objects from strings. For ws and wss, chosen by a prefix test that ignores
 * case, it passes a handler of its own, so parsing succeeds and the default port is 80 or 443. Any
 * other string uses the JDK's usual handler lookup.
 */
package com.xk72.charles.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Parses URLs, WebSocket ones too, which the JDK has no handler for.
 */
public class UrlUtil {

   private static final URLStreamHandler ws = new WebSocketHandler(80);
   private static final URLStreamHandler wss = new WebSocketHandler(443);

   private static class WebSocketHandler extends URLStreamHandler {

      private final int defaultPort;

      WebSocketHandler(int defaultPort) {
         this.defaultPort = defaultPort;
      }

      @Override
      protected int getDefaultPort() {
         return defaultPort;
      }

      @Override
      protected URLConnection openConnection(URL u) throws IOException {
         // URLs built with this handler serve only for parsing and port lookup; opening one always
         // fails.
         throw new IOException("WebSocket URLs are parsed only: " + u);
      }
   }

   public static URL toURL(String url) throws MalformedURLException {
      String lower = url.toLowerCase();
      return new URL(null, url, lower.startsWith("ws://") ? ws : lower.startsWith("wss://") ? wss : null);
   }

   public static int getDefaultPort(URL url) {
      // URL.getDefaultPort asks the URL's handler, so a wss URL gives 443 even when it names no
      // port.
      return url.getDefaultPort();
   }
}
