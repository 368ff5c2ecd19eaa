/*
 * Holds an HTTP request and its response as a source of type http: method, URL, context path,
 * headers, query parameters, bodies and status. The URL serves as its display label.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

public class HttpQueryInfo extends SourceInfo
{
   public final String method;
   public final String url;
   public final String contextPath;
   /**
    * The header and parameter arrays are stored as passed, not copied, so later changes made by
    * the caller show through.
    */
   public final Pair[] requestHeaders;
   public final String requestBody;
   public final Pair[] queryParams;
   public final Pair[] responseHeaders;
   public final String responseBody;
   public final Integer responseCode;
   public final String responseMessage;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private HttpQueryInfo() {
      this.method = null;
      this.url = null;
      this.contextPath = null;
      this.requestHeaders = null;
      this.requestBody = null;
      this.queryParams = null;
      this.responseHeaders = null;
      this.responseBody = null;
      this.responseCode = null;
      this.responseMessage = null;
   }

   public HttpQueryInfo(final String method, final String url, final String contextPath,
                        final Pair[] requestHeaders, final String requestBody,
                        final Pair[] queryParams, final Pair[] responseHeaders, final String responseBody,
                        final Integer responseCode, final String responseMessage)
   {
      super(SourceInfoType.http);
      this.method = method;
      this.url = url;
      this.contextPath = contextPath;
      this.requestHeaders = requestHeaders;
      this.requestBody = requestBody;
      this.queryParams = queryParams;
      this.responseHeaders = responseHeaders;
      this.responseBody = responseBody;
      this.responseCode = responseCode;
      this.responseMessage = responseMessage;
   }

   public HttpQueryInfo(final String method, final String url)
   {
      // For a call known only by method and URL: contextPath becomes the literal "undefined", and
      // all headers, bodies and response fields stay null.
      this(method, url, "undefined", null, null, null, null, null, null, null);
   }

   @Override
   public String toString() {
      return "HttpQueryInfo [url=" + url + "]";
   }

   @Override
   public String labelString() {
      return url;
   }
}
