/*
 * Counts nested enter and exit calls and adds to a running total only the span between the
 * outermost enter and its matching exit. It also keeps a lazily created set of UUIDs.
 */
package com.talnolio.xhub.agent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Entry/exit counting wrapper for some timer, so only the time of the outermost entry is recorded.
 */
public class InvocationTimer {
    private int  depth;
    private long outermostStart;
    private long totalTime;

    /**
     * Stays null until the first addUuid, so timers that never record a UUID allocate no set.
     */
    private Set<UUID> uuids = null;

    public void enter(long timestamp) {
        // Post-increment: only the call that moves depth from 0 to 1 records a start. For
        // enter(10), enter(15), exit(20), exit(30), the start is 10.
        if (depth++ == 0) {
            outermostStart = timestamp;
        }
    }

    public void exit(long timestamp) {
        // Pre-decrement: only the exit that returns depth to 0 adds to the total, giving 30 - 10 =
        // 20 in that example.
        if (--depth == 0) {
            totalTime += timestamp - outermostStart;
        }
    }

    public long getTotalTime() {
        return totalTime;
    }

    public boolean isActive() {
        return depth > 0;
    }

    public boolean isSingleEntry() {
        return depth == 1;
    }

    public void addUuid(UUID uuid) {
        if (uuids == null) {
            uuids = new HashSet<UUID>();
        }
        uuids.add(uuid);
    }

    public boolean containsUuid(UUID uuid) {
        return uuids != null && uuids.contains(uuid);
    }
}
