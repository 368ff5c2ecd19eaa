/*
 * Builds the agent's core services eagerly in the constructor: logging, module loader, method
 * cache and index, instrumenter, console banner and executor. configure then hands those same
 * instances to Guice, so the injector shares these objects rather than creating its own. Because
 * explicit bindings are required, a type can only be injected if it is bound here or in
 * rebelModule.configure. postInit runs after injection is set up and forces the executor to be
 * created.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Key;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.ServletContextAction;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.modules.ModuleLoaderImpl;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

/**
 * Creates the core agent services and binds them.
 */
public final class AgentGuiceModule implements Module, PostInitCoreModule {

  private final XRebelRuntime runtime;
  private final RebelModule rebelModule;

  final RebelConfiguration configuration;
  final AgentConfig hubConfig;
  private final ModuleLoaderImpl moduleLoader;
  private final ClassMethodCache methodCache;
  private final AbstractMethodIndexFactory methodIndex;

  final CoreInstrumenter bootstrapServices;
  private final XRebelExecutorService executorService;
  final ConsoleBanner consoleLogger;
  private final LoggingContext loggingSetup;

  public AgentGuiceModule(Instrumentation instrumentation, final XRebelRuntime runtime, LoggingStreams loggingStreams, RebelModule rebelModule) {
    this.runtime = runtime;
    this.rebelModule = rebelModule;

    // Both configurations come from rebelModule, so rebelModule must be fully constructed before
    // this module.
    this.configuration = rebelModule.rebelConfiguration;
    this.hubConfig = rebelModule.agentConfig;

    this.loggingSetup = LoggingBootstrap.createLogging(runtime, configuration, loggingStreams);

    ClassDumper classDumper = new ClassDumper(configuration);
    this.moduleLoader = new ModuleLoaderImpl(new TemporarySessionStorage(runtime, configuration));
    this.methodCache = new ClassMethodCache();
    // The index is built over the same cache instance that is bound below, so injected users of
    // either one see the same cached data.
    this.methodIndex = new AbstractMethodIndexFactory(methodCache);

    this.bootstrapServices = new CoreInstrumenter(instrumentation, classDumper, moduleLoader, methodIndex);

    this.consoleLogger = new ConsoleBanner(runtime, ConsoleLoggerImpl.getInstance());
    SystemInfoLogger systemLogger = new SystemInfoLogger(configuration);
    // The CoreSetup instance is not kept; only its construction matters here.
    new CoreSetup(bootstrapServices, configuration, systemLogger, classDumper);

    this.executorService = new XRebelExecutorService(configuration);
  }

  @Override
  public void configure(Binder binder) {
    // A dependency cycle then fails with an error instead of being resolved through a generated
    // proxy.
    binder.disableCircularProxies();
    // Guice will not create unbound types on demand, so every injectable type needs a binding here
    // or in rebelModule.
    binder.requireExplicitBindings();

    binder.bind(XRebelRuntime.class).toInstance(runtime);
    // rebelModule adds its bindings to this same binder, so a type bound in both places would be a
    // duplicate binding.
    rebelModule.configure(binder);
    binder.bind(LoggingContext.class).toInstance(loggingSetup);
    binder.bind(BoottimeServices.class).toInstance(bootstrapServices);
    binder.bind(Instrumentation.class).toInstance(bootstrapServices.getInstrumentation());

    binder.bind(ModuleLoader.class).toInstance(moduleLoader);
    binder.bind(ClassMethodCache.class).toInstance(methodCache);
    binder.bind(AbstractMethodIndexFactory.class).toInstance(methodIndex);
    binder.bind(XRebelExecutorService.class).toInstance(executorService);

    // The anonymous Key subclass captures the full generic type, so the map can be bound and
    // injected as Map<Class<?>, List<CbpInstrumentor>>.
    Key<Map<Class<?>, List<CbpInstrumentor>>> classToProcessors = new Key<Map<Class<?>, List<CbpInstrumentor>>>() { };
    binder.bind(classToProcessors).toInstance(bootstrapServices.processorsByClass);

    binder.bind(ServletContextAction.class).toInstance(consoleLogger);
    binder.bind(TraceEnablementChecker.class).toInstance(new AlwaysEnabledTraceChecker());
    binder.bind(AgentResourceLoader.class).toInstance(AgentLocator.getResourceLoader());

    // Analytics events are routed to a handler that ignores them.
    binder.bind(MixpanelEventHandler.class).to(NoopMixpanelEventListener.class);
  }

  @Override
  public void postInit() {
    // Initialize executor service
    executorService.getExecutor();
  }

  /**
   * Reports tracing as enabled on every check.
   */
  private final class AlwaysEnabledTraceChecker implements TraceEnablementChecker {
    @Override public boolean isEnabled() {
      return true;
    }
  }
}
