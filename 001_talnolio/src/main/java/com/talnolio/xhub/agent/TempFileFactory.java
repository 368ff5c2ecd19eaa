/*
 * Creates uniquely named working directories under a chosen temp root. The root is the configured
 * tmpDir, else the java.io.tmpdir property, else a snapshots folder in the home directory.
 * Creation fails loudly instead of returning a directory that was not made.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;
import java.util.Random;

public class TempFileFactory
{
  private final AgentConfig options;
  private final RebelConfiguration configuration;
  
  public TempFileFactory(AgentConfig options, RebelConfiguration configuration)
  {
    this.options = options;
    this.configuration = configuration;
  }
  
  public File createTempFile(String append)
  {
    // The name is append, then the current millis, a dash and a non-negative random int; e.g.
    // append "snap" at 1000 ms with 42 gives "snap1000-42".
    File tmpdir = new File(getTempDirectory(), append + System.currentTimeMillis() + "-" + Math.abs(new Random().nextInt()));
    
    boolean success = ((Boolean)Privileged.runPrivileged(MkdirsAction.createAction(tmpdir))).booleanValue();
    // mkdirs also returns false when the directory already exists, so a name collision fails the
    // same way as an unwritable root.
    if (!success) {
      throw new IllegalStateException("Unable to write to temp directory '" + append + "'. Use -Dqrebel.tmpdir= to provide a writeable directory.");
    }
    return tmpdir;
  }
  
  private String getTempDirectory()
  {
    String tmpdir = this.options.tmpDir;
    if (tmpdir == null) {
      tmpdir = SystemAccess.getProperty("java.io.tmpdir");
    }
    
    // Reached only when neither the option nor the system property is set.
    if (tmpdir == null)
    {
      tmpdir = new File(this.configuration.homeDir, "snapshots").getPath();
    }
    
    return tmpdir;
  }
}
