/*
 * Keeps header fields as name and value pairs in the order they arrived, duplicates included. A
 * lookup scans the list and returns the first field whose name matches without case.
 */
package com.xk72.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Header fields in the order received; names compare without case.
 */
public class Fields {

   protected final List<String[]> fields = new ArrayList<String[]>();

   public void addField(String name, String value) {
      fields.add(new String[] { name, value });
   }

   public String getField(String name) {
      for (String[] field : fields) {
         if (field[0].equalsIgnoreCase(name))
            return field[1];
      }
      return null;
   }

   public long getLongField(String name) {
      String value = getField(name);
      // An absent field gives -1; a value that is not a number throws NumberFormatException. For
      // example, " 42 " parses to 42 after trim.
      return value == null ? -1 : Long.parseLong(value.trim());
   }

   public String getHost() {
      return getField("Host");
   }

   /**
    * The fields as they are sent, one "Name: value" line each.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (String[] field : fields) {
         // Every line ends in CRLF, and no blank line is added to close the block.
         sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
      }
      return sb.toString();
   }
}
