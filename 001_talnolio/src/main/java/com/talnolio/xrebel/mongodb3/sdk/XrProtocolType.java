package com.talnolio.xrebel.mongodb3.sdk;

/**
 * The kind of MongoDB 3.x protocol object. The processors paste the constant's name into generated
 * code, so toString must stay the name.
 */
public enum XrProtocolType {
  COMMAND,
  QUERY,
  GET_MORE,
  KILL_CURSOR,
  GENERIC_WRITE,
  INSERT,
  UPDATE,
  DELETE
}
