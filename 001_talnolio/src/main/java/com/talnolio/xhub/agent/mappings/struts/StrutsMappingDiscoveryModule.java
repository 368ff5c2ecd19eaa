/*
 * On initialize, stores itself statically, registers a DefaultActionInvocationHook for XWork's
 * DefaultActionInvocation, and registers the Struts plugin jar whose discoverer depends on that
 * class. The static discoverMapping forwards to the stored instance.
 */
package com.talnolio.xhub.agent.mappings.struts;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xrebel.BoottimeServices;

public class StrutsMappingDiscoveryModule extends MappingModuleBase {

    private static MappingModuleBase instance;

    @Override
    public void initialize(BoottimeServices services) {
        StrutsMappingDiscoveryModule.instance = this;
        services.addCBP("com.opensymphony.xwork2.DefaultActionInvocation", new DefaultActionInvocationHook());
        registerPlugin(services, "xhub-plugin-struts.jar", "com.talnolio.xhub.agent.struts.StrutsMappingDiscoverer", "com.opensymphony.xwork2.DefaultActionInvocation");
    }

    public static void discoverMapping(ClassLoader classLoader, Object source, Object sourceClass) {
        instance.collectMapping(classLoader, source, sourceClass);
    }

}
