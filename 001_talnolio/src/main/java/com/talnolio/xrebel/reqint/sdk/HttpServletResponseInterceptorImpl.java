/*
 * Heads a chain of response interceptors: each callback goes down the chain before this one writes
 * into the request data the manager reports as current. Stream, writer, content length and
 * injection manager are left entirely to the earlier interceptor or passed through, so this one
 * only observes status, headers and content type. The header value recorded is the one the earlier
 * interceptor returned, so a header it dropped is not recorded either.
 */
package com.talnolio.xrebel.reqint.sdk;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the response status, message, headers and content type into the current request's data.
 * Every call is first passed to the interceptor that was set before this one.
 */
public class HttpServletResponseInterceptorImpl implements HttpServletResponseInterceptor {

  private final RequestInfoManager requestInfoManager;
  private final HttpServletResponseInterceptor previous;

  public HttpServletResponseInterceptorImpl(RequestInfoManager requestInfoManager, HttpServletResponseInterceptor previous) {
    this.requestInfoManager = requestInfoManager;
    this.previous = previous;

    // a response whose status is never set answers 200
    HttpRequestData data = currentRequest();
    // The default is set only while no status is recorded, so a second interceptor created for the
    // same request keeps an earlier status.
    if (data != null && data.responseStatusCode == null) {
      data.responseStatusCode = 200;
    }
  }

  private HttpRequestData currentRequest() {
    return requestInfoManager.getCurrentRequest(HttpRequestData.class);
  }

  @Override
  public Object getOutputStream(Object stream) {
    return previous != null ? previous.getOutputStream(stream) : stream;
  }

  @Override
  public Object getWriter(Object writer) {
    return previous != null ? previous.getWriter(writer) : writer;
  }

  @Override
  public String interceptHeader(String name, String value) {
    String result = previous != null ? previous.interceptHeader(name, value) : value;
    HttpRequestData data = currentRequest();
    if (data != null && result != null) {
      // The map and lists are created lazily under this instance's lock. Headers are appended,
      // never replaced, e.g. setHeader("A","1") then addHeader("A","2") records A=[1,2].
      synchronized (this) {
        Map<String, List<String>> headers = data.responseHeaders;
        if (headers == null) {
          headers = new LinkedHashMap<>();
          data.responseHeaders = headers;
        }
        List<String> values = headers.get(name);
        if (values == null) {
          values = new ArrayList<>();
          headers.put(name, values);
        }
        values.add(result);
      }
    }
    return result;
  }

  @Override
  public void onSetContentType(String contentType) {
    if (previous != null) {
      previous.onSetContentType(contentType);
    }
    HttpRequestData data = currentRequest();
    if (data != null) {
      data.contentType = contentType;
    }
  }

  @Override
  public void setStatus(int status, String message) {
    if (previous != null) {
      previous.setStatus(status, message);
    }
    HttpRequestData data = currentRequest();
    if (data != null) {
      // A one-argument setStatus or sendError arrives with a null message, which overwrites any
      // earlier message.
      data.responseStatusCode = status;
      data.responseMessage = message;
    }
  }

  @Override
  public Long setContentLength(long contentLength) {
    // With no earlier interceptor the length is returned unchanged, so the patched setter goes on
    // with it; only null makes that setter return early.
    return previous != null ? previous.setContentLength(contentLength) : Long.valueOf(contentLength);
  }

  @Override
  public InjectionManager getInjectionManager() {
    // Without an earlier interceptor there is no injection manager.
    return previous != null ? previous.getInjectionManager() : null;
  }
}
