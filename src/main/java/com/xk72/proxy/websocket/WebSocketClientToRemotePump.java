/*
 * Parses each frame header only to find where the frame ends. The base header, extended length and
 * masking key are copied as read, then exactly the payload length, so frames pass byte for byte
 * without being unmasked. moved adds frame sizes to the request or response size, depending on
 * sent, and the final frame of each data message adds one message.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.StreamPump;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Relays WebSocket frames from the client to the remote unchanged, frame by frame, counting the
 * messages; it ends after a Close frame.
 */
public class WebSocketClientToRemotePump extends StreamPump {

   protected final ProxyEvent event;
   private final boolean deflate;

   public WebSocketClientToRemotePump(HttpInputStream in, OutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
      super(in, out);
      this.event = event;
      boolean deflate = false;
      for (WebSocketExtension extension : extensions) {
         deflate |= "permessage-deflate".equals(extension.getName());
      }
      this.deflate = deflate;
   }

   @Override
   protected void pump() throws IOException {
      DataInputStream frames = new DataInputStream(in);
      // 14 bytes fit the largest header: 2 base bytes, 8 of extended length and a 4 byte key.
      byte[] header = new byte[14];
      byte[] buffer = new byte[8192];
      while (true) {
         int first = frames.read();
         // An end between frames, or a stop, ends the pump quietly; an end inside a frame makes
         // readFully throw EOFException.
         if (first == -1 || stopped)
            return;
         header[0] = (byte) first;
         frames.readFully(header, 1, 1);
         // RSV1 marks a compressed message, which only permessage-deflate allows
         if ((first & 0x40) != 0 && !deflate)
            throw new IOException("WebSocket frame with RSV1 set but no extension negotiated");
         // The low 7 bits are the length itself, or 126 for a 2 byte and 127 for an 8 byte length
         // that follows.
         long length = header[1] & 0x7f;
         int size = 2;
         int extended = length == 126 ? 2 : length == 127 ? 8 : 0;
         if (extended > 0) {
            frames.readFully(header, size, extended);
            length = 0;
            for (int i = 0; i < extended; i++) {
               // Big-endian, e.g. the bytes 01 00 give 256.
               length = (length << 8) | (header[size + i] & 0xff);
            }
            size += extended;
         }
         // a masked frame carries its 4 byte key
         if ((header[1] & 0x80) != 0) {
            frames.readFully(header, size, 4);
            size += 4;
         }
         // The header is written unchanged before the payload.
         out.write(header, 0, size);
         for (long left = length; left > 0;) {
            // The payload is copied 8192 bytes at a time, so large frames need no large buffer.
            int read = (int) Math.min(buffer.length, left);
            frames.readFully(buffer, 0, read);
            out.write(buffer, 0, read);
            left -= read;
         }
         out.flush();
         // Counts the whole frame, header included; e.g. a masked 5 byte frame counts 2 + 4 + 5 =
         // 11.
         moved(size + length);
         int opcode = first & 0x0f;
         // the final frame of a text, binary or continued message ends that message
         if ((first & 0x80) != 0 && opcode < 8)
            event.addMessage(sent());
         // Opcode 8 is Close; returning ends this pump even if more bytes follow.
         if (opcode == 8)
            return;
      }
   }

   /**
    * True for frames the client sends.
    */
   protected boolean sent() {
      return true;
   }

   @Override
   protected void moved(long count) {
      // sent picks the side, so one moved serves both directions.
      if (sent())
         event.addRequestSize(count);
      else
         event.addResponseSize(count);
      super.moved(count);
   }
}
