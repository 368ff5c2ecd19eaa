/*
 * Registers three processors at boot, each keyed by class name. ConcurrentClassLoader gets the
 * system-loader delegation checks. ModuleClassLoader and BaseClassLoader each get an interface
 * plus a local resource method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class JBossCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addClassInstrumentation("org.jboss.modules.ConcurrentClassLoader",
        new ConcurrentClassLoaderProcessor());
    services.addClassInstrumentation("org.jboss.modules.ModuleClassLoader",
        new ModuleClassLoaderProcessor());
    services.addClassInstrumentation("org.jboss.classloader.spi.base.BaseClassLoader",
        new BaseClassLoaderProcessor());
  }

}
