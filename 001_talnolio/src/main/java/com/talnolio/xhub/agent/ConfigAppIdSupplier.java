package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;

/**
 * Supplies the application identity the hub's configuration names (its project name), once a
 * configuration was received; before that an event waits for it as a request does.
 */
public class ConfigAppIdSupplier implements OptionalSupplier {

  private volatile Optional<AppIdentity> identity = Optional.absent();
  private final ConfigManager configManager;
  private final ProjectIdHolder projectIdHolder;

  public ConfigAppIdSupplier(ConfigManager configManager, ProjectIdHolder projectIdHolder) {
    this.configManager = configManager;
    this.projectIdHolder = projectIdHolder;
    configManager.addListener(new ConfigHandler() {
      @Override
      public void handle(ConfigResponse configResponse) {
        if (configResponse.projectName != null) {
          identity = Optional.of(AppIdentity.fromName(configResponse.projectName));
        }
      }
    });
  }

  /**
   * While absent, waits for the config (asking again after a failed one) as a request does; a
   * config request itself, which holds the manager's lock, reads it as it is.
   */
  @Override
  public Optional<AppIdentity> get() {
    if (!identity.isPresent() && !Thread.holdsLock(configManager)) {
      projectIdHolder.requireProjectIdAskingAgain();
    }
    return identity;
  }
}
