/*
 * After addUrlsToRootLoader returns, passes its first argument to ModuleLoaderHelper.urlAdded
 * through the expression that inject builds for that class. A class without that method is logged
 * and left unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

/**
 * Reports URLs added to the Grails root loader to ModuleLoaderHelper.
 */
public class GrailsClasspathConfigurerProcessor extends JavassistClassBytecodeProcessor {

  private static Logger logger = LoggerFactory.getLogger("ClassLoaders");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    try {
      CtMethod addUrlsToRootLoader = clazz.getDeclaredMethod("addUrlsToRootLoader");
      // $1 is the first argument of addUrlsToRootLoader.
      String code = "{  " +
                    inject(ModuleLoaderHelper.class) + ".urlAdded($1);"
                    + "}";
      // Code added by insertAfter runs on normal return only, so if the method throws, the report
      // is skipped.
      addUrlsToRootLoader.insertAfter(code);
    } catch (NotFoundException e) {
      logger.info("addUrlsToRootLoader not found in {}", clazz.getName());
    }

  }
}
