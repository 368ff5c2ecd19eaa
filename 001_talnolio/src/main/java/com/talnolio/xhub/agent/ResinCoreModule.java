/*
 * At boot, instruments the system class loader's own class, but only when that class has one fixed
 * name; otherwise nothing is registered.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

@Singleton
public class ResinCoreModule implements OrderedCoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    if (ClassLoader.getSystemClassLoader().getClass().getName()
        .equals("com.caucho.loader.SystemClassLoader")) {

      // Registered by Class object rather than by name.
      services.addInstrumentationForClass(ClassLoader.getSystemClassLoader().getClass(),
          new ResinClassLoaderProcessor());
    }
  }

  @Override
  public int getOrder() {
    // Fixed order value reported through OrderedCoreModule.
    return 2;
  }

}
