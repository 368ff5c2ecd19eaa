package com.talnolio.xrebel.sdk.io.quartz.q1.model;

/**
 * Marks Quartz 1.x NthIncludedDayTrigger with its own getTimeZone.
 */
public interface XrNthIncludedDayTriggerQ16 {
}
