/*
 * An IOException that RequestForwarder throws when a kept alive remote connection ends before
 * responding.
 */
package com.xk72.proxy.http;

import java.io.IOException;

public class RemoteServerClosedConnectionException extends IOException {

   public RemoteServerClosedConnectionException(String message) {
      super(message);
   }
}
