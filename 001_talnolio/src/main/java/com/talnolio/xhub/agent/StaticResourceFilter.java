package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells requests for static files (scripts, styles, images, fonts) apart by the extension of the
 * URL's last path segment. Only HTTP requests can be static.
 */
public class StaticResourceFilter {

  private static final Set<String> STATIC_EXTENSIONS = new HashSet<String>(Arrays.asList(
      "css", "js", "map", "png", "jpg", "jpeg", "gif", "ico", "svg", "bmp", "webp",
      "woff", "woff2", "ttf", "eot", "otf", "swf", "txt"));

  public static boolean isStaticResource(RequestData requestData) {
    if (!(requestData instanceof HttpRequestData)) {
      return false;
    }
    String url = ((HttpRequestData) requestData).url;
    if (url == null) {
      return false;
    }
    int end = url.length();
    for (char c : new char[] {'?', '#', ';'}) {
      int at = url.indexOf(c);
      if (at >= 0 && at < end) {
        end = at;
      }
    }
    String path = url.substring(0, end);
    String segment = path.substring(path.lastIndexOf('/') + 1);
    int dot = segment.lastIndexOf('.');
    return dot >= 0 && STATIC_EXTENSIONS.contains(segment.substring(dot + 1).toLowerCase(Locale.ENGLISH));
  }
}
