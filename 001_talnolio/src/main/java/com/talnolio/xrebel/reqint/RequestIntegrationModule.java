/*
 * Sets up request collection when the agent starts. Construction builds a collector sink factory
 * and initializes the static CurrentSinks with it, and initialize then registers instrumentation.
 * With body interception enabled, initialize also registers a servlet module stub and instruments
 * the RequestUtils class. In every case it applies each patcher from getServletContainerPatchers
 * in list order.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.collectors.CollectorSinkFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.grizzly.GrizzlyPatcher;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.resin.ResinPatcher;
import com.talnolio.xrebel.reqint.sdk.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.reqint.sdk.ServletInputStreamFactory;
import com.talnolio.xrebel.reqint.websphere.RequestUtilsCBP;
import com.talnolio.xrebel.reqint.websphere.WebspherePatcher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.List;

/**
 * Core module for request integration. Sets up the collector sinks and patches the
 * supported servlet containers.
 */
@Singleton
public class RequestIntegrationModule implements CoreModule {

	protected final RebelConfiguration configuration;
	protected final PluginEnablement pluginSettings;

	@Inject
	public RequestIntegrationModule(RequestFinisher requestFinisher,
                                  RebelConfiguration conf, PluginEnablement pluginEnablement,
                                  XRebelExecutorService executorService, XRebelUIListener uiListener) {

		this.configuration = conf;
		this.pluginSettings = pluginEnablement;

		CollectorSinkFactory factory = new CollectorSinkFactory(requestFinisher, executorService, conf, uiListener);
		// CurrentSinks.init is a static call, so building this module changes global state; the
		// Singleton scope limits that to one construction per injector.
		CurrentSinks.init(factory, uiListener);
	}

	@Override
	public void initialize(BoottimeServices services) {
		if (configuration.bodyInterceptionEnabled) {
			services.registerModule(new ServletModuleStub(this));
			services.addClassInstrumentation("com.ibm.ws.webcontainer.servlet.RequestUtils", new RequestUtilsCBP());
		}

		for (ServletContainerPatcher patcher : getServletContainerPatchers()) {
			patcher.patch(configuration, services);
		}
	}

	/**
	 * Protected, so subclasses can change the patcher list. CatalinaPatcher, JettyPatcher,
	 * WebspherePatcher and ResinPatcher are always included, and GrizzlyPatcher only when its
	 * plugin is enabled. Lists.newArrayList returns a mutable ArrayList, which the add below
	 * needs.
	 */
	protected List<ServletContainerPatcher> getServletContainerPatchers() {
		List<ServletContainerPatcher> patchers = Lists.newArrayList(
				new CatalinaPatcher(true),
				new JettyPatcher(),
				new WebspherePatcher(),
				new ResinPatcher());
		if (pluginSettings.isEnabled(XRebelPluginType.GRIZZLY)) {
			patchers.add(new GrizzlyPatcher());
		}
		return patchers;
	}

	public void addServletInputStreamWrapper(ClassLoader cl, ServletInputStreamFactory factory) {
		// The registration goes to a static method, so it doesn't depend on this module instance.
		HttpServletRequestBodyInterceptor.addServletInputStreamWrapper(cl, factory);
	}

}
