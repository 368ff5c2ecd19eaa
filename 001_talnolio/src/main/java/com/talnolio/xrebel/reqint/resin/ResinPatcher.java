/*
 * Registers the Resin bytecode processors. The request and response wrappers and the Invocation
 * wrapper are always added; the FileServlet and ToByteResponseStream edits are added only when
 * response injection is enabled in the configuration.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;

public class ResinPatcher implements ServletContainerPatcher {
	@Override
	public void patch(RebelConfiguration conf, BoottimeServices bootTimeServices) {
		// With injection disabled, FileServlet keeps its sendFile call and the output stream never
		// gains the injection hooks.
		if (conf.responseInjectionEnabled) {
			bootTimeServices.addClassInstrumentation("com.caucho.servlets.FileServlet", new FileServletCBP());
			bootTimeServices.addClassInstrumentation("com.caucho.server.http.ToByteResponseStream", new ToByteResponseStreamCBP());
		}
		bootTimeServices.addClassInstrumentation("com.caucho.server.http.HttpServletResponseImpl", new XrHttpServletResponseCBP());
		bootTimeServices.addClassInstrumentation("com.caucho.server.http.HttpServletRequestImpl", new XrHttpServletRequestCBP());

		bootTimeServices.addClassInstrumentation("com.caucho.server.dispatch.Invocation", new InvocationCBP());
	}
}
