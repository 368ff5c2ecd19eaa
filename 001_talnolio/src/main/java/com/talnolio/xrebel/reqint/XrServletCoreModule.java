package com.talnolio.xrebel.reqint;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes the containers' own request, response and servlet context classes implement the Xr views
 * that the patched request handling passes on (RequestIntegrationImpl ignores other objects).
 */
@Singleton
public class XrServletCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Tomcat: the valves pass the connector request and response; the request init event passes
    // the request facade; the context is handed out as its facade
    services.addClassInstrumentation("org.apache.catalina.connector.Request", new XrHttpServletRequestCBP());
    services.addClassInstrumentation("org.apache.catalina.connector.RequestFacade", new XrHttpServletRequestCBP());
    services.addClassInstrumentation("org.apache.catalina.connector.Response", new XrHttpServletResponseCBP());
    services.addClassInstrumentation("org.apache.catalina.core.ApplicationContext", new InterfaceAddingCBP(XrServletContext.class));
    services.addClassInstrumentation("org.apache.catalina.core.ApplicationContextFacade", new InterfaceAddingCBP(XrServletContext.class));

    // Jetty: the server passes its own request and response
    services.addClassInstrumentation("org.eclipse.jetty.server.Request", new XrHttpServletRequestCBP());
    services.addClassInstrumentation("org.eclipse.jetty.server.Response", new XrHttpServletResponseCBP());

    // Resin and WebSphere: the patched Invocation / WebApp / CacheServletWrapper cast their web
    // application to XrServletContext (their request and response: ResinPatcher, WebspherePatcher)
    services.addClassInstrumentation("com.caucho.server.webapp.WebApp", new InterfaceAddingCBP(XrServletContext.class));
    services.addClassInstrumentation("com.ibm.ws.webcontainer.webapp.WebApp", new InterfaceAddingCBP(XrServletContext.class));
  }
}
