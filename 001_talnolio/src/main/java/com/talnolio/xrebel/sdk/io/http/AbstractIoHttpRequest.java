package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.io.httpuc.BodyBuffer;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.net.URL;
import java.util.UUID;

/**
 * An outgoing request of a client library whose instrumentation fills in the values as the
 * exchange goes on. Bodies are kept up to maxBodyLength bytes. The query registered for it is kept
 * with it; what "done" means is up to the client.
 */
public abstract class AbstractIoHttpRequest implements XrIoHttpRequest {

  private final Stopwatch stopwatch = new Stopwatch();
  private final UUID uuid = UUIDProvider.generate();
  private final String driverName;
  private final String method;
  private final URL url;
  private final BodyBuffer requestBuffer;
  private final BodyBuffer responseBuffer;

  private HttpIOQuery ioQuery;
  private Pair[] requestHeaders;
  private Pair[] responseHeaders;
  private int responseCode;
  private String responseMessage;
  /**
   * -1 while no length was reported; the buffered count is used then.
   */
  private long responseBodyLength = -1;
  private boolean finished;

  protected AbstractIoHttpRequest(String driverName, String method, URL url, int maxBodyLength) {
    this.driverName = driverName;
    this.method = method;
    this.url = url;
    this.requestBuffer = new BodyBuffer(maxBodyLength);
    this.responseBuffer = new BodyBuffer(maxBodyLength);
  }

  /**
   * True the first time only: a request is finished once.
   */
  public synchronized boolean finishOnce() {
    if (finished) {
      return false;
    }
    finished = true;
    return true;
  }

  public void __xr__setIoQuery(HttpIOQuery ioQuery) {
    this.ioQuery = ioQuery;
  }

  public HttpIOQuery __xr__ioQuery() {
    return ioQuery;
  }

  public void __xr__setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  @Override
  public TimeMeasurement __xr__getTime() {
    return stopwatch.stop();
  }

  @Override
  public String __xr__driverName() {
    return driverName;
  }

  @Override
  public void __xr__setRequestBody(byte[] requestBody) {
    requestBuffer.append(requestBody);
  }

  /**
   * Ignored: the length is counted by the request buffer.
   */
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
    return requestBuffer.length();
  }

  @Override
  public byte[] __xr__responseBody() {
    return responseBuffer.getBytes();
  }

  @Override
  public long __xr__responseBodyLength() {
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
    return findHeader(requestHeaders, name);
  }

  @Override
  public Pair[] __xr__responseHeaders() {
    return responseHeaders;
  }

  @Override
  public String __xr__requestMethod() {
    return method;
  }

  @Override
  public String __xr__requestContentType() {
    return findHeader(requestHeaders, "Content-Type");
  }

  @Override
  public URL __xr__url() {
    return url;
  }

  @Override
  public int __xr__responseCode() {
    return responseCode;
  }

  @Override
  public String __xr__responseMessage() {
    return responseMessage;
  }

  @Override
  public void __xr__setResponseMessage(String message) {
    this.responseMessage = message;
  }

  @Override
  public String __xr__responseContentType() {
    return findHeader(responseHeaders, "Content-Type");
  }

  @Override
  public UUID __xr__uuid() {
    return uuid;
  }

  /**
   * Ignored: the buffers know whether they overflowed.
   */
  @Override
  public void __xr__setRequestBufferOverflow(boolean requestBufferOverflow) {
  }

  @Override
  public boolean __xr__isRequestBufferOverflow() {
    return requestBuffer.isOverflow();
  }

  /**
   * Ignored: the buffers know whether they overflowed.
   */
  @Override
  public void __xr__setResponseBufferOverflow(boolean responseBufferOverflow) {
  }

  @Override
  public boolean __xr__isResponseBufferOverflow() {
    return responseBuffer.isOverflow();
  }

  @Override
  public int __xr__getDefaultPort() {
    return url != null ? url.getDefaultPort() : 0;
  }

  /**
   * Names match case-insensitively and the first match wins; null when there is none.
   */
  private static String findHeader(Pair[] headers, String name) {
    if (headers == null) {
      return null;
    }
    for (Pair header : headers) {
      if (name.equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }
    return null;
  }
}
