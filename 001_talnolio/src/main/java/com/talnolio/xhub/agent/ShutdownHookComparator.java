/*
 * Singleton raw Comparator that orders ShutdownHook objects by their phase.
 */
package com.talnolio.xhub.agent;

import java.util.Comparator;

final class ShutdownHookComparator implements Comparator {
    private static final ShutdownHookComparator INSTANCE = new ShutdownHookComparator();

    private ShutdownHookComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Enum compareTo follows declaration order, so ASYNC_WAITING hooks come before LOGGING
        // hooks.
        return(((ShutdownHook) o1).getPhase()).compareTo(((ShutdownHook) o2).getPhase());
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }
}
