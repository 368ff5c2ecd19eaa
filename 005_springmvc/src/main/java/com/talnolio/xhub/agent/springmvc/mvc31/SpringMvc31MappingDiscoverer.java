/*
 * Builds an HttpMappingInfo from a Spring MVC RequestMappingInfo by collecting its HTTP method
 * names and taking its first path pattern. When the patterns condition is also an
 * XRebelPatternsRequestCondition, its map of user-defined patterns may replace that path. Returns
 * null when there is no patterns condition or no non-null first pattern.
 */
package com.talnolio.xhub.agent.springmvc.mvc31;

import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.springmvc.rpi.XRebelPatternsRequestCondition;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class SpringMvc31MappingDiscoverer {

  public HttpMappingInfo discoverMapping(RequestMappingInfo info) {
    // A missing or empty methods condition leaves this set empty, and the empty set is still
    // returned with the path.
    Set<String> methods = new HashSet<String>(1);
    RequestMethodsRequestCondition methodsCondition = info.getMethodsCondition();
    if (methodsCondition != null) {
      for (RequestMethod method : methodsCondition.getMethods()) {
        methods.add(method.name());
      }
    }
    PatternsRequestCondition patternsCondition = info.getPatternsCondition();
    if (patternsCondition != null) {
      Set<String> patterns = patternsCondition.getPatterns();
      if (patterns != null && !patterns.isEmpty()) {
        // Only the first pattern from the set's iterator is reported; with several patterns, which
        // one that is depends on the set's iteration order.
        String pathMapping = patterns.iterator().next();
        if (pathMapping != null) {
          String originalPattern = getUserDefinedPattern(patternsCondition, pathMapping);
          if (originalPattern != null) {
            pathMapping = originalPattern;
          }
          return new HttpMappingInfo(methods, pathMapping);
        }
      }
    }
    return null;
  }

  private String getUserDefinedPattern(Object pc, String pathMapping) {
    // Plain PatternsRequestCondition objects fail this check, so no lookup happens and the
    // extracted pattern is kept.
    if (pc instanceof XRebelPatternsRequestCondition) {
      Map<String, String> userDefinedPatterns = ((XRebelPatternsRequestCondition) pc).__xr__getUserDefinedPatterns();
      if (userDefinedPatterns != null) {
        return userDefinedPatterns.get(pathMapping);
      }
    }
    return null;
  }

}
