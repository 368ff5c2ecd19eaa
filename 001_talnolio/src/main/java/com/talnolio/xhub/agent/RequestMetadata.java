package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Which application a request belongs to, put on each request context when it starts. A request
 * without it is not sent.
 */
public class RequestMetadata {
  private static final Logger log = LoggerFactory.getLogger("App Info Discovery");

  private final Future<Supplier<AppInfo>> appInfo;
  public final AgentRuntime runtime;

  public RequestMetadata(Future<Supplier<AppInfo>> appInfo, AgentRuntime runtime) {
    this.appInfo = appInfo;
    this.runtime = runtime;
  }

  /**
   * Waits for the application to be resolved; null when that failed.
   */
  public AppInfo getAppInfo() {
    try {
      return appInfo.get().get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException e) {
      log.debug("Application info could not be resolved", e.getCause());
      return null;
    }
  }
}
