package com.talnolio.xrebel.jdk9;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Module system support for Java 9 and later. The agent is compiled for Java 8, so the module API
 * is reached by reflection.
 */
public class ModulesSupport {

  /**
   * Packages of java.base that the agent reflects into, e.g. ClassLoader.findResource in
   * ClassLoaderResourceSource and the HTTP headers (MessageHeader) in HttpucCollector.
   */
  private static final String[] OPENED_PACKAGES = { "java.lang", "sun.net.www" };

  /**
   * Packages of other modules (module name, package) that the agent reflects into:
   * sun.rmi.server, sun.rmi.transport and sun.rmi.transport.tcp for the reference and endpoint of
   * RMI stubs (rmi.sdk.IOQueryBuilder). A module the JVM does not have is skipped.
   */
  private static final String[][] OPENED_MODULE_PACKAGES = { { "java.rmi", "sun.rmi.server" },
      { "java.rmi", "sun.rmi.transport" }, { "java.rmi", "sun.rmi.transport.tcp" } };

  /**
   * Opens the packages above (of java.base and of the other modules) to the agent's own module (the
   * unnamed module of the loader that loaded the agent, the bootstrap loader once the jar is on its
   * search path).
   */
  public static void exposeJavaBase(Instrumentation inst) throws Exception {
    Method getModule = Class.class.getMethod("getModule");
    Object javaBase = getModule.invoke(Object.class);
    Object agentModule = getModule.invoke(ModulesSupport.class);

    Map<String, Set<Object>> extraOpens = new HashMap<String, Set<Object>>();
    for (String pkg : OPENED_PACKAGES) {
      extraOpens.put(pkg, Collections.singleton(agentModule));
    }

    Class<?> moduleClass = getModule.getReturnType();
    Method redefineModule = Instrumentation.class.getMethod("redefineModule",
        moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
    redefineModule.invoke(inst, javaBase, Collections.emptySet(), Collections.emptyMap(), extraOpens,
        Collections.emptySet(), Collections.emptyMap());

    Object bootLayer = Class.forName("java.lang.ModuleLayer").getMethod("boot").invoke(null);
    Method findModule = bootLayer.getClass().getMethod("findModule", String.class);
    for (String[] modulePackage : OPENED_MODULE_PACKAGES) {
      Object module = ((java.util.Optional<?>) findModule.invoke(bootLayer, modulePackage[0])).orElse(null);
      if (module != null) {
        redefineModule.invoke(inst, module, Collections.emptySet(), Collections.emptyMap(),
            Collections.singletonMap(modulePackage[1], Collections.singleton(agentModule)), Collections.emptySet(),
            Collections.emptyMap());
      }
    }
  }
}
