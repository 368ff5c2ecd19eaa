package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

/**
 * Base for database query events; the event type comes from the caller, so one class can carry
 * several database kinds.
 */
public class DBQueryDescription extends EventDescription {
    public final String rawQuery;            // raw description of the query
    public final String processedQuery;      // query after processing
    public final int numRowsProcessed;       // number of rows processed by the query

    // no-argument constructor leaving all fields empty
    @SuppressWarnings("unused")
    protected DBQueryDescription() {
        // Event type stays null for instances built without arguments.
        super(null);
        this.rawQuery = null;
        this.processedQuery = null;
        this.numRowsProcessed = 0;
    }

    public DBQueryDescription(EventType type, String rawQuery, String processedQuery, int numRowsProcessed) {
        super(type);
        this.rawQuery = rawQuery;
        this.processedQuery = processedQuery;
        this.numRowsProcessed = numRowsProcessed;
    }
}
