/*
 * Kinds of role a StackNode can be marked with through its type field, NONE meaning no role.
 */
package com.talnolio.xrebel.sdk;

public enum MethodOfInterestType {
  NONE,
  ROOT,
  CUMULATIVE_DELTA,
  PARENT_OF_CUMULATIVE_DELTA,
  OWN_TIME,
  FRAMEWORK_BOUNDARY,
  IO_QUERY,
  ASYNC_FORK_POINT;
}
