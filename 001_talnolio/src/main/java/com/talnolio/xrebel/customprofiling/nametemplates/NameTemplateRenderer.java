/*
 * render walks each variable match in the template text and asks resolve for its value. resolve
 * splits the variable at its first colon into a kind, matched ignoring case, and an optional key.
 * It then reads the request or entry point fields, and uses first to look up header and parameter
 * values.
 */
package com.talnolio.xrebel.customprofiling.nametemplates;

import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.TemplateContext;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.profilingconf.NameTemplateValidator;
import com.talnolio.xrebel.sdk.HttpRequestData;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Replaces the ${...} variables of a name template (see NameTemplateValidator) with values from the
 * context. A variable without a value in the context becomes empty.
 */
public class NameTemplateRenderer {

  public String render(EntryPointName name, TemplateContext context) {
    Matcher matcher = NameTemplateValidator.VARIABLE_PATTERN.matcher(name.text);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String value = resolve(matcher.group(1), context);
      // quoteReplacement stops a $ or backslash in a value, such as a URL, from being read as a
      // group reference by appendReplacement.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private static String resolve(String variable, TemplateContext context) {
    HttpRequestData http = context.httpRequestData;
    EntryPointInfos.EntryPointInfo entryPoint = context.entryPointInfo;
    int colon = variable.indexOf(':');
    // For example, "requestHeader:X-Id" gives kind "requestheader" and key "X-Id", and "url" gives
    // a null key. A kind not listed below resolves to null.
    String kind = (colon < 0 ? variable : variable.substring(0, colon)).toLowerCase(Locale.ENGLISH);
    String key = colon < 0 ? null : variable.substring(colon + 1);

    if ("url".equals(kind)) {
      return http != null ? http.url : null;
    } else if ("httpmethod".equals(kind)) {
      return http != null ? http.method : null;
    } else if ("package".equals(kind) || "class".equals(kind)) {
      if (entryPoint == null || entryPoint.className == null) {
        return null;
      }
      // For "com.acme.Foo", package is "com.acme" and class is "Foo". A class with no dot gives an
      // empty package, and its whole name as class.
      int dot = entryPoint.className.lastIndexOf('.');
      if ("package".equals(kind)) {
        return dot < 0 ? "" : entryPoint.className.substring(0, dot);
      }
      return entryPoint.className.substring(dot + 1);
    } else if ("method".equals(kind)) {
      return entryPoint != null ? entryPoint.methodName : null;
    } else if ("requestheader".equals(kind)) {
      return http != null ? first(http.requestHeaders, key, true) : null;
    } else if ("responseheader".equals(kind)) {
      return http != null ? first(http.responseHeaders, key, true) : null;
    } else if ("queryparameter".equals(kind)) {
      return http != null ? first(http.parameters, key, false) : null;
    }
    return null;
  }

  /**
   * First value of the entry whose key equals the name (header names ignore case).
   */
  private static String first(Map<String, List<String>> values, String name, boolean ignoreCase) {
    if (values == null || name == null) {
      return null;
    }
    // Returns the value from the first matching entry in map order. An entry whose list is null or
    // empty is skipped and the search goes on.
    for (Map.Entry<String, List<String>> entry : values.entrySet()) {
      if ((ignoreCase ? name.equalsIgnoreCase(entry.getKey()) : name.equals(entry.getKey())) && entry.getValue() != null && !entry.getValue().isEmpty()) {
        return entry.getValue().get(0);
      }
    }
    return null;
  }
}
