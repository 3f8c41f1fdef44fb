/*
 * An IOException that carries only a message, set apart by its type from other I/O failures.
 */
package com.xk72.throttle;

import java.io.IOException;

public class ProxyAbortIOException extends IOException {

   public ProxyAbortIOException(String message) {
      super(message);
   }
}
