/*
 * Provides shared infrastructure for the proxy tests: proxies on an ephemeral port, scripted HTTP
 * origins, echo servers, TLS contexts and client sockets, CONNECT tunnels, and a minimal HTTP
 * reader. Everything opened goes into one list that is closed after each test, in registration
 * order. Requests are written as ISO-8859-1 bytes. Responses come back with CR removed and bodies
 * decoded by length, chunks or end of stream, so assertions compare plain strings. Origin and echo
 * servers run one accepting thread plus one thread per connection, and their loops end when the
 * server socket is closed.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xk72.proxy.handler.ProxyContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;

/**
 * Runs proxies and origins on 127.0.0.1 and talks HTTP to them over raw sockets.
 */
public abstract class ProxyTestSupport {

   /**
    * Resources to close after the current test, in the order they were registered.
    */
   private final List<AutoCloseable> open = new ArrayList<>();

   @AfterEach
   void closeAll() throws Exception {
      // A close that throws stops the remaining closes and fails the test.
      for (AutoCloseable c : open)
         c.close();
   }

   /**
    * Returns its argument so a resource can be created, registered and used in one expression.
    */
   protected <T extends AutoCloseable> T closeLater(T c) {
      open.add(c);
      return c;
   }

   protected ProxyServer proxy(ProxyContext context) throws IOException {
      // Port 0 lets the OS choose; tests read the real port from getPort.
      ProxyServer proxy = new ProxyServer(context, 0);
      proxy.start();
      // A reference to the no-argument stop method fits AutoCloseable, so the proxy is stopped
      // after the test.
      closeLater(proxy::stop);
      return proxy;
   }

   protected ProxyServer proxy(boolean transparent, boolean transparentAllowed, String externalProxy, String... denied) throws IOException {
      return proxy(new ProxyContext(transparent, transparentAllowed, externalProxy, Arrays.asList(denied)));
   }

   protected ProxyServer proxy() throws IOException {
      // Default proxy: no transparent mode, no external proxy, nothing denied.
      return proxy(false, false, null);
   }

   protected Socket connect(int port) throws IOException {
      Socket s = closeLater(new Socket(InetAddress.getLoopbackAddress(), port));
      // A ten-second read timeout makes a stalled proxy fail the test with an exception instead of
      // hanging it.
      s.setSoTimeout(10000);
      return s;
   }

   protected static void write(Socket s, String text) throws IOException {
      // ISO-8859-1 maps each char below 256 to one byte, so the text gives exactly the bytes
      // written, binary ones included.
      s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
      s.getOutputStream().flush();
   }

   /**
    * Sends a request and reads one response: head, a blank line, the decoded body.
    */
   protected static String send(Socket s, String request) throws IOException {
      write(s, request);
      // The response to a HEAD request is read with no body, whatever its length fields say.
      return read(s.getInputStream(), request.startsWith("HEAD"));
   }

