package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.loaders.LoaderApp;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Code in class loaders that see neither the application's class path nor, by default, the
 * agent's classes, run as a user runs it: a program under the agent (stand-in hub from stubs/hub)
 * packs a bundle (started in an embedded Felix or Equinox framework) or a JBoss Modules module
 * (loaded by a LocalModuleLoader) whose code calls a local HTTP server with an HttpURLConnection
 * inside a custom entry point of profiling-config.xml. The code is instrumented in its own loader
 * and still finds the agent: it runs with no NoClassDefFoundError, and the hub receives the custom
 * event holding the HTTP call.
 */
public class ClassLoaderIntegrationsIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("loaders-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void felixBundleCallIsReported() throws Exception {
    callIsReported("osgi", "org.apache.felix.framework.Felix", "bundle answered: 3 in stock (loaded by org.apache.felix.framework.BundleWiringImpl$BundleClassLoader)");
  }

  @Test
  public void equinoxBundleCallIsReported() throws Exception {
    callIsReported("osgi", "org.eclipse.osgi.launch.Equinox", "bundle answered: 3 in stock (loaded by org.eclipse.osgi.internal.loader.EquinoxClassLoader)");
  }

  @Test
  public void jbossModuleCallIsReported() throws Exception {
    callIsReported("jboss", "org.jboss.modules.Module", "module answered: 3 in stock (loaded by org.jboss.modules.ModuleClassLoader)");
  }

  private void callIsReported(String kind, String hostClass, String answer) throws Exception {
    Path home = run.directory("home");
    Files.write(home.resolve("profiling-config.xml"), ("<profilingConfig>\n"
        + "  <entryPoint class=\"example.loaders.StockCall\" method=\"ask\" setName=\"Stock call\"/>\n"
        + "</profilingConfig>\n").getBytes(StandardCharsets.UTF_8));
    run.startApplication(run.agentCommand("loaders-it", "-Duser.home=" + home, "-Dqrebel.metadata.path=" + home),
        AgentRun.classPathOf(LoaderApp.class.getName(), hostClass), LoaderApp.class.getName(), kind,
        run.directory("app").toString());
    run.waitForOutput("(?m)^done$", 120, "the " + kind + " code to run");
    String output = run.applicationOutput();
    assertTrue(output, output.contains(answer));
    assertFalse(output, output.contains("NoClassDefFoundError"));

    run.waitFor(() -> run.allSnapshots().contains("\"name\":\"Stock call\"") && run.allSnapshots().contains("/stock\""), 90,
        "the custom event with the HTTP call");
    String call = descriptionHolding(run.allSnapshots(), "/stock\"");
    assertTrue(call, call.contains("\"method\":\"GET\"") && call.contains("\"responseCode\":200"));
  }
}
