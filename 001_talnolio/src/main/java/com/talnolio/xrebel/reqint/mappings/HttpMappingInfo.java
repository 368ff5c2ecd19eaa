package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.mappings.HttpMapping;
import com.talnolio.xrebel.http.ProtocolConvertible;

import java.util.Locale;
import java.util.Set;

public class HttpMappingInfo implements ProtocolConvertible {
  public final Set<String> methods;
  public final String pathMapping;

  public HttpMappingInfo(Set<String> methods, String pathMapping) {
    this.methods = methods;
    // A null mapping throws NullPointerException here. For example, "/a;JSESSIONID=x/b" becomes
    // "/a".
    this.pathMapping = stripJsessionId(pathMapping);
  }

  /**
   * In case of session propagation by a URL path parameter (;jsessionid), strip it from the mapping pattern.
   *
   * @param pathMapping the path mapping to strip the path param from
   * @return path mapping with stripped session ID
   */
  private static String stripJsessionId(String pathMapping) {
    // use a fixed locale for the case-insensitive match
    int jsessionidIndex = pathMapping.toLowerCase(Locale.ENGLISH).indexOf(";jsessionid=");

    // Only the first occurrence counts, and everything after it is dropped, including later path
    // segments.
    if (jsessionidIndex > -1) {
      return pathMapping.substring(0, jsessionidIndex);
    }

    return pathMapping;
  }

  @Override
  public EventMapping toProtocolObject() {
    return new HttpMapping(methods, pathMapping);
  }
}
