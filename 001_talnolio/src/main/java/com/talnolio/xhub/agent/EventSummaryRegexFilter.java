package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.customprofiling.EventSummaryNames;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Follows only the requests whose entry point ("GET /a", "a.B.run()") matches one of the regular
 * expressions of the profiling configuration's entry point whitelist. Without a whitelist every
 * request is followed.
 */
@Singleton
public class EventSummaryRegexFilter implements RequestContextFilter {
  private static final Logger log = LoggerFactory.getLogger("Requests");

  private final List<Pattern> whitelist = new ArrayList<Pattern>();

  @Inject
  public EventSummaryRegexFilter(ProfilingConfig config) {
    for (String entry : config.entryPointWhitelist) {
      try {
        whitelist.add(Pattern.compile(entry));
      } catch (PatternSyntaxException e) {
        log.warn("Ignoring invalid entry point whitelist pattern '{}': {}", entry, e.getDescription());
      }
    }
  }

  @Override
  public boolean shouldStartContext(RequestContext context) {
    if (whitelist.isEmpty()) {
      return true;
    }
    String signature;
    try {
      signature = EventSummaryNames.describe(context.requestData.getSummary(null));
    } catch (IllegalArgumentException e) {
      // kinds of work that have no entry point signature are not filtered
      return true;
    }
    for (Pattern pattern : whitelist) {
      if (pattern.matcher(signature).matches()) {
        return true;
      }
    }
    return false;
  }
}
