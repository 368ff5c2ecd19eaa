/*
 * Servlet-style view of an HTTP request: URI, query, parameters, headers, body reader, encoding
 * and attributes. It also holds a slot where an HttpServletRequestInterceptor can be stored and
 * read back, so code holding only this view can reach it.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public interface XrHttpServletRequest {
    String getRequestURI();

    String getQueryString();

    StringBuffer getRequestURL();

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    String getParameter(String key);

    String getContextPath();

    BufferedReader getReader() throws IOException;

    String getMethod();

    String getHeader(String key);

    Enumeration<String> getHeaders(String key);

    String getContentType();

    String getCharacterEncoding();

    int getContentLength();

    int getLocalPort();

    String getRemoteAddr();

    Map<String, String[]> getParameterMap();

    Enumeration<String> getHeaderNames();

    /**
     * Pairs with getXRebelInterceptor, which returns what was last stored here.
     */
    void setXRebelInterceptor(HttpServletRequestInterceptor interceptor);

    HttpServletRequestInterceptor getXRebelInterceptor();

    String getServletPath();

    String getPathInfo();

    void setCharacterEncoding(String newCharacterEncoding);
}
