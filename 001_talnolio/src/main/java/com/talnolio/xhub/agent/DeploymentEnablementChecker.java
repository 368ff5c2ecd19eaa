/*
 * Decides whether monitoring is on for each servlet context. At construction it loads the active
 * lines of the disabled-deployments store into a matcher list; isEnabled then stores the decision
 * as a context attribute, so matching and reporting happen only once per context.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.ServletContextAction;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.util.Collections;
import java.util.List;

public class DeploymentEnablementChecker {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private final WebappMatcherList matchers;
  private final ServletContextAction reporter;

  @Inject
  public DeploymentEnablementChecker(RebelConfiguration configuration, ServletContextAction reporter, AgentResourceLoader resourceLoader) {
    this.reporter = reporter;

    List<String> disabledWebapps;
    try {
      // Any failure while loading leaves the list empty, which enables every deployment.
      disabledWebapps = new DisabledDeploymentsStore(configuration, resourceLoader).load().getActiveLines();
    } catch (Exception e) {
      log.error("Unable to load disabled-deployments", e);
      disabledWebapps = Collections.emptyList();
    }
    this.matchers = new WebappMatcherList(disabledWebapps);
  }

  public boolean isEnabled(XrServletContext servletContext, String report) {
    // A context flagged as destroyed is always off, even before a decision has been cached.
    if (Boolean.TRUE.equals(servletContext.getAttribute("_XRebelDestroyed"))) {
      return false;
    }

    Boolean enabled = (Boolean) servletContext.getAttribute("_XRebelEnabled");
    if (enabled == null) {
      // A context is enabled unless a configured matcher hits, so "/shop" in the store disables
      // the context at path "/shop". The report is sent only the first time an enabled context is
      // seen.
      enabled = !matchers.matches(servletContext);
      if (enabled && report != null) {
        reporter.handle(servletContext, report);
      }
      servletContext.setAttribute("_XRebelEnabled", enabled);
    }

    // Checked after caching, so the stored attribute can read true while this method still returns
    // false.
    if (isAdminGuiContext(servletContext)) {
      return false;
    }

    return enabled;
  }

  /**
   * True only for a context whose name is the empty string and whose temp-dir attribute path
   * contains both marker substrings; a null name returns false.
   */
  private boolean isAdminGuiContext(XrServletContext servletContext) {
    if (servletContext == null) {
      return false;
    }
    if (!"".equals(servletContext.getServletContextName())) {
      // we are only interested in unnamed context
      return false;
    }
    Object tmpDir = servletContext.getAttribute("javax.servlet.context.tempdir");
    if (tmpDir == null) {
      return false;
    }
    String path = tmpDir.toString();
    return path.contains("__admingui") && path.contains("glassfish");
  }

}
