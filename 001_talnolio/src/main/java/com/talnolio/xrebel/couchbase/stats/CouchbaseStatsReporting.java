/*
 * Turns each finished Couchbase query into a stat with count 1 and the query's duration, keyed by
 * its query type, and records it in the injected MetricsStore. N1QL queries that carry an
 * exception also add 1 to a separate error counter. report picks the key, and reportStat builds
 * and records the entry.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.stats.MetricsStore;
import com.talnolio.xrebel.stats.RequestStats;

import java.util.Collections;

@Singleton
public class CouchbaseStatsReporting {

    private final MetricsStore statsRecorder;

    @Inject
    CouchbaseStatsReporting(MetricsStore statsRecorder) {
        this.statsRecorder = statsRecorder;
    }

    public void report(CouchbaseIOQuery ioQuery) {
        // Types are compared by reference. Any type not matched below, including a null type,
        // falls through to the generic "couchbase-keyvalue" key.
        if (ioQuery.type == CouchbaseQueryType.n1ql) {
            reportStat("couchbase-n1ql", ioQuery.duration);
            // The error count is recorded in addition to the duration stat, and only for N1QL;
            // exceptions on other query types are not counted.
            if (ioQuery.exception != null) {
                statsRecorder.recordStat("couchbase-n1ql-error-count", 1L);
            }

        } else if (ioQuery.type == CouchbaseQueryType.mapreduce) {
            reportStat("couchbase-mapreduce", ioQuery.duration);
        } else if (ioQuery.type == CouchbaseQueryType.spatial) {
            reportStat("couchbase-spatial", ioQuery.duration);
        } else if (ioQuery.type == CouchbaseQueryType.get) {
            reportStat("couchbase-keyvalue-get", ioQuery.duration);
        } else if (ioQuery.type == CouchbaseQueryType.remove) {
            reportStat("couchbase-keyvalue-remove", ioQuery.duration);
        } else if (ioQuery.type == CouchbaseQueryType.fullTextSearch) {
            reportStat("couchbase-fulltextsearch", ioQuery.duration);
        } else {
            reportStat("couchbase-keyvalue", ioQuery.duration);
        }
    }

    /**
     * Each call builds a fresh RequestStats with count 1 and the given duration, and hands it to
     * recordAll as a one-element list.
     */
    private void reportStat(String key, Long duration) {
        RequestStats requestStats = new RequestStats(key);
        requestStats.count = 1;
        requestStats.duration = duration;
        statsRecorder.recordAll(Collections.singletonList(requestStats));
    }
}
