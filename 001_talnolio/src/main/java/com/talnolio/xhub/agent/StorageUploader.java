/*
 * Uploads snapshot files straight to object storage with a multipart form POST, using endpoint,
 * form fields and object-key templates from the storage configuration. The object key is built by
 * filling placeholders in the root or sub-event template with the project id and the event's
 * UUIDs. Expiry is judged against the local clock shifted by the agent's configured offset, so a
 * caller can check isExpired before writing. The HTTP call runs through Privileged using
 * UploadCallable, which reads the package-visible httpClient field.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.time.StopWatch;
import com.talnolio.xhub.agent.bundled.org.apache.http.StatusLine;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xhub.agent.bundled.org.apache.http.entity.ContentType;
import com.talnolio.xhub.agent.bundled.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.bundled.server.protocol.StorageConfig;

import java.io.IOException;
import java.util.Map;

public class StorageUploader implements SnapshotSink {
  private static final Logger log = LoggerFactory.getLogger("Uploads");
  private final AgentConfig clockOffset;
  private final StorageConfig storageConfig;
  final CloseableHttpClient httpClient;
  private final long projectId;

  public StorageUploader(AgentConfig clockOffset, StorageConfig storageConfig, CloseableHttpClient httpClient, long projectId) {
    this.clockOffset = clockOffset;
    this.storageConfig = storageConfig;
    this.httpClient = httpClient;
    this.projectId = projectId;
  }

  @Override
  public boolean isExpired() {
    // Expired once the adjusted time passes expiresAt. For example, with expiresAt at 1000 ms, a
    // clock at 900 and an offset of 200, 1100 > 1000 and the config counts as expired.
    return storageConfig.expiresAt.getTime() < currentTimeWithOffset();
  }

  @Override
  public void write(SnapshotEvent event) throws IOException {
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();

    HttpPost postRequest = new HttpPost(storageConfig.endpoint);
    MultipartEntityBuilder formData = MultipartEntityBuilder.create();
    // Every configured form field is copied except one named "key", so the computed object key
    // below is the only key sent.
    for(Map.Entry<String, String> entry : storageConfig.postFormData.entrySet()) {
      // the object key is set explicitly below
      if(!"key".equals(entry.getKey())) {
        formData.addTextBody(entry.getKey(), entry.getValue());
      }
    }

    // Root events and sub-events use different key templates, chosen by EventKey.isRoot.
    final String objectKey = buildUrl(event.snapshot);
    formData.addTextBody("key", objectKey);

    final SnapshotFile snapshotFile = event.fileSupplier.getFile();
    // Temporary snapshot files are marked as gzip-encoded on the request, while other files are
    // sent without that header.
    if (snapshotFile.temporary) {
      postRequest.addHeader("Content-Encoding", "gzip");
    }

    formData.addBinaryBody("file", snapshotFile.file, ContentType.APPLICATION_JSON, "file.json");

    postRequest.setEntity(formData.build());

    log.debug("Executing {} with key: {}", postRequest, objectKey);
    CloseableHttpResponse response = null;
    try {
      // Any status outside 200 to 299, a redirect included, is turned into an IOException for the
      // caller.
      response = (CloseableHttpResponse) Privileged.callChecked(UploadCallable.create(this, postRequest));
      final StatusLine statusLine = response.getStatusLine();
      final int statusCode = statusLine.getStatusCode();
      final boolean successCodeServerResponse = statusCode >= 200 && statusCode < 300;
      if (!successCodeServerResponse) {
        throw new IOException("Failed to upload snapshot to storage, got response code " + statusCode);
      }
    } finally {
      // The response is closed and the timing logged even when the upload fails or the call itself
      // throws.
      IOUtils.closeQuietly(response);
      stopWatch.stop();
      log.debug("Delivery time, S3 upload: " + stopWatch.getTime() + " ms");
    }
  }

  private String buildUrl(EventKey eventKey) {
    // Placeholders are replaced as regexes, the dollar sign escaped. For example, a root id
    // starting "b8" with project 42 turns "$projectId/$transactionPartitionIdByte" into "42/b8". A
    // UUID string is always 36 characters, so both substrings are in range.
    final String rawUrl = eventKey.isRoot() ? storageConfig.transactionRootUrlTemplate : storageConfig.subEventUrlTemplate;
    final String transactionRootIdString = eventKey.transactionRootId.toString();
    return rawUrl
      .replaceAll("\\$projectId", String.valueOf(projectId))
      // transaction root id (UUID) as a string: "b8375f97-cc9d-4681-a6b8-166aedf4e299"
      .replaceAll("\\$transactionRootId", transactionRootIdString)
      // first character of the transaction root id (UUID): "b"
      .replaceAll("\\$transactionPartitionIdNibble", transactionRootIdString.substring(0, 1))
      // first two characters of the transaction root id (UUID): "b8"
      .replaceAll("\\$transactionPartitionIdByte", transactionRootIdString.substring(0, 2))
      // event id (UUID) as a string: "1b660c1f-fa0d-4c45-94d2-2a695d519e4d"
      .replaceAll("\\$eventId", eventKey.id.toString());
  }

  /**
   * Current time adjusted by the configured clock offset.
   */
  private long currentTimeWithOffset() {
    // The offset may be positive or negative, and shifts the time used by the expiry check.
    return System.currentTimeMillis() + clockOffset.getFakeTimeOffset();
  }
}
