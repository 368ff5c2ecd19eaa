/*
 * Rewrites DefaultActionInvocation.invokeAction so that, before the action runs, its second
 * argument and the invocation's context are handed to
 * StrutsMappingDiscoveryModule.discoverMapping.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class DefaultActionInvocationCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Looked up by name only; a NotFoundException propagates if the class declares no
		// invokeAction.
		CtMethod invokeAction = ctClass.getDeclaredMethod("invokeAction");
		// In Javassist source, $2 is the second parameter and $0 is this; an exception thrown by
		// the hook propagates out of invokeAction.
		invokeAction.insertBefore(
			"{" +
			"  " + StrutsMappingDiscoveryModule.class.getName() + ".discoverMapping($2, $0.invocationContext);" +
			"}"
		);
	}
}
