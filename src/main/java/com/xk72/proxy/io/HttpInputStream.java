/*
 * Wraps a connection in a buffer plus an 8192 byte pushback area and parses HTTP text from it one
 * byte at a time. readRequestLine must come before readHeaders, which builds HttpFields from the
 * stored line and the fields below it and records the raw size and receive time. Afterwards the
 * stream is positioned at the body, which callers read from this same object.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads HTTP headers and the bytes after them from one connection. Bytes read ahead can be pushed
 * back with unread.
 */
public class HttpInputStream extends PushbackInputStream {

   /**
    * Kept between readRequestLine and readHeaders.
    */
   private String requestLine;
   private long requestLineTime;

   public HttpInputStream(InputStream in) {
      super(new BufferedInputStream(in), 8192);
   }

   /**
    * Pushed back bytes are returned alone, so a read never waits for more than is already there.
    */
   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      // pos is where the pushed back bytes start in buf, and the pushback area is empty when pos
      // equals buf.length. E.g. with 10 bytes pushed back, a read of 100 returns at most those 10.
      return super.read(b, off, pos < buf.length ? Math.min(len, buf.length - pos) : len);
   }

   /**
    * Reads the first line of a request or a response, skipping empty lines.
    */
   public String readRequestLine() throws IOException {
      // Empty lines are skipped, such as a CRLF left over after a previous body.
      do {
         requestLine = readLine(this);
      } while (requestLine.length() == 0);
      requestLineTime = System.currentTimeMillis();
      return requestLine;
   }

   /**
    * Reads the fields after the line read by readRequestLine, up to the empty line.
    */
   public HttpFields readHeaders() throws IOException {
      HttpFields fields = new HttpFields();
      fields.setFirstLine(requestLine);
      fields.setReceiveTime(requestLineTime);
      // Each line counts with a 2 byte CRLF, even when it ends in a bare LF, plus 2 for the empty
      // line. E.g. a 14 char first line and one 7 char field give 16 + 9 + 2 = 27.
      long size = requestLine.length() + 2;
      String line;
      while ((line = readLine(this)).length() > 0) {
         size += line.length() + 2;
         int colon = line.indexOf(':');
         // colon > 0 drops lines with no name, such as those that start with a colon or have none.
         if (colon > 0)
            fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
      fields.setRawSize(size + 2);
      return fields;
   }

   /**
    * Reads one line in ISO-8859-1 without its line break; EOFException at the end of the stream.
    */
   static String readLine(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      int c;
      // One byte at a time, so nothing past the line is consumed; the buffer underneath keeps this
      // cheap.
      while ((c = in.read()) != '\n') {
         if (c == -1)
            throw new EOFException();
         sb.append((char) c);
      }
      int end = sb.length();
      // Only one trailing CR is removed, so both CRLF and a bare LF end a line.
      return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
   }
}
