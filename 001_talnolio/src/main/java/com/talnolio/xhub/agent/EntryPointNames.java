package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.profilingconf.EntryPointName;

/**
 * Gives an event its entry point: the one its summary aggregates to, under the name the profiling
 * configuration gave it. An absolute name stands on its own and replaces the aggregation; a
 * relative one is kept beside it.
 */
public class EntryPointNames {

  public EntryPoint toEntryPoint(EventSummary summary, Optional<EntryPointName> name) {
    if (name.isPresent()) {
      return summary.toEntryPoint(name.get().text, name.get().absolute);
    }
    return summary.toEntryPoint(null, false);
  }
}
