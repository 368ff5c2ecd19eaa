package com.talnolio.xrebel.traces;

/**
 * Record of where in stack a value was added.
 */
public interface StackSnapshot {
}
