/*
 * Reads system properties, environment variables and file attributes through `Privileged`, so each
 * read runs under whichever `PrivilegedRunner` is active rather than with the caller's
 * permissions.
 */
package com.talnolio.xhub.agent;

import java.io.File;
import java.util.Properties;

public class SystemAccess {
  public static Properties getProperties() {
    // `System.getProperties` returns the live system properties object, so changes made to it
    // affect the whole JVM.
    return Privileged.runPrivileged(System::getProperties);
  }

  public static String getProperty(final String name) {
    return Privileged.runPrivileged(() -> System.getProperty(name));
  }

  public static String getEnvironmentVariable(final String name) {
    return Privileged.runPrivileged(() -> System.getenv(name));
  }

  public static boolean isFile(final File file) {
    return Privileged.runPrivileged(file::isFile);
  }

  public static boolean isDirectory(final File file) {
    return Privileged.runPrivileged(file::isDirectory);
  }

  public static boolean canWrite(final File file) {
    return Privileged.runPrivileged(file::canWrite);
  }
}
