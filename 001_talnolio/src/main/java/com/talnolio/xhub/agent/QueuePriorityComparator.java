/*
 * Singleton raw Comparator that orders QueueConfig objects by ascending priority.
 */
package com.talnolio.xhub.agent;

import java.util.Comparator;

final class QueuePriorityComparator implements Comparator {
    private static final QueuePriorityComparator INSTANCE = new QueuePriorityComparator();

    private QueuePriorityComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Lower priority numbers sort first. Equal priorities compare as 0, so their relative
        // order is the list order that sorting keeps.
        return Integer.valueOf(((QueueConfig<?>) o1).priority).compareTo(Integer.valueOf(((QueueConfig<?>) o2).priority));
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }
}
