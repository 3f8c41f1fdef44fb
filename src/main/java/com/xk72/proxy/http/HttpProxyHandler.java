/*
 * Serves one accepted client connection of an HTTP proxy. It reads HTTP/1 requests in a loop,
 * records each as a ProxyEvent reported to the ProxyContext, and forwards it over a plain, TLS or
 * CONNECT-tunnelled remote connection. In a CONNECT tunnel, the first bytes from the client choose
 * the path: HTTP/2 (chosen by the client's negotiated ALPN protocol) goes to Http2ProxyHandler, an
 * HTTP/1 request line is served as tunnelled requests, and anything else is relayed byte for byte
 * by two stream pumps. WebSocket upgrades switch to frame-aware pumps after a 101 response. The
 * field currentEvent is the transaction in progress and is replaced as each request arrives, so
 * the error handlers report against the latest one. Remote connections are carried between
 * iterations for keep-alive and closed when the loop ends.
 */
package com.xk72.proxy.http;

import com.xk72.amf.Lifecycle;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolSupport;
import com.xk72.charles.lib.BNFParser;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.AbstractProxyHandler;
import com.xk72.proxy.handler.ClientToRemotePump;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.handler.RemoteToClientPump;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2RemoteConnection;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;
import com.xk72.proxy.ssl.SslRemoteConnection;
import com.xk72.proxy.websocket.WebSocketClientToRemotePump;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketExtensions;
import com.xk72.proxy.websocket.WebSocketRemoteToClientPump;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Subclasses can change tunnel behaviour through the overridable hooks createSessionState,
 * createRemoteConnection, handleSocketException, upgradeClientConnection, handleIOException,
 * rethrowIOException, protocolForPort and onRequestParsed; the default versions follow below.
 */
public class HttpProxyHandler extends AbstractProxyHandler implements Lifecycle {

   /**
    * ALPN token for HTTP/1.1; together with the h2 token it is one of the two entries kept when
    * the ALPN protocol list is filtered in handleConnectTunnel.
    */
   private static String alpnHttp11 = "http/1.1";
   /**
    * ALPN token for HTTP/2; isHttp2 compares the client's negotiated protocol against it to choose
    * Http2ProxyHandler.
    */
   private static String alpnHttp2 = "h2";

   private static final Logger logger = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");

   /**
    * Attribute key read from the CONNECT event; when the attribute is present, each tunnelled
    * request takes its host from the Host header, with any ":port" removed.
    */
   private static String hostNameIsRawKey = "HttpProxyHandler.HOST_NAME_IS_RAW";

   /**
    * Transaction being handled now; it is reassigned for every keep-alive request and every
    * tunnelled request, and sendErrorResponse always reports against whatever it holds when an
    * exception arrives.
    */
   protected ProxyEvent currentEvent;

   /**
    * Set by processConnection and possibly replaced by upgradeClientConnection inside a tunnel;
    * the finally block in processConnection closes whichever connection is held last.
    */
   private ClientConnection clientConnection;

   /**
    * HTTP/2 client connection preface (24 bytes); peekRequestFields compares the first peeked
    * tunnel bytes against it so that an HTTP/2 start is not mistaken for an HTTP/1 request line.
    */
   private static final byte[] http2Preface = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(Charset.forName("UTF-8"));

   public HttpProxyHandler(ProxyContext context) {
      super(context);
   }

   @Override
   public final void handleConnection(ClientConnection clientConnection) {
      // A null initial connection makes the first request select or open its own remote
      // connection.
      processConnection(clientConnection, null);
   }

