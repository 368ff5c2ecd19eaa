/*
 * Fetches the agent's remote configuration by posting the app identity and agent capabilities to
 * the hub's /config endpoint. The first successful fetch also schedules the agent metrics. Every
 * 2xx response is parsed and passed to the registered listeners, which is how other components
 * learn the project id and new settings. A 4xx response marks the manager stopped, and every later
 * request then fails at once with HubException, while other failures throw IOException and leave
 * retries possible.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provider;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpEntity;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xhub.agent.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xhub.agent.bundled.server.protocol.AgentCapabilities;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigRequest;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;
import com.talnolio.xhub.agent.bundled.server.protocol.runinfo.AppInfoMetrics;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class ConfigManager {

  private static final ConsoleLogger log = ConsoleLoggerImpl.getInstance();

  public final HubClient serverClient;
  private final MetricsReporter serverConnector;
  private final Provider<AgentRuntime> runtimeProvider;
  private final AgentCapabilities capabilities;


  private volatile boolean configRequested = false;
  private volatile boolean stopped = false;

  private volatile CopyOnWriteArrayList<ConfigHandler> listeners;

  @Inject
  public ConfigManager(AgentInfoProvider agentInfoProvider,
                       HubClient serverClient,
                       MetricsReporter serverConnector,
                       Provider<AgentRuntime> runtimeProvider) throws GeneralSecurityException, IOException, URISyntaxException {

    this.serverClient = serverClient;
    this.serverConnector = serverConnector;
    this.runtimeProvider = runtimeProvider;

    // Capabilities are built once from the agent version and reused for every request, so a
    // description that is not numeric makes construction fail.
    this.capabilities = new AgentCapabilities(
      agentInfoProvider.getAgentVersion(),
      true
    );

  }

  public boolean isStopped() {
    return stopped;
  }

  /**
   * Once set, the stopped flag is never cleared by this class, so stopping is permanent for the
   * manager's lifetime.
   */
  public synchronized void stop() {
    this.stopped = true;
  }

  /**
   * Fetches the remote configuration. The first call also schedules the agent metrics.
   */
  public ConfigResponse getConfig() throws IOException, HubException {
    // Double-checked on the volatile flag, so only one caller makes the first request. The flag is
    // set once a request succeeds, so if the first one throws, the next call shows the dashboard
    // message and schedules agent metrics.
    if (!configRequested) {
      // If a listener throws during the first response, the exception propagates out before the
      // flag is set, so the next caller repeats the first-request path.
      synchronized (this) {
        if (!configRequested) {
          // Always show the dashboard message the first time the agent connects
          ConfigResponse response = requestConfig(true);
          configRequested = true;
          serverConnector.scheduleAgentMetrics(runtimeProvider.get().getDiscoveryInfo());
          return response;
        }
      }
    }
    return requestConfig(false);
  }

  private ConfigResponse requestConfig(boolean showDashboard) throws IOException, HubException {
    // Checked before any network work, so a manager stopped by an earlier 4xx makes no further
    // HTTP calls.
    if (isStopped()) {
      throw new HubException();
    }

    HttpPost httpPost = this.serverClient.newPost("/config");

    // When the runtime has no app identity, info is null and the request is sent without app
    // details.
    AppInfoMetrics info = (AppInfoMetrics) runtimeProvider.get().getAppIdentity()
      .transform(AppInfoMetricsFunction.getInstance())
      .orNull();

    ConfigRequest content = new ConfigRequest(info, capabilities);
    HttpEntity entity = serverClient.serialize(content);
    httpPost.setEntity(entity);

    CloseableHttpResponse response;
    try{
      response = this.serverClient.execute(httpPost);
    } catch (IOException e) {
      log.showError("Agent failed to connect to QRebel servers. See log for detailed error message.");
      throw e;
    }

    int responseCode = response.getStatusLine().getStatusCode();
    // Client errors are treated as permanent, for example a 404 stops the manager, while a 503
    // skips the 2xx branch and ends in IOException so the caller may retry.
    if (400 <= responseCode && responseCode < 500) {
      // Input error. No point in retrying.
      log.showError("Agent failed to read configuration from {}, with HTTP response {}.", httpPost.getURI(), responseCode);
      log.showError("The response body was: {}", EntityUtils.toString(response.getEntity()));
      log.showError("Will not retry contacting server due to client error.");
      this.stop();
      throw new HubException();
    }
    if (200 <= responseCode && 300 > responseCode) {
      // 2XX range indicates most likely successful HTTP response code.
      ConfigResponse configResponse = this.serverClient.parseResponse(response, ConfigResponse.class);
      if (showDashboard) {
        log.showInfo("Check the project dashboard at '{}' for results.", configResponse.projectUrl);
      }

      // notify config listeners
      if (listeners != null) {
        // Listeners run in registration order on the caller's thread. The copy-on-write list lets
        // a handler register a listener during notification without disturbing this loop.
        for (ConfigHandler handler : listeners) {
          handler.handle(configResponse);
        }
      }
      return configResponse;
    }

    // Failed for some other reason. Retry might give positive results.
    log.showError("Agent failed to read configuration from server, with HTTP response {}.", responseCode);
    log.showError("The response body was: {}", EntityUtils.toString(response.getEntity()));
    log.showError("Skipping current upload but will retry contacting server later.");
    // Reached for 1xx, 3xx and 5xx codes, none of which stop the manager.
    throw new IOException("Invalid response code " + responseCode);
  }

  /**
   * The list is created lazily with double-checked locking on the volatile field. A listener added
   * after a response has been handled only sees later responses.
   */
  public void addListener(ConfigHandler handler) {
    if (listeners == null) {
      synchronized (this) {
        if (listeners == null) {
          listeners = new CopyOnWriteArrayList<ConfigHandler>();
        }
      }
    }
    listeners.add(handler);
  }

}
