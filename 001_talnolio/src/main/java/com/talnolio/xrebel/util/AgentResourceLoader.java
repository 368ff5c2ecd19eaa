package com.talnolio.xrebel.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Finds resources of the agent itself (classes, bundled files, plug-in jars), wherever the agent
 * was loaded from. Both methods give null for a missing resource.
 */
public interface AgentResourceLoader {

  URL getAgentResource(String path);

  InputStream getAgentResourceAsStream(String path);
}
