/*
 * Pairs a response header with the stream its body is read from, so sendRequest can hand both to
 * writeResponse in one return value.
 */
package com.xk72.proxy.http;

import java.io.InputStream;

public class ForwardedResponse {

   private final HttpFields responseHeader;
   private final InputStream body;

   public ForwardedResponse(HttpFields responseHeader, InputStream body) {
      this.responseHeader = responseHeader;
      this.body = body;
   }

   public HttpFields getResponseHeader() {
      return responseHeader;
   }

   public InputStream getBody() {
      return body;
   }
}
