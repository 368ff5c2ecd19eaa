package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.util.MiscUtil;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registers ClassLoaders with the ModuleLoader.
 * Takes care of avoiding multiple registrations and reporting of various errors.
 */
public class ClassLoaderRegistrar {

  private static final Logger logger = LoggerFactory.getLogger("ClassLoaders");
  private final ModuleLoader moduleLoader;

  // A Map storing all registered classloaders so they won't be registered twice.
  private final Map<ClassLoader, Boolean> loadedClassLoaders = Collections
      .synchronizedMap(new WeakHashMap<>());

  public ClassLoaderRegistrar(ModuleLoader moduleLoader) {
    this.moduleLoader = moduleLoader;
  }

  /**
   * Registers each loader at most once while it is reachable; weak keys let unloaded loaders drop
   * out of the record.
   */
  public void registerClassLoader(ClassLoader loader) {
    // The boot loader (null) and loaders of exactly this class are skipped and never recorded.
    if (loader == null || "org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader"
        .equals(loader.getClass().getName())) {
      return; // ignore
    }

    // The loader is marked before initialization, so one whose initialization throws stays marked
    // and is not tried again.
    if (loadedClassLoaders.putIfAbsent(loader, Boolean.TRUE) != null) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Registering ClassLoader " + MiscUtil.identityToString(loader));
    }

    if (loader instanceof URLClassLoader) {
      URL[] urls = ((URLClassLoader) loader).getURLs();
      logger.debug("URLClassLoader " + MiscUtil.identityToString(loader)
          + " has following class path: " + Arrays.toString(urls));
    }

    // Failures are logged and swallowed so they never reach the caller, which may be a class file
    // transformer.
    try {
      moduleLoader.initializeClassLoader(loader);
    } catch (Exception e) {
      logger.error("Error registering ClassLoader " + MiscUtil.identityToString(loader), e);
    }
  }

}
