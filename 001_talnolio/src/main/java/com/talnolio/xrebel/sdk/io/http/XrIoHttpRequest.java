/*
 * Defines the record that an HTTP client instrumentation fills while a call runs and that
 * collectors and handlers read once it ends. Setters and getters come in pairs for headers,
 * bodies, body lengths, the response message and buffer-overflow flags, and __xr__done marks the
 * exchange finished.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.net.URL;
import java.util.UUID;

/**
 * One outgoing HTTP exchange as seen by a client instrumentation: timing, request and response
 * headers and bodies. HttpQueryBuilder reads it into an HttpIOQuery.
 */
public interface XrIoHttpRequest {

  TimeMeasurement __xr__getTime();

  String __xr__driverName();

  /**
   * Implementations here differ: the HttpClient 3 and HttpCore 4 records report themselves only
   * when finishOnce allows, while the async-client record does nothing because its module reports
   * completion.
   */
  void __xr__done();

  void __xr__setRequestBody(byte[] requestBody);

  void __xr__setRequestBodyLength(long length);

  void __xr__setResponseBody(byte[] responseBody);

  void __xr__setResponseBodyLength(long length);

  byte[] __xr__requestBody();

  long __xr__requestBodyLength();

  byte[] __xr__responseBody();

  long __xr__responseBodyLength();

  void __xr__setRequestHeaders(Pair[] requestHeaders);

  void __xr__setResponseHeaders(Pair[] responseHeaders);

  Pair[] __xr__requestHeaders();

  String __xr__requestHeader(String name);

  Pair[] __xr__responseHeaders();

  String __xr__requestMethod();

  String __xr__requestContentType();

  URL __xr__url();

  int __xr__responseCode();

  String __xr__responseMessage();

  void __xr__setResponseMessage(String message);

  String __xr__responseContentType();

  UUID __xr__uuid();

  void __xr__setRequestBufferOverflow(boolean requestBufferOverflow);

  boolean __xr__isRequestBufferOverflow();

  void __xr__setResponseBufferOverflow(boolean responseBufferOverflow);

  boolean __xr__isResponseBufferOverflow();

  int __xr__getDefaultPort();
}