   /**
    * Reads a request or response; a response without length runs to EOF. Null at EOF.
    */
   protected static String read(InputStream in, boolean bodyless) throws IOException {
      StringBuilder head = new StringBuilder();
      String line;
      // Collects header lines up to the empty line; line returns null at end of stream, which also
      // ends the loop.
      while ((line = line(in)) != null && line.length() > 0)
         head.append(line).append('\n');
      // End of stream before a complete head means no message, which ends the Origin serve loop.
      if (line == null)
         return null;
      // Lowercasing lets names and values match in any case, while the returned head keeps its
      // original case.
      String h = head.toString().toLowerCase();
      boolean response = h.startsWith("http/");
      // For a response the status is the second word, e.g. "http/1.1 204 no content" gives 204;
      // requests get 0.
      int status = response ? Integer.parseInt(h.split(" ")[1]) : 0;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      int i = h.indexOf("content-length:");
      // HEAD responses and 1xx, 204 and 304 statuses carry no body even when a length field is
      // present.
      if (bodyless || status / 100 == 1 || status == 204 || status == 304) {
         // none
      } else if (h.contains("transfer-encoding: chunked")) {
         int size;
         // Each size line is hex, e.g. "1a" is 26 bytes; the CRLF after each chunk's data is
         // skipped, and a zero size ends the loop.
         while ((size = Integer.parseInt(line(in), 16)) > 0) {
            body.write(in.readNBytes(size));
            line(in);
         }
         // Consumes the empty line after the last chunk, assuming no trailer fields follow.
         line(in);
      } else if (i != -1) {
         // The offset 15 skips "content-length:"; the value runs to the end of that line, so
         // "content-length: 5" reads 5 bytes.
         body.write(in.readNBytes(Integer.parseInt(h.substring(i + 15, h.indexOf('\n', i)).trim())));
      } else if (response) {
         // A response with neither chunking nor length runs until the peer closes; a request
         // without them has no body.
         body.write(in.readAllBytes());
      }
      // The head already ends in a newline, so this adds the blank line between head and body.
      return head + "\n" + body.toString(StandardCharsets.ISO_8859_1);
   }

