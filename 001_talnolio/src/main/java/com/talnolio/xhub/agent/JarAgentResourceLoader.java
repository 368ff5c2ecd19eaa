/*
 * Loads agent resources straight from the agent jar. It builds "jar:" URLs for entries that exist
 * and returns null for anything missing or unreadable, so callers never get an exception.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;

public class JarAgentResourceLoader
  implements AgentResourceLoader
{
  private final String baseUrl;
  private final JarFile jarFile;
  
  public JarAgentResourceLoader(File agentJar)
    throws IOException
  {
    // Example: for a file agent.jar the base is "jar:" + its file URI + "!/", and a path is
    // appended to it directly.
    baseUrl = ("jar:" + agentJar.toURI() + "!/");
    // The jar stays open for the loader's lifetime so each lookup checks entries without reopening
    // the file.
    jarFile = new JarFile(agentJar);
  }
  
  @Override
  public URL getAgentResource(String path)
  {
    // Checking the entry first means a missing path yields null instead of a URL that fails later
    // when opened.
    if (jarFile.getEntry(path) == null) {
      return null;
    }
    String fullUrl = baseUrl + path;
    try {
      return new URL(fullUrl);
    } catch (MalformedURLException e) {
      LoggerFactory.getLogger("Agent Resource Loader").error("Invalid agent resource url: {}", fullUrl, e);
    }
    return null;
  }
  
  @Override
  public InputStream getAgentResourceAsStream(String path)
  {
    try
    {
      // Each call opens a new stream the caller must close; a missing entry or an IOException both
      // yield null.
      URL resource = getAgentResource(path);
      if (resource == null) {
        return null;
      }
      return resource.openStream();
    } catch (IOException e) {
      LoggerFactory.getLogger("Agent Resource Loader").error("Tried to find resource missing from agent: {}", path, e);
    }
    return null;
  }
}
