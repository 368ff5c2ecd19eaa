/*
 * Converts mapping objects that carry an attached path and HTTP methods into HttpMappingInfo,
 * prefixing a slash to the path when it lacks one; any other mapping object yields null.
 */
package com.talnolio.xhub.agent.resteasy;

import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;
import com.talnolio.xhub.agent.mappings.rpi.XrHttpMappingAttached;

public class RESTEasyMappingDiscoverer extends MappingDiscoverer {

  /**
   * The context argument is ignored, and null means this discoverer does not handle the mapping.
   */
  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    if (mapping instanceof XrHttpMappingAttached) {
      return getHttpMapping((XrHttpMappingAttached) mapping);
    }
    return null;
  }

  private HttpMappingInfo getHttpMapping(XrHttpMappingAttached rm) {

    final String finalPath;
    final String pathMapping = rm.__xr__getPathMapping();

    // The length check keeps charAt from throwing on an empty path; "users" becomes "/users",
    // while "/users" stays unchanged.
    if (pathMapping.length() > 0 && pathMapping.charAt(0) == '/') {
      finalPath = pathMapping.toString();
    } else {
      finalPath = "/" + pathMapping.toString();
    }
    return new HttpMappingInfo(rm.__xr__getHttpMethods(), finalPath);
  }

}
