/*
 * Registers BlacklistProcessor to rewrite the named APIClassLoader inner class when it loads,
 * through the boot-time services.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

public class ApiClassLoaderModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices services) {
    services.addClassInstrumentation("com.sun.enterprise.v3.server.APIClassLoaderServiceImpl$APIClassLoader", new BlacklistProcessor());
  }
}
