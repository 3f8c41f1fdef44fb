/*
 * Checks HTTPS forwarding: the client sends an absolute https URL in plain text, and the proxy
 * opens the TLS connection to the origin itself. Origins use test keystores, one the JVM trusts
 * and one it does not, and a recording proxy exposes the TLS details on ended events.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SslTest extends ProxyTestSupport {

   /**
    * Host is fixed to localhost; the URL carries the real port.
    */
   private static String get(String url) {
      return "GET " + url + " HTTP/1.1\r\nHost: localhost\r\n\r\n";
   }

   @Test
   void httpsRequestIsForwardedOverTlsAndRecorded() throws Exception {
      // The origin answers with its own request line, which shows the proxy sent origin form over
      // TLS.
      Origin origin = tlsOrigin("/localhost.p12", r -> ok("secure " + r.substring(0, r.indexOf('\n'))));
      List<ProxyEvent> ended = new CopyOnWriteArrayList<>();
      Socket s = connect(recordingProxy(ended, false, null).getPort());
      assertTrue(send(s, get("https://localhost:" + origin.port() + "/path")).endsWith("\n\nsecure GET /path HTTP/1.1"));
      // Ended events come from a proxy thread after the response, so the test waits before reading
      // the list.
      Thread.sleep(200);
      ProxyEvent event = ended.get(0);
      // The event must report the negotiated suite and protocol and a nonzero handshake time.
      assertTrue(event.getCipherSuite().startsWith("TLS_") && event.getSslProtocol().startsWith("TLSv1") && event.getSslDuration() > 0);
   }

   @Test
   void tlsConnectionIsKeptForSameOriginAndReplacesPlainRemote() throws Exception {
      Origin plain = new Origin(r -> ok("plain"));
      Origin secure = tlsOrigin("/localhost.p12", r -> ok("secure"));
      Socket s = connect(proxy().getPort());
      assertTrue(send(s, get("http://127.0.0.1:" + plain.port() + "/")).endsWith("plain"));
      // On the same client, the https request replaces the plain remote with a TLS one, and the
      // next request to that origin reuses it.
      assertTrue(send(s, get("https://localhost:" + secure.port() + "/a")).endsWith("secure"));
      assertTrue(send(s, get("https://localhost:" + secure.port() + "/b")).endsWith("secure"));
      assertEquals(1, secure.connections.get());
   }

   @Test
   void untrustedOriginGets503AndFailedLine() throws Exception {
      Origin origin = tlsOrigin("/untrusted.p12", r -> ok("never"));
      Socket s = connect(proxy().getPort());
      // The handshake against the untrusted certificate fails: the client gets a 503, and the log
      // line starts with FAILED and names SSLHandshakeException.
      String printed = captureOutput(() -> assertTrue(send(s, get("https://localhost:" + origin.port() + "/")).startsWith("HTTP/1.1 503 ")));
      assertTrue(printed.startsWith("FAILED - GET https://localhost:" + origin.port() + "/ ") && printed.contains("SSLHandshakeException"), printed);
   }
}
