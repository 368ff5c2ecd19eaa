package com.talnolio.xrebel.sdk.io.hbase;

/**
 * HBase operations: the table operations of HBaseAdmin, and one constant per row action class
 * (the upper-cased simple class name, as the processors look them up).
 */
public enum HBaseOpCode {
  CREATE_TABLE,
  DELETE_TABLE,
  PUT,
  GET,
  DELETE,
  APPEND,
  SCAN,
  INCREMENT,
  ROWMUTATIONS;

  /**
   * Null for a name that is not an operation.
   */
  public static HBaseOpCode valueOfOrNull(String name) {
    for (HBaseOpCode opCode : values()) {
      if (opCode.name().equals(name)) {
        return opCode;
      }
    }
    return null;
  }

  /**
   * The operation followed by its argument, for example "CREATE TABLE users".
   */
  public String toQueryString(String argument) {
    return name().replace('_', ' ') + " " + argument;
  }
}
