/*
 * Wraps each call to org.quartz.Job.execute inside the class's no-argument run method so that
 * QuartzSinks starts a context before the job runs and stops it afterwards. Exceptions from the
 * job keep their type and are rethrown.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.quartz.QuartzSinks;

public class QuartzJobRunInstrumenter extends JavassistClassBytecodeProcessor {
    public QuartzJobRunInstrumenter() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        // A missing no-argument run method ends process with NotFoundException.
        CtMethod runMethod = cc.getDeclaredMethod("run", new CtClass[0]);
        runMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Matches only calls whose declared target is org.quartz.Job.execute.
                if (m.getClassName().equals("org.quartz.Job") && m.getMethodName().equals("execute")) {
                    // __xr__ctx starts as null so that the finally block can reach stop even if
                    // start throws; stop then receives null. $proceed($$) makes the original call
                    // with its original arguments. The catch blocks only rethrow, while the
                    // finally block stops the context on every exit path, including errors.
                    m.replace('{' +
                            "  " + RequestContext.class.getName() + " " + "__xr__ctx" + " = null;" +
                            "  try {" +
                            "    " + "__xr__ctx" + " = " + QuartzSinks.class.getName() + ".start($$);" +
                            "    $_ = $proceed($$);" +
                            "  } catch (org.quartz.JobExecutionException e) {" +
                            "    e.getStackTrace();" +
                            "    throw e;" +
                            "  } catch (RuntimeException e) {" +
                            "    e.getStackTrace();" +
                            "    throw e;" +
                            "  } finally {" +
                            "   " + QuartzSinks.class.getName() + ".stop(" + "__xr__ctx" + ");" +
                            "  }" +
                            '}');
                }

            }
        });
    }
}
