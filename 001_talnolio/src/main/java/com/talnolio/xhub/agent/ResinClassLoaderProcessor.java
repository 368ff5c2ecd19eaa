/*
 * Javassist processor that edits the given CtClass: the added check runs before the original
 * loadClassImpl body. Any other name falls through to the unchanged method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Rewrites the class's loadClassImpl so that names under org.zeroturnaround and
 * com.talnolio.xrebel.sdk skip its own lookup and go straight to the superclass
 * implementation.
 */
public class ResinClassLoaderProcessor extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException {
		Logger logger = LoggerFactory.getLogger("ClassLoaders");
		logger.info("Processing ResinSystemClassLoaderCBP");
		try {
			CtMethod m = cc.getDeclaredMethod("loadClassImpl");
			// $1 is the method's first argument and $$ passes all arguments unchanged to the
			// superclass method.
			String code = "{"
				+ "  if ($1.startsWith(\"org.zeroturnaround\") "
				+ "|| $1.startsWith(\"com.talnolio.xrebel.sdk\"))"
				+ "    return super.loadClassImpl($$);"
				+ "}";


			// insertBefore compiles the snippet into the start of the method; a compile error
			// propagates as CannotCompileException.
			m.insertBefore(code);

		} catch (NotFoundException e1) {
			//Ignore
		}

	}
}
