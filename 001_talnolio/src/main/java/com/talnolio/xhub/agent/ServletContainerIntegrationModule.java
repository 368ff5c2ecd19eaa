/*
 * Provides the servlet container patchers used by request integration: Catalina, Jetty, WebSphere
 * and Resin always, plus Grizzly only when its plugin is enabled. The constructor only passes its
 * injected dependencies to the parent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.RequestIntegrationModule;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.grizzly.GrizzlyPatcher;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.resin.ResinPatcher;
import com.talnolio.xrebel.reqint.websphere.WebspherePatcher;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.List;

/**
 * Request integration module that supplies the servlet container patchers.
 */
@Singleton
public class ServletContainerIntegrationModule extends RequestIntegrationModule {
  @Inject
  public ServletContainerIntegrationModule(
      RequestFinisher requestFinisher,
      RebelConfiguration conf,
      PluginEnablement pluginSettings,
      XRebelExecutorService executor,
      XRebelUIListener xrebelUIListener
  ) {
    super(requestFinisher, conf, pluginSettings, executor, xrebelUIListener);
  }

  @Override protected List<ServletContainerPatcher> getServletContainerPatchers() {
    // Each call returns a new, mutable list.
    List<ServletContainerPatcher> patchers = Lists.newArrayList(
      new CatalinaPatcher(false),

      new JettyPatcher(),
      new WebspherePatcher(),
      new ResinPatcher()
    );

    // Grizzly support depends on the inherited plugin settings and is appended last.
    if (pluginSettings.isEnabled(XRebelPluginType.GRIZZLY)) {
      patchers.add(new GrizzlyPatcher());
    }
    return patchers;
  }

}
