/*
 * Works out an entry point's display name by combining a name matched from configured patterns
 * with any name already resolved from context, then rendering the result as a template. The
 * constructor loads each configured pattern entry into a NamePatternMatchMap. resolve matches that
 * map against the signature from EventSummaryNames.describe and renders the chosen name with
 * NameTemplateRenderer and the given TemplateContext.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xrebel.customprofiling.nametemplates.NameTemplateRenderer;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.profilingconf.EntryPointRule;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class DefaultEntryPointNameResolver implements EntryPointNameResolver {

    private final NameTemplateRenderer templateRenderer;
    private final NamePatternMatchMap<EntryPointName> namePatterns;

    @Inject
    public DefaultEntryPointNameResolver(ProfilingConfig config) {
        this.templateRenderer = new NameTemplateRenderer();
        Map<String, EntryPointName> namePatterns = new HashMap<String, EntryPointName>();
        // If two entries share a pattern, the later one overwrites the earlier.
        for (EntryPointRule entry : config.patternEntries) {
            namePatterns.put(entry.pattern, entry.entryPointName);
        }

        this.namePatterns = new NamePatternMatchMap<EntryPointName>(namePatterns);
    }

    @Override
    public Optional<EntryPointName> resolve(EventSummary summary, TemplateContext entryPointContext, Optional<EntryPointName> resolvedFromContext) {
        // describe throws IllegalArgumentException for summary types it does not handle, and that
        // exception propagates out of resolve.
        String signature = EventSummaryNames.describe(summary);
        EntryPointName matchedName = namePatterns.get(signature);
        Optional<EntryPointName> result = resolvedFromContext;
        // With a pattern match, a relative context name is appended to the matched text, an
        // absolute context name is kept as is, and a missing context name is replaced by the
        // matched name. Without a match, the context name passes through unchanged. Example:
        // matched "Orders" and relative "/list" give "Orders/list", carrying the matched name's
        // absolute flag.
        if (matchedName != null) {
            if (result.isPresent()) {
                EntryPointName resolved = result.get();
                if (!resolved.absolute) {
                    result = Optional.of(new EntryPointName(matchedName.text + resolved.text, matchedName.absolute));
                }
            } else {
                result = Optional.of(matchedName);
            }
        }

        if (result.isPresent()) {
            EntryPointName rendered = result.get();
            String renderedName = templateRenderer.render(rendered, entryPointContext);
            // A template that renders to an empty string yields absent, so callers see no name at
            // all rather than an empty one.
            return renderedName.isEmpty() ? Optional.<EntryPointName>absent() : Optional.of(new EntryPointName(renderedName, rendered.absolute));
        }

        return Optional.absent();
    }
}
