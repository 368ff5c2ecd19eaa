/*
 * Accepts every element into a synchronized list in insertion order and tells each caller the
 * element is complete.
 */
package com.talnolio.xrebel.sdk.collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every element in the order added. getAll returns a copy.
 */
public class CollectorImpl<T> implements Collector<T>, Collector.RawCollector<T> {

  private final List<T> elements = Collections.synchronizedList(new ArrayList<T>());

  @Override
  public boolean add(T element) {
    elements.add(element);
    return true;
  }

  @Override
  public Collection<T> getAll() {
    // Copying while holding the list's lock keeps a concurrent add from breaking the copy; callers
    // get a snapshot that later adds do not change.
    synchronized (elements) {
      return new ArrayList<T>(elements);
    }
  }

  @Override
  public int count() {
    return elements.size();
  }

  @Override
  public Collection<T> getRawCollection() {
    return elements;
  }
}
