/*
 * Relays bytes both ways between client and remote on two pump threads, without decoding HTTP/2.
 * The calling thread waits until one pump ends or the lifecycle starts closing, then stops both
 * pumps. It then reports the whole connection to the context as one exchange with an empty
 * response header and an end time.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ClientToRemotePump;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.handler.RemoteToClientPump;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLifecycle;
import com.xk72.proxy.io.StreamPump;

import java.io.IOException;
import java.util.Date;

/**
 * Relays an HTTP/2 client connection to the remote until either side ends, as one transaction.
 */
public class Http2ProxyHandler {

   private final ProxyContext context;
   private final ProxyEvent event;
   private final RequestLifecycle lifecycle;
   private final ClientConnection clientConnection;
   private final ConnectRemoteConnection remote;

   public Http2ProxyHandler(ProxyContext context, ProxyEvent event, RequestLifecycle lifecycle, ClientConnection clientConnection, ConnectRemoteConnection remote) {
      this.context = context;
      this.event = event;
      this.lifecycle = lifecycle;
      this.clientConnection = clientConnection;
      this.remote = remote;
   }

   public void handle() throws IOException {
      event.setTunnel(true);
      // The request events are raised before any byte moves, because the pumps add their sizes to
      // this same event.
      context.afterRequest(event);
      context.requestStarted(event);

      StreamPump clientToRemote = new ClientToRemotePump(clientConnection.getInputStream(), remote.getOutputStream(), context, event);
      StreamPump remoteToClient = new RemoteToClientPump(remote.getInputStream(), clientConnection.getOutputStream(), context, event);
      clientToRemote.start();
      remoteToClient.start();
      // StreamPump never holds its own monitor while copying, so this thread can wait on it, and
      // the pump's notifyAll when it ends wakes this loop. An end of remoteToClient, or a closing
      // lifecycle, is seen only at the 100 ms timeout.
      synchronized (clientToRemote) {
         while (clientToRemote.isRunning() && remoteToClient.isRunning() && !lifecycle.isClosing()) {
            try {
               clientToRemote.wait(100);
            } catch (InterruptedException e) {
               // checks again
            }
         }
      }
      // stop only marks the pumps; a pump blocked in a read leaves its loop once that read
      // returns.
      clientToRemote.stop();
      remoteToClient.stop();

      // The response is marked as starting only after the relay has ended, so the whole connection
      // counts as one exchange.
      context.markResponseStart(event);
      // No HTTP/1 header is read here, so the event gets an empty HttpFields as its response
      // header.
      event.setResponseHeader(new HttpFields());
      context.responseStarted(event);
      event.setEndTime(new Date());
      context.responseFinished(event);
      context.endTransaction(event);
   }
}
