/*
 * At boot, registers one processor for the JDK remote invocation handler and one for the registry
 * stub class, each matched by class name.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Bytecode transformations for Java RMI servers and clients.
 */
@Singleton
public class RmiCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices s) {
    s.addClassInstrumentation("java.rmi.server.RemoteObjectInvocationHandler", new RemoteInvocationProcessor());
    s.addClassInstrumentation("sun.rmi.registry.RegistryImpl_Stub", new RegistryLookupProcessor());
  }
}
