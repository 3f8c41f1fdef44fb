/*
 * Carries the remote side of a CONNECT tunnel. The first connect opens the socket through
 * RemoteConnection. When an external proxy is set, it sends that proxy a CONNECT for the bound
 * event's target and reads the answer, and a refusal becomes an exception holding the whole answer
 * for the client. The second connect step only keeps the ALPN protocols, and keep-alive is never
 * offered.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The remote side of a CONNECT tunnel: a TCP connection to the CONNECT target, or through the
 * external proxy with a CONNECT of its own.
 */
public class ConnectRemoteConnection extends RemoteConnection {

   /**
    * The external proxy refused the CONNECT; the buffer holds its whole answer.
    */
   public static class ExternalProxyNegotiationException extends IOException {

      private final byte[] buffer;

      public ExternalProxyNegotiationException(String message, byte[] buffer) {
         super(message);
         this.buffer = buffer;
      }

      public byte[] getBuffer() {
         return buffer;
      }
   }

   /**
    * The CONNECT whose target is asked of the external proxy; bind replaces it.
    */
   private ProxyEvent connectEvent;
   private List<String> alpnProtocols;

   public ConnectRemoteConnection(ProxyContext context, ProxyEvent connectEvent) {
      super(context);
      this.connectEvent = connectEvent;
   }

   /**
    * Makes this connection the tunnel of the next CONNECT.
    */
   public void bind(ProxyEvent connectEvent) {
      this.connectEvent = connectEvent;
   }

   /**
    * Connects, and through an external proxy asks it to CONNECT to the bound CONNECT's target. A
    * connection still open to the external proxy is used again.
    */
   @Override
   public void connect(ProxyEvent event) throws IOException, ProxyException {
      // An open socket is kept, so a later CONNECT over the same proxy connection skips the lookup
      // and connect.
      if (!isOpen())
         super.connect(event);
      if (!context.usesExternalProxy(event.getHost(), event.getProtocol()))
         return;
      // For example, host example.com with effective port 443 gives "example.com:443".
      String target = connectEvent.getHost() + ":" + connectEvent.getEffectivePort();
      outputStream.writeLine("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n");
      outputStream.flush();
      inputStream.readRequestLine();
      HttpFields answer = inputStream.readHeaders();
      // Any 2xx status counts as success, since 200 / 100 is 2; the tunnel then carries raw bytes.
      if (answer.getResponseStatus() / 100 == 2)
         return;
      // the refusal goes back to the client whole
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      HttpOutputStream out = new HttpOutputStream(buffer);
      out.writeHeaders(answer, true);
      // Reads the refusal's body off the proxy connection, so the buffer holds header and body
      // together.
      RequestForwarder.copy(inputStream, out, answer.getLongField("Content-Length"));
      out.flush();
      // Closed when the proxy asks for it, so isOpen is false and the next connect opens a fresh
      // socket.
      if (RequestForwarder.isClose(answer, "Proxy-Connection") || RequestForwarder.isClose(answer, "Connection"))
         close();
      throw new ExternalProxyNegotiationException("External proxy refused CONNECT " + target + ": " + answer.getFirstLine(), buffer.toByteArray());
   }

   /**
    * The second connect step, once the client is told the tunnel is open: a raw tunnel only keeps
    * the ALPN protocols.
    */
   public void connect(ProxyEvent event, AlpnResult alpn) throws IOException {
      alpnProtocols = alpn.getProtocols();
   }

   public List<String> getAlpnProtocols() {
      return alpnProtocols;
   }

   @Override
   public boolean supportsKeepAlive() {
      // RemoteConnection answers true; a tunnel connection answers false.
      return false;
   }
}
