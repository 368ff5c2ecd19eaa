package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpCore4CorePlugin extends PluginModule {

  public HttpCore4CorePlugin() {
    super(XRebelPluginType.HTTP_CORE);
  }

  @Override
  protected void configure() {
    // Configuration fails unless another module binds HttpCollector.
    requireBinding(HttpCollector.class);

    // Declares the handler set, so it is empty rather than missing when no plugin adds a handler.
    bindingSetOf(HttpCore4Handler.class);

    bindToCoreModule(HttpCore4CoreModule.class);
  }
}
