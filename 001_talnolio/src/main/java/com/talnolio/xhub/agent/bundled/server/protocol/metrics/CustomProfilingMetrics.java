/*
 * Summarizes custom profiling configuration for AgentMetrics as a CustomProfilingStatus plus six
 * int counts covering entry points, set and append names, the two whitelists and warnings. Every
 * field is final and set once by the public constructor, whose parameter order matches the field
 * order exactly.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public class CustomProfilingMetrics {
    public final CustomProfilingStatus status;
    public final int customEntryPoints;
    public final int setNames;
    public final int appendToNames;
    public final int entryPointWhitelistEntries;
    public final int tracingWhitelistEntries;
    public final int warnings;

    /**
     * Reflection-only path: status is null and all six counts are zero.
     */
    private CustomProfilingMetrics() {
        status = null;
        customEntryPoints = 0;
        setNames = 0;
        appendToNames = 0;
        entryPointWhitelistEntries = 0;
        tracingWhitelistEntries = 0;
        warnings = 0;
    }

    public CustomProfilingMetrics(CustomProfilingStatus status, int customEntryPoints, int setNames, int appendToNames, int entryPointWhitelistEntries, int tracingWhitelistEntries, int warnings) {
        this.status = status;
        this.customEntryPoints = customEntryPoints;
        this.setNames = setNames;
        this.appendToNames = appendToNames;
        this.entryPointWhitelistEntries = entryPointWhitelistEntries;
        this.tracingWhitelistEntries = tracingWhitelistEntries;
        this.warnings = warnings;
    }
}
