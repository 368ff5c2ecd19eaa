/*
 * Collects CXF method mappings. initialize keeps this instance in a static field and registers
 * AbstractInvokerHook for CXF's AbstractInvoker. The static discoverMapping forwards to
 * onDiscovered, which turns a Method and a path into a MethodMappingInfo.
 */
package com.talnolio.xhub.agent.mappings.cxf;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xhub.agent.mappings.rpi.MethodMappingInfo;
import com.talnolio.xrebel.BoottimeServices;

import java.lang.reflect.Method;

@Singleton
public class CXFMappingDiscoveryModule extends MappingModuleBase {

  private static MappingModuleBase cxfModule;

  @Override
  public void initialize(BoottimeServices services) {
    cxfModule = this;
    services.addCBP("org.apache.cxf.service.invoker.AbstractInvoker", new AbstractInvokerHook());
  }

  /**
   * Calls made before initialize find cxfModule null and throw NullPointerException.
   */
  public static void discoverMapping(ClassLoader loader, Object arg0, Object arg1) {
    cxfModule.onDiscovered(loader, arg0, arg1);
  }

  @Override
  public void onDiscovered(ClassLoader loader, Object arg0, Object arg1) {
    Method m = (Method) arg0;
    String p = (String) arg1;
    addMappingInfo(new MethodMappingInfo(MethodMappingInfo.Framework.cxf, p, m.getDeclaringClass().getName(), m.getName()));
  }
}
