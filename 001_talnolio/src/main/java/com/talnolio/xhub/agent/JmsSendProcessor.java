/*
 * Wraps the send overloads of a JMS producer class so each send is bracketed by
 * JmsContext.startCall and endCall, with endCall receiving the message argument and any exception.
 * Four signatures are tried: the message alone or after a destination, each with or without the
 * int, int, long parameters. A signature the class doesn't declare is logged and skipped, so the
 * others are still patched.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.NoConflict;

public class JmsSendProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger jmsLogger = LoggerFactory.getLogger("JMS");

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass session) throws CannotCompileException, NotFoundException {
    CtClass message = pool.get("javax.jms.Message");
    CtClass destination = pool.get("javax.jms.Destination");
    CtClass intType = pool.get(Integer.TYPE.getName());
    CtClass longType = pool.get(Long.TYPE.getName());

    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");

    // argNum picks out the message among the parameters: $1 when it comes first, $2 when a
    // destination precedes it.
    patchSendMethod(session, "$1", message);
    patchSendMethod(session, "$1", message, intType, intType, longType);
    patchSendMethod(session, "$2", destination, message);
    // Each call looks up its own signature, so the order of these four calls doesn't matter.
    patchSendMethod(session, "$2", destination, message, intType, intType, longType);
  }

  private void patchSendMethod(CtClass session, String argNum, CtClass... parameterTypes) throws CannotCompileException {
    try {
      CtMethod sendMethod = session.getDeclaredMethod("send", parameterTypes);

      // A native or abstract method (a sub-interface of MessageProducer) has no body to copy, so
      // it stays as it is.
      if (Modifier.isNative(sendMethod.getModifiers()) || Modifier.isAbstract(sendMethod.getModifiers()))
        return;

      // The copy keeps the original body under a new name, and the rewritten send calls it with
      // $$.
      CtMethod copiedSendMethod = NoConflict.copyMethod(sendMethod);

      // When the copied send throws, endCall receives the message and the exception, and the
      // exception is then passed to Rethrower.rethrow. After a normal return, endCall receives the
      // message and null.
      sendMethod.setBody("{  " + inject(JmsContext.class) + ".startCall();  try {    " + copiedSendMethod.getName() + "($$);  }  catch (Exception e) {    e.getStackTrace();    " + inject(JmsContext.class) + ".endCall(" + argNum + ", e);    " + Rethrower.class.getName() + ".rethrow(e);  }  " + inject(JmsContext.class) + ".endCall(" + argNum + ", null);}");
    } catch (NotFoundException e) {
      jmsLogger.debug("Failed to patch {}.send({})", session.getName(), parameterTypes);
    }
  }

}
