package com.talnolio.xrebel.sdk.io;

/**
 * A placeholder collected in place of a query that is completed later; the converter describes the
 * final query instead.
 */
public interface IOQueryStub {
  IOQuery getFinalIOQuery();
}
