/*
 * Buffers writes to a connection 8192 bytes at a time and writes HTTP headers as ISO-8859-1 text,
 * returning the header's size so callers can count the bytes sent.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpOutputStream extends BufferedOutputStream {

   public HttpOutputStream(OutputStream out) {
      super(out, 8192);
   }

   /**
    * Bytes that a failed flush could not send are dropped, so that a later flush does not fail on
    * them again.
    */
   @Override
   public synchronized void flush() throws IOException {
      try {
         super.flush();
      } catch (IOException e) {
         // count is BufferedOutputStream's number of buffered bytes; setting it to 0 empties the
         // buffer.
         count = 0;
         throw e;
      }
   }

   /**
    * Writes the text as given, line breaks included.
    */
   public void writeLine(String text) throws IOException {
      write(text.getBytes(StandardCharsets.ISO_8859_1));
   }

   /**
    * @return the number of bytes written
    */
   public int writeHeaders(HttpFields fields, boolean firstLine) throws IOException {
      // The field lines come from the toString of fields, followed by the CRLF of the empty line;
      // a firstLine of false leaves out the request or status line.
      String text = (firstLine ? fields.getFirstLine() + "\r\n" : "") + fields + "\r\n";
      writeLine(text);
      // ISO-8859-1 gives one byte per char, so the string length is the byte count.
      return text.length();
   }
}
