package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.lib.BNFParser;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.io.HttpInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class TunnelTest extends ProxyTestSupport {

   @Test
   void rawTunnelCarriesTlsAndPrintsItsLine() throws Exception {
      Origin origin = tlsOrigin("/localhost.p12", r -> ok("page"));
      ProxyServer proxy = proxy();
      String printed = captureOutput(() -> {
         Socket s = tlsClient(tunnel(proxy.getPort(), "127.0.0.1:" + origin.port()), "http/1.1");
         assertTrue(send(s, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n").endsWith("\n\npage"));
         s.close();
      });
      assertTrue(printed.matches("(?s).*- CONNECT 127.0.0.1:" + origin.port() + " [1-9]\\d{2,} bytes up [1-9]\\d{2,} bytes down\n.*"), printed);
   }

   @Test
   void requestsInsideTunnelAreTransactionsOfTheirOwn() throws Exception {
      Origin origin = new Origin(r -> ok(r.substring(0, r.indexOf(' ', 4))));
      List<ProxyEvent> ended = new CopyOnWriteArrayList<>();
      ProxyServer proxy = recordingProxy(ended, false, null);
      Socket s = tunnel(proxy.getPort(), "127.0.0.1:" + origin.port());
      assertTrue(send(s, "GET /a HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n").endsWith("\n\nGET /a"));
      assertTrue(send(s, "GET /b?c HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("\n\nGET /b?c"));
      assertEquals("GET /a HTTP/1.1\nHost: x\n\n", origin.nextRequest());
      assertEquals(1, origin.connections.get());
      Thread.sleep(200);
      assertEquals("[GET http://127.0.0.1:" + origin.port() + "/a, GET http://127.0.0.1:" + origin.port() + "/b?c]", ended.toString());
      assertEquals(List.of("Removed invalid header: Proxy-Connection: keep-alive"), ended.get(0).getAttribute("com.xk72.charles.NOTES"));
   }

   @Test
   void prefaceBinaryAndNonRequestBytesAreTunnelledRaw() throws Exception {
      ProxyServer proxy = proxy();
      int echo = echo();
      for (String sent : new String[] { "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\nframes", "\u0016\u0003\u0001binary", "hello there\n", "GET/x\r\n\r\n" }) {
         byte[] bytes = sent.getBytes(StandardCharsets.ISO_8859_1);
         assertArrayEquals(bytes, roundTrip(tunnel(proxy.getPort(), "127.0.0.1:" + echo), bytes), sent);
      }
   }

   @Test
   void remoteFirstBytesAreRecordedAndLeftInTheStream() throws Exception {
      HttpInputStream in = new HttpInputStream(new ByteArrayInputStream("220 ready\r\n".getBytes()));
      ProxyEvent event = new ProxyEvent(null);
      BNFParser.parse(in, event);
      assertEquals("220 ready\r\n", new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength()));
      assertEquals("220 ready\r\n", new String(in.readAllBytes()));
   }

   @Test
   void stopLetsTunnelRunUntilClientIsIdle() throws Exception {
      ProxyServer proxy = proxy();
      Socket s = tunnel(proxy.getPort(), "127.0.0.1:" + echo());
      assertEquals("one", new String(roundTrip(s, "one".getBytes())));
      proxy.stop();
      assertEquals("two", new String(roundTrip(s, "two".getBytes())));
      assertEquals(-1, s.getInputStream().read());
   }

   @Test
   void http2ClientConnectionIsRelayedToRemote() throws Exception {
      ProxyContext context = new ProxyContext(false, false, null, List.of());
      ServerSocket listener = closeLater(new ServerSocket(0));
      new Thread(() -> {
         try {
            Socket socket = listener.accept();
            new HttpProxyHandler(context) {
               @Override
               public ClientConnection upgradeClientConnection(ConnectRemoteConnection remote, ProxyEvent event, ClientConnection client) throws IOException {
                  try {
                     SSLSocket ssl = (SSLSocket) tls("/localhost.p12").getSocketFactory().createSocket(socket, null, true);
                     SSLParameters parameters = ssl.getSSLParameters();
                     parameters.setApplicationProtocols(new String[] { "h2" });
                     ssl.setSSLParameters(parameters);
                     return new ClientConnection(ssl);
                  } catch (Exception e) {
                     throw new IOException(e);
                  }
               }
            }.handleConnection(new ClientConnection(socket));
         } catch (IOException e) {
            // test ends
         }
      }).start();
      Socket plain = tunnel(listener.getLocalPort(), "127.0.0.1:" + echo());
      SSLSocket s = tlsClient(plain, "h2");
      assertEquals("h2", s.getApplicationProtocol());
      byte[] bytes = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n\u0000\u0000\u0000\u0004\u0000\u0000\u0000\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1);
      assertArrayEquals(bytes, roundTrip(s, bytes));
   }
}
