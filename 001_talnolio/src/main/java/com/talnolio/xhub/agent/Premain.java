/*
 * Java agent entry point that runs before main. It refuses a second load and appends the agent's
 * own jar to the bootstrap class loader search. It then disables the bundled line-number registry
 * and passes the arguments, the Instrumentation and the jar location to the agent initializer. If
 * locating or opening the jar fails, it prints a banner and a stack trace to stderr and stops
 * without initializing.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.bytecode.LineNumberRegistryFactory;
import com.talnolio.xhub.agent.rpi.AgentInitializerProxy;
import com.talnolio.xrebel.AgentLocator;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class Premain {

  /**
   * Static flag set by the first premain call, so a repeated -javaagent entry finds it already
   * true.
   */
  private static boolean initialized = false;

  public static void premain(String agentArgs, Instrumentation inst) {
    if (checkAndMarkLoaded()) {
      return;
    }

    File agentJar = null;
    try {
      agentJar = AgentLocator.getJarPath();

      JarFile bootstrapJar = new JarFile(agentJar);
      inst.appendToBootstrapClassLoaderSearch(bootstrapJar);
    }
    catch (Exception e) {
      // agentJar stays null if getJarPath itself threw, hence the placeholder.
      String agentJarPath = agentJar != null ? agentJar.toString() : "<unknown>";
      reportFailure(agentJarPath, e);
      return;
    }

    LineNumberRegistryFactory.disable();
    AgentInitializerProxy.initializeAgent(agentArgs, inst, agentJar);
  }

  public static boolean checkAndMarkLoaded() {
    if (initialized) {
      System.err.println("");
      System.err.println(" You have multiple '" + AgentLocator.getJarPath() + "'s as -javaagent in your server startup script");
      System.err.println("");
      return true;
    }
    initialized = true;
    return false;
  }

  private static void reportFailure(String agentJarPath, Exception e) {
    System.err.println("");
    System.err.println("");
    System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    System.err.println("");
    System.err.println(" Failed to add the QRebel agent at " + agentJarPath + " to classpath! ");
    System.err.println("");
    System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    System.err.println("");
    System.err.println("");
    e.printStackTrace(System.err);
  }
}
