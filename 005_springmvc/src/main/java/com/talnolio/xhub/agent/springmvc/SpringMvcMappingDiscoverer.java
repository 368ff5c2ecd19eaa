/*
 * Routes a discovered request-mapping object to one of two Spring MVC discoverers, choosing by the
 * runtime class name rather than by type, and returns the resulting EventMappingInfo or null for a
 * null mapping. Both delegates are created once per instance and keep no per-call state.
 */
package com.talnolio.xhub.agent.springmvc;

import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;
import com.talnolio.xhub.agent.springmvc.mvc3.SpringMvc3MappingDiscoverer;
import com.talnolio.xhub.agent.springmvc.mvc31.SpringMvc31MappingDiscoverer;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Creates EventMappingInfo from discovered mapping.
 */
public class SpringMvcMappingDiscoverer extends MappingDiscoverer {

  private final SpringMvc3MappingDiscoverer mvc30Discoverer = new SpringMvc3MappingDiscoverer();
  private final SpringMvc31MappingDiscoverer mvc31Discoverer = new SpringMvc31MappingDiscoverer();

  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    if (mapping != null) {
      // The ".RequestMappingInfo" suffix matches a top-level class name; inner classes carry "$"
      // before their simple name, so they fall through to the older discoverer.
      if (mapping.getClass().getName().endsWith(".RequestMappingInfo")) {
        return mvc31Discoverer.discoverMapping((RequestMappingInfo) mapping);
      }
      return mvc30Discoverer.discoverMapping(mapping, context);
    }
    return null;
  }

}