   /**
    * Reads one line byte by byte, dropping every CR; at end of stream it returns the partial text,
    * or null if nothing was read.
    */
   private static String line(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) != '\n') {
         if (c == -1)
            return sb.length() == 0 ? null : sb.toString();
         if (c != '\r')
            sb.append((char) c);
      }
      return sb.toString();
   }

   /**
    * Runs code with standard output captured and returns what it printed.
    */
   protected static String captureOutput(ThrowingRunnable code) throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      // Autoflush makes each println reach the buffer at once.
      System.setOut(new PrintStream(captured, true));
      try {
         code.run();
         // The pause lets proxy threads print lines for transactions that end after the client
         // already has its answer.
         Thread.sleep(500);
      } finally {
         // Restoring in finally keeps later output going to the real stream even when the code
         // throws.
         System.setOut(out);
      }
      return captured.toString();
   }

   protected interface ThrowingRunnable {
      void run() throws Exception;
   }

   /**
    * An HTTP origin: each request read (head and decoded body) is queued, answered by the
    * responder, and the connection is closed after an answer that says Connection: close. After a
    * 101 answer it sends back what it gets.
    */
   protected class Origin {

      final ServerSocket server;
      /**
       * Every request read, in arrival order, across all connections.
       */
      final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
      /**
       * Accepted connections, which tests use to check that the proxy reused a remote connection.
       */
      final AtomicInteger connections = new AtomicInteger();

      Origin(Function<String, String> responder) throws IOException {
         // Listens on loopback only, on an OS-chosen port with a backlog of 50.
         this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), responder);
      }

      Origin(ServerSocket server, Function<String, String> responder) {
         // Closing this socket after the test makes accept throw, which ends the accepting thread.
         this.server = closeLater(server);
         new Thread(() -> {
            try {
               while (true) {
                  Socket s = server.accept();
                  // Counted on accept, before any request, so a connection counts even if nothing
                  // is sent on it.
                  connections.incrementAndGet();
                  new Thread(() -> serve(s, responder)).start();
               }
            } catch (IOException e) {
               // closed
            }
         }).start();
      }

      private void serve(Socket s, Function<String, String> responder) {
         try (Socket socket = s) {
            String request;
            // Answers requests one after another on the same connection until read reports end of
            // stream.
            while ((request = read(socket.getInputStream(), false)) != null) {
               // Queued before answering, so a test holding a response can then poll the request
               // without a race.
               requests.add(request);
               String response = responder.apply(request);
               write(socket, response);
               if (response.startsWith("HTTP/1.1 101"))
                  socket.getInputStream().transferTo(socket.getOutputStream());
               // Matched against the raw response text, so only this exact spelling closes the
               // connection.
               if (response.contains("Connection: close"))
                  return;
            }
         } catch (IOException e) {
            // client gone
         }
      }

      int port() {
         return server.getLocalPort();
      }

      String nextRequest() throws InterruptedException {
         // Gives null if no request arrives within ten seconds.
         return requests.poll(10, TimeUnit.SECONDS);
      }

   }

   /**
    * A server that sends back what it gets; returns its port.
    */
   protected int echo() throws IOException {
      ServerSocket server = closeLater(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
      new Thread(() -> {
         try {
            while (true) {
               Socket s = server.accept();
               new Thread(() -> {
                  try (s) {
                     // Echoes bytes until the client closes its output, then closes the socket.
                     s.getInputStream().transferTo(s.getOutputStream());
                  } catch (IOException e) {
                     // client gone
                  }
               }).start();
            }
         } catch (IOException e) {
            // closed
         }
      }).start();
      return server.getLocalPort();
   }

   /**
    * TLS with a test keystore (localhost, 127.0.0.1) as key and trust; the JVM trusts
    * /localhost.p12, not /untrusted.p12.
    */
   protected static SSLContext tls(String keystore) throws Exception {
      // One PKCS12 store serves as both key material and trust anchors, so two ends built from the
      // same keystore trust each other.
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(ProxyTestSupport.class.getResourceAsStream(keystore), "changeit".toCharArray());
      KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
      keys.init(store, "changeit".toCharArray());
      TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
      trust.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
      return context;
   }

   protected Origin tlsOrigin(String keystore, Function<String, String> responder) throws Exception {
      return new Origin(tls(keystore).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), responder);
   }

   protected static SSLSocket tlsClient(Socket plain, String alpn) throws Exception {
      // Layers TLS over an already connected socket, such as a CONNECT tunnel; localhost is given
      // as the peer host, port 443 is only nominal, and autoClose true closes the plain socket
      // with the TLS one.
      SSLSocket s = (SSLSocket) tls("/localhost.p12").getSocketFactory().createSocket(plain, "localhost", 443, true);
      SSLParameters parameters = s.getSSLParameters();
      // Offers only the given ALPN protocol, e.g. "h2" or "http/1.1".
      parameters.setApplicationProtocols(new String[] { alpn });
      s.setSSLParameters(parameters);
      // Handshaking here makes failures surface at once and settles the negotiated protocol before
      // the socket is returned.
      s.startHandshake();
      return s;
   }

   protected Socket tunnel(int proxyPort, String target) throws IOException {
      Socket s = connect(proxyPort);
      write(s, "CONNECT " + target + " HTTP/1.1\r\n\r\n");
      // The CONNECT answer must be exactly this field-less HTTP/1.0 head; reading it as bodyless
      // consumes nothing after the blank line.
      assertEquals("HTTP/1.0 200 Connection established\n\n", read(s.getInputStream(), true));
      return s;
   }

   protected static byte[] roundTrip(Socket s, byte[] bytes) throws IOException {
      s.getOutputStream().write(bytes);
      // Blocks until as many bytes return as were sent, so it suits only peers that echo or relay
      // exactly.
      return s.getInputStream().readNBytes(bytes.length);
   }

   /**
    * A proxy whose ended transactions are kept in the list.
    */
   protected ProxyServer recordingProxy(List<ProxyEvent> ended, boolean transparent, String externalProxy, String... denied) throws IOException {
      // An anonymous subclass records each ended event before the normal handling;
      // transparent-allowed is always false here.
      return proxy(new ProxyContext(transparent, false, externalProxy, Arrays.asList(denied)) {
         @Override
         public void endTransaction(ProxyEvent event) {
            // Events arrive on proxy threads, so callers pass a thread-safe list such as
            // CopyOnWriteArrayList.
            ended.add(event);
            super.endTransaction(event);
         }
      });
   }

   protected static String ok(String body) {
      // Length counts chars, which equals bytes under ISO-8859-1, e.g. ok("hello") gives
      // Content-Length: 5.
      return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
   }

}
