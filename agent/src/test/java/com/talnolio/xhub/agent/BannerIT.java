/*
 * Checks the built agent jar from outside: one test runs it with java -jar and matches the banner
 * against two version properties of the test JVM; the other opens it as a zip and checks which
 * entries it holds.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.junit.Test;

/** `java -jar <agent jar>` prints the banner with the manifest's version. */
public class BannerIT {

  @Test
  public void printsBannerWithManifestVersion() throws Exception {
    Process p = new ProcessBuilder(AgentRun.JAVA, "-jar", AgentRun.AGENT_JAR.toString())
        .redirectErrorStream(true).start();
    String out;
    // All output is read before waitFor, so the child cannot block on a full pipe while the test
    // waits for it to exit.
    try (InputStream in = p.getInputStream()) {
      out = new String(AgentRun.readAll(in), StandardCharsets.UTF_8);
    }
    assertEquals(out, 0, p.waitFor());
    String spec = System.getProperty("agent.specification.version");
    String impl = System.getProperty("agent.implementation.version");
    assertTrue(out, out.contains(" QRebel Agent " + spec + " (" + impl + ")"));
  }

  @Test
  public void jarHoldsRelocatedLibrariesAndNoLoosePluginClass() throws Exception {
    try (JarFile jar = new JarFile(System.getProperty("agent.jar"))) {
      assertTrue(jar.getEntry("com/talnolio/xhub/agent/bundled/com/google/inject/Guice.class") != null);
      assertTrue(jar.getEntry("com/talnolio/xhub/agent/bundled/javassist/ClassPool.class") != null);
      // The libraries must exist only under the relocated prefix, with no copy at their own
      // package paths.
      assertEquals(null, jar.getEntry("com/google/inject/Guice.class"));
      assertEquals(null, jar.getEntry("com/talnolio/xhub/agent/jersey/JerseyMappingDiscoverer.class"));
      assertEquals(null, jar.getEntry("com/talnolio/xrebel/io/mongodb/MongoDBPlugin.class"));
      // The plugin's classes are not loose in the jar; they ship inside this nested jar.
      ZipEntry plugin = jar.getEntry("xhub-plugin-jersey.jar");
      assertTrue(plugin != null);
    }
  }
}
