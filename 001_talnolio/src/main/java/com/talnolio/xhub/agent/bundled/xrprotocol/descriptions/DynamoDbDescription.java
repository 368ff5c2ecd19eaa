/*
 * Describes a DynamoDB call by an embedded HttpDescription plus a result count, with the type
 * fixed to dynamodb.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class DynamoDbDescription extends CountableResultEventDescription {
    public final HttpDescription http;

    private DynamoDbDescription() {
        super(null, 0);
        this.http = null;
    }

    public DynamoDbDescription(HttpDescription http, int resultCount) {
        super(EventType.dynamodb, resultCount);
        this.http = http;
    }
}
