package com.talnolio.xrebel.sdk.servlet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * The part of a container's servlet context that the agent reads; the container's own context
 * classes are made to implement it.
 */
public interface XrServletContext {

  String getContextPath();

  String getServletContextName();

  Set getResourcePaths(String path);

  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  URL getResource(String path) throws MalformedURLException;

  InputStream getResourceAsStream(String path);
}
