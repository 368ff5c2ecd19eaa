/*
 * Loads a Properties object from one file when called, packaged as a callable so the caller can
 * run it through a wrapper such as Privileged.callChecked. The stream is closed quietly on every
 * path, and an IOException reaches the caller unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

final class PropertiesFileLoader implements ThrowingCallable<Properties, IOException> {
  private final File propertiesFile;

  private PropertiesFileLoader(File propertiesFile) {
    this.propertiesFile = propertiesFile;
  }

  @Override
  public Properties call() throws IOException {
    BufferedInputStream inputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(propertiesFile));

      Properties loadedProperties = new Properties();
      loadedProperties.load(inputStream);

      return loadedProperties;
    }
    catch (IOException e) {
      // rethrow never returns; writing "throw" here only satisfies the compiler's flow checks.
      throw rethrow(e);
    }
    finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  public static ThrowingCallable<Properties, IOException> ofFile(File propertiesFile) {
    return new PropertiesFileLoader(propertiesFile);
  }

  // passes a checked exception on without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original exception object is thrown as is. The
    // RuntimeException return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }

}
