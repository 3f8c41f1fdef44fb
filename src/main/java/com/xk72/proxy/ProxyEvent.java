/*
 * Gathers everything known about one transaction as it runs: the request target, headers, byte and
 * message counts, timings, TLS details, flags and a map of attributes. Handler code fills it in
 * through the setters. ProxyContext reads it when the transaction ends to print its summary line.
 * The adders are synchronized so that counts from more than one thread are not lost. One of the
 * init methods ties a new event to its client connection.
 */
package com.xk72.proxy;

import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLifecycle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One transaction: a request and its response, or a tunnel.
 */
public class ProxyEvent {

   private RequestLifecycle lifecycle;
   private ClientConnection clientConnection;

   private String method;
   private String protocol;
   private String protocolVersion;
   private String host;
   /**
    * -1 means the URL named no port; getEffectivePort then falls back to defaultPort.
    */
   private int port = -1;
   private int defaultPort = -1;
   /**
    * Starts empty, so an event with no path set builds a URL with no path part.
    */
   private String path = "";
   private String query;

   private Fields requestHeader;
   private int requestHeaderSize;
   private HttpFields responseHeader;
   private long requestSize;
   private long responseSize;
   private int messagesSent;
   private int messagesReceived;

   private Date startTime;
   private Date endTime;
   private Date transactionEnd;
   private long dnsDuration;
   private long connectDuration;
   private long sslDuration;
   private long clientSslDuration;
   private String cipherSuite;
   private String sslProtocol;
   private String alpnProtocol;

   private boolean keptAlive;
   private boolean tunnel;
   private boolean webSocket;
   private boolean discarded;
   private Exception exception;
   private ProxyEventStatus status;

   private byte[] receivingBuffer;
   private int receivingBufferLength;
   private final Map<String, Object> attributes = new HashMap<String, Object>();

   public ProxyEvent(ProxyContext context) {
   }

   public void initWithClientConnection(RequestLifecycle lifecycle, ClientConnection clientConnection) {
      this.lifecycle = lifecycle;
      this.clientConnection = clientConnection;
   }

   /**
    * Starts the next transaction on the connection of the previous one.
    */
   public void initWithTransaction(RequestLifecycle lifecycle, ProxyEvent previous) {
      // Only the client connection is taken from the previous event; nothing else is copied.
      initWithClientConnection(lifecycle, previous.clientConnection);
   }

   public String getMethod() {
      return method;
   }

   public void setMethod(String method) {
      this.method = method;
   }

