package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * Added to the MongoDB 2.x driver's message classes: what one message sends and how long it took.
 */
public interface XrMongoDBMessage {

  Object __xr__objects();

  TimeMeasurement __xr__time();

  XrOpCode __xr__opCode();

  String __xr__collectionName();

  Object __xr__query();

  int __xr__resultCount();
}
