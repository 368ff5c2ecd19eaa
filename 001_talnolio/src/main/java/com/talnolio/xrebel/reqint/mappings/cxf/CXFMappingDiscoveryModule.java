/*
 * Registers the CXF invoker rewrite at boot and turns each reported reflective invocation into a
 * CXF method mapping.
 */
package com.talnolio.xrebel.reqint.mappings.cxf;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.MethodMappingInfo;

import java.lang.reflect.Method;

@Singleton
public class CXFMappingDiscoveryModule extends BaseMappingDiscoveryModule {
  @Override
  public void initialize(BoottimeServices services) {
    services.addClassInstrumentation("org.apache.cxf.service.invoker.AbstractInvoker", new AbstractInvokerCBP());
  }
  
  /**
   * Called from the rewritten performInvocation; m must be a Method and className a String, or the
   * casts fail inside that call.
   */
  public static void discoverMapping(ClassLoader classLoader, Object m, Object className) {
    Method method = (Method)m;
    
    String klass = (String)className;
    // Records both the target's runtime class and the method's declaring class, which differ when
    // FooImpl runs a method declared on Foo.
    MethodMappingInfo mappingInfo = new MethodMappingInfo(MethodMappingInfo.Framework.cxf, klass, method.getDeclaringClass().getName(), method.getName());
    registerMapping(mappingInfo);
  }
}
