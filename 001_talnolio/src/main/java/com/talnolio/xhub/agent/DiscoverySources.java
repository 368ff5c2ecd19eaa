/*
 * Shared constant tags that discovery code attaches to app names, builds and versions to record
 * where each value came from. Each tag is one shared instance.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSourceType;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.BuildSourceType;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionSourceType;

public class DiscoverySources {

  /**
   * Tags names taken from a web app's context path; ContextPathSupplier attaches it.
   */
  public static final AppNameSource contextPathSource = new AppNameSource(
      AppNameSourceType.WEB_APP_CONTEXT_PATH);

  /**
   * Tags names taken from the servlet display name; AppNameFunction attaches it.
   */
  public static final AppNameSource displayNameSource =
      new AppNameSource(AppNameSourceType.WEB_APP_DISPLAY_NAME);

  public static final AppNameSource catchAllSource =
      new AppNameSource(AppNameSourceType.CATCH_ALL);

  public static final AppNameSource agentConfigAppSource =
      new AppNameSource(AppNameSourceType.AGENT_CONFIG);

  /**
   * The build and version tags for agent configuration are built with null as their second
   * argument.
   */
  public static final BuildSource agentConfigBuildSource =
      new BuildSource(BuildSourceType.AGENT_CONFIG, null);

  public static final VersionSource agentConfigVersionSource =
      new VersionSource(VersionSourceType.AGENT_CONFIG, null);
}
