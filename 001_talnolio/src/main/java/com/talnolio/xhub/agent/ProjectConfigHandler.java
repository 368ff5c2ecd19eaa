/*
 * Applies each received configuration to the agent: it stores the project id and, when a
 * hit-sampling manager is bound, pushes the matching sampling settings to it. It registers itself
 * with the config manager when constructed.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;
import com.talnolio.xhub.agent.bundled.server.protocol.HitSamplingConfig;

@Singleton
public class ProjectConfigHandler implements ConfigHandler {
  private final ProjectIdHolder projectIdHolder;

  /**
   * Optional field injection leaves this null when no binding exists, which is why handle checks
   * it.
   */
  @Inject(optional = true)
  private HitSamplingConfigManager hitSampler;

  @Inject
  public ProjectConfigHandler(ConfigManager configManager, ProjectIdHolder projectIdHolder) {
    this.projectIdHolder = projectIdHolder;
    configManager.addListener(this);
  }

  @Override
  public void handle(ConfigResponse configResponse) {
    projectIdHolder.setProjectId(configResponse.projectId);
    if(hitSampler != null) {
      // With the event queue off, sampling is reset to a disabled default. With it on but no
      // server config sent, the current sampling settings are left unchanged.
      if (!configResponse.useEventQueue) {
        // no event queue: apply a default hit sampling config
        hitSampler.updateConfig(new HitSamplingConfig(false, null, null, null));
      } else if (configResponse.hitSamplingConfig != null) {
        // apply the server's hit sampling config when available
        hitSampler.updateConfig(configResponse.hitSamplingConfig);
      }
    }
  }
}
