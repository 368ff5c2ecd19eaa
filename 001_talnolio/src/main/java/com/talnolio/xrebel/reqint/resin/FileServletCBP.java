/*
 * Bytecode processor for FileServlet.service that rewrites every sendFile call site. The
 * replacement source names cache, res and cRes directly, so it compiles only where service has
 * those names in scope; otherwise CannotCompileException propagates.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Replaces the sendFile call in FileServlet.service with writing the cached file straight to the response output
 * stream and setting the content length.
 */
public class FileServletCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
		// Lets the injected source use names from this package without qualification.
		cp.importPackage("com.talnolio.xrebel.sdk.http");
		CtMethod service = ctClass.getDeclaredMethod("service");
		// instrument visits each call expression in service and invokes edit once per call site.
		service.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Matches on the method name alone, so any call named sendFile is replaced,
				// whatever its declaring class or parameters.
				if ("sendFile".equals(m.getMethodName())) {
					m.replace("cache.getPath().writeToStream(res.getOutputStream()); " + "cRes.setContentLength(cache.getLength()); ");
				}
			}
		});
	}
}
