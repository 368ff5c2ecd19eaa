package com.talnolio.xrebel.sdk.io.cassandra;

/**
 * Added to the DataStax driver's single statements: the CQL and its bound values.
 */
public interface XrCassandraStatement {

  String __xr__getQueryString();

  int __xr__getParamsLength();

  Object __xr__getObjectValue(int index);
}
