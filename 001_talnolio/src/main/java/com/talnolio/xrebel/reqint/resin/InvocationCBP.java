/*
 * Rewrites Invocation.service(ServletRequest, ServletResponse) so that each top-level request
 * passes through the RequestIntegration events. If the class declares that method, its body is
 * copied to __xr__service and called from the new body; otherwise an empty service is added and
 * the new body calls super.service. A static ThreadLocal marks a request in progress. Either a
 * SubInvocation instanceof check or that flag sends nested calls straight to the original. The
 * field chosen for the web application serves both as the XrServletContext and as the source of
 * the context class loader.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xhub.agent.RootMethodInfoBuilder;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Wraps Invocation.service so that request integration events are fired around each request, while nested calls and
 * sub-invocations go straight to the original service method.
 */
public class InvocationCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");

		/**
		 * Some Invocation classes keep the web application in _application instead of _webApp.
		 */
		String webApp = "_webApp";
		// getDeclaredField signals absence by throwing NotFoundException, which leaves webApp as
		// _webApp; the exception is the expected outcome, not an error.
		try {
			String application = "_application";
			ctClass.getDeclaredField(application);
			webApp = application;
		} catch (NotFoundException ex) {}

		// Create a ThreadLocal instance to prevent recursion
		ctClass.addField(CtField.make("private static final ThreadLocal __xr__invoking = new ThreadLocal();", ctClass));

		// Stays super.service only when the class has no declared service(ServletRequest,
		// ServletResponse) and gets the placeholder below.
		String superMethod = "super.service";
		CtMethod service = null;
		try {
			// Matches only the exact two-parameter signature. The copy keeps the original body
			// callable after setBody overwrites service.
			service = ctClass.getDeclaredMethod("service", cp.get(new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" }));
			// Copy existing method to __xr__service(...)
			superMethod = "__xr__" + service.getName();
			ctClass.addMethod(CtNewMethod.copy(service, superMethod, ctClass, null));
		} catch (NotFoundException ex) {
			// Create a dummy service method
			service = CtNewMethod.make("public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {}", ctClass);
			// The empty placeholder body is replaced by setBody below.
			ctClass.addMethod(service);
		}

		/**
		 * Where com.caucho.server.dispatch.SubInvocation exists, sub-invocations call the original service method
		 * directly; otherwise the thread-local flag skips nested calls.
		 */
		boolean subInvocationPresent = cp.getOrNull("com.caucho.server.dispatch.SubInvocation") != null;
		// Whichever check is chosen is placed first in the new body, so nested calls return before
		// any event fires.
		String subinvocationCheck = "";
		// SubInvocation instances always bypass the events, whatever the flag holds.
		if (subInvocationPresent) {
			subinvocationCheck = "  if ($0 instanceof com.caucho.server.dispatch.SubInvocation) {" +
				"    " + superMethod + "($$);" +
				"    return;" +
				"  }";
		} else {
			// A service call re-entering on the same thread sees the flag set by the outer call
			// and runs the original directly. Because nested calls return before touching the
			// flag, only the outermost call clears it.
			subinvocationCheck = "  if (__xr__invoking.get() != null) {" +
				"    " + superMethod + "($$);" +
				"    return;" +
				"  }";
		}

		// If fireRawRequest returns true, the request ends without running the original service.
		// The before and finally events run with the web application's class loader as the context
		// loader, and the old loader is restored even if an event throws. The flag is set only
		// around the original call. The finally block clears it and fires fireRequestFinally even
		// when the original throws. If fireBeforeRequest throws, neither the original service nor
		// the finally event runs. The describeMethod text is computed at instrumentation time and
		// spliced in as source.
		service.setBody(
			"{" +
			subinvocationCheck +
			"  RequestIntegration __ri = " +
			"RequestIntegrationFactory.getInstance();" +
			"  XrServletContext __sc = (XrServletContext) " + webApp + ";" +
			"  if (__ri.fireRawRequest(__sc, $1, $2))" +
			"    return;" +
			"  Thread thread = Thread.currentThread();" +
			"  ClassLoader oldCL = thread.getContextClassLoader();" +
			"  ClassLoader cl = " + webApp + ".getClassLoader();" +
			"  try {" +
			"    thread.setContextClassLoader(cl);" +
			"    __ri.fireBeforeRequest(__sc, $1, " + RootMethodInfoBuilder.describeMethod(ctClass, service) + ");" +
			"  }" +
			"  finally {" +
			"    thread.setContextClassLoader(oldCL);" +
			"  }" +
			"  try {" +
			"    __xr__invoking.set(Boolean.TRUE);" +
			"    " + superMethod + "($1, $2);" +
			"  }" +
			"  finally {" +
			"    __xr__invoking.set(null);" +
			"    try {" +
			"      thread.setContextClassLoader(cl);" +
			"      __ri.fireRequestFinally(__sc);" +
			"    }" +
			"    finally {" +
			"      thread.setContextClassLoader(oldCL);" +
			"    }" +
			"  }" +
			"}"
		);
	}
}
