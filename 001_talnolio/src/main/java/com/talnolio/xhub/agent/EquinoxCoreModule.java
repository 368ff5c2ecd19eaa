/*
 * Registers bytecode processors for five OSGi framework class names at boot. Most add
 * boot-delegation or parent-first checks for fixed prefixes, while the DefaultClassLoader
 * processor adds an interface and a local resource method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class EquinoxCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Both BundleLoader names share one processor instance, which holds no fields and so keeps no
    // state between classes.
    services.addInstrumentationForNameArray(new String[] {
            "org.eclipse.osgi.internal.loader.BundleLoader",
            "org.eclipse.osgi.framework.internal.core.BundleLoader"
        },
        new EquinoxBundleLoaderProcessor());
    services
        .addClassInstrumentation("org.eclipse.osgi.internal.framework.EquinoxContainer",
            new EquinoxContainerProcessor());
    services.addClassInstrumentation("org.eclipse.osgi.framework.internal.core.Framework",
        new FrameworkBootDelegationProcessor());
    services.addClassInstrumentation("org.eclipse.osgi.launch.EquinoxFWClassLoader",
        new EquinoxFrameworkClassLoaderProcessor());

    services.addClassInstrumentation("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
        new EquinoxDefaultClassLoaderProcessor());
  }
}
