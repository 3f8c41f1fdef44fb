/*
 * Looks at the first bytes of a tunnel's remote stream without using them up. Whatever reads the
 * stream next still sees every byte, and the event keeps a copy of up to 256 of them.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * Examines the first bytes a remote sends in a tunnel.
 */
public class BNFParser {

   /**
    * Reads the first bytes the remote sends, pushes them back unread and records them as the
    * event's receiving buffer. A read error is left to the stream's next reader.
    */
   public static void parse(HttpInputStream in, ProxyEvent event) {
      byte[] buffer = new byte[256];
      try {
         int read = in.read(buffer);
         // A read of -1 at end of stream leaves the event's buffer and length unchanged.
         if (read > 0) {
            in.unread(buffer, 0, read);
            // The copy is cut to exactly the bytes read, for example 40 of 256, so the buffer's
            // length matches the recorded length.
            event.setReceivingBuffer(Arrays.copyOf(buffer, read));
            event.setReceivingBufferLength(read);
         }
      } catch (IOException e) {
         // the pump that reads next reports it
      }
   }
}
