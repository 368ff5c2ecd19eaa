/*
 * Guice plugin module for the request integration plugin type; it attaches three core modules and
 * binds the request services. RequestInfoManagerImpl is bound as the RequestInfoManager and also
 * added to the RequestListener set. Through that set it receives the events RequestIntegrationImpl
 * sends to listeners.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.mappings.MappingDiscoveryModule;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;

public class RequestIntegrationPlugin extends PluginModule {

  public RequestIntegrationPlugin() {
    super(XRebelPluginType.REQUEST_INTEGRATION);
  }

  @Override
  protected void configure() {
    bindToCoreModule(RequestIntegrationModule.class);
    bindToCoreModule(XrServletCoreModule.class);
    bindToCoreModule(MappingDiscoveryModule.class);

    bind(RequestInfoManager.class).to(RequestInfoManagerImpl.class);
    bindingSetOf(RequestListener.class).addBinding().to(RequestInfoManagerImpl.class);
    bind(RequestIntegration.class).to(RequestIntegrationImpl.class);

    // An untargeted binding, so the factory is injected as its own class.
    bind(RequestIntegrationFactory.class);
  }

}
