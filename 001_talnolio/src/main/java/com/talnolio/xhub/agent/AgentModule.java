package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.XRebelExecutorService;

public class AgentModule implements Module {

  @Override
  public void configure(Binder binder) {
    binder.requestInjection(this);
  }

  /**
   * Each config response that names an update URL starts one auto-update check on the agent
   * executor. A newer agent lands in the agent directory beside the running jar.
   */
  @Inject
  void scheduleAutoUpdate(ConfigManager configManager, final CloseableHttpClient httpClient, final XRebelExecutorService executor) {
    configManager.addListener(response -> {
      if (response.agentUpdateUrl != null) {
        executor.getExecutor().execute(new AgentAutoUpdater(AgentLocator.getJarDir(), httpClient, response.agentUpdateUrl));
      }
    });
  }
}
