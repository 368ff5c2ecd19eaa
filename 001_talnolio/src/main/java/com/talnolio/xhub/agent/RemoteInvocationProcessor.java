/*
 * Inside RemoteObjectInvocationHandler.invokeRemoteMethod, each call to RemoteRef.invoke is
 * replaced with source that times it and registers it with RMICollector, once with the exception
 * on failure or once with the result on success.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.rmi.sdk.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

/**
 * RemoteObjectInvocationHandler.invokeRemoteMethod instrumentation.
 */
public class RemoteInvocationProcessor extends JavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		pool.importPackage(Stopwatch.class.getPackage().getName());
		CtMethod method = cc.getDeclaredMethod("invokeRemoteMethod");
		method.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall call) throws CannotCompileException {
				// Only calls whose compile-time target is RemoteRef match; invoke on any other
				// type is left alone.
				if (call.getClassName().equals("java.rmi.server.RemoteRef") && call.getMethodName().equals("invoke")) {
					// $0 is the RemoteRef receiver, and $2 and $3 are the Method and the argument
					// array of RemoteRef.invoke(Remote, Method, Object[], long); $_ = ret hands
					// the result back as the value of the replaced call.
					call.replace("{" + "  Stopwatch __xr__stopwatch = new Stopwatch();" + "  Object ret = null;" + "  try {" + "    ret = $proceed($$);" + "  } catch(Exception e) {"
								 + "    e.getStackTrace();" + "    " + inject(RMICollector.class)
								 + ".registerRemoteObjectInvocation($0, $2, $3, null, __xr__stopwatch.stop(), e);" + "    " + Rethrower.class.getName() + ".rethrow(e);" + "  }" + "  " + inject(RMICollector.class)
								 + ".registerRemoteObjectInvocation($0, $2, $3, ret, __xr__stopwatch.stop(), null);" + "  $_ = ret;" + "}");
				}
			}
		});
	}

}
