/*
 * Javassist processor that replaces the body of every premain and agentmain method of the given
 * class with an empty block, so calling those agent entry points does nothing. It prints a console
 * banner each time it processes a class.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

public class SpringLoadedDisabler extends JavassistClassBytecodeProcessor {

  private static final ConsoleLogger log = ConsoleLoggerImpl.getInstance(); 

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    logBanner();
    // Matches by name only, so every overload of either method is emptied.
    for (CtMethod m : cc.getMethods()) {
      if (m.getName().equals("premain") || m.getName().equals("agentmain")) {
        m.setBody("{}");
      }
    }
  }

  /**
   * Package-private so SpringLoadedModule can print the same banner when it removes a transformer
   * that is already installed.
   */
  void logBanner() {
    log.showInfo("#############################################################");
    log.showInfo("### Disabling spring-loaded agent.                        ###");
    log.showInfo("### More info at http://info.example/spring-loaded        ###");
    log.showInfo("#############################################################");
  }

}
