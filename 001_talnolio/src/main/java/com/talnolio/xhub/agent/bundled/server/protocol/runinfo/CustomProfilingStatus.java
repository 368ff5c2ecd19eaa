/*
 * Four states of the custom profiling configuration, reported inside CustomProfilingMetrics and
 * RunInfoMetrics.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.runinfo;

public enum CustomProfilingStatus {
    NO_CONFIG,

    EMPTY_CONFIG,

    NON_EMPTY_CONFIG,

    BAD_CONFIG
}
