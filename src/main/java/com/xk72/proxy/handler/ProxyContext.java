/*
 * Holds the settings parsed from the command line, answers the questions connections ask of them,
 * and receives a call at each step of a transaction. The step hooks only log at FINE level. The
 * ending hooks set the event's status and, unless the event was discarded, print a summary line
 * built from the response status, the event's URL, byte and WebSocket message counts, and any
 * exception.
 */
package com.xk72.proxy.handler;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy's settings and the hooks called as each transaction goes on. Every ended transaction
 * prints one line to standard output.
 */
public class ProxyContext {

   private static final Logger logger = Logger.getLogger("com.xk72.proxy.handler.ProxyContext");

   private final boolean transparent;
   private final boolean transparentAllowed;
   private final String externalProxyHost;
   private final int externalProxyPort;
   private final List<String> deniedHosts;

   /**
    * @param externalProxy HOST:PORT of the external proxy, or null for none
    */
   public ProxyContext(boolean transparent, boolean transparentAllowed, String externalProxy, List<String> deniedHosts) {
      this.transparent = transparent;
      this.transparentAllowed = transparentAllowed;
      // Splits at the last colon, so "proxy.local:3128" gives host "proxy.local" and port 3128. A
      // value with no colon leaves no external proxy, and a port that is not a number throws
      // NumberFormatException.
      int i = externalProxy == null ? -1 : externalProxy.lastIndexOf(':');
      this.externalProxyHost = i == -1 ? null : externalProxy.substring(0, i);
      this.externalProxyPort = i == -1 ? -1 : Integer.parseInt(externalProxy.substring(i + 1));
      this.deniedHosts = deniedHosts;
   }

   public boolean isTransparent() {
      return transparent;
   }

   public boolean isTransparentAllowed() {
      return transparentAllowed;
   }

   public boolean usesExternalProxy(String host, String protocol) {
      // True for every host and protocol whenever an external proxy is set; the arguments are not
      // consulted.
      return externalProxyHost != null;
   }

   public String getExternalProxyHost() {
      return externalProxyHost;
   }

   public int getExternalProxyPort() {
      return externalProxyPort;
   }

   public boolean isDenied(String host) {
      for (String denied : deniedHosts) {
         if (denied.equalsIgnoreCase(host))
            return true;
      }
      return false;
   }

   public void eventCreated(ProxyEvent event) {
      trace("created", event);
   }

   public void beforeRequest(ProxyEvent event) {
      trace("before request", event);
   }

   public void afterRequest(ProxyEvent event) {
      trace("after request", event);
   }

   public void requestStarted(ProxyEvent event) {
      trace("request started", event);
   }

   public void markResponseStart(ProxyEvent event) {
      trace("response start", event);
   }

   public void responseStarted(ProxyEvent event) {
      trace("response started", event);
   }

   public void responseHeaderWritten(ProxyEvent event) {
      trace("response header written", event);
   }

   public void responseFinished(ProxyEvent event) {
      trace("response finished", event);
   }

   public void endTransaction(ProxyEvent event) {
      end(event, ProxyEventStatus.COMPLETE);
   }

   /**
    * The transaction ended with an error response to the client.
    */
   public void onComplete(ProxyEvent event) {
      end(event, ProxyEventStatus.COMPLETE);
   }

   public void onFailure(ProxyEvent event) {
      end(event, ProxyEventStatus.EXCEPTION);
   }

   /**
    * Drops the event: it ends without a line, as when a CONNECT is replaced by the request
    * tunnelled in it.
    */
   public void discardEvent(ProxyEvent event) {
      event.setDiscarded(true);
      // Sets the status without printing. A later end call also prints nothing, since end sets the
      // status and returns for discarded events.
      event.setStatus(ProxyEventStatus.COMPLETE);
   }

   private void end(ProxyEvent event, ProxyEventStatus status) {
      event.setStatus(status);
      if (event.isDiscarded())
         return;
      // Prints "-" when no response header or first line was recorded on the event.
      String outcome = event.getResponseHeader() != null && event.getResponseHeader().getFirstLine() != null ? String.valueOf(event.getResponseHeader().getResponseStatus()) : "-";
      // An event holding an exception is marked FAILED even when it ended as COMPLETE.
      if (status == ProxyEventStatus.EXCEPTION || event.getException() != null)
         outcome = "FAILED " + outcome;
      String messages = event.isWebSocket() ? ", messages " + event.getMessagesSent() + " up " + event.getMessagesReceived() + " down" : "";
      String error = event.getException() != null ? " (" + event.getException() + ")" : "";
      System.out.println(outcome + " " + event + " " + (event.getRequestHeaderSize() + event.getRequestSize()) + " bytes up " + event.getResponseSize() + " bytes down" + messages + error);
   }

   private void trace(String step, ProxyEvent event) {
      // Checked first, so the message string is built only when FINE is enabled.
      if (logger.isLoggable(Level.FINE))
         logger.fine(step + ": " + event);
   }
}
