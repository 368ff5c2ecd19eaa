package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

/**
 * Provides a temporary directory per runtime session.
 */
@Singleton
public class TemporarySessionStorage implements TemporaryStorageProvider {

  private final File baseDir;
  private final File sessionDir;
  
  @Inject
  public TemporarySessionStorage(XRebelRuntime runtime, RebelConfiguration cfg) {
    // If the system temp directory is not writable, the "temp" folder under the data directory is
    // used.
    File maybeTempDirectory = new File(SystemAccess.getProperty("java.io.tmpdir"));
    if (!maybeTempDirectory.canWrite()) {
      // cannot write at all to the directory we get, strange, but using data directory in this case
      maybeTempDirectory = new File(cfg.dataDirectory, "temp");
    }

    // Layout is tmp/xrebel/vendor-description; vendor "v" and description "d" give tmp/xrebel/v-d.
    String sessionId = runtime.getVendor() + "-" + runtime.getDescription();
    File temporaryFS = new File(maybeTempDirectory, "xrebel");
    File sessionRoot = new File(temporaryFS, sessionId);
    // mkdirs returns false for an existing directory too, so isDirectory accepts one already
    // there. The fallback path is not created here.
    if (!sessionRoot.mkdirs() && !sessionRoot.isDirectory()) {
      // the directory could not be created, fall back to the data directory
      maybeTempDirectory = new File(cfg.dataDirectory, "temp");
      temporaryFS = new File(maybeTempDirectory, "xrebel");
      sessionRoot = new File(temporaryFS, sessionId);
    }
    
    this.baseDir = temporaryFS;
    this.sessionDir = sessionRoot;
  }
  
  @Override
  public File getTemporaryFile(String name) {
    // Only builds the path; the file is not created.
    return new File(sessionDir, name);
  }
}
