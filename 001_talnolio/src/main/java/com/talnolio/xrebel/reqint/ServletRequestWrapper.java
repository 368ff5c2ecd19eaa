/*
 * Takes an arbitrary request object once, then answers each getter on its own terms: a null check
 * of the stored view, then a catch of RuntimeException around the container call. The URL falls
 * back through the URI getter, so both degrade to the same text. The two map getters build
 * LinkedHashMaps, so container order is kept and entries read before a failure survive.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a request for the agent without letting the container's failures through: an object that
 * is not an XrHttpServletRequest, or a getter that throws, gives null (or 0, -1, empty).
 */
public class ServletRequestWrapper {

  private final XrHttpServletRequest request;

  public ServletRequestWrapper(Object request) {
    // Any other type, including null, leaves the field null, and every getter below treats that as
    // having no request.
    this.request = request instanceof XrHttpServletRequest ? (XrHttpServletRequest) request : null;
  }

  public String getRequestURI() {
    try {
      String uri = request != null ? request.getRequestURI() : null;
      return uri != null ? uri : "";
    } catch (RuntimeException e) {
      return "";
    }
  }

  public StringBuffer getRequestURL() {
    try {
      StringBuffer url = request != null ? request.getRequestURL() : null;
      // When the container gives no URL, the result is rebuilt from the URI alone, e.g. a URI
      // "/app/x" yields a buffer "/app/x" with no scheme or host; with no request at all the
      // buffer is empty.
      return url != null ? url : new StringBuffer(getRequestURI());
    } catch (RuntimeException e) {
      // getRequestURI handles its own runtime failures, so this fallback still returns a buffer.
      return new StringBuffer(getRequestURI());
    }
  }

  public String getMethod() {
    try {
      return request != null ? request.getMethod() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public String getContextPath() {
    try {
      String path = request != null ? request.getContextPath() : null;
      return path != null ? path : "";
    } catch (RuntimeException e) {
      return "";
    }
  }

  public String getRemoteAddr() {
    try {
      return request != null ? request.getRemoteAddr() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public int getLocalPort() {
    try {
      return request != null ? request.getLocalPort() : 0;
    } catch (RuntimeException e) {
      return 0;
    }
  }

  public String getHeader(String name) {
    try {
      return request != null ? request.getHeader(name) : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public String getContentType() {
    try {
      return request != null ? request.getContentType() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public int getContentLength() {
    try {
      // -1 matches the servlet API's value for an unknown content length.
      return request != null ? request.getContentLength() : -1;
    } catch (RuntimeException e) {
      return -1;
    }
  }

  public String getCharacterEncoding() {
    try {
      return request != null ? request.getCharacterEncoding() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public Map<String, List<String>> getParameters() {
    // Each value array is copied into a new modifiable list and a null array becomes an empty
    // list, e.g. {a: ["1","2"], b: null} gives a=[1,2], b=[].
    Map<String, List<String>> result = new LinkedHashMap<>();
    try {
      Map<String, String[]> parameters = request != null ? request.getParameterMap() : null;
      if (parameters != null) {
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
          String[] values = entry.getValue();
          result.put(entry.getKey(), values != null ? new ArrayList<>(Arrays.asList(values)) : new ArrayList<String>());
        }
      }
    } catch (RuntimeException e) {
      // keep what was read
    }
    return result;
  }

  public Map<String, List<String>> getHeaders() {
    Map<String, List<String>> result = new LinkedHashMap<>();
    try {
      // The names are drained into a list first; each name then gets its own values, so a failure
      // on the third name still keeps the first two entries.
      Enumeration<String> names = request != null ? request.getHeaderNames() : null;
      if (names != null) {
        for (String name : Collections.list(names)) {
          // request is non-null here because the names came from it.
          Enumeration<String> values = request.getHeaders(name);
          result.put(name, values != null ? Collections.list(values) : new ArrayList<String>());
        }
      }
    } catch (RuntimeException e) {
      // keep what was read
    }
    return result;
  }
}
