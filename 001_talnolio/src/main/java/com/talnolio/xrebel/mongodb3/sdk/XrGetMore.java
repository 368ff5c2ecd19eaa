package com.talnolio.xrebel.mongodb3.sdk;

/**
 * The request of a get-more protocol: which cursor, and how many documents to return.
 */
public class XrGetMore {

  public final long cursorId;
  public final int numberToReturn;

  public XrGetMore(long cursorId, int numberToReturn) {
    this.cursorId = cursorId;
    this.numberToReturn = numberToReturn;
  }

  @Override
  public String toString() {
    return "{ \"getMore\" : " + cursorId + ", \"batchSize\" : " + numberToReturn + " }";
  }
}
