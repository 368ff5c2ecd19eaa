package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * Every plug-in jar the agent carries activates in a class loader of the application that itself
 * holds the plug-in's trigger class, when that loader defines a class: one loader per library
 * (Jersey, RESTEasy, the servlet API, Spring MVC, Struts 2, the MongoDB 2 and 3 drivers); a loader
 * without any trigger gets nothing. The servlet mapping plug-in is switched on here. The libraries
 * are copied by the build into trigger-libraries/&lt;folder&gt;; the application's own class path
 * holds only the test classes.
 */
public class PluginLoadingIT {

  /** Per folder of trigger-libraries: the trigger class loaded, then the plug-in classes expected. */
  private static final Map<String, List<String>> LIBRARIES = new LinkedHashMap<>();

  static {
    LIBRARIES.put("jersey", Arrays.asList("org.glassfish.jersey.server.model.ResourceMethodInvoker",
        "com.talnolio.xhub.agent.jersey.JerseyMappingDiscoverer"));
    LIBRARIES.put("resteasy", Arrays.asList("org.jboss.resteasy.core.ResourceMethodInvoker",
        "com.talnolio.xhub.agent.resteasy.RESTEasyMappingDiscoverer"));
    LIBRARIES.put("servlet", Arrays.asList("javax.servlet.http.HttpServlet",
        "com.talnolio.xhub.agent.servlet.ServletMappingDiscoverer", "com.talnolio.xrebel.sdk.servlet.ServletPlugin"));
    LIBRARIES.put("spring-mvc", Arrays.asList("org.springframework.web.servlet.mvc.Controller",
        "com.talnolio.xhub.agent.springmvc.SpringMvcMappingDiscoverer"));
    LIBRARIES.put("struts", Arrays.asList("com.opensymphony.xwork2.DefaultActionInvocation",
        "com.talnolio.xhub.agent.struts.StrutsMappingDiscoverer"));
    LIBRARIES.put("mongodb2", Arrays.asList("com.mongodb.util.JSONSerializers",
        "com.talnolio.xrebel.io.mongodb.MongoDBPlugin"));
    LIBRARIES.put("mongodb3", Arrays.asList("com.mongodb.client.MongoCollection",
        "com.talnolio.xrebel.mongodb3.dependent.MongoDB3Plugin"));
  }

  /**
   * The application run under the agent: for each "folder=trigger class" argument after the first
   * (the libraries' folder) a loader over that folder's jars defines its first class (Marker, as a
   * web application's loader defines its own classes before the library's) and then the trigger
   * class; then a loader without any trigger defines Marker.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      for (int i = 1; i < args.length; i++) {
        String[] folderAndTrigger = args[i].split("=");
        List<URL> jars = new ArrayList<>();
        for (File jar : new File(args[0], folderAndTrigger[0]).listFiles()) {
          jars.add(jar.toURI().toURL());
        }
        LibraryLoader loader = new LibraryLoader(jars.toArray(new URL[0]));
        System.out.println("LOADER " + folderAndTrigger[0] + " @" + Integer.toHexString(System.identityHashCode(loader)));
        loader.defineMarker();
        Class.forName(folderAndTrigger[1], false, loader);
      }
      File testClasses = new File(Marker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      URLClassLoader without = new URLClassLoader(new URL[] {testClasses.toURI().toURL()}, null);
      System.out.println("WITHOUT @" + Integer.toHexString(System.identityHashCode(without)));
      Class.forName(Marker.class.getName(), true, without);
      System.out.println("APP DONE");
      System.exit(0);
    }
  }

  public static class Marker {
  }

  /** A loader over a library's jars, below the application's loader, that can define Marker itself. */
  static final class LibraryLoader extends URLClassLoader {
    LibraryLoader(URL[] jars) {
      super(jars, ClassLoader.getSystemClassLoader());
    }

    void defineMarker() throws IOException {
      try (InputStream in = getResourceAsStream(Marker.class.getName().replace('.', '/') + ".class")) {
        byte[] bytes = AgentRun.readAll(in);
        defineClass(Marker.class.getName(), bytes, 0, bytes.length);
      }
    }
  }

  @Test
  public void eachPluginActivatesOnlyInLoaderHoldingItsTriggerClass() throws Exception {
    File work = Files.createTempDirectory("plugin-loading").toFile();
    File testClasses = new File(PluginLoadingIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());

    List<String> cmd = new ArrayList<String>();
    cmd.add(AgentRun.JAVA);
    cmd.add("-javaagent:" + AgentRun.AGENT_JAR.toAbsolutePath());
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
    cmd.add(System.getProperty("trigger.libraries"));
    for (Map.Entry<String, List<String>> library : LIBRARIES.entrySet()) {
      cmd.add(library.getKey() + "=" + library.getValue().get(0));
    }

    Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
    String out;
    try (InputStream in = p.getInputStream()) {
      out = new String(AgentRun.readAll(in), StandardCharsets.UTF_8);
    }
    assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(out, 0, p.exitValue());
    assertTrue(out, out.contains("APP DONE"));

    String logs = out + allText(work);
    List<String> activations = new ArrayList<>();
    for (String line : logs.split("\r?\n")) {
      if (line.contains("Activated module")) {
        activations.add(line);
      }
    }
    for (Map.Entry<String, List<String>> library : LIBRARIES.entrySet()) {
      Pattern inLoader = loader(out, "LOADER " + library.getKey() + " (@\\w+)");
      for (String plugin : library.getValue().subList(1, library.getValue().size())) {
        boolean activated = false;
        for (String line : activations) {
          activated |= line.contains(plugin) && inLoader.matcher(line).find();
        }
        assertTrue(plugin + " not activated in the " + library.getKey() + " loader:\n" + logs, activated);
      }
    }
    Pattern inWithout = loader(out, "WITHOUT (@\\w+)");
    for (String line : activations) {
      assertFalse(line, inWithout.matcher(line).find());
    }
  }

  /** Matches the loader's identity (as the application printed it) in a log line. */
  private static Pattern loader(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(text, m.find());
    return Pattern.compile(Pattern.quote(m.group(1)) + "(?![0-9a-f])");
  }

  private static File mkdir(File dir) {
    dir.mkdirs();
    return dir;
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
}
