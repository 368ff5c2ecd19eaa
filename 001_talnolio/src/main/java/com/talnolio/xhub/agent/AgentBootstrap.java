/*
 * Prepares and starts the agent from premain. The constructor builds the runtime and decides
 * whether the agent runs standalone. It does so by comparing the given jar with the path
 * AgentLocator already knows. If standalone, it points AgentLocator at that jar. start then
 * enables JDK 9 support, builds the configuration module and the Guice context, and injects every
 * plugin module. It prints the banner only after all of that succeeds. Any failure in start is
 * reported on the console instead of propagating, so the constructor must run first and start is
 * the only entry that creates modules.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.CreationException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.logging.EarlyLogger;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Arrays;

public class AgentBootstrap {
  private final Instrumentation instrumentation;
  private final XRebelRuntime runtime;
  private final boolean standalone;
  
  public AgentBootstrap(Instrumentation instrumentation, File javaAgentJar)
  {
    this.instrumentation = instrumentation;
    this.runtime = new QRebelRuntime();
    
    // File.equals compares abstract path names, so two different path strings for the same jar
    // also count as standalone.
    this.standalone = !javaAgentJar.equals(AgentLocator.getJarPath());
    if (this.standalone) {
      // An IOException can only come from opening the jar for the resource loader; it is logged,
      // the jar file set just before it stays in place, and the constructor returns normally.
      try
      {
        AgentLocator.setJarFile(javaAgentJar);
        AgentLocator.setResourceLoader(new JarAgentResourceLoader(javaAgentJar));
        
        SystemClassLoaderAgentResourceLoader systemClassLoaderAgentResourceLoader = new SystemClassLoaderAgentResourceLoader();
        
        // When the bootstrap class resolves through the system class loader to a jar, that jar's
        // parent directory becomes the agent directory; if the URL is null or yields no file, the
        // directory is left as it was.
        URL agentBootstrapPremainUrl = systemClassLoaderAgentResourceLoader.getAgentResource("com/talnolio/xhub/agent/BootstrapPremain.class");
        if (agentBootstrapPremainUrl != null)
        {
          File bootstrapPremainJar = AgentLocator.getFileFromJarUrl(agentBootstrapPremainUrl);
          if (bootstrapPremainJar != null) {
            AgentLocator.setJarDir(bootstrapPremainJar.getParentFile());
          }
        } } catch (IOException e) { EarlyLogger.getInstance().error("Failed to create agent resource loader", e);
      }
    }
  }
  
  public void start() {
    LoggingStreams loggingStreams = LoggingStreams.createDefault();
    
    // Runs before any module is created, so it is in place while configuration and injection
    // happen below.
    Jdk9SupportInitializer.initJdk9Support(this.instrumentation, loggingStreams);
    try
    {
      try {
        // RebelModule reads configuration in its constructor and may throw
        // MissingPropertyException here, before any injector exists.
        RebelModule rebelModule = new RebelModule(this.runtime, loggingStreams);
        AgentGuiceModule module = new AgentGuiceModule(this.instrumentation, this.runtime, loggingStreams, rebelModule);
        PluginInjector pluginInjector = new PluginInjector(this.standalone);
        pluginInjector.injectPlugins(module);
        
        // Reached only when injection finished without throwing, so the banner means the agent
        // started.
        module.consoleLogger.printBanner();
      } catch (CreationException e) { if ((e.getCause() instanceof Exception)) {
          // Guice wraps errors raised while building the injector; rethrowing an Exception cause
          // lets the outer catches match it by type, e.g. a MissingPropertyException, while any
          // other cause rethrows the wrapper unchanged.
          throw ((Exception)e.getCause());
        }
        throw e;
      }
      Logger logger = LoggerFactory.getLogger("QRebel");
      // The guard avoids copying the full loaded-class array into a list unless trace logging is
      // on.
      if (logger.isTraceEnabled()) {
        logger.trace("All loaded classes at the end of premain: {}", Arrays.asList(this.instrumentation.getAllLoadedClasses()));
      }
    }
    catch (MissingPropertyException e) {
      reportConfigError(e, new StandardConsoleLogger(loggingStreams, "QRebel: "));
    } catch (Throwable e) {
      // Errors too (e.g. a class missing from the jar): one escaping premain would abort the JVM.
      reportFailure(e, new StandardConsoleLogger(loggingStreams, "QRebel: "));
    }
  }
  
  /**
   * Frames the message in blank and exclamation-mark lines, then logs the throwable itself; a null
   * message prints as " null" through string concatenation.
   */
  private void reportFailure(Throwable exception, ConsoleLogger console) {
    console.showError("");
    console.showError("");
    console.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    console.showError("");
    console.showError(" Failed to initialize the QRebel agent! ");
    console.showError("");
    console.showError(" " + exception.getMessage());
    console.showError("");
    console.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    console.showError("");
    console.showError("");
    console.showError("Failed to initialize the agent", exception);
  }
  
  /**
   * Same frame as reportFailure, but only the message is shown, since the cause is a known missing
   * setting rather than a crash.
   */
  private void reportConfigError(MissingPropertyException exception, ConsoleLogger console) {
    console.showError("");
    console.showError("");
    console.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    console.showError("");
    console.showError(" Missing required QRebel configuration property. The agent will be disabled! ");
    console.showError("");
    console.showError(" " + exception.getMessage());
    console.showError("");
    console.showError("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    console.showError("");
    console.showError("");
  }
}
