/*
 * Turns an intercepted HTTP request into an HttpIOQuery and later fills it with headers, bodies
 * and response data. initIOQuery runs at registration: it derives a display URL without the query
 * string, parses the query parameters, and copies timing, method and driver name. updateIOQuery
 * runs when the call completes and reuses updateRequestInfo for the request side. Both sides turn
 * raw bodies into text through getBodyRepresentation, which falls back to a placeholder built from
 * the body length.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.ContentTypeUtils;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.HttpBodyDecoder;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class HttpQueryBuilder {

    private static final Logger log = LoggerFactory.getLogger("HTTP");

    public HttpQueryBuilder() {
    }

    public HttpIOQuery initIOQuery(XrIoHttpRequest request, StackSnapshot stackSnapshot) {
        URL url = request.__xr__url();
        String urlQuery = url.getQuery();
        String query = url.toExternalForm();
        if (urlQuery != null) {
            query = query.substring(0, query.indexOf('?'));
            if (url.getRef() != null) {
                query += "#" + url.getRef();
            }
        }

        // parse url query parameters
        List<Pair> params = new ArrayList<Pair>();
        if (urlQuery != null) {
            // Each &-separated piece is split at its first '=', so "a=1&b&c=x=y" yields (a,1),
            // (b,null) and (c,x=y). Values are kept as they appear in the URL, without decoding.
            for (String param : urlQuery.split("&")) {
                int i = param.indexOf('=');
                if (i >= 0) {
                    params.add(new Pair(param.substring(0, i), param.substring(i + 1)));
                } else {
                    params.add(new Pair(param, null));
                }
            }
        }

        TimeMeasurement tm = request.__xr__getTime();
        // Stores the full external URL alongside the stripped display form. The request's driver
        // class name is mapped to a short driver label.
        HttpIOQuery ioQuery = new HttpIOQuery(
                request.__xr__uuid(),
                tm.startTimeInMillis,
                tm.durationInNanos,
                request.__xr__requestMethod(),
                url.toExternalForm(),
                query,
                stackSnapshot,
                HttpDriverName.fromClassName(request.__xr__driverName()));
        ioQuery.httpQueryInfo.queryParams = params.toArray(new Pair[params.size()]);

        int port = request.__xr__getDefaultPort();
        if (url.getPort() < 0 && port > 0) {
            ioQuery.httpQueryInfo.defaultPort = port;
        }

        return ioQuery;
    }

    /**
     * Updates the query with the request's duration, request info and response data.
     */
    public void updateIOQuery(HttpIOQuery ioQuery, XrIoHttpRequest request) {
        TimeMeasurement tm = request.__xr__getTime();
        // The duration is always refreshed. For reused connections the method returns right after,
        // leaving request and response fields untouched.
        ioQuery.duration = tm.durationInNanos;
        if (ioQuery.httpQueryInfo.reused) {
            return;
        }

        // Request headers and body are set before the response fields so both sides are filled in
        // one pass.
        updateRequestInfo(ioQuery, request);

        ioQuery.httpQueryInfo.responseHeaders = request.__xr__responseHeaders();
        ioQuery.httpQueryInfo.responseCode = request.__xr__responseCode();
        ioQuery.httpQueryInfo.responseMessage = request.__xr__responseMessage();
        ioQuery.httpQueryInfo.responseBody = getBodyRepresentation(
                request.__xr__responseContentType(),
                ioQuery.httpQueryInfo.responseHeaders,
                request.__xr__responseBody(),
                request.__xr__responseBodyLength(),
                request.__xr__isResponseBufferOverflow());
    }

    /**
     * Updates the request headers and request body of the query.
     */
    public void updateRequestInfo(HttpIOQuery ioQuery, XrIoHttpRequest request) {
        ioQuery.httpQueryInfo.requestHeaders = request.__xr__requestHeaders();
        log.debug("HttpQueryBuilder: Updating request headers, size={}", ioQuery.httpQueryInfo.requestHeaders != null ? ioQuery.httpQueryInfo.requestHeaders.length : "null");
        ioQuery.httpQueryInfo.requestBody = getBodyRepresentation(
                request.__xr__requestContentType(),
                ioQuery.httpQueryInfo.requestHeaders,
                request.__xr__requestBody(),
                request.__xr__requestBodyLength(),
                request.__xr__isRequestBufferOverflow()
        );
    }

    /**
     * The body is checked in order. A null body gives null. A missing charset on a non-text type
     * gives the length placeholder. Otherwise UTF-8 is used when no charset is given. An
     * overflowed compressed body also gives the placeholder. Everything else is decompressed and
     * decoded, and any exception during that step falls back to the placeholder.
     */
    private String getBodyRepresentation(String contentType, Pair[] headers, byte[] body, long len, boolean overflow) {
        if (body == null) {
            return null;
        }

        String charset = ContentTypeUtils.getCharset(contentType);
        if (charset == null && !ContentTypeUtils.isTextContent(contentType)) {
            return ContentConverterUtils.binaryToString(len);
        }

        charset = charset == null ? "UTF-8" : charset;

        String encoding = ContentTypeUtils.getContentEncoding(headers);
        // An overflowed buffer holding gzip or deflate data is not decompressed and is reported
        // only by its length.
        if (overflow && hasCompressedEncoding(encoding)) {
            return ContentConverterUtils.binaryToString(len);
        }

        try {
            byte[] decompressed = HttpBodyDecoder.decompress(body, encoding);
            String text = new String(decompressed, charset);
            // Form-encoded bodies are also URL-decoded, so "a=b%20c" becomes "a=b c".
            if (StringUtils.startsWithIgnoreCase(contentType, "application/x-www-form-urlencoded")) {
                text = URLDecoder.decode(text, charset);
            }

            return text;
        } catch (Exception e) {
            log.trace("HTTP body to string failed: " + e);
            return ContentConverterUtils.binaryToString(len);
        }
    }

    private static boolean hasCompressedEncoding(String encoding) {
        // Uses substring matching, so a value such as "x-gzip" or a list like "deflate, br" also
        // counts as compressed.
        return encoding != null && (encoding.contains("gzip") || encoding.contains("deflate"));
    }
}
