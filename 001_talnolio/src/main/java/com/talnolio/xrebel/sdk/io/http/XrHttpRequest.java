package com.talnolio.xrebel.sdk.io.http;

/**
 * An outgoing HTTP request that still accepts headers, as handed to a WebServiceCallListener
 * before the call is sent.
 */
public interface XrHttpRequest {

  void setHeader(String name, String value);
}
