/*
 * Guice module that wires the agent's core services. It binds the supplied PluginEnablement
 * instance and binds IOManager once, exposing it as both IOCollector and IOProvider, and it
 * registers the SQL table-name parsing helpers. It declares optional bindings that other modules
 * may fill in or leave absent, and opens two set multibindings, one of CoreModule and one of
 * RequestContextListener, for contributions made elsewhere. ProfilingConfig is built on demand by
 * the provider method from AgentConfig's profiling file and cached as a singleton.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.AbstractModule;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provides;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.logging.sdk.NonRegisteringStackTraceProvider;
import com.talnolio.xrebel.logging.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;
import com.talnolio.xrebel.profilingconf.ProfilingConfigLoader;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sql.parsing.SqlParsingHelper;
import com.talnolio.xrebel.sql.parsing.TableNameExtractor;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryHandler;
import com.talnolio.xrebel.stats.RequestContextHandler;
import com.talnolio.xrebel.async.AsyncContextListener;
import com.talnolio.xrebel.util.LogObfuscator;

public class AgentGuiceModule2 extends AbstractModule {
  /**
   * Instance supplied by the caller and bound as-is, so every injection point receives this same
   * object instead of one Guice would construct.
   */
  private final PluginEnablement agentInstance;

  public AgentGuiceModule2(PluginEnablement agentInstance) {
    this.agentInstance = agentInstance;
  }

  @Override
  public void configure() {
    bind(PluginEnablement.class).toInstance(agentInstance);
    bind(DeploymentEnablementChecker.class);
    bind(LogObfuscator.class);
    bind(NonRegisteringStackTraceProvider.class);

    bind(IOManager.class);
    // Both interfaces resolve through the IOManager binding above, so they get whatever instance
    // and scope that binding produces.
    bind(IOCollector.class).to(IOManager.class);
    bind(IOProvider.class).to(IOManager.class);

    bind(TableNameExtractor.class);
    bind(TableNamesParserFacade.class);
    bind(SqlParsingHelper.class);

    bind(RequestContextListeners.class);
    // Each optional binder only registers its key. Another module may set a default or an actual
    // binding; otherwise injecting Optional of the type yields an absent value instead of a
    // missing-binding error.
    OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
    OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
    OptionalBinder.newOptionalBinder(binder(), IOQueryHandler.class);
    OptionalBinder.newOptionalBinder(binder(), ThrowableStackTraceProvider.class);
    OptionalBinder.newOptionalBinder(binder(), RemoteEventServiceClient.class);
    OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
    OptionalBinder.newOptionalBinder(binder(), AsyncContextListener.class);
    OptionalBinder.newOptionalBinder(binder(), RequestContextHandler.class);
    // Creating the set binders here means Set<CoreModule> and Set<RequestContextListener> can be
    // injected even when no module adds an element, in which case the set is empty.
    Multibinder.newSetBinder(binder(), CoreModule.class);

    Multibinder.newSetBinder(binder(), RequestContextListener.class);
  }

  @Provides
  @Singleton
  public ProfilingConfig provideProfilingConfig(AgentConfig configuration) {
    // Runs once per injector because of @Singleton, reading the file named by
    // AgentConfig.profilingConfigFile. An exception thrown by load surfaces as a provisioning
    // failure for ProfilingConfig.
    return new ProfilingConfigLoader(configuration.profilingConfigFile).load();
  }
}
