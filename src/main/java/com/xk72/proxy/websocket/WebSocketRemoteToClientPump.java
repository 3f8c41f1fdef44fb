/*
 * Inherits all the frame handling and only flips sent, so frames read from the remote add to the
 * response size and their messages are added with false.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

/**
 * Relays WebSocket frames from the remote to the client, as WebSocketClientToRemotePump does the
 * other way.
 */
public class WebSocketRemoteToClientPump extends WebSocketClientToRemotePump {

   public WebSocketRemoteToClientPump(HttpInputStream in, HttpOutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
      super(in, out, context, event, extensions);
   }

   @Override
   protected boolean sent() {
      return false;
   }
}
