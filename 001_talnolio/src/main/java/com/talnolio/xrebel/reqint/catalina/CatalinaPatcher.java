package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

/**
 * Hooks Tomcat (Catalina): the host valve fires the request events around each request; the
 * context valve fires them when the host valve could not (no request init event in the container).
 * The request and response classes themselves are made Xr views by XrServletCoreModule.
 */
public class CatalinaPatcher implements ServletContainerPatcher {

  private final boolean patchResponseFacade;

  /**
   * @param patchResponseFacade whether the response facade is made an Xr response here as well
   */
  public CatalinaPatcher(boolean patchResponseFacade) {
    this.patchResponseFacade = patchResponseFacade;
  }

  @Override
  public void patch(RebelConfiguration conf, BoottimeServices services) {
    services.addClassInstrumentation("org.apache.catalina.core.StandardHostValve", new StandardHostValveCBP());
    services.addClassInstrumentation("org.apache.catalina.core.StandardContextValve", new StandardContextValveCBP());
    if (patchResponseFacade) {
      services.addClassInstrumentation("org.apache.catalina.connector.ResponseFacade", new ResponseFacadeCBP());
    }
  }
}
