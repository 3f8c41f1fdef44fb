/*
 * Layers TLS over the socket that ConnectRemoteConnection.connect opens. It wraps that socket,
 * turns on host name checking, offers any ALPN protocols, runs the handshake and then opens the
 * SSL socket. Both a new connection and a reused one copy the session's cipher suite, protocol and
 * chosen ALPN protocol into the event.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.http.AlpnResult;
import com.xk72.proxy.http.ConnectRemoteConnection;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS connection to the remote host, trusted by the JVM's default trust store.
 */
public class SslRemoteConnection extends ConnectRemoteConnection {

   public SslRemoteConnection(ProxyContext context, ProxyEvent event) {
      super(context, event);
   }

   /**
    * The TLS handshake, with the event's host for SNI and the ALPN protocols when there are any.
    */
   @Override
   public void connect(ProxyEvent event, AlpnResult alpn) throws IOException {
      // super.connect must run first, because it sets up the socket that the TLS layer wraps.
      super.connect(event, alpn);
      // Timing starts after the TCP connect, so the SSL duration covers only the wrapping and the
      // handshake.
      long start = System.currentTimeMillis();
      // The host given here is sent for SNI and checked against the certificate; autoClose true
      // makes closing the SSL socket close the wrapped one too.
      SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, event.getHost(), event.getEffectivePort(), true);
      SSLParameters parameters = sslSocket.getSSLParameters();
      // HTTPS endpoint identification makes the handshake fail when the certificate does not match
      // the host.
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      List<String> protocols = alpn.getProtocols();
      // With no protocols the ALPN parameters are left as they were, so no list is offered.
      if (protocols != null && !protocols.isEmpty())
         parameters.setApplicationProtocols(protocols.toArray(new String[protocols.size()]));
      sslSocket.setSSLParameters(parameters);
      // Starts the handshake now, so a failure shows here rather than at the first read.
      sslSocket.startHandshake();
      event.setSslDuration(System.currentTimeMillis() - start);
      // After open, socket is the SSL socket, which record casts.
      open(sslSocket);
      record(event);
   }

   @Override
   public void reuse(ProxyEvent event) {
      // A reused connection keeps its session, whose details are copied into the new event.
      super.reuse(event);
      record(event);
   }

   private void record(ProxyEvent event) {
      SSLSocket sslSocket = (SSLSocket) socket;
      event.setCipherSuite(sslSocket.getSession().getCipherSuite());
      event.setSslProtocol(sslSocket.getSession().getProtocol());
      event.setAlpnProtocol(sslSocket.getApplicationProtocol());
   }

   @Override
   public boolean supportsKeepAlive() {
      return true;
   }
}
