package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;

import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Where a setting comes from: a -D system property beats an environment variable, which beats the
 * properties file, which beats the defaults; at each level a qrebel. key beats its xrebel. form.
 * The settings are read as the agent reads them (RebelModule), in a child JVM that is given
 * environment variables.
 */
public class SettingsPrecedenceTest {

  @Test
  public void systemPropertyThenEnvironmentThenFileThenDefault() throws Exception {
    Path home = Files.createTempDirectory("settings");
    Files.write(home.resolve("qrebel-agent.properties"), Arrays.asList(
        "qrebel.app.name=fileQ",
        "xrebel.hub.app.version=fileX",
        "qrebel.app.build=fileQ",
        "xrebel.hub.app.id=fileX",
        "qrebel.app.id=fileQ",
        "qrebel.thread_pool_size=7"), StandardCharsets.UTF_8);

    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dqrebel.metadata.path=" + home,
        "-Dqrebel.auth_token=t",
        "-Dqrebel.app.name=sysQ",
        "-Dxrebel.hub.app.name=sysX",
        "-Dxrebel.hub.app.version=sysX",
        "-cp", codeSource(SettingsPrecedenceTest.class) + File.pathSeparator + codeSource(RebelModule.class)
            + File.pathSeparator + codeSource(Module.class),
        PrintSettings.class.getName()).redirectErrorStream(true);
    Map<String, String> env = pb.environment();
    env.keySet().removeIf(k -> k.startsWith("qrebel.") || k.startsWith("xrebel."));
    env.put("qrebel.app.name", "envQ");
    env.put("qrebel.app.version", "envQ");
    env.put("xrebel.hub.app.build", "envX");
    env.put("qrebel.app.build", "envQ");
    Process p = pb.start();
    String out;
    try (InputStream in = p.getInputStream()) {
      out = new String(readAll(in), StandardCharsets.UTF_8);
    }
    p.waitFor(60, TimeUnit.SECONDS);

    assertEquals(out, "name=sysQ version=sysX build=envQ id=fileQ threads=7 asyncTimeoutMillis=30000 catchall=Untitled",
        lastLine(out));
  }

  /** Runs in the child JVM: reads the settings as the agent does and prints them on one line. */
  public static final class PrintSettings {
    public static void main(String[] args) throws Exception {
      RebelModule settings = new RebelModule(new QRebelRuntime(), LoggingStreams.createDefault());
      AgentConfig hub = settings.agentConfig;
      System.out.println("name=" + hub.appInfo.name + " version=" + hub.appInfo.version + " build=" + hub.appInfo.build
          + " id=" + hub.appInfo.id + " threads=" + settings.rebelConfiguration.executorThreadCount
          + " asyncTimeoutMillis=" + settings.rebelConfiguration.asyncTimeoutMillis
          + " catchall=" + hub.catchallAppName);
    }
  }

  private static String codeSource(Class<?> c) throws Exception {
    return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  private static String lastLine(String out) {
    String[] lines = out.trim().split("\\R");
    return lines[lines.length - 1];
  }

  private static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
