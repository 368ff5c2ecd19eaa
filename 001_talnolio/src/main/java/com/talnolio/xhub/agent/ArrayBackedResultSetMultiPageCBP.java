package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.FieldAccess;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.time.Stopwatch;

/**
 * Times each further page a MultiPage result set asks for, and reports it when the application
 * takes its rows (prepareNextRow makes it the current page), so the rows of every page are
 * counted once. The members it calls are those ArrayBackedResultSetCBP gives the superclass; the
 * superclass in this pool is read unprocessed, so it gets them here too, to compile against.
 */
public class ArrayBackedResultSetMultiPageCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    new ArrayBackedResultSetCBP().process(pool, loader, cc.getSuperclass());

    cc.getDeclaredMethod("queryNextPage").insertBefore("{ __xr__stopwatch = new " + Stopwatch.class.getName() + "(); }");
    CtMethod prepareNextRow = cc.getDeclaredMethod("prepareNextRow");
    prepareNextRow.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        if (fa.isWriter() && "currentPage".equals(fa.getFieldName())) {
          fa.replace("{ $proceed($$); __xr__registerPage($1.size(), null); }");
        }
      }
    });
    prepareNextRow.addCatch("{ __xr__registerPage(0, $e); throw $e; }", pool.get("java.lang.RuntimeException"));
  }
}
