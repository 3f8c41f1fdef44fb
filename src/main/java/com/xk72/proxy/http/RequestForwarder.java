/*
 * Runs one HTTP/1.x exchange over an open remote connection. forward rewrites the client's request
 * and sends it with its body, reads the response header, then copies the response to the client
 * and reports each stage of the event to the ProxyContext. Bodies are framed by Content-Length, by
 * chunking, or by the end of the connection, and that framing decides whether the client and
 * remote connections stay open. sendRequest must run before writeResponse, because it leaves the
 * remote stream positioned at the response body.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Forwards one request to the remote and its response to the client.
 */
public class RequestForwarder {

   private final ProxyContext context;
   private final ProxyEvent event;
   private final ClientConnection clientConnection;
   private final RemoteConnection remote;
   /**
    * When true the request line carries event.getUrl(), the full URL a proxy expects; otherwise it
    * carries event.getFile().
    */
   private final boolean useExternalProxy;
   private final boolean transparentTunnelled;

   public RequestForwarder(ProxyContext context, ProxyEvent event, ClientConnection clientConnection, RemoteConnection remote, boolean useExternalProxy, boolean transparentTunnelled) {
      this.context = context;
      this.event = event;
      this.clientConnection = clientConnection;
      this.remote = remote;
      this.useExternalProxy = useExternalProxy;
      this.transparentTunnelled = transparentTunnelled;
   }

   /**
    * @return 1 when both connections stay open, 0 when the remote must close, 2 when the client
    * connection closes
    */
   public int forward() throws IOException {
      HttpFields request = (HttpFields) event.getRequestHeader();
      // Proxy-Connection is the client's word to this proxy, unless the proxy is not addressed
      boolean keepAlive = request.getHttpVersion() >= 1.1 && !isClose(request, "Connection") && (transparentTunnelled || !isClose(request, "Proxy-Connection"));
      ForwardedResponse response = sendRequest(request);
      HttpFields responseHeader = response.getResponseHeader();
      // a body that ends with the connection keeps neither side open
      boolean delimited = !hasBody(request, responseHeader) || isChunked(responseHeader) || responseHeader.getLongField("Content-Length") >= 0;
      keepAlive &= delimited;
      writeResponse(request, responseHeader, response.getBody(), keepAlive);
      if (!keepAlive)
         return 2;
      // With the client kept open, 1 also keeps the remote when it answered HTTP/1.1 or later
      // without Connection: close; an HTTP/1.0 response gives 0.
      return responseHeader.getHttpVersion() >= 1.1 && !isClose(responseHeader, "Connection") ? 1 : 0;
   }

   /**
    * Writes the request and its body to the remote and reads the response header.
    */
   public ForwardedResponse sendRequest(HttpFields request) throws IOException {
      HttpOutputStream out = remote.getOutputStream();
      // The request line is rebuilt from the event and the client's protocol version, replacing
      // whatever target the client sent.
      request.setFirstLine(request.getRequestMethod() + " " + (useExternalProxy ? event.getUrl() : event.getFile()) + " " + request.getRequestProtocolVersion());
      // Removed before writing, so the remote never receives the client's Proxy-Connection field.
      request.removeField("Proxy-Connection");
      out.writeHeaders(request, true);
      InputStream body = clientConnection.getInputStream();
      // A request with neither chunking nor a length sends no body: max(0, ...) turns the negative
      // length into 0 instead of reading the client stream to its end.
      event.addRequestSize(isChunked(request) ? copyChunked(body, out) : copy(body, out, Math.max(0, request.getLongField("Content-Length"))));
      // Flushed before the response is read, so the remote has the whole request before the proxy
      // waits for its answer.
      out.flush();

      HttpFields responseHeader;
      try {
         // readRequestLine stores the status line, which readHeaders then puts into the header it
         // returns.
         remote.getInputStream().readRequestLine();
         responseHeader = remote.getInputStream().readHeaders();
      } catch (EOFException e) {
         // An EOF before the status line on a kept alive connection means the remote closed it
         // while idle, so it gets its own exception type.
         if (event.isKeptAlive())
            throw new RemoteServerClosedConnectionException("Remote server closed the kept alive connection before responding");
         throw e;
      }
      event.setResponseHeader(responseHeader);
      context.markResponseStart(event);
      // The body is the remote's input stream itself, positioned just after the header, so the
      // body must be read off it before another exchange uses that connection.
      return new ForwardedResponse(responseHeader, remote.getInputStream());
   }

