package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class TransparentDenyTest extends ProxyTestSupport {

   @Test
   void transparentAllowedServesOriginFormByHost() throws Exception {
      Origin origin = new Origin(r -> r.contains("Upgrade") ? "HTTP/1.1 426 Upgrade Required\r\nContent-Length: 0\r\n\r\n" : ok("by host"));
      ProxyServer proxy = proxy(false, true, null);
      String host = "Host: 127.0.0.1:" + origin.port() + "\r\n";
      assertTrue(send(connect(proxy.getPort()), "GET /x HTTP/1.1\r\n" + host + "\r\n").endsWith("\n\nby host"));
      String printed = captureOutput(() -> send(connect(proxy.getPort()), "GET /x HTTP/1.1\r\n" + host + "Upgrade: websocket\r\n\r\n"));
      assertTrue(printed.contains("426 GET ws://127.0.0.1:" + origin.port() + "/x "), printed);
   }

   @Test
   void transparentModeIgnoresProxyFields() throws Exception {
      Origin origin = new Origin(r -> ok("by host"));
      ProxyServer proxy = proxy(true, false, null);
      Socket s = connect(proxy.getPort());
      String request = "GET /x HTTP/1.1\r\nHost: 127.0.0.1:" + origin.port() + "\r\nProxy-Connection: close\r\n\r\n";
      assertTrue(send(s, request).endsWith("\n\nby host"));
      assertTrue(send(s, request).endsWith("\n\nby host"));
      Socket tunnel = connect(proxy.getPort());
      write(tunnel, "CONNECT 127.0.0.1:" + echo() + " HTTP/1.1\r\n\r\n");
      assertArrayEquals("\u0001no reply line".getBytes(), roundTrip(tunnel, "\u0001no reply line".getBytes()));
      String error = send(connect(proxy.getPort()), "GET /x HTTP/1.1\r\nHost: nosuchhost.invalid\r\n\r\n");
      assertTrue(error.startsWith("HTTP/1.1 503 ") && error.contains("\nConnection: close\n"), error);
   }

   @Test
   void deniedRequestsAreDrainedAnswered403AndCloseWhenAsked() throws Exception {
      Origin origin = new Origin(r -> ok("allowed"));
      ProxyServer proxy = proxy(false, false, null, "localhost");
      String allowed = "GET http://127.0.0.1:" + origin.port() + "/ HTTP/1.1\r\n\r\n";
      Socket s = connect(proxy.getPort());
      for (String denied : new String[] { "GET http://localhost/ HTTP/1.1\r\n\r\n", "POST http://localhost/ HTTP/1.1\r\nContent-Length: 5\r\n\r\nbody!",
            "POST http://localhost/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nbody\r\n0\r\n\r\n" }) {
         String response = send(s, denied);
         assertTrue(response.startsWith("HTTP/1.1 403 Forbidden\n") && response.contains("denied by the proxy") && !response.contains("close"), response);
         assertTrue(send(s, allowed).endsWith("\n\nallowed"));
      }
      for (String closing : new String[] { "GET http://localhost/ HTTP/1.0\r\n\r\n", "GET http://localhost/ HTTP/1.1\r\nProxy-Connection: close\r\n\r\n", "CONNECT localhost:443 HTTP/1.1\r\n\r\n" }) {
         Socket c = connect(proxy.getPort());
         assertTrue(send(c, closing).contains("\nProxy-Connection: close\n"), closing);
         assertEquals(-1, c.getInputStream().read(), closing);
      }
   }
}
