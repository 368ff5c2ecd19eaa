/*
 * Injects a call to ServletMappingDiscoveryModule.discoverMapping at the start of the servlet's
 * HTTP service method, passing the servlet's class loader, null and the request.
 */
package com.talnolio.xhub.agent.mappings.servlet;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class HttpServletHook extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The HTTP overload service(HttpServletRequest, HttpServletResponse); the request is the context
    // the plugin reads.
    CtMethod serviceMethod = ctClass.getMethod("service",
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
    // insertBefore runs ahead of the original body, so the mapping is reported even when service
    // later throws; $0 is the servlet and $1 the request.
    serviceMethod.insertBefore(ServletMappingDiscoveryModule.class.getName() + ".discoverMapping($0.getClass().getClassLoader(), null, $1);");
  }

}
