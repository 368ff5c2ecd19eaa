/*
 * Describes an HTTP exchange as a SourceInfo of type http: method, URL, request and response
 * headers and bodies, query parameters, status code and message. Headers and query parameters are
 * held as Pair arrays and any field may be null.
 */
package com.talnolio.xrebel.sdk.protocol;

public class HttpQueryInfo extends SourceInfo {

  public final String method;
  public final String url;
  public final Pair[] requestHeaders;
  public final String requestBody;
  public final Pair[] queryParams;
  public final Pair[] responseHeaders;
  public final String responseBody;
  public final Integer responseCode;
  public final String responseMessage;

  /**
   * Leaves every field null, including the inherited type, since no SourceInfo constructor with a
   * type is called.
   */
  private HttpQueryInfo() {
    method = null;
    url = null;
    requestHeaders = null;
    requestBody = null;
    queryParams = null;
    responseHeaders = null;
    responseBody = null;
    responseCode = null;
    responseMessage = null;
  }

  public HttpQueryInfo(String method, String url, Pair[] requestHeaders, String requestBody, Pair[] queryParams, Pair[] responseHeaders, String responseBody, Integer responseCode, String responseMessage) {
    super(SourceInfoType.http);
    this.method = method;
    this.url = url;
    this.requestHeaders = requestHeaders;
    this.requestBody = requestBody;
    this.queryParams = queryParams;
    this.responseHeaders = responseHeaders;
    this.responseBody = responseBody;
    this.responseCode = responseCode;
    this.responseMessage = responseMessage;
  }

  /**
   * Shortcut for when only the method and URL are known; every other field is null.
   */
  public HttpQueryInfo(String method, String url) {
    this(method, url, null, null, null, null, null, null, null);
  }

  /**
   * Both toString and labelString expose only the URL; labelString replaces the SourceInfo default
   * of null.
   */
  @Override
  public String toString() {
    return "HttpQueryInfo [url=" + url + "]";
  }

  @Override
  public String labelString() {
    return url;
  }

}
