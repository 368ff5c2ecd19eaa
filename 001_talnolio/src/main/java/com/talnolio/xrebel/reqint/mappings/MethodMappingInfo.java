/*
 * Holds one method-level mapping for Vaadin or CXF and converts it to the protocol's
 * MethodMapping.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.mappings.MethodMapping;
import com.talnolio.xrebel.http.ProtocolConvertible;

public class MethodMappingInfo implements ProtocolConvertible {

  public static enum Framework {
    vaadin, cxf
  }

  public final Framework framework;
  public final String targetClass, interfaceClass, interfaceMethod;

  public MethodMappingInfo(Framework framework, String targetClass, String interfaceClass, String interfaceMethod) {
    this.framework = framework;
    this.targetClass = targetClass;
    this.interfaceClass = interfaceClass;
    this.interfaceMethod = interfaceMethod;
  }

  @Override
  public EventMapping toProtocolObject() {
    // The framework is matched by constant name, and a null framework stays null. valueOf throws
    // if MethodMapping.Framework lacks a constant with the same name.
    return new MethodMapping(
        framework != null ? MethodMapping.Framework.valueOf(framework.name()) : null,
        targetClass, interfaceClass, interfaceMethod);
  }
}
