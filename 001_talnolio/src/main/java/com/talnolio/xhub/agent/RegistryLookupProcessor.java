/*
 * Runs once per stub class at load time: the original lookup() is copied through
 * NoConflict.copyMethod, then its body is replaced with Javassist source that calls the copy under
 * the copy's name and reports to RMICollector.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.rmi.sdk.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Wraps the registry stub's lookup() method so that each lookup is reported
 * together with its result, its duration and any thrown exception.
 */
public class RegistryLookupProcessor extends JavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		pool.importPackage(Stopwatch.class.getPackage().getName());
		// If the class declares no lookup method, NotFoundException propagates out of process.
		CtMethod oldMethod = cc.getDeclaredMethod("lookup");
		CtMethod internalMethod = NoConflict.copyMethod(oldMethod);
		// $1 is the first lookup parameter and ref is compiled as a member of the stub class; on
		// failure a null result is registered with the exception, which is then passed to
		// Rethrower.
		oldMethod.setBody("{" + "  Stopwatch __xr__stopwatch = new Stopwatch();" + "  java.rmi.Remote ret = null;" + "  try {" + "    ret = " + internalMethod.getName()
						  + "($$);" + "  } catch(Exception e) {" + "    e.getStackTrace();" + "    " + inject(RMICollector.class)
						  + ".registerRemoteObjectLookup($1, ref, null, __xr__stopwatch.stop(), e);" + "    " + Rethrower.class.getName() + ".rethrow(e);" + "  }" + "  " + inject(RMICollector.class)
						  + ".registerRemoteObjectLookup($1, ref, ret, __xr__stopwatch.stop(), null);" + "  return ret;" + "}");
	}

}
