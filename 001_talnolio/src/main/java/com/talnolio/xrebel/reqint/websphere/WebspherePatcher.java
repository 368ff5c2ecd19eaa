/*
 * Registers the bytecode processors for WebSphere web container classes with the boot-time
 * services, keyed by fully qualified class name. The webapp, cached servlet wrapper, request and
 * response processors are always registered. The two output-stream processors are added only when
 * injection is enabled in the configuration.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.websphere.liberty.WCOutputStreamCBP;

public class WebspherePatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices bs) {
    bs.addClassInstrumentation("com.ibm.ws.webcontainer.webapp.WebApp", new WebappCBP());
    bs.addClassInstrumentation("com.ibm.ws.webcontainer.servlet.CacheServletWrapper", new CacheServletWrapperCBP());
    bs.addClassInstrumentation("com.ibm.ws.webcontainer.srt.SRTServletRequest", new XrHttpServletRequestCBP());
    bs.addClassInstrumentation("com.ibm.ws.webcontainer.srt.SRTServletResponse", new XrHttpServletResponseCBP());
    // Without injection, neither output stream class gets the InjectionManager field or the write
    // hooks.
    if (config.injectionEnabled) {
      bs.addClassInstrumentation("com.ibm.ws.webcontainer.srt.SRTOutputStream", new SRTOutputStreamCBP());
      bs.addClassInstrumentation("com.ibm.ws.webcontainer.osgi.response.WCOutputStream", new WCOutputStreamCBP());
    }
  }

}
