/*
 * Stops spring-loaded in two ways during initialize. It registers SpringLoadedDisabler for the
 * agent class, so that class's entry points are emptied when it is instrumented. If the agent has
 * already installed its transformer, it removes that transformer from the JVM Instrumentation and
 * passes it to services.addTransformer.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

@Singleton
public class SpringLoadedModule implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("SpringLoaded");
  
  private SpringLoadedDisabler disabler = new SpringLoadedDisabler();

  @Override
  public void initialize(BoottimeServices services) {
    services.addClassInstrumentation("org.springsource.loaded.agent.SpringLoadedAgent", disabler);
    disableSpringLoaded(services);
  }

  private void disableSpringLoaded(BoottimeServices services) {
    try {
      // initialize=false loads the class through the system class loader without running its
      // static initializer.
      Class<?> springLoaded = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false, ClassLoader.getSystemClassLoader());
      Field instrumentationField = springLoaded.getDeclaredField("instrumentation");
      instrumentationField.setAccessible(true);
      Field transformerField = springLoaded.getDeclaredField("transformer");
      transformerField.setAccessible(true);
      // Both fields are read as static fields; for those the argument to get is ignored.
      Instrumentation ins = (Instrumentation) instrumentationField.get(springLoaded);
      // Nothing is removed while the instrumentation field is still null.
      if (ins != null) {
        ClassFileTransformer transformer = (ClassFileTransformer) transformerField.get(springLoaded);
        // The transformer goes to services, and the banner is shown, only when removeTransformer
        // reports that it was registered.
        if (ins.removeTransformer(transformer)) {
          services.addTransformer(transformer);
          disabler.logBanner();
        }
      }
    } catch (ClassNotFoundException e) {
      log.trace("Could not disable spring-loaded");
    } catch (Exception e) {
      log.info("Could not disable spring-loaded: " + e);
      log.trace("Could not disable spring-loaded", e);
    }
  }

}
