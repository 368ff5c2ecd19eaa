/*
 * Static Javassist helpers for the MongoDB instrumenters. Three of them walk a method's bytecode
 * with an ExprEditor to detect or replace calls or object creations that match a class and a name.
 * The other two make a method report its message argument to the collector: one adds a catch
 * handler and after-advice, the other moves the body into a copied method and calls it from a new
 * body. Matches are recorded in a one-element boolean array because the anonymous editor cannot
 * assign to a local of the enclosing method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.NoConflict;

public class MongoDBInstrumentationUtil {

    /**
     * Makes no replacements. It returns true if at least one call names exactly this class, as
     * written at the call site, and this method name. Every overload of that name matches.
     */
    public static boolean hasMethodCall(final CtMethod method, final String className, final String methodName) throws CannotCompileException {
        final boolean[] used = new boolean[]{false};
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getClassName().equals(className) && m.getMethodName().equals(methodName)) {
                    used[0] = true;
                }
            }
        });

        return used[0];
    }

    /**
     * Replaces every matching call, not only the first. replacement is Javassist source, so $_,
     * $proceed and $$ refer to the replaced call.
     */
    public static boolean replaceMethodCall(final CtMethod method, final String className, final String methodName, final String replacement) throws CannotCompileException {
        final boolean[] used = new boolean[]{false};
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getClassName().equals(className) && m.getMethodName().equals(methodName)) {
                    m.replace(replacement);
                    used[0] = true;
                }
            }
        });

        return used[0];
    }

    /**
     * Only the class name is compared, so every constructor of that class used in the method is
     * replaced.
     */
    public static boolean replaceNewExpr(final CtMethod method, final String className, final String replacement) throws CannotCompileException {
        final boolean[] used = new boolean[]{false};
        method.instrument(new ExprEditor() {
            @Override
            public void edit(NewExpr m) throws CannotCompileException {
                if (m.getClassName().equals(className)) {
                    m.replace(replacement);
                    used[0] = true;
                }
            }
        });

        return used[0];
    }

    /**
     * Computed once, when the class is loaded, and spliced into the generated source below.
     */
    private static final String collectorClassName = JavassistClassBytecodeProcessor.inject(MongoDBCollector.class);

    /**
     * messageArgNumber is the parameter index as text, so "1" becomes $1. At run time that
     * argument is cast to XrMongoDBMessage and must implement it. On an exception the message is
     * registered with it and the exception is rethrown. The after-advice registers with null only
     * on a normal return, so each call registers once. The catch ends with return null, so the
     * target method must return a reference type.
     */
    public static void addExceptionTracking(CtMethod method, ClassPool pool, String messageArgNumber) throws NotFoundException, CannotCompileException {
        CtClass exceptionClass = pool.get("java.lang.Exception");
        method.addCatch("{" +
                "  $e.getStackTrace();" +
                "  " + collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")$" + messageArgNumber + ", $e);" +
                "  " + Rethrower.class.getName() + ".rethrow($e);" +
                "  return null;" +
                "}", exceptionClass);
        method.insertAfter(collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")$" + messageArgNumber + ", null);");
    }

    public static void wrapWithTracking(CtMethod method, String messageArgNumber) throws CannotCompileException {
        // The original body is preserved in a copy so that the new body can call it, with $$
        // passing every argument unchanged.
        CtMethod delegate = NoConflict.copyMethod(method);
        // On success the one-argument registerOutMessage runs after the delegate returns. On an
        // exception the two-argument form records it and Rethrower passes it on. Because result is
        // declared as Object, the method must return a reference type.
        method.setBody("{" +
                "  " + XrMongoDBMessage.class.getName() + " __xr__msg = (" + XrMongoDBMessage.class.getName() + ") $" + messageArgNumber + ";" +
                "  Object result = null;" +
                "  try {" +
                "    result = " + delegate.getName() + "($$);" +
                "  } catch (Exception e) {" +
                "    e.getStackTrace();" +
                "    " + collectorClassName + ".registerOutMessage(__xr__msg, e);" +
                "    " + Rethrower.class.getName() + ".rethrow(e);" +
                "  }" +
                "  " + collectorClassName + ".registerOutMessage(__xr__msg);" +
                "  return result;" +
                "}");
    }
}
