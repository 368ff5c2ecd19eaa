/*
 * Describes an HTTP exchange: method, URL and context path, the query parameters, the request and
 * response headers and bodies, and the response code and message. Headers and query parameters are
 * NameValuePair arrays. responseCode is a boxed Integer, so a missing response code can stay null.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class HttpDescription extends EventDescription {
    public final String method;
    public final String url;
    public final String contextPath;
    public final NameValuePair[] queryParameters;

    public final NameValuePair[] requestHeaders;
    public final String                    requestBody;

    public final NameValuePair[] responseHeaders;
    public final String                    responseBody;

    public final Integer responseCode;
    public final String  responseMessage;

    private HttpDescription() {
        super(null);
        this.method = null;
        this.url = null;
        this.contextPath = null;
        this.requestHeaders = null;
        this.requestBody = null;
        this.queryParameters = null;
        this.responseHeaders = null;
        this.responseBody = null;
        this.responseCode = null;
        this.responseMessage = null;
    }

    /**
     * Parameter order differs from field order: the request headers and body come before the query
     * parameters. Callers must therefore pass queryParameters sixth, not fourth.
     */
    public HttpDescription(String method, String url, String contextPath, NameValuePair[] requestHeaders, String requestBody,
                           NameValuePair[] queryParameters, NameValuePair[] responseHeaders, String responseBody, Integer responseCode, String responseMessage) {
        super(EventType.http);
        this.method = method;
        this.url = url;
        this.contextPath = contextPath;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.queryParameters = queryParameters;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }
}
