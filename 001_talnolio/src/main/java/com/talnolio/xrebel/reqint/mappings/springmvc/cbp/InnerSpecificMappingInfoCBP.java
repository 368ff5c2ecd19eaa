/*
 * Adds the XRebelInnerSpecificMappingInfo interface to a class that declares bestMatchedPattern.
 * Unlike the sibling processors, it generates no method.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerSpecificMappingInfo;

public class InnerSpecificMappingInfoCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      // This lookup is only a presence test. Without that method, NotFoundException is caught and
      // the class keeps its original interfaces.
      ctClass.getDeclaredMethod("bestMatchedPattern");
      ctClass.addInterface(classPool.getCtClass(XRebelInnerSpecificMappingInfo.class.getName()));
    } catch (NotFoundException e) {
      // do nothing, not a correct class
    }
  }

}
