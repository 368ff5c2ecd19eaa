/*
 * Connects RESTEasy to mapping discovery. initialize stores this instance statically and registers
 * hooks for four RESTEasy classes, plus the xhub-plugin-resteasy.jar plugin. The static
 * discoverMapping relays to the inherited onDiscovered.
 */
package com.talnolio.xhub.agent.mappings.resteasy;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xrebel.BoottimeServices;

public class RESTEasyMappingDiscoveryModule extends MappingModuleBase {
    private static MappingModuleBase resteasyModule;

    @Override
    public void initialize(BoottimeServices services) {
        resteasyModule = this;
        services.addCBP("org.jboss.resteasy.core.ResourceMethod", new ResourceMethodHook());
        services.addCBP("org.jboss.resteasy.core.registry.RootSegment", new RootSegmentHook());
        services.addCBP("org.jboss.resteasy.core.ResourceMethodInvoker", new ResourceMethodInvokerHook());
        services.addCBP("org.jboss.resteasy.core.registry.RootNode", new RootNodeHook());
        registerPlugin(services, "xhub-plugin-resteasy.jar", "com.talnolio.xhub.agent.resteasy.RESTEasyMappingDiscoverer",
            "org.jboss.resteasy.core.ResourceMethod", "org.jboss.resteasy.core.ResourceMethodInvoker");
    }

    /**
     * Requires initialize to have run first; before that resteasyModule is null and this call
     * throws NullPointerException.
     */
    public static void discoverMapping(ClassLoader loader, Object arg0, Object arg1) {
        resteasyModule.onDiscovered(loader, arg0, arg1);
    }
}
