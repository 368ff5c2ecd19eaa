/*
 * Patches `scheduleAtFixedRate` and `scheduleWithFixedDelay` so that each `ScheduledFutureTask`
 * they create records its initial delay, in nanoseconds, in an added public field. The field is
 * first added to `ScheduledFutureTask` in the pool. Each method then copies its delay and unit
 * arguments into locals on entry. The method's `new ScheduledFutureTask(...)` expression is
 * rewritten to set the field right after construction.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import java.util.Arrays;

public class ScheduledDelayPatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {

    try {
      CtClass stftClazz = pool.get("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask");
      // Adding the field a second time to the same pool class raises `DuplicateMemberException`,
      // so a repeated run just keeps the existing field.
      stftClazz.addField(CtField.make("public long __xr__initialDelay;", stftClazz));
    } catch (DuplicateMemberException e) {
      // ignore
    }

    pool.importPackage("java.util.concurrent");
    for (String methodName : Arrays.asList("scheduleAtFixedRate", "scheduleWithFixedDelay")) {
      // `getDeclaredMethod` throws `NotFoundException` when the class does not declare a method
      // with this name.
      patchScheduleMethod(pool, clazz.getDeclaredMethod(methodName));
    }
  }

  private void patchScheduleMethod(ClassPool pool, CtMethod ctMethod) throws CannotCompileException, NotFoundException {

    // The locals are declared on the method itself so that both the code inserted at entry and the
    // rewritten `new` expression can use them.
    ctMethod.addLocalVariable("__xr__tempDelay", pool.get(Long.TYPE.getName()));
    ctMethod.addLocalVariable("__xr__timeunit", pool.get("java.util.concurrent.TimeUnit"));

    // In both methods' JDK signatures, `$2` is the initial delay and `$4` is its `TimeUnit`.
    // Example: a delay of 5 with `SECONDS` stores 5000000000 in the field.
    ctMethod.insertBefore("{"
      + "  __xr__tempDelay = $2;"
      + "  __xr__timeunit = $4;"
      + "}");

    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().equals("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask")) {
          // `$proceed($$)` runs the original constructor, and assigning `$_` makes the task the
          // value of the `new` expression.
          e.replace("{"
            + "  java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask __xr__futureTask = $proceed($$);"
            + "  __xr__futureTask.__xr__initialDelay = __xr__timeunit.toNanos(__xr__tempDelay);"
            + "  $_ = __xr__futureTask;"
            + "}");
        }
      }
    });
  }
}
