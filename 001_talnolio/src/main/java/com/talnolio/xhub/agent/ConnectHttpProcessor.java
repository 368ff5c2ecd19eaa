/*
 * Instruments an HTTP client class whose request starts in connect. It reuses the parent's
 * constructor UUID tagging and connect tracking, but unlike the parent's process it leaves request
 * writing and the response stream uninstrumented.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

public class ConnectHttpProcessor extends WeblogicHttpProcessor {

  public ConnectHttpProcessor(boolean useRemoteEvents) {
    super(useRemoteEvents);
  }

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass httpClient) throws CannotCompileException, NotFoundException {

    addUuidToConstructors(httpClient);
    CtMethod ctMethod = httpClient.getDeclaredMethod("connect");
    addRequestTracking(classPool, ctMethod);
  }

}
