/*
 * Guice module that binds the agent's core services and picks implementations from hub
 * configuration flags and plugin enablement. configure wires the fixed bindings and adds entries
 * to the Multibinder sets that other modules may extend: post-init modules, queue configs, core
 * modules, marker modules and request context listeners. The @Provides methods build singletons.
 * These are the app-info runtime, chosen from the app settings, a snapshot event queue, a shared
 * ObjectMapper, and fixed no-op handlers for injection and internal requests.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.core.JsonFactory;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.module.SimpleModule;
import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provides;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.sdk.traces.XRebelTracingFilter;
import com.talnolio.xrebel.traces.TraceProvider;
import com.talnolio.xrebel.traces.TraceProviderImpl;

public class AppModule implements Module
{
  private final AgentGuiceModule agentContext;
  private final PluginEnablement pluginRegistry;
  
  public AppModule(AgentGuiceModule agentContext, PluginEnablement pluginRegistry)
  {
    this.agentContext = agentContext;
    this.pluginRegistry = pluginRegistry;
  }
  
  @Override
  public void configure(Binder binder)
  {
    binder.bind(TraceProvider.class).to(TraceProviderImpl.class);
    // Exception aggregation swaps in ExceptionEventCollector; otherwise events go through
    // DelegatingEventProvider.
    if (this.agentContext.hubConfig.aggregateExceptions) {
      binder.bind(EventProvider.class).to(ExceptionEventCollector.class);
    } else {
      binder.bind(EventProvider.class).to(DelegatingEventProvider.class);
    }
    binder.bind(ProjectIdHolder.class);
    
    // Set bindings merge across all installed modules, so other modules can add post-init entries
    // to this same set.
    Multibinder<PostInitCoreModule> postInitCoreModules = Multibinder.newSetBinder(binder, PostInitCoreModule.class);
    
    binder.bind(ShutdownManager.class);
    
    // ShutdownManager is bound above and also added here, so the post-init set gets the same
    // binding the rest of the graph uses.
    postInitCoreModules.addBinding().to(ShutdownManager.class);
    
    // Only the snapshot event queue config is added here; QueueShutdownModule, added to post-init
    // below, receives this set.
    Multibinder<QueueConfig<?>> queueShutdownModules = Multibinder.newSetBinder(binder, new TypeLiteral<QueueConfig<?>>() {});
    
    binder.bind(RequestFinisher.class);
    
    queueShutdownModules.addBinding().to(new TypeLiteral<QueueConfig<SnapshotEvent>>() {});
    postInitCoreModules.addBinding().to(QueueShutdownModule.class);
    
    XRebelUIListener uiListener = new XRebelUIListener();
    // Lazy initialization is triggered while the module is being configured, and the instance
    // binding makes every injection point share this one object.
    uiListener.lazyInitialize();
    
    binder.bind(XRebelUIListener.class).toInstance(uiListener);
    
    Multibinder<CoreModule> xrebelCore = Multibinder.newSetBinder(binder, CoreModule.class);
    xrebelCore.addBinding().to(LoggingModule.class);
    // Declaring the set with no entries still lets code inject an empty MarkerModule set when no
    // module contributes one.
    Multibinder.newSetBinder(binder, com.talnolio.xrebel.modules.MarkerModule.class);
    
    // The agent context itself joins the post-init set, so it is run with the other post-init
    // modules.
    postInitCoreModules.addBinding().toInstance(this.agentContext);
    
    binder.bind(ManifestReader.class);
    
    Multibinder<RequestContextListener> contextListeners = Multibinder.newSetBinder(binder, RequestContextListener.class);
    contextListeners.addBinding().to(RequestContextInitializer.class);
    
    binder.bind(RawRequestListener.class);
    
    xrebelCore.addBinding().to(com.talnolio.xrebel.customprofiling.CustomEntryPointModule.class);
    
    // Warmup detection adds the app server class loader module; without the flag that module is
    // never bound.
    if (this.agentContext.hubConfig.warmupDetection) {
      xrebelCore.addBinding().to(AppServerClassLoaderModule.class);
    }
    // With traces disabled this module leaves TracingFilter unbound.
    if (this.pluginRegistry.isEnabled(XRebelPluginType.TRACES)) {
      binder.bind(TracingFilter.class).to(XRebelTracingFilter.class);
    }
    
    binder.bind(RequestContextFilter.class).to(EventSummaryRegexFilter.class);
    xrebelCore.addBinding().to(ApiClassLoaderModule.class);
  }
  
  /**
   * Picks the runtime by precedence. First, auto-discovery ignores any configured id or name, with
   * a warning, and supplies no app id. Second, incomplete app info discovers the version using
   * appIdSupplier. Third, with neither id nor name, FallbackAppInfoProvider is used. Otherwise the
   * static info is used. Example: id null, name "shop", both flags false gives
   * StaticAppInfoProvider.
   */
  @Provides
  @Singleton
  AgentRuntime provideAgent(AgentConfig options, XRebelExecutorService executorService, MetricsReporter metricsReporter, ConfigManager configManager,
                            ProjectIdHolder projectIdHolder) {
    // Built before the branches, but only the incomplete-info and fallback branches use it; the
    // fallback branch always receives the config-based supplier because id and name are both null
    // there.
    OptionalSupplier appIdSupplier;
    if ((options.appInfo.id == null) && (options.appInfo.name == null)) {
      appIdSupplier = new ConfigAppIdSupplier(configManager, projectIdHolder);
    } else {
      appIdSupplier = new FixedAppIdSupplier(AppIdentity.fromAppInfo(options.appInfo));
    }
    
    if (options.appAutoDiscovery) {
      if (options.appInfo.id != null) {
        LoggerFactory.getLogger("App Discovery").warn("Ignoring configured app id '{}' because app discovery is enabled.", options.appInfo.id);
      }
      if (options.appInfo.name != null) {
        LoggerFactory.getLogger("App Discovery").warn("Ignoring configured app name '{}' because app discovery is enabled.", options.appInfo.name);
      }
      return new AppInfoDiscovery2(new AppDiscoveryTask(options, executorService, metricsReporter), AbsentAppIdProvider.getInstance());
    }
    
    if (options.appInfoIncomplete)
    {
      return new AppInfoDiscovery2(new VersionDiscoveringProvider(options, executorService, metricsReporter, appIdSupplier), appIdSupplier);
    }
    
    if ((options.appInfo.id == null) && (options.appInfo.name == null)) {
      return new FallbackAppInfoProvider(options.appInfo, appIdSupplier);
    }
    
    return new StaticAppInfoProvider(options.appInfo);
  }
  
  @Provides
  @Singleton
  EventQueue<SnapshotEvent> provideRequestPool(AgentConfig options) {
    // Singleton, so every consumer of the snapshot queue shares this one queue built from the
    // configured queue size.
    return new EventQueue<>(options.reportQueueSizeSet);
  }
  
  @Provides
  @Singleton
  InjectionSetup provideInjectionSetup()
  {
    // Stateless no-op instance, so the singleton scope adds nothing beyond the shared instance.
    return NoOpInjectionSetup.getInstance();
  }
  
  @Provides
  @Singleton
  ObjectMapper provideObjectMapper() {
    // Trace nodes get a custom serializer. Generators leave the target stream open, unknown JSON
    // fields are ignored on read, and null fields are omitted on write.
    SimpleModule module = new SimpleModule();
    module.addSerializer(TraceNode.class, new TraceNodeSerializer());
    return 
      new ObjectMapper(new JsonFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)).registerModule(module).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }
  
  @Provides
  @Singleton
  InternalRequestHandler provideInternalRequestHandler()
  {
    // The shared pass-through handler returns false for every request.
    return PassThroughRequestHandler.getInstance();
  }
}
