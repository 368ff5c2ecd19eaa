package com.talnolio.xrebel.stats;

/**
 * Told about each IO query that failed.
 */
public interface ExceptionsReporting {

  void exceptionOccurred();
}
