/*
 * Path string helpers that accept either separator by converting backslashes to slashes first.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;

public class PathUtils {

  /**
   * For example, "a\\b\\c.jsp" gives "c.jsp"; a path with no separator is returned as is.
   */
  public static String getFileName(String path) {
    path = path.replace('\\', '/');
    int pos = path.lastIndexOf('/');
    if (pos > -1) {
      path = path.substring(pos + 1);
    }
    return path;
  }

  /**
   * Returns null when there is no separator. "/WEB-INF/tags/../x.tag" becomes "WEB-INF/tags/.."
   * and normalizes to "WEB-INF".
   */
  public static String getDirectoryPath(String path) {
    path = path.replace('\\', '/');
    int pos = path.lastIndexOf('/');
    if (pos > -1) {
      path = path.substring(0, pos);
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      return normalizePath(path);
    }
    return null;
  }

  /**
   * Drops "." segments, and removes a segment together with a ".." right after it;
   * StringUtils.split skips empty segments, so "a//b" becomes "a/b".
   */
  public static String normalizePath(String path) {
    StringBuilder normalizedPath = new StringBuilder();
    String[] pathSegments = StringUtils.split(path, '/');
    for (int i = 0; i < pathSegments.length; i++) {
      if (i + 1 < pathSegments.length && pathSegments[i + 1].equals("..")) {
        i++;
      } else if (!pathSegments[i].equals(".")) {
        if (normalizedPath.length() > 0) {
          normalizedPath.append('/');
        }
        normalizedPath.append(pathSegments[i]);
      }
    }
    return normalizedPath.toString();
  }
}
