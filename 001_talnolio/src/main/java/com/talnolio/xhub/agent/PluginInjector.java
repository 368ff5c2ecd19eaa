/*
 * Builds every Guice module for the agent and creates the injector from them, then initializes the
 * bootstrap services. The trace plugin list is created once and used twice: first to initialize
 * the plugin registry, then, filtered by that registry, as modules. The registry must be
 * initialized before getInstance is read, and bootstrap services are initialized only after the
 * injector exists.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xrebel.async.AsyncPlugin;
import com.talnolio.xrebel.customprofiling.CustomProfilingModule;
import com.talnolio.xrebel.io.httpuc.HttpucPluginModule;
import com.talnolio.xrebel.io.jms.JmsPlugin;
import com.talnolio.xrebel.modules.ModulePluginRegistry;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.mongodb3.MongoDb3Plugin;
import com.talnolio.xrebel.orm.OrmPlugin;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCorePlugin;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CorePlugin;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CorePlugin;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBPlugin;
import com.talnolio.xrebel.sdk.io.quartz.QuartzPlugin;
import com.talnolio.xrebel.sdk.traces.TracesPlugin;
import com.talnolio.xrebel.sql.JdbcPluginModule;

import java.util.ArrayList;
import java.util.List;

public class PluginInjector
{
  private final boolean standalone;
  
  public PluginInjector(boolean standalone)
  {
    this.standalone = standalone;
  }
  
  public void injectPlugins(AgentGuiceModule context)
  {
    // Modules are built first, then the injector is created from them; ModuleInitializer runs only
    // after creation has returned.
    XRebelInjector.createInjector(context, buildModules(context));
    ModuleInitializer.initialize(context.bootstrapServices);
  }
  
  private List<Module> buildModules(AgentGuiceModule context) {
    List<PluginModule> tracePlugins = createTracePlugins();
    // Must precede getInstance below, since the registry's enablement answers depend on this
    // property source and plugin list.
    ModulePluginRegistry.initialize(context.configuration.propertySource, tracePlugins);
    
    PluginEnablement pluginRegistry = ModulePluginRegistry.getInstance();
    // 50 is only the initial capacity; the list grows if more modules are added.
    List<Module> modules = new ArrayList<>(50);
    modules.add(new AgentGuiceModule2(pluginRegistry));
    
    modules.add(new AgentModule2());
    modules.add(new HitSamplingModule(context.hubConfig.dropEvents));
    modules.add(new AppModule(context, pluginRegistry));
    // autoUpdate is an Optional; when absent the standalone flag decides. Example: absent and
    // standalone gives AgentModule, while a configured false leaves it out regardless.
    if (((Boolean)context.hubConfig.autoUpdate.or(Boolean.valueOf(this.standalone))).booleanValue()) {
      modules.add(new AgentModule());
    }
    // plugins that can be switched off are only added when enabled
    for (PluginModule pluginModule : tracePlugins) {
      // A plugin that cannot be disabled is always added; any other plugin is added only when the
      // registry reports its name enabled.
      if ((!pluginModule.defaultMetadata.canBeDisabledByConfiguration) || (pluginRegistry.isEnabled(pluginModule.defaultMetadata.pluginName))) {
        modules.add(pluginModule);
      }
    }
    
    return modules;
  }
  
  private List<PluginModule> createTracePlugins()
  {
    // These instances are shared: the registry receives this same list, and buildModules adds the
    // enabled ones as modules.
    List<PluginModule> modules = new ArrayList<>(50);
    
    modules.add(new ClassLoaderPlugin());
    modules.add(new EquinoxPlugin());
    modules.add(new FelixPlugin());
    modules.add(new GrailsPlugin());
    modules.add(new JBossPlugin());
    modules.add(new ResinPlugin());
    modules.add(new SpringLoadedPlugin());
    
    modules.add(new JdkPatchesPlugin());
    modules.add(new RequestIntegrationGuiceModule());
    
    modules.add(new ExceptionsPlugin());
    
    modules.add(new TracesPlugin());
    modules.add(new HttpCommonPlugin());
    modules.add(new HttpucPluginModule());
    modules.add(new HttpCore4CorePlugin());
    modules.add(new HttpClient3CorePlugin());
    modules.add(new HttpAsyncClientCorePlugin());
    
    modules.add(new MongoDBPlugin());
    modules.add(new MongoDb3Plugin());
    modules.add(new DynamoDBPlugin());
    modules.add(new HBasePlugin());
    modules.add(new RedisPlugin());
    modules.add(new JdbcPluginModule());
    modules.add(new CassandraPluginModule());
    modules.add(new OrmPlugin());
    modules.add(new RmiPlugin());
    modules.add(new QuartzPlugin());
    modules.add(new JmsPlugin());
    modules.add(new RabbitMqPlugin());
    modules.add(new SchedulerPlugin());
    
    modules.add(new AsyncPlugin());
    modules.add(new RemoteEventsModule());
    modules.add(new CustomProfilingModule());
    
    return modules;
  }
}
