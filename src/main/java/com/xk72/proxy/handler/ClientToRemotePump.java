/*
 * A StreamPump that adds every count of bytes it moves from client to remote to the event's
 * request size, then lets the base class handle the move.
 */
package com.xk72.proxy.handler;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;

/**
 * Copies what the client sends to the remote, counting it as request bytes.
 */
public class ClientToRemotePump extends StreamPump {

   private final ProxyEvent event;

   public ClientToRemotePump(HttpInputStream in, HttpOutputStream out, ProxyContext context, ProxyEvent event) {
      super(in, out);
      this.event = event;
   }

   @Override
   protected void moved(long count) {
      // ProxyContext prints this total, plus the request header size, as bytes up.
      event.addRequestSize(count);
      super.moved(count);
   }
}
