/*
 * Lists each event kind. Each constant's name is also the "type" string that EventDescription uses
 * to choose a subclass when it reads JSON.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol;

public enum EventType {
    http,
    quartz,
    jms,
    scheduler,
    custom,
    rmi,

    redis,

    sql,
    mongodb,
    cassandra,
    neo4j,
    hbase,
    dynamodb,
    rabbitmq,
    jpa,
    hibernate,

    exception,

    async
}
