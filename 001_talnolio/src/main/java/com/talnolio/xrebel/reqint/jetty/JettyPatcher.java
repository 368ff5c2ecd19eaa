package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.jetty.spark.GzipUtilsCBP;
import com.talnolio.xrebel.reqint.jetty.spark.HandlerCBP;

/**
 * Jetty (7 and later from its Server, 5 and 6 from the ServletHandler) and the Spark framework,
 * which runs on an embedded Jetty.
 */
public class JettyPatcher implements ServletContainerPatcher {
  @Override
  public void patch(RebelConfiguration conf, BoottimeServices bootTimeServices) {
    // Content-Length of files served by the DefaultServlet is only needed for response injection.
    if (conf.responseInjectionEnabled) {
      bootTimeServices.addClassInstrumentation("org.eclipse.jetty.servlet.DefaultServlet", new JettySendDataMethodCBP());
      bootTimeServices.addClassInstrumentation("spark.utils.GzipUtils", new GzipUtilsCBP());
    }
    bootTimeServices.addClassInstrumentation("org.eclipse.jetty.server.Server", new ServerCBP());
    bootTimeServices.addClassInstrumentation("org.mortbay.jetty.servlet.ServletHandler", new JettyServletHandlerCBP());

    bootTimeServices.addClassInstrumentation("spark.embeddedserver.jetty.JettyHandler", new HandlerCBP());
  }
}
