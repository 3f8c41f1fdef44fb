/*
 * Reads chunk sizes lazily: a read at the end of a chunk parses the next size line first. Each
 * read then returns at most the rest of the current chunk from the wrapped stream, so a read never
 * crosses a chunk boundary.
 */
package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the chunked transfer coding; returns -1 once the last chunk and its trailers are read.
 */
public class ChunkedInputStream extends InputStream {

   private final InputStream in;
   /**
    * Data bytes left in the current chunk; 0 means a size line comes next.
    */
   private long remaining;
   /**
    * False until the first size line is read, because only later chunks follow a CRLF that ends
    * data.
    */
   private boolean started;
   private boolean ended;

   public ChunkedInputStream(InputStream in) {
      this.in = in;
   }

   @Override
   public int read() throws IOException {
      byte[] b = new byte[1];
      // Reads one byte through the array read; & 0xff returns it as 0 to 255.
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (ended)
         return -1;
      if (remaining == 0) {
         // the CRLF that ends the previous chunk's data
         if (started)
            HttpInputStream.readLine(in);
         started = true;
         String size = HttpInputStream.readLine(in);
         int extension = size.indexOf(';');
         // The size is hex with any ;extension cut off, e.g. 1a;name=v gives 26.
         remaining = Long.parseLong((extension == -1 ? size : size.substring(0, extension)).trim(), 16);
         if (remaining == 0) {
            // Reading up to the empty line leaves the wrapped stream at whatever follows the body.
            while (HttpInputStream.readLine(in).length() > 0) {
               // trailer fields are dropped
            }
            ended = true;
            return -1;
         }
      }
      // The cast is in range because the minimum is at most len, an int.
      int read = in.read(b, off, (int) Math.min(len, remaining));
      if (read == -1)
         throw new EOFException("Chunked body ended early");
      remaining -= read;
      return read;
   }
}
