/*
 * Writes each snapshot as <id>.json, placing global snapshots directly in the storage directory
 * and others in a subdirectory named after the snapshot. The sink never expires, so
 * SnapshotDelivery never asks for a config renewal while it is in use.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class FileSnapshotSink implements SnapshotSink {

  private final File storageDir;

  public FileSnapshotSink(File storageDir) {
    this.storageDir = storageDir;
  }

  @Override
  public boolean isExpired() {
    return false;
  }

  @Override
  public void write(SnapshotEvent event) throws IOException {
    File dir;

    if (event.snapshot.isGlobal()) {
      dir = storageDir;
    }
    else {
      dir = new File(storageDir, event.snapshot.name.toString());
    }

    SnapshotFile snapshotFile = event.fileSupplier.getFile();
    File file = new File(dir, event.snapshot.id + ".json");

    // Temporary files are gzip-compressed, so they are unpacked while being copied; other files
    // are copied byte for byte. Only this branch calls mkdirs.
    if (snapshotFile.temporary) {
      dir.mkdirs();

      try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(snapshotFile.file));
           FileOutputStream out = new FileOutputStream(file)) {
        IOUtils.copy(in, out);
      }
    }
    else {
      FileUtils.copyFile(snapshotFile.file, file);
    }
  }
}
