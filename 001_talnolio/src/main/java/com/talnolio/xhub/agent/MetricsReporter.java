/*
 * Sends four kinds of metrics to the hub server: agent, version, app and run-end. Each schedule
 * method wraps the matching send method in a Send*Call function and starts a Retrier on the shared
 * executor, set to three tries, a delay argument of 3000 and a listener that logs failed attempts.
 * Each send method builds a POST through HubClient and serializes a protocol request that carries
 * the agent version cached at construction. It then calls postAndCheck, which closes the response
 * and throws IOException on any non-2xx status. That exception propagates out of the Send*Call
 * wrapper unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppDiscoveredRequest;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscoveredRequest;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.VersionDiscovery;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.AgentConfigMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.AgentMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.MetricsRequest;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.RunEndMetrics;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.RunEndMetricsRequest;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AgentVersion;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.Configuration;
import com.talnolio.xrebel.conf.InMemoryConfiguration;
import com.talnolio.xrebel.conf.SystemPropertyConfiguration;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

import java.io.IOException;

@Singleton
public class MetricsReporter {
    /**
     * Also used by the four retry-logger classes, which write their failed-attempt messages
     * through it.
     */
    static final Logger LOG = LoggerFactory.getLogger("QRebel");
	private static final ConsoleLogger CONSOLE_LOGGER = ConsoleLoggerImpl.getInstance();

	private final AgentConfig agentConfig;
    private final Configuration configSource;
    private final HubClient client;
    private final AgentInfoProvider agentInfoProvider;
    private final XRebelExecutorService executor;
    /**
     * Read once in the constructor and reused in every request body, so later values from the
     * provider are not picked up.
     */
    private final AgentVersion agentVersion;

	@Inject
    public MetricsReporter(AgentConfig agentConfig,
                           Configuration configSource, HubClient client,
                           AgentInfoProvider agentInfoProvider,
                           XRebelExecutorService executor) {
        this.agentConfig = agentConfig;
        this.configSource = configSource;
        this.client = client;
        this.agentInfoProvider = agentInfoProvider;
        this.executor = executor;
        this.agentVersion = agentInfoProvider.getAgentVersion();
    }

    public void scheduleAgentMetrics(Optional<VersionDiscoveryData> version) {
        // The Optional is captured as it is. When it is absent, the request goes out with null app
        // info and null version discovery.
        Retrier.of(SendAgentMetricsCall.of(this, version)).times(3).delay(3000L).listener(AgentMetricsRetryLogger.getInstance()).build().start(executor.getExecutor(), null);
    }

    public void scheduleRunEndMetrics(RunEndMetrics runEndMetrics) {
        Retrier.of(SendRunEndMetricsCall.of(this, runEndMetrics)).times(3).delay(3000L).listener(RunEndMetricsRetryLogger.getInstance()).build().start(executor.getExecutor(), null);
    }

    public void scheduleVersionMetrics(VersionDiscoveryData metrics) {
        // This schedules the send even when metrics.versionDiscovery is null. In that case
        // sendVersionMetrics returns normally without posting anything.
        Retrier.of(SendVersionMetricsCall.of(this, metrics)).times(3).delay(3000L).listener(VersionMetricsRetryLogger.getInstance()).build().start(executor.getExecutor(), null);
    }

    public void scheduleAppMetrics(AppDiscoveryData metrics) {
        Retrier.of(SendAppMetricsCall.of(this, metrics)).times(3).delay(3000L).listener(AppMetricsRetryLogger.getInstance()).build().start(executor.getExecutor(), null);
    }

    /**
     * Package-level static bridge used by SendAgentMetricsCall, since sendAgentMetrics itself is
     * private.
     */
    static void invokeSendAgentMetrics(MetricsReporter reporter, Optional<VersionDiscoveryData> data) throws IOException {
        reporter.sendAgentMetrics(data);
    }

    private void sendAgentMetrics(Optional<VersionDiscoveryData> data) throws IOException {
        HttpPost post = client.newPost("/metrics");
        // The snapshot is taken at send time, so a repeated call reports fresh profiling data. For
        // absent data, transform yields absent: appInfo becomes null, and or(absent) gives absent,
        // so versionDiscovery is null. For present data with a null versionDiscovery, the
        // extractor returns absent and orNull again gives null.
        final AgentInfoProvider.ProfilingSnapshot profilingSnapshot = agentInfoProvider.getSnapshot();
        // the extractor yields an Optional, so the nested Optional is unwrapped here
        post.setEntity(client.serialize(new MetricsRequest(
                (AppInfoMetrics) data.transform(AppInfoExtractor.getInstance()).orNull(),
                agentVersion,
                new AgentMetrics(profilingSnapshot.vmInfo,
                        profilingSnapshot.profilingMetrics,
                        (VersionDiscovery) ((Optional) data.transform(VersionDiscoveryExtractor.getInstance()).or((Object) Optional.absent())).orNull(),
                        new AgentConfigMetrics(
                                getConfigOptionSource(configSource, "xrebel.hub.auth_token"),
                                agentConfig.appAutoDiscovery)))));

        postAndCheck(post);
    }

    /**
     * Reports where the auth-token option came from. A PropertiesConfigSource answers for itself,
     * even when the option is unset. Otherwise the answer depends on the configuration's concrete
     * type, and only if the option is set. For example, an unset token in a
     * SystemPropertyConfiguration yields null, not SYSTEM_PROPERTY. Any other configuration type
     * also yields null.
     */
    private AgentConfigMetrics.ConfigOptionSource getConfigOptionSource(Configuration config, String option) {
        if (config instanceof PropertiesConfigSource) {
             return ((PropertiesConfigSource) config).getConfigOptionSource(option);
        }

        AgentConfigMetrics.ConfigOptionSource source = null;
        if (config.getProperty(option) != null) {
            if (config instanceof InMemoryConfiguration) {
                source = AgentConfigMetrics.ConfigOptionSource.IN_MEMORY;
            } else if (config instanceof SystemPropertyConfiguration) {
                source = AgentConfigMetrics.ConfigOptionSource.SYSTEM_PROPERTY;
            }
        }

        return source;
    }

    public void sendVersionMetrics(VersionDiscoveryData metrics) throws IOException {
        HttpPost post = client.newPost("/metrics/version");
        // Without a version discovery, nothing is sent and no exception is thrown. The POST built
        // above is simply discarded.
        if (metrics.versionDiscovery != null) {
            post.setEntity(client.serialize(new VersionDiscoveredRequest(metrics.appInfo, agentVersion, metrics.versionDiscovery)));

            postAndCheck(post);
        }
    }

    public void sendAppMetrics(AppDiscoveryData metrics) throws IOException {
        HttpPost post = client.newPost("/metrics/app");
        // versionDiscovery is passed through as it is here and may be null, unlike
        // sendVersionMetrics, which checks it first.
        post.setEntity(client.serialize(new AppDiscoveredRequest(metrics.appInfo, agentVersion, metrics.appDiscovery, metrics.versionDiscovery)));

        postAndCheck(post);
    }

    public void sendRunEndMetrics(RunEndMetrics runEndMetrics) throws IOException {
        HttpPost post = client.newPost("/metrics/run-end");
        post.setEntity(client.serialize(new RunEndMetricsRequest(agentVersion, runEndMetrics)));

        postAndCheck(post);
    }

    private void postAndCheck(HttpPost post) throws IOException {
        // Only the status code is needed, so the response is closed before the code is judged. The
        // finally block closes it even if reading the status line throws.
        CloseableHttpResponse response = client.execute(post);
        int statusCode;
        try {
            statusCode = response.getStatusLine().getStatusCode();
        } finally {
            response.close();
        }
        // Accepts 200 through 299. For example, 204 returns quietly, while 302 or 500 is reported
        // to the console and the log and then thrown as IOException.
        if (statusCode >= 200 && 300 > statusCode) {
            return;
        }

        CONSOLE_LOGGER.showError("Agent failed to send metrics to server, with HTTP response {}.", statusCode);
        LOG.error("Agent failed to send metrics to server, with HTTP response {}.", statusCode);

        throw new IOException("Invalid response code " + statusCode);
    }
}