   /**
    * Writes the response header and body to the client and ends the transaction. A response that is
    * not kept alive says so with Connection: close.
    */
   public void writeResponse(HttpFields request, HttpFields responseHeader, InputStream body, boolean keepAlive) throws IOException {
      context.responseStarted(event);
      HttpOutputStream out = clientConnection.getOutputStream();
      // Added only when close is not already there, so the field is never sent twice.
      if (!keepAlive && !isClose(responseHeader, "Connection"))
         responseHeader.addField("Connection", "close");
      // writeHeaders returns the header's length, which counts as response bytes.
      event.addResponseSize(out.writeHeaders(responseHeader, true));
      context.responseHeaderWritten(event);
      if (hasBody(request, responseHeader))
         event.addResponseSize(isChunked(responseHeader) ? copyChunked(body, out) : copy(body, out, responseHeader.getLongField("Content-Length")));
      out.flush();
      event.setEndTime(new Date());
      context.responseFinished(event);
      context.endTransaction(event);
   }

   private static boolean hasBody(HttpFields request, HttpFields response) {
      int status = response.getResponseStatus();
      // No body for HEAD or for 1xx, 204 and 304; e.g. status 101 or 304 gives false and 200 gives
      // true.
      return !"HEAD".equals(request.getRequestMethod()) && status >= 200 && status != 204 && status != 304;
   }

   private static boolean isChunked(HttpFields fields) {
      // The whole field value must equal chunked, ignoring case.
      return "chunked".equalsIgnoreCase(fields.getField("Transfer-Encoding"));
   }

   static boolean isClose(HttpFields fields, String name) {
      // Close in any case matches, e.g. Close; if getField gives null, equalsIgnoreCase returns
      // false.
      return "close".equalsIgnoreCase(fields.getField(name));
   }

   /**
    * Copies length bytes, or to the end of the stream when length is -1, and returns the count.
    */
   static long copy(InputStream in, OutputStream out, long length) throws IOException {
      byte[] buffer = new byte[8192];
      long total = 0;
      while (length < 0 || total < length) {
         // Each read asks for no more than the bytes left, so bytes after the body are not read;
         // e.g. a length of 10000 reads 8192, then 1808. The cast is in range because the value is
         // at most 8192.
         int read = in.read(buffer, 0, (int) (length < 0 ? buffer.length : Math.min(buffer.length, length - total)));
         // An early end is an error for a known length but the normal end for -1.
         if (read == -1) {
            if (length < 0)
               break;
            throw new EOFException("Body ended after " + total + " of " + length + " bytes");
         }
         out.write(buffer, 0, read);
         total += read;
      }
      return total;
   }

   /**
    * Decodes a chunked body and writes it chunked again, one chunk a read.
    */
   private static long copyChunked(InputStream in, OutputStream out) throws IOException {
      // Output chunk sizes follow the reads, not the input's chunks, and ChunkedInputStream drops
      // any input trailers.
      InputStream chunks = new ChunkedInputStream(in);
      byte[] buffer = new byte[8192];
      long total = 0;
      int read;
      while ((read = chunks.read(buffer)) != -1) {
         // The size line is in hex, e.g. a read of 8192 bytes gives 2000.
         byte[] size = (Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
         out.write(size);
         out.write(buffer, 0, read);
         out.write('\r');
         out.write('\n');
         // Encoded bytes are counted: for 8192 data bytes, 6 for the size line, 8192 for the data
         // and 2 for the CRLF, 8200 in all.
         total += size.length + read + 2;
      }
      out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      // Plus 5 for the last chunk, a 0 and two CRLFs.
      return total + 5;
   }
}
