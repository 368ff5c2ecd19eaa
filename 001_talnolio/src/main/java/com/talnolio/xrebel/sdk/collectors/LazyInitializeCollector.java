package com.talnolio.xrebel.sdk.collectors;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Creates the real collector only when it is first needed. A context stores this wrapper and hands
 * out the created collector (getDelegate), so callers see the real collector type.
 */
public class LazyInitializeCollector<T> implements Collector<T> {

  private final Callable<Collector<T>> factory;
  private volatile Collector<T> delegate;

  public LazyInitializeCollector(Callable<Collector<T>> factory) {
    this.factory = factory;
  }

  public Collector<T> getDelegate() {
    Collector<T> result = delegate;
    if (result == null) {
      synchronized (this) {
        result = delegate;
        if (result == null) {
          try {
            result = factory.call();
          } catch (Exception e) {
            throw new IllegalStateException("Failed to create collector", e);
          }
          delegate = result;
        }
      }
    }
    return result;
  }

  @Override
  public boolean add(T element) {
    return getDelegate().add(element);
  }

  @Override
  public Collection<T> getAll() {
    return getDelegate().getAll();
  }

  @Override
  public int count() {
    return getDelegate().count();
  }
}
