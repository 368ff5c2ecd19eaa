/*
 * Copies agent resources into temporary storage and loads module classes from them.
 * extractAgentResource returns a file URL for a resource and extracts it only when the target file
 * does not exist yet. loadModule adds such a URL to a DependentModuleClassLoader before
 * instantiating the named class.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class ModuleFiles {

  private static final Logger log = LoggerFactory.getLogger("Module Loader");
  private static final Random random = new Random();

  public static URL extractAgentResource(String path, TemporaryStorageProvider storageProvider) {

    File resourceFile = storageProvider.getTemporaryFile(path);
    FileOutputStream out = null;
    InputStream in = null;

    try {
      // An existing file is reused as it is, and its contents are never compared with the
      // resource.
      if (!resourceFile.exists()) {
        File dir = resourceFile.getParentFile();
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from being treated as a failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
          throw new XRebelFatalException("Failed to create directory " + dir);
        }

        // The copy goes to a sibling with a random non-negative suffix, for example Foo.jar.12345,
        // and is renamed to the target name only after it has been written and closed.
        File toWrite = new File(resourceFile.getAbsolutePath() + "." + random.nextInt(Integer.MAX_VALUE));
        out = new FileOutputStream(toWrite);
        in = AgentLocator.getResourceLoader().getAgentResourceAsStream(path);

        IOUtils.copy(in, out);
        out.close();
        log.trace("Created: {}", toWrite);
        // A failed rename is only logged, and the URL of the target name is still returned.
        if (!toWrite.renameTo(resourceFile)) {
          log.info("Could not rename {} to {}", toWrite, resourceFile);
        } else {
          log.trace("Renamed {} to {}", toWrite, resourceFile);
        }
      } else {
        log.trace("Reusing file {}", resourceFile);
      }
      return resourceFile.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new XRebelFatalException(e);
    } catch (FileNotFoundException e) {
      throw new XRebelFatalException(e);
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    } finally {
      // Closes the input stream, and the output stream when an exception skips the close above.
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T extends CoreModule> DependentModule<T> loadModule(URL resourceUrl, String moduleClassName, DependentModuleClassLoader cl)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    cl.addURL(resourceUrl);
    // Uses the no-argument constructor; the cast to DependentModule is checked at runtime, but the
    // type argument T is not.
    return (DependentModule<T>) cl.loadClass(moduleClassName).newInstance();
  }
}
