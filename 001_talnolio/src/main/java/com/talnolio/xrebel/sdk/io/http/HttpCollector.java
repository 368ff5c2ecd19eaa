/*
 * Tracks outgoing HTTP calls as HttpIOQuery records. registerRequest creates the query with a
 * stack snapshot and notifies the optional query listener. finishRequest or updateQueryRequestInfo
 * then fills it in, and addSubRequest passes it to the optional call listener before storing it in
 * the shared IOCollector. onError marks a failed call and stores it through the same path. Apart
 * from setErrorResponse and addRequest, each entry point checks isExcluded, and a null query from
 * registration makes the later steps no-ops.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.BugsnagThreadIdentifier;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sql.helper.StatementMonitor;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Singleton
public final class HttpCollector {

    private static final Logger log = LoggerFactory.getLogger("HTTP");
    /**
     * Assigned by the constructor, so it stays null until an instance is built and then holds the
     * most recently constructed one.
     */
    private static HttpCollector INSTANCE;

    public static HttpCollector getInstance() {
        return INSTANCE;
    }

    private final IOCollector underlying;
    private final HttpQueryBuilder queryBuilder;
    private final WebServiceCallListener callListener;
    private final IOQueryListener queryListener;
    /**
     * Copied from the configuration when the collector is constructed.
     */
    public final int maxBodyLength;

    @Inject
    public HttpCollector(IOCollector underlying, HttpQueryBuilder builder, RebelConfiguration config,
                         Optional<WebServiceCallListener> callListener, Optional<IOQueryListener> queryListener) {
        this.underlying = underlying;
        this.queryBuilder = builder;
        this.maxBodyLength = config.maxHttpBodyLength;
        // An absent optional listener is stored as null, and each use checks for null before
        // calling it.
        this.callListener = callListener.orNull();
        this.queryListener = queryListener.orNull();
        INSTANCE = this;
    }

    /**
     * A null query means the request was never registered, so the error is only logged. Otherwise
     * the error fields are filled and the query is stored through addSubRequest, which still
     * applies the exclusion check.
     */
    public void onError(HttpIOQuery q, XrIoHttpRequest request, IOException e) {
        log.trace("connection error for {}: {}", q, e);
        if(q != null) {
            setErrorResponse(q, e, request.__xr__getTime());
            addSubRequest(q, request);
        }
    }

    public void setErrorResponse(HttpIOQuery query, IOException e, TimeMeasurement tm) {
        e.getStackTrace();

        if (query == null){
            return;
        }

        // A non-positive duration keeps whatever duration the query already holds instead of
        // overwriting it with zero.
        if (tm.durationInNanos > 0) {
            query.duration = tm.durationInNanos;
        }

        query.exception = e;
        // Maps the exception type to a short message. An UnknownHostException gives "Unknown
        // host", a SocketTimeoutException gives "Timeout", and any other IOException gives
        // "Connection error".
        if (e instanceof UnknownHostException) {
            query.httpQueryInfo.responseMessage = "Unknown host";
        } else if (e instanceof SocketTimeoutException) {
            query.httpQueryInfo.responseMessage = "Timeout";
        } else {
            query.httpQueryInfo.responseMessage = "Connection error";
        }
    }

    /**
     * Starts query and returns associated HttpIOQuery.
     *
     * @return the registered query, or null if the request is not collected
     */
    public HttpIOQuery registerRequest(XrIoHttpRequest request) {
        // Excluded requests and requests made while StatementMonitor is active get no query, and
        // callers must handle the null.
        if (isExcluded(request) || StatementMonitor.isActive()) {
            return null;
        }

        log.trace("registering http request - {}", request.__xr__url());

        HttpIOQuery query = queryBuilder.initIOQuery(request, underlying.stackProvider().getStackSnapshot());

        if (queryListener != null) {
            queryListener.registerQuery(query);
        }

        return query;
    }

    /**
     * Add collected request data to underlying query.
     */
    public void finishRequest(HttpIOQuery q, XrIoHttpRequest request) {
        if (isExcluded(request)) {
            return;
        }

        if (q != null) {
            queryBuilder.updateIOQuery(q, request);
        }
    }

    public void addSubRequest(HttpIOQuery q, XrIoHttpRequest request) {
        if (isExcluded(request)) {
            return;
        }
        if (q == null) {
            return;
        }

        if (callListener != null) {
            callListener.afterCall(request, q);
        }

        underlying.add(q);
    }

    /**
     * Registers and fills the query in one step. The result is attached to the request even when
     * it is null, so later steps reading it from the request find no query.
     */
    public void addRequest(AbstractIoHttpRequest request) {
        HttpIOQuery ioQuery = registerRequest(request);
        request.__xr__setIoQuery(ioQuery);

        if (ioQuery == null) {
            return;
        }

        queryBuilder.updateIOQuery(ioQuery, request);
    }

    /**
     * A request is excluded when the collector is inactive, when its URL host ends with the fixed
     * suffix, or when it runs on a thread flagged by either thread check. A URL without a host
     * skips only the suffix test.
     */
    private boolean isExcluded(XrIoHttpRequest r) {
        String host = r.__xr__url().getHost();
        return !underlying.isActive() ||
                (host != null && host.endsWith("agent-vendor.example")) ||
                BugsnagThreadIdentifier.isBugsnagThread() ||
                XRebelExecutorService.isXRebelThread();
    }

    /**
     * Adds more indepth request info to http query.
     */
    public void updateQueryRequestInfo(HttpIOQuery ioQuery, XrIoHttpRequest request) {
        // Refreshes only the request headers and body, leaving duration and response fields as
        // they were, unlike finishRequest.
        if (isExcluded(request)) {
            return;
        }

        if (ioQuery != null) {
            queryBuilder.updateRequestInfo(ioQuery, request);
        }
    }
}
