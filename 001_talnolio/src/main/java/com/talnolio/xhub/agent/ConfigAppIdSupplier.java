package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;

/**
 * Supplies the application identity the hub's configuration names (its project name), once a
 * configuration was received; absent before that.
 */
public class ConfigAppIdSupplier implements OptionalSupplier {

  private volatile Optional<AppIdentity> identity = Optional.absent();

  public ConfigAppIdSupplier(ConfigManager configManager) {
    configManager.addListener(new ConfigHandler() {
      @Override
      public void handle(ConfigResponse configResponse) {
        if (configResponse.projectName != null) {
          identity = Optional.of(AppIdentity.fromName(configResponse.projectName));
        }
      }
    });
  }

  @Override
  public Optional<AppIdentity> get() {
    return identity;
  }
}
