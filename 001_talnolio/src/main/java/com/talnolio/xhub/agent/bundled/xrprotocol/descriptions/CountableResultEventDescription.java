/*
 * Abstract base that adds a resultCount to EventDescription; the Cassandra, DynamoDB and MongoDB
 * descriptions extend it.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public abstract class CountableResultEventDescription extends EventDescription {
    public final int resultCount;

    public CountableResultEventDescription(EventType type, int resultCount) {
        super(type);
        this.resultCount = resultCount;
    }
}
