/*
 * Settings that one visitor chain shares: the results map every visitor writes to, whether debug
 * tracing is on, and the logger that receives it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;

import java.util.Map;

public class VisitorContext {

  public final boolean enabled;

  public final Map<String, MethodResult> results;

  public final Logger logger;

  public VisitorContext(Map<String, MethodResult> results, boolean enabled, Logger logger) {
    assert results != null;
    this.enabled = enabled;
    this.results = results;
    this.logger = logger;
  }
}
