/*
 * Creates a view definition for a bucket and view query asynchronously, by submitting a
 * ViewDefCallable to the shared executor and returning its Future. If submission itself throws,
 * the error is logged and callers get null instead of a Future.
 */
package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

import java.util.concurrent.Future;

@Singleton
public class CouchbaseViewDefFactory {
    private static final Logger logger = LoggerFactory.getLogger("Couchbase");

    private XRebelExecutorService executorService;

    @Inject
    public CouchbaseViewDefFactory(XRebelExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Returns null rather than throwing when submission fails, for example when the executor
     * rejects the task. Errors raised later inside the callable surface only through Future.get.
     */
    public Future<CouchbaseViewDef> createViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
        try {
            return submitViewDef(bucket, query);
        } catch (Exception e){
           logger.error("Unable to create lazy view def",e);
        }

        return null;
    }

    private Future<CouchbaseViewDef> submitViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
       return executorService.getExecutor().submit(new ViewDefCallable(bucket, query));
    }
}
