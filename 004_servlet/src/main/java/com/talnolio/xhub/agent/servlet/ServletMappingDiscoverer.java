/*
 * Derives an HTTP mapping from a servlet request, pairing the request method with the servlet path
 * and signalling that any other context yields no mapping.
 */
package com.talnolio.xhub.agent.servlet;

import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ServletMappingDiscoverer extends MappingDiscoverer {

  @Override
  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    if (context instanceof HttpServletRequest) {
      HttpServletRequest req = (HttpServletRequest) context;
      Set<String> methods = Collections.singleton(req.getMethod());
      StringBuilder pathMapping = new StringBuilder().append(req.getServletPath());
      // extra path info means the servlet is mapped with a wildcard
      if (req.getPathInfo() != null) pathMapping.append("/*");
      return new HttpMappingInfo(methods, pathMapping.toString());
    }
    // Non-servlet contexts, including null, produce no mapping.
    return null;
  }

}
