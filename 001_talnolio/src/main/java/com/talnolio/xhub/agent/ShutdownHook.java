/*
 * A unit of shutdown work together with the phase that orders it.
 */
package com.talnolio.xhub.agent;

public interface ShutdownHook {
    public ShutdownPhase getPhase();
    public void execute();
}
