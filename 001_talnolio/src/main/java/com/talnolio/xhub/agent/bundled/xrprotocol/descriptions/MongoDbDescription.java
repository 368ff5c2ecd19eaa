/*
 * Describes a MongoDB operation by its script, collection and method name, an optional bulk-write
 * ordering flag, and counts of round trips and batch size, plus the inherited result count.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class MongoDbDescription extends CountableResultEventDescription {
    /**
     * Carries only the ordered flag for bulk writes; the outer bulkWriteOptions field can be null
     * when none are given.
     */
    public static class BulkWriteOptions {
        public final boolean ordered;
        private BulkWriteOptions() {
            this.ordered = false;
        }

        public BulkWriteOptions(boolean ordered) {
            this.ordered = ordered;
        }
    }

    public final String            script;
    public final String            collection;
    public final String            method;
    public final BulkWriteOptions  bulkWriteOptions;

    public final int roundTrips;
    public final int batchSize;

    private MongoDbDescription() {
        super(null, 0);

        this.script = null;
        this.bulkWriteOptions = null;
        this.collection = null;
        this.method = null;
        this.roundTrips = 0;
        this.batchSize = 0;
    }

    /**
     * The last three ints arrive as resultCount, batchSize, roundTrips, so the final two are the
     * reverse of the field order. For example, (..., 10, 100, 2) stores resultCount 10, batchSize
     * 100 and roundTrips 2.
     */
    public MongoDbDescription(String script, String collection, String method, BulkWriteOptions bulkWriteOptions, int resultCount, int batchSize, int roundTrips) {
        super(EventType.mongodb, resultCount);

        this.script = script;
        this.collection = collection;
        this.method = method;
        this.bulkWriteOptions = bulkWriteOptions;
        this.roundTrips = roundTrips;
        this.batchSize = batchSize;
    }
}
