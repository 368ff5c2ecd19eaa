/*
 * Gives Jersey's RequestProcessingContext a __xr__getMatchedResourceLocators method that returns
 * the routing context's matched resource locators, then lets the superclass process the class with
 * XrJerseyRequestProcessingContext. JerseyMappingDiscoveryModule calls that method to prepend
 * locator paths.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class RequestProcessingContextCBP extends InterfaceAddingCBP {
  private static final Logger log = LoggerFactory.getLogger("RequestMappings");

  RequestProcessingContextCBP() {
    super(XrJerseyRequestProcessingContext.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      clazz.addMethod(CtMethod.make(
        "public java.util.List __xr__getMatchedResourceLocators() {" + 
        "  return this.routingContext().getMatchedResourceLocators();" +
        "}",
        clazz
      ));
    } catch(Exception e) {
      // If the body can't be compiled, for instance when routingContext() is not found, an
      // empty-list stub is added so the method still exists and discovery sees no locators.
      log.warn("Patching for Jersey mappigns failed.", e);
      clazz.addMethod(CtMethod.make(
        "public java.util.List __xr__getMatchedResourceLocators() {" +
        "  return java.util.Collections.EMPTY_LIST;" +
        "}",
        clazz
      ));
    }
    // Runs after the method is added, so the class already has the method the interface declares.
    super.process(pool, loader, clazz);
  }
}
