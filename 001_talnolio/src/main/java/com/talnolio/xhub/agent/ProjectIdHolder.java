package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public class ProjectIdHolder {

  private final RemoteEventListener settings;
  private final ConfigManager configManager;
  private volatile long projectId;

  @Inject
  public ProjectIdHolder(RemoteEventListener settings, ConfigManager configManager) {
    this.settings = settings;
    this.configManager = configManager;
  }

  /**
   * Reads without awaitConfig, so this yields 0 until a config response sets the id.
   */
  public long getProjectId() {
    return projectId;
  }

  public void setProjectId(long projectId) {
    this.projectId = projectId;
  }

  /**
   * This and requireProjectId both call awaitConfig before reading the id.
   */
  public boolean matchesProjectId(Long remoteProjectId) {
    settings.awaitConfig();
    return this.projectId == remoteProjectId;
  }

  public long requireProjectId() {
    settings.awaitConfig();
    return this.projectId;
  }

  /**
   * As requireProjectId, but when no config came (the request failed) asks the hub again, as a
   * delivery does, so that an event built once the hub answers carries the application it names.
   * Asked under the manager's lock, which a config request in progress on this thread holds too.
   */
  public long requireProjectIdAskingAgain() {
    settings.awaitConfig();
    synchronized (configManager) {
      if (projectId == 0) {
        try {
          configManager.getConfig();
        } catch (IOException | HubException e) {
          // printed by the manager; the next event asks again
        }
      }
    }
    return this.projectId;
  }

}
