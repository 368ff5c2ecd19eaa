package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.traces.sdk.StackProvider;

/**
 * Receives the IO queries of the active request context. Collectors check isActive before they
 * build a query and take the call stack from stackProvider.
 */
public interface IOCollector {
  void add(IOQuery ioQuery);

  StackProvider stackProvider();

  boolean isActive();
}
