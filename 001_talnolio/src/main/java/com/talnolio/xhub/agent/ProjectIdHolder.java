package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

@Singleton
public class ProjectIdHolder {

  private final RemoteEventListener settings;
  private volatile long projectId;

  @Inject
  public ProjectIdHolder(RemoteEventListener settings) {
    this.settings = settings;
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

}
