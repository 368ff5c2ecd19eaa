/*
 * Makes a class that has a methods field and a bestMatchedPath method implement
 * XRebelInnerMappingInfo, and adds a generated __xr__getMethods to it. Any other class is detected
 * by the NotFoundException from the lookups and left unchanged.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerMappingInfo;

public class InnerMappingInfoCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      // These two lookups only test that the members exist. If either is missing,
      // NotFoundException skips both the interface and the new method.
      ctClass.getDeclaredField("methods");
      ctClass.getDeclaredMethod("bestMatchedPath");

      ctClass.addInterface(classPool.getCtClass(XRebelInnerMappingInfo.class.getName()));

      // The generated method collects each element's name() in array order. The LinkedHashSet
      // drops repeated names, so two entries with the same name give one element, and an empty
      // array gives an empty set.
      ctClass.addMethod(
          CtNewMethod.make(
              "public java.util.Set __xr__getMethods() {" +
              "  java.util.Set methodNames = new java.util.LinkedHashSet(methods.length);" +
              "  for (int count = 0; count < methods.length; count++) {" +
              "    methodNames.add(methods[count].name());" +
              "  }" +
              "  return methodNames;" +
              "}", 
               ctClass
          )
      );
    } catch (NotFoundException e) {
      // do nothing, not a correct class
    }
  }

}
