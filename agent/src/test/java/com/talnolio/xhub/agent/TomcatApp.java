package com.talnolio.xhub.agent;

import javax.servlet.Servlet;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * The application of the integration tests: embedded Tomcat 9 on a free port with servlets, each
 * named after its mapping, which prints "listening on <port>" once started.
 */
public final class TomcatApp {

  /** Arguments: the base folder, the milliseconds to serve, then each servlet's class name and its mapping. */
  public static void main(String[] args) throws Exception {
    Object[] servlets = new Object[args.length - 2];
    for (int i = 0; i < servlets.length; i += 2) {
      servlets[i] = Class.forName(args[i + 2]).getDeclaredConstructor().newInstance();
      servlets[i + 1] = args[i + 3];
    }
    serve(args[0], args[1], servlets);
  }

  /** Tomcat with the servlets (each followed by its mapping) for the given milliseconds, then stopped. */
  static void serve(String baseDir, String milliseconds, Object... servletsAndMappings) throws Exception {
    Tomcat tomcat = start(baseDir, servletsAndMappings);
    Thread.sleep(Long.parseLong(milliseconds));
    tomcat.stop();
  }

  /** Tomcat in the base folder with the servlets (each followed by its mapping), started. */
  static Tomcat start(String baseDir, Object... servletsAndMappings) throws LifecycleException {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(baseDir);
    tomcat.setPort(0);
    tomcat.getConnector();
    Context context = tomcat.addContext("", null);
    for (int i = 0; i < servletsAndMappings.length; i += 2) {
      String mapping = (String) servletsAndMappings[i + 1];
      String name = mapping.replaceAll("[/*]", "");
      Tomcat.addServlet(context, name, (Servlet) servletsAndMappings[i]);
      context.addServletMappingDecoded(mapping, name);
    }
    tomcat.start();
    System.out.println("listening on " + tomcat.getConnector().getLocalPort());
    return tomcat;
  }
}
