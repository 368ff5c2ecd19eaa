/*
 * Supplies a servlet context with a fixed context path and name, an attribute map, and no
 * resources: the resource path set is always empty and both resource lookups return null.
 * Attributes live in a concurrent map, so setting a null value removes the key instead of storing
 * it.
 */
package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A servlet context for containers that dispatch before any web application is chosen (the Jetty
 * server, Spark): a fixed context path and name, and no resources.
 */
public class PseudoServletContext implements XrServletContext {

  private final String contextPath;
  private final String name;
  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  public PseudoServletContext(String contextPath, String name) {
    this.contextPath = contextPath;
    this.name = name;
  }

  @Override
  public String getContextPath() {
    return contextPath;
  }

  @Override
  public String getServletContextName() {
    return name;
  }

  @Override
  public Set getResourcePaths(String path) {
    return Collections.emptySet();
  }

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    // ConcurrentHashMap rejects null values, so null means removal; a later getAttribute then
    // returns null, as for a key never set.
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }

  @Override
  public URL getResource(String path) {
    return null;
  }

  @Override
  public InputStream getResourceAsStream(String path) {
    return null;
  }
}
