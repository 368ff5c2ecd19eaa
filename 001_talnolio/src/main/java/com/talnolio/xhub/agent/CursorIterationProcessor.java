/*
 * Wraps the iterator, first, forEach and into methods declared on the processed class with the
 * collector-reporting body. Bridge methods are skipped, and names the class lacks are not matched.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

public class CursorIterationProcessor extends AbstractMethodWrapper {
@Override
public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
wrapMatchingMethods(cc, Sets.newHashSet("iterator", "first", "forEach", "into"));
}
}
