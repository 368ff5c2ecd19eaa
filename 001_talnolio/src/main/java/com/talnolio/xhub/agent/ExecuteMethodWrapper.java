/*
 * Wraps the execute method declared by the processed class, found by name alone. If no execute is
 * declared, the NotFoundException propagates out of process.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

public class ExecuteMethodWrapper extends AbstractMethodWrapper {
@Override
public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
super.wrapMethod(cc.getDeclaredMethod("execute"));
}
}
