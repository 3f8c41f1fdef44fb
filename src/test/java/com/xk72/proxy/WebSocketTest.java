package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketExtensions;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebSocketTest extends ProxyTestSupport {

   private static final String UPGRADED = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
         + "Sec-WebSocket-Extensions: permessage-deflate; client_max_window_bits\r\n\r\n\u00c1\u0005hello";

   private static String upgrade(String target) {
      return "GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n";
   }

   /**
    * A masked frame with a payload of length bytes, its length in 7, 16 or 64 bits.
    */
   private static byte[] frame(int first, int length) {
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(first);
      int extended = length < 126 ? 0 : length < 65536 ? 2 : 8;
      frame.write(0x80 | (extended == 0 ? length : extended == 2 ? 126 : 127));
      for (int i = extended - 1; i >= 0; i--)
         frame.write(i < 4 ? length >>> (8 * i) : 0);
      frame.writeBytes(new byte[] { 1, 2, 3, 4 });
      byte[] payload = new byte[length];
      Arrays.fill(payload, (byte) 'x');
      frame.writeBytes(payload);
      return frame.toByteArray();
   }

   @Test
   void framesOfEveryLengthFlowBothWaysUntilClose() throws Exception {
      Origin origin = new Origin(r -> UPGRADED);
      Socket s = connect(proxy().getPort());
      String printed = captureOutput(() -> {
         assertTrue(send(s, upgrade("http://127.0.0.1:" + origin.port() + "/ws")).startsWith("HTTP/1.1 101 "));
         assertEquals("\u00c1\u0005hello", new String(s.getInputStream().readNBytes(7), "ISO-8859-1"));
         for (byte[] frame : new byte[][] { frame(0x81, 2), frame(0x82, 300), frame(0x82, 70000) })
            assertArrayEquals(frame, roundTrip(s, frame));
         s.getOutputStream().write(frame(0x88, 0));
         s.getInputStream().readAllBytes();
      });
      assertTrue(printed.matches("101 GET http://127.0.0.1:" + origin.port() + "/ws \\d+ bytes up \\d+ bytes down, messages 3 up 4 down\\R"), printed);
   }

   @Test
   void upgradeInsideTunnelIsWebSocketTransaction() throws Exception {
      Origin origin = new Origin(r -> UPGRADED);
      String printed = captureOutput(() -> {
         Socket s = tunnel(proxy().getPort(), "127.0.0.1:" + origin.port());
         assertTrue(send(s, upgrade("/ws")).startsWith("HTTP/1.1 101 "));
         s.getInputStream().readNBytes(7);
         s.close();
      });
      assertTrue(printed.startsWith("101 GET ws://127.0.0.1:" + origin.port() + "/ws "), printed);
   }

   @Test
   void refusedUpgradeIsPassedOnAndCloses() throws Exception {
      Origin origin = new Origin(r -> "HTTP/1.1 403 Forbidden\r\nContent-Length: 2\r\n\r\nno");
      Socket s = connect(proxy().getPort());
      assertEquals("HTTP/1.1 403 Forbidden\nContent-Length: 2\nConnection: close\n\nno", send(s, upgrade("http://127.0.0.1:" + origin.port() + "/ws")));
      assertEquals(-1, s.getInputStream().read());
   }

   @Test
   void extensionsAreParsedWithTheirParameters() {
      WebSocketExtension[] extensions = WebSocketExtensions.parse(new String[] { "permessage-deflate; client_max_window_bits, x-other; a=\"1\"" });
      assertEquals("permessage-deflate", extensions[0].getName());
      assertEquals(Collections.singletonMap("client_max_window_bits", null), extensions[0].getParameters());
      assertEquals(Map.of("a", "1"), extensions[1].getParameters());
      assertEquals(0, WebSocketExtensions.parse(null).length);
   }
}
