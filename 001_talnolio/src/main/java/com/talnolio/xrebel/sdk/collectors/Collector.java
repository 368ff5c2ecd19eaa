package com.talnolio.xrebel.sdk.collectors;

import java.util.Collection;

/**
 * Holds the elements of one kind (IO queries, throwables, traces) that a context collected.
 */
public interface Collector<T> {

  /**
   * @return true when the element already holds all its data and listeners may finish it
   */
  boolean add(T element);

  Collection<T> getAll();

  int count();

  /**
   * A collector whose backing collection may be modified directly, e.g. cleared when its elements
   * are moved to another context.
   */
  interface RawCollector<T> {
    Collection<T> getRawCollection();
  }
}
