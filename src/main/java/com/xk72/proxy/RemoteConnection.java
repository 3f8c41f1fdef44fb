/*
 * Opens and describes one outgoing socket. connect checks the deny list, then resolves and
 * connects to either the target or the external proxy, timing both steps on the event. It
 * remembers the target's host, port and scheme, and open wraps the socket in the HTTP streams that
 * subclasses use. isReusableFor compares those remembered values with a later event.
 */
package com.xk72.proxy;

import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * An outgoing connection, to the remote host or to the external proxy.
 */
public abstract class RemoteConnection {

   protected final ProxyContext context;
   protected Socket socket;
   protected HttpInputStream inputStream;
   protected HttpOutputStream outputStream;

   private String host;
   private int port;
   private boolean secure;

   protected RemoteConnection(ProxyContext context) {
      this.context = context;
   }

   /**
    * Connects to the event's host, or to the external proxy when one is used, timing the name
    * lookup and the connect on the event.
    */
   public void connect(ProxyEvent event) throws IOException, ProxyException {
      // Checked before any lookup, so a denied host costs no DNS query or connect.
      if (context.isDenied(event.getHost()))
         throw new ProxyDenyException("Access to " + event.getHost() + " is denied");
      boolean external = context.usesExternalProxy(event.getHost(), event.getProtocol());
      long start = System.currentTimeMillis();
      // With an external proxy, the proxy's name is resolved instead of the target's, so
      // dnsDuration times that lookup.
      InetAddress address = InetAddress.getByName(external ? context.getExternalProxyHost() : event.getHost());
      long resolved = System.currentTimeMillis();
      event.setDnsDuration(resolved - start);
      Socket socket = new Socket();
      socket.connect(new InetSocketAddress(address, external ? context.getExternalProxyPort() : event.getEffectivePort()));
      event.setConnectDuration(System.currentTimeMillis() - resolved);
      // The target is remembered, not the proxy, so reuse checks match the event's own host and
      // port even through an external proxy.
      host = event.getHost();
      port = event.getEffectivePort();
      secure = isSecure(event.getProtocol());
      open(socket);
   }

   protected void open(Socket socket) throws IOException {
      this.socket = socket;
      inputStream = new HttpInputStream(socket.getInputStream());
      outputStream = new HttpOutputStream(socket.getOutputStream());
   }

   private static boolean isSecure(String protocol) {
      return "https".equals(protocol) || "wss".equals(protocol);
   }

   public boolean isOpen() {
      // False before connect, while socket is still null.
      return socket != null && !socket.isClosed();
   }

   public boolean isConnected() {
      return isOpen() && socket.isConnected();
   }

   public void close() throws IOException {
      if (socket != null)
         socket.close();
   }

   /**
    * Takes the event as the next exchange on this kept alive connection.
    */
   public void reuse(ProxyEvent event) {
      event.setKeptAlive(true);
   }

   public boolean supportsKeepAlive() {
      return true;
   }

   /**
    * True when this connection cannot carry the event: it is closed, or the event is for another
    * host, port or scheme.
    */
   public boolean isReusableFor(ProxyEvent event) {
      // Closed is tested first, so host is never read when connect never ran. For example, an
      // https connection to example.com:443 gives false for an https event to EXAMPLE.COM on 443,
      // and true for port 80 or once the connection is closed.
      return !isOpen() || !host.equalsIgnoreCase(event.getHost()) || port != event.getEffectivePort() || secure != isSecure(event.getProtocol());
   }

   public HttpInputStream getInputStream() {
      return inputStream;
   }

   public HttpOutputStream getOutputStream() {
      return outputStream;
   }
}
