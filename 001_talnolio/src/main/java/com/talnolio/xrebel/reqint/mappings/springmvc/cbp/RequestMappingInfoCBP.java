/*
 * Gives a class that has methodsCondition and patternsCondition fields the
 * XRebelRequestMappingInfo interface and three generated accessors for its methods, its patterns
 * and the raw patterns condition. The field lookups act as a guard: if either field, or the
 * interface class in the pool, is missing, the NotFoundException is swallowed and the class stays
 * unchanged.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelRequestMappingInfo;

public class RequestMappingInfoCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      ctClass.getDeclaredField("methodsCondition");
      ctClass.getDeclaredField("patternsCondition");
    
      ctClass.addInterface(classPool.getCtClass(XRebelRequestMappingInfo.class.getName()));
    
      // A null methodsCondition yields Collections.emptySet() rather than null, so a missing
      // condition shows up to callers as an empty set. __xr__getPatterns below follows the same
      // rule.
      ctClass.addMethod(
          CtNewMethod.make(
              "public java.util.Set __xr__getMethods() {" +
              "  if (methodsCondition != null) {" +
              "    return methodsCondition.getMethods();" + 
              "  }" +
              "  return java.util.Collections.emptySet();" +
              "}", 
              ctClass
          )
      );

      ctClass.addMethod(
          CtNewMethod.make(
              "public java.util.Set __xr__getPatterns() {" +
              "  if (patternsCondition != null) {" +
              "    return patternsCondition.getPatterns();" + 
              "  }" +
              "  return java.util.Collections.emptySet();" +
              "}", 
              ctClass
          )
      );
    
      // The return type is declared as java.lang.Object, so the generated signature names no
      // condition type, and callers must cast the result themselves.
      ctClass.addMethod(
          CtNewMethod.make(
              "public java.lang.Object __xr__getPatternsCondition() {" +
              "  return patternsCondition;" + 
              "}", 
              ctClass
          )
      );
    } catch (NotFoundException e) {
      // do nothing, not a correct class
    }
  }

}
