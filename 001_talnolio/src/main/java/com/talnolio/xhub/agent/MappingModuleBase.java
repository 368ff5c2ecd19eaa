package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.mappings.rpi.BaseModuleHost;
import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;
import com.talnolio.xhub.agent.mappings.rpi.MethodMappingInfo;
import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.http.ProtocolConvertible;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Base of the framework mapping modules. Hooked framework code hands a mapping and its context to
 * the discoverer of the plugin jar registered for that class loader; the result is added to the
 * mappings of the current request. Nothing thrown here reaches the hooked application code.
 */
public abstract class MappingModuleBase extends BaseModuleHost<MappingDiscoverer> {

  private static final Logger log = LoggerFactory.getLogger("RequestMappings");

  public void onDiscovered(ClassLoader loader, Object mapping, Object context) {
    collectMapping(loader, mapping, context);
  }

  /**
   * Uses the discoverer registered for the loader or, failing that, for its nearest parent. Does
   * nothing when no plugin is active there.
   */
  public void collectMapping(ClassLoader loader, Object mapping, Object context) {
    try {
      for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
        MappingDiscoverer discoverer = getModuleInstance(cl);
        if (discoverer != null) {
          EventMappingInfo info = discoverer.discoverMapping(mapping, context);
          if (info != null) {
            reportMapping(info);
          }
          return;
        }
      }
    } catch (Throwable t) {
      log.error("Failed to discover request mapping", t);
    }
  }

  public void addMappingInfo(EventMappingInfo info) {
    reportMapping(info);
  }

  /**
   * Adds the mapping to the current request, if there is one.
   */
  public void reportMapping(EventMappingInfo info) {
    try {
      ProtocolConvertible mapping = toProtocolConvertible(info);
      RequestContext primaryContext = CurrentSinks.getPrimaryContext();
      if (mapping == null || !(primaryContext instanceof RequestContext)) {
        return;
      }
      EventMappings mappings = primaryContext.getMetadata(EventMappings.class);
      if (mappings == null) {
        primaryContext.putMetadata(EventMappings.class, new EventMappings(mapping));
      } else {
        mappings.addMapping(mapping);
      }
    } catch (Throwable t) {
      log.error("Failed to report request mapping", t);
    }
  }

  private static ProtocolConvertible toProtocolConvertible(EventMappingInfo info) {
    if (info instanceof HttpMappingInfo) {
      HttpMappingInfo http = (HttpMappingInfo) info;
      return new com.talnolio.xrebel.reqint.mappings.HttpMappingInfo(http.methods, http.pathMapping);
    }
    if (info instanceof MethodMappingInfo) {
      MethodMappingInfo method = (MethodMappingInfo) info;
      return new com.talnolio.xrebel.reqint.mappings.MethodMappingInfo(
          method.framework != null ? com.talnolio.xrebel.reqint.mappings.MethodMappingInfo.Framework.valueOf(method.framework.name()) : null,
          method.targetClass, method.interfaceClass, method.interfaceMethod);
    }
    return null;
  }
}
