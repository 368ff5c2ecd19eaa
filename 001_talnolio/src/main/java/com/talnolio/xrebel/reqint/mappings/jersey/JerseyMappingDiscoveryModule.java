/*
 * Builds an HTTP path mapping for each Jersey resource method as it is invoked. At boot it
 * registers four bytecode processors: the invoker's apply is made to call discoverMapping, and
 * Resource, ResourceMethod and the request processing context gain methods that expose parents and
 * matched locators. discoverMapping walks those links, joining resource paths root-first, and
 * registers the path with the method's HTTP method.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;

import java.util.Collections;
import java.util.List;

public class JerseyMappingDiscoveryModule extends BaseMappingDiscoveryModule {
  private static final Logger log = LoggerFactory.getLogger("RequestMappings");

  @Override
  public void initialize(BoottimeServices services) {
    services.addClassInstrumentation("org.glassfish.jersey.server.internal.process.RequestProcessingContext", new RequestProcessingContextCBP());

    services.addClassInstrumentation("org.glassfish.jersey.server.model.Resource", new ResourceCBP(XrJerseyResource.class));
    services.addClassInstrumentation("org.glassfish.jersey.server.model.ResourceMethod", new ResourceCBP(XrJerseyResourceMethod.class));

    services.addClassInstrumentation("org.glassfish.jersey.server.model.ResourceMethodInvoker", new ResourceMethodInvokerCBP());
  }

  public static void discoverMapping(Object resourceMethod, Object context) {
    final XrJerseyResourceMethod method = (XrJerseyResourceMethod) resourceMethod;
    StringBuilder path = new StringBuilder();

    prependParentPaths(path, method);
    // Each locator's parent chain is inserted in front of what is already built, so locator paths
    // end up before the method's own parents.
    for(XrJerseyResourceMethod locator : getMatchedLocators(context)) {
      prependParentPaths(path, locator);
    }

    String pathMapping;
    // A leading slash is added only when missing: "users" becomes "/users", and an empty path,
    // when no parent has a path, becomes "/".
    if (path.length() > 0 && path.charAt(0) == '/') {
      pathMapping = path.toString();
    } else {
      pathMapping = '/' + path.toString();
    }
    HttpMappingInfo mapping = new HttpMappingInfo(
      Collections.singleton(method.getHttpMethod()),
      pathMapping
    );
    registerMapping(mapping);
  }

  /**
   * Contexts that are not XrJerseyRequestProcessingContext, and any exception from the lookup,
   * give an empty list, so the method's own parent path is still registered.
   */
  private static List<XrJerseyResourceMethod> getMatchedLocators(Object context) {
    try {
      if (context instanceof XrJerseyRequestProcessingContext) {
        return ((XrJerseyRequestProcessingContext) context).__xr__getMatchedResourceLocators();
      }
    } catch (Exception e) {
      log.error("Failed to find parent resources", e);
    }
    return Collections.emptyList();
  }

  /**
   * Walks up from the method's parent, inserting each non-null path at index 0 so the outermost
   * resource comes first; the walk stops when __xr__getParent returns null.
   */
  static void prependParentPaths(StringBuilder paths, XrJerseyResourceMethod resourceMethod) {
    XrJerseyResource resource = resourceMethod.__xr__getParent();
    while(resource != null) {
      String path = resource.getPath();
      if (path != null) {
        paths.insert(0, path);
      }
      resource = resource.__xr__getParent();
    }
  }
}
