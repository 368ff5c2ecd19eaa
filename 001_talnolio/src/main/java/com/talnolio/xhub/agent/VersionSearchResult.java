/*
 * Pairs an optional app version and optional build with the manifest they came from; EMPTY has
 * neither and an empty manifest. merge combines two results, favouring the build with the higher
 * priority.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

public class VersionSearchResult {

  public static final VersionSearchResult EMPTY =
      new VersionSearchResult(Optional.<VersionInfo>absent(), Optional.<BuildInfo>absent(), ManifestAppInfo.EMPTY);

  public final Optional<VersionInfo> versionOptional;
  public final Optional<BuildInfo> buildOptional;
  public final ManifestAppInfo manifestInfo;

  public VersionSearchResult(Optional<VersionInfo> versionOptional, Optional<BuildInfo> buildOptional, ManifestAppInfo manifestInfo) {
    this.versionOptional = versionOptional;
    this.buildOptional = buildOptional;
    this.manifestInfo = manifestInfo;
  }

  public boolean hasAnyVersionInfo() {
    return versionOptional.isPresent() || buildOptional.isPresent();
  }

  /**
   * 0 when absent, so any present build with a positive priority beats a missing one.
   */
  public int getBuildPriority() {
    return buildOptional.isPresent() ? buildOptional.get().priority : 0;
  }

  /**
   * Version comes from this first, then that. Build comes from whichever has the higher priority,
   * with ties keeping this. The manifest always comes from that. For example, this with a version
   * and a priority-25 build merged with that holding a priority-75 build gives this's version and
   * that's build.
   */
  public VersionSearchResult merge(VersionSearchResult that) {
    if (this.versionOptional.isPresent() && this.buildOptional.isPresent()) {
      return this; // there is nothing to gain from that
    }

    Optional<VersionInfo> newVersion = this.versionOptional.or(that.versionOptional);
    Optional<BuildInfo> newBuild = that.getBuildPriority() > this.getBuildPriority() ? that.buildOptional : this.buildOptional;

    return new VersionSearchResult(newVersion, newBuild, that.manifestInfo);
  }
}
