package com.talnolio.xrebel.profilingconf;

/**
 * State of the user's profiling-config.xml: absent, present without entries, with entries, or
 * unreadable.
 */
public enum ConfigStatus {
  NO_CONFIG, EMPTY_CONFIG, NON_EMPTY_CONFIG, BAD_CONFIG
}
