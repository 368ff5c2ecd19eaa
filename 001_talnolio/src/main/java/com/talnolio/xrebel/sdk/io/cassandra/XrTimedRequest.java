package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * Added to the DataStax driver's RequestHandler: the statement it runs and the time since it was
 * created.
 */
public interface XrTimedRequest {

  Object __xr__getStatement();

  TimeMeasurement __xr__getTime();
}
