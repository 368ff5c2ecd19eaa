/*
 * Holds one HTTP request's line data, headers, parameters, response status and captured request
 * body. It turns them into an HttpQueryInfo or an HttpSummary. The constructor fixes the request
 * data. The volatile fields are filled in later, and finish copies the EventMappings metadata from
 * the context after the base timing is closed. toSourceInfo reports either just method and URL, or
 * the full detail including the decoded body from getInputBody.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.HttpSummary;
import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.ExtraPathInfoExtractor;
import com.talnolio.xrebel.util.HttpBodyDecoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequestData extends RequestData {

  private static final Logger log = LoggerFactory.getLogger(HttpRequestData.class);

  public final String method;
  public final String url;

  public final String contextPath;

  public final Integer port;

  public final String ip;

  public final String userAgent;

  /**
   * These fields are volatile so values written after construction are visible to the thread that
   * later reads them in toSourceInfo.
   */
  public volatile String contentType;
  public volatile String encoding;
  public final String requestContentType;
  public final int requestContentLength;

  public EventMappings mappings;

  public volatile Map<String, List<String>> parameters;
  public volatile Map<String, List<String>> requestHeaders;
  public volatile Map<String, List<String>> responseHeaders;

  public volatile Integer responseStatusCode;
  public volatile String responseMessage;

  /**
   * The body arrives either as bytes here or as characters in inputBodyBuffer. getInputBody uses
   * the bytes whenever they are non-empty.
   */
  public volatile ByteArrayOutputStream inputBody;
  /**
   * This limit truncates only the decoded byte body. The character-buffer path ignores it.
   */
  public volatile int inputBodyMaxLength;
  public volatile CharBuffer inputBodyBuffer;

  public Object request;

  public final boolean includeHttpInfo;

  public HttpRequestData(String method, String url, String contextPath, String ip, Integer port, String userAgent,
                            String requestContentType, int requestContentLength, boolean includeHttpInfo, Object request) {
    this.method = method;
    this.url = url;
    this.contextPath = contextPath;
    this.ip = ip;
    this.port = port;
    this.userAgent = userAgent;
    this.request = request;
    this.requestContentType = requestContentType;
    this.requestContentLength = requestContentLength;
    this.includeHttpInfo = includeHttpInfo;
  }

  @Override
  public void finish(RequestContext context) {
    super.finish(context);
    this.mappings = context.getMetadata(EventMappings.class);
  }

  @Override
  public SourceInfo toSourceInfo() {
    // When extra path parameters are found, the extractor's URL and parameter map replace the
    // stored ones. headerMap actually carries request parameters.
    ExtraPathInfoExtractor.ExtraPathParams extraParams = ExtraPathInfoExtractor.checkForExtraParams(this.url, parameters);
    String requestUrl = (extraParams == null) ? this.url : extraParams.requestUrl;
    Map<String, List<String>> headerMap = (extraParams == null) ? this.parameters : extraParams.parameters;

    if (includeHttpInfo) {
      Pair[] reqHeaders = convertToArray(requestHeaders);
      Pair[] respHeaders = convertToArray(responseHeaders);
      if (reqHeaders.length == 0 || respHeaders.length == 0) {
        log.warn("Missing headers: req={}, resp={}", reqHeaders, respHeaders);
      }

      return new HttpQueryInfo(method, requestUrl, ip + ":" + port + contextPath, reqHeaders, this.getInputBody(), convertToArray(headerMap), respHeaders, null, responseStatusCode, responseMessage);
    } else {
      return new HttpQueryInfo(method, requestUrl);
    }
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    return new HttpSummary(this.method, this.url, this.contextPath, mapping);
  }

  /**
   * A null map yields an empty array. Each value of a multi-valued key becomes its own pair, so
   * Accept with [a, b] gives two pairs.
   */
  private static Pair[] convertToArray(Map<String, List<String>> map) {
    if (map == null) {
      return new Pair[0];
    }

    List<Pair> list = new ArrayList<Pair>();
    for (Map.Entry<String, List<String>> h : map.entrySet()) {
      for (String v : h.getValue()) {
        list.add(new Pair(h.getKey(), v));       
      }
    }
    return list.toArray(new Pair[list.size()]);
  }

  /**
   * A Content-Encoding of gzip or deflate triggers decompression. If that fails, the result is a
   * placeholder built from the declared content length. Decoded text uses the encoding field, or
   * the platform default when it is null, and is cut to inputBodyMaxLength. An unsupported charset
   * name returns null.
   */
  public String getInputBody() {
    if (inputBody != null && inputBody.size() > 0) {
      String enc = getContentEncodings(requestHeaders);
      boolean decompressNeeded = hasCompressedEncoding(enc);
      byte[] buffer = inputBody.toByteArray();
      if (decompressNeeded) {
        try {
          buffer = HttpBodyDecoder.decompress(buffer, enc);
        } catch (Exception e) {
          log.trace("Decompressing request body failed", e);
          return ContentConverterUtils.binaryToString(requestContentLength);
        }
      }
      try {
        return StringUtils.left((encoding != null) ? new String(buffer, encoding) : new String(buffer), inputBodyMaxLength);

      } catch (UnsupportedEncodingException e) {
        return null;
      }
    } else if (inputBodyBuffer != null) {
      // Flipping once turns the written characters into the readable range: 5 chars written means
      // position 5, then after the flip position 0 and limit 5. Position is then 0, so a later
      // call skips the flip and returns the same text.
      if (inputBodyBuffer.position() != 0) {
        inputBodyBuffer.flip();
      }
      return inputBodyBuffer.toString();
    } else {
      return null;
    }
  }

  /**
   * Header names match case-insensitively and the first matching entry wins. Its values are joined
   * with commas, so [gzip, deflate] becomes "gzip,deflate".
   */
  private static String getContentEncodings(Map<String, List<String>> requestHeaders) {
    if (requestHeaders != null) {
      for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
        if ("Content-Encoding".equalsIgnoreCase(header.getKey())) {
          return StringUtils.join(header.getValue(), ",");
        }
      }
    }
    return null;
  }

  private static boolean hasCompressedEncoding(String encodings) {
    // Substring matching means values such as x-gzip also count as compressed.
    return encodings != null && (encodings.contains("gzip") || encodings.contains("deflate"));
  }
}
