/*
 * Holds the ALPN protocol list offered for a connection; ConnectRemoteConnection's second connect
 * step stores it.
 */
package com.xk72.proxy.http;

import java.util.List;

/**
 * The ALPN protocols offered for a connection, null for none.
 */
public class AlpnResult {

   private List<String> protocols;

   public List<String> getProtocols() {
      return protocols;
   }

   public void setProtocols(List<String> protocols) {
      this.protocols = protocols;
   }
}
