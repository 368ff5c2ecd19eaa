/*
 * Immutable record of a method-level mapping: the framework that found it, the target class name,
 * and the declaring class and method names. The Vaadin module fills it from a class name and a
 * reflected Method.
 */
package com.talnolio.xhub.agent.mappings.rpi;

public class MethodMappingInfo implements EventMappingInfo {

    public enum Framework {
        vaadin,
        cxf
    }

    public final Framework framework;
    public final String targetClass;
    public final String interfaceClass;
    public final String interfaceMethod;

    public MethodMappingInfo(Framework framework, String targetClass, String interfaceClass, String interfaceMethod) {
        this.framework = framework;
        this.targetClass = targetClass;
        this.interfaceClass = interfaceClass;
        this.interfaceMethod = interfaceMethod;
    }
    
}
