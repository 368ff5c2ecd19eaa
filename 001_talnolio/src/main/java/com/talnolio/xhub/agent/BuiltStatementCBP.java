/*
 * Adds the parameter count and per-index value readers to a query-builder statement, both working
 * on its values list.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * The values of a query-builder statement, which exist once its CQL has been built.
 */
public class BuiltStatementCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // A null list counts as no parameters, so a length of 0 reports a statement without values.
    cc.addMethod(CtMethod.make("public int __xr__getParamsLength() { return values == null ? 0 : values.size(); }", cc));
    // No null or range check: only indexes below __xr__getParamsLength, and so only a non-null
    // list, may be passed.
    cc.addMethod(CtMethod.make("public Object __xr__getObjectValue(int index) { return values.get(index); }", cc));
  }
}
