/*
 * Declares the bindings for the traces plugin: the traces core module, its configuration, TraceLog
 * and the top-methods module. It also binds the trace stack provider as the StackProvider, adds a
 * request context listener and sets the trace listener as the optional IO query listener.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.traces.IOQueryTraceListener;
import com.talnolio.xrebel.traces.RequestContextTraceListener;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TopMethodModule;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import com.talnolio.xrebel.traces.stack.TraceStackProvider;

public class TracesPlugin extends PluginModule {
  public TracesPlugin() {
    super(XRebelPluginType.TRACES);
  }

  @Override
  protected void configure() {
    bindToCoreModule(TracesModule.class);
    bind(TracesConfiguration.class);
    bind(TraceLog.class);
    bind(StackProvider.class)
            .to(TraceStackProvider.class);
    bind(TopMethodModule.class);

    // Added through a set binding, so it joins any other listeners bound to the same set.
    bindingSetOf(RequestContextListener.class)
            .addBinding().to(RequestContextTraceListener.class);
    bindOptional(IOQueryListener.class).to(IOQueryTraceListener.class);
  }
}
