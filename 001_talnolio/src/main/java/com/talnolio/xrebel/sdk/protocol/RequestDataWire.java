/*
 * Carries everything recorded for one handled request to and from JSON: timing, source info,
 * exceptions, log data, top-level trace nodes, I/O events, version strings, sampling and entry
 * point. Jackson builds instances through the annotated constructor, which maps JSON property
 * names that differ from the field names, such as ref to id and httpQueryInfo to sourceInfo. Every
 * field except remoteParentContextId is final; that one is volatile, so a value written by one
 * thread is seen by readers on other threads.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xhub.agent.bundled.protocol.Sampling;
import com.talnolio.xhub.agent.bundled.protocol.aggregation.EntryPoint;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.List;
import java.util.UUID;

public class RequestDataWire {
    public final String id;
    /**
     * Read from the startInMillis property, so start is in milliseconds, while duration comes from
     * durationInNanos.
     */
    public final long start;

    public final SourceInfo sourceInfo;

    public final List<ThrowableDataWire> exceptions;

    public final List<StackNodeData> traces; // top-level node
    public final long duration;

    // List of possible io events that sit in requests top level invocation
    public final List<IOEvent> ioEvents;

    public final LogData logData; // nullable
    /**
     * Boolean wrappers rather than boolean, so an absent JSON property stays null instead of
     * becoming false.
     */
    public final Boolean traceDataShown;
    public final Boolean traceDataEnabled;

    public final String xrebelVersion;
    public final String requiredXRebelVersion;

    public final Sampling sampling;
    public final EntryPoint entryPoint;

    public volatile UUID remoteParentContextId;

    /**
     * Parameter order differs from field order, so callers must pass arguments by position as
     * declared here, e.g. logData third and id sixth.
     */
    @JsonCreator
    public RequestDataWire(
            @JsonProperty("startInMillis") long start,
            @JsonProperty("exceptions") List<ThrowableDataWire> exceptions,
            @JsonProperty("logData") LogData logData,
            @JsonProperty("ioEvents") List<IOEvent> ioEvents,
            @JsonProperty("traces") List<StackNodeData> traces,
            @JsonProperty("ref") String id,
            @JsonProperty("durationInNanos") long duration,
            @JsonProperty("httpQueryInfo") SourceInfo sourceInfo,
            @JsonProperty("traceDataShown") Boolean traceDataShown,
            @JsonProperty("traceDataEnabled") Boolean traceDataEnabled,
            @JsonProperty("xrebelVersion") String xrebelVersion,
            @JsonProperty("requiredXRebelVersion") String requiredXRebelVersion,
            @JsonProperty("sampling") Sampling sampling,
            @JsonProperty("entryPoint") EntryPoint entryPoint,
            @JsonProperty("remoteParentContextId") UUID remoteParentContextId) {
        this.start = start;
        this.exceptions = exceptions;
        this.traces = traces;
        this.id = id;
        this.logData = logData;
        this.duration = duration;
        this.sourceInfo = sourceInfo;
        this.ioEvents = ioEvents;
        this.traceDataShown = traceDataShown;
        this.traceDataEnabled = traceDataEnabled;
        this.xrebelVersion = xrebelVersion;
        this.requiredXRebelVersion = requiredXRebelVersion;
        this.sampling = sampling;
        this.entryPoint = entryPoint;
        this.remoteParentContextId = remoteParentContextId;
    }

    @Override
    public String toString() {
        // Needs sourceInfo, ioEvents and exceptions to be non-null; it prints the source label and
        // the sizes of the two lists.
        return String.format("RequestDataWire{label=%s, ioUpdates=%d, exceptions=%d}", sourceInfo.labelString(), ioEvents.size(), exceptions.size());
    }
}
