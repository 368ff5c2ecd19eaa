/*
 * Instruments a result callback so its onResult is reported against the query that was current
 * when the callback was built. Constructors store that query in an added final field. The
 * rewritten onResult links the thread to it, reports the first argument through onReturn, then
 * runs the copied method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.NoConflict;

public class ResultCallbackProcessor extends AbstractMethodWrapper {

@Override
public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
cc.addField(CtField.make("private final Object __xr__currentQuery;", cc));

for (CtConstructor method : cc.getDeclaredConstructors()) {
// Only constructors that call super are changed. One delegating through this(...) reaches a
// super-calling constructor anyway, so the final field is set once per object, on normal
// completion.
if (method.callsSuper()) {
// remember the query that is current when the callback is created
method.insertAfter("{" +
"  __xr__currentQuery = " + collectorLookup + ".getCurrentQuery();" +
"}");
}
}

CtMethod method = cc.getDeclaredMethod("onResult");

CtMethod callSuper = NoConflict.copyMethod(method);
// There is no onStartCall here, yet finally still runs onEndCall on every exit. onResult must be
// void, because the copy is called as a plain statement.
method.setBody("{" +
"  try {" +
"    " + collectorLookup + ".linkThreadToQuery(__xr__currentQuery);" +
"    " + collectorLookup + ".onReturn($1);" +
"    " + callSuper.getName() + "($$);" +
"  } catch (Exception __xr__ex) {" +
"    " + collectorLookup + ".onError(__xr__ex, \"onResult\");" +
"    throw __xr__ex;" +
"  } finally {" +
"    " + collectorLookup + ".onEndCall();" +
"  }" +
"}");
}
}
