/*
 * Collects names into a thread-safe set; a name recorded more than once is stored once.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;

import java.util.Set;

/**
 * Records provided names
 */
public class NameRecorder {

  private final Set<String> entries = Sets.newConcurrentHashSet();

  public void record(String name) {
    this.entries.add(name);
  }

}
