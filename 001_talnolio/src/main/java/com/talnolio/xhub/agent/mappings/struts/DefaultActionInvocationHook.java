/*
 * Patches the class's own invokeAction method so that, before its body runs,
 * StrutsMappingDiscoveryModule.discoverMapping receives the instance's class loader, the method's
 * second argument and the instance's invocationContext field.
 */
package com.talnolio.xhub.agent.mappings.struts;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class DefaultActionInvocationHook extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Runs before invokeAction's own body: its second argument is the ActionConfig, the
    // invocationContext field the ActionContext.
    CtMethod invokeAction = ctClass.getDeclaredMethod("invokeAction");
    // $0 is the instance in Javassist source. getDeclaredMethod looks only at methods the class
    // itself declares and throws NotFoundException when there is none.
    invokeAction.insertBefore(
      "{" +
      "  " + StrutsMappingDiscoveryModule.class.getName() + ".discoverMapping($0.getClass().getClassLoader(), $2, $0.invocationContext);" +
      "}"
    );
  }
}
