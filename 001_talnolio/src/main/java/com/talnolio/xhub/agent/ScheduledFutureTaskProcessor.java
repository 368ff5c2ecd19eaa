package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.scheduler.XrScheduledFutureTask;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Makes ScheduledFutureTask implement XrScheduledFutureTask, exposing the wrapped task, the period
 * and the initial delay. Each run executes inside a SchedulerContext.
 */
public class ScheduledFutureTaskProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
      cc.addField(CtField.make("private Object __xr__task;", cc));
      // Nothing in this class assigns __xr__initialDelay.
      try {
        // the field may already be present
        cc.addField(CtField.make("public long __xr__initialDelay;", cc));
      } catch (DuplicateMemberException ex) {
      }
      cc.addMethod(CtMethod.make("public Object __xr__unwrap() {" +
      	"  return __xr__task;" +
      	"}", cc));
      // Returns the task's own period field, whose sign carries the schedule kind.
      cc.addMethod(CtMethod.make("public long __xr__getPeriod() {" +
              "  return period;" +
              "}", cc));
      cc.addMethod(CtMethod.make("public long __xr__getInitialDelay() {" +
              "  return __xr__initialDelay;" +
              "}", cc));
      cc.addInterface(pool.getCtClass(XrScheduledFutureTask.class.getName()));
      
      CtMethod m = cc.getDeclaredMethod("run");
      CtMethod run = NoConflict.copyMethod(m);
      pool.importPackage("com.talnolio.xrebel.sdk.scheduler");
      pool.importPackage("com.talnolio.xrebel.sdk.collectors");

      // The original run is kept in a copied method. Stop is called in finally, so the context is
      // closed even when the task throws.
      m.setBody("{" +
        "  RequestContext __xr__ctx = SchedulerContext.start($0);" +
        "  try { " + run.getName() + "($$); " +
        " } finally {" +
        "    SchedulerContext.stop(__xr__ctx);" +
        "  }" +
        "}");

      for (CtConstructor cons : cc.getConstructors()) {
        // Only constructors with at least two parameters are patched. The class is an inner class,
        // so $1 is the enclosing executor and $2 the task. $2 is stored only if it is a Callable or a
        // Runnable; otherwise __xr__task stays null.
        if (cons.getParameterTypes().length >= 2) {
          // remember the wrapped task passed to the constructor
          cons.insertAfter(
            "if($2 instanceof java.util.concurrent.Callable || " +
            "$2 instanceof java.lang.Runnable) {" +

                "  __xr__task = $2;" +
            ("}")
          );
        }
      }
    }

}
