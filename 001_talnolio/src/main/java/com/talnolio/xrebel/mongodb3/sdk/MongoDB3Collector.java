package com.talnolio.xrebel.mongodb3.sdk;

/**
 * Receives the calls of the instrumented MongoDB 3.x driver. Calls nest: each onStartCall is
 * followed by one onEndCall, and the outermost pair makes one query.
 */
public interface MongoDB3Collector {

  void onStartCall(Object target);

  /**
   * A bulk write, with its BulkWriteOptions.
   */
  void onStartCall(Object target, Object options);

  void onExecute(XrMongoDBProtocol protocol);

  void onReturn(Object result);

  void onError(Exception e, String method);

  void onEndCall();

  /**
   * The call in progress on this thread, handed to an async callback.
   */
  Object getCurrentQuery();

  /**
   * Continues a call on this thread (in an async callback) until the next onEndCall.
   */
  void linkThreadToQuery(Object query);
}
