/*
 * Connects Jersey's ResourceMethodInvoker to mapping discovery. initialize stores this instance
 * statically and registers a hook for that class, plus the xhub-plugin-jersey.jar plugin with its
 * discoverer class. The static discoverMapping relays to the inherited onDiscovered.
 */
package com.talnolio.xhub.agent.mappings.jersey;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xrebel.BoottimeServices;

public class JerseyMappingDiscoveryModule extends MappingModuleBase {
  private static MappingModuleBase jerseyModule;

  @Override
  public void initialize(BoottimeServices services) {
    jerseyModule = this;
    services.addCBP("org.glassfish.jersey.server.model.ResourceMethodInvoker", new ResourceMethodInvokerHook());
    registerPlugin(services, "xhub-plugin-jersey.jar",
        "com.talnolio.xhub.agent.jersey.JerseyMappingDiscoverer",
        "org.glassfish.jersey.server.model.ResourceMethodInvoker");
  }

  public static void discoverMapping(ClassLoader loader, Object arg0, Object arg1) {
    jerseyModule.onDiscovered(loader, arg0, arg1);
  }
}
