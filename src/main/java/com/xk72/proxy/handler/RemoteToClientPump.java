/*
 * A StreamPump that adds every count of bytes it moves from remote to client to the event's
 * response size, then lets the base class handle the move.
 */
package com.xk72.proxy.handler;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamPump;

/**
 * Copies what the remote sends to the client, counting it as response bytes.
 */
public class RemoteToClientPump extends StreamPump {

   /**
    * The event whose response size grows as bytes move.
    */
   private final ProxyEvent event;

   public RemoteToClientPump(HttpInputStream in, HttpOutputStream out, ProxyContext context, ProxyEvent event) {
      super(in, out);
      this.event = event;
   }

   @Override
   protected void moved(long count) {
      // ProxyContext prints this total as bytes down.
      event.addResponseSize(count);
      super.moved(count);
   }
}
