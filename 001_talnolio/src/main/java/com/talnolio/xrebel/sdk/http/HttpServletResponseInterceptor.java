package com.talnolio.xrebel.sdk.http;

/**
 * Sees the calls made on a response whose container class was made an XrHttpServletResponse.
 * Stream and writer are passed untyped; the returned object is used in their place.
 */
public interface HttpServletResponseInterceptor extends InjectionManagerProvider {

  Object getOutputStream(Object stream);

  Object getWriter(Object writer);

  /**
   * @return the value to set, or null to drop the header
   */
  String interceptHeader(String name, String value);

  void onSetContentType(String contentType);

  void setStatus(int status, String message);

  /**
   * @return the length to set, or null to leave the length unset
   */
  Long setContentLength(long contentLength);
}