   /**
    * @param clientConnection
    * @param initialConnection remote connection to use for the first transaction, may be null
    */
   public final void processConnection(ClientConnection clientConnection, RemoteConnection initialConnection) {
      // Created before any reading so that the catch handlers below always have a non-null
      // currentEvent; sendErrorResponse still does nothing until a start time has been set.
      currentEvent = new ProxyEvent(context);
      this.clientConnection = clientConnection;
      // Shared by every transaction on this client connection; acquire and release guard each read
      // of a new request, and setRemote records the remote in use.
      RequestLifecycle lifecycle = new RequestLifecycle(clientConnection);
      try {
         try {
            // may run for more transactions when using keep alive
            currentEvent.initWithClientConnection(lifecycle, clientConnection);
            RemoteConnection remote = initialConnection;

            try {
               while (true) {
                  // read request
                  try {
                     // A true result from acquire ends the loop without reading; the finally still
                     // releases.
                     if (lifecycle.acquire(true))
                        break;
                     readRequest(currentEvent, clientConnection.getInputStream());
                  } catch (EOFException ee) {
                     // may occur on a reused idle connection or when the client simply closed it
                     break;
                  } finally {
                     lifecycle.release();
                  }

                  String host;
                  // Also sets the method and protocol version on the event; the returned request
                  // target is an absolute URL for normal proxy requests and host:port for CONNECT.
                  String requestUrl = readRequestLine(currentEvent);

                  if (currentEvent.getMethod().equals("CONNECT")) {
                     // CONNECT request: open a tunnel (may reuse a kept alive connection)
                     int i = requestUrl.lastIndexOf(':');
                     if (i == -1)
                        throw new ProxyException("CONNECT request didn't include a port: " + requestUrl);
                     host = requestUrl.substring(0, i);
                     int port;
                     try {
                        port = Integer.parseInt(requestUrl.substring(i + 1));
                     } catch (NumberFormatException e) {
                        throw new ProxyException("CONNECT request port is not a number: " + requestUrl);
                     }
                     currentEvent.setHost(host);
                     currentEvent.setPort(port);
                     // For CONNECT the default port starts out as the requested port;
                     // handleConnectTunnel may replace both from protocolForPort.
                     currentEvent.setDefaultPort(port);

                     // handleConnectTunnel returns a connection only after an external proxy
                     // negotiation reply was sent to the client; every other outcome returns null
                     // and ends the loop below.
                     remote = handleConnectTunnel(remote, lifecycle);
                  } else {
                     parseRequestUrl(currentEvent, requestUrl);

                     // Order matters: beforeRequest sees the parsed URL, the onRequestParsed hook
                     // runs next, then afterRequest, and only then is the request marked as
                     // started.
                     context.beforeRequest(currentEvent);

                     onRequestParsed(currentEvent);

                     context.afterRequest(currentEvent);

                     try {
                        context.requestStarted(currentEvent);
                        String protocol = currentEvent.getProtocol();
                        // protocol support is checked prior connecting
                        if (!("http".equals(protocol) || "ws".equals(protocol))) {
                           if (!ProtocolSupport.isSupportedProtocol(currentEvent.getProtocol()))
                              throw new ProxyException("Unsupported protocol \"" + currentEvent.getProtocol() + "\" in request \"" + requestUrl + "\"");
                           remote = selectSecureConnection(currentEvent, remote);
                           remote = forwardRequest(remote, lifecycle);
                        } else {
                           // plain http request
                           remote = selectPlainConnection(currentEvent, remote);
                           remote = forwardRequest(remote, lifecycle);
                        }
                     } catch (ProxyDenyException e) {
                        // The body of a denied request is read and discarded so that the next
                        // request on a kept-alive connection starts at a header; the result is
                        // passed to sendErrorResponse as its sendResponse flag and ends the loop
                        // when true.
                        boolean drained = drainBody(currentEvent.getRequestHeader(), clientConnection.getInputStream());
                        sendErrorResponse(e, 403, "deny", false, drained, true);
                        if (drained)
                           break;
                     }
                  }

                  // A non-null remote means the connection may be kept alive; the next event
                  // inherits connection data from the finished one through initWithTransaction.
                  if (remote != null) {
                     // another request will be processed
                     ProxyEvent event = currentEvent;
                     currentEvent = new ProxyEvent(context);
                     currentEvent.initWithTransaction(lifecycle, event);
                  } else
                     break;
               }
            } finally {
               // Runs on every exit, including exceptions, so a kept-alive remote is not left open
               // when the client goes away.
               if (remote != null) {
                  try {
                     remote.close();
                  } catch (IOException e) {
                     logger.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                  }
               }
            }

         } catch (UnknownHostException e) {
            // When an external proxy is configured for the host and protocol, the reason key gets
            // the ".externalproxy" suffix, so the error page can distinguish the two cases.
            handleErrorReason(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");
         } catch (ConnectException e) {
            handleErrorReason(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
         } catch (NoRouteToHostException e) {
            handleErrorReason(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ? "connect.externalproxy" : "connect");
         } catch (ProxyDenyException e) {
            sendErrorResponse(e, 403, "deny", false, true, true);
         } catch (ProxyAbortException e) {
            // An abort is reported through the monitor without writing to the client, and the
            // transaction is completed; the IO variant below marks it failed instead.
            handleErrorResponse(e, null, true, true);
         } catch (ProxyAbortIOException e) {
            handleErrorResponse(e, null, true, false);
         } catch (ProxyException e) {
            handleError(e);
         } catch (RemoteServerClosedConnectionException e) {
            handleErrorClosing(e, true);
         } catch (SocketException e) {
            // A connection reset just ends the transaction; any other socket error is reported as
            // a 503.
            try {
               handleSocketReset(e);
            } catch (SocketException ee) {
               handleErrorReason(ee, null);
            }
         } catch (IOException e) {
            try {
               // Returns normally for a reset or broken pipe (transaction ended quietly);
               // otherwise the exception comes back and becomes a 503 with no reason key.
               rethrowIOExceptionReason(e);
            } catch (IOException ee) {
               handleErrorReason(e, null);
            }
         }
      } finally {
         try {
            // Closed on every path, so each call of processConnection owns and releases its client
            // connection.
            this.clientConnection.close();
         } catch (IOException e) {
            // ioe ignored
         }
      }
   }

   /**
    * Reads and discards the request body so the stream is positioned after it. Returns true when
    * the request is below HTTP/1.1, or when a non-transparent proxy sees Proxy-Connection: Close,
    * which the caller treats as the end of the connection. A chunked body is read through
    * ChunkedInputStream until it reports end of stream; otherwise exactly Content-Length bytes are
    * read. With no Content-Length or a length of zero or less nothing is read.
    */
   private boolean drainBody(Fields fields, HttpInputStream clientInputStream) throws IOException {
      boolean closeClientSocket = false;

      if (fields instanceof HttpFields
              && ((HttpFields)fields).getHttpVersion() < 1.1) {
         closeClientSocket = true;
      }
      else if (!context.isTransparent() && fields.getField("Proxy-Connection") != null
              && fields.getField("Proxy-Connection").equalsIgnoreCase("Close")) {
         closeClientSocket = true;
      }

      // Only the exact value "chunked" (any case) selects chunked decoding; a list of codings
      // falls through to Content-Length.
      boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");

      long length;
      InputStream body;
      if (chunked) {
         // The chunked stream marks its own end, so the length is effectively unbounded and the
         // loop stops on -1.
         length = Long.MAX_VALUE;
         body = new ChunkedInputStream(clientInputStream);
      }
      else {
         length = fields.getLongField("Content-Length");
         if (length <= 0) {
            return closeClientSocket;
         }
         body = clientInputStream;
      }

      byte[] reqBuffer = new byte[1024];
      int read;
      // Each pass reads at most 1024 bytes or the remaining count: a Content-Length of 2500 is
      // read as 1024, 1024 and 452; an early end of stream stops the loop without error.
      for (long total = 0; total < length; total += read) {
         read = body.read(reqBuffer, 0, (int)Math.min(length - total, reqBuffer.length));
         if (read == -1)
            break;
      }

      return closeClientSocket;
   }

   private void handleError(Exception e) {
      handleErrorReason(e, null);
   }

   private void handleErrorReason(Exception e, String reason) {
      handleErrorResponse(e, reason, false, false);
   }

   /**
    * Always reports through the monitor, so nothing is written to the client; the transaction is
    * completed when notClosingTransaction is set, otherwise failed.
    */
   private void handleErrorClosing(Exception e, boolean notClosingTransaction) {
      handleErrorResponse(e, null, true, notClosingTransaction);
   }

   /**
    * Every error path funnels here with status 503; only a deny uses sendErrorResponse directly
    * with 403.
    */
   private void handleErrorResponse(Exception e, String reason, boolean byMonitor, boolean notClosingTransaction) {
      sendErrorResponse(e, 503, reason, byMonitor, true, notClosingTransaction);
   }

   /**
    * Ends the current transaction with an error. byMonitor suppresses writing anything to the
    * client, sendResponse is passed on to writeError, and notClosingTransaction chooses between
    * onComplete and onFailure and whether writeError gets the event.
    */
   private void sendErrorResponse(Exception e, int statusCode, String reason, boolean byMonitor, boolean sendResponse, boolean notClosingTransaction) {
      // No start time means no request was read for this event, so there is nothing to report or
      // answer.
      if (currentEvent.getStartTime() == null) {
         return;
      }

      markTransactionEnd(currentEvent);

      if (!byMonitor)
         clientConnection.writeError(notClosingTransaction ? currentEvent : null, statusCode, reason, e, sendResponse, context.isTransparent());

      currentEvent.setException(e);

      if (notClosingTransaction) {
         context.onComplete(currentEvent);
      } else {
         context.onFailure(currentEvent);
      }
   }

   /**
    * Chooses the connection for a plain request. A kept-alive remote marks the event as kept
    * alive; when isReusableFor returns true the remote is closed and returned only if isOpen still
    * reports it open, and when it returns false it is returned unchanged. With no remote, or after
    * the close, a new PlainRemoteConnection is made.
    */
   private RemoteConnection selectPlainConnection(ProxyEvent event, RemoteConnection remote) throws IOException {
      if (remote != null) {
         // message exchange on a kept alive connection
         event.setKeptAlive(true);
         // if unsupported close and request a new connection
         if (remote.isReusableFor(event)) {
            remote.close();
            if (remote.isOpen()) {
               return remote;
            }
         } else {
            return remote;
         }
      }
      return new PlainRemoteConnection(context);
   }

   /**
    * Same choice as for plain requests, but a remote that does not support keep-alive is closed
    * first, and a fresh connection is an SslRemoteConnection built for this event.
    */
   private RemoteConnection selectSecureConnection(ProxyEvent event, RemoteConnection remote) throws IOException {
      if (remote != null && remote.supportsKeepAlive()) {
         // message exchange on a kept alive connection
         event.setKeptAlive(true);
         // if unsupported close and request a new connection
         if (remote.isReusableFor(event)) {
            remote.close();
            if (remote.isOpen()) {
               return remote;
            }
         } else {
            return remote;
         }
      } else if (remote != null) {
         remote.close();
      }
      return new SslRemoteConnection(context, event);
   }
   //////////////////////////////////////////////// REQUEST ///////////////////////////////////////////////////////////

   private RemoteConnection forwardRequest(RemoteConnection remote, RequestLifecycle lifecycle) throws ProxyException, IOException {
      // Records the remote in the lifecycle before any I/O, so the lifecycle knows which
      // connection the transaction uses.
      lifecycle.setRemote(remote);
      try {
         if (!remote.isConnected()) {
            // connect if not connected yet
            remote.connect(currentEvent);
            // A ConnectRemoteConnection needs a second connect call with ALPN state; here it gets
            // an empty AlpnResult.
            if (remote instanceof ConnectRemoteConnection) {
               ((ConnectRemoteConnection) remote).connect(currentEvent, new AlpnResult());
            }
         } else {
            remote.reuse(currentEvent);
         }

         // A WebSocket upgrade takes over the connection for its whole lifetime, so the remote is
         // closed afterwards and null stops keep-alive.
         if (isWebSocketUpgrade(currentEvent.getRequestHeader())) {
            handleWebSocket(remote, lifecycle);
            // close always
            remote.close();
            return null;
         }

         // Neither the external proxy form nor the transparent tunnelled form applies when the
         // remote is an HTTP/2 connection.
         boolean useExternalProxy = (!(remote instanceof Http2RemoteConnection)) && context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol());
         boolean isTransparentConnectTunnelled = (!(remote instanceof Http2RemoteConnection)) && context.isTransparent();

         RequestForwarder forwarder = new RequestForwarder(context, currentEvent, clientConnection, remote, useExternalProxy, isTransparentConnectTunnelled);
         // A result of 1 keeps the remote for the next request; any other result closes it and
         // ends the keep-alive loop.
         if (forwarder.forward() == 1) {
            return remote;
         } else {
            remote.close();
            return null;
         }
      } catch (SocketException e) {
         // Every failure closes the remote before rethrowing, so a half-used connection is never
         // reused by the caller.
         remote.close();
         throw e;
      } catch (UnknownHostException e) {
         remote.close();
         throw e;
      } catch (IOException e) {
         remote.close();
         throw e;
      } catch (ProxyException e) {
         remote.close();
         throw e;
      }
   }

   //////////////////////////////////////////// HTTPS ////////////////////////////////////////////////////////////////

   protected RemoteConnection handleConnectTunnel(RemoteConnection remote, RequestLifecycle lifecycle) throws ProxyException, IOException {
      // Handles the CONNECT transaction: connects onward, confirms to the client, then inspects
      // the first bytes the client sends to decide between HTTP/2, tunnelled HTTP/1 requests and a
      // raw byte tunnel.
      ProxyEvent connectEvent = currentEvent;

      // update protocol and port
      String normalizedProtocol = protocolForPort(connectEvent);
      // Example: CONNECT to port 443 gives protocol "https"; if the default port for "https" is
      // also 443 the port becomes -1, meaning "default". An unknown port such as 9000 leaves
      // protocol and ports unchanged.
      if (normalizedProtocol != null) {
         connectEvent.setProtocol(normalizedProtocol);
         // just normalize, ignore validation errors
         try {
            int defaultPort = ProtocolSupport.getDefaultPort(normalizedProtocol);
            connectEvent.setDefaultPort(defaultPort);
            if (defaultPort == connectEvent.getPort()) {
               connectEvent.setPort(-1);
            }
         } catch (HttpUtils.UnsupportedProtocolException ignored) {
         }
      }

      // values before context.beforeRequest
      String protocol = connectEvent.getProtocol();
      // Saved before beforeRequest may alter the event; these values seed every tunnelled
      // transaction created later.
      int defaultPort = connectEvent.getDefaultPort();
      String host = connectEvent.getHost();
      int port = connectEvent.getPort();

      context.beforeRequest(connectEvent);

      // if not an outgoing connection create one for the current host:port to CONNECT to
      ConnectRemoteConnection connectRemote;
      // A ConnectRemoteConnection carried over from an earlier external proxy negotiation is
      // rebound to this CONNECT; any other remote is closed and replaced.
      if (remote instanceof ConnectRemoteConnection) {
         connectRemote = (ConnectRemoteConnection) remote;
         if (connectRemote.isReusableFor(connectEvent))
            connectRemote.close();
         connectRemote.bind(connectEvent);
      } else {
         if (remote != null)
            remote.close();
         connectRemote = createRemoteConnection(context, connectEvent);
      }

      // From here on the lifecycle refers to the tunnel connection.
      lifecycle.setRemote(connectRemote);

      try {
         connectRemote.connect(connectEvent);
      } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
         // The external proxy sent a reply other than success; it is relayed raw to the client and
         // the connection is handed back so the client can retry on it.
         HttpOutputStream clientOutput = clientConnection.getOutputStream();
         clientOutput.write(e.getBuffer());
         clientOutput.flush();
         return connectRemote;
      } catch (SocketException e) {
         // The default hook rethrows, so a connect failure propagates to processConnection's
         // handlers.
         handleSocketException(connectEvent, e);
      }

      // In transparent mode the client did not send CONNECT itself, so no confirmation is written.
      if (!context.isTransparent()) {
         HttpOutputStream clientOutput = clientConnection.getOutputStream();
         clientOutput.writeLine("HTTP/1.0 200 Connection established\r\n\r\n");
         clientOutput.flush();
      }

      // The client's offered ALPN list is reduced to "h2" and "http/1.1" before the second connect
      // uses it, so only those two can be negotiated.
      AlpnResult state = createSessionState(connectEvent, clientConnection);
      List<String> protocols = state.getProtocols();
      if (protocols != null) {
         for (Iterator<String> i = protocols.iterator(); i.hasNext();) {
            if (!isSupportedAlpn(i.next()))
               i.remove();
         }
      }

      try {
         // Second connect phase, now with the filtered ALPN state; the same socket hook handles
         // its failures.
         connectRemote.connect(connectEvent, state);
      } catch (SocketException e) {
         handleSocketException(connectEvent, e);
      }

      // allow subclasses to replace the client connection
      clientConnection = upgradeClientConnection(connectRemote, connectEvent, clientConnection);

      try {
         // Peeks at the first bytes of the tunnel: null means no HTTP/1 request line was found
         // (binary data, the HTTP/2 preface, end of stream or a discarded event).
         HttpFields fields = peekRequestFields(connectEvent, clientConnection.getInputStream());
         if (isHttp2(clientConnection)) {
            if (fields != null) {
               // Once h2 was negotiated with the client, an HTTP/1 header is a protocol error.
               throw new ProxyException("Received a HTTP/1 header " + fields.getFirstLine() + " over a HTTP/2.0 connection");
            }
            startHttp2Channel(connectRemote, lifecycle);
            return null;
         }

         if (fields == null) {
            // A status of COMPLETE or EXCEPTION means the event was already finished, for example
            // discarded after the client closed, so no raw tunnel is started.
            ProxyEventStatus status = connectEvent.getStatus();
            if (status == ProxyEventStatus.COMPLETE || status == ProxyEventStatus.EXCEPTION) {
               return null;
            }
            runHttpTunnel(connectRemote, lifecycle);
            return null;
         }

         // create a new transaction for the tunneled request
         context.discardEvent(connectEvent);
         // The CONNECT event is discarded and replaced by a transaction for the first request
         // inside the tunnel, which copies the CONNECT's timings, TLS details and saved host, port
         // and protocol.
         currentEvent = new ProxyEvent(context);
         currentEvent.initWithTransaction(lifecycle, connectEvent);
         // Turns "https" into "wss" or "http" into "ws" when the peeked request asks for a
         // WebSocket upgrade.
         currentEvent.setProtocol(upgradeProtocol(protocol, fields));
         currentEvent.setDefaultPort(defaultPort);
         currentEvent.setHost(host);
         currentEvent.setPort(port);
         currentEvent.setStartTime(connectEvent.getStartTime());
         currentEvent.setDnsDuration(connectEvent.getDnsDuration());
         currentEvent.setConnectDuration(connectEvent.getConnectDuration());
         currentEvent.setSslDuration(connectEvent.getSslDuration());
         currentEvent.setClientSslDuration(connectEvent.getClientSslDuration());
         currentEvent.setCipherSuite(connectEvent.getCipherSuite());
         currentEvent.setSslProtocol(connectEvent.getSslProtocol());
         currentEvent.setAlpnProtocol(connectEvent.getAlpnProtocol());

         context.eventCreated(currentEvent);
         // The attribute comes from the CONNECT event because the tunnelled event does not carry
         // it.
         boolean rawHostName = connectEvent.getAttribute(hostNameIsRawKey) != null;
         handleTunnelledRequest(fields, rawHostName);

         try {
            // May replace the tunnel connection with a freshly negotiated one, which the finally
            // below closes.
            lifecycle.setRemote(negotiateConnection(connectRemote, connectRemote, connectEvent));
            if (isWebSocketUpgrade(currentEvent.getRequestHeader())) {
               handleWebSocket(lifecycle.getRemote(), lifecycle);
            } else {
               serveTunnelledRequests(connectEvent, connectRemote, lifecycle, protocol, defaultPort, host, port);
            }
         } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            HttpOutputStream clientOutput = clientConnection.getOutputStream();
            clientOutput.write(e.getBuffer());
            clientOutput.flush();
         } finally {
            // A negotiated replacement connection is closed here; the tunnel connection itself is
            // closed by the outer finally.
            if (lifecycle.getRemote() != connectRemote) {
               lifecycle.getRemote().close();
            }
         }
      } finally {
         try {
            // may throw an exception
            connectRemote.close();
         } catch (SocketException e) {
            // A socket that is already closed is expected here and is not logged.
            if (!"Socket is closed".equals(e.getMessage())) {
               logger.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
            }
         } catch (IOException e) {
            logger.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
         }
      }

