/*
 * Registers a servlet input stream wrapper factory with the request integration module when the
 * plugin is initialized, doing the registration while the security manager is switched off.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.reqint.RequestIntegrationModule;
import com.talnolio.xrebel.security.sdk.SecurityController;

public class ServletPlugin implements DependentModule<RequestIntegrationModule> {

    private static final Logger log = LoggerFactory.getLogger("ServletPlugin");

    @Override
	public void initialize(RequestIntegrationModule coreModule) {
		// The security manager is disabled before walking up the class loader chain; the finally
		// block turns it back on even if the lookup or registration throws.
		SecurityController.disableSecurityManager();
		try {
			// the wrapper factory is registered for the parent of the plugin's class loader
			ClassLoader cl = getClass().getClassLoader().getParent();
			log.info("Initializing ServletPlugin in " + cl);
			coreModule.addServletInputStreamWrapper(cl, new ServletInputStreamFactoryImpl());
		} finally {
			SecurityController.enableSecurityManager();
		}
	}

}
