package com.talnolio.xrebel.sdk.io.mongodb;

/**
 * The operation codes of the MongoDB wire protocol.
 */
public enum XrOpCode {
  OP_REPLY(1),
  OP_MSG(1000),
  OP_UPDATE(2001),
  OP_INSERT(2002),
  OP_QUERY(2004),
  OP_GETMORE(2005),
  OP_DELETE(2006),
  OP_KILL_CURSORS(2007);

  public final int value;

  XrOpCode(int value) {
    this.value = value;
  }

  /**
   * Null for a code that is not listed.
   */
  public static XrOpCode from(int value) {
    for (XrOpCode opCode : values()) {
      if (opCode.value == value) {
        return opCode;
      }
    }
    return null;
  }
}
