/*
 * Shutdown phases in execution order: ASYNC_WAITING hooks run first and LOGGING hooks run last.
 */
package com.talnolio.xhub.agent;

public enum ShutdownPhase {
    ASYNC_WAITING,
    HIT_SAMPLING,
    RUN_END_METRICS,
    QUEUES,
    LOGGING;
}
