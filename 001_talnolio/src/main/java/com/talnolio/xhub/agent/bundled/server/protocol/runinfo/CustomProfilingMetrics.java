/*
 * Immutable summary of the custom profiling setup: a CustomProfilingStatus plus six int counts,
 * covering entry points, set-name and append-to-name entries, two whitelist sizes and warnings.
 * AgentMetrics carries one of these.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

public class CustomProfilingMetrics {

    public final CustomProfilingStatus status;
    public final int customEntryPoints;
    public final int setNames;
    public final int appendToNames;
    public final int entryPointWhitelistEntries;
    public final int tracingWhitelistEntries;
    public final int warnings;


    /**
     * Leaves status null and every count at zero; being private and never called inside the class,
     * it needs the unused suppression to avoid a warning.
     */
    @SuppressWarnings("unused")
    private CustomProfilingMetrics() {
        this.status = null;
        this.customEntryPoints = 0;
        this.setNames = 0;
        this.appendToNames = 0;
        this.entryPointWhitelistEntries = 0;
        this.tracingWhitelistEntries = 0;
        this.warnings = 0;
    }

    /**
     * Stores the arguments exactly as given, with no range checks, so negative counts pass through
     * unchanged.
     */
    public CustomProfilingMetrics(CustomProfilingStatus status,
                                  int customEntryPoints,
                                  int setNames,
                                  int appendToNames,
                                  int entryPointWhitelistEntries,
                                  int tracingWhitelistEntries,
                                  int warnings) {
        this.status = status;
        this.customEntryPoints = customEntryPoints;
        this.setNames = setNames;
        this.appendToNames = appendToNames;
        this.entryPointWhitelistEntries = entryPointWhitelistEntries;
        this.tracingWhitelistEntries = tracingWhitelistEntries;
        this.warnings = warnings;
    }
}
