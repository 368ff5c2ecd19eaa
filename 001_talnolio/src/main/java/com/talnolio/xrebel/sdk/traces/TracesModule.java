/*
 * Registers the tracing class transformer with the JVM instrumentation at boot, built from the
 * traces configuration and tracing filter. When retransformation is supported, that transformer
 * also receives the set of classes instrumented at boot time, and a second transformer is added as
 * a boot-time transformer. Otherwise null is passed for the set and only one transformer is
 * registered.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xhub.agent.AgentState;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
public class TracesModule implements CoreModule {

  private final TracesConfiguration tracesConfig;
  private final TracingFilter tracingFilter;
  private final Set<Class<?>> bootTimeInstrumentedClasses;

  @Inject
  public TracesModule(TracesConfiguration tracesConfig, TracingFilter tracingFilter, Map<Class<?>, List<CbpInstrumentor>> bootTime) {
    this.tracesConfig = tracesConfig;
    this.tracingFilter = tracingFilter;
    // keySet returns a view backed by the injected map, not a copy.
    this.bootTimeInstrumentedClasses = bootTime.keySet();
  }

  @Override
  public void initialize(BoottimeServices services) {
      services.getInstrumentation().addTransformer(new AgentState(tracesConfig, tracingFilter,
              services.isRetransformSupported() ? bootTimeInstrumentedClasses : null));
    if (services.isRetransformSupported()) {
      services.addBootTimeTransformer(new AgentState(tracesConfig, tracingFilter));
    }

  }
}
