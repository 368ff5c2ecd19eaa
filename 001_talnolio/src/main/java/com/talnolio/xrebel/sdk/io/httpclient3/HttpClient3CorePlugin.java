/*
 * Declares the HttpClient 3 plugin, which needs an HttpCollector binding and binds
 * HttpClient3CoreModule, the module that instruments Commons HttpClient 3.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpClient3CorePlugin extends PluginModule {

  public HttpClient3CorePlugin() {
    super(XRebelPluginType.HTTP_CLIENT3);
  }

  @Override
  protected void configure() {
    // Configuration fails unless another module binds HttpCollector.
    requireBinding(HttpCollector.class);

    bindToCoreModule(HttpClient3CoreModule.class);
  }
}
