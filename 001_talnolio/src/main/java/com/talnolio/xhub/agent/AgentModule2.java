/*
 * Wires the agent's snapshot delivery into Guice. configure registers the services, and the
 * provider methods build one shared queue config, one shared HTTP client and one hub client that
 * reuses that client. RunEndMetricsReporter is bound both as itself and as the
 * RequestContextHandler. It and RemoteEventListener are also added to the PostInitCoreModule set,
 * so both receive postInit. The SSL context of the HTTP client depends on the checkCertificates
 * setting.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provider;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provides;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.CredentialsProvider;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.config.RequestConfig;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xhub.agent.bundled.org.apache.http.ssl.SSLContexts;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.stats.RequestContextHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Guice module wiring the snapshot delivery, its HTTP client and related services.
 */
public class AgentModule2 implements Module {

  @Override
  public void configure(Binder binder) {
    // The set binder merges with any other module that contributes PostInitCoreModule bindings,
    // and each addBinding below adds one element to the injected set.
    Multibinder<PostInitCoreModule> postInitCoreModules =
      Multibinder.newSetBinder(binder, PostInitCoreModule.class);

    binder.bind(AgentInfoProvider.class);

    binder.bind(RunEndMetricsReporter.class);
    // Requests for the RequestContextHandler interface resolve to RunEndMetricsReporter, so that
    // one class serves both roles.
    binder.bind(RequestContextHandler.class).to(RunEndMetricsReporter.class);
    postInitCoreModules.addBinding().to(RunEndMetricsReporter.class);

    binder.bind(ConfigManager.class);
    binder.bind(MetricsReporter.class);
    binder.bind(ProjectConfigHandler.class);

    binder.bind(SnapshotDelivery.class);

    postInitCoreModules.addBinding().to(RemoteEventListener.class);
    binder.bind(RemoteEventListener.class);

  }

  @Provides
  @Singleton
  QueueConfig<SnapshotEvent> provideDeliveryQueue(AgentConfig agentConfig, Provider<SnapshotDelivery> deliveryFactory, EventQueue<SnapshotEvent> eventQueue) {
    // Parallelism and shutdown timeout come from the config, followed by the thread name, a fixed
    // 100, the SnapshotDelivery provider and the event queue, in the constructor's order.
    return new QueueConfig<SnapshotEvent>(
      agentConfig.parallelDeliveries,
      agentConfig.shutdownDeliveryTimeoutMillis,
      "QRebel Event Delivery Thread",
      100,
      deliveryFactory,
      eventQueue
    );
  }

  @Provides
  @Singleton
  CloseableHttpClient provideHttpClient(AgentConfig agentConfig) throws GeneralSecurityException, IOException {
    // A 10000 ms (10 s) connect timeout applies to every request that sets no config of its own.
    // useSystemProperties lets standard JVM networking properties such as proxy settings apply,
    // and cookies are not kept between requests.
    HttpClientBuilder builder = HttpClientBuilder
      .create()
      .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).build())
      .setSSLContext(createSslContext(agentConfig))
      .useSystemProperties()
      .disableCookieManagement();

    CredentialsProvider credentialsProvider = ProxyAuth.createProxyCredentialsProvider();
    // When ProxyAuth returns null, the builder keeps its default credentials handling.
    if (credentialsProvider != null) {
      builder.setDefaultCredentialsProvider(credentialsProvider);
    }

    return builder.build();
  }

  @Provides
  @Singleton
  HubClient provideSnapshotClient(
    AgentConfig agentConfig,
    ObjectMapper agentObjectMapper,
    CloseableHttpClient httpClient
  ) throws URISyntaxException, NoSuchAlgorithmException {
    // The hub URL string is parsed here, so a malformed hubApiUrl throws URISyntaxException when
    // the client is injected rather than on the first request.
    HubClient client = new HubClient(agentConfig, agentObjectMapper, new URI(agentConfig.hubApiUrl), httpClient, agentConfig.authToken);
    return client;
  }

  /**
   * Builds SSLContext based on the agent settings.
   *
   * @param agentConfig Agent properties to build the context upon.
   * @return Initialized SSLContext.
   * @throws GeneralSecurityException when can't initialize trust material.
   * @throws IOException              when can't read internal keystore when building trust material from internal one.
   */
  private SSLContext createSslContext(AgentConfig agentConfig) throws GeneralSecurityException, IOException {
    // With checking on, trust material comes from the keystore bundled with the agent, with a null
    // trust strategy so no extra acceptance rule is added. Otherwise no trust material is loaded
    // into the builder.
    if (agentConfig.checkCertificates) {
      return SSLContexts.custom()
        .loadTrustMaterial(KeyStores.loadKeyStore(), null)
        .build();
    }
    else {
      return SSLContexts.custom()
        .build();
    }
  }
}
