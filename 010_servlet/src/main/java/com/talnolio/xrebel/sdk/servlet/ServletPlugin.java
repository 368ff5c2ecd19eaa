/*
 * Registers a servlet input stream wrapper factory with the request integration module, keyed to
 * the parent of this plugin's class loader, while the security manager is switched off.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.RequestIntegrationModule;
import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.sdk.modules.DependentModule;

/**
 * The Servlet plugin provides an InputStream wrapper for servlet requests.
 */
public class ServletPlugin implements DependentModule<RequestIntegrationModule> {

  private static final Logger log = LoggerFactory.getLogger("ServletPlugin");

  @Override
  public void initialize(RequestIntegrationModule coreModule) {
    // The matching enable call sits in the finally block, so it runs even if the lookup or
    // registration below throws.
    SecurityController.disableSecurityManager();
    try {
      // The parent loader, not this class's own loader, is the one passed to the registration.
      ClassLoader cl = getClass().getClassLoader().getParent();
      log.info("Initializing ServletPlugin in " + cl);
      coreModule.addServletInputStreamWrapper(cl, new ServletInputStreamFactoryImpl());
    } finally {
      SecurityController.enableSecurityManager();
    }
  }

}
