/*
 * Strategy for naming an entry point from its event summary, a template context and any name
 * already resolved from context, returning an optional name.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.profilingconf.EntryPointName;

public interface EntryPointNameResolver {
    Optional<EntryPointName> resolve(EventSummary summary, TemplateContext entryPointContext, Optional<EntryPointName> resolvedFromContext);
}
