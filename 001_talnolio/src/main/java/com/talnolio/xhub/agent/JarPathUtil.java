/*
 * Trims a URL just after its first '!/' when text follows it; otherwise it returns the same String
 * instance.
 */
package com.talnolio.xhub.agent;

public class JarPathUtil {

  public static String trimToArchive(final String basePath) {
    String result = basePath;
    final int rightCut = basePath.indexOf("!/");

    if (rightCut > -1 && rightCut + 2 < basePath.length()) {
      result = basePath.substring(0, rightCut + 2);
    }

    return result;
  }
}
