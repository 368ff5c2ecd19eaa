/*
 * Collects one query's count, total duration, and the drivers and frameworks seen, until the store
 * turns them into a reportable IOStats.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RequestStats {

  public final String name;

  public int count = 0;
  public long duration = 0;
  /**
   * Insertion-ordered sets, so firstOf returns the earliest value added.
   */
  public final Set<String> drivers = new LinkedHashSet<String>();
  public final Set<String> frameworks = new LinkedHashSet<String>();

  public RequestStats(String name) {
    this.name = name;
  }

  /**
   * Maximum and average come from the stored history passed in, not from this object's own fields.
   */
  public IOStats toIOStats(TimingStats dur, TimingStats cnt) {
    IOStats query = new IOStats(name, dur.getMax(), dur.getAverage(), cnt.getMax(), cnt.getAverage(), firstOf(drivers), firstOf(frameworks));
    return query;
  }

  /**
   * Returns an empty string when the set is empty.
   */
  private String firstOf(Set<String> strings) {
    Iterator<String> iterator = strings.iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return "";
  }
}
