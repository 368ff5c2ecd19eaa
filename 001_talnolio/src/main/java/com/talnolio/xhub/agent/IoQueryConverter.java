/*
 * Converts a captured IO query into an IO event. toEvent maps the query's type to an event type
 * and picks a description builder by the query's runtime class. It then adds timing, the linked
 * remote response id, the id of a throwable recorded in the same request, whether the invocation
 * timer tracks the query, and the total count. Each builder copies fields from the query into the
 * matching protocol description; DynamoDB reuses the HTTP builder and Redis recurses over nested
 * messages.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.CassandraDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.DynamoDbDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.EventDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.HttpDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.JmsDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.MongoDbDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.OrmDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.Query;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.RabbitMqDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.RedisDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.RmiDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.SqlDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.ClassMethod;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.EndpointMethod;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.CassandraIOQuery;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStub;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.sdk.io.RmiIOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.io.jms.JmsIOQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class IoQueryConverter implements ProtocolConverter
{
  private static final Logger logger = LoggerFactory.getLogger("IOQueryConverter");

  /**
   * May be null, in which case no query is reported as tracked.
   */
  private final InvocationTimer queryTracker;

  public IoQueryConverter(InvocationTimer queryTracker)
  {
    this.queryTracker = queryTracker;
  }

  public Event toEvent(IOQuery ioQuery, RequestContext requestContext)
  {
    // The event type is looked up by the query type's enum name, so both enums must share that
    // name or valueOf throws IllegalArgumentException.
    EventDescription description = describeQuery(EventType.valueOf(ioQuery.type.name()), ioQuery, requestContext);
    // Start time arrives in milliseconds and duration in nanoseconds, and both are converted to
    // microseconds; a 2500000 ns duration becomes 2500.
    return Event.io(
      ioQuery.queryId,
      TimeUnit.MILLISECONDS.toMicros(ioQuery.timestamp),
      description,
      Long.valueOf(TimeUnit.NANOSECONDS.toMicros(ioQuery.duration)),
      getHttpResponseId(ioQuery),
      ThrowableIdLookup.findThrowableId(ioQuery.exception, requestContext),
      queryTracker != null && queryTracker.containsUuid(ioQuery.queryId),
      Integer.valueOf(ioQuery.totalCount.get())
    );
  }

  private UUID getHttpResponseId(IOQuery ioQuery) {
    // Queries that are not HttpIOQuery instances get null, since only those have response headers
    // read here.
    if (ioQuery instanceof HttpIOQuery) {
      HttpIOQuery httpIoQuery = (HttpIOQuery) ioQuery;
      return RemoteEventHeaders.getRemoteEventId(httpIoQuery.httpQueryInfo.responseHeaders);
    }
    return null;
  }

  private EventDescription describeQuery(EventType eventType, IOQuery ioQuery, RequestContext requestContext)
  {
    // A stub is replaced by its final query and classified again, keeping the event type computed
    // from the stub.
    if (ioQuery instanceof IOQueryStub)
    {
      ioQuery = ((IOQueryStub)ioQuery).getFinalIOQuery();
      return describeQuery(eventType, ioQuery, requestContext);
    }

    // The first matching instanceof check wins, so if one listed class extends another, reordering
    // these checks changes which description is built. A class that matches none is rejected.
    if (ioQuery instanceof CassandraIOQuery)
    {
      return cassandraDescription((CassandraIOQuery)ioQuery);
    }
    if (ioQuery instanceof DynamoDBIOQuery)
    {
      return dynamoDbDescription((DynamoDBIOQuery)ioQuery);
    }
    if (ioQuery instanceof HttpIOQuery)
    {
      return httpDescription((HttpIOQuery)ioQuery);
    }
    if (ioQuery instanceof JmsIOQuery)
    {
      return jmsDescription((JmsIOQuery)ioQuery);
    }
    if (ioQuery instanceof MongoDBIOQuery)
    {
      return mongoDbDescription((MongoDBIOQuery)ioQuery);
    }
    if (ioQuery instanceof MongoDB3IOQuery)
    {
      return mongoDb3Description((MongoDB3IOQuery)ioQuery);
    }
    if (ioQuery instanceof OrmIOQuery)
    {
      return ormDescription(eventType, (OrmIOQuery)ioQuery);
    }
    if (ioQuery instanceof RabbitMqIOQuery)
    {
      return rabbitMqDescription((RabbitMqIOQuery)ioQuery);
    }
    if (ioQuery instanceof RedisIOQuery)
    {
      return redisDescription((RedisIOQuery)ioQuery);
    }
    if (ioQuery instanceof RmiIOQuery)
    {
      return rmiDescription((RmiIOQuery)ioQuery);
    }
    if (ioQuery instanceof SqlDBIOQuery)
    {
      return sqlDescription(eventType, (SqlDBIOQuery)ioQuery);
    }
    throw new IllegalArgumentException("Unsupported query class: " + ioQuery.getClass());
  }

  private EventDescription cassandraDescription(CassandraIOQuery ioQuery) {
    // A batch takes precedence over a single statement, and the description gets exactly one of
    // the two with the other null. The processed row count is kept either way.
    if (ioQuery.batch != null) {
      List<CassandraDescription.Statement> statements = new ArrayList<CassandraDescription.Statement>(ioQuery.batch.statements.size());
      for (CassandraIOQuery.Statement statement : ioQuery.batch.statements) {
        statements.add(cassandraStatement(statement));
      }
      return new CassandraDescription(null, new CassandraDescription.Batch(statements), ioQuery.numRowsProcessed);
    } else {
      return new CassandraDescription(cassandraStatement(ioQuery.statement), null, ioQuery.numRowsProcessed);
    }
  }

  private CassandraDescription.Statement cassandraStatement(CassandraIOQuery.Statement statement) {
    // Arrays.asList wraps the parameter array as a list view instead of copying it.
    return new CassandraDescription.Statement(statement.query, Arrays.asList(statement.parameters));
  }

  private EventDescription dynamoDbDescription(DynamoDBIOQuery ioQuery) {
    // DynamoDB calls are described as their underlying HTTP exchange plus the item count read from
    // the response.
    return new DynamoDbDescription(httpDescription(ioQuery.httpIOQuery), DynamoDbItemCounter.countItems(ioQuery));
  }

  private HttpDescription httpDescription(HttpIOQuery httpIOQuery) {
    MutableHttpQueryInfo httpQueryInfo = httpIOQuery.httpQueryInfo;
    // Query parameters and both header arrays go through the same pair conversion; the third
    // argument is left null.
    return new HttpDescription(
      httpQueryInfo.method,
      httpQueryInfo.url,
      null,
      NameValuePairs.fromHeaders(httpQueryInfo.requestHeaders),
      httpQueryInfo.requestBody,
      NameValuePairs.fromHeaders(httpQueryInfo.queryParams),
      NameValuePairs.fromHeaders(httpQueryInfo.responseHeaders),
      httpQueryInfo.responseBody,
      httpQueryInfo.responseCode,
      httpQueryInfo.responseMessage
    );
  }

  private EventDescription jmsDescription(JmsIOQuery jmsQuery)
  {
    JmsInfo jmsInfo = jmsQuery.info;
    // The first argument is left null; headers, properties and the message map are converted to
    // name-value pairs.
    return new JmsDescription(
      null,
      jmsInfo.messageClassName,
      jmsInfo.messageType,
      jmsInfo.destination,
      NameValuePairs.fromHeaders(jmsInfo.headers),
      NameValuePairs.fromHeaders(jmsInfo.properties),
      jmsInfo.messageText,
      NameValuePairs.fromHeaders(jmsInfo.messageMap)
    );
  }

  private EventDescription mongoDbDescription(MongoDBIOQuery ioQuery) {
    // The older query type has no method or bulk-write data, so both slots are null.
    return new MongoDbDescription(
      ioQuery.body,
      ioQuery.collection,
      null,
      null,
      ioQuery.numRowsProcessed,
      ioQuery.batchSize,
      ioQuery.roundtrips
    );
  }

  private EventDescription mongoDb3Description(MongoDB3IOQuery ioQuery)
  {
    // Bulk-write options are built only when bulkWrite is set, and only then is the ordered flag
    // read.
    return new MongoDbDescription(
      ioQuery.body,
      ioQuery.collection,
      ioQuery.method,
      ioQuery.bulkWrite ? new MongoDbDescription.BulkWriteOptions(ioQuery.bulkWriteOrdered) : null,
      ioQuery.numRowsProcessed,
      ioQuery.batchSize,
      ioQuery.roundtrips
    );
  }

  private EventDescription ormDescription(EventType eventType, OrmIOQuery ioQuery)
  {
    // Each part is optional: the query is built only when a body exists, the method call only when
    // one was recorded, and the collection fetch only when present; each becomes null otherwise.
    // The method call carries the entity class name twice, once as resolved inside the endpoint
    // method and once as recorded. The collection role reuses the fetch's entity class name.
    return new OrmDescription(
      eventType,
      ioQuery.body != null ? new Query(ioQuery.title, ioQuery.body, null) : null,
      ioQuery.methodCall != null ? new OrmDescription.MethodCall(
        new EndpointMethod(ioQuery.methodCall.targetClass.getName(), ioQuery.methodCall.targetMethod, resolveEntityClassName(ioQuery.methodCall.entityClass)),
        ioQuery.methodCall.parameters,
        ioQuery.methodCall.entityClass != null ? ioQuery.methodCall.entityClass.getName() : null
      ) : null,
      ioQuery.fetchPersistentCollection != null ? new OrmDescription.FetchCollection(
        ioQuery.fetchPersistentCollection.entityClass != null ? ioQuery.fetchPersistentCollection.entityClass.getName() : null,
        ioQuery.fetchPersistentCollection.role != null ? new OrmDescription.CollectionRole(
          ioQuery.fetchPersistentCollection.role.name,
          ioQuery.fetchPersistentCollection.entityClass != null ? ioQuery.fetchPersistentCollection.entityClass.getName() : null
        ) : null
      ) : null
    );
  }

  private String resolveEntityClassName(Class<?> methodCallEntity) {
    // Returns null when the resolver finds no class.
    Class<?> resolvedEntityClass = com.talnolio.xrebel.orm.EntityClassResolver.resolve(methodCallEntity);
    return resolvedEntityClass != null ? resolvedEntityClass.getName() : null;
  }

  private EventDescription rabbitMqDescription(RabbitMqIOQuery q)
  {
    RabbitMqInfo info = q.info;
    // The first argument is left null; properties and headers are converted to name-value pairs.
    return new RabbitMqDescription(
      null,
      info.exchange,
      info.routingKey(),
      info.body(),
      NameValuePairs.fromHeaders(info.properties()),
      NameValuePairs.fromHeaders(info.headers())
    );
  }

  private EventDescription redisDescription(RedisIOQuery ioQuery)
  {
    return new RedisDescription(redisMessage(ioQuery.message), ioQuery.numRowsProcessed);
  }

  private RedisDescription.Message redisMessage(RedisIOQuery.Message redisMessage)
  {
    RedisDescription.Message[] subMessages;
    // A null and an empty sub-message list both become null, so an empty array is never sent.
    if (redisMessage.subMessages == null || redisMessage.subMessages.size() <= 0) {
      subMessages = null;
    } else {
      subMessages = new RedisDescription.Message[redisMessage.subMessages.size()];
      int i = 0;
      // Sub-messages are converted recursively in list order, and each nested level is converted
      // the same way.
      for (RedisIOQuery.Message subMessage : redisMessage.subMessages) {
        subMessages[i++] = redisMessage(subMessage);
      }
    }
    // Request body byte arrays are decoded to text, or to Base64 when decoding fails.
    return new RedisDescription.Message(redisMessage.cmd, SafeByteStringDecoder.toStrings(redisMessage.requestBody), subMessages);
  }

  private EventDescription rmiDescription(RmiIOQuery q)
  {
    // Lookup and invocation details are each included only when recorded, and are null otherwise.
    return new RmiDescription(
      q.endpoint,
      q.remoteObjectReference,
      q.lookup != null ? new RmiDescription.RemoteObjectLookup(q.lookup.name, q.lookup.interfaces) : null,
      q.invocation != null ? new RmiDescription.RemoteObjectInvocation(new ClassMethod(q.invocation.targetClass, q.invocation.targetMethod), q.invocation.parameters, q.invocation.returnValue) : null
    );
  }

  private EventDescription sqlDescription(EventType eventType, SqlDBIOQuery ioQuery)
  {
    // Logged at trace level, so the body text appears only when that level is enabled.
    logger.trace("Processing query: {}", ioQuery.body);
    // Unlike the ORM query, the SQL body goes in the first slot of Query, with parameters in the
    // third.
    return new SqlDescription(
      eventType,
      new Query(ioQuery.body, null, ioQuery.params),
      ioQuery.getTableNames(),
      ioQuery.processingInfo.describe());
  }

  @Override
  public Object toProtocolObject(Object source, RequestContext context) {
    // Any source that is not an IOQuery fails the cast with ClassCastException.
    return toEvent((IOQuery) source, context);
  }
}
