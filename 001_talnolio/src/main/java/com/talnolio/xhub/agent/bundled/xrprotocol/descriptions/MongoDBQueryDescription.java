package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.List;

public class MongoDBQueryDescription extends DBQueryDescription {
    public final List<String> tableNames;     // tables referenced in the query
    public final int roundtrips;              // the number of roundtrips to the database
    public final int batchSize;               // the batch size of the query
    
    // no-argument constructor leaving all fields empty
    @SuppressWarnings("unused")
    private MongoDBQueryDescription() {
        super();
        this.tableNames = null;
        this.roundtrips = 0;
        this.batchSize = 0;
    }

    /**
     * batchSize comes before roundtrips here, the reverse of the field order, so callers passing
     * two ints must keep this order.
     */
    public MongoDBQueryDescription(String rawQuery, String processedQuery, int numRowsProcessed, List<String> tableNames, int batchSize, int roundtrips) {
        // Event type is always mongodb for this class.
        super(EventType.mongodb, rawQuery, processedQuery, numRowsProcessed);
        this.tableNames = tableNames;
        this.roundtrips = roundtrips;
        this.batchSize = batchSize;
    }
}
