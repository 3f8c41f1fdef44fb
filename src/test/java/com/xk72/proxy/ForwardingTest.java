/*
 * Exercises the proxy's plain-HTTP forwarding end to end. Each test starts an origin and a proxy
 * on the loopback interface through ProxyTestSupport and writes raw request text to a client
 * socket. It then checks the response as read back by send, which drops carriage returns and
 * decodes chunked bodies. The tests cover the command-line launch, request-target rewriting, body
 * framing, keep-alive reuse of remote connections, closing rules, the one-line transaction log,
 * 503 reasons and shutdown. Every socket and server is registered for closing after each test, so
 * tests share no state.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ForwardingTest extends ProxyTestSupport {

   private static String get(String url, String... fields) {
      return "GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + String.join("", fields) + "\r\n";
   }

   @Test
   void startCommandListensPrintsPortAndStopsOnSignal() throws Exception {
      Origin origin = new Origin(r -> ok("hello"));
      // Runs the proxy's main class in a separate JVM with the test's own classpath; port 0 lets
      // the OS pick a free port, which is learned only from the first printed line.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.xk72.proxy.ProxyServer", "--port", "0").start();
      try {
         String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
         assertTrue(line.matches("Proxy listening on port \\d+"), line);
         // Stripping every non-digit from "Proxy listening on port 51234" leaves 51234; this
         // relies on the line holding no other digits, which the previous assertion checks.
         Socket s = connect(Integer.parseInt(line.replaceAll("\\D", "")));
         assertTrue(send(s, get("http://127.0.0.1:" + origin.port() + "/")).endsWith("\n\nhello"));
      } finally {
         // destroy asks the process to terminate; the wait after the finally block checks that the
         // proxy really exits on that signal within ten seconds.
         p.destroy();
      }
      assertTrue(p.waitFor(10, TimeUnit.SECONDS));
   }

   @Test
   void plainRequestReachesOriginInOriginFormAndAnswerReturns() throws Exception {
      Origin origin = new Origin(r -> "HTTP/1.1 200 OK\r\nX-Origin: yes\r\nContent-Length: 5\r\n\r\nhello");
      Socket s = connect(proxy().getPort());
      String response = send(s, get("http://127.0.0.1:" + origin.port() + "/path?q=1"));
      // The origin must see origin form: scheme, host and port are removed from the target while
      // path and query stay.
      assertTrue(origin.nextRequest().startsWith("GET /path?q=1 HTTP/1.1\n"));
      // send turns CRLF into LF, so the expected text uses bare newlines; the origin's own field
      // must pass through unchanged.
      assertEquals("HTTP/1.1 200 OK\nX-Origin: yes\nContent-Length: 5\n\nhello", response);
   }

   @Test
   void bodiesAreFramedByLengthChunksOrEndOfStream() throws Exception {
      // Picks an answer by request line: a chunked body, a body ended by closing, a bodiless 204,
      // a 304 whose Content-Length carries no bytes, a HEAD answer with a length but no body, and
      // otherwise an echo of the decoded request body.
      Origin origin = new Origin(r -> r.startsWith("GET /chunked") ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"
            : r.startsWith("GET /eof") ? "HTTP/1.0 200 OK\r\nConnection: close\r\n\r\nto the end"
            : r.startsWith("GET /204") ? "HTTP/1.1 204 No Content\r\n\r\n"
            : r.startsWith("GET /304") ? "HTTP/1.1 304 Not Modified\r\nContent-Length: 9\r\n\r\n"
            : r.startsWith("HEAD") ? "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n"
            : ok(r.substring(r.indexOf("\n\n") + 2)));
      String base = "http://127.0.0.1:" + origin.port();
      Socket s = connect(proxy().getPort());
      // All requests share one client socket, so each framing must be consumed exactly; a
      // miscounted body would shift every later response.
      assertTrue(send(s, get(base + "/chunked")).endsWith("\n\nabcde"));
      assertTrue(send(s, get(base + "/204")).endsWith("No Content\n\n"));
      // The 304 keeps its Content-Length of 9 yet sends nothing; a proxy waiting for nine bytes
      // would stall the next request.
      assertTrue(send(s, get(base + "/304")).endsWith("Content-Length: 9\n\n"));
      assertTrue(send(s, "HEAD " + base + "/ HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("Content-Length: 9\n\n"));
      assertTrue(send(s, "POST " + base + "/ HTTP/1.1\r\nContent-Length: 7\r\n\r\nby size").endsWith("\n\nby size"));
      // The chunks "in" (2) and " chunks" (7) must reach the origin decoded, and it echoes "in
      // chunks".
      assertTrue(send(s, "POST " + base + "/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nin\r\n7\r\n chunks\r\n0\r\n\r\n").endsWith("\n\nin chunks"));
      // The /eof answer has no length and is read to end of stream, so it must come last; the
      // proxy then closes the client, which the -1 read checks.
      assertTrue(send(s, get(base + "/eof")).endsWith("\n\nto the end"));
      assertEquals(-1, s.getInputStream().read());
   }

   @Test
   void keptAliveClientReusesRemoteForSameOriginOnly() throws Exception {
      Origin first = new Origin(r -> ok("one"));
      Origin second = new Origin(r -> ok("two"));
      Socket s = connect(proxy().getPort());
      send(s, get("http://127.0.0.1:" + first.port() + "/a"));
      send(s, get("http://127.0.0.1:" + first.port() + "/b"));
      // Two requests to the same origin over one kept-alive client connection must share a single
      // remote connection.
      assertEquals(1, first.connections.get());
      // Switching origin opens a new remote connection, and the answer must come from the second
      // origin.
      assertTrue(send(s, get("http://127.0.0.1:" + second.port() + "/c")).endsWith("two"));
      assertEquals(1, second.connections.get());
   }

   @Test
   void clientConnectionClosesForHttp10AndCloseFields() throws Exception {
      Origin origin = new Origin(r -> ok("x"));
      ProxyServer proxy = proxy();
      String url = "http://127.0.0.1:" + origin.port() + "/";
      // Three ways to ask for closing: an HTTP/1.0 request, Connection: close and
      // Proxy-Connection: close; each gets a fresh socket because the previous one is expected to
      // be closed.
      for (String request : new String[] { "GET " + url + " HTTP/1.0\r\n\r\n", get(url, "Connection: close\r\n"), get(url, "Proxy-Connection: close\r\n") }) {
         Socket s = connect(proxy.getPort());
         assertTrue(send(s, request).endsWith("\n\nx"));
         assertEquals(-1, s.getInputStream().read(), request);
      }
   }

   @Test
   void eachTransactionPrintsOneLine() throws Exception {
      Origin origin = new Origin(r -> ok("hello"));
      Socket s = connect(proxy().getPort());
      String url = "http://127.0.0.1:" + origin.port() + "/x";
      // captureOutput pauses after the send so the log line, printed on a proxy thread, is caught.
      String printed = captureOutput(() -> send(s, get(url)));
      // The line holds status, method, full URL and byte counts each way, and \R demands exactly
      // one line terminator at the end.
      assertTrue(printed.matches("200 GET " + url + " \\d+ bytes up \\d+ bytes down\\R"), printed);
   }

   @Test
   void errorResponsesGiveTheReason() throws Exception {
      ProxyServer proxy = proxy();
      int closed;
      // Binding and at once releasing a server socket gives a port that is very likely unbound,
      // for the refused-connection case.
      try (ServerSocket free = new ServerSocket(0)) {
         closed = free.getLocalPort();
      }
      // Each case pairs a request with text the 503 must contain: an unresolvable .invalid host, a
      // refused connection, a non-HTTP scheme, and an origin-form target while transparent mode is
      // off.
      String[][] cases = {
            { get("http://nosuchhost.invalid/"), "could not resolve the host name." },
            { get("http://127.0.0.1:" + closed + "/"), "could not connect to the remote host" },
            { get("ftp://127.0.0.1/x"), "Unsupported protocol \"ftp\"" },
            { get("/x"), "Consider enabling Transparent proxying" } };
      for (String[] c : cases) {
         // A fresh client per case, since every error response tells the client to close.
         String response = send(connect(proxy.getPort()), c[0]);
         assertTrue(response.startsWith("HTTP/1.1 503 ") && response.contains("Proxy-Connection: close") && response.contains(c[1]), response);
      }
   }

   @Test
   void stopClosesIdleConnectionsAndListening() throws Exception {
      Origin origin = new Origin(r -> ok("x"));
      ProxyServer proxy = proxy();
      Socket s = connect(proxy.getPort());
      send(s, get("http://127.0.0.1:" + origin.port() + "/"));
      long start = System.currentTimeMillis();
      // stop must close the idle kept-alive client at once: the read gives -1 and the whole check
      // takes under two seconds.
      proxy.stop();
      assertEquals(-1, s.getInputStream().read());
      assertTrue(System.currentTimeMillis() - start < 2000);
      // Gives the listening socket time to close before the refused connect is checked.
      Thread.sleep(200);
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", proxy.getPort()).close());
   }
}
