/*
 * Applies the collector wrapper to each declared, non-bridge runCommand, drop or createCollection
 * method of the processed class, including every overload of those names. Names the class lacks
 * are ignored.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

public class DatabaseCommandProcessor extends AbstractMethodWrapper {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
        wrapMatchingMethods(cc, Sets.newHashSet("runCommand", "drop", "createCollection"));
    }
}
