package com.talnolio.xrebel.sdk.http;

/**
 * Sees the body streams a request hands out; the returned object is used in their place.
 */
public interface HttpServletRequestInterceptor {

  Object getInputStream(Object stream);

  Object getReader(Object reader);
}
