/*
 * Wraps each concrete void onMessage method of a message listener class so every delivery runs
 * between JmsContext.start and JmsContext.stop. NoConflict.copyMethod moves the original body to a
 * copy, and the new body calls that copy. A marker method added on the first visit makes later
 * visits to the same class return early. Classes whose package is in ignoredPackages are left
 * untouched.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.util.NoConflict;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JmsMessageListenerProcessor extends JavassistClassBytecodeProcessor {
  private static final Logger jmsLogger = LoggerFactory.getLogger("JMS");

  /**
   * This is an exact package-name match, so subpackages of org.apache.activemq.ra are still
   * processed.
   */
  private final Set<String> ignoredPackages = new HashSet<String>(Arrays.asList("org.apache.activemq.ra"
      ));

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass jmsMessageListenerClass) throws CannotCompileException, NotFoundException {
    if (ignoredPackages.contains(jmsMessageListenerClass.getPackageName()))
      return;
    try {

      // isAlreadyPatched adds the marker itself when it is absent, so the check must come before
      // any wrapping. The marker is added even if no onMessage method ends up wrapped.
      if (isAlreadyPatched(jmsMessageListenerClass)) {
        jmsLogger.debug("Class {} is already patched. Probably a bytecode proxy", jmsMessageListenerClass.getName());
        return;
      }

      for (CtMethod onMessageMethod : jmsMessageListenerClass.getDeclaredMethods("onMessage")) {

        // skip methods without (resolvable) parameters
        CtClass[] parameterTypes = null;
        try {
          // An unresolvable parameter type leaves parameterTypes null, and the method is skipped
          // like a parameterless one, since the wrapper passes $1 to start.
          parameterTypes = onMessageMethod.getParameterTypes();
        } catch (NotFoundException nfe) {
        }
        if (parameterTypes == null || parameterTypes.length == 0) {
          continue;
        }

        jmsLogger.trace("Found MDB {} {}", jmsMessageListenerClass.getName(), onMessageMethod);

        // Only void, non-native, non-static, non-abstract methods have a body to move and an
        // instance for $0.
        if (CtClass.voidType == onMessageMethod.getReturnType() && !Modifier.isNative(onMessageMethod.getModifiers()) && !Modifier.isStatic(onMessageMethod.getModifiers()) && !Modifier.isAbstract(onMessageMethod.getModifiers())) {
          wrapOnMessage(pool, onMessageMethod);
        }
      }
    } catch (NotFoundException e) {
      // A NotFoundException from inside the loop, for example from getReturnType, skips the
      // remaining onMessage methods and is only logged.
      jmsLogger.debug("Found MessageListener without onMessage() method");
    }
  }

  private void wrapOnMessage(ClassPool pool, CtMethod method) throws CannotCompileException {
    CtMethod copiedMethod = NoConflict.copyMethod(method);

    // Imports on the shared pool let injected source use short names from these packages.
    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");
    pool.importPackage("com.talnolio.xrebel.sdk.collectors");

    // start receives the listener's class and the message. finally calls stop on every exit path,
    // and RuntimeExceptions are rethrown unchanged.
    method.setBody("{  " + RequestContext.class.getName() + " __xr__request = " + inject(JmsContext.class) + ".start($0.getClass(), $1);  try {     " + copiedMethod.getName() + "($$);  } catch (RuntimeException e) {    e.getStackTrace();    throw e;  } finally {    " + inject(JmsContext.class) + ".stop(__xr__request);  }}");
  }

  private boolean isAlreadyPatched(CtClass jmsMessageListenerClass) throws CannotCompileException {
    try {
      // The presence of __xr__patched is the only sign a class was processed. getDeclaredMethod
      // looks only at this class, so a subclass of a patched class is still patched.
      jmsMessageListenerClass.getDeclaredMethod("__xr__patched");
      return true;
    } catch (NotFoundException e) {
      // mark as patched
      jmsMessageListenerClass.addMethod(CtNewMethod.make("public void __xr__patched(){}", jmsMessageListenerClass));
      return false;
    }
  }

}
