/*
 * Describes a method entry point for a framework by target class and interface class and method.
 * Its aggregation is built by LambdaAggregator from those names, while the framework value is
 * stored but not used there.
 */
package com.talnolio.xhub.agent.bundled.protocol.mappings;

import com.talnolio.xhub.agent.bundled.protocol.aggregation.Aggregation;
import com.talnolio.xhub.agent.bundled.protocol.summaries.LambdaAggregator;

public class MethodMapping extends EventMapping {

  /**
   * The constant names are written in lower case, so their text form is lower case too.
   */
  public enum Framework {
    vaadin, cxf
  }

  public final Framework framework;
  public final String targetClass;
  public final String interfaceClass;
  public final String interfaceMethod;

  private MethodMapping() {
    super(null);
    this.framework = null;
    this.targetClass = null;
    this.interfaceClass = null;
    this.interfaceMethod = null;
  }

  public MethodMapping(Framework framework, String targetClass, String interfaceClass, String interfaceMethod) {
    super(MappingType.method);

    this.framework = framework;
    this.targetClass = targetClass;
    this.interfaceClass = interfaceClass;
    this.interfaceMethod = interfaceMethod;
  }

  @Override
  public Aggregation toAggregation() {
    // The arguments follow the helper's order (class, method, interface), not the constructor's.
    // The interface class is kept only when the target class is found to be anonymous or a lambda.
    // Otherwise it becomes null.
    return LambdaAggregator.makeMethodAggregation(this.targetClass, this.interfaceMethod, this.interfaceClass);
  }

}
