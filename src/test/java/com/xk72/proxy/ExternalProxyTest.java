/*
 * Starts proxy B, with optional denied hosts, and proxy A, which sends everything to B. The tests
 * then send through A a plain request, CONNECT tunnels, a CONNECT that B refuses, and requests
 * whose external proxy cannot be reached or resolved, checking each reply.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * Proxy A sends everything on to proxy B.
 */
class ExternalProxyTest extends ProxyTestSupport {

   private int chained(String... deniedByB) throws Exception {
      // B is built first, so its port can be given to A as the host and port of its external
      // proxy.
      return proxy(false, false, "127.0.0.1:" + proxy(false, false, null, deniedByB).getPort()).getPort();
   }

   @Test
   void plainRequestGoesThroughExternalProxy() throws Exception {
      Origin origin = new Origin(r -> ok("via B"));
      // The request line carries the full URL, as a client sends it to a proxy.
      String response = send(connect(chained()), "GET http://127.0.0.1:" + origin.port() + "/x HTTP/1.1\r\nHost: x\r\n\r\n");
      assertTrue(response.endsWith("\n\nvia B"), response);
      // The origin receives only the path form, so the full URL is gone by the time the request
      // leaves B.
      assertTrue(origin.nextRequest().startsWith("GET /x HTTP/1.1\n"));
   }

   @Test
   void connectIsSentOnForRawAndHttpTunnels() throws Exception {
      int a = chained();
      Origin origin = new Origin(r -> ok("inside"));
      // A raw tunnel to an echo server returns exactly the bytes sent.
      assertArrayEquals("raw".getBytes(), roundTrip(tunnel(a, "127.0.0.1:" + echo()), "raw".getBytes()));
      Socket s = tunnel(a, "127.0.0.1:" + origin.port());
      // Two requests on one tunnel show that it stays open after a response.
      assertTrue(send(s, "GET /in HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("\n\ninside"));
      assertTrue(send(s, "GET /again HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("\n\ninside"));
   }

   @Test
   void refusedConnectIsRelayedAndTheNextConnectIsSentOn() throws Exception {
      // B denies localhost, so B refuses the CONNECT below and A must pass on the 403.
      Socket s = connect(chained("localhost"));
      String refusal = send(s, "CONNECT localhost:443 HTTP/1.1\r\n\r\n");
      assertTrue(refusal.startsWith("HTTP/1.1 403 Forbidden\nContent-Type: text/plain; charset=utf-8\n") && refusal.contains("denied by the proxy"), refusal);
      // The same client socket then opens a new tunnel, which still has to reach B.
      write(s, "CONNECT 127.0.0.1:" + echo() + " HTTP/1.1\r\n\r\n");
      assertEquals("HTTP/1.0 200 Connection established\n\n", read(s.getInputStream(), true));
      assertArrayEquals("again".getBytes(), roundTrip(s, "again".getBytes()));
   }

   @Test
   void unreachableExternalProxyGives503() throws Exception {
      int closed;
      // Binding port 0 and closing the socket leaves a port with nothing listening, so connecting
      // to it fails.
      try (ServerSocket free = new ServerSocket(0)) {
         closed = free.getLocalPort();
      }
      String request = "GET http://127.0.0.1:1/ HTTP/1.1\r\n\r\n";
      assertTrue(send(connect(proxy(false, false, "127.0.0.1:" + closed).getPort()), request).contains("could not connect to the external proxy"));
      // The .invalid top-level domain is reserved and never resolves, which gives the name
      // resolution message.
      assertTrue(send(connect(proxy(false, false, "nosuchhost.invalid:8888").getPort()), request).contains("could not resolve the host name of the external proxy"));
   }
}
