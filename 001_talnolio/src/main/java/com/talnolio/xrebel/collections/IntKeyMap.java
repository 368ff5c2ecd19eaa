package com.talnolio.xrebel.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from int keys to values. Iteration gives the entries in insertion order.
 */
public class IntKeyMap<V> implements Iterable<IntKeyMap.Entry<V>> {

  private final Map<Integer, Entry<V>> entries;

  public IntKeyMap(int initialCapacity) {
    this.entries = new LinkedHashMap<Integer, Entry<V>>(initialCapacity);
  }

  /**
   * Returns null when the key has no value.
   */
  public V get(int key) {
    Entry<V> entry = entries.get(key);
    return entry != null ? entry.value : null;
  }

  /**
   * Replaces the value of an existing key in place, so its position in iteration stays the same.
   */
  public void put(int key, V value) {
    Entry<V> entry = entries.get(key);
    if (entry == null) {
      entries.put(key, new Entry<V>(key, value));
    } else {
      entry.value = value;
    }
  }

  public int size() {
    return entries.size();
  }

  @Override
  public Iterator<Entry<V>> iterator() {
    return entries.values().iterator();
  }

  public static class Entry<V> {
    public final int key;
    public V value;

    Entry(int key, V value) {
      this.key = key;
      this.value = value;
    }
  }
}
