/*
 * Bytecode processor for ActionContext. It adds a typed getter, then lets the base class attach
 * the XrActionContext interface.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Adds the XrActionContext interface to ActionContext, with an accessor that returns the stored
 * {@link XrActionMapping}.
 */
public class ActionContextCBP extends InterfaceAddingCBP {
	public ActionContextCBP() {
		super(XrActionContext.class);
	}

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
		String itf = XrActionMapping.class.getName();
		// The generated __xr__get casts whatever this.get(mapping) returns to XrActionMapping, so
		// a stored value of any other type fails with a ClassCastException when called.
		ctClass.addMethod(CtMethod.make("public " + itf + " __xr__get(String mapping) { " + " return (" + itf + ") this.get(mapping);" + "}", ctClass));
		// Runs after the method is added, so __xr__get already exists when the interface is
		// attached.
		super.process(cp, cl, ctClass);
	}
}
