/*
 * Registers hooks for Vaadin's ServerRpcManager and ListenerMethod but, unlike the servlet, Spring
 * and Struts modules, no plugin jar. Calls to the static discoverMapping reach the overridden
 * collectMapping, which reports a MethodMappingInfo directly.
 */
package com.talnolio.xhub.agent.mappings.vaadin;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.mappings.rpi.MethodMappingInfo;
import com.talnolio.xrebel.BoottimeServices;

import java.lang.reflect.Method;

@Singleton
public class VaadinMappingDiscoveryModule extends MappingModuleBase {

    private static MappingModuleBase instance;
    
    @Override
    public void initialize(BoottimeServices services) {
        VaadinMappingDiscoveryModule.instance = this;
        services.addCBP("com.vaadin.server.ServerRpcManager", new ServerRpcManagerHook());
        services.addCBP("com.vaadin.event.ListenerMethod", new ListenerMethodHook());
    }

    public static void discoverMapping(ClassLoader classLoader, Object method, Object methodClass) {
        instance.collectMapping(classLoader, method, methodClass);
    }

    @Override
    public void collectMapping(ClassLoader classLoader, Object method, Object methodClass) {
        Method methodObj = (Method) method;
        String methodClassName = (String) methodClass;
        reportMapping(new MethodMappingInfo(MethodMappingInfo.Framework.vaadin, methodClassName, methodObj.getDeclaringClass().getName(), methodObj.getName()));
    }

}
