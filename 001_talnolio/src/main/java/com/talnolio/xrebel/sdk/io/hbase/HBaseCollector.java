/*
 * Records HBase operations as SQL-style IO queries in the shared IOCollector. Each query is built
 * from a timing measurement, a request string and the current stack snapshot, and is tagged with
 * the org.apache.hadoop.hbase package. Both entry points apply the same gate before doing any
 * work.
 */
package com.talnolio.xrebel.sdk.io.hbase;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sql.helper.StatementMonitor;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

@Singleton
public final class HBaseCollector {

    private static final Logger log = LoggerFactory.getLogger("HBase");

    private final IOCollector underlying;

    @Inject
    public HBaseCollector(IOCollector underlying) {
        this.underlying = underlying;
    }

    /**
     * Builds the request string from the op code and table name through toQueryString, so callers
     * pass structured data instead of text.
     */
    public void addQuery(TimeMeasurement tm, HBaseOpCode opCode, String table) {
        // Collection is skipped while StatementMonitor is active or the underlying collector
        // is inactive. The stack snapshot is taken only after both checks pass.
        if (!StatementMonitor.isActive() && underlying.isActive()) {
            SqlDBIOQuery q = createQuery(tm, opCode.toQueryString(table), underlying.stackProvider().getStackSnapshot());
            underlying.add(q);
        }
    }

    /**
     * Overload for callers that already hold a ready request string. It uses the same gate and
     * stack capture as the op-code variant.
     */
    public void addQuery(TimeMeasurement tm, String requestString) {
        if (!StatementMonitor.isActive() && underlying.isActive()) {
            SqlDBIOQuery q = createQuery(tm, requestString, underlying.stackProvider().getStackSnapshot());
            underlying.add(q);
        }
    }

    /**
     * Both overloads funnel through here, so every query gets the same HBase factory and package
     * label.
     */
    private SqlDBIOQuery createQuery(TimeMeasurement tm, String requestString, StackSnapshot stackSnapshot) {
        return SqlDBIOQuery.hbase(tm, requestString, stackSnapshot, "org.apache.hadoop.hbase");
    }
}
