/*
 * Registers the request-integration plugin bindings and provides one shared RequestIntegration.
 * Its listeners are RawRequestListener first, followed by every listener contributed to the
 * RequestListener set binding.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Provides;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.RequestIntegrationImpl;
import com.talnolio.xrebel.reqint.XrServletCoreModule;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.mappings.MappingDiscoveryModule;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class RequestIntegrationGuiceModule extends PluginModule {

  public RequestIntegrationGuiceModule() {
    super(XRebelPluginType.REQUEST_INTEGRATION);
  }

  @Override protected void configure() {
    bindToCoreModule(ServletContainerIntegrationModule.class);
    bindToCoreModule(XrServletCoreModule.class);
    bindToCoreModule(MappingDiscoveryModule.class);
    bind(RequestInfoManager.class).to(RequestInfoManagerImpl.class);
    // RequestInfoManagerImpl is both the RequestInfoManager and a member of the listener set.
    bindingSetOf(RequestListener.class).addBinding().to(RequestInfoManagerImpl.class);
    // An untargeted binding, so Guice builds the factory itself.
    bind(RequestIntegrationFactory.class);
  }

  /**
   * Singleton scope means every injection point receives the same integration instance.
   */
  @Provides @Singleton
  public RequestIntegration provideRequestIntegration(
      RebelConfiguration rebelConf,
      RequestInfoManager requestInfoManager,
      InjectionSetup injectionSetup,
      Set<RequestListener> requestListeners,
      RawRequestListener remoteEventListener,
      InternalRequestHandler internalRequestHandler) {

    // LinkedHashSet keeps insertion order, so the raw listener always runs first, and a listener
    // added twice appears only once.
    Set<RequestListener> listeners = new LinkedHashSet<>();
    listeners.add(remoteEventListener);
    listeners.addAll(requestListeners);

    return new RequestIntegrationImpl(
      rebelConf, requestInfoManager, injectionSetup, listeners, internalRequestHandler
    );
  }
}
