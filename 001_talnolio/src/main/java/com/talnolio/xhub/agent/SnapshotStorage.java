/*
 * Lazily creates one temporary directory for snapshot files, marks it deleteOnExit, and hands out
 * uniquely named files inside it. postInit creates the directory at startup; if it has not run
 * yet, the first createFile creates it instead.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.PostInitCoreModule;

import java.io.File;
import java.io.IOException;

/**
 * The temp folder the snapshot files are written to before delivery; made once the agent is up.
 */
@Singleton
public class SnapshotStorage implements PostInitCoreModule {
  private static final Logger log = LoggerFactory.getLogger("SnapshotStorage");

  private final TempFileFactory tempFileFactory;
  /**
   * Written only under the lock in getDirectory.
   */
  private volatile File directory;

  @Inject
  public SnapshotStorage(AgentConfig options, RebelConfiguration configuration) {
    this.tempFileFactory = new TempFileFactory(options, configuration);
  }

  @Override
  public void postInit() {
    getDirectory();
  }

  /**
   * Synchronized so that concurrent first calls create only one directory.
   */
  private synchronized File getDirectory() {
    if (directory == null) {
      directory = tempFileFactory.createTempFile("qrebel-snapshots-");
      // deleteOnExit removes a directory only if it is empty when the JVM exits.
      directory.deleteOnExit();
      log.debug("Snapshots are written to {}", directory);
    }
    return directory;
  }

  /**
   * A new empty file for one snapshot.
   */
  public File createFile(String name) throws IOException {
    // createTempFile puts a random part between prefix and suffix, so two events with the same id
    // still get separate files.
    return File.createTempFile(name + "-", ".json.gz", getDirectory());
  }
}
