/*
 * On initialize, stores itself in a static field, registers an HttpServletHook for
 * javax.servlet.http.HttpServlet through addCBP, and registers the servlet plugin jar with a
 * discoverer depending on HttpServlet. The static discoverMapping passes each call to that stored
 * instance's collectMapping and throws NullPointerException before initialize has run.
 */
package com.talnolio.xhub.agent.mappings.servlet;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xrebel.BoottimeServices;

public class ServletMappingDiscoveryModule extends MappingModuleBase {

    private static MappingModuleBase instance;

    @Override
    public void initialize(BoottimeServices services) {
        ServletMappingDiscoveryModule.instance = this;
        services.addCBP("javax.servlet.http.HttpServlet", new HttpServletHook());
        registerPlugin(services, "xhub-plugin-servlet.jar", "com.talnolio.xhub.agent.servlet.ServletMappingDiscoverer", "javax.servlet.http.HttpServlet");
    }

    public static void discoverMapping(ClassLoader classLoader, Object source, Object servletClass) {
        instance.collectMapping(classLoader, source, servletClass);
    }

}
