/*
 * Each public call opens the file, takes an exclusive lock, reloads the cached map only if the
 * file changed since this instance last saw it, reads or updates the map, and closes the file
 * again. A write rewrites the whole file. The file holds length-prefixed key and value records,
 * deflated, and an empty file means an empty map. The methods are synchronized, so calls on one
 * instance never overlap.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Charsets;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 *     Key/value store kept in a deflated file, accessed under a file lock.
 */
public class FilePreferenceStore {
  private static final Logger log = LoggerFactory.getLogger("Preferences");
  public static final Charset charset = Charsets.UTF_8;

  private final File file;
  private volatile Map<String, byte[]> entries = new HashMap<>();
  /**
   * Modification time seen at the last load or save; zero forces a load on first access.
   */
  private volatile long lastModified = 0;
  /**
   * Set only between openStore and closeStore inside one public call, null otherwise.
   */
  private volatile RandomAccessFile raf;

  public FilePreferenceStore(File file) {
    this.file = file;
  }

  public synchronized byte[] readValue(String key) {
    try {
      openStore();
      reloadIfChanged();

      return entries.get(key);
    } finally {
      closeStore();
    }
  }

  public synchronized void writeValue(String key, byte[] value) {
    try {
      openStore();
      reloadIfChanged();

      entries.put(key, value);
      saveToFile();
    } finally {
      closeStore();
    }
  }

  private void openStore() {
    try {
      if (!file.exists()) {
        file.getParentFile().mkdirs();
        file.createNewFile();
      }

      raf = new RandomAccessFile(file, "rw");

      while (true) {
        try {
          // Blocks until an exclusive lock on the whole file is held; closing the file in
          // closeStore releases it.
          raf.getChannel().lock();
          break;

        } catch (OverlappingFileLockException e) {
          // The exception means this JVM already holds an overlapping lock, so the thread yields
          // and tries again.
          Thread.yield();
        }
      }

      // An empty file, whether new or truncated after a failed read, drops any cached entries.
      if (raf.length() == 0) {
        entries.clear();
      }

    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }

  private void closeStore() {
    IOUtils.closeQuietly(raf);
    raf = null;
  }

  private void reloadIfChanged() {
    // Reloads only when the file is newer than the last load or save; otherwise the cached map is
    // reused.
    if (file.lastModified() > lastModified) {
      try {
        byte[] data = new byte[(int) raf.length()];
        raf.readFully(data);

        entries = deserialize(data);
        lastModified = file.lastModified();

      } catch (IOException e) {
        throw new XRebelFatalException(e);
      }
    }
  }

  private void saveToFile() {
    try {
      byte[] data = serialize(entries);
      // Setting the length first drops leftover bytes when the new data is shorter than the old.
      raf.setLength(data.length);
      raf.seek(0);
      raf.write(data);
      file.setLastModified(file.lastModified() + 1000); // make sure the modification time moves forward
      // Recording the new time stops this instance from reloading its own write.
      this.lastModified = file.lastModified();

    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }

  private static byte[] serialize(Map<String, byte[]> entries) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(4);
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
      if (entry.getValue() == null) { // can't store null values
        continue;
      }

      // add key
      byte[] k = entry.getKey().getBytes(charset);
      // Each record is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length and
      // the value; key "a" with value {7} becomes 00 00 00 01 61 00 00 00 01 07.
      buf.clear();
      buf.putInt(k.length);
      os.write(buf.array());
      os.write(k);

      // add value
      byte[] v = entry.getValue();
      buf.clear();
      buf.putInt(v.length);
      os.write(buf.array());
      os.write(v);
    }

    if (os.size() == 0) {
      return new byte[0]; // smaller than the zip structure
    }

    ByteArrayOutputStream res = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(res);
    dos.write(os.toByteArray());
    // Closing the deflater finishes the compressed stream so res holds all of it.
    dos.close();
    return res.toByteArray();
  }

  private Map<String, byte[]> deserialize(byte[] b) {
    Map<String, byte[]> res = new HashMap<>();
    if (b.length == 0) {
      return res; // smaller than the zip structure
    }

    try {
      InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(b));
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      IOUtils.copy(iis, os);
      ByteBuffer bis = ByteBuffer.wrap(os.toByteArray());
      while (bis.hasRemaining()) {
        byte[] k = new byte[bis.getInt()];
        bis.get(k);
        byte[] v = new byte[bis.getInt()];
        bis.get(v);
        res.put(new String(k, charset), v);
      }
    } catch (IOException e) {
      // A corrupt file is truncated to empty so the next open starts afresh; entries read before
      // the failure are still returned.
      log.error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e2) {
        log.error("Failed to revert file: ", e2);
      }
    }

    return res;
  }
}
