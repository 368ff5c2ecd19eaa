package com.talnolio.xrebel.sdk.io.quartz.q1.model;

/**
 * Marks Quartz 1.x triggers before 1.6 (without getPriority).
 */
public interface XrTriggerQ1 {
}
