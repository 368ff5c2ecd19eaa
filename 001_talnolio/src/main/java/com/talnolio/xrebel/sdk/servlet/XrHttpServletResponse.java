/*
 * Servlet-style view of an HTTP response for status, headers, content type, writer and redirects,
 * with a slot for an HttpServletResponseInterceptor.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;

import java.io.IOException;
import java.io.PrintWriter;

public interface XrHttpServletResponse {
    void setStatus(int statusCode);

    void reset();

    boolean isCommitted();

    PrintWriter getWriter() throws IOException;

    void setContentLength(int length);

    void setContentType(String type);

    void sendRedirect(String s) throws IOException;

    void setHeader(String s, String value);

    /**
     * Pairs with getXRebelInterceptor, which returns what was stored here.
     */
    void setXRebelInterceptor(HttpServletResponseInterceptor interceptor);

    String getHeader(String s);

    HttpServletResponseInterceptor getXRebelInterceptor();
}
