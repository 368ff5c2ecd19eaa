/*
 * Privileged action that creates a directory and any missing parents, returning the mkdirs result
 * as a Boolean. That result is false if the directory already exists or cannot be created, and
 * TempFileFactory treats false as failure.
 */
package com.talnolio.xhub.agent;

import java.io.File;
import java.security.PrivilegedAction;

final class MkdirsAction
  implements PrivilegedAction
{
  private final File dir;
  
  private MkdirsAction(File dir)
  {
    this.dir = dir;
  }
  
  @Override
  public Object run()
  {
    return Boolean.valueOf(this.dir.mkdirs());
  }
  
  public static PrivilegedAction createAction(File dir) {
    return new MkdirsAction(dir);
  }
}
