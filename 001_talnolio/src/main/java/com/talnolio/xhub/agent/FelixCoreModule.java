/*
 * Registers one FelixModuleProcessor instance for three class names, so whichever of them gets
 * instrumented receives the same boot-delegation check.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class FelixCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addInstrumentationForNameArray(new String[] {
            "org.apache.felix.framework.searchpolicy.ModuleImpl",
            "org.apache.felix.framework.ModuleImpl",
            "org.apache.felix.framework.BundleWiringImpl"
        },
        new FelixModuleProcessor());
  }

}
