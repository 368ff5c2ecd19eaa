/*
 * Turns an older Spring MVC mapping object into an HttpMappingInfo. The accessor extracts the
 * methods and matched path, the enum constants become their names, and the path is replaced by a
 * user-defined pattern when the context map holds one for it. Returns null when extraction fails
 * or no path was found.
 */
package com.talnolio.xhub.agent.springmvc.mvc3;

import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Creates EventMappingInfo from discovered mapping.
 */
public class SpringMvc3MappingDiscoverer {

  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    RequestMappingData reqMapInfo = RequestMappingInfoAccessor.extractRequestMappingInfo(mapping);
    if (reqMapInfo != null) {
      return getHttpMapping(reqMapInfo, context);
    }
    return null;
  }

  private HttpMappingInfo getHttpMapping(RequestMappingData info, Object context) {
    // A null methods array yields an empty set, while for example {GET, POST} becomes {"GET",
    // "POST"}.
    Set<String> methods = new HashSet<String>(1);
    if (info.methods != null) {
      for (RequestMethod method : info.methods) {
        methods.add(method.name());
      }
    }
    String bestMatchedPath = info.bestMatchedPath;
    if (bestMatchedPath != null) {
      String userDefinedPattern = getUserDefinedPattern(context, bestMatchedPath);
      // For example, context {"/a/1" -> "/a/{id}"} with path "/a/1" gives "/a/{id}"; a path with
      // no entry is kept as is.
      return new HttpMappingInfo(methods, (userDefinedPattern != null) ? userDefinedPattern : bestMatchedPath);
    }
    return null;
  }

  private String getUserDefinedPattern(Object context, String pathMapping) {
    // Any context that is not a Map, including null, means no user-defined pattern.
    if (context instanceof Map) {
      Map<String, String> userDefinedPatterns = (Map<String, String>) context;
      if (userDefinedPatterns != null) {
        return userDefinedPatterns.get(pathMapping);
      }
    }
    return null;
  }
}
