package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.Pair;

/**
 * The request and response data of an HTTP call. The request line is fixed when the query is
 * created; headers, bodies and the response are filled in as the call proceeds.
 */
public class MutableHttpQueryInfo {
  public final String method;
  public final String url;
  public final String body;

  public Pair[] queryParams;
  public Pair[] requestHeaders;
  public Pair[] responseHeaders;
  public String requestBody;
  public String responseBody;
  public Integer responseCode;
  public String responseMessage;
  public int defaultPort;
  public boolean reused;

  public MutableHttpQueryInfo(String method, String url, String body) {
    this.method = method;
    this.url = url;
    this.body = body;
  }

  /**
   * Only the request line decides equality, so the hash of a collected query does not change
   * while its response arrives.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    MutableHttpQueryInfo that = (MutableHttpQueryInfo) o;
    if (method != null ? !method.equals(that.method) : that.method != null) return false;
    if (url != null ? !url.equals(that.url) : that.url != null) return false;
    return body != null ? body.equals(that.body) : that.body == null;
  }

  @Override
  public int hashCode() {
    int result = method != null ? method.hashCode() : 0;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (body != null ? body.hashCode() : 0);
    return result;
  }
}
