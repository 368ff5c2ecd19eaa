package com.talnolio.xrebel.sdk.io.cassandra;

/**
 * Added to the DataStax driver's BatchStatement: the statements of the batch.
 */
public interface XrCassandraBatchStatement {

  Iterable __xr__getStatements();
}