      // Returning null ends the caller's keep-alive loop because the tunnel consumed the client
      // connection.
      return null;
   }

   private void stripUnsupportedAlpn(List<String> l) {
      if (l == null) return;
      for (Iterator<String> i = l.iterator(); i.hasNext();) {
         if (!isSupportedAlpn(i.next()))
            i.remove();
      }
   }

   /**
    * True only for the tokens "h2" and "http/1.1"; null is not supported.
    */
   private static boolean isSupportedAlpn(String p) {
      return alpnHttp2.equals(p) || alpnHttp11.equals(p);
   }

   /**
    * Hook for the ALPN state passed to the second connect; the default has no protocol list, so
    * the filtering step is skipped.
    */
   public AlpnResult createSessionState(ProxyEvent connectEvent, ClientConnection clientConnection) {
      return new AlpnResult();
   }

   /**
    * Decided only by what the client negotiated; the peeked bytes are used just to reject an
    * HTTP/1 header.
    */
   private static boolean isHttp2(ClientConnection clientConnection) {
      return alpnHttp2.equals(clientConnection.getNegotiatedProtocol());
   }

   /**
    * Hook for the tunnel connection type; also used by negotiateConnection to open a replacement.
    */
   public ConnectRemoteConnection createRemoteConnection(ProxyContext context, ProxyEvent connectEvent) {
      return new ConnectRemoteConnection(context, connectEvent);
   }

   /**
    * Hook called for socket failures during either connect phase; the default rethrows unchanged.
    */
   public void handleSocketException(ProxyEvent connectEvent, SocketException e) throws SocketException {
      throw e;
   }

   /**
    * Hook that can swap the client connection after the tunnel is set up; later reads and writes
    * use the returned connection.
    */
   public ClientConnection upgradeClientConnection(ConnectRemoteConnection connectRemote, ProxyEvent connectEvent, ClientConnection clientConnection) throws IOException {
      return clientConnection;
   }

   /**
    * A reset or end of stream while peeking means the client went away, so the CONNECT event is
    * discarded rather than reported; any other IOException is rethrown unchecked.
    */
   public void handleIOException(ProxyEvent connectEvent, IOException e) {
      try {
         throw e;
      } catch (SocketException socketReset) {
         context.discardEvent(connectEvent);
      } catch (EOFException ee) {
         // read request, client closed connection
         context.discardEvent(connectEvent);
      } catch (IOException other) {
         throw sneakyThrow(other);
      }
   }

   /**
    * Rethrows the checked exception unchecked, so callers do not have to declare it.
    */
   public void rethrowIOException(ProxyEvent connectEvent, IOException e) {
      throw sneakyThrow(e);
   }

   private void startHttp2Channel(ConnectRemoteConnection connectRemote, RequestLifecycle lifecycle) throws IOException {
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Establishing HTTP/2 channel to " + currentEvent);
      }
      // Http2ProxyHandler takes over the client and tunnel connections until handle returns.
      new Http2ProxyHandler(context, currentEvent, lifecycle, clientConnection, connectRemote).handle();
   }

   /**
    * Looks at up to 32 bytes without consuming them, then parses a request line and headers only
    * when the bytes look like an HTTP/1 request.
    */
   private HttpFields peekRequestFields(ProxyEvent connectEvent, HttpInputStream clientInputStream) {
      byte[] frame = new byte[32];
      int read;
      try {
         read = clientInputStream.read(frame);
         // A read of -1 becomes EOFException so handleIOException discards the event.
         if (read < 0) throw new EOFException();
      } catch (IOException ee) {
         handleIOException(connectEvent, ee);
         return null;
      }
      // Zero bytes gives no basis for a decision, so the data is treated as not HTTP/1.
      if (read == 0)
         return null;

      boolean looksFields = true;

      try {
         // Pushed back so that whichever path runs next, parser or byte pump, sees the stream from
         // its first byte.
         clientInputStream.unread(frame, 0, read);

         if (isHttp2Preface(frame, 0, read)) {
            return null;
         }

         // a request line starts with an upper case method followed by a space, leading line breaks are skipped
         boolean requestLine = true;
         // Example: "GET / HTTP/1.1" passes G, E, T then stops at the space with looksFields still
         // true; "\r\nPOST /" skips the line break first; "Get /" stops at 'e' and fails; a first
         // byte that is neither a line break nor A-Z fails at once.
         for (int b = 0; b < read; b++) {
            if (requestLine && (frame[b] == '\r' || frame[b] == '\n')) {
               continue;
            }
            if (frame[b] >= 'A' && frame[b] <= 'Z') {
               requestLine = false;
               continue;
            }
            if (requestLine || frame[b] != ' ') {
               looksFields = false;
            }
            break;
         }
         // Still true only when every byte read was a line break, so no method was seen.
         if(requestLine) {
            return null;
         }

      } catch (SocketException e) {
         rethrowIOException(connectEvent, e);
         return null;
      } catch (IOException ee) {
         rethrowIOException(connectEvent, ee);
         return null;
      }

      try {
         if (looksFields) {
            // The request line is read before readHeaders, which returns the fields used as the
            // tunnelled request's header.
            clientInputStream.readRequestLine();
            return clientInputStream.readHeaders();
         } else {
            return null;
         }
      } catch (SocketException e) {
         rethrowIOException(connectEvent, e);
         return null;
      } catch (IOException ee) {
         rethrowIOException(connectEvent, ee);
         return null;
      }
   }

   /**
    * Compares the first min(length, 24) bytes with the preface, so a short read that matches a
    * prefix, such as "PRI * HTTP", also counts as the preface.
    */
   private static boolean isHttp2Preface(byte[] bytes, int offset, int length) {
      for (int i = 0; i < Math.min(length, http2Preface.length); i++) {
         if (bytes[i] != http2Preface[i]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Turns a request read inside a tunnel into a complete event. The request target is usually
    * origin-form, so the URL is rebuilt from the event's protocol, host and port. The same
    * beforeRequest, onRequestParsed, afterRequest and requestStarted order as for direct requests
    * is kept.
    */
   private void handleTunnelledRequest(HttpFields requestHeader, boolean hostnameIsRaw) throws ProxyException, IOException {
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Received tunnelled request " + requestHeader.getFirstLine());
      }

      // Proxy-Connection has no meaning inside a tunnel; it is removed and a note is attached to
      // the transaction.
      if (requestHeader.getField("Proxy-Connection") != null) {
         currentEvent.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + requestHeader.getField("Proxy-Connection"));
         requestHeader.removeField("Proxy-Connection");
      }

      // set the request header
      currentEvent.setRequestHeader(requestHeader);
      currentEvent.setRequestHeaderSize((int) requestHeader.getRawSize());
      String requestString = readRequestLine(currentEvent);

      if(hostnameIsRaw) {
         // take the host from the Host header
         String host = requestHeader.getHost();
         if(null != host) {
            if(host.indexOf(':') != -1) {
               host = host.substring(0, host.indexOf(':'));
            }
            currentEvent.setHost(host);
         }
      }

      context.beforeRequest(currentEvent);

      String protocol = currentEvent.getProtocol();
      String host = currentEvent.getHost();
      String url = (protocol != null ? protocol : "http") + "://" + host + (currentEvent.getPort() != -1 ? ":" + currentEvent.getPort() : "") + (!requestString.startsWith("/") ? "/" : "") + requestString;
      URL urlObject;
      try {
         urlObject = UrlUtil.toURL(url);
      } catch (MalformedURLException e) {
         throw new IOException("Malformed HTTP URL \"" + url + "\"");
      }

      currentEvent.setHost(urlObject.getHost());
      currentEvent.setPort(urlObject.getPort());
      if (requestString.startsWith("/")) {
         currentEvent.setFile(urlObject.getFile());
      } else if (urlObject.getFile().length() > 0) {
         currentEvent.setFile(urlObject.getFile().substring(1));
      } else {
         currentEvent.setFile("");
      }

      // A null protocol stays null even though "http" was used to build the URL.
      if (null != protocol) {
         currentEvent.setProtocol(urlObject.getProtocol());
      } else {
         currentEvent.setProtocol(null);
      }


      // An empty path would give an invalid request line, so it becomes "/".
      if (currentEvent.getPath().length() == 0) {
         currentEvent.setPath("/");
      }

      onRequestParsed(currentEvent);

      context.afterRequest(currentEvent);

      context.requestStarted(currentEvent);
   }

   /**
    * Picks the connection for the next tunnelled request. When the connection in use reports
    * isReusableFor true it is closed unless it is the tunnel itself; then, if the tunnel also
    * reports true, a new connection is opened with the tunnel's ALPN protocols, otherwise the
    * tunnel is reused. When the connection in use reports false it is simply reused.
    */
   private ConnectRemoteConnection negotiateConnection(ConnectRemoteConnection connectRemote, ConnectRemoteConnection remote, ProxyEvent connectEvent) throws ProxyException, IOException {
      if (remote.isReusableFor(currentEvent)) {
         if (remote != connectRemote)
            remote.close();
         // see if connection can be reused or create a new one
         if (connectRemote.isReusableFor(currentEvent)) {
            ConnectRemoteConnection connection = createRemoteConnection(context, connectEvent);
            connection.connect(currentEvent);
            AlpnResult state = new AlpnResult();
            state.setProtocols(connectRemote.getAlpnProtocols());
            connection.connect(currentEvent, state);
            // use the cloned connection
            return connection;
         } else {
            connectRemote.reuse(currentEvent);
            // use the current connection
            return connectRemote;
         }
      } else {
         remote.reuse(currentEvent);
         // use the currently negotiating connection
         return remote;
      }
   }

   private void serveTunnelledRequests(ProxyEvent connectEvent, ConnectRemoteConnection connectRemote, RequestLifecycle lifecycle, String protocol, int defaultPort, String host, int port) throws ProxyException, IOException {

      // Forwards the current request, then reads the next one from the tunnel, until forward
      // returns 2. Each RequestForwarder is made with no external proxy and the transparent
      // tunnelled flag set.
      while (new RequestForwarder(context, currentEvent, clientConnection, lifecycle.getRemote(), false, true).forward() != 2) {

         HttpFields fields;
         try {
            HttpInputStream inputStream = clientConnection.getInputStream();
            try {
               // Same acquire rule as the main loop: true stops serving the tunnel.
               if (lifecycle.acquire(true))
                  return;
               inputStream.readRequestLine();
               fields = inputStream.readHeaders();
            } finally {
               lifecycle.release();
            }
         } catch (EOFException ee) {
            break;
         } catch (SocketException e) {
            break;
         } catch (SSLException e) {
            // A TLS failure on the client side is recorded against the CONNECT event, not the
            // finished request.
            connectEvent.setException(e);
            context.onFailure(connectEvent);
            break;
         }

         currentEvent = new ProxyEvent(context);
         currentEvent.initWithTransaction(lifecycle, connectEvent);
         currentEvent.setProtocol(protocol);
         currentEvent.setDefaultPort(defaultPort);
         currentEvent.setHost(host);
         currentEvent.setPort(port);
         // The start time is the moment the headers arrived, not when processing began.
         currentEvent.setStartTime(new Date(fields.getReceiveTime()));
         currentEvent.setKeptAlive(true);
         currentEvent.setCipherSuite(connectEvent.getCipherSuite());
         currentEvent.setSslProtocol(connectEvent.getSslProtocol());
         currentEvent.setAlpnProtocol(connectEvent.getAlpnProtocol());

         context.eventCreated(currentEvent);

         boolean rawHostName = connectEvent.getAttribute(hostNameIsRawKey) != null;
         handleTunnelledRequest(fields, rawHostName);

         // The cast holds because lifecycle.getRemote() was set only to values from
         // negotiateConnection.
         lifecycle.setRemote(negotiateConnection(connectRemote, (ConnectRemoteConnection) lifecycle.getRemote(), connectEvent));
      }

   }

   /**
    * Relays raw bytes both ways for a tunnel that carries no HTTP/1 request, and records it as one
    * transaction with an empty response header.
    */
   private void runHttpTunnel(ConnectRemoteConnection connectRemote, RequestLifecycle lifecycle) throws ProxyException, IOException {
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Establishing HTTP tunnel to " + currentEvent);
      }

      // Marked as a tunnel before afterRequest and requestStarted, so listeners see it as one.
      currentEvent.setTunnel(true);
      context.afterRequest(currentEvent);
      context.requestStarted(currentEvent);

      HttpInputStream clientInputStream = clientConnection.getInputStream();
      HttpOutputStream clientOutputStream = clientConnection.getOutputStream();
      HttpOutputStream remoteOutputStream = connectRemote.getOutputStream();
      HttpInputStream remoteInputStream = connectRemote.getInputStream();

      StreamPump clientToRemoteTunnel = new ClientToRemotePump(clientInputStream, remoteOutputStream, context, currentEvent);
      StreamPump remoteToClientTunnel = new RemoteToClientPump(remoteInputStream, clientOutputStream, context, currentEvent);

      // Started before parsing so client bytes keep flowing while the first server bytes are
      // parsed.
      clientToRemoteTunnel.start();

      try {
         // BNFParser reads the start of the server stream into the event; a RuntimeException from
         // it is ignored, so parsing cannot stop the tunnel.
         BNFParser.parse(remoteInputStream, currentEvent);
      } catch (RuntimeException e) {
         //
      }

      // Started after parsing, so the pump reads the server stream from where the parser left it.
      remoteToClientTunnel.start();

      // Both pumps are locked in the same order here and in handleWebSocket. wait releases only
      // the monitor it is called on, so this thread keeps holding the other pump's monitor while
      // waiting.
      synchronized (remoteToClientTunnel) {
         synchronized (clientToRemoteTunnel) {
            while (remoteToClientTunnel.isRunning() && clientToRemoteTunnel.isRunning()) {
               // When the lifecycle is closing, waitForStreams drains the pumps and the loop ends;
               // otherwise each pump is waited on for up to 100 ms in turn.
               if (waitForStreams(remoteToClientTunnel, clientToRemoteTunnel, lifecycle)) break;
               try {
                  remoteToClientTunnel.wait(100);
               } catch (InterruptedException ee) {
                  // ignored
               }
               try {
                  clientToRemoteTunnel.wait(100);
               } catch (InterruptedException ee) {
                  // ignored
               }
            }
         }
      }

      remoteToClientTunnel.stop();
      clientToRemoteTunnel.stop();

      // A server-side error is thrown only when no response bytes were relayed; after data flowed
      // it is logged, except during closing or for a reset.
      if (remoteToClientTunnel.getError() != null) {
         if (currentEvent.getResponseSize() == 0) {
            throw remoteToClientTunnel.getError();
         } else if (!lifecycle.isClosing() && !isConnectionReset(remoteToClientTunnel.getError())) {
            logger.log(Level.WARNING, currentEvent + ": " + remoteToClientTunnel.getError(), remoteToClientTunnel.getError());
         }
      }

      // Closes the transaction as a response with an empty header, calling markResponseStart,
      // responseStarted, responseFinished and endTransaction in order, with the end time set
      // before responseFinished.
      currentEvent.setReceivingBuffer(null);
      currentEvent.setReceivingBufferLength(0);
      context.markResponseStart(currentEvent);
      remoteOutputStream.flush();
      currentEvent.setResponseHeader(new HttpFields());
      context.responseStarted(currentEvent);
      currentEvent.setEndTime(new Date());
      currentEvent.setReceivingBuffer(null);
      currentEvent.setReceivingBufferLength(0);
      context.responseFinished(currentEvent);
      context.endTransaction(currentEvent);

      clientOutputStream.flush();
   }

   ///////////////////////////////// WEB SOCKETS //////////////////////////////////////////////////////////////////////

   private void handleWebSocket(RemoteConnection remote, RequestLifecycle lifecycle) throws ProxyException, IOException {
      // Forwards the upgrade request, relays the server's 101 response, then pumps WebSocket
      // frames both ways until either side stops.
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Handling WebSocket request to " + currentEvent);
      }

      currentEvent.setWebSocket(true);

      RequestForwarder forwarder = new RequestForwarder(context, currentEvent, clientConnection, remote, false, true);
      // The request is sent on its own so the status can be checked before any response reaches
      // the client.
      ForwardedResponse response = forwarder.sendRequest((HttpFields) currentEvent.getRequestHeader());
      // Any status other than 101 is an ordinary HTTP response and is forwarded as one, without
      // starting pumps.
      if (response.getResponseHeader().getResponseStatus() != 101) {
         // the server refused the upgrade, pass its response on
         forwarder.writeResponse((HttpFields) currentEvent.getRequestHeader(), response.getResponseHeader(), response.getBody(), false);
         return;
      }

      context.responseStarted(currentEvent);

      HttpInputStream clientInputStream = clientConnection.getInputStream();
      HttpOutputStream clientOutputStream = clientConnection.getOutputStream();
      // The 101 header is written directly to the client; after it both streams carry WebSocket
      // frames only.
      clientOutputStream.writeHeaders(response.getResponseHeader(), true);
      clientOutputStream.flush();

      context.responseHeaderWritten(currentEvent);

      String[] extensionHeaders = response.getResponseHeader().getFieldValues("Sec-WebSocket-Extensions");
      // Extensions are taken from the server's reply, since both pumps must decode frames the way
      // the server agreed to.
      WebSocketExtension[] extensions = WebSocketExtensions.parse(extensionHeaders);
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Negotiated WebSocket extensions: " + Arrays.toString(extensionHeaders));
      }

      OutputStream remoteOutputStream = remote.getOutputStream();
      HttpInputStream remoteInputStream = remote.getInputStream();

      StreamPump clientToRemoteTunnel = new WebSocketClientToRemotePump(clientInputStream, remoteOutputStream, context, currentEvent, extensions);
      StreamPump remoteToClientTunnel = new WebSocketRemoteToClientPump(remoteInputStream, clientOutputStream, context, currentEvent, extensions);

      // Both pumps start at once because, unlike the raw tunnel, no server bytes are parsed first.
      clientToRemoteTunnel.start();
      remoteToClientTunnel.start();

      synchronized (remoteToClientTunnel) {
         synchronized (clientToRemoteTunnel) {
            while (remoteToClientTunnel.isRunning() && clientToRemoteTunnel.isRunning()) {
               if (waitForStreams(remoteToClientTunnel, clientToRemoteTunnel, lifecycle)) break;
               try {
                  remoteToClientTunnel.wait(100);
               } catch (InterruptedException ee) {
                  // ignored
               }
               try {
                  clientToRemoteTunnel.wait(100);
               } catch (InterruptedException ee) {
                  // ignored
               }
            }
         }
      }

      remoteToClientTunnel.stop();
      clientToRemoteTunnel.stop();

      // Same rule as the raw tunnel: an error with no relayed response bytes is thrown, otherwise
      // it is logged unless the lifecycle is closing or it is a reset.
      if (remoteToClientTunnel.getError() != null) {
         if (currentEvent.getResponseSize() == 0) {
            throw remoteToClientTunnel.getError();
         } else if (!lifecycle.isClosing() && !isConnectionReset(remoteToClientTunnel.getError())) {
            logger.log(Level.WARNING, currentEvent + ": " + remoteToClientTunnel.getError(), remoteToClientTunnel.getError());
         }
      }

      remoteOutputStream.flush();
      currentEvent.setEndTime(new Date());
      currentEvent.setReceivingBuffer(null);
      currentEvent.setReceivingBufferLength(0);
      context.responseFinished(currentEvent);
      context.endTransaction(currentEvent);

      clientOutputStream.flush();
   }

   /**
    * True only when an Upgrade field exists and equals "websocket" ignoring case; null fields give
    * false.
    */
   private static boolean isWebSocketUpgrade(Fields fields) {
      if (fields == null || !"websocket".equalsIgnoreCase(fields.getField("Upgrade")))
         return false;
      return true;
   }

   /**
    * Sets the protocol and its default port for a well-known port, does nothing if the port is unknown.
    */
   private void normalizeProtocol(ProxyEvent event) {
      String normalizedProtocol = protocolForPort(event);
      if (normalizedProtocol != null) {
         event.setProtocol(normalizedProtocol);
         // just normalize, ignore validation errors
         try {
            int defaultPort = ProtocolSupport.getDefaultPort(normalizedProtocol);
            event.setDefaultPort(defaultPort);
            if (defaultPort == event.getPort()) {
               event.setPort(-1);
            }
         } catch (HttpUtils.UnsupportedProtocolException ignored) {
         }
      }
   }

   /**
    * Returns the protocol based on the port.
    *
    * @param connectEvent transaction for the CONNECT tunnel
    * @return proper protocol name or null for unknown port
    */
   protected String protocolForPort(ProxyEvent connectEvent) {
      // Overridable mapping: 80 and 8080 give "http", 443 and 8443 give "https", and any other
      // port gives null so the CONNECT keeps its own values.
      switch (connectEvent.getPort()) {
         case 80:
         case 8080:
            return "http";
         case 443:
         case 8443:
            return "https";
         default:
            return null;
      }
   }

   // if web socket is requested set WS
   protected final String upgradeProtocol(String protocol, Fields fields) {
      // Only a WebSocket upgrade changes the value: "https" becomes "wss", "http" or null becomes
      // "ws", and any other protocol is kept.
      if (isWebSocketUpgrade(fields)) {
         if ("https".equals(protocol)) {
            protocol = "wss";
         } else if ("http".equals(protocol)) {
            protocol = "ws";
         } else {
            if (protocol == null)
               // force Web Socket
               protocol = "ws";
         }
      }
      return protocol;
   }

   /**
    * Returns true when the lifecycle's acquire(false) returns true, after pumping until either
    * pump stops or the client side is idle; the caller then leaves its wait loop.
    */
   private static boolean waitForStreams(StreamPump remoteToClientTunnel, StreamPump clientToRemoteTunnel, RequestLifecycle lifecycle) {
      if (lifecycle.acquire(false)) {
         // keep pumping until the client side goes idle
         while (remoteToClientTunnel.isRunning() && clientToRemoteTunnel.isRunning()) {
            // Waits up to 250 ms for client-side progress and passes the result to the other pump,
            // so both sides are watched on the same schedule.
            long progress = clientToRemoteTunnel.awaitProgress(250);
            remoteToClientTunnel.notifyProgress(250, progress);
            if (clientToRemoteTunnel.isIdle(progress)) {
               break;
            }
         }
         return true;
      }
      return false;
   }

   ////////////////////////////////  KEEP ALIVE ///////////////////////////////////////////////////////////////////////

   private static boolean isConnectionReset(IOException e) {
      // Matches messages containing "Connection reset" (which includes "Connection reset by peer")
      // or "Broken pipe"; a null message never matches.
      String message = e.getMessage();
      if (message != null) {
         if (message.indexOf("Connection reset by peer") != -1) {
            return true;
         }

         if (message.indexOf("Connection reset") != -1) {
            return true;
         }

         if (message.indexOf("Broken pipe") != -1)
            return true;
      }
      return false;
   }

   private void rethrowIOExceptionReason(IOException e) throws IOException {
      // A reset or broken pipe ends the transaction without an error response; anything else goes
      // back to the caller.
      if (isConnectionReset(e)) {
         markTransactionEnd(currentEvent);
         context.endTransaction(currentEvent);
         return;
      }
      throw e;
   }

   private static boolean isSocketConnectionReset(SocketException e) {
      String message = e.getMessage();
      if (message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1))
         return true;
      return false;
   }

   private void handleSocketReset(SocketException e) throws SocketException {
      // a connection reset ends the transaction, anything else is rethrown
      String message = e.getMessage();
      if (message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1)) {
         markTransactionEnd(currentEvent);
         context.endTransaction(currentEvent);
      } else {
         throw e;
      }
   }

   /**
    * Keeps an end time that was already set, so a later error cannot move it.
    */
   private static void markTransactionEnd(ProxyEvent event) {
      //  set end time
      event.setTransactionEndIfUnset(new Date());
   }

   /**
    * Reads one request line and its headers from the client; an EOFException here is how the main
    * loop sees the client close.
    */
   private void readRequest(ProxyEvent event, HttpInputStream clientInputStream) throws IOException {
      clientInputStream.readRequestLine();

      HttpFields fields = clientInputStream.readHeaders();

      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Received request " + fields.getFirstLine());
      }

      // The start time comes from when the header was received; eventCreated runs before the
      // header is attached to the event.
      event.setStartTime(new Date(fields.getReceiveTime()));
      context.eventCreated(event);

      event.setRequestHeader(fields);
      event.setRequestHeaderSize((int) fields.getRawSize());
   }

   ///////////////////////////////////////////// END KEEP ALIVE //////////////////////////////////////////////////////

   protected String readRequestLine(ProxyEvent event) throws ProxyException {
      // The request header must be an HttpFields; the returned string is the raw request target.
      event.setMethod(((HttpFields) event.getRequestHeader()).getRequestMethod());
      event.setProtocolVersion(((HttpFields) event.getRequestHeader()).getRequestProtocolVersion());
      return ((HttpFields) event.getRequestHeader()).getRequestString();
   }

   /**
    * Fills host, port, file, protocol and default port from the request target. An absolute URL is
    * used as it is; a target starting with "/" is accepted only when transparent proxying is on or
    * allowed, and is rebuilt from the Host header.
    */
   protected void parseRequestUrl(ProxyEvent event, String requestString) throws ProxyException {
      URL urlObject;
      try {
         urlObject = UrlUtil.toURL(requestString);
      } catch (MalformedURLException e) {
         if (requestString.startsWith("/")) {
            if (context.isTransparent() || context.isTransparentAllowed()) {
               String transUrl = upgradeProtocol("http", event.getRequestHeader()) + "://" + event.getRequestHeader().getHost() + requestString;
               try {
                  urlObject = UrlUtil.toURL(transUrl);
               } catch (MalformedURLException ee) {
                  throw new ProxyException("Malformed request URL \"" + transUrl + "\"");
               }
            } else {
               throw new ProxyException("Malformed request URL \"" + requestString + "\". Consider enabling Transparent proxying.");
            }
         } else {
            throw new ProxyException("Malformed request URL \"" + requestString + "\"");
         }
      }
      String protocol = urlObject.getProtocol();
      event.setHost(urlObject.getHost());
      event.setPort(urlObject.getPort());
      event.setFile(urlObject.getFile());
      event.setProtocol(protocol);
      event.setDefaultPort(UrlUtil.getDefaultPort(urlObject));
      if (urlObject.getFile().length() == 0) {
         event.setPath("/");
      }
   }

   /**
    * Hook run after the URL is parsed and beforeRequest has run, and before afterRequest.
    */
   protected void onRequestParsed(ProxyEvent currentEvent) { }

   /**
    * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown without being
    * declared. The method never returns normally; its RuntimeException return type lets callers
    * write "throw sneakyThrow(e)" to satisfy the compiler.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
