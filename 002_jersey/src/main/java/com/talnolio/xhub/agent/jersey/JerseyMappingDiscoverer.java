/*
 * Turns a Jersey resource method, together with the resource locators matched on the current
 * request, into an HTTP mapping made of the method's HTTP verb and a full path. discoverMapping
 * reads the matched locators from the request context. getHttpMapping then builds the path from
 * the method outward, prepending each locator's path fragments, and makes sure it starts with a
 * slash.
 */
package com.talnolio.xhub.agent.jersey;

import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;

import java.util.Collections;
import java.util.List;

import org.glassfish.jersey.server.internal.process.RequestProcessingContext;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;

public class JerseyMappingDiscoverer extends MappingDiscoverer {

  @Override
  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    // Any mapping that is not a ResourceMethod yields null.
    if (mapping instanceof ResourceMethod) {
      ResourceMethod rm = (ResourceMethod) mapping;
      return getHttpMapping(rm, getPrefixes(context));
    } else {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private List<ResourceMethod> getPrefixes(Object context) {
    try {
      // If the context is of another type, or reading the routing context throws, this returns
      // null, and getHttpMapping then builds the path from the method alone.
      if (!(context instanceof RequestProcessingContext)) return null;
      RequestProcessingContext rpc = (RequestProcessingContext) context;
      return rpc.routingContext().getMatchedResourceLocators();
    } catch (Exception e) {
      return null;
    }
  }

  private HttpMappingInfo getHttpMapping(ResourceMethod rm, List<ResourceMethod> prefixes) {
    String finalPath;
    StringBuilder pathMapping = new StringBuilder();
    prependResourceMethodPathFragment(pathMapping, rm);
    if (prefixes!=null) {
      // Each locator's fragments go in front of what is built so far, so later list entries end up
      // further left in the path.
      for (ResourceMethod prefix : prefixes) {
        prependResourceMethodPathFragment(pathMapping, prefix);
      }
    }
    // For example, "users/{id}" becomes "/users/{id}", and an empty builder gives "/".
    if (pathMapping.length() > 0 && pathMapping.charAt(0) == '/') {
      finalPath = pathMapping.toString();
    } else {
      finalPath = '/' + pathMapping.toString();
    }
    return new HttpMappingInfo(Collections.singleton(rm.getHttpMethod()), finalPath);
  }

  private void prependResourceMethodPathFragment(StringBuilder pathMapping, ResourceMethod rm) {
    // Walk from the method's own resource up to the root, inserting each non-null path at the
    // front so the outermost path ends up first. Paths are joined by one "/", as Jersey matches
    // them: "users" and "{id}" give "users/{id}".
    for (Resource r = rm.getParent(); r != null; r = r.getParent()) {
      String path = r.getPath();
      if (path != null) {
        // For example, "api/" before "/x" drops one slash to give "api/x", while "api" before "x"
        // gets one added to give "api/x".
        if (pathMapping.length() > 0 && pathMapping.charAt(0) == '/' && path.endsWith("/")) {
          pathMapping.deleteCharAt(0);
        } else if (pathMapping.length() > 0 && pathMapping.charAt(0) != '/' && !path.endsWith("/")) {
          pathMapping.insert(0, '/');
        }
        pathMapping.insert(0, path);
      }
    }
  }

}
