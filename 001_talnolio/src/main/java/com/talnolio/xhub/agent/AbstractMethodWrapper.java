/*
 * Rewrites chosen methods of a class being processed so each call reports to a collector.
 * wrapMatchingMethods picks declared methods by name and passes each to wrapMethod. wrapMethod
 * replaces the body with a try/catch/finally that calls onStartCall, then the copied method, then
 * onError for an Exception and onEndCall on every exit.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;
import com.talnolio.xrebel.util.NoConflict;

import java.util.Set;

public abstract class AbstractMethodWrapper extends JavassistClassBytecodeProcessor {
protected static final Logger logger = LoggerFactory.getLogger("MongoDB");

/**
 * This is Javassist source text, not a value. It is pasted into each generated body and finds the
 * collector at run time from the instance's class loader. Because it uses this, only instance
 * methods can be wrapped.
 */
protected static final String collectorLookup = CollectorRegistry.class.getName() + ".get(this.getClass().getClassLoader())";

protected void wrapMatchingMethods(CtClass cc, Set<String> methodNames) throws CannotCompileException, NotFoundException {

for (CtMethod method : cc.getDeclaredMethods()) {
// skip bridge methods
if ((method.getModifiers() & 0x40) != 0) {
continue;
}
if (methodNames.contains(method.getName())) {
wrapMethod(method);
}
}
}

protected void wrapMethod(final CtMethod method) throws CannotCompileException, NotFoundException {

// The copy is taken before setBody, so it is made from the method's current body. The new body
// then calls the copy by its name.
CtMethod callSuper = NoConflict.copyMethod(method);
String caller;
// Only reference results go to onReturn. A method returning long gets just a return of the copy's
// call, and a void method only makes the call.
if (CtClass.voidType == method.getReturnType()) {
caller = callSuper.getName() + "($$);";
} else if (method.getReturnType().isPrimitive()) {
caller = "return " + callSuper.getName() + "($$);";
} else {
caller = callSuper.getReturnType().getName() + " retval = " + callSuper.getName() + "($$);" +
collectorLookup + ".onReturn(retval);" +
"return retval;";
}

method.setBody("{" +
"  try {" +
"    " + collectorLookup + ".onStartCall(this);" +
"    " + caller +
"  } catch (Exception __xr__ex) {" +
"    " + collectorLookup + ".onError(__xr__ex, \"" + method.getName() + "\");" +
"    throw __xr__ex;" +
"  } finally {" +
"    " + collectorLookup + ".onEndCall();" +
"  }" +
"}");
}
}
