package com.talnolio.xrebel.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Looks agent resources up on the system class path, where the -javaagent jar is found before it is
 * appended to the bootstrap search path.
 */
public class SystemClassLoaderAgentResourceLoader implements AgentResourceLoader {

  @Override
  public URL getAgentResource(String path) {
    return ClassLoader.getSystemResource(path);
  }

  @Override
  public InputStream getAgentResourceAsStream(String path) {
    return ClassLoader.getSystemResourceAsStream(path);
  }
}
