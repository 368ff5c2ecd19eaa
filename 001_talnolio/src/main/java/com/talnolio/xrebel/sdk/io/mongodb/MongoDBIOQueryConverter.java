/*
 * Converts a MongoDBIOQuery into the same MongoDBIOEvent protocol type as the MongoDB3 converter,
 * field for field.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class MongoDBIOQueryConverter extends AbstractIOQueryConverter {
  public MongoDBIOQueryConverter() {
    // The base class is given MongoDBIOQuery as the query class this converter handles.
    super(MongoDBIOQuery.class);
  }

  @Override
  public IOEvent createProtocolObject(IOQuery original, CollectorContext context) {
    // Any other IOQuery subtype makes this cast throw ClassCastException.
    MongoDBIOQuery query = (MongoDBIOQuery) original;
    // The query id is sent as a string, and the exception is sent as an id string resolved through
    // the context, not as the object itself.
    return new MongoDBIOEvent(query.queryId.toString(), query.timestamp, query.duration, query.title,
      query.body, getLineNumbers(original, context),
      query.numRowsProcessed, query.collection, query.batchSize, query.roundtrips,
      findExceptionIdString(query.exception, context));
  }
}
