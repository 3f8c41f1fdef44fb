/*
 * Holds what WebSocketExtensions.parse reads from one extension; the constructor keeps the map it
 * is given, which parse fills in header order.
 */
package com.xk72.proxy.websocket;

import java.util.Map;

/**
 * One negotiated extension of a WebSocket connection, with its parameters (null for a parameter
 * without a value).
 */
public class WebSocketExtension {

   private final String name;
   private final Map<String, String> parameters;

   public WebSocketExtension(String name, Map<String, String> parameters) {
      this.name = name;
      this.parameters = parameters;
   }

   public String getName() {
      return name;
   }

   public Map<String, String> getParameters() {
      return parameters;
   }
}
