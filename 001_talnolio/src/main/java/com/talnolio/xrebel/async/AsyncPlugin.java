/*
 * Guice plugin module for the ASYNC plugin type: binds AsyncCoreModule as its core module, binds
 * the async sinks and the fork and timeout services, and routes AsyncContextListener to
 * AsyncContextProcessor.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class AsyncPlugin extends PluginModule {

  public AsyncPlugin() {
    super(XRebelPluginType.ASYNC);
  }

  @Override
  protected void configure() {
    bindToCoreModule(AsyncCoreModule.class);
    bind(AsyncSinks.class);
    
    bind(AsyncForkService.class);
    bind(AsyncTimeoutService.class);
    
    bind(AsyncContextListener.class).to(AsyncContextProcessor.class);
  }
}
