package com.talnolio.xrebel.sdk.io.http;

/**
 * Added to HTTP response classes by HttpResponseRequestAdder: links a response to the recorded
 * request it answers.
 */
public interface XrIoHttpResponse {

  void __xr__setRequest(XrIoHttpRequest request);

  XrIoHttpRequest __xr__request();
}
