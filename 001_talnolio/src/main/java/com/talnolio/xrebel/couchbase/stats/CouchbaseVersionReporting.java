/*
 * Sends the connected Couchbase server's version to Mixpanel as a SET event, at most once per
 * instance. The first reportVersion call flips versionReported and submits the lookup and send to
 * the shared executor, so the caller never waits on getServerInfo. Later calls return at once.
 * Failures inside the task are logged at debug level and dropped.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xhub.agent.MixpanelEventHandler;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.Maps;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class CouchbaseVersionReporting {
    private static final Logger logger = LoggerFactory.getLogger("Couchbase");

    /**
     * Guards the once-only report. It is set before the task runs, so a report that fails is never
     * retried.
     */
    private final AtomicBoolean versionReported = new AtomicBoolean(false);
    private final MixpanelEventHandler eventSender;
    private final XRebelExecutorService executorService;
    private final ServerSettings serverSettings;

    @Inject
    CouchbaseVersionReporting(MixpanelEventHandler eventSender, XRebelExecutorService executorService, ServerSettings serverSettings) {
        this.eventSender = eventSender;
        this.executorService = executorService;
        this.serverSettings = serverSettings;
    }

    public void reportVersion() {
        // compareAndSet lets exactly one of several concurrent callers through.
        if (versionReported.compareAndSet(false, true)) {
            executorService.getExecutor().submit(new Runnable() {

                @Override
                public void run() {
                    // Any exception from the server lookup or from the send is logged here. The
                    // Future returned by submit is discarded, so nothing else would see the
                    // failure.
                    try {
                        String serverVersion = serverSettings.getServerInfo().serverVersion;
                        Map<String, Object> mixpanel = Maps.newHashMap();
                        mixpanel.put("stats.couchbase-server-version", serverVersion);
                        eventSender.handle(new MixpanelEventFrontend(MixpanelEventType.SET, mixpanel));
                    } catch (Exception e) {
                        logger.debug("Unable to report Couchbase server version to Mixpanel", e);
                    }
                }
            });
        }
    }
}
