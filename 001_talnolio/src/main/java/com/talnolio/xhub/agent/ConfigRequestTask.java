/*
 * Runs one configuration fetch through ConfigManager and then releases the owning listener's
 * latch. Waiters in awaitConfig are freed whether the fetch succeeded, failed with an I/O error or
 * hit a HubException.
 */
package com.talnolio.xhub.agent;

import java.io.IOException;

final class ConfigRequestTask implements Runnable {

  private final RemoteEventListener listener;
  private final ConfigManager configClient;

  private ConfigRequestTask(RemoteEventListener listener, ConfigManager hubClient) {
    this.listener = listener;
    this.configClient = hubClient;
  }

  @Override
  public void run() {
    try {
      configClient.getConfig();
    }
    catch (IOException e) {
      RemoteEventListener.logger.error("Configuration request failed", e);
    } catch (HubException e) {
      // incompatible client: nothing to log here
    }
    finally {
      // Counting down in finally makes the latch reach zero even on unchecked exceptions;
      // otherwise awaitConfig would wait out its full timeout.
      listener.configLatch.countDown();
    }
  }

  public static Runnable create(RemoteEventListener listener, ConfigManager hubClient) {
    return new ConfigRequestTask(listener, hubClient);
  }
}
