/*
 * Makes the handler's runService(Request, Response) return true before any of its own code runs
 * whenever GrizzlyContext.handleRawRequest returns true.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyContext;

public class HttpHandlerCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		pool.importPackage(GrizzlyContext.class.getPackage().getName());
		// getDeclaredMethod throws NotFoundException when this overload is absent. That exception
		// propagates out of process instead of leaving the class unchanged.
		CtMethod runService = cc.getDeclaredMethod("runService", new CtClass[] {pool.get("org.glassfish.grizzly.http.server.Request"), pool.get("org.glassfish.grizzly.http.server.Response")});
		// When handleRawRequest returns false, execution falls through to the original body
		// unchanged.
		runService.insertBefore("{ if (GrizzlyContext.handleRawRequest(request, response)) { return true; } }");
	}
}
