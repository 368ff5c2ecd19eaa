package com.talnolio.xrebel.sdk.io.quartz.q1.model;

/**
 * Marks Quartz 1.6 and later 1.x triggers (with getPriority).
 */
public interface XrTriggerQ16 {
}
