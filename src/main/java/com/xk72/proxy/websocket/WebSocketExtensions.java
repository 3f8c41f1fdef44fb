/*
 * Turns Sec-WebSocket-Extensions values into WebSocketExtension objects in the order they appear,
 * returning an empty array for null input.
 */
package com.xk72.proxy.websocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketExtensions {

   /**
    * Parses Sec-WebSocket-Extensions values: comma-separated extensions, each a name followed by
    * ;-separated parameters.
    */
   public static WebSocketExtension[] parse(String[] headers) {
      List<WebSocketExtension> extensions = new ArrayList<WebSocketExtension>();
      if (headers != null) {
         for (String header : headers) {
            // Every comma splits; e.g. "permessage-deflate; client_max_window_bits" gives one
            // extension with that parameter mapped to null.
            for (String extension : header.split(",")) {
               String[] parts = extension.split(";");
               Map<String, String> parameters = new LinkedHashMap<String, String>();
               for (int i = 1; i < parts.length; i++) {
                  int eq = parts[i].indexOf('=');
                  // Names and values are trimmed and quotes removed from values, e.g. x="15" maps
                  // x to 15; a later duplicate parameter replaces the earlier one.
                  parameters.put((eq == -1 ? parts[i] : parts[i].substring(0, eq)).trim(), eq == -1 ? null : parts[i].substring(eq + 1).trim().replace("\"", ""));
               }
               // Empty entries, such as one after a trailing comma, are skipped.
               if (parts[0].trim().length() > 0)
                  extensions.add(new WebSocketExtension(parts[0].trim(), parameters));
            }
         }
      }
      return extensions.toArray(new WebSocketExtension[extensions.size()]);
   }
}
