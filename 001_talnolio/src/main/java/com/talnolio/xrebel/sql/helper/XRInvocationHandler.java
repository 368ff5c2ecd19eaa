package com.talnolio.xrebel.sql.helper;

/**
 * Receives the calls that instrumented JDBC objects report. A result set reports each next() with
 * its result, so the handler can count the rows read.
 */
public interface XRInvocationHandler {
  void invoke(Object target, String methodName, Object[] args, Object result);
}
