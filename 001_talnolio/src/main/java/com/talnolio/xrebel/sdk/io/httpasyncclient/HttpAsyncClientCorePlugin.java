/*
 * Declares the HttpAsyncClient 4 plugin, which needs an HttpCollector binding and binds
 * HttpAsyncClientCoreModule, the module that instruments the client's exchange handler.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpAsyncClientCorePlugin extends PluginModule {

  public HttpAsyncClientCorePlugin() {
    super(XRebelPluginType.HTTP_ASYNC_CLIENT);
  }

  @Override
  protected void configure() {
    // Configuration fails unless another module binds HttpCollector.
    requireBinding(HttpCollector.class);

    bindToCoreModule(HttpAsyncClientCoreModule.class);
  }
}
