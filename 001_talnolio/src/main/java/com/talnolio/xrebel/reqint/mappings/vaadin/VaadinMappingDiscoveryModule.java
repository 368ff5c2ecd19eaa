/*
 * Registers the two Vaadin bytecode processors at boot and receives the calls they insert, turning
 * each into a Vaadin-tagged MethodMappingInfo passed to addMapping.
 */
package com.talnolio.xrebel.reqint.mappings.vaadin;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.MethodMappingInfo;

import java.lang.reflect.Method;

@Singleton
public class VaadinMappingDiscoveryModule extends BaseMappingDiscoveryModule {
	@Override
	public void initialize(BoottimeServices bootTimeServices) {
		bootTimeServices.addClassInstrumentation("com.vaadin.server.ServerRpcManager", new ServerRpcManagerCBP());
		bootTimeServices.addClassInstrumentation("com.vaadin.event.ListenerMethod", new ListenerMethodCBP());
	}

	/**
	 * Casts its arguments to Method and String, so other types cause a ClassCastException. The
	 * target class name can differ from the method's declaring class, for example when the method
	 * is inherited.
	 */
	public static void discoverMapping(Object method, Object targetClassName) {
		Method m = (Method) method;
		String target = (String) targetClassName;

		addMapping(new MethodMappingInfo(
			MethodMappingInfo.Framework.vaadin,
			target,
			m.getDeclaringClass().getName(),
			m.getName()
		));
	}
}
