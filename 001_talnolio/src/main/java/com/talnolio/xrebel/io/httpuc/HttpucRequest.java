/*
 * Records one HttpURLConnection exchange for the IO collector. Body bytes arrive in chunks through
 * the setters and build up in two BodyBuffers, and headers are stored as given. Method, URL,
 * content types and response status are read from the live connection on demand. The connection is
 * held weakly so this record does not keep it reachable; once it is collected, those getters
 * return empty strings, null or 0. setQuery supplies the HttpIOQuery that __xr__done passes,
 * together with this record, to the shared HttpCollector.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class HttpucRequest implements XrIoHttpRequest {
  private static final Logger log = LoggerFactory.getLogger("HTTP");

  private final WeakReference<HttpURLConnection> connectionRef;
  private final String driverName;
  private final Stopwatch stopwatch = new Stopwatch();
  private final UUID uuid = UUIDProvider.generate();
  /**
   * -1 means no length has been reported, and __xr__responseBodyLength then uses the buffered byte
   * count.
   */
  private long responseBodyLength = -1;

  private HttpIOQuery query;

  private BodyBuffer requestBuffer;
  private BodyBuffer responseBuffer;

  private Pair[] requestHeaders;
  private Pair[] responseHeaders;

  public HttpucRequest(HttpURLConnection connection, int stackSize) {
    this.connectionRef = new WeakReference<>(connection);
    // The class name is captured right away, so it stays available after the weak reference
    // clears.
    driverName = connection.getClass().getName();

    requestBuffer = new BodyBuffer(stackSize);
    responseBuffer = new BodyBuffer(stackSize);
  }

  @Override
  public TimeMeasurement __xr__getTime() {
    // Delegates to Stopwatch.stop, so the result depends on when this getter is called.
    return stopwatch.stop();
  }

  @Override
  public String __xr__driverName() {
    return driverName;
  }

  @Override
  public void __xr__done() {
    HttpCollector.getInstance().finishRequest(query, this);
  }

  @Override
  public void __xr__setRequestBody(byte[] requestBody) {
    // Appends instead of replacing, so a body written in several chunks is collected in order.
    requestBuffer.append(requestBody);
  }

  @Override
  public void __xr__setRequestBodyLength(long length) {
  }

  @Override
  public void __xr__setResponseBody(byte[] responseBody) {
    responseBuffer.append(responseBody);
  }

  @Override
  public void __xr__setResponseBodyLength(long length) {
    responseBodyLength = length;
  }

  @Override
  public byte[] __xr__requestBody() {
    return requestBuffer.getBytes();
  }

  @Override
  public long __xr__requestBodyLength() {
    // Unlike the response side, the request length always comes from the buffered bytes.
    return requestBuffer.length();
  }

  @Override
  public byte[] __xr__responseBody() {
    return responseBuffer.getBytes();
  }

  @Override
  public long __xr__responseBodyLength() {
    // If 5000 was reported but 1024 bytes were buffered, this returns 5000; with nothing reported
    // (-1), it returns 1024.
    return responseBodyLength == -1 ? responseBuffer.length() : responseBodyLength;
  }

  @Override
  public void __xr__setRequestHeaders(Pair[] requestHeaders) {
    this.requestHeaders = requestHeaders;
  }

  @Override
  public void __xr__setResponseHeaders(Pair[] responseHeaders) {
    this.responseHeaders = responseHeaders;
  }

  @Override
  public Pair[] __xr__requestHeaders() {
    return requestHeaders;
  }

  @Override
  public String __xr__requestHeader(String name) {
    // Returns the first header whose name matches, ignoring case, or null when headers were never
    // set or no name matches.
    if (requestHeaders == null) {
      return null;
    }

    for (Pair header : requestHeaders) {
      if (name.equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }

    return null;
  }

  @Override
  public Pair[] __xr__responseHeaders() {
    return responseHeaders;
  }

  @Override
  public String __xr__requestMethod() {
    HttpURLConnection connection = connectionRef.get();
    // Returns an empty string once the connection has been garbage collected.
    return connection != null ? connection.getRequestMethod() : "";
  }

  @Override
  public String __xr__requestContentType() {
    HttpURLConnection connection = connectionRef.get();
    return connection != null ? connection.getRequestProperty("content-type") : "";
  }

  @Override
  public URL __xr__url() {
    HttpURLConnection connection = connectionRef.get();
    return connection != null ? connection.getURL() : null;
  }

  @Override
  public int __xr__responseCode() {
    try {
      HttpURLConnection connection = connectionRef.get();
      // An IOException from the connection is logged and reported as 0, the same value returned
      // for a collected connection.
      return connection != null ? connection.getResponseCode() : 0;
    } catch (IOException ioe) {
      log.warn("Failed to get response code", ioe);
      return 0;
    }
  }

  @Override
  public String __xr__responseMessage() {
    try {
      HttpURLConnection connection = connectionRef.get();
      return connection != null ? connection.getResponseMessage() : "";
    } catch (IOException ioe) {
      log.warn("Failed to get response message", ioe);
      return "";
    }
  }

  @Override
  public void __xr__setResponseMessage(String message) {
  }

  @Override
  public String __xr__responseContentType() {
    HttpURLConnection connection = connectionRef.get();
    return connection != null ? connection.getContentType() : "";
  }

  @Override
  public UUID __xr__uuid() {
    return uuid;
  }

  @Override
  public void __xr__setRequestBufferOverflow(boolean requestBufferOverflow) {
  }

  @Override
  public boolean __xr__isRequestBufferOverflow() {
    // Overflow is read from the buffer itself, not from the overflow setters.
    return requestBuffer.isOverflow();
  }

  @Override
  public void __xr__setResponseBufferOverflow(boolean responseBufferOverflow) {
  }

  @Override
  public boolean __xr__isResponseBufferOverflow() {
    return responseBuffer.isOverflow();
  }

  @Override
  public int __xr__getDefaultPort() {
    HttpURLConnection connection = connectionRef.get();
    // Uses the default port of the URL's protocol, such as 80 for http or 443 for https, and 0
    // once the connection is collected.
    return connection != null ? connection.getURL().getDefaultPort() : 0;
  }

  public HttpIOQuery getQuery() {
    return query;
  }

  /**
   * Sets the query that __xr__done later passes to HttpCollector.finishRequest.
   */
  public void setQuery(HttpIOQuery ioQuery) {
    this.query = ioQuery;
  }

  public BodyBuffer getResponseBuffer() {
    return responseBuffer;
  }

  public BodyBuffer getRequestBuffer() {
    return requestBuffer;
  }
}
