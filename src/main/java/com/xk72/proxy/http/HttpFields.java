/*
 * Adds to the Fields list the first line of a request or response, plus the raw size and receive
 * time that HttpInputStream.readHeaders records. Method, target, protocol and status are read by
 * position from the first line. Field lookup and removal ignore case and cover every duplicate.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An HTTP header: the request or status line and its fields.
 */
public class HttpFields extends Fields {

   private String firstLine;
   private long rawSize;
   private long receiveTime;

   public String getFirstLine() {
      return firstLine;
   }

   public void setFirstLine(String firstLine) {
      this.firstLine = firstLine;
   }

   private String part(int i) {
      // A limit of 3 keeps a reason phrase whole, e.g. HTTP/1.1 404 Not Found gives HTTP/1.1, 404
      // and Not Found; a missing part gives null.
      String[] parts = firstLine.split(" ", 3);
      return i < parts.length ? parts[i] : null;
   }

   public String getRequestMethod() {
      return part(0);
   }

   public String getRequestString() {
      return part(1);
   }

   public String getRequestProtocolVersion() {
      return part(2);
   }

   public int getResponseStatus() {
      return Integer.parseInt(part(1));
   }

   /**
    * The version of a request or a response line, 0.9 when the line has none.
    */
   public double getHttpVersion() {
      String version = firstLine.startsWith("HTTP/") ? part(0) : part(2);
      // substring(5) drops the HTTP/ prefix, e.g. HTTP/1.1 gives 1.1.
      return version == null ? 0.9 : Double.parseDouble(version.substring(5));
   }

   public String[] getFieldValues(String name) {
      List<String> values = new ArrayList<String>();
      for (String[] field : fields) {
         if (field[0].equalsIgnoreCase(name))
            values.add(field[1]);
      }
      return values.toArray(new String[values.size()]);
   }

   public void removeField(String name) {
      // Removal goes through the iterator, so every matching field is removed, not only the first.
      for (Iterator<String[]> i = fields.iterator(); i.hasNext();) {
         if (i.next()[0].equalsIgnoreCase(name))
            i.remove();
      }
   }

   public long getRawSize() {
      return rawSize;
   }

   public void setRawSize(long rawSize) {
      this.rawSize = rawSize;
   }

   public long getReceiveTime() {
      return receiveTime;
   }

   public void setReceiveTime(long receiveTime) {
      this.receiveTime = receiveTime;
   }
}
