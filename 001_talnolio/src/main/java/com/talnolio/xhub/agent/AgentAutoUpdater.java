/*
 * Runs one auto-update check for the agent jar. It creates the agent directory and tries an
 * exclusive file lock, skipping the check while another process holds it. It then sends a GET
 * carrying the last known checksum as If-None-Match. A 304 ends the check. A 200 body is streamed
 * to a temp file and named from its manifest versions. It is then moved into the agent directory
 * and recorded with a sibling .md5 file and a latest.txt marker. latestChecksum carries the
 * checksum across runs of the same instance.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.org.apache.commons.codec.digest.DigestUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.FileExistsException;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.apache.http.Header;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpEntity;
import com.talnolio.xhub.agent.bundled.org.apache.http.StatusLine;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class AgentAutoUpdater implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger("Auto-Updater");

  /** Where we should keep agent versions */
  private final File agentDir;

  /** Lock is held if this JVM is downloading the agent */
  private final File lockFile;

  private final CloseableHttpClient httpClient;
  private final URI updateUri;

  /** The last checksum of a downloaded agent */
  private volatile String latestChecksum;

  /**
   * Only builds paths: agentDir is workingDir/agent and the lock is agent/.lock; nothing touches
   * the disk until run.
   */
  public AgentAutoUpdater(File workingDir, CloseableHttpClient httpClient, URI updateUri) {
    this.agentDir = new File(workingDir, "agent");
    this.lockFile = new File(agentDir, ".lock");
    this.httpClient = httpClient;
    this.updateUri = updateUri;
  }

  @Override
  public void run() {
    // The directory must exist before the lock file can be opened inside it; if it cannot be
    // created the check is abandoned.
    if (!agentDir.isDirectory()) {
      if (!agentDir.mkdirs()) {
        LOG.error("Unable to create agent directory for auto-updating");
        return;
      }
    }
    // The lock is released when the stream is closed
    try (FileOutputStream stream = new FileOutputStream(lockFile)) {
      // tryLock returns null instead of blocking when another process holds the lock, so this run
      // skips rather than waits; the lock stays held through the whole check and download.
      if (stream.getChannel().tryLock() != null) {
        LOG.debug("Obtained agent lock for auto-updating, starting auto-update check");
        checkForUpdate();
      } else {
        LOG.debug("Failed to obtain agent lock, skipping auto-update check (another process is already updating)");
      }
    } catch (IOException e) {
      LOG.warn("Error obtaining agent lock for auto-updating", e);
    }
  }

  private void checkForUpdate() {
    Stopwatch stopwatch = new Stopwatch();
    CloseableHttpResponse response = null;
    try {
      // Loaded once per instance from the running jar; later runs reuse the value set by
      // storeChecksum. If loading fails it stays null and no If-None-Match is sent, so the server
      // returns the full agent.
      if (latestChecksum == null) {
        latestChecksum = loadChecksum(AgentLocator.getJarPath());
      }
      LOG.debug("Auto-update check against {}, latest checksum is {}", updateUri, latestChecksum);
      HttpGet request = new HttpGet(updateUri);
      if (latestChecksum != null) {
        request.addHeader("If-None-Match", latestChecksum);
      }
      response = httpClient.execute(request);
      StatusLine statusLine = response.getStatusLine();
      // 304 Not Modified means the server's agent matches the checksum sent.
      if (statusLine.getStatusCode() == 304) {
        LOG.info("Did not find a newer agent");
      } else if (statusLine.getStatusCode() == 200) {
        Optional<String> checksum;
        Header etagHeader = response.getFirstHeader("ETag");
        if (etagHeader != null) {
          String etag = etagHeader.getValue();
          // Quotes are stripped so the stored checksum is the bare value, e.g. an ETag of "abc"
          // becomes abc, which is what later goes into If-None-Match.
          checksum = Optional.fromNullable(etag == null ? null : StringUtils.strip(etag, "\""));
        } else {
          checksum = Optional.absent();
        }
        downloadAgent(checksum, response.getEntity());
      } else {
        LOG.error("Unexpected status on auto-update check: {} {}", statusLine.getStatusCode(), statusLine.getReasonPhrase());
      }
    } catch (IOException e) {
      LOG.error("Error during auto-update download attempt", e);
    } finally {
      // Closes the response whether or not it was read; downloadAgent has already consumed the
      // entity inside the try.
      IOUtils.closeQuietly(response);
      TimeMeasurement time = stopwatch.stop();
      LOG.debug("Spent {} ms on auto-update.", TimeUnit.NANOSECONDS.toMillis(time.durationInNanos));
    }
  }

  private void downloadAgent(Optional<String> checksum, HttpEntity entity) throws IOException {
    if (checksum.isPresent()) {
      LOG.info("Found a newer agent with checksum {}", checksum.get());
    } else {
      LOG.warn("Found an agent with missing ETag.");
    }

    // deleteOnExit covers the case where the temp file is never moved, such as a missing manifest
    // or an existing target.
    File targetFile = File.createTempFile("qrebel-agent-", ".jar");
    targetFile.deleteOnExit();
    try (InputStream is = entity.getContent(); OutputStream os = new FileOutputStream(targetFile)) {
      IOUtils.copyLarge(is, os, new byte[4 * 1024 * 1024]);
    }
    // Throws if the jar has no manifest, which skips the move, the checksum and the marker.
    String targetVersion = computeVersionKey(targetFile);
    File targetJar = new File(agentDir, "qrebel-agent-" + targetVersion + ".jar");
    // If a jar for this version already exists, neither the checksum nor latest.txt changes, and
    // latestChecksum keeps its old value.
    if (moveAgent(targetFile, targetJar)) {
      storeChecksum(targetJar, checksum);
      writeLatestMarker(targetVersion);
    }
  }

  /**
   * Remembers the checksum of the downloaded agent and saves it next to the jar.
   */
  private void storeChecksum(File targetJar, Optional<String> checksum) throws IOException {
    String storedChecksum;
    if (checksum.isPresent()) {
      storedChecksum = checksum.get();
    } else {
      try {
        // Without an ETag, the MD5 of the moved jar serves as its checksum.
        storedChecksum = computeMd5(targetJar);
      } catch (IOException e) {
        LOG.error("Error computing checksum", e);
        // Reset so the next run reloads the checksum from the running jar instead of sending a
        // stale one.
        latestChecksum = null;
        return;
      }
    }
    latestChecksum = storedChecksum;
    // Written as <jar name>.md5 beside the jar, the same name loadChecksum looks for.
    try (OutputStream os = new FileOutputStream(new File(agentDir, targetJar.getName() + ".md5"))) {
      os.write(storedChecksum.getBytes("UTF-8"));
    } catch (IOException e) {
      LOG.error("Error saving checksum", e);
    }
  }

  /**
   * Overwrites latest.txt with just the version key, e.g. 1.2-345.
   */
  private void writeLatestMarker(String targetVersion) throws IOException, UnsupportedEncodingException, FileNotFoundException {
    try (OutputStream os = new FileOutputStream(new File(agentDir, "latest.txt"))) {
      os.write(targetVersion.getBytes("UTF-8"));
    }
    LOG.info("Latest agent updated to {}", targetVersion);
  }

  /**
   * FileUtils.moveFile throws FileExistsException when the destination exists; then the temp copy
   * is deleted and false returned. Other IOExceptions propagate to checkForUpdate.
   */
  private boolean moveAgent(File targetFile, File targetJar) throws IOException {
    try {
      FileUtils.moveFile(targetFile, targetJar);
    } catch (FileExistsException e) {
      LOG.warn("Target file {} already existed, not replacing.", targetJar);
      targetFile.delete();
      return false;
    }
    return true;
  }

  /**
   * Reads only the manifest, without verifying signatures. For Specification-Version 1.2 and
   * Implementation-Version 345 the key is 1.2-345; a missing attribute appears as null, e.g.
   * 1.2-null.
   */
  private String computeVersionKey(File targetFile) throws IOException, FileNotFoundException {
    Manifest manifest;
    try (JarInputStream jis = new JarInputStream(new FileInputStream(targetFile), false)) {
      manifest = jis.getManifest();
    }
    if (manifest == null) {
      throw new IOException("Downloaded agent has no manifest");
    }
    Attributes attributes = manifest.getMainAttributes();
    return attributes.getValue(Attributes.Name.SPECIFICATION_VERSION) + "-" +
           attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
  }

  /**
   * Prefers the stored .md5 file beside the jar and otherwise hashes the jar. Any exception yields
   * null, which makes the next request unconditional.
   */
  private static String loadChecksum(File file) {
    try {
      File checksumFile = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".md5");
      if (checksumFile.exists()) {
        try (InputStream is = new FileInputStream(checksumFile)) {
          return IOUtils.toString(is);
        }
      }
      return computeMd5(file);
    } catch (Exception e) {
      LOG.error("Failed to compute checksum of agent jar file {}, download will be forced", file, e);
      return null;
    }
  }

  /**
   * Returns the MD5 as a hex string and logs how long hashing the jar took.
   */
  private static String computeMd5(File file) throws IOException {
    Stopwatch stopwatch = new Stopwatch();
    try (FileInputStream stream = new FileInputStream(file)) {
      String checksum = DigestUtils.md5Hex(stream);
      TimeMeasurement time = stopwatch.stop();
      LOG.debug("Time spent computing checksum of agent jar file {}: {} ms", file, TimeUnit.NANOSECONDS.toMillis(time.durationInNanos));
      return checksum;
    }
  }
}
