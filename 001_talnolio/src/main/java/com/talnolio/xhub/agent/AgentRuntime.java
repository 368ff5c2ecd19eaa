package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;

import java.util.concurrent.Future;

/**
 * Tells which application the agent watches: per request source (a web app, an entry point class)
 * and for the agent as a whole.
 */
public interface AgentRuntime {

  /**
   * The application a request from this source belongs to; the supplier is read when the event is
   * built.
   */
  Future<Supplier<AppInfo>> resolveInfo(AppSourceInfo sourceInfo);

  Optional<AppIdentity> getAppIdentity();

  Optional<VersionDiscoveryData> getDiscoveryInfo();

  Optional<AppInfo> getAppInfo();
}
