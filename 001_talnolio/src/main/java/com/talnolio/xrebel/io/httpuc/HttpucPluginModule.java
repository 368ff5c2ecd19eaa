/*
 * Guice plugin module for HTTP_URL_CONNECTION: it requires an existing HttpCollector binding,
 * binds HttpucCollector and attaches HttpucModule as a core module.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucPluginModule extends PluginModule {

  public HttpucPluginModule() {
    super(XRebelPluginType.HTTP_URL_CONNECTION);
  }

  @Override
  protected void configure() {
    requireBinding(HttpCollector.class);

    bind(HttpucCollector.class);

    bindToCoreModule(HttpucModule.class);
  }
}
