package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * A class loader of the application that itself holds the servlet API gets the plug-ins triggered
 * by it (xhub-plugin-servlet.jar, switched on here, and the servlet body plug-in) when it defines
 * its first class; a loader without it gets nothing. Needs javax.servlet-api on the test class
 * path; the application's own class path holds only the test classes.
 */
public class PluginLoadingIT {

  /** The application run under the agent: one loader with the servlet API, one without. */
  public static class App {
    public static void main(String[] args) throws Exception {
      URLClassLoader withTrigger = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ClassLoader.getSystemClassLoader());
      URLClassLoader without = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, null);
      System.out.println("WITH @" + Integer.toHexString(System.identityHashCode(withTrigger)));
      System.out.println("WITHOUT @" + Integer.toHexString(System.identityHashCode(without)));
      Class.forName("javax.servlet.http.HttpServlet", true, withTrigger);
      Class.forName(Marker.class.getName(), true, without);
      System.out.println("APP DONE");
      System.exit(0);
    }
  }

  public static class Marker {
  }

  @Test
  public void pluginActivatesOnlyInLoaderHoldingTriggerClass() throws Exception {
    File work = Files.createTempDirectory("plugin-loading").toFile();
    File servletApi = new File(javax.servlet.http.HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File testClasses = new File(PluginLoadingIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());

    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-javaagent:" + new File(System.getProperty("agent.jar")).getAbsolutePath());
    cmd.add("-Dqrebel.auth_token=plugin-loading-test");
    cmd.add("-Dqrebel.api.url=https://local.hub.example:9/rest/agent-api");
    cmd.add("-Dqrebel.check_certificates=false");
    cmd.add("-Dqrebel.shutdown_delivery_timeout.sec=1");
    cmd.add("-Dxrebel.request-mappings.servlet=true");
    // a fresh home (agent log, settings) and temp folder (extracted plug-in jars) for this run
    cmd.add("-Duser.home=" + new File(work, "home").getPath());
    cmd.add("-Djava.io.tmpdir=" + mkdir(new File(work, "tmp")).getPath());
    cmd.add("-cp");
    cmd.add(testClasses.getPath());
    cmd.add(App.class.getName());
    cmd.add(servletApi.getPath());
    cmd.add(testClasses.getPath());

    Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
    String out;
    try (InputStream in = p.getInputStream()) {
      out = new String(readAll(in), StandardCharsets.UTF_8);
    }
    assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(out, 0, p.exitValue());
    assertTrue(out, out.contains("APP DONE"));

    String withId = find(out, "WITH (@\\w+)");
    String withoutId = find(out, "WITHOUT (@\\w+)");
    String logs = out + allText(work);
    Pattern inWith = Pattern.compile(Pattern.quote(withId) + "(?![0-9a-f])");
    Pattern inWithout = Pattern.compile(Pattern.quote(withoutId) + "(?![0-9a-f])");
    boolean activated = false;
    for (String line : logs.split("\r?\n")) {
      if (line.contains("Activated module")) {
        activated |= inWith.matcher(line).find();
        assertFalse(line, inWithout.matcher(line).find());
      }
    }
    assertTrue(logs, activated);
  }

  private static File mkdir(File dir) {
    dir.mkdirs();
    return dir;
  }

  private static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(text, m.find());
    return m.group(1);
  }

  /** The text of every file the run wrote (the agent log among them), plug-in jars left out. */
  private static String allText(File dir) throws Exception {
    StringBuilder sb = new StringBuilder();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          sb.append(allText(f));
        } else if (!f.getName().contains(".jar")) {
          sb.append('\n').append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
      }
    }
    return sb.toString();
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