   public String getProtocol() {
      return protocol;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public void setProtocolVersion(String protocolVersion) {
      this.protocolVersion = protocolVersion;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public int getDefaultPort() {
      return defaultPort;
   }

   public void setDefaultPort(int defaultPort) {
      this.defaultPort = defaultPort;
   }

   /**
    * The port connected to: the port, or the default port when there is none.
    */
   public int getEffectivePort() {
      // For example, https with no port in the URL has port -1 and defaultPort 443, giving 443.
      // With neither set, the result is -1.
      return port == -1 ? defaultPort : port;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   /**
    * The request target: path and query.
    */
   public String getFile() {
      // For example, path "/a" with query "b=1" gives "/a?b=1"; a null query gives the path alone.
      return query == null ? path : path + "?" + query;
   }

   public void setFile(String file) {
      // Splits at the first '?'. "/a?b=1?c" gives path "/a" and query "b=1?c". "/a?" gives an
      // empty query, so getFile keeps the trailing '?'. No '?' sets the query to null.
      int i = file.indexOf('?');
      path = i == -1 ? file : file.substring(0, i);
      query = i == -1 ? null : file.substring(i + 1);
   }

   public String getUrl() {
      return (protocol == null ? "http" : protocol) + "://" + host + (port == -1 ? "" : ":" + port) + getFile();
   }

   public Fields getRequestHeader() {
      return requestHeader;
   }

   public void setRequestHeader(Fields requestHeader) {
      this.requestHeader = requestHeader;
   }

   public int getRequestHeaderSize() {
      return requestHeaderSize;
   }

   public void setRequestHeaderSize(int requestHeaderSize) {
      this.requestHeaderSize = requestHeaderSize;
   }

   public HttpFields getResponseHeader() {
      return responseHeader;
   }

   public void setResponseHeader(HttpFields responseHeader) {
      this.responseHeader = responseHeader;
   }

   public long getRequestSize() {
      return requestSize;
   }

   /**
    * Synchronized because += on a long is not atomic, and counts may come from more than one
    * thread.
    */
   public synchronized void addRequestSize(long count) {
      requestSize += count;
   }

   public long getResponseSize() {
      return responseSize;
   }

   public synchronized void addResponseSize(long count) {
      responseSize += count;
   }

   public int getMessagesSent() {
      return messagesSent;
   }

   public int getMessagesReceived() {
      return messagesReceived;
   }

   /**
    * Counts one WebSocket message, sent by the client or received from the remote.
    */
   public synchronized void addMessage(boolean sent) {
      if (sent)
         messagesSent++;
      else
         messagesReceived++;
   }

   public Date getStartTime() {
      return startTime;
   }

   public void setStartTime(Date startTime) {
      this.startTime = startTime;
   }

   public void setEndTime(Date endTime) {
      this.endTime = endTime;
   }

   public void setTransactionEndIfUnset(Date end) {
      // Only the first call takes effect; later end times are ignored.
      if (transactionEnd == null)
         transactionEnd = end;
   }

   public long getDnsDuration() {
      return dnsDuration;
   }

   public void setDnsDuration(long dnsDuration) {
      this.dnsDuration = dnsDuration;
   }

   public long getConnectDuration() {
      return connectDuration;
   }

   public void setConnectDuration(long connectDuration) {
      this.connectDuration = connectDuration;
   }

   public long getSslDuration() {
      return sslDuration;
   }

   public void setSslDuration(long sslDuration) {
      this.sslDuration = sslDuration;
   }

   public long getClientSslDuration() {
      return clientSslDuration;
   }

   public void setClientSslDuration(long clientSslDuration) {
      this.clientSslDuration = clientSslDuration;
   }

   public String getCipherSuite() {
      return cipherSuite;
   }

   public void setCipherSuite(String cipherSuite) {
      this.cipherSuite = cipherSuite;
   }

   public String getSslProtocol() {
      return sslProtocol;
   }

   public void setSslProtocol(String sslProtocol) {
      this.sslProtocol = sslProtocol;
   }

   public String getAlpnProtocol() {
      return alpnProtocol;
   }

   public void setAlpnProtocol(String alpnProtocol) {
      this.alpnProtocol = alpnProtocol;
   }

   public boolean isKeptAlive() {
      return keptAlive;
   }

   public void setKeptAlive(boolean keptAlive) {
      this.keptAlive = keptAlive;
   }

   public void setTunnel(boolean tunnel) {
      this.tunnel = tunnel;
   }

   public boolean isWebSocket() {
      return webSocket;
   }

   public void setWebSocket(boolean webSocket) {
      this.webSocket = webSocket;
   }

   public boolean isDiscarded() {
      return discarded;
   }

   public void setDiscarded(boolean discarded) {
      this.discarded = discarded;
   }

   public Exception getException() {
      return exception;
   }

   public void setException(Exception exception) {
      this.exception = exception;
   }

   public ProxyEventStatus getStatus() {
      return status;
   }

   public void setStatus(ProxyEventStatus status) {
      this.status = status;
   }

   public byte[] getReceivingBuffer() {
      return receivingBuffer;
   }

   public void setReceivingBuffer(byte[] receivingBuffer) {
      this.receivingBuffer = receivingBuffer;
   }

   public int getReceivingBufferLength() {
      return receivingBufferLength;
   }

   public void setReceivingBufferLength(int receivingBufferLength) {
      this.receivingBufferLength = receivingBufferLength;
   }

   /**
    * Synchronized with addToListAttribute, so a read never sees the map half changed.
    */
   public synchronized Object getAttribute(String name) {
      return attributes.get(name);
   }

   @SuppressWarnings("unchecked")
   public synchronized void addToListAttribute(String name, Object value) {
      // A value already stored under the name must be a List, or the cast throws
      // ClassCastException. A missing one is created empty.
      List<Object> list = (List<Object>) attributes.get(name);
      if (list == null) {
         list = new ArrayList<Object>();
         attributes.put(name, list);
      }
      list.add(value);
   }

   /**
    * The method and the URL, or host:port for a tunnel.
    */
   @Override
   public String toString() {
      return method + " " + (tunnel ? host + ":" + getEffectivePort() : getUrl());
   }
}
