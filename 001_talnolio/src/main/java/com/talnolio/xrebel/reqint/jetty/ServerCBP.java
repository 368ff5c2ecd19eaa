/*
 * Adds a per-instance PseudoServletContext field and wraps every call named handle inside the
 * class's handle method with request-integration events. In the replaced call, $2, $3 and $4 are
 * the call's own arguments: the object marked handled, the request and the response. A raw request
 * marks the call handled and skips it. Otherwise fireBeforeRequest runs and the call proceeds, and
 * fireRequestFinally runs even if either of them throws.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;

public class ServerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// These imports let the injected source use the short names RequestIntegration and
		// RequestIntegrationFactory.
		cp.importPackage("java.net");
		cp.importPackage("java.util");
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");
		cp.importPackage("com.talnolio.xrebel.sdk.http");

		// add instrumented fields
		CtField field = CtField.make(PseudoServletContext.class.getName() + " __xr__context = new " + PseudoServletContext.class.getName() + "(\"/\", \"/\");", clazz);
		// Every instance gets its own context, created with "/" for both constructor arguments.
		clazz.addField(field);

		// instrument methods
		final CtMethod handleMethod = clazz.getDeclaredMethod("handle");
		handleMethod.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// wrap all handle(..) calls
				if ("handle".equals(m.getMethodName())) {
					// The method described to fireBeforeRequest is the enclosing handle method,
					// not the one being called.
					m.replace(
							"{" +
									"  RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();" +
									"  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);" +
									"  if (__xr__raw) {" +
									"    $2.setHandled(true);" +
									"  } else {" +
									"    try {" +
									"      __xr__ri.fireBeforeRequest(__xr__context, $3, " + RootMethodInfoBuilder.describeMethod(clazz, handleMethod) + ");" +
									"      $proceed($$);" +
									"    } finally {" +
									"    __xr__ri.fireRequestFinally(__xr__context);" +
									"    }" +
									"  }" +
									"}");
				}
			}
		});
	}
}
