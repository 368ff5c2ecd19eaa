/*
 * Wraps a handler's service(Request, Response) so that each call starts a Grizzly trace named
 * after the handler class and stops it afterwards. The original body moves to a renamed copy,
 * which the new body calls. A class without that exact overload, or whose overload is native, is
 * left unchanged.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyContext;
import com.talnolio.xrebel.util.NoConflict;

public class CustomHttpHandlersCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		pool.importPackage(GrizzlyContext.class.getPackage().getName());

		CtMethod m;
		try {
			m = cc.getDeclaredMethod(
				"service",
				new CtClass[] {
					pool.get("org.glassfish.grizzly.http.server.Request"),
					pool.get("org.glassfish.grizzly.http.server.Response")
				}
			);
		} catch (NotFoundException e) {
			return;
		}
		// A native method has no body that could be copied or replaced.
		if (Modifier.isNative(m.getModifiers())) {
			return;
		}
		// The class name is embedded as a string literal, so startTrace and stopTrace receive the
		// same name for a given handler.
		String name = cc.getName();
		// The copy keeps the original bytecode, and the body set below calls it by its generated
		// name with all of its arguments.
		CtMethod m2 = NoConflict.copyMethod(m);
		// stopTrace runs only when this call's startTrace returned true. It sits in finally, so it
		// also runs when service throws. A request that startTrace found answered is not served.
		String body = "{ " +
			"boolean __xr__wasStarted = " + GrizzlyContext.class.getSimpleName() + ".startTrace(\"" + name + "\", $1, $2); " +
			"if (!__xr__wasStarted && " + GrizzlyContext.class.getSimpleName() + ".answered($1)) { return; } " +
			"try { " +
				m2.getName() + "($$); " +
			" } " +
			"finally {" +
				"if (__xr__wasStarted) { " + 
					GrizzlyContext.class.getSimpleName() + ".stopTrace(\"" + name + "\"); " +
				"} " +
			"}" +
		"}";
		m.setBody(body);
	}
}
