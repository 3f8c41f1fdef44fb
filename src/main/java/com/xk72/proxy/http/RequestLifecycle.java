/*
 * The serving thread calls acquire before each step and release after it, while a shutdown thread
 * may call shutdown at any time. The closing and idleRead flags are guarded by this object's
 * monitor, so shutdown sees a consistent idle state.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.RemoteConnection;

import java.io.IOException;

/**
 * The state of one client connection as the proxy shuts down: an idle connection is closed at once,
 * a busy one ends after its exchange, and a tunnel drains until the client side is idle.
 */
public class RequestLifecycle {

   private final ClientConnection clientConnection;
   private boolean closing;
   private boolean idleRead;
   /**
    * Volatile because it is read and set outside the monitor.
    */
   private volatile RemoteConnection remote;

   public RequestLifecycle(ClientConnection clientConnection) {
      this.clientConnection = clientConnection;
      // Registers itself in the constructor, so the connection can reach its lifecycle from then
      // on.
      clientConnection.setLifecycle(this);
   }

   /**
    * @param idleRead true when a request is about to be read, which marks the connection idle until
    *                 release
    * @return true when the connection is shutting down
    */
   public synchronized boolean acquire(boolean idleRead) {
      // Once closing, idleRead is left unchanged and the caller is told to stop.
      if (closing)
         return true;
      this.idleRead = idleRead;
      return false;
   }

   public synchronized void release() {
      idleRead = false;
   }

   public synchronized boolean isClosing() {
      return closing;
   }

   public synchronized void shutdown() {
      closing = true;
      // A connection waiting for a request is closed now; a busy one finishes its exchange and
      // sees closing at its next acquire.
      if (idleRead) {
         try {
            clientConnection.close();
         } catch (IOException e) {
            // already closed
         }
      }
   }

   public RemoteConnection getRemote() {
      return remote;
   }

   public void setRemote(RemoteConnection remote) {
      this.remote = remote;
   }
}
