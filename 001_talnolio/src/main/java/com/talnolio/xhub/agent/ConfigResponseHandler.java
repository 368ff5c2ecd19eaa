/*
 * Config listener that, on each configuration response, replaces the SnapshotDelivery sink with a
 * StorageUploader. The uploader is built from the response's storage settings and project id plus
 * the shared HTTP client.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;

import java.io.IOException;

final class ConfigResponseHandler implements ConfigHandler {
  private final SnapshotDelivery delivery;
  private final AgentConfig settings;
  private final CloseableHttpClient httpClient;

  private ConfigResponseHandler(SnapshotDelivery delivery, AgentConfig settings, CloseableHttpClient httpClient) {
    this.delivery = delivery;
    this.settings = settings;
    this.httpClient = httpClient;
  }

  @Override
  public void handle(ConfigResponse response) throws IOException {
    // Writing the volatile sink field makes the new uploader visible to delivery threads at once,
    // and a later response simply replaces this one.
    delivery.sink = new StorageUploader(settings, response.storageConfig, httpClient, response.projectId);
  }

  public static ConfigHandler create(SnapshotDelivery delivery, AgentConfig settings, CloseableHttpClient httpClient) {
    return new ConfigResponseHandler(delivery, settings, httpClient);
  }

}
