/*
 * Lists the four states a custom profiling configuration can be reported in, stored in
 * CustomProfilingMetrics.status.
 */
package com.talnolio.xhub.agent.bundled.server.protocol.metrics;

public enum CustomProfilingStatus {
    NO_CONFIG, EMPTY_CONFIG, NON_EMPTY_CONFIG, BAD_CONFIG
}
