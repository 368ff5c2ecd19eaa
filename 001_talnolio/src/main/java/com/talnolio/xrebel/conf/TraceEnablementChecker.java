package com.talnolio.xrebel.conf;

/**
 * Tells whether call traces are collected at the moment.
 */
public interface TraceEnablementChecker {

  boolean isEnabled();
}
