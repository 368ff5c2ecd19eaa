package com.talnolio.xrebel.sdk.io;

/**
 * Told when an IO query starts and when it has all its data.
 */
public interface IOQueryListener {
  void registerQuery(IOQuery query);

  void finishQuery(IOQuery query);
}
