/*
 * Wraps one accepted client socket in HTTP streams that are created once and kept for the life of
 * the connection. A handler reads requests and writes responses through them and records the
 * current RequestLifecycle, which ProxyServer.stop reads from another thread. writeError answers
 * the client with a plain-text error and records that response on the event.
 */
package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLifecycle;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;

/**
 * The connection from a client to the proxy.
 */
public class ClientConnection {

   /**
    * Loaded when the class is initialised; a missing bundle, or a missing key in getString, throws
    * MissingResourceException.
    */
   private static final ResourceBundle messages = ResourceBundle.getBundle("com.xk72.proxy.errors");

   private final Socket socket;
   private final HttpInputStream inputStream;
   private final HttpOutputStream outputStream;
   /**
    * Volatile because ProxyServer.stop reads it from its own thread while the handler's thread
    * sets it.
    */
   private volatile RequestLifecycle lifecycle;

   public ClientConnection(Socket socket) throws IOException {
      this.socket = socket;
      this.inputStream = new HttpInputStream(socket.getInputStream());
      this.outputStream = new HttpOutputStream(socket.getOutputStream());
   }

   public HttpInputStream getInputStream() {
      return inputStream;
   }

   public HttpOutputStream getOutputStream() {
      return outputStream;
   }

   public RequestLifecycle getLifecycle() {
      return lifecycle;
   }

   public void setLifecycle(RequestLifecycle lifecycle) {
      this.lifecycle = lifecycle;
   }

   /**
    * The protocol chosen by ALPN on a TLS connection, else null.
    */
   public String getNegotiatedProtocol() {
      if (socket instanceof SSLSocket) {
         // SSLSocket gives null before the handshake has settled the protocol and an empty string
         // when ALPN was not used. Both come back as null.
         String protocol = ((SSLSocket) socket).getApplicationProtocol();
         return protocol == null || protocol.length() == 0 ? null : protocol;
      }
      return null;
   }

   public void close() throws IOException {
      socket.close();
   }

   /**
    * Writes an error response whose text gives the reason's message and the exception's. When close
    * is set the response says that the connection closes after it.
    *
    * @param event records the response when not null
    * @param reason a key of errors.properties, null for the general message
    */
   public void writeError(ProxyEvent event, int status, String reason, Exception exception, boolean close, boolean transparent) {
      // The exception must not be null, because its message is read. A null reason picks the
      // "error" key.
      byte[] body = (messages.getString(reason == null ? "error" : reason) + "\n\n" + exception.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
      HttpFields header = new HttpFields();
      // Any status other than 403 gets the Service Unavailable phrase; for example, 502 gives
      // "HTTP/1.1 502 Service Unavailable".
      header.setFirstLine("HTTP/1.1 " + status + (status == 403 ? " Forbidden" : " Service Unavailable"));
      header.addField("Content-Type", "text/plain; charset=utf-8");
      header.addField("Content-Length", String.valueOf(body.length));
      if (close)
         header.addField(transparent ? "Connection" : "Proxy-Connection", "close");
      // Stays 0 if writing the header fails, and the event then counts only the body.
      int headerSize = 0;
      try {
         headerSize = outputStream.writeHeaders(header, true);
         outputStream.write(body);
         outputStream.flush();
      } catch (IOException e) {
         // the client is gone
      }
      // The header is recorded even when the client is gone and nothing reached it.
      if (event != null) {
         event.setResponseHeader(header);
         event.addResponseSize(headerSize + body.length);
      }
   }
}
