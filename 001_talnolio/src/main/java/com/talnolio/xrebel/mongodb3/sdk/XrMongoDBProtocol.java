package com.talnolio.xrebel.mongodb3.sdk;

import java.util.List;

/**
 * Added to the MongoDB 3.x driver's protocol classes: what one protocol object sends and where.
 */
public interface XrMongoDBProtocol {

  XrProtocolType __xr__type();

  /**
   * The commands, documents or write requests sent.
   */
  List __xr__requests();

  /**
   * The driver's MongoNamespace, or null.
   */
  Object __xr__namespace();
}
