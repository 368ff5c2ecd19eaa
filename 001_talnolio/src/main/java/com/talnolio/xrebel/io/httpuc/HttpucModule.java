/*
 * Core module that, at boot, registers instrumentation processors for the JDK's internal
 * HttpURLConnection and its nested input and output stream classes, and for WebLogic's HTTP and
 * HTTPS connection classes by name. The remote-events plugin flag is read once and passed to the
 * three connection-level processors, not to the stream processors. getOrder returns 2 as this
 * module's place among ordered core modules.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xhub.agent.ConnectHttpProcessor;
import com.talnolio.xhub.agent.HttpClientProcessor;
import com.talnolio.xhub.agent.HttpInputStreamProcessor;
import com.talnolio.xhub.agent.HttpOutputStreamProcessor;
import com.talnolio.xhub.agent.WeblogicHttpProcessor;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

@Singleton
public class HttpucModule implements OrderedCoreModule {

  private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());

  private final PluginEnablement pluginRegistry;

  @Inject
  public HttpucModule(PluginEnablement pluginRegistry) {
    this.pluginRegistry = pluginRegistry;
  }

  @Override
  public int getOrder() {
    return 2;
  }

  @Override
  public void initialize(BoottimeServices boot) {
    boolean trackInstrumented = pluginRegistry.isEnabled(XRebelPluginType.REMOTE_EVENTS);

    try {
      String HTTP_CLASS = "sun.net.www.protocol.http.HttpURLConnection";

      // Class.forName resolves each sun class in turn, so if one is missing the registrations
      // after it in this block are skipped and only a warning is logged.
      boot.addInstrumentationForClass(Class.forName(HTTP_CLASS), new HttpClientProcessor(trackInstrumented));

      // the connection's body streams are instrumented by their own classes
      boot.addInstrumentationForClass(Class.forName(HTTP_CLASS + "$HttpInputStream"), new HttpInputStreamProcessor());
      boot.addInstrumentationForClass(Class.forName(HTTP_CLASS + "$StreamingOutputStream"), new HttpOutputStreamProcessor());
    } catch (ClassNotFoundException e) {
      log.warn("Failed to pach sun HttpURLConnection", e);
    }

    // These calls sit outside the try block and take class names, so they run even when the sun
    // class lookup has failed.
    boot.addClassInstrumentation("weblogic.net.http.HttpURLConnection", new WeblogicHttpProcessor(trackInstrumented));
    boot.addClassInstrumentation("weblogic.net.http.HttpsURLConnection", new ConnectHttpProcessor(trackInstrumented));
  }

}
